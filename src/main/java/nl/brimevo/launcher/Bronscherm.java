package nl.brimevo.launcher;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Het overzicht van de bronnen, als laag boven het opstartscherm: een lijst met bronnen,
 * en een venster om een bron te kiezen, de demo aan of uit te zetten of de feiten te lezen.
 */
final class Bronscherm {

    private final View wortel;
    private final Context context;
    private final Kant kant;

    private final LinearLayout kaart;
    private final View rol;
    private final LinearLayout lijst;
    private final TextView hint;
    private final TextView zonderCode;
    private final TextView adres;

    private final View venster;
    private final TextView vensterTitel;
    private final TextView vensterOnder;
    private final LinearLayout vensterKeuzes;
    private final TextView vensterHint;

    /** De module die een nieuwe bron toevoegt. */
    private final Bronvenster toevoegen;

    /** Het blok waarin de toevoeg-module staat. */
    private final View blok;

    /** Het koppelscherm in het toevoeg-blok. */
    private final Koppelscherm rechts;

    private final List<Regel> regels = new ArrayList<>();
    private int cursor;

    private static final int GEEN = 0;
    private static final int VRAAG = 1;
    private static final int KEUZE = 2;
    private static final int FEITEN = 3;
    private int open = GEEN;
    private Regel onderwerp;
    private int keuze;

    /** De soorten bron die in het overzicht staan. */
    static final int ALLE = 0, LIJST = 1, DEMO = 2;

    /** De twee knoppen in een venster. */
    private static final int VRAAG_BLIJVEN = 0;
    private static final int VRAAG_OVERSCHAKELEN = 1;

    interface Kant {
        void sluiten();
        void kies(String id);
        /** Zet de demo aan of uit. */
        void demo(boolean aan);
    }

    Bronscherm(View wortel, Handler hoofd, Bronvenster.Kant bron, Kant kant) {
        this.wortel = wortel;
        this.context = wortel.getContext();
        this.kant = kant;

        kaart = wortel.findViewById(R.id.bron_kaart);
        rol = wortel.findViewById(R.id.bron_rol);
        lijst = wortel.findViewById(R.id.bron_lijst);
        hint = wortel.findViewById(R.id.bron_hint);
        zonderCode = wortel.findViewById(R.id.bron_zonder_code);
        adres = wortel.findViewById(R.id.bron_adres);
        venster = wortel.findViewById(R.id.bron_venster);
        vensterTitel = wortel.findViewById(R.id.bron_venster_titel);
        vensterOnder = wortel.findViewById(R.id.bron_venster_onder);
        vensterKeuzes = wortel.findViewById(R.id.bron_venster_keuzes);
        vensterHint = wortel.findViewById(R.id.bron_venster_hint);

        kaart.setBackground(Vormen.venster(context));
        venster.setBackground(Vormen.venster(context));

        // Aanraken van de laag zelf sluit het overzicht.
        wortel.setClickable(false);
        wortel.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent ev) {
                // Only the lift of the finger closes the overview. Returning true takes every
                // touch on the layer, so none reaches the views beneath it.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    kant.sluiten();
                }
                return true;
            }
        });

        // Het merk in de verklaring bovenaan het overzicht.
        Merknaam.zet(wortel.findViewById(R.id.bron_verklaring_merk),
                context.getString(R.string.bronscherm_verklaring_merk));

        // Het toevoeg-blok met zijn koppelscherm.
        blok = wortel.findViewById(R.id.bron_toevoegen);
        rechts = new Koppelscherm(blok);
        blok.setBackground(null);

        toevoegen = new Bronvenster(context, hoofd, rechts, new Bronvenster.Kant() {
            @Override public void opstartschermWeg() { bron.opstartschermWeg(); }

            // Met een code krijgt de kaart de brede maat; zonder code staat de uitleg
            // en verdwijnt het koppelscherm.
            @Override public void getoond(boolean metCode, String adresTekst) {
                zonderCode.setVisibility(metCode ? View.GONE : View.VISIBLE);
                adres.setText(kortAdres(adresTekst));
                zetBreedte(metCode);
                // Without a code the pairing screen is removed, next to the explanation.
                if (!metCode) rechts.weg();
            }
        });
    }

    // ====================================================================
    // Openen en sluiten
    // ====================================================================

    boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    /** Toont het overzicht. {@code id} is de regel waarop de cursor begint, of null. */
    void toon(List<Regel> nieuweRegels, String id) {
        // Any window from an earlier showing is closed first, so the overview never opens with a
        // stale question or facts.
        sluitVenster();
        vul(nieuweRegels, id);
        // The no-code text and the pairing screen start hidden. The getoond callback shows them
        // again once the add module knows whether there is a code.
        zonderCode.setVisibility(View.GONE);
        rechts.weg();
        toevoegen.toon(R.string.bronscherm_toevoegen, R.string.bronscherm_toevoegen_uitleg, 0);
        Partnermerk.toon((ImageView) wortel.findViewById(R.id.bron_partnerlogo),
                context.getResources().getDimensionPixelSize(R.dimen.speler_partnerlogo_voet));
        wortel.setVisibility(View.VISIBLE);
        focusTerug();
    }

    /**
     * Vernieuwt de regels terwijl het overzicht al open staat, zonder de laag te verbergen
     * en opnieuw te tonen. De cursor blijft op dezelfde regel als die er nog is.
     */
    void vernieuw(List<Regel> nieuweRegels) {
        if (!staatOpen()) return;

        // The cursor's id is read before vul replaces the rows, because afterwards the old index
        // may point at a different row or past the end.
        String cursorId = cursor >= 0 && cursor < regels.size() ? regels.get(cursor).id : null;

        // Valt de regel van het open venster weg, dan gaat het venster ook dicht.
        if (open != GEEN && onderwerp != null && plekVan(nieuweRegels, onderwerp.id) < 0) sluitVenster();

        vul(nieuweRegels, cursorId);
    }

    void weg() {
        sluitVenster();
        toevoegen.weg();
        wortel.setVisibility(View.GONE);
    }

    void focusTerug() {
        if (!staatOpen()) return;
        // Focus is requested in a post, so it comes after the visibility change has been handled.
        wortel.post(new Runnable() { @Override public void run() { wortel.requestFocus(); } });
    }

    /** Een open venster sluiten heeft voorrang op het overzicht zelf. */
    boolean terug() {
        // Returns false when no window is open, so the caller handles back for the overview
        // itself.
        if (!staatOpen() || open == GEEN) return false;
        sluitVenster();
        return true;
    }

    /** Staat er een venster open boven het overzicht? */
    boolean vensterOpen() {
        return staatOpen() && open != GEEN;
    }

    // ====================================================================
    // Toetsen
    // ====================================================================

    /** Neemt de toets, of {@code false} wanneer het overzicht dicht staat. */
    boolean toets(int code) {
        if (!staatOpen()) return false;

        boolean bevestig = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;

        if (open == VRAAG) {
            if (bevestig) { kiesInVraag(); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT && keuze > VRAAG_BLIJVEN) {
                keuze = VRAAG_BLIJVEN;
                vulKeuzes();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT && keuze < VRAAG_OVERSCHAKELEN) {
                keuze = VRAAG_OVERSCHAKELEN;
                vulKeuzes();
            }
            // Left and right match the horizontal buttons of the question. Pressing past either
            // end changes nothing but still takes the key.
            return true;
        }

        if (open == KEUZE) {
            if (bevestig) { kiesDemo(); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_UP && keuze > VRAAG_BLIJVEN) {
                keuze = VRAAG_BLIJVEN;
                vulKeuzes();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN && keuze < VRAAG_OVERSCHAKELEN) {
                keuze = VRAAG_OVERSCHAKELEN;
                vulKeuzes();
            }
            // Up and down match the vertical layout of the demo choices.
            return true;
        }

        if (open == FEITEN) {
            // Alleen bevestigen sluit de feiten; andere toetsen worden genomen.
            if (bevestig) sluitVenster();
            return true;
        }

        // Het overzicht zelf.
        if (bevestig) { doen(); return true; }
        if (code == KeyEvent.KEYCODE_DPAD_UP && cursor > 0) { zetCursor(cursor - 1); return true; }
        if (code == KeyEvent.KEYCODE_DPAD_DOWN && cursor < regels.size() - 1) {
            zetCursor(cursor + 1);
            return true;
        }
        // While the overview is open every key is taken, including ones it does not use.
        return true;
    }

    static int hintVoor(int soort, boolean inGebruik, boolean heeftFeiten) {
        // The checks run in the same order as in doen, so the hint always names what confirming
        // will do.
        if (soort == DEMO) return R.string.bronscherm_hint_demo;
        if (!inGebruik) return R.string.bronscherm_hint_kiezen;
        if (soort == LIJST && heeftFeiten) return R.string.bronscherm_hint_looptijd;
        return R.string.bijwerk_hint_lezen;
    }

    /**
     * Maakt een adres kort genoeg voor één regel: zonder schema, en afgekapt na het
     * laatste '/koppel'.
     */
    static String kortAdres(String adres) {
        if (adres == null || adres.isEmpty()) return "";
        // Only an http or https scheme at the very start is removed.
        String kop = adres.replaceFirst("^https?://", "");
        int p = kop.lastIndexOf("/koppel/");
        return p >= 0 ? kop.substring(0, p + "/koppel".length()) : kop;
    }

    /**
     * Returns the index of the first row with this id, or -1 when the id is null or not found.
     */
    static int plekVan(List<Regel> lijst, String id) {
        if (id == null) return -1;
        for (int i = 0; i < lijst.size(); i++) if (id.equals(lijst.get(i).id)) return i;
        return -1;
    }

    // ====================================================================
    // Het venster
    // ====================================================================

    /** Opent voor de regel onder de cursor het passende venster: keuze, vraag of feiten. */
    private void doen() {
        // Guards against the empty list, where the cursor is -1.
        if (cursor < 0 || cursor >= regels.size()) return;
        Regel r = regels.get(cursor);
        if (r.soort == DEMO) {
            toonKeuze(r);
        } else if (!r.inGebruik) {
            toonVraag(r);
        } else if (r.soort == LIJST && !r.feiten.isEmpty()) {
            toonFeiten(r);
        }
    }

    private void toonFeiten(Regel r) {
        onderwerp = r;
        open = FEITEN;
        vensterTitel.setText(r.naam);
        zetOnder("");
        vensterKeuzes.setOrientation(LinearLayout.VERTICAL);
        Toetsen.zet(vensterHint, R.string.bijwerk_hint_lezen);
        vulKeuzes();
        venster.setVisibility(View.VISIBLE);
    }

    private void toonVraag(Regel r) {
        onderwerp = r;
        open = VRAAG;
        // The question opens with the highlight on switching over.
        keuze = VRAAG_OVERSCHAKELEN;
        vensterTitel.setText(context.getString(R.string.bronscherm_vraag, r.naam));
        zetOnder(r.kort);
        vensterKeuzes.setOrientation(LinearLayout.HORIZONTAL);
        Toetsen.zet(vensterHint, R.string.vraag_hint);
        vulKeuzes();
        venster.setVisibility(View.VISIBLE);
    }

    private void toonKeuze(Regel r) {
        onderwerp = r;
        open = KEUZE;
        // De markering begint op 'aan' als de demo aan staat, anders op 'uit'.
        keuze = context.getString(R.string.instel_aan).equals(r.waarde) ? VRAAG_BLIJVEN : VRAAG_OVERSCHAKELEN;
        vensterTitel.setText(r.naam);
        zetOnder("");
        vensterKeuzes.setOrientation(LinearLayout.VERTICAL);
        Toetsen.zet(vensterHint, R.string.instel_hint_opties);
        vulKeuzes();
        venster.setVisibility(View.VISIBLE);
    }

    private void zetOnder(String tekst) {
        vensterOnder.setText(tekst);
        // A null or empty text hides the line, so it leaves no blank gap.
        vensterOnder.setVisibility(tekst == null || tekst.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void sluitVenster() {
        open = GEEN;
        onderwerp = null;
        venster.setVisibility(View.GONE);
    }

    private void kiesInVraag() {
        // The subject is kept in a local first because sluitVenster clears onderwerp.
        Regel r = onderwerp;
        boolean overschakelen = keuze == VRAAG_OVERSCHAKELEN;
        sluitVenster();
        if (overschakelen && r != null) kant.kies(r.id);
    }

    private void kiesDemo() {
        // VRAAG_BLIJVEN is the 'on' button here, so confirming on it turns the demo on and
        // confirming on the other button turns it off.
        boolean aan = keuze == VRAAG_BLIJVEN;
        sluitVenster();
        kant.demo(aan);
    }

    /** Bouwt de keuzes opnieuw op, met de markering op de huidige keuze. */
    private void vulKeuzes() {
        vensterKeuzes.removeAllViews();
        if (open == VRAAG) {
            vensterKeuzes.addView(knop(VRAAG_BLIJVEN, context.getString(R.string.vraag_blijven), true));
            vensterKeuzes.addView(knop(VRAAG_OVERSCHAKELEN, context.getString(R.string.bronscherm_overschakelen), false));
        } else if (open == KEUZE) {
            vensterKeuzes.addView(knop(VRAAG_BLIJVEN, context.getString(R.string.instel_aan), false));
            vensterKeuzes.addView(knop(VRAAG_OVERSCHAKELEN, context.getString(R.string.instel_uit), false));
        } else if (open == FEITEN && onderwerp != null) {
            // Each fact must hold at least two entries: the name at index 0 and the value at index
            // 1.
            for (String[] feit : onderwerp.feiten) {
                View stuk = LayoutInflater.from(context).inflate(R.layout.instel_regel, vensterKeuzes, false);
                ((TextView) stuk.findViewById(R.id.instel_naam)).setText(feit[0]);
                ((TextView) stuk.findViewById(R.id.instel_waarde)).setText(feit[1]);
                // Fact rows are for reading only and take no focus.
                stuk.setFocusable(false);
                vensterKeuzes.addView(stuk);
            }
        }
    }

    private View knop(int welke, String tekst, boolean breed) {
        View stuk = LayoutInflater.from(context).inflate(R.layout.instel_regel, vensterKeuzes, false);
        ((TextView) stuk.findViewById(R.id.instel_naam)).setText(tekst);
        ((TextView) stuk.findViewById(R.id.instel_waarde)).setText("");
        // In de vraag staan de knoppen naast elkaar en delen ze de breedte; de eerste
        // krijgt ruimte aan het eind.
        if (open == VRAAG) {
            // Weight 1 with width 0 splits the row evenly between the two buttons.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (breed) lp.setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.speler_regel_ruimte));
            stuk.setLayoutParams(lp);
        }
        stuk.setActivated(keuze == welke);
        stuk.setForeground(Vormen.knop(context));
        stuk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                keuze = welke;
                // A click first moves the highlight to this button and then confirms, just as
                // confirming with the keys would.
                if (open == VRAAG) kiesInVraag();
                else if (open == KEUZE) kiesDemo();
            }
        });
        return stuk;
    }

    // ====================================================================
    // De lijst
    // ====================================================================

    private void vul(List<Regel> nieuweRegels, String cursorId) {
        regels.clear();
        regels.addAll(nieuweRegels);
        lijst.removeAllViews();

        if (regels.isEmpty()) {
            // Een melding in plaats van een regel.
            TextView leeg = new TextView(context);
            leeg.setText(R.string.bronscherm_geen);
            leeg.setTextColor(context.getColor(R.color.tekst));
            leeg.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.speler_regel_tekst));
            int rand = context.getResources().getDimensionPixelSize(R.dimen.speler_regel_marge);
            leeg.setPadding(rand, rand, rand, rand);
            lijst.addView(leeg);
            // With no rows the cursor is -1. doen and zetHint check the range, so confirming does
            // nothing and the hint falls back to reading.
            cursor = -1;
            zetHint();
            return;
        }

        int doel = plekVan(regels, cursorId);
        // The requested id is gone or is null. The first row in use is then picked, or row 0 if
        // none is in use.
        if (doel < 0) {
            // Voorkeur: de regel in gebruik. Zo niet, de eerste.
            doel = 0;
            for (int i = 0; i < regels.size(); i++) if (regels.get(i).inGebruik) { doel = i; break; }
        }

        for (int i = 0; i < regels.size(); i++) lijst.addView(regel(i, regels.get(i)));
        zetCursor(doel);
    }

    private void zetCursor(int nieuw) {
        cursor = nieuw;
        for (int i = 0; i < lijst.getChildCount(); i++) {
            // Activated and selected are both set on the cursor row and cleared on every other
            // row, so one row at a time carries the highlight.
            lijst.getChildAt(i).setActivated(i == cursor);
            lijst.getChildAt(i).setSelected(i == cursor);
        }
        // De regel in beeld scrollen zonder hem de focus te geven.
        if (cursor >= 0 && cursor < lijst.getChildCount()) {
            final View doel = lijst.getChildAt(cursor);
            rol.post(new Runnable() { @Override public void run() {
                doel.requestRectangleOnScreen(new Rect(0, 0, doel.getWidth(), doel.getHeight()), false);
            }});
        }
        zetHint();
    }

    /** Zet de toetshint voor de regel onder de cursor. */
    private void zetHint() {
        if (cursor < 0 || cursor >= regels.size()) {
            Toetsen.zet(hint, R.string.bijwerk_hint_lezen);
            return;
        }
        Regel r = regels.get(cursor);
        Toetsen.zet(hint, hintVoor(r.soort, r.inGebruik, !r.feiten.isEmpty()));
    }

    /** De kaart breed met een code, smal zonder. */
    private void zetBreedte(boolean metCode) {
        ViewGroup.LayoutParams lp = kaart.getLayoutParams();
        lp.width = context.getResources().getDimensionPixelSize(
                metCode ? R.dimen.bronscherm_breedte : R.dimen.bronscherm_smal);
        // The layout params are set again so that the new width triggers a new layout.
        kaart.setLayoutParams(lp);
    }

    /** Een slotje vóór de tekst, in de maat en kleur van die tekst. */
    private void slotje(TextView veld) {
        // The drawable is mutated first so that the tint does not change other users of the same
        // resource.
        Drawable slot = AppCompatResources.getDrawable(context, R.drawable.actie_slot).mutate();
        int maat = Math.round(veld.getTextSize());
        // Bounds must be set because setCompoundDrawablesRelative draws the drawable at the bounds
        // it already has. Their size follows the text size.
        slot.setBounds(0, 0, maat, maat);
        slot.setTint(veld.getCurrentTextColor());
        veld.setCompoundDrawablesRelative(slot, null, null, null);
        veld.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.speler_regel_ruimte) / 2);
    }

    private View regel(final int plek, Regel r) {
        View stuk = LayoutInflater.from(context).inflate(R.layout.bron_regel, lijst, false);

        ((TextView) stuk.findViewById(R.id.bron_naam)).setText(r.naam);

        TextView onder = stuk.findViewById(R.id.bron_onder);
        onder.setText(r.onder);
        onder.setVisibility(r.onder.isEmpty() ? View.GONE : View.VISIBLE);
        if (r.waarschuwing) onder.setTextColor(context.getColor(R.color.accent_oranje));

        // De host, met een slotje als de bron afgeschermd is.
        TextView host = stuk.findViewById(R.id.bron_host);
        host.setText(r.host);
        if (r.afgeschermd) slotje(host);

        ((TextView) stuk.findViewById(R.id.bron_waarde)).setText(r.waarde);

        stip((ImageView) stuk.findViewById(R.id.bron_stip), r.inGebruik);

        // Voorleestekst: naam (en of hij in gebruik is), ondertitel, afscherming en waarde.
        String naam = r.inGebruik ? context.getString(R.string.bronscherm_in_gebruik, r.naam) : r.naam;
        String afgeschermd = context.getString(R.string.bronscherm_afgeschermd);
        // The word for shielded is added only when the subtitle does not already contain it, so it
        // is not read out twice.
        String aanvulling = r.afgeschermd
                ? (r.onder.contains(afgeschermd) ? "" : ", " + afgeschermd) + (r.host.isEmpty() ? "" : ", " + r.host) : "";
        stuk.setContentDescription(naam + ", " + r.onder + aanvulling + (r.waarde.isEmpty() ? "" : ", " + r.waarde));

        stuk.setForeground(Vormen.cursor(context));

        stuk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Bij een open venster doet een klik op de lijst niets.
                if (open != GEEN) return;
                zetCursor(plek);
                doen();
            }
        });
        return stuk;
    }

    /** De statusstip: zichtbaar bij een bron in gebruik, anders een lege plek. */
    private void stip(ImageView stip, boolean inGebruik) {
        int maat = context.getResources().getDimensionPixelSize(R.dimen.stip);
        GradientDrawable bol = Vormen.stip(context, context.getColor(R.color.stip_live));
        bol.setSize(maat, maat);
        stip.setImageDrawable(bol);
        stip.setScaleType(ImageView.ScaleType.CENTER);
        // INVISIBLE keeps the dot's space, so the rows stay lined up whether or not a source is in
        // use.
        stip.setVisibility(inGebruik ? View.VISIBLE : View.INVISIBLE);
    }

    /** Eén regel op het overzicht. */
    static final class Regel {
        final int soort;
        final String id;
        final String naam, onder;
        final boolean waarschuwing;
        /** Waar hij naar praat; kan leeg zijn. */
        final String host;
        final String waarde;
        final boolean inGebruik;
        /** Naam-waardeparen die het feitenvenster toont. */
        final List<String[]> feiten;
        /** De ondertitel in het vraagvenster. */
        final String kort;
        /** Toont een slotje bij de host. */
        final boolean afgeschermd;

        /**
         * Without the last argument a row counts as not shielded. Instances of Regel are made only
         * through these constructors. Callers must pass non-null onder, host, waarde and feiten,
         * because this class calls isEmpty and contains on them.
         */
        Regel(int soort, String id, String naam, String onder, boolean waarschuwing, String host,
              String waarde, boolean inGebruik, List<String[]> feiten, String kort) {
            this(soort, id, naam, onder, waarschuwing, host, waarde, inGebruik, feiten, kort, false);
        }

        Regel(int soort, String id, String naam, String onder, boolean waarschuwing, String host,
              String waarde, boolean inGebruik, List<String[]> feiten, String kort,
              boolean afgeschermd) {
            this.soort = soort;
            this.id = id;
            this.naam = naam;
            this.onder = onder;
            this.waarschuwing = waarschuwing;
            this.host = host;
            this.waarde = waarde;
            this.inGebruik = inGebruik;
            this.feiten = feiten;
            this.kort = kort;
            this.afgeschermd = afgeschermd;
        }
    }
}
