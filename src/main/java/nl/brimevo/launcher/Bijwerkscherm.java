/*
 * Drives one update dialog view through several mutually exclusive modes: the ordinary offer, a
 * countdown before an automatic update, a fallback after a failed install, a busy read-only state,
 * a rights explanation, a switchover offer, and read-only facts or changelog text. Each show
 * method first resets the mode flags with wisStanden, sets the title, hint, text rows and choice
 * rows, then makes the root visible and focused. Keys and taps go through toets and doen, which
 * map the cursor onto the role list that rollen rebuilds from the flags, and hand the real work to
 * the Kant callback. The caller calls tel once per second during the countdown and naUitslag with
 * each install result; sluit hides the view and notifies Kant.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Het venster dat een nieuwe versie begeleidt: bijwerken, aftellen, een andere
 * weg na een mislukte installatie, overstappen en teksten alleen lezen.
 */
public class Bijwerkscherm {

    /**
     * Result codes of Kant.naVoortaanAutomatisch, read in doen: BEGONNEN leads to the busy view,
     * RECHTSCHERM to the rights explanation, and any other value to the fallback with FOUT.
     */
    static final int BEGONNEN = 0;
    static final int RECHTSCHERM = 1;
    static final int NIET_BEGONNEN = 2;
    /** Seconden dat het VOOR-venster aftelt voordat het bijwerken vanzelf begint. */
    static final int AFTELLING_S = 10;

    /**
     * The root's visibility is the only open or closed state: staatOpen reads it and weg sets it
     * to GONE.
     */
    private final View wortel;
    private final Kant kant;
    private final Context context;
    private final TextView titel;
    private final TextView hint;
    /**
     * Rebuilt from scratch by vulKeuzes, one inflated row per role; regels holds the text rows and
     * is cleared by each fill method.
     */
    private final LinearLayout keuzes;
    private final LinearLayout regels;
    /**
     * May be null, and every use checks for that; without it, arrow keys in read-only and
     * countdown mode fall through to the cursor handling.
     */
    private final ScrollView scroll;

    /**
     * The update being offered; wisStanden sets it to null, so it stays null in the switchover,
     * rights, facts and text modes, and doen treats null as a failed start.
     */
    private Bijwerken.Klaar klaar;
    private boolean vanzelf;
    /**
     * Reported through laatDeLaagEronderStaan; toonFeiten forces it to true, toonVoor and
     * toonOverstap to false, and toonBezig keeps the previous value.
     */
    private boolean laagEronderBlijft;
    /** Alleen lezen: geen knoppen, omhoog en omlaag rollen, enter sluit. */
    private boolean alleenLezen;
    private boolean automatischAanbieden;
    /**
     * The VINK row only appears when the offer was shown with vanzelf set.
     */
    private boolean vinkErbij;
    /**
     * Toggled by the VINK row; read only in sluit.
     */
    private boolean nietMeer;
    /**
     * Index into the list from rollen; it is reset to 0 by wisStanden and marks the row whose
     * index equals it as activated.
     */
    private int cursor;
    /**
     * The mode flags; rollen checks alleenLezen, overstapStand, rechtStand, voorStand and
     * uitwijkStand in that order, and the first one set decides the rows.
     */
    private boolean overstapStand;
    private boolean uitwijkStand;
    private boolean bezigStand;
    /** Het aftelvenster voor het automatisch bijwerken. */
    private boolean voorStand;
    private boolean rechtStand;
    /**
     * wisStanden does not reset this or uitwijkSoort; both are assigned in toonUitwijk, the only
     * place that sets uitwijkStand, so they always belong to the current fallback view.
     */
    private Bijwerkweg.Weg uitwijkWeg = Bijwerkweg.Weg.TEKST;
    private Installatieuitslag.Soort uitwijkSoort = Installatieuitslag.Soort.MISLUKT;
    /** Seconden tot het werk vanzelf begint. */
    private int aftelling;
    /**
     * Set by toonOverstap; chooses the hint and the button label and is handed to naOverstap.
     */
    private boolean opvolgerStaatEr;

    /**
     * Callback that does the actual work; the boolean methods return false when starting failed,
     * and doen then falls back to another view.
     */
    public interface Kant {
        boolean naAutomatisch(Bijwerken.Klaar klaar);
        boolean naBijwerken(Bijwerken.Klaar klaar);
        boolean naAndereWeg(Bijwerken.Klaar klaar);
        /** "Niet meer tonen" stond aan bij het sluiten. */
        void naNietMeerTonen();
        void naRechtscherm();
        /** {@link #BEGONNEN}, {@link #RECHTSCHERM} of {@link #NIET_BEGONNEN}. */
        int naVoortaanAutomatisch(Bijwerken.Klaar klaar);
        /** Openen of installeren, naar gelang wat er al staat. */
        void naOverstap(boolean opvolgerStaatEr);
        /** Het venster is dicht. */
        void naSluiten();
    }

    /**
     * Looks up the child views by id; tikOpVlak makes the whole root clickable, so a tap anywhere
     * on it acts like DPAD_CENTER.
     */
    public Bijwerkscherm(View wortel, Kant kant) {
        this.wortel = wortel;
        this.context = wortel.getContext();
        this.kant = kant;
        this.titel = wortel.findViewById(R.id.bijwerk_titel);
        this.regels = wortel.findViewById(R.id.bijwerk_regels);
        this.scroll = wortel.findViewById(R.id.bijwerk_scroll);
        this.keuzes = wortel.findViewById(R.id.bijwerk_keuzes);
        this.hint = wortel.findViewById(R.id.bijwerk_hint);
        wortel.setBackground(Vormen.venster(context));
        tikOpVlak();
    }

    public boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    public boolean laatDeLaagEronderStaan() {
        return laagEronderBlijft;
    }

    /**
     * Hides without calling Kant; sluit adds the callbacks.
     */
    public void weg() {
        wortel.setVisibility(View.GONE);
    }

    /**
     * Shorthand with laagEronderBlijft and automatischAanbieden both false.
     */
    public void toon(Bijwerken.Klaar klaar, boolean vanzelf) {
        toon(klaar, vanzelf, false);
    }

    public void toon(Bijwerken.Klaar klaar, boolean vanzelf, boolean laagEronderBlijft) {
        toon(klaar, vanzelf, laagEronderBlijft, false);
    }

    /** {@code automatischAanbieden}: de keuze "voortaan automatisch" staat erbij. */
    public void toon(Bijwerken.Klaar klaar, boolean vanzelf,
                     boolean laagEronderBlijft, boolean automatischAanbieden) {
        // Every show method starts by clearing the flags so that a previous mode cannot leak, for
        // example a stale voorStand that would keep the BIJWERKEN and NIET_NU rows.
        wisStanden();
        this.klaar = klaar;
        this.vanzelf = vanzelf;
        this.laagEronderBlijft = laagEronderBlijft;
        this.automatischAanbieden = automatischAanbieden;
        // Alleen een vanzelf getoond venster krijgt de vink "niet meer".
        this.vinkErbij = vanzelf;

        Merknaam.zet(titel, context.getString(R.string.bijwerk_titel, klaar.versienaam));
        // laatsteKeuze already sees the flags set above, so the hint matches the rows vulKeuzes
        // builds next: BIJWERKEN alone gives 0 and the plain hint, while BIJWERKEN plus VINK gives
        // 1 and the other hint.
        Toetsen.zet(hint, laatsteKeuze() > 0
                ? R.string.bijwerk_hint_vanzelf : R.string.bijwerk_hint);
        vulRegels(klaar.changelog);
        vulKeuzes();
        wortel.setVisibility(View.VISIBLE);
        wortel.requestFocus();
    }

    /**
     * laagEronderBlijft and opvolgerStaatEr are left untouched; each show method sets the ones it
     * uses itself.
     */
    private void wisStanden() {
        klaar = null;
        vanzelf = false;
        alleenLezen = false;
        cursor = 0;
        nietMeer = false;
        overstapStand = false;
        uitwijkStand = false;
        bezigStand = false;
        voorStand = false;
        rechtStand = false;
        aftelling = 0;
        automatischAanbieden = false;
        vinkErbij = false;
    }

    /** Het aftelvenster: na {@link #AFTELLING_S} seconden begint het bijwerken vanzelf. */
    public void toonVoor(Bijwerken.Klaar klaar, boolean metOpenen) {
        wisStanden();
        this.klaar = klaar;
        this.laagEronderBlijft = false;
        voorStand = true;
        // Starts at 10, so tel counts down 9 through 1 and starts the update on its tenth call.
        aftelling = AFTELLING_S;

        Merknaam.zet(titel, context.getString(R.string.bijwerk_voor_titel, klaar.versienaam));
        Toetsen.zet(hint, R.string.bijwerk_hint_vanzelf);
        vulRegels(klaar.changelog);
        // Added after vulRegels because vulRegels clears regels first; adding them earlier would
        // remove them again.
        regels.addView(zacht(context.getString(R.string.bijwerk_play_protect)));
        if (metOpenen) {
            regels.addView(zacht(context.getString(R.string.bijwerk_daarna_openen)));
        }
        vulKeuzes();
        // Starts at the top, since the view may still be scrolled from an earlier open.
        if (scroll != null) {
            scroll.scrollTo(0, 0);
        }
        wortel.setVisibility(View.VISIBLE);
        wortel.requestFocus();
    }

    /**
     * Tikt een seconde; bij nul doet het scherm wat een toets op "nu bijwerken"
     * oplevert. {@code true} zolang er nog iets te tellen valt.
     */
    public boolean tel() {
        // False when closed or not counting down, so the caller can stop its timer.
        if (!staatOpen() || !voorStand) {
            return false;
        }
        // Once an arrow has set aftelling to 0, later ticks do nothing and the countdown stays
        // stopped.
        if (aftelling <= 0) {
            return false;
        }
        aftelling--;
        if (aftelling <= 0) {
            Log.i("player", "bijwerken: automatisch: de aftelling is om");
            // The cursor is forced to 0 so doen picks BIJWERKEN, even if the user had moved to
            // NIET_NU without pressing an arrow past it.
            cursor = 0;
            doen();
            return false;
        }
        // Redraws the rows so rechts shows the new number of seconds.
        vulKeuzes();
        return true;
    }

    /** Legt uit waarom het recht ontbreekt, met een knop naar de lijst. */
    public void toonRecht(boolean laagEronderBlijft) {
        wisStanden();
        this.laagEronderBlijft = laagEronderBlijft;
        rechtStand = true;

        titel.setText(context.getString(R.string.bijwerk_recht_titel));
        Toetsen.zet(hint, R.string.bijwerk_hint_recht);
        // Cleared by hand, since the rows here are added directly and not through vulRegels.
        regels.removeAllViews();
        regels.addView(regel(context.getString(R.string.bijwerk_recht_waarom)));
        regels.addView(regel(context.getString(R.string.bijwerk_recht_lijst)));
        vulKeuzes();
        wortel.setVisibility(View.VISIBLE);
        wortel.requestFocus();
    }

    /**
     * A normal row with the muted text colour.
     */
    private TextView zacht(String tekst) {
        TextView v = regel(tekst);
        v.setTextColor(context.getColor(R.color.tekst_zacht));
        return v;
    }

    public boolean staatVoorOpen() {
        return staatOpen() && voorStand;
    }

    /**
     * Het overstapvenster; {@code metStaandeApp} kiest de regels voor als de
     * overstap al gedaan is.
     */
    public void toonOverstap(boolean opvolgerStaatEr, boolean metStaandeApp) {
        wisStanden();
        this.laagEronderBlijft = false;
        overstapStand = true;
        this.opvolgerStaatEr = opvolgerStaatEr;

        Merknaam.zetOudMerk(titel, Merknaam.metTiviMerk(context,
                context.getString(R.string.overstap_titel)));
        Toetsen.zet(hint, opvolgerStaatEr
                ? R.string.overstap_hint_openen : R.string.overstap_hint_installeren);
        int[] r;
        if (metStaandeApp) {
            r = new int[] {
                    R.string.overstap_regel_staat_er,
                    R.string.overstap_regel_meegegaan,
                    R.string.overstap_regel_kan_weg };
        } else {
            r = new int[] {
                    R.string.overstap_regel_zelfde_app,
                    R.string.overstap_regel_gaat_mee,
                    R.string.overstap_regel_kijkvoortgang,
                    R.string.overstap_regel_daarna };
        }
        // Joins the string resources with newlines so vulRegels splits them back into one row
        // each.
        StringBuilder tekst = new StringBuilder();
        for (int id : r) {
            tekst.append(context.getString(id)).append('\n');
        }
        vulRegels(tekst.toString());
        vulKeuzes();
        wortel.setVisibility(View.VISIBLE);
        wortel.requestFocus();
    }

    /** Na een mislukte installatie: opnieuw proberen, en waar het kan een andere weg. */
    public void toonUitwijk(Bijwerken.Klaar klaar, Installatieuitslag.Soort soort,
                            boolean laagEronderBlijft) {
        wisStanden();
        this.klaar = klaar;
        this.laagEronderBlijft = laagEronderBlijft;
        uitwijkStand = true;
        this.uitwijkSoort = soort;
        // The route is chosen again on each call, so it reflects the current device state.
        this.uitwijkWeg = Bijwerkweg.kies(context);
        Log.i("player", "bijwerken: venster met andere weg, uitslag="
                + Installatieuitslag.woord(soort)
                + " weg=" + uitwijkWeg.name().toLowerCase(Locale.ROOT));

        // klaar can be null here, because naUitslag and doen may pass null; the title then gets an
        // empty version name.
        Merknaam.zet(titel, context.getString(R.string.bijwerk_titel,
                klaar == null ? "" : klaar.versienaam));
        vulUitwijk(soort);
        wortel.setVisibility(View.VISIBLE);
        wortel.requestFocus();
    }

    /** Regels per oorzaak; zonder weg naar buiten staat het adres erbij. */
    private void vulUitwijk(Installatieuitslag.Soort soort) {
        // Also called from doen after the other route fails; there it rebuilds the text, hint and
        // rows with the stored uitwijkSoort and the new uitwijkWeg.
        StringBuilder tekst = new StringBuilder();
        if (soort == Installatieuitslag.Soort.GEWEIGERD) {
            tekst.append(context.getString(R.string.bijwerk_geweigerd)).append('\n');
            tekst.append(context.getString(R.string.bijwerk_toch)).append('\n');
        } else if (soort == Installatieuitslag.Soort.NIET_TOEGESTAAN) {
            tekst.append(context.getString(R.string.bijwerk_niet_toegestaan)).append('\n');
        } else {
            tekst.append(context.getString(R.string.bijwerk_mislukt)).append('\n');
        }
        String kaal = Bijwerkweg.kaal(klaar == null ? "" : klaar.adres);
        // The address line is added only when the chosen route does not lead outside and the
        // stripped address is not empty.
        if (!Bijwerkweg.naarBuiten(uitwijkWeg) && !kaal.isEmpty()) {
            tekst.append(context.getString(R.string.bijwerk_adres, kaal)).append('\n');
        }
        Toetsen.zet(hint, laatsteKeuze() > 0
                ? R.string.bijwerk_hint_vanzelf : R.string.bijwerk_hint);
        vulRegels(tekst.toString());
        vulKeuzes();
    }

    /** Alleen lezen zodra het werk echt begint: de knoppen verdwijnen. */
    private void toonBezig() {
        // Keeps klaar and laagEronderBlijft across wisStanden; the title and visibility stay as
        // they were, and with alleenLezen set rollen returns no rows, so enter simply closes.
        Bijwerken.Klaar bewaard = klaar;
        boolean bewaardLaag = laagEronderBlijft;
        wisStanden();
        klaar = bewaard;
        laagEronderBlijft = bewaardLaag;
        bezigStand = true;
        alleenLezen = true;
        Toetsen.zet(hint, R.string.bijwerk_hint_lezen);
        vulRegels(context.getString(R.string.bijwerk_bezig));
        vulKeuzes();
    }

    /** Verwerkt de uitslag van een installatie; {@code true} als het venster open stond. */
    public boolean naUitslag(Bijwerken.Klaar gevonden, Installatieuitslag.Soort soort) {
        // While closed the result is ignored, and false tells the caller that nothing was handled.
        if (!staatOpen()) {
            return false;
        }
        if (soort == Installatieuitslag.Soort.AFGEBROKEN
                || soort == Installatieuitslag.Soort.GELUKT) {
            // Success or cancellation closes the window only from the busy view; any other view
            // stays open.
            if (bezigStand) {
                sluit(false);
            }
            return true;
        }
        if (soort == Installatieuitslag.Soort.VRAAGT_HANDELING) {
            Bijwerken.Klaar klaar = gevonden != null ? gevonden : this.klaar;
            if (klaar == null) {
                sluit(false);
            } else {
                // Shows the ordinary offer again with vanzelf true, so the VINK row appears, using
                // the update passed in or else the current one.
                toon(klaar, true, laagEronderBlijft);
            }
            return true;
        }
        // Any other result opens the fallback for that soort.
        toonUitwijk(gevonden != null ? gevonden : klaar, soort, laagEronderBlijft);
        return true;
    }

    /** Toont de rijen naam/waarde om alleen te lezen. */
    public void toonFeiten(String naam, List<String[]> rijen) {
        wisStanden();
        alleenLezen = true;
        // Facts always leave the layer underneath in place, whatever the caller passes elsewhere.
        laagEronderBlijft = true;

        titel.setText(naam);
        Toetsen.zet(hint, R.string.bijwerk_hint_lezen);
        vulFeiten(rijen);
        vulKeuzes();
        if (scroll != null) {
            scroll.scrollTo(0, 0);
        }
        wortel.setVisibility(View.VISIBLE);
        wortel.requestFocus();
    }

    private void vulFeiten(List<String[]> rijen) {
        regels.removeAllViews();
        if (rijen == null || rijen.isEmpty()) {
            regels.addView(regel(context.getString(R.string.instel_over_onbekend)));
            return;
        }
        for (String[] rij : rijen) {
            // Null rows and rows with fewer than two entries are skipped; the first entry becomes
            // a heading and the second the value.
            if (rij == null || rij.length < 2) {
                continue;
            }
            regels.addView(kopje(rij[0]));
            regels.addView(regel(rij[1]));
        }
    }

    /**
     * A muted row with extra top padding, so that each group stands apart from the row above.
     */
    private TextView kopje(String tekst) {
        TextView v = regel(tekst);
        v.setTextColor(context.getColor(R.color.tekst_zacht));
        v.setPadding(0, context.getResources()
                .getDimensionPixelSize(R.dimen.speler_regel_ruimte), 0, 0);
        return v;
    }

    public void toonTekst(String naam, List<Changelog.Versie> versies) {
        toonTekst(naam, versies, false);
    }

    /** Toont de versies om alleen te lezen. */
    public void toonTekst(String naam, List<Changelog.Versie> versies, boolean laagEronderBlijft) {
        wisStanden();
        alleenLezen = true;
        this.laagEronderBlijft = laagEronderBlijft;

        Merknaam.zet(titel, naam);
        Toetsen.zet(hint, R.string.bijwerk_hint_lezen);
        vulVersies(versies);
        vulKeuzes();
        if (scroll != null) {
            scroll.scrollTo(0, 0);
        }
        wortel.setVisibility(View.VISIBLE);
        wortel.requestFocus();
    }

    /** Een losse regel-widget per punt, zodat de scrollbalk de lijst goed oppakt. */
    private void vulVersies(List<Changelog.Versie> versies) {
        regels.removeAllViews();
        if (versies == null || versies.isEmpty()) {
            regels.addView(regel(context.getString(R.string.bijwerk_zonder)));
            return;
        }
        for (int i = 0; i < versies.size(); i++) {
            Changelog.Versie v = versies.get(i);
            // Een kopje per versie die een naam heeft.
            if (!v.versienaam.isEmpty()) {
                regels.addView(kopje(v.versienaam));
            }
            // Each point of a version gets its own row through the bijwerk_regel format, under
            // that version's heading.
            for (String stip : Changelog.regels(v.changelog)) {
                regels.addView(regel(context.getString(R.string.bijwerk_regel, stip)));
            }
        }
    }

    /**
     * Called after every change to the cursor, the VINK state or the countdown, since the rows
     * show the activated state and the right-hand text only when they are built.
     */
    private void vulKeuzes() {
        keuzes.removeAllViews();
        List<Rol> rij = rollen();
        for (int i = 0; i < rij.size(); i++) {
            Rol rol = rij.get(i);
            keuzes.addView(keuze(i, naam(rol), rechts(rol)));
        }
    }

    enum Rol { BIJWERKEN, AUTOMATISCH, VINK, ANDERE_WEG, NIET_NU, OVERSTAP, NAAR_LIJST }

    /**
     * Examples: the countdown gives BIJWERKEN and NIET_NU; the fallback gives BIJWERKEN and adds
     * ANDERE_WEG only for a route that leads outside; the ordinary offer gives BIJWERKEN,
     * optionally followed by AUTOMATISCH and VINK.
     */
    private List<Rol> rollen() {
        List<Rol> rij = new ArrayList<>();
        if (alleenLezen) {
            return rij;
        }
        if (overstapStand) {
            rij.add(Rol.OVERSTAP);
            return rij;
        }
        if (rechtStand) {
            rij.add(Rol.NAAR_LIJST);
            return rij;
        }
        if (voorStand) {
            rij.add(Rol.BIJWERKEN);
            rij.add(Rol.NIET_NU);
            return rij;
        }
        if (uitwijkStand) {
            rij.add(Rol.BIJWERKEN);
            if (Bijwerkweg.naarBuiten(uitwijkWeg)) {
                rij.add(Rol.ANDERE_WEG);
            }
            return rij;
        }
        rij.add(Rol.BIJWERKEN);
        if (automatischAanbieden) {
            rij.add(Rol.AUTOMATISCH);
        }
        if (vinkErbij) {
            rij.add(Rol.VINK);
        }
        return rij;
    }

    private String naam(Rol rol) {
        switch (rol) {
            case VINK:
                return context.getString(R.string.bijwerk_niet_meer);
            case ANDERE_WEG:
                return context.getString(uitwijkWeg == Bijwerkweg.Weg.DOWNLOADER
                        ? R.string.bijwerk_langs_downloader
                        : R.string.bijwerk_langs_browser);
            case NIET_NU:
                return context.getString(R.string.bijwerk_niet_nu);
            case OVERSTAP:
                return context.getString(opvolgerStaatEr
                        ? R.string.overstap_openen : R.string.overstap_installeren);
            case NAAR_LIJST:
                return context.getString(R.string.bijwerk_recht_naar);
            case AUTOMATISCH:
                return context.getString(R.string.bijwerk_voortaan_automatisch);
            // The default covers BIJWERKEN: the label reads "opnieuw" in the fallback and "nu"
            // everywhere else.
            default:
                return context.getString(uitwijkStand
                        ? R.string.bijwerk_opnieuw : R.string.bijwerk_nu);
        }
    }

    /** De tekst rechts op een keuze: de stand van de vink of de aftelling. */
    private CharSequence rechts(Rol rol) {
        if (rol == Rol.VINK) {
            return nietMeer ? context.getString(R.string.bijwerk_niet_meer_aan) : "";
        }
        // The seconds appear only while counting; at 0 the label goes empty on the next redraw.
        if (rol == Rol.BIJWERKEN && voorStand && aftelling > 0) {
            return context.getString(R.string.bijwerk_over, aftelling);
        }
        return "";
    }

    /**
     * The click handler keeps the row index, so a tap sets the cursor and then follows the same
     * doen path as the enter key.
     */
    private View keuze(int welke, String naam, CharSequence rechts) {
        View rij = LayoutInflater.from(context).inflate(R.layout.instel_regel, keuzes, false);
        ((TextView) rij.findViewById(R.id.instel_naam)).setText(Merknaam.metTiviMerk(context, naam));
        Toetsen.zet((TextView) rij.findViewById(R.id.instel_waarde), rechts);
        rij.setActivated(cursor == welke);
        rij.setForeground(Vormen.cursor(context));
        rij.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View klik) {
                cursor = welke;
                doen();
            }
        });
        return rij;
    }

    /** Een tik op de kaart zelf doet wat enter doet. */
    private void tikOpVlak() {
        wortel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View klik) {
                toets(KeyEvent.KEYCODE_DPAD_CENTER);
            }
        });
        wortel.setClickable(true);
    }

    /** Een regel per niet-lege tekstregel; zonder regels een melding dat er niets is. */
    private void vulRegels(String changelog) {
        // Each line is trimmed and blank lines are dropped, so "a\n\n b" gives two rows, "a" and
        // "b"; null or blank-only text gives the single bijwerk_zonder row.
        regels.removeAllViews();
        boolean gevuld = false;
        String[] ruw = changelog == null ? new String[0] : changelog.split("\n");
        for (String regelTekst : ruw) {
            String schoon = regelTekst.trim();
            if (schoon.isEmpty()) {
                continue;
            }
            regels.addView(regel(context.getString(R.string.bijwerk_regel, schoon)));
            gevuld = true;
        }
        if (!gevuld) {
            regels.addView(regel(context.getString(R.string.bijwerk_zonder)));
        }
    }

    /**
     * Base for all text rows; the size comes from a dimension in pixels, so setTextSize uses
     * COMPLEX_UNIT_PX to avoid scaling it twice.
     */
    private TextView regel(String tekst) {
        TextView v = new TextView(context);
        v.setText(Merknaam.metTiviMerk(context, tekst));
        v.setTextColor(context.getColor(R.color.tekst));
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.speler_regel_tekst));
        v.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.speler_merkje_marge_y), 0, 0);
        return v;
    }

    // ===== toetsen ================================================

    public boolean toets(int keyCode) {
        // While closed the key is left to the caller.
        if (!staatOpen()) {
            return false;
        }
        // Enter and center are always handled, also in read-only mode, where doen closes.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            doen();
            return true;
        }
        // Read-only mode scrolls by half the window height, down for positive steps and up for
        // negative ones.
        if (alleenLezen && scroll != null
                && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
            int stap = scrollstap();
            scroll.smoothScrollBy(0, keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? stap : -stap);
            return true;
        }
        // Een pijl in het aftelvenster stopt de aftelling.
        if (voorStand && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
            aftelling = 0;
        }
        // Voorbij de eerste of laatste keuze rollen de regels.
        if (voorStand && scroll != null && keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                && cursor >= laatsteKeuze()) {
            scroll.smoothScrollBy(0, scrollstap());
            vulKeuzes();
            return true;
        }
        if (voorStand && scroll != null && keyCode == KeyEvent.KEYCODE_DPAD_UP
                && cursor <= 0) {
            scroll.smoothScrollBy(0, -scrollstap());
            vulKeuzes();
            return true;
        }
        // Moves within the bounds from laatsteKeuze; with one row both bounds are 0, so nothing
        // moves.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && cursor < laatsteKeuze()) {
            cursor++;
            vulKeuzes();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && cursor > 0) {
            cursor--;
            vulKeuzes();
        } else if (voorStand
                && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
            vulKeuzes();
        }
        // Every key is consumed while open, including left and right, so none reaches the views
        // below.
        return true;
    }

    /** Een halve vensterhoogte. */
    private int scrollstap() {
        return context.getResources().getDimensionPixelSize(R.dimen.speler_bijwerk_hoogte) / 2;
    }

    /**
     * Read-only views close with enter; otherwise the role under the cursor decides, and an
     * out-of-range cursor falls back to BIJWERKEN.
     */
    private void doen() {
        if (alleenLezen) {
            sluit(false);
            return;
        }
        List<Rol> rij = rollen();
        Rol rol = cursor >= 0 && cursor < rij.size() ? rij.get(cursor) : Rol.BIJWERKEN;
        // Taken before any call that runs wisStanden, such as toonRecht, which sets klaar to null.
        Bijwerken.Klaar k = klaar;
        switch (rol) {
            case OVERSTAP:
                boolean welke = opvolgerStaatEr;
                sluit(false);
                kant.naOverstap(welke);
                break;
            case NAAR_LIJST:
                sluit(false);
                kant.naRechtscherm();
                break;
            case NIET_NU:
                Log.i("player", "bijwerken: automatisch: niet nu gekozen");
                sluit(false);
                break;
            case AUTOMATISCH:
                // With no update, NIET_BEGONNEN leads straight to the fallback with FOUT.
                int uitslag = k == null ? NIET_BEGONNEN
                        : kant.naVoortaanAutomatisch(k);
                if (uitslag == BEGONNEN) {
                    toonBezig();
                } else if (uitslag == RECHTSCHERM) {
                    toonRecht(laagEronderBlijft);
                } else {
                    toonUitwijk(k, Installatieuitslag.Soort.FOUT, laagEronderBlijft);
                }
                break;
            case ANDERE_WEG:
                // If the other route did not start, the fallback is rebuilt on the text route with
                // the cursor on the first row.
                if (kant.naAndereWeg(klaar)) {
                    sluit(false);
                } else {
                    uitwijkWeg = Bijwerkweg.Weg.TEKST;
                    cursor = 0;
                    vulUitwijk(uitwijkSoort);
                }
                break;
            case VINK:
                // Only flips the state and redraws; the choice takes effect when the window is
                // closed with back.
                nietMeer = !nietMeer;
                vulKeuzes();
                break;
            default:
                // The countdown starts through naAutomatisch and the ordinary offer through
                // naBijwerken; a false result or a missing update opens the fallback with FOUT.
                if (voorStand) {
                    // Zeroed first so that a tel arriving during the start cannot trigger doen a
                    // second time.
                    aftelling = 0;
                    if (k == null || !kant.naAutomatisch(k)) {
                        toonUitwijk(k, Installatieuitslag.Soort.FOUT, laagEronderBlijft);
                    } else {
                        toonBezig();
                    }
                } else if (k == null || !kant.naBijwerken(k)) {
                    toonUitwijk(k, Installatieuitslag.Soort.FOUT, laagEronderBlijft);
                } else {
                    toonBezig();
                }
                break;
        }
    }

    /**
     * An empty role list gives 0 rather than -1, so the cursor bounds in toets stay at 0.
     */
    private int laatsteKeuze() {
        return Math.max(0, rollen().size() - 1);
    }

    /**
     * The back key closes with metTerug set, the only path on which the VINK state counts.
     */
    public boolean terug() {
        if (!staatOpen()) {
            return false;
        }
        sluit(true);
        return true;
    }

    private void sluit(boolean metTerug) {
        // "Niet meer tonen" telt alleen bij sluiten met terug.
        boolean uit = metTerug && nietMeer;
        // Hidden before the callbacks, so staatOpen already returns false inside them.
        weg();
        if (uit) {
            kant.naNietMeerTonen();
        }
        // Called on every close, after naNietMeerTonen when that one applies.
        kant.naSluiten();
    }
}
