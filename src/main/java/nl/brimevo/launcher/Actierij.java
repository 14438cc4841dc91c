/*
 * Shows a row of action buttons at the top or bottom of the root view, and for buttons that hold a
 * value, a small choice list above the bottom row. toon and bouwOpnieuw build the row: bouw gets
 * the buttons from Actieindeling, and on the bottom row maakRegels adds an Instelregel for each
 * button that holds a value. Key presses through toets and touches through tik move a cursor
 * index. doe then acts on the button under the cursor: a destination closes the row, a list button
 * opens the choice layer, and any other button steps its value. Chosen values leave through pasToe
 * to the Kant callbacks. The fields plek, laag, cursor, optieknop, regels and weergave hold the
 * shared state that these paths read and reset.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * De actierij in het beeld: een knop per opdracht, met een kleine keuzelijst
 * voor de knoppen die een waarde bijhouden.
 */
final class Actierij {

    /** Wat de actierij doorgeeft aan de speler daarbuiten. */
    interface Kant {
        /**
         * Called after the row has already closed, with the position (top or bottom) the row had
         * before closing.
         */
        void naBestemming(Actieindeling.Actie bestemming, int plek);
        /**
         * The three index callbacks get the Integer stand of the chosen option, or -1 when that
         * stand is not an Integer, as with the leading off option of the subtitle list.
         */
        void naGeluid(int gekozen);
        void naOndertiteling(int gekozen);
        void naUitvoering(int gekozen);
        void naFavoriet(boolean aan);
        /**
         * Gets the rule key with its new stand; used for the picture and volume buttons and for
         * the display rows of the choice list.
         */
        void naVoorkeur(String sleutel, Object waarde);
        /**
         * Gets the bottom edge of the top row in pixels while it is open, and 0 whenever the row
         * closes or opens at the bottom.
         */
        void naBovenrand(int bovenrand);
        /**
         * Only sent when an up or down key closes the row; a destination button closes it without
         * this call.
         */
        void naDicht();
    }

    /** Wat de speler aanlevert: de keuzes voor de lijsten en wat er speelt. */
    static final class Inhoud {
        String naam = "";
        String merk = "";
        boolean zender;
        boolean favoriet;
        List<String> geluid = Collections.emptyList();
        /**
         * Passed unchanged as the selected value of the audio list; -1 by default.
         */
        int geluidNu = -1;
        List<String> ondertitels = Collections.emptyList();
        int ondertitelNu = -1;
        List<String> uitvoeringen = Collections.emptyList();
        /**
         * Defaults to 0, unlike the audio and subtitle values.
         */
        int uitvoeringNu;
        /** Uitvoeringen die weggevallen zijn; die krijgen een merkteken in de keuzelijst. */
        Set<Integer> weggevallen = Collections.emptySet();
        /**
         * Must match one of the two picture stands built in maakRegels, "passend" or "vullend".
         */
        String verhouding = "passend";
        /** De geluidscorrectie; NaN als onbekend. */
        double correctie = Double.NaN;
        /**
         * When set, the on label of the volume rule uses its own text and the correction is not
         * shown.
         */
        boolean langs;
        boolean geluidGelijk;
        /** Of de kleurtoetsen meetellen voor de strepen onder de knoppen. */
        boolean kleurtoetsen;
    }

    /**
     * Row positions; GEEN is also what plek() reports while the row is closed.
     */
    static final int GEEN = 0;
    static final int BOVEN = 1;
    static final int ONDER = 2;

    // Lagen: de rij zelf, of de open keuzelijst.
    private static final int RIJ = 0;
    /**
     * Value of laag while the choice list is open over the row.
     */
    private static final int KEUZE = 1;
    /** Regels die in de keuzelijst ruimte krijgen; daarachter scrolt de lijst. */
    private static final int ZICHTBARE_REGELS = 6;

    private final View wortel;
    private final Context context;
    private final Kant kant;
    private final View boven;
    private final View onder;
    private final LinearLayout bovenKnoppen;
    private final LinearLayout onderKnoppen;
    private final TextView bovenHint;
    private final TextView onderHint;
    private final TextView naam;
    private final LinearLayout merken;
    private final View keuze;
    private final ListView lijst;
    private final Optieadapter optieadapter = new Optieadapter();

    /**
     * The position last passed to toon; weg resets it to GEEN.
     */
    private int plek = GEEN;
    private int laag = RIJ;
    private Inhoud inhoud = new Inhoud();
    /**
     * The buttons in row order; cursor indexes both this list and the children of the active
     * button row.
     */
    private List<Actieindeling.Actie> knoppen = Collections.emptyList();
    /**
     * Only buttons that hold a value have a rule here; bouw clears the map each time, so the top
     * row has none.
     */
    private final Map<Actieindeling.Actie, Instelregel> regels =
        new EnumMap<>(Actieindeling.Actie.class);
    /**
     * Kept within 0..knoppen.size()-1 by zetCursor whenever the row has buttons.
     */
    private int cursor;
    /**
     * The button whose choice list is open; null on the row layer.
     */
    private Actieindeling.Actie optieknop;
    /** Weergaveregels die in de keuzelijst onder de gewone standen staan. */
    private final List<Instelregel> weergave = new ArrayList<>();

    /**
     * All child views are looked up once here, so the root layout must contain each of these ids.
     */
    Actierij(View wortel, Kant kant) {
        this.wortel = wortel;
        this.context = wortel.getContext();
        this.kant = kant;
        boven = wortel.findViewById(R.id.actierij_boven);
        onder = wortel.findViewById(R.id.actierij_onder);
        bovenKnoppen = wortel.findViewById(R.id.actierij_boven_knoppen);
        onderKnoppen = wortel.findViewById(R.id.actierij_onder_knoppen);
        bovenHint = wortel.findViewById(R.id.actierij_boven_hint);
        onderHint = wortel.findViewById(R.id.actierij_onder_hint);
        naam = wortel.findViewById(R.id.actierij_naam);
        merken = wortel.findViewById(R.id.actierij_merken);
        keuze = wortel.findViewById(R.id.actierij_keuze);
        lijst = wortel.findViewById(R.id.actierij_lijst);

        // Zolang de rij boven open staat, krijgt de speler de onderkant ervan door.
        boven.addOnLayoutChangeListener((v, links, boven, rechts, onder, oLinks, oBoven,
                                         oRechts, oOnder) -> {
            // Layout changes while the row is closed or at the bottom are not passed on.
            if (plek == BOVEN && staatOpen()) kant.naBovenrand(onder);
        });

        lijst.setAdapter(optieadapter);
        lijst.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // A touch in the list goes through the same path as the center key, with the adapter
        // position.
        lijst.setOnItemClickListener((ouder, view, plek, id) -> kiesOptie(plek));
        lijst.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> ouder, View view, int plek, long id) {
                // The hint changes with the highlighted row, because stand rows and display rows
                // do different things when picked.
                zetLijsthint(plek);
            }
            @Override public void onNothingSelected(AdapterView<?> ouder) {
            }
        });
    }

    /**
     * The root's visibility is the single open flag that the other queries build on.
     */
    boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    /** Boven of onder; geen zolang de rij dicht is. */
    int plek() {
        return staatOpen() ? plek : GEEN;
    }

    boolean lijstOpen() {
        return staatOpen() && laag == KEUZE;
    }

    /** Of de open keuzelijst die van de ondertiteling is. */
    boolean lijstVanOndertiteling() {
        return lijstOpen() && optieknop == Actieindeling.Actie.ONDERTITELING;
    }

    /** Waar de onderrij begint in beeldpunten; -1 als hij niet zichtbaar is (nog niet gemeten). */
    int bovenkantOnder() {
        // A height of 0 means the bottom row has not been laid out yet. The returned value is a y
        // coordinate on screen, not inside the root.
        if (!staatOpen() || onder.getVisibility() != View.VISIBLE || onder.getHeight() == 0)
            return -1;
        int[] pos = new int[2];
        onder.getLocationOnScreen(pos);
        return pos[1];
    }

    /**
     * Toont de rij boven of onder. De cursor begint op de eerste knop, of op [bestemming]
     * als die gegeven is.
     */
    void toon(int plek, Inhoud inhoud) {
        // Same as the three-argument form with no destination, so the cursor starts on the first
        // button.
        toon(plek, inhoud, null);
    }

    void toon(int plek, Inhoud inhoud, Actieindeling.Actie bestemming) {
        // A null argument is replaced by defaults, so the rest of the class never checks inhoud
        // for null.
        this.inhoud = inhoud != null ? inhoud : new Inhoud();
        this.plek = plek;
        laag = RIJ;
        optieknop = null;
        bouw();
        // indexOf gives -1 for a destination that is not in this row, and max turns that into the
        // first button.
        cursor = bestemming != null ? Math.max(0, knoppen.indexOf(bestemming)) : 0;
        boven.setVisibility(this.plek == BOVEN ? View.VISIBLE : View.GONE);
        onder.setVisibility(this.plek == ONDER ? View.VISIBLE : View.GONE);
        keuze.setVisibility(View.GONE);
        // An opening bottom row resets the top margin the player may have been using.
        if (this.plek != BOVEN) kant.naBovenrand(0);
        wortel.setVisibility(View.VISIBLE);
        wortel.requestFocus();
        // true makes zetCursor read the first button aloud.
        zetCursor(true);
    }

    /**
     * Bouwt de open rij opnieuw op met nieuwe inhoud; de cursor blijft op dezelfde knop
     * als die er nog is. Een open keuzelijst gaat eerst dicht.
     */
    void bouwOpnieuw(Inhoud inhoud) {
        // Does nothing while the row is closed or when no content is given.
        if (!staatOpen() || inhoud == null) return;
        // Remembers the button itself rather than its index, because the rebuilt row may order or
        // count its buttons differently.
        Actieindeling.Actie knop = knoppen.isEmpty() ? null : knoppen.get(cursor);
        // The list must close before bouw clears regels, since the adapter reads the rule of
        // optieknop.
        if (laag == KEUZE) naarRij();
        this.inhoud = inhoud;
        bouw();
        int plek = knop != null ? knoppen.indexOf(knop) : -1;
        // If the button is gone, the old index is clamped. A cursor of 5 in a new row of 3 becomes
        // 2, and an empty row gives min -1, then max 0.
        cursor = plek >= 0 ? plek : Math.max(0, Math.min(cursor, knoppen.size() - 1));
        zetCursor(false);
    }

    void weg() {
        // Checked before the visibility changes below, because staatOpen reads it.
        if (staatOpen() && plek == BOVEN) kant.naBovenrand(0);
        wortel.setVisibility(View.GONE);
        boven.setVisibility(View.GONE);
        onder.setVisibility(View.GONE);
        keuze.setVisibility(View.GONE);
        plek = GEEN;
        laag = RIJ;
        optieknop = null;
        weergave.clear();
    }

    /** Verwerkt een toets; waar als die is afgehandeld (ook bij een herhaling). */
    boolean toets(int code, int herhaling) {
        // Keys are not consumed while the row is closed.
        if (!staatOpen()) return false;
        boolean klik = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;
        boolean pijl = klik || code == KeyEvent.KEYCODE_DPAD_LEFT
            || code == KeyEvent.KEYCODE_DPAD_RIGHT
            || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN;
        // Other keys are returned unhandled so the caller can use them.
        if (!pijl) return false;

        if (laag == KEUZE) {
            // In the list layer, only the first press of center or enter picks the highlighted
            // position. Other arrow keys are reported as handled without any action here.
            if (klik && herhaling == 0) kiesOptie(lijst.getSelectedItemPosition());
            return true;
        }
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                stap(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                stap(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down closes the top row and up closes the bottom row. Repeats are ignored, so
                // holding the key cannot close the row it just opened.
                if (plek == BOVEN && herhaling == 0) sluit();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (plek == ONDER && herhaling == 0) sluit();
                return true;
            default:
                // Only center or enter reach this branch, because the earlier check dropped every
                // other key.
                if (herhaling == 0) doe(cursor);
                return true;
        }
    }

    /** Terug: uit de keuzelijst naar de rij. Waar als de toets is afgehandeld. */
    boolean terug() {
        // Returns false on the row layer, leaving the back key to the caller.
        if (!staatOpen()) return false;
        if (laag != KEUZE) return false;
        naarRij();
        return true;
    }

    // --- de rij -----------------------------------------------------------------------

    private void tik(int plek) {
        if (laag == KEUZE) naarRij();
        cursor = plek;
        zetCursor(false);
        doe(plek);
    }

    /**
     * Unlike weg alone, this also tells the Kant that the user closed the row.
     */
    private void sluit() {
        weg();
        kant.naDicht();
    }

    /**
     * The cursor stops at both ends and does not wrap around.
     */
    private void stap(int richting) {
        int nieuw = cursor + richting;
        if (nieuw < 0 || nieuw >= knoppen.size()) return;
        cursor = nieuw;
        zetCursor(true);
    }

    private void doe(int index) {
        // Out-of-range indices, including any index on an empty row, are ignored.
        if (index < 0 || index >= knoppen.size()) return;
        Actieindeling.Actie knop = knoppen.get(index);
        switch (Actieindeling.soort(knop)) {
            case BESTEMMING:
                // Eerst dicht, dan pas de bestemming doorgeven.
                int plek = this.plek;
                weg();
                kant.naBestemming(knop, plek);
                break;
            case LIJST:
                naarKeuze(knop);
                break;
            default:
                wissel(knop);
                break;
        }
    }

    /** Zet de knop een stand verder en geeft die door. */
    private void wissel(Actieindeling.Actie knop) {
        Instelregel regel = regels.get(knop);
        // If stap(1) reports false, nothing is applied and the button is not refreshed.
        if (regel == null || !regel.stap(1)) return;
        pasToe(knop, regel);
        // Refreshes the button under the cursor; both doe callers have set cursor to this button's
        // index beforehand.
        vulKnop(knopVan(cursor), knop);
        meldKnop();
    }

    /** Opent de keuzelijst met alle standen van de knop, de huidige stand geselecteerd. */
    private void naarKeuze(Actieindeling.Actie knop) {
        Instelregel regel = regels.get(knop);
        // Rules without labels do not open a list, so the layer stays RIJ.
        if (regel == null || regel.labels == null || regel.labels.length == 0) return;
        laag = KEUZE;
        optieknop = knop;
        weergave.clear();
        // Some buttons also get the display rows added after their own stands.
        if (Actieindeling.metWeergave(knop)) maakWeergave();
        // The adapter must be notified before measuring, because zetLijstmaat measures through
        // getCount and getView.
        optieadapter.notifyDataSetChanged();
        View knopvlak = knopVan(knoppen.indexOf(knop));
        int regelhoogte = zetLijstmaat(knopvlak);
        keuze.setVisibility(View.VISIBLE);
        zetLijsthint(regel.gekozen);
        // Redraws so the cursor button loses its selection frame while the list layer is active.
        tekenCursor();
        lijst.requestFocus();
        // De huidige stand, met zoveel regels erboven als er in beeld passen.
        int bovenste = Math.max(0, regel.gekozen - ZICHTBARE_REGELS + 1);
        lijst.setSelectionFromTop(regel.gekozen, (regel.gekozen - bovenste) * regelhoogte);
    }

    /**
     * One heading row, which the adapter disables, followed by two choice rows for subtitle size
     * and style, each with its own preference key.
     */
    private void maakWeergave() {
        weergave.add(Instelregel.kop(tekst(R.string.actierij_weergave)));
        weergave.add(Instelregel.keuze(tekst(R.string.actierij_ondertitel_grootte),
            "ondertitel_grootte", Ondertitelstijl.GROOTTES,
            Ondertitelstijl.labelsGrootte(context), Ondertitelstijl.grootte(context)));
        weergave.add(Instelregel.keuze(tekst(R.string.actierij_ondertitel_stijl),
            "ondertitel_stijl", Ondertitelstijl.STIJLEN,
            Ondertitelstijl.labelsStijl(context), Ondertitelstijl.stijl(context)));
    }

    /** Eén stap door een weergavevoorkeur, meteen doorgegeven. */
    private void wisselWeergave(Instelregel regel) {
        // If the step is refused, nothing is reported and the list is not redrawn.
        if (!regel.stap(1)) return;
        kant.naVoorkeur(regel.sleutel, regel.stand());
        // The list stays open; the redraw updates the value column of the changed row.
        optieadapter.notifyDataSetChanged();
    }

    private void zetLijsthint(int plek) {
        // Only the list layer has this hint; on the row layer zetCursor sets the bottom hint
        // instead.
        if (laag != KEUZE) return;
        Instelregel regel = optieknop != null ? regels.get(optieknop) : null;
        int opties = regel != null && regel.labels != null ? regel.labels.length : 0;
        Toetsen.zet(onderHint,
            Actieindeling.extraRegel(plek, opties, weergave.size()) >= 0
                ? R.string.actierij_hint_lijst_wisselen : R.string.video_menu_hint_opties);
    }

    /**
     * Past de breedte van de keuzelijst aan de regels aan en de hoogte aan het aantal;
     * boven de maximale hoogte gaat de lijst scrollen. De lijst komt boven de knop.
     *
     * @return de hoogte van een regel in beeldpunten.
     */
    private int zetLijstmaat(View knopvlak) {
        // Start time, only used for the duration in the log line.
        long begin = SystemClock.uptimeMillis();
        Resources hulpbronnen = context.getResources();
        int aantal = optieadapter.getCount();
        // Rows are measured at their natural size, without width or height limits.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        View meting = null;
        int hoog = 0, breed = 0, inspringing = -1;
        TextPaint verf = null;
        for (int idx = 0; idx < aantal; idx++) {
            // Rows with an empty value column can skip inflating once one of them has been
            // measured.
            boolean vullend = optieadapter.waarde(idx).isEmpty();
            // The width is the name text width plus the indent taken from the first measured
            // empty-value row, using that row's paint.
            if (vullend && inspringing >= 0) {
                // Zonder waarde volgt de breedte uit de tekst plus de eerder gemeten inspringing.
                breed = Math.max(breed, (int) Math.ceil(
                    Layout.getDesiredWidth(optieadapter.getItem(idx), verf)) + inspringing);
                continue;
            }
            // One view is reused for all measurements, through the adapter's recycling parameter.
            meting = optieadapter.getView(idx, meting, lijst);
            meting.measure(spec, spec);
            int regelbreedte = meting.getMeasuredWidth();
            Instelregel weergaveregel = optieadapter.extra(idx);
            // A display row can change its label in place, so the width must fit its widest label.
            if (weergaveregel != null && weergaveregel.labels != null) {
                // Ruimte voor het breedste label, niet alleen voor de huidige stand.
                TextPaint waardeVerf = ((TextView) meting.findViewById(R.id.instel_waarde)).getPaint();
                float huidig = Layout.getDesiredWidth(weergaveregel.rechts(), waardeVerf);
                float hoogstens = huidig;
                for (String label : weergaveregel.labels)
                    hoogstens = Math.max(hoogstens, Layout.getDesiredWidth(label, waardeVerf));
                // If the current label is 40 px wide and the widest is 70 px, the row gets 30 px
                // more.
                regelbreedte += (int) Math.ceil(hoogstens - huidig);
            }
            breed = Math.max(breed, regelbreedte);
            hoog = Math.max(hoog, meting.getMeasuredHeight());
            if (vullend) {
                verf = ((TextView) meting.findViewById(R.id.instel_naam)).getPaint();
                // Everything in the row apart from the name text: the measured width minus the
                // name width.
                inspringing = meting.getMeasuredWidth()
                    - (int) Math.ceil(Layout.getDesiredWidth(optieadapter.getItem(idx), verf));
            }
        }

        int rand = hulpbronnen.getDimensionPixelSize(R.dimen.speler_regel_ruimte);
        // One row plus one divider; the total below drops the divider after the last row.
        int rijhoogte = hoog + lijst.getDividerHeight();
        int totaal = aantal * rijhoogte - lijst.getDividerHeight();
        // More than six rows give a box of 6.5 rows, so half a row hints that more follows. Fewer
        // rows use their exact total. Either way the height is capped by the space above the
        // bottom row and is never less than one row. For rows of 52 px, 10 rows give 338 and 4
        // rows give 206.
        int hoogte = Math.max(rijhoogte, Math.min(
            aantal > ZICHTBARE_REGELS ? (int) (rijhoogte * (ZICHTBARE_REGELS + 0.5f)) : totaal,
            onder.getTop() - rand - hulpbronnen.getDimensionPixelSize(R.dimen.veilige_rand_y)
                - keuze.getPaddingTop() - keuze.getPaddingBottom()));

        // Scrolling is only needed when the rows exceed the chosen height; only then is space kept
        // for the scrollbar.
        boolean schuift = totaal > hoogte;
        int schuifruimte = schuift ? hulpbronnen.getDimensionPixelSize(R.dimen.speler_schuif_ruimte) : 0;
        int maxbreed = hulpbronnen.getDimensionPixelSize(R.dimen.speler_actie_lijst_breed);
        // Minstens zo breed als de knop waar de lijst bij hoort.
        int breedte = Math.min(maxbreed, Math.max(breed + schuifruimte,
            knopvlak != null ? knopvlak.getWidth() - keuze.getPaddingLeft()
                - keuze.getPaddingRight() : 0));
        android.view.ViewGroup.LayoutParams lp = lijst.getLayoutParams();
        lp.width = breedte;
        lp.height = hoogte;
        lijst.setLayoutParams(lp);
        // Ruimte rechts voor de scrollbalk.
        lijst.setPadding(0, 0, schuifruimte, 0);
        int totBreedte = breedte + keuze.getPaddingLeft() + keuze.getPaddingRight();
        int veilige = hulpbronnen.getDimensionPixelSize(R.dimen.veilige_rand_x);
        // If the bottom row is wide enough, the list is kept within its edges; otherwise it is
        // kept within the root's safe margins.
        boolean geheel = onder.getWidth() >= totBreedte;
        int links = geheel ? onder.getLeft() : veilige;
        int rechts = geheel ? onder.getRight() : wortel.getWidth() - veilige;
        // Gecentreerd boven de knop, of anders midden in beeld.
        int midden = wortel.getWidth() / 2;
        if (knopvlak != null) {
            int[] knopPos = new int[2];
            int[] wortelPos = new int[2];
            knopvlak.getLocationInWindow(knopPos);
            wortel.getLocationInWindow(wortelPos);
            // Window positions of both views turn the button centre into root coordinates.
            midden = knopPos[0] - wortelPos[0] + knopvlak.getWidth() / 2;
        }
        // Klem binnen de rij, of anders binnen de veilige rand.
        FrameLayout.LayoutParams ruimte = (FrameLayout.LayoutParams) keuze.getLayoutParams();
        // Centring is pulled back so the list fits. With edges 100..900, width 300 and centre 850,
        // the start 700 is limited to 600, which stays at least 100.
        ruimte.setMarginStart(Math.max(links, Math.min(midden - totBreedte / 2, rechts - totBreedte)));
        // Puts the list's bottom a gap of rand above the top of the bottom row, counted from the
        // root's bottom edge.
        ruimte.bottomMargin = wortel.getHeight() - onder.getTop() + rand;
        keuze.setLayoutParams(ruimte);
        Log.i("player", "actierij: keuzelijst van " + aantal + " regels, " + breedte
            + " bij " + hoogte + " beeldpunten" + (schuift ? ", met scrollbalk" : "")
            + ", gemeten in " + (SystemClock.uptimeMillis() - begin) + " ms");
        // Row height including the divider, which naarKeuze needs for its scroll offset.
        return rijhoogte;
    }

    /**
     * Clears the list state and gives focus back to the root; false keeps the cursor button from
     * being read aloud again.
     */
    private void naarRij() {
        laag = RIJ;
        optieknop = null;
        weergave.clear();
        keuze.setVisibility(View.GONE);
        wortel.requestFocus();
        zetCursor(false);
    }

    /**
     * Works from optieknop, so a pick after the list has closed finds no rule and is ignored.
     */
    private void kiesOptie(int plek) {
        Actieindeling.Actie knop = optieknop;
        Instelregel regel = knop != null ? regels.get(knop) : null;
        if (regel == null || regel.labels == null) return;
        int n = regel.labels.length;
        // Weergaveregels onder de standen wisselen zelf en laten de lijst open.
        int extra = Actieindeling.extraRegel(plek, n, weergave.size());
        if (extra >= 0) {
            wisselWeergave(weergave.get(extra));
            return;
        }
        // Other out-of-range positions, such as the -1 ListView reports when nothing is selected,
        // are ignored.
        if (plek < 0 || plek >= n) return;
        boolean anders = plek != regel.gekozen;
        regel.gekozen = plek;
        // The list closes before the change is reported, and only a different stand reaches the
        // Kant.
        naarRij();
        if (anders) pasToe(knop, regel);
    }

    /** Geeft een gekozen stand door aan de speler. */
    private void pasToe(Actieindeling.Actie optie, Instelregel regel) {
        Object stand = regel.stand();
        // List stands are Integers; other stands, such as booleans, pass -1 to the index
        // callbacks.
        int gekozen = stand instanceof Integer ? (int) stand : -1;
        switch (optie) {
            case GELUID: kant.naGeluid(gekozen); break;
            case ONDERTITELING: kant.naOndertiteling(gekozen); break;
            case KWALITEIT: kant.naUitvoering(gekozen); break;
            case FAVORIET:
                // Stored in inhoud so a later rebuild shows the new favourite state.
                inhoud.favoriet = Boolean.TRUE.equals(stand);
                kant.naFavoriet(inhoud.favoriet);
                break;
            case BEELD:
            case VOLUME:
                kant.naVoorkeur(regel.sleutel, stand);
                break;
            // Destination buttons and any others fall through without a callback.
            default:
                break;
        }
    }

    // --- opbouwen ----------------------------------------------------------------------

    private void bouw() {
        // Only the bottom row gets rules and the title header; the top row is plain buttons.
        regels.clear();
        if (plek == BOVEN) {
            knoppen = Actieindeling.boven(inhoud.zender);
        } else {
            knoppen = Actieindeling.onder(inhoud.zender, inhoud.geluid.size(),
                inhoud.ondertitels.size(), inhoud.uitvoeringen.size());
            maakRegels();
            zetKop();
        }
        LinearLayout rij = plek == BOVEN ? bovenKnoppen : onderKnoppen;
        rij.removeAllViews();

        // Checks whether any button has a rule or a colour stripe, so every button can reserve the
        // same space.
        boolean lijsten = false;
        boolean kleuren = false;
        for (Actieindeling.Actie knop : knoppen) {
            lijsten |= regels.containsKey(knop);
            kleuren |= Actieindeling.kleur(knop, inhoud.kleurtoetsen) != Actieindeling.Kleur.GEEN;
        }

        LayoutInflater uitleg = LayoutInflater.from(context);
        int tussen = context.getResources().getDimensionPixelSize(R.dimen.speler_actie_tussen);
        // A margin goes between buttons but not after the last one.
        for (int plek = 0; plek < knoppen.size(); plek++) {
            View knop = uitleg.inflate(R.layout.speler_actie, rij, false);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) knop.getLayoutParams();
            lp.setMarginEnd(plek < knoppen.size() - 1 ? tussen : 0);
            knop.setLayoutParams(lp);
            // Ruimte voor stand en streep houden zodra één knop ze heeft, zodat de knoppen gelijk blijven.
            knop.findViewById(R.id.actie_stand).setVisibility(lijsten ? View.INVISIBLE : View.GONE);
            knop.findViewById(R.id.actie_streep).setVisibility(
                kleuren ? View.INVISIBLE : View.GONE);
            vulKnop(knop, knoppen.get(plek));
            final int welke = plek;
            // Captures the loop index in a final copy for the click lambda.
            knop.setOnClickListener(v -> tik(welke));
            knop.setFocusable(false);   // de cursor wordt zelf getekend
            rij.addView(knop);
        }
        // Runs after every child is added, because it measures the children of the row.
        maakEvenBreed(rij);
    }

    /** Maakt alle knoppen van de rij net zo breed als de breedste, tot een maximum. */
    private void maakEvenBreed(LinearLayout rij) {
        // Measures each button at its natural width, then gives every button the widest width,
        // capped by a dimension. For widths 120, 180 and 150 with a cap of 160, all become 160.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int breedste = 0;
        for (int i = 0; i < rij.getChildCount(); i++) {
            View knop = rij.getChildAt(i);
            knop.measure(spec, spec);
            breedste = Math.max(breedste, knop.getMeasuredWidth());
        }
        int gelijk = Math.min(breedste, context.getResources()
            .getDimensionPixelSize(R.dimen.speler_actie_breed));
        for (int i = 0; i < rij.getChildCount(); i++) {
            View knop = rij.getChildAt(i);
            android.view.ViewGroup.LayoutParams lp = knop.getLayoutParams();
            lp.width = gelijk;
            knop.setLayoutParams(lp);
        }
    }

    private void vulKnop(View knop, Actieindeling.Actie optie) {
        if (knop == null) return;
        // The stand, stripe and description are set here, so wissel can call this again to refresh
        // one button.
        String woord = context.getString(woord(optie));
        ((ImageView) knop.findViewById(R.id.actie_pictogram)).setImageResource(pictogram(optie));
        ((TextView) knop.findViewById(R.id.actie_woord)).setText(woord);
        TextView standtekst = knop.findViewById(R.id.actie_stand);
        String gekozen = stand(optie);
        standtekst.setText(gekozen);
        // An empty stand leaves the visibility that bouw chose, so the space stays reserved
        // without text.
        if (!gekozen.isEmpty()) standtekst.setVisibility(View.VISIBLE);
        Actieindeling.Kleur kleur = Actieindeling.kleur(optie, inhoud.kleurtoetsen);
        View streep = knop.findViewById(R.id.actie_streep);
        // Buttons without a colour keep the stripe hidden or reserved as bouw set it.
        if (kleur != Actieindeling.Kleur.GEEN) {
            streep.setBackground(Vormen.streep(context.getColor(Actieindeling.kleurVan(kleur)),
                context.getResources().getDimensionPixelSize(R.dimen.speler_actie_streep_dik)));
            streep.setVisibility(View.VISIBLE);
        }
        // The description joins the word, stand and key name for the accessibility announcements.
        knop.setContentDescription(omschrijving(woord, gekozen, kleur));
    }

    /** Het woord, de keuze en de kleurtoets in één zin voor het voorlezen. */
    private String omschrijving(String woord, String stand, Actieindeling.Kleur kleur) {
        // The parts are joined with commas, and empty parts are left out; a word W with stand S
        // and no colour gives "W, S".
        StringBuilder zin = new StringBuilder(woord);
        if (!stand.isEmpty()) zin.append(", ").append(stand);
        if (kleur != Actieindeling.Kleur.GEEN)
            zin.append(", ").append(context.getString(Actieindeling.toetsnaam(kleur)));
        return zin.toString();
    }

    private void zetKop() {
        naam.setText(inhoud.naam);
        List<Kenmerken.Merkje> chips = new ArrayList<>();
        // At most one chip. Its boolean is true only when the brand text is exactly "4K".
        if (!inhoud.merk.isEmpty()) chips.add(new Kenmerken.Merkje(inhoud.merk, "4K".equals(inhoud.merk)));
        Kenmerken.vul(merken, chips, 1);
    }

    /** Zet de regels achter de opdrachten die een waarde bijhouden. */
    private void maakRegels() {
        // Audio, subtitles, quality and favourite get a rule only when their button is in the row.
        // The picture rule is put without that check.
        if (knoppen.contains(Actieindeling.Actie.GELUID))
            regels.put(Actieindeling.Actie.GELUID, lijst(R.string.video_menu_geluid,
                inhoud.geluid, inhoud.geluidNu, false));
        if (knoppen.contains(Actieindeling.Actie.ONDERTITELING))
            regels.put(Actieindeling.Actie.ONDERTITELING, lijst(R.string.video_menu_ondertiteling,
                inhoud.ondertitels, inhoud.ondertitelNu, true));
        if (knoppen.contains(Actieindeling.Actie.KWALITEIT))
            regels.put(Actieindeling.Actie.KWALITEIT, lijst(R.string.video_menu_uitvoering,
                inhoud.uitvoeringen, inhoud.uitvoeringNu, false));
        if (knoppen.contains(Actieindeling.Actie.FAVORIET))
            regels.put(Actieindeling.Actie.FAVORIET, Instelregel.keuze(tekst(R.string.video_menu_favoriet),
                "", new Object[]{false, true},
                new String[]{tekst(R.string.instel_uit), tekst(R.string.instel_aan)}, inhoud.favoriet));
        regels.put(Actieindeling.Actie.BEELD, Instelregel.keuze(
            tekst(R.string.video_menu_beeldverhouding), "speler_beeld",
            new Object[]{"passend", "vullend"},
            new String[]{tekst(R.string.instel_beeld_passend), tekst(R.string.instel_beeld_vullend)},
            inhoud.verhouding));
        if (knoppen.contains(Actieindeling.Actie.VOLUME)) {
            String aan = tekst(R.string.instel_aan);
            // The on label has three forms: the langs text, the text with a signed rounded
            // correction, or the plain on text. A correction of 2.6 gives "+3" and -1.2 gives
            // "-1".
            if (inhoud.langs)
                aan = context.getString(R.string.video_menu_geluid_gelijk_langs, aan);
            else if (Luidheid.merkbaar(inhoud.correctie))
                aan = context.getString(R.string.video_menu_geluid_gelijk_aan, aan,
                    String.format(Locale.ROOT, "%+d", Math.round(inhoud.correctie)));
            regels.put(Actieindeling.Actie.VOLUME, Instelregel.keuze(
                tekst(R.string.video_menu_geluid_gelijk), "geluid_gelijk",
                new Object[]{false, true},
                new String[]{tekst(R.string.instel_uit), aan}, inhoud.geluidGelijk));
        }
    }

    /**
     * Builds one option per entry, whose stand is its index. With metUit an off option with stand
     * -1 comes first, so two subtitle tracks give stands -1, 0, 1 and the labels shift by one.
     */
    private Instelregel lijst(int naam, List<String> standen, int gekozen, boolean metUit) {
        List<Object> opties = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (metUit) {
            opties.add(-1);
            labels.add(tekst(R.string.video_menu_uit));
        }
        for (int i = 0; i < standen.size(); i++) {
            opties.add(i);
            labels.add(standen.get(i));
        }
        return Instelregel.lijst(tekst(naam), "", opties.toArray(), labels.toArray(new String[0]), gekozen);
    }

    private String stand(Actieindeling.Actie optie) {
        // Buttons without a rule get an empty stand, which hides the stand text and leaves it out
        // of the description.
        Instelregel regel = regels.get(optie);
        return regel != null ? regel.rechts() : "";
    }

    // --- cursor ------------------------------------------------------------------------

    private void zetCursor(boolean meldAan) {
        // Nothing to draw or clamp on an empty row.
        if (knoppen.isEmpty()) return;
        cursor = Math.max(0, Math.min(cursor, knoppen.size() - 1));
        tekenCursor();
        Toetsen.zet(plek == BOVEN ? bovenHint : onderHint, Actieindeling.hint(knoppen.get(cursor)));
        View knop = knopVan(cursor);
        if (knop != null) {
            // Posted so the button has its laid-out size before it is scrolled into view.
            knop.post(() -> knop.requestRectangleOnScreen(
                new Rect(0, 0, knop.getWidth(), knop.getHeight()), false));
            // The announcement is optional, because callers that change a value read the button
            // through meldKnop instead.
            if (meldAan) wortel.announceForAccessibility(knop.getContentDescription());
        }
    }

    /**
     * Tekent de cursor op de knoppen: de knop onder de cursor is geactiveerd, en in de
     * rij ook geselecteerd met een omlijsting.
     */
    private void tekenCursor() {
        // On the list layer the cursor button stays activated but has no selection or frame.
        LinearLayout rij = plek == BOVEN ? bovenKnoppen : onderKnoppen;
        for (int i = 0; i < rij.getChildCount(); i++) {
            View knop = rij.getChildAt(i);
            boolean aan = i == cursor;
            knop.setActivated(aan);
            knop.setSelected(aan && laag == RIJ);
            knop.setForeground(aan && laag == RIJ ? Vormen.knop(context) : null);
        }
    }

    /** Leest de knop onder de cursor voor. */
    private void meldKnop() {
        // Reads out the description that vulKnop set, after a value step.
        View knop = knopVan(cursor);
        if (knop != null) wortel.announceForAccessibility(knop.getContentDescription());
    }

    private View knopVan(int plek) {
        // The parameter shadows the field, so this.plek picks the row and plek is the index.
        // Out-of-range indices give null.
        LinearLayout rij = this.plek == BOVEN ? bovenKnoppen : onderKnoppen;
        return plek >= 0 && plek < rij.getChildCount() ? rij.getChildAt(plek) : null;
    }

    private String tekst(int id) {
        return context.getString(id);
    }

    private static int woord(Actieindeling.Actie knop) {
        // Any button not listed falls to the details text; pictogram does the same with the info
        // icon.
        switch (knop) {
            case GELUID: return R.string.video_menu_geluid;
            case ONDERTITELING: return R.string.video_menu_ondertiteling;
            case KWALITEIT: return R.string.video_menu_uitvoering;
            case FAVORIET: return R.string.video_menu_favoriet;
            case BEELD: return R.string.actierij_beeld;
            case VOLUME: return R.string.video_menu_geluid_gelijk;
            case FILMS: return R.string.sectie_films;
            case SERIES: return R.string.sectie_series;
            case GIDS: return R.string.actierij_gids;
            case ZOEKEN: return R.string.sectie_zoeken;
            default: return R.string.actierij_details;
        }
    }

    private static int pictogram(Actieindeling.Actie knop) {
        switch (knop) {
            case GELUID: return R.drawable.actie_geluid;
            case ONDERTITELING: return R.drawable.actie_ondertiteling;
            case KWALITEIT: return R.drawable.actie_kwaliteit;
            case FAVORIET: return R.drawable.actie_favoriet;
            case BEELD: return R.drawable.actie_beeld;
            case VOLUME: return R.drawable.actie_volume_neutraal;
            case FILMS: return R.drawable.actie_film;
            case SERIES: return R.drawable.actie_serie;
            case GIDS: return R.drawable.actie_gids;
            case ZOEKEN: return R.drawable.actie_zoeken;
            default: return R.drawable.actie_info;
        }
    }

    /** Markeert de huidige stand, en bij de kwaliteit ook weggevallen uitvoeringen. */
    private String waardeVoor(Instelregel regel, int optie) {
        // The current stand is marked. A quality stand whose Integer is in weggevallen gets a
        // marker first, followed by the current-stand mark if it applies.
        String markering = optie == regel.gekozen ? tekst(R.string.instel_stand_nu) : "";
        if (optieknop == Actieindeling.Actie.KWALITEIT && regel.standen != null
            && optie < regel.standen.length && regel.standen[optie] instanceof Integer
            && inhoud.weggevallen.contains((Integer) regel.standen[optie])) {
            return markering.isEmpty() ? "{wegval}" : "{wegval} " + markering;
        }
        return markering;
    }

    /** De keuzelijst: de standen van de open knop, met daaronder eventueel de weergaveregels. */
    private class Optieadapter extends BaseAdapter {

        /** De regel van de open knop; null als er geen open is. */
        private Instelregel regel() {
            // Reads optieknop and regels from the outer class on each call, so the adapter follows
            // the open button without holding its own copy.
            return optieknop != null ? regels.get(optieknop) : null;
        }

        private int standen() {
            Instelregel regel = regel();
            return regel != null && regel.labels != null ? regel.labels.length : 0;
        }

        /** De weergaveregel die op deze plek in de lijst staat; null als het een van de standen is. */
        private Instelregel extra(int plek) {
            // A negative index from extraRegel means a stand position; otherwise it indexes
            // weergave.
            int index = Actieindeling.extraRegel(plek, standen(), weergave.size());
            return index < 0 ? null : weergave.get(index);
        }

        @Override public int getCount() {
            // With no stands the list is empty, so display rows never appear alone.
            int aantal = standen();
            return aantal == 0 ? 0 : aantal + weergave.size();
        }

        @Override public String getItem(int plek) {
            Instelregel weergaveregel = extra(plek);
            // Stand positions come first and index the labels directly.
            return weergaveregel != null ? weergaveregel.naam : regel().labels[plek];
        }

        @Override public long getItemId(int plek) {
            return plek;
        }

        /** De waarde op deze plek: bij een stand de markering; bij een weergaveregel de keuze. */
        String waarde(int plek) {
            Instelregel weergaveregel = extra(plek);
            // Stand rows show the marker from waardeVoor, while display rows show their current
            // label.
            return weergaveregel != null ? weergaveregel.rechts() : waardeVoor(regel(), plek);
        }

        // Koppen (soort 0) zijn niet te kiezen.
        @Override public boolean isEnabled(int plek) {
            Instelregel weergaveregel = extra(plek);
            // Disabled rows are drawn in the soft colour by getView.
            return weergaveregel == null || weergaveregel.soort != Instelregel.KOP;
        }

        @Override public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each row, so the heading cannot be
            // picked.
            return false;
        }

        @Override public View getView(int plek, View rij, ViewGroup ouder) {
            // The row view is reused when given, which zetLijstmaat relies on for measuring with a
            // single view.
            if (rij == null) rij = LayoutInflater.from(context).inflate(R.layout.instel_regel, ouder, false);
            boolean gewoon = isEnabled(plek);
            TextView naam = rij.findViewById(R.id.instel_naam);
            naam.setText(getItem(plek));
            naam.setTextColor(context.getColor(gewoon ? R.color.tekst : R.color.tekst_zacht));
            Toetsen.zet((TextView) rij.findViewById(R.id.instel_waarde), waarde(plek));
            rij.findViewById(R.id.instel_pictogram).setVisibility(View.GONE);
            // INVISIBLE keeps the arrow space, so measured widths match the rows that are shown.
            rij.findViewById(R.id.instel_links).setVisibility(View.INVISIBLE);
            rij.findViewById(R.id.instel_rechts).setVisibility(View.INVISIBLE);
            return rij;
        }
    }
}
