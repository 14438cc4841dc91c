package nl.brimevo.launcher;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

/**
 * Het zendervenster: zender, logo, wat er nu en straks op is, en daaronder de keuzes Kijken en de
 * favoriet-schakelaar.
 */
public class Zendervenster {

    /** Wat er met de zender gebeurt zodra je op een keuze drukt. */
    public interface Kant {
        /** "Kijken" — speel deze zender af. */
        void naKijken(Zender zender);
        /** Favoriet aan of uit zetten. */
        void naFavoriet(Zender zender);
        /** Is deze zender nu een favoriet? De keuzetekst hangt ervan af (toevoegen / verwijderen). */
        boolean isFavoriet(Zender zender);
        /** Het venster moet dicht. */
        void naSluiten();
    }

    /** De keuzes: welke regel je schakelt met OK / links-rechts. */
    private static final int KIJKEN = 0, FAVORIET = 1;

    private final View wortel;
    private final Context context;
    private final Kant kant;

    private final TextView groepVeld, naamVeld, merkjeVeld, plaatshouder;
    private final ImageView logoVeld;
    private final View gidsVlak;                 // de nu/straks-blokken
    private final TextView geenGids;             // "geen gids" — alleen zichtbaar als er niets is
    private final TextView nuVeld, nuTijd, straksVeld, straksTijd;
    /** De voortgangsbalk onder de uitzending die nu bezig is. */
    private final Voortgang voortgang;
    private final LinearLayout keuzes;

    /** De zender in beeld (null als het venster dicht is). */
    private Zender zender;
    private int cursor;

    private final SimpleDateFormat klok;
    /** De zijde van het logovakje in pixels. */
    private final int logoPx;

    public Zendervenster(View wortel, Kant kant) {
        this.wortel = wortel;
        this.context = wortel.getContext();
        this.kant = kant;

        groepVeld = wortel.findViewById(R.id.zender_groep);
        naamVeld = wortel.findViewById(R.id.zender_naam);
        merkjeVeld = wortel.findViewById(R.id.zender_kwaliteit);
        plaatshouder = wortel.findViewById(R.id.zender_plaatshouder);
        logoVeld = wortel.findViewById(R.id.zender_logo);
        gidsVlak = wortel.findViewById(R.id.zender_gids);
        geenGids = wortel.findViewById(R.id.zender_geen_gids);
        nuVeld = wortel.findViewById(R.id.zender_nu);
        nuTijd = wortel.findViewById(R.id.zender_nu_tijd);
        straksVeld = wortel.findViewById(R.id.zender_straks);
        straksTijd = wortel.findViewById(R.id.zender_straks_tijd);
        voortgang = wortel.findViewById(R.id.zender_voortgang);
        keuzes = wortel.findViewById(R.id.zender_keuzes);

        klok = new SimpleDateFormat("HH:mm", Taal.getoond(context));
        logoPx = context.getResources().getDimensionPixelSize(R.dimen.zoek_zender_vlak);

        wortel.findViewById(R.id.zender_venster).setBackground(Vormen.venster(context));
        Toetsen.zet(wortel.findViewById(R.id.zender_hint), R.string.zender_hint);
    }

    public boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    /**
     * Toon het venster voor een zender, met de uitzending van nu en de volgende (elk mag null zijn).
     */
    public void toon(Zender zender, String weergavenaam, String merkje, Profiel profiel,
                     Gids.Uitzending nu, Gids.Uitzending straksUit) {
        this.zender = zender;
        // Every open starts on Kijken. This must come before vulKeuzes below, because the
        // highlighted row is taken from cursor when the rows are built.
        cursor = KIJKEN;                                  // altijd op "Kijken" openen

        groepVeld.setText(zender.groep);
        naamVeld.setText(weergavenaam);
        plaatshouder.setText(weergavenaam);               // de tekst achter het logo
        merkjeVeld.setText(merkje);
        // The text is still set when merkje is null or empty; only the visibility hides it.
        merkjeVeld.setVisibility(merkje != null && !merkje.isEmpty() ? View.VISIBLE : View.GONE);

        Logos.toonZender(logoVeld, plaatshouder, zender.logo,
                Logos.terugval(wortel.getContext(), Zenders.logosleutel(zender.naam, profiel)), logoPx);

        // One known broadcast, now or next, is enough to show the guide block. geenGids always
        // gets the opposite visibility, so exactly one of the two is visible.
        boolean heeftGids = nu != null || straksUit != null;
        gidsVlak.setVisibility(heeftGids ? View.VISIBLE : View.GONE);
        geenGids.setVisibility(heeftGids ? View.GONE : View.VISIBLE);
        if (heeftGids) {
            zetUitzending(nuVeld, nuTijd, nu);
            zetUitzending(straksVeld, straksTijd, straksUit);
            // Progress uses only the current broadcast. With only a next one, the bar is hidden.
            zetVoortgang(nu);
        }

        // The rows are built before the window becomes visible, so the favourite label already
        // matches this channel's state.
        vulKeuzes();
        wortel.setVisibility(View.VISIBLE);
        wortel.requestFocus();                            // toetsen binnen het venster
    }

    /** Het venster gaat dicht. */
    public void weg() {
        // This does not call kant.naSluiten; terug below only asks kant to close and leaves the
        // view visible itself.
        wortel.setVisibility(View.GONE);
        zender = null;
    }

    public Zender zender() {
        return zender;
    }

    /** Titel en tijdvak ("HH:mm" van begin en eind) van een uitzending; leeg als er geen is. */
    private void zetUitzending(TextView titelVeld, TextView tijdVeld, Gids.Uitzending uit) {
        if (uit == null) {
            titelVeld.setText("");
            tijdVeld.setText("");
            return;
        }
        titelVeld.setText(uit.titel);
        tijdVeld.setText(context.getString(R.string.speler_balk_tijdvak,
                klok.format(uit.start), klok.format(uit.stop)));
    }

    /** De voortgangsbalk van de NU-uitzending. Zonder eind na het begin is er geen voortgang; de balk wordt
        dan onzichtbaar maar houdt zijn plaats. */
    private void zetVoortgang(Gids.Uitzending nu) {
        if (nu != null && nu.stop > nu.start) {
            // Example: start 1000, stop 4600, moment 2800 gives 1800 / 3600 = 0.5. The stop >
            // start check rules out a zero or negative span. Before the start the value is
            // negative and after the end above 1, so it is clamped to 0..1.
            float fractie = (float) (Gids.moment() - nu.start) / (nu.stop - nu.start);
            voortgang.setVisibility(View.VISIBLE);
            voortgang.zet(Math.max(0f, Math.min(1f, fractie)));
        } else {
            voortgang.setVisibility(View.INVISIBLE);
        }
    }

    /** Twee keuzes: Kijken, en de favoriet-schakelaar waarvan tekst en pictogram van de huidige stand afhangen. */
    private void vulKeuzes() {
        // The rows are rebuilt on every cursor or favourite change, so there are always exactly
        // two and their order matches KIJKEN and FAVORIET.
        keuzes.removeAllViews();
        keuzes.addView(keuze(KIJKEN, context.getString(R.string.zender_kijken), R.drawable.actie_afspelen));

        // Without a channel the "add to favourites" wording is shown.
        boolean ster = zender != null && kant.isFavoriet(zender);
        keuzes.addView(keuze(FAVORIET,
                context.getString(ster ? R.string.menu_favoriet_af : R.string.menu_favoriet_aan),
                ster ? R.drawable.actie_lijst_eraf : R.drawable.actie_lijst_erop));
    }

    /** Eén keuze-regel, opgebouwd uit instel_regel. */
    private View keuze(final int welke, String tekst, int pictogram) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating against keuzes without attaching gives the row LinearLayout params from its
        // XML. The cast below relies on that.
        View regel = inflater.inflate(R.layout.instel_regel, keuzes, false);

        TextView naam = regel.findViewById(R.id.instel_naam);
        naam.setText(tekst);
        // De tekst rekt niet tot de breedte.
        LinearLayout.LayoutParams naamMaat = (LinearLayout.LayoutParams) naam.getLayoutParams();
        naamMaat.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        naamMaat.weight = 0f;
        naam.setLayoutParams(naamMaat);

        LinearLayout.LayoutParams regelMaat = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        regelMaat.setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.speler_regel_marge));
        regel.setLayoutParams(regelMaat);

        ImageView plaatje = regel.findViewById(R.id.instel_pictogram);
        plaatje.setImageResource(pictogram);
        plaatje.setVisibility(View.VISIBLE);

        // The highlight is fixed when the row is built, so a cursor change only shows after
        // vulKeuzes.
        regel.setActivated(cursor == welke);              // de gekozen regel oplichten
        regel.setForeground(Vormen.knop(context));
        regel.setOnClickListener(new View.OnClickListener() {   // muis/touch
            @Override public void onClick(View v) {
                // A click moves the cursor before acting. For Kijken the rows are not rebuilt, so
                // the old highlight stays until the next rebuild.
                cursor = welke;
                doen();
            }
        });
        return regel;
    }

    public boolean toets(int code) {
        // While closed, the key is left to the caller.
        if (!staatOpen()) return false;

        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            doen();
            return true;
        }
        // The cursor stays within KIJKEN..FAVORIET. At either edge the key falls through to the
        // swallow below and nothing is rebuilt.
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT && cursor < FAVORIET) {
            cursor++;
            vulKeuzes();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT && cursor > KIJKEN) {
            cursor--;
            vulKeuzes();
            return true;
        }
        return true;                                      // andere toetsen worden ingeslikt zolang het venster open is
    }

    public boolean terug() {
        if (!staatOpen()) return false;
        kant.naSluiten();
        return true;
    }

    /** Voer de gekozen keuze uit. */
    private void doen() {
        // After weg the channel is null, so a late click or key does nothing.
        if (zender == null) return;
        if (cursor == FAVORIET) {
            kant.naFavoriet(zender);
            // Rebuilding flips label and icon, provided kant.isFavoriet already reports the new
            // state.
            vulKeuzes();
        } else {
            kant.naKijken(zender);
        }
    }
}
