/*
 * Builds a row of filter buttons and a drop-down panel of sort orders, and reports user actions
 * through the Kant callbacks. toon rebuilds the row from a button list and tries to give focus
 * back to the button that had it. Clicking the sort button runs openLijst, which sizes the panel
 * and places it under that button. Picking an entry runs kies, which updates the button text,
 * closes the panel and reports a changed order. The button list, the offered orders and the
 * current order are shared by the rows, the adapter and the key handlers. Until toon has run, the
 * row has no buttons for the other calls to find.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** De strook met filterknoppen (zoeken, sorteren) en de uitklapbare lijst met volgordes. */
final class Filterstrook {

    /** Wie erop antwoordt, kent de tegel niet, en moet dat ook niet. */
    interface Kant {
        void naZoeken();
        void naarRaster();
        void naarKolom();
        /**
         * Takes a string resource id for the hint line. 0 is passed when the cursor leaves the
         * strip and the list, or when it cannot return to the sort button.
         */
        void naAanwijzing(int tekst);
        void naVolgorde(Catalogus.Volgorde volgorde);
    }

    private final Context context;
    private final Kant kant;

    private final View rechts;
    private final LinearLayout vlak;
    private final View paneel;
    private final View sluitvlak;
    private final ListView lijst;

    /**
     * Buttons in row order. An index here matches the child index in vlak, which the key handlers
     * use to tell the first button from the last.
     */
    private List<Filterindeling.Knop> knoppen = Collections.emptyList();
    /**
     * Never empty: toon replaces null or empty input with AANBIEDER alone, so the adapter has at
     * least one row.
     */
    private List<Catalogus.Volgorde> volgordes =
            Collections.singletonList(Catalogus.Volgorde.AANBIEDER);
    /**
     * Kept inside volgordes: toon falls back to AANBIEDER when the requested order is not offered.
     */
    private Catalogus.Volgorde volgorde = Catalogus.Volgorde.AANBIEDER;

    /**
     * When on, the search button gets a blue underline, and the hint and the spoken description
     * mention the blue key.
     */
    private boolean kleurtoetsen;
    private final Volgordes adapter = new Volgordes();

    Filterstrook(View wortel, Kant kant) {
        this.context = wortel.getContext();
        this.kant = kant;
        this.rechts = wortel.findViewById(R.id.tegel_rechts);
        this.vlak = wortel.findViewById(R.id.tegel_strook);
        this.paneel = wortel.findViewById(R.id.tegel_keuze);
        this.sluitvlak = wortel.findViewById(R.id.tegel_keuze_sluit);
        this.lijst = wortel.findViewById(R.id.tegel_keuze_lijst);

        // A touch on the layer behind the panel closes the list.
        sluitvlak.setOnClickListener(v -> sluitLijst());
        lijst.setAdapter(adapter);
        lijst.setChoiceMode(ListView.CHOICE_MODE_NONE);
        lijst.setOnItemClickListener((a, v, positie, id) -> kies(positie));
        lijst.setOnKeyListener((v, code, gebeurt) -> {
            if (gebeurt.getAction() != KeyEvent.ACTION_DOWN) return false;
            /* Links, rechts en voorbij de randen van de lijst houdt de cursor in de lijst. */
            int positie = lijst.getSelectedItemPosition();
            // Consumes left and right, up on the first row and down on the last, so focus cannot
            // leave the open list. With three orders, DOWN at position 2 is swallowed, while DOWN
            // at position 1 moves on as usual.
            return code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                    || (code == KeyEvent.KEYCODE_DPAD_UP && positie <= 0)
                    || (code == KeyEvent.KEYCODE_DPAD_DOWN && positie >= adapter.getCount() - 1);
        });
    }

    /** Bouwt de knoppen opnieuw op en geeft de cursor terug aan de knop die hem had. */
    void toon(List<Filterindeling.Knop> knopLijst, List<Catalogus.Volgorde> volgordes,
            Catalogus.Volgorde volgorde) {
        // The focused button is noted before the rebuild, because removeAllViews discards the
        // focused view. An open list counts as focus on the sort button.
        boolean opLijst = lijstOpen();
        View focus = vlak.findFocus();
        Object hadCursor = opLijst ? Filterindeling.Knop.SORTEREN
                : focus == null ? null : focus.getTag();

        paneel.setVisibility(View.GONE);
        sluitvlak.setVisibility(View.GONE);

        knoppen = knopLijst == null ? Collections.emptyList() : knopLijst;
        this.volgordes = volgordes == null || volgordes.isEmpty()
                ? Collections.singletonList(Catalogus.Volgorde.AANBIEDER)
                : volgordes;
        this.volgorde = this.volgordes.contains(volgorde)
                ? volgorde : Catalogus.Volgorde.AANBIEDER;

        vlak.removeAllViews();
        for (int i = 0; i < knoppen.size(); i++) vlak.addView(knop(i));
        vlak.setVisibility(knoppen.isEmpty() ? View.GONE : View.VISIBLE);

        // If the remembered button is gone after the rebuild, for example because only one order
        // is left and sorting was dropped, the cursor goes to the grid instead of being lost.
        if (hadCursor instanceof Filterindeling.Knop) {
            View terug = knopVan((Filterindeling.Knop) hadCursor);
            if (terug != null) terug.requestFocus();
            else kant.naarRaster();
        }
    }

    /** Sluit de keuzelijst. */
    void weg() {
        sluitLijst();
    }

    boolean heeftCursor() {
        return vlak.hasFocus() || lijstOpen();
    }

    boolean lijstOpen() {
        return paneel.getVisibility() == View.VISIBLE;
    }

    /** Sluit het uitgeklapte keuzelijstje en geef de cursor terug aan de sorteerknop. */
    void sluitLijst() {
        if (!lijstOpen()) return;
        paneel.setVisibility(View.GONE);
        sluitvlak.setVisibility(View.GONE);
        View knop = knopVan(Filterindeling.Knop.SORTEREN);
        // With no sort button, or one that refuses focus, the hint is cleared so it no longer
        // describes the closed list.
        if (knop == null || !knop.requestFocus()) kant.naAanwijzing(0);
    }

    Catalogus.Volgorde volgorde() {
        return volgorde;
    }

    void neemCursor(Filterindeling.Knop knop) {
        View doel = knopVan(knop);
        if (doel != null) doel.requestFocus();
    }

    /**
     * Inflates one settings row for the button at index welke and wires focus, click and key
     * handling. The index decides the trailing margin and which edge keys leave the strip.
     */
    private View knop(int welke) {
        Filterindeling.Knop knop = knoppen.get(welke);

        View regel = LayoutInflater.from(context)
                .inflate(R.layout.instel_regel, vlak, false);

        TextView naam = regel.findViewById(R.id.instel_naam);
        naam.setText(Filterindeling.woord(knop));
        /* De naam niet over de hele breedte uitrekken. */
        LinearLayout.LayoutParams breedte = (LinearLayout.LayoutParams) naam.getLayoutParams();
        breedte.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        breedte.weight = 0f;
        naam.setLayoutParams(breedte);

        /* Ruimte tussen de knoppen, niet na de laatste. */
        LinearLayout.LayoutParams plaats =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        if (welke < knoppen.size() - 1)
            plaats.setMarginEnd(context.getResources()
                    .getDimensionPixelSize(R.dimen.speler_regel_marge));
        regel.setLayoutParams(plaats);

        ImageView icoon = regel.findViewById(R.id.instel_pictogram);
        icoon.setImageResource(Filterindeling.pictogram(knop));
        icoon.setVisibility(View.VISIBLE);
        /* Blauwe streep onder zoeken als de kleurtoetsen aan staan. */
        if (knop == Filterindeling.Knop.ZOEKEN && kleurtoetsen) zetStreep(icoon);
        regel.findViewById(R.id.instel_links).setVisibility(View.GONE);
        regel.findViewById(R.id.instel_rechts).setVisibility(View.GONE);

        TextView waarde = regel.findViewById(R.id.instel_waarde);
        if (knop == Filterindeling.Knop.SORTEREN) {
            waarde.setText(Filterindeling.woord(volgorde));
            waarde.setTextColor(context.getColor(R.color.tekst_zacht));
            waarde.setPadding(context.getResources()
                    .getDimensionPixelSize(R.dimen.speler_regel_marge), 0, 0, 0);
        } else waarde.setVisibility(View.GONE);

        // The tag is the Knop itself. knopVan and the focus restore in toon find rows by this tag.
        regel.setTag(knop);
        regel.setFocusable(true);
        /* Sorteren noemt de huidige volgorde; zoeken noemt de kleurtoets als die aan staat. */
        regel.setContentDescription(
                knop == Filterindeling.Knop.SORTEREN
                        ? context.getString(Filterindeling.woord(knop)) + ", "
                                + context.getString(Filterindeling.woord(volgorde))
                        : kleurtoetsen
                                ? context.getString(Filterindeling.woord(knop)) + ", "
                                        + context.getString(Actieindeling.toetsnaam(Actieindeling.Kleur.BLAUW))
                                : context.getString(Filterindeling.woord(knop)));
        regel.setForeground(Vormen.knop(context));

        // Gaining focus shows the strip hint. On losing focus the check is posted, so the hint is
        // cleared only if, once the change has settled, neither a button nor the open list holds
        // the cursor.
        regel.setOnFocusChangeListener((v, erop) -> {
            v.setActivated(erop);
            v.setSelected(erop);
            if (erop) kant.naAanwijzing(kleurtoetsen
                    ? R.string.filter_hint_strook_kleur
                    : R.string.filter_hint_strook);
            else vlak.post(() -> {
                if (!heeftCursor()) kant.naAanwijzing(0);
            });
        });
        regel.setOnClickListener(v -> {
            if (knop == Filterindeling.Knop.SORTEREN) openLijst(v);
            else kant.naZoeken();
        });
        // DOWN always goes to the grid, and LEFT on the first button goes to the column. UP, and
        // RIGHT on the last button, are swallowed so focus stays in the strip. Other keys keep
        // their default handling.
        regel.setOnKeyListener((v, code, gebeurt) -> {
            if (gebeurt.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                kant.naarRaster();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT && welke == 0) {
                kant.naarKolom();
                return true;
            }
            return code == KeyEvent.KEYCODE_DPAD_UP
                    || code == KeyEvent.KEYCODE_DPAD_RIGHT && welke == knoppen.size() - 1;
        });
        return regel;
    }

    /** Zet de kleurtoetsen aan of uit en bouwt de strook zo nodig opnieuw op. */
    void zetKleurtoetsen(boolean aan) {
        // Skipped when nothing changes, because toon rebuilds every row.
        if (kleurtoetsen == aan) return;

        kleurtoetsen = aan;
        toon(knoppen, volgordes, volgorde);
    }

    private void zetStreep(ImageView icoon) {
        int dik = context.getResources().getDimensionPixelSize(R.dimen.speler_sectie_streep_dik);
        int breed = context.getResources().getDimensionPixelSize(R.dimen.speler_sectie_streep_breed);
        icoon.setBackground(Vormen.streepOnder(
                context.getColor(Actieindeling.kleurVan(Actieindeling.Kleur.BLAUW)), dik, breed));
    }

    /** Geeft de cursor aan de zichtbare knop die horizontaal het dichtst bij {@code bron} staat. */
    boolean pakVanOnder(View bron) {
        // Returns false when the strip is hidden or has no buttons, so the caller knows no focus
        // was taken.
        if (bron == null || vlak.getVisibility() != View.VISIBLE || vlak.getChildCount() == 0) return false;

        int[] plaats = new int[2];
        bron.getLocationOnScreen(plaats);
        // Compares horizontal screen centres. A source centred at x=300 picks a button centred at
        // 280 over one centred at 420.
        int midden = plaats[0] + bron.getWidth() / 2;

        View dichtste = null;
        int beste = Integer.MAX_VALUE;
        for (int i = 0; i < vlak.getChildCount(); i++) {
            View knop = vlak.getChildAt(i);
            if (knop.getVisibility() != View.VISIBLE) continue;
            knop.getLocationOnScreen(plaats);
            int afstand = Math.abs(plaats[0] + knop.getWidth() / 2 - midden);
            if (afstand < beste) { beste = afstand; dichtste = knop; }
        }
        return dichtste != null && dichtste.requestFocus();
    }

    View knop(Filterindeling.Knop knop) {
        return knopVan(knop);
    }

    private View knopVan(Filterindeling.Knop knop) {
        for (int i = 0; i < vlak.getChildCount(); i++)
            if (vlak.getChildAt(i).getTag() == knop) return vlak.getChildAt(i);
        return null;
    }

    private void openLijst(View knop) {
        // Refreshing first makes the measuring below and the current-order marker use the present
        // orders.
        adapter.notifyDataSetChanged();

        int open = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int breedste = 0;
        View beeld = null;
        // Each row is measured without limits, reusing one view, to find the widest label. The
        // list is made at least the button's width minus the panel padding, so the padded panel is
        // never narrower than the button.
        for (int i = 0; i < adapter.getCount(); i++) {
            beeld = adapter.getView(i, beeld, lijst);
            beeld.measure(open, open);
            breedste = Math.max(breedste, beeld.getMeasuredWidth());
        }

        ViewGroup.LayoutParams lijstbreedte = lijst.getLayoutParams();
        int vul = knop.getWidth() - paneel.getPaddingLeft() - paneel.getPaddingRight();
        lijstbreedte.width = Math.max(breedste, vul);
        lijst.setLayoutParams(lijstbreedte);

        /* Het paneel onder de knop, binnen de breedte van de rechterkolom. */
        int[] knopPlek = new int[2];
        int[] rechtsPlek = new int[2];
        knop.getLocationInWindow(knopPlek);
        rechts.getLocationInWindow(rechtsPlek);
        int bredePaneel = lijstbreedte.width + paneel.getPaddingLeft() + paneel.getPaddingRight();
        int ruimte = rechts.getWidth() - rechts.getPaddingStart() - rechts.getPaddingEnd();
        int begin = knopPlek[0] - rechtsPlek[0] - rechts.getPaddingStart();
        FrameLayout.LayoutParams paneelplaats = (FrameLayout.LayoutParams) paneel.getLayoutParams();
        // Offset of the button inside the right column, clamped so the panel stays inside it. With
        // room 800, panel 300 and the button at 600, the margin becomes 500. A panel wider than
        // the room starts at 0.
        paneelplaats.setMarginStart(Math.max(0, Math.min(begin, ruimte - bredePaneel)));
        // Places the panel a small gap below the button, measured from the right column in window
        // coordinates.
        paneelplaats.topMargin = knopPlek[1] - rechtsPlek[1] + knop.getHeight()
                + context.getResources().getDimensionPixelSize(R.dimen.speler_regel_ruimte);
        paneel.setLayoutParams(paneelplaats);

        sluitvlak.setVisibility(View.VISIBLE);
        paneel.setVisibility(View.VISIBLE);
        kant.naAanwijzing(R.string.filter_hint_lijst);
        lijst.requestFocus();
        // Preselects the current order. The max keeps the selection at row 0 should indexOf ever
        // return -1.
        lijst.setSelection(Math.max(0, volgordes.indexOf(volgorde)));
    }

    private void kies(int positie) {
        // Ignores positions outside the list, which would make get throw.
        if (positie < 0 || positie >= volgordes.size()) return;
        Catalogus.Volgorde nieuw = volgordes.get(positie);
        boolean gewijzigd = nieuw != volgorde;
        volgorde = nieuw;

        // The row is updated in place instead of through toon, so the rest of the strip is left as
        // it is. sluitLijst then hands the cursor back to this row.
        View knop = knopVan(Filterindeling.Knop.SORTEREN);
        if (knop != null) {
            ((TextView) knop.findViewById(R.id.instel_waarde))
                    .setText(Filterindeling.woord(volgorde));
            knop.setContentDescription(context.getString(Filterindeling.woord(Filterindeling.Knop.SORTEREN))
                    + ", " + context.getString(Filterindeling.woord(volgorde)));
        }
        sluitLijst();
        /* Alleen bij een andere volgorde melden. */
        if (gewijzigd) kant.naVolgorde(volgorde);
    }

    /** Een kopie van de getoonde knoppen. */
    List<Filterindeling.Knop> knoppen() {
        return new ArrayList<>(knoppen);
    }

    /* ---------------------------------------------------- De keuzelijst ---------------------------------------------------- */

    private class Volgordes extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the outer volgordes on each call, so a list replaced by toon appears after the
            // notifyDataSetChanged in openLijst.
            return volgordes.size();
        }

        @Override
        public Catalogus.Volgorde getItem(int positie) {
            return volgordes.get(positie);
        }

        @Override
        public long getItemId(int positie) {
            return positie;
        }

        @Override
        public View getView(int positie, View beeld, ViewGroup ouder) {
            // Reuses the passed row when there is one. Every call resets each part, so a reused
            // row keeps nothing from its earlier position.
            if (beeld == null) beeld = LayoutInflater.from(context)
                    .inflate(R.layout.instel_regel, ouder, false);
            ((TextView) beeld.findViewById(R.id.instel_naam)).setText(Filterindeling.woord(volgordes.get(positie)));
            /* De huidige volgorde krijgt een markering, de rest blijft leeg. */
            Toetsen.zet((TextView) beeld.findViewById(R.id.instel_waarde),
                    volgordes.get(positie) == volgorde ? context.getString(R.string.instel_stand_nu) : "");
            beeld.findViewById(R.id.instel_pictogram).setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the space of the arrows, so the layout of the row
            // holds although nothing is drawn there.
            beeld.findViewById(R.id.instel_links).setVisibility(View.INVISIBLE);
            beeld.findViewById(R.id.instel_rechts).setVisibility(View.INVISIBLE);
            return beeld;
        }
    }
}
