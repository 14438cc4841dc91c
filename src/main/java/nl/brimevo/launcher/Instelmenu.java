/*
 * Runs a three-layer settings menu driven by remote keys: a column of categories, a list of the
 * open category's settings, and a list of options for one setting. bouw() gets every row from
 * maakDeRegels, orders the rows by the Menuindeling table and puts a header row before each new
 * category; groepeer() then splits that flat list into Categorie objects at each header. One
 * ListView swaps between the settings adapter and the options adapter. The field laag records
 * which layer has focus, and optieregel records the row whose options are shown. A choice goes
 * through pasToe, which stores it and calls the matching Kant callback. Keys that change which
 * rows exist set opbouwVerouderd, and ververs rebuilds only when that flag is set, keeping the
 * open category and a nearby selectable row.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * De instellingen als tv-menu: een kolom met categorieën, een lijst met de
 * instellingen van de gekozen categorie, en per instelling een lijst met
 * opties.
 *
 * <p>De indeling van de categorieën is een tabel — zie {@link Menuindeling}.
 * Dit maakt alleen de regels en zet die op de plek die de tabel aangeeft.
 */
public class Instelmenu {

    /**
     * Wat het menu van zijn omgeving nodig heeft.
     */
    public interface Kant {
        /**
         * pasToe calls this after storing the "speler_accent" key.
         */
        void naAccent();

        /**
         * pasToe calls this after storing either "ondertitel_grootte" or "ondertitel_stijl".
         */
        void naOndertitel();

        /**
         * pasToe calls this after storing "ui_schaal".
         */
        void naSchaal();

        /**
         * pasToe calls this after storing "ui_taal".
         */
        void naTaal();

        /**
         * pasToe calls this after storing "speler_beeld" and passes the stored stand as text, for
         * example "vullend".
         */
        void naBeeldverhouding(String stand);

        /**
         * pasToe calls this for two keys: "decoder" and "tunneling".
         */
        void naDecoder();

        /**
         * pasToe calls this after storing "stream_vorm".
         */
        void naStroomvorm();

        /**
         * pasToe calls this after storing "beeldtempo".
         */
        void naBeeldtempo();

        /**
         * pasToe calls this after storing "live_achterstand".
         */
        void naAchterstand();

        /**
         * pasToe calls this after a checkbox toggle on "zender_landen" and after storing
         * "zender_ontdubbelen".
         */
        void naLanden();

        /**
         * pasToe calls this after a checkbox toggle on either group row and after storing
         * "volwassenen".
         */
        void naGroepen();

        /**
         * pasToe calls this after storing "beeld_laden".
         */
        void naBeeldLaden();

        /**
         * pasToe calls this only when "start_bij_boot" is stored as true; switching it off stores
         * the value without a callback.
         */
        void naAutostartAan();

        /**
         * pasToe calls this only when "auto_bijwerken" is stored as true, in the same way as
         * autostart.
         */
        void naAutoBijwerkenAan();

        /** Zet de slaaptimer op zoveel minuten; 0 is uit. */
        void naSlaaptimer(int minuten);

        /** Wanneer de slaaptimer afloopt, in milliseconden; 0 of minder als hij niet loopt. */
        long slaaptimerStopOp();

        /** De huidige stand van de slaaptimer in minuten. */
        int slaaptimerMinuten();

        /**
         * The "ververs-nu" action row runs this.
         */
        void ververs();

        /**
         * The update action row runs this; that row exists only when Bijwerken.klaar returns a
         * non-null result.
         */
        void bijwerken();

        /**
         * The "gebaren" action row runs this; that row is built only when the resource
         * R.bool.balken_verbergen is true.
         */
        void gebaren();

        /**
         * The "pincode" action row runs this; that row is built only when the adult stand is
         * "pincode" or at least one group has a pincode.
         */
        void naPincodeWijzigen();

        /**
         * These rows are appended at the end of maakDeRegels; they appear in the menu only if the
         * table has a place with their id.
         */
        List<Instelregel> leesregels();

        /**
         * maakDeRegels adds this row without checking it, and bouw reads its id, so the result is
         * expected to be non-null.
         */
        Instelregel afspeellijstenInGebruik();

        void toonAfspeellijsten();

        /** De regel voor de landen, of {@code null}. */
        Instelregel landen();

        /** De zendergroepen met hun aantallen; leeg als er geen zijn. */
        List<Groepkeuze.Telling> groepen();
    }

    /**
     * These are the three focus layers stored in laag; the code only compares them for equality.
     */
    private static final int CATEGORIEEN = 0;
    private static final int INSTELLINGEN = 1;
    private static final int OPTIES = 2;

    /**
     * The menu counts as open exactly when this root view is VISIBLE, and every public entry point
     * that reacts to keys checks that first.
     */
    private final View wortel;
    private final Context context;
    private final Kant kant;
    /**
     * This list is shared by two layers: it shows the settings through adapter, or one row's
     * options through optieadapter, depending on laag.
     */
    private final ListView lijst;
    private final ListView kolom;
    private final TextView categorienaam;
    /**
     * zetHint rewrites this key hint for the current layer and the row under the cursor; the
     * general hint in R.id.instel_hint is set once, in the constructor.
     */
    private final TextView hintStanden;

    /** Alle regels met hun koppen, in de volgorde van de tabel. */
    private final List<Instelregel> regels = new ArrayList<>();
    /**
     * groepeer rebuilds this from regels, and the field categorie is an index into it, so every
     * read of that index checks its range first.
     */
    private final List<Categorie> categorieen = new ArrayList<>();

    /**
     * The adapters keep no copies of the data; they read categorieen, zichtbaar() and optieregel
     * each time they are asked, so a change only shows after a notifyDataSetChanged.
     */
    private final Adapter adapter = new Adapter();
    private final Kolomadapter kolomadapter = new Kolomadapter();
    private final Optieadapter optieadapter = new Optieadapter();

    /** Welke laag nu de focus heeft. */
    private int laag = CATEGORIEEN;
    /** Welke categorie op dit moment open is. */
    private int categorie;
    /** De instelling waarvan dit de keuzes toont. */
    private Instelregel optieregel;
    /** Dat de regels opnieuw gebouwd moeten worden, omdat een keuze de opbouw raakte. */
    private boolean opbouwVerouderd;

    /**
     * The constructor wires up the views and the listeners but leaves the menu hidden; toon builds
     * the rows and makes the menu visible.
     */
    public Instelmenu(View wortel, Kant kant) {
        this.wortel = wortel;
        this.context = wortel.getContext();
        this.kant = kant;
        this.lijst = wortel.findViewById(R.id.instel_lijst);
        this.kolom = wortel.findViewById(R.id.instel_categorieen);
        this.categorienaam = wortel.findViewById(R.id.instel_categorie);
        this.hintStanden = wortel.findViewById(R.id.instel_hint_standen);

        // Single choice mode lets setItemChecked mark one row, which is how the open category
        // stays highlighted in the column.
        lijst.setAdapter(adapter);
        lijst.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        kolom.setAdapter(kolomadapter);
        kolom.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Toetsen.zet((TextView) wortel.findViewById(R.id.instel_hint), R.string.instel_hint);
        zetHint();
        // Each selection change, including losing the selection, refreshes the hint so that it
        // describes the row under the cursor.
        lijst.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View v, int i, long id) {
                zetHint();
            }

            @Override
            public void onNothingSelected(AdapterView<?> av) {
                zetHint();
            }
        });
        // Langs de categorieën lopen toont hun instellingen; klikken gaat er ook naartoe.
        kolom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
                // Selecting the category that is already open is ignored, because vulStanden would
                // otherwise jump the settings list back to its first row.
                if (pos < 0 || pos >= categorieen.size() || pos == categorie) return;
                categorie = pos;
                kolom.setItemChecked(pos, true);
                vulStanden();
            }

            @Override
            public void onNothingSelected(AdapterView<?> av) {
            }
        });
        kolom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // A click opens the category and moves focus into its settings; naarStanden leaves
                // focus in the column when the category has no rows.
                if (pos < 0 || pos >= categorieen.size()) return;
                categorie = pos;
                vulStanden();
                naarStanden();
            }
        });
        lijst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // In the options layer a click picks that option; in the other layers it is
                // handled as a centre key press, so a click does the same as confirming with the
                // remote.
                if (laag == OPTIES) kiesOptie(pos);
                else toets(KeyEvent.KEYCODE_DPAD_CENTER);
            }
        });
    }

    public boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    public void toon() {
        // Opens the first category with focus in the column and no row preselected.
        toon(0, -1);
    }

    /**
     * Toont het menu in {@code categorie}, en waar nodig op de regel. Een
     * categorie die er niet (meer) is wordt de eerste; de regel wordt alleen
     * gekozen als hij er nog staat en aan te wijzen is.
     */
    public void toon(int categorie, int regel) {
        // The rows are rebuilt on every opening so that they show the current stored values; bouw
        // must run before groepeer, because groepeer reads regels.
        bouw();
        groepeer();
        // An out-of-range index falls back to 0; for example, a request for category 5 when only 3
        // exist opens category 0.
        this.categorie = (categorie >= 0 && categorie < categorieen.size()) ? categorie : 0;
        this.laag = CATEGORIEEN;
        this.optieregel = null;
        kolomadapter.notifyDataSetChanged();
        vulStanden();
        wortel.setVisibility(View.VISIBLE);
        kolom.setSelection(this.categorie);
        kolom.setItemChecked(this.categorie, true);
        kolom.requestFocus();
        // The regel argument is an index into the open category's rows; -1 leaves focus in the
        // column.
        if (regel >= 0) {
            // Pas nadat de lijst aan de beurt is geweest.
            final int op = regel;
            // The check is repeated when the posted task runs, against the rows as they are then;
            // a request for row 4 in a category with 3 rows, or for a row that is not selectable,
            // leaves focus in the column.
            lijst.post(new Runnable() {
                @Override
                public void run() {
                    List<Instelregel> zichtbaar = zichtbaar();
                    if (op < zichtbaar.size() && zichtbaar.get(op).aanTeWijzen()) {
                        naarStanden();
                        lijst.setSelection(op);
                    }
                }
            });
        }
    }

    /** De categorie die nu open is. */
    public int gekozenCategorie() {
        return categorie;
    }

    /** De regel die nu gekozen is, of {@code -1} als de lijst van categorieën open is. */
    public int gekozenRegel() {
        // In the options layer this returns the position in the options list, because lijst then
        // holds optieadapter.
        return laag == CATEGORIEEN ? -1 : lijst.getSelectedItemPosition();
    }

    public void weg() {
        // Only hides the menu; laag, categorie and the rows stay as they are until the next toon
        // rebuilds them.
        wortel.setVisibility(View.GONE);
    }

    /**
     * Zet de cursor terug in de laag die de focus heeft.
     */
    public void focusTerug() {
        if (!staatOpen()) return;
        // Passes the focused list and its current selected position to Cursor.naar.
        if (laag == CATEGORIEEN) Cursor.naar(kolom, kolom.getSelectedItemPosition());
        else Cursor.naar(lijst, lijst.getSelectedItemPosition());
    }

    /** Een laag terug; {@code false} als het menu dicht is of al bij de categorieën staat. */
    public boolean terug() {
        if (!staatOpen()) return false;
        if (laag == CATEGORIEEN) return false;
        if (laag == OPTIES) {
            // Weer op de regel waarvan de opties open stonden, tenzij de regels
            // opnieuw gebouwd worden.
            int regel = optieregel == null ? -1 : zichtbaar().indexOf(optieregel);
            naarInstellingen();
            // When a rebuild is pending, the old index may point at a different row afterwards, so
            // placing the cursor is left to ververs.
            if (regel >= 0 && !opbouwVerouderd) {
                lijst.setSelection(regel);
                Cursor.naar(lijst, regel);
            }
            // ververs does nothing unless opbouwVerouderd is set; when it is set, ververs rebuilds
            // the rows and places the cursor near regel itself.
            ververs(regel);
        } else {
            naarCategorieen();
        }
        return true;
    }

    /** Naar de instellingen van de categorie; niets als die leeg is. */
    private void naarStanden() {
        // For an empty category laag stays CATEGORIEEN and the focus stays in the column.
        if (zichtbaar().isEmpty()) return;
        naarInstellingen();
        // An existing selection is kept; otherwise the first row is selected.
        if (lijst.getSelectedItemPosition() < 0) lijst.setSelection(0);
    }

    private void naarInstellingen() {
        laag = INSTELLINGEN;
        optieregel = null;
        // Putting the settings adapter back replaces the options list; optieregel is cleared first
        // so that onderDeCursor and the hint refer to a settings row again.
        lijst.setAdapter(adapter);
        categorienaam.setText(categorie >= 0 && categorie < categorieen.size()
                ? categorieen.get(categorie).naam
                : "");
        zetHint();
        lijst.requestFocus();
        adapter.notifyDataSetChanged();
    }

    /**
     * Toont de opties van een regel, als die er heeft.
     */
    private void naarOpties(Instelregel regel) {
        // Rows without labels, such as action rows, have no option list, so nothing changes for
        // them.
        if (regel.labels == null || regel.labels.length == 0) return;
        laag = OPTIES;
        optieregel = regel;
        lijst.setAdapter(optieadapter);
        categorienaam.setText(regel.naam);
        zetHint();
        lijst.requestFocus();
        // Bij vinkjes bovenaan, anders op de huidige keuze.
        lijst.setSelection(regel.soort == Instelregel.VINKJES ? 0 : regel.gekozen);
        optieadapter.notifyDataSetChanged();
    }

    private void naarCategorieen() {
        laag = CATEGORIEEN;
        optieregel = null;
        // The settings adapter goes back into lijst so that moving through the column previews
        // each category's rows.
        lijst.setAdapter(adapter);
        zetHint();
        categorienaam.setText(categorie >= 0 && categorie < categorieen.size()
                ? categorieen.get(categorie).naam
                : "");
        kolom.requestFocus();
        kolom.setSelection(categorie);
        adapter.notifyDataSetChanged();
    }

    /** De regels van de open categorie. */
    private List<Instelregel> zichtbaar() {
        // Returns a new empty list when the index is out of range, for example when there are no
        // categories; the adapters then report zero items.
        return (categorie >= 0 && categorie < categorieen.size())
                ? categorieen.get(categorie).regels
                : new ArrayList<Instelregel>();
    }

    /** Zet de lijst met instellingen op de categorie die nu in beeld is. */
    private void vulStanden() {
        // This runs whenever categorie changes, and it always moves the settings list back to its
        // first row.
        categorienaam.setText(categorie >= 0 && categorie < categorieen.size()
                ? categorieen.get(categorie).naam
                : "");
        adapter.notifyDataSetChanged();
        lijst.setSelection(0);
        zetHint();
    }

    /**
     * Springt naar categorie {@code i} en toont die.
     */
    private void naarCategorie(int i) {
        // Used for the wrap-around in toets; out-of-range indexes are ignored.
        if (i < 0 || i >= categorieen.size()) return;
        categorie = i;
        kolom.requestFocus();
        kolom.setSelection(i);
        kolom.setItemChecked(i, true);
        vulStanden();
    }

    private String laagnaam() {
        // Gives the layer as a string name, which zetHint passes to Menubediening.hintVoor.
        return laag == CATEGORIEEN ? "categorieen" : laag == OPTIES ? "opties" : "instellingen";
    }

    /**
     * De regel waar de hint over gaat.
     */
    private Instelregel onderDeCursor() {
        // In the options layer the hint is about the setting whose options are open, not about the
        // option under the cursor.
        if (laag == OPTIES) return optieregel;
        List<Instelregel> zichtbaar = zichtbaar();
        int pos = lijst.getSelectedItemPosition();
        // Returns null when nothing is selected (position -1) or when the position lies past the
        // end of the open category.
        return pos >= 0 && pos < zichtbaar.size() ? zichtbaar.get(pos) : null;
    }

    private void zetHint() {
        Toetsen.zet(hintStanden, Menubediening.hintVoor(laagnaam(), onderDeCursor()));
    }

    /**
     * Deelt {@link #regels} op in categorieën: elke kop begint een nieuwe;
     * regels vóór de eerste kop komen in een naamloze.
     */
    private void groepeer() {
        // For example, the rows [A, KOP x, B, C, KOP y, D] give three categories: one with no name
        // holding A, then x holding B and C, then y holding D.
        categorieen.clear();
        for (Instelregel regel : regels) {
            if (regel.soort == Instelregel.KOP) {
                categorieen.add(new Categorie(regel.naam));
                continue;
            }
            if (categorieen.isEmpty()) {
                categorieen.add(new Categorie(""));
            }
            categorieen.get(categorieen.size() - 1).regels.add(regel);
        }
    }

    /**
     * Returns whether the key was handled. Callers should only route keys here while the menu is
     * open, and the method returns false when it is not.
     */
    public boolean toets(int keyCode) {
        if (!staatOpen()) return false;
        // Boven en onder gaat de kolom rond.
        if (laag == CATEGORIEEN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                naarStanden();
                return true;
            }
            // The column wraps around: with 5 categories, up on index 0 opens index 4, and down on
            // index 4 opens index 0.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && kolom.getSelectedItemPosition() == 0) {
                naarCategorie(categorieen.size() - 1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    && kolom.getSelectedItemPosition() == categorieen.size() - 1) {
                naarCategorie(0);
                return true;
            }
            // Stappen door de kolom doet de lijst zelf.
            return pijl(keyCode);
        }
        // Pijl links is terug.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Left arrow goes back one layer, from options to settings or from settings to the
            // column.
            terug();
            return true;
        }
        if (laag == OPTIES) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                kiesOptie(lijst.getSelectedItemPosition());
            }
            // In the options layer only centre and enter pick an option, but every key reports
            // true.
            return true;
        }
        List<Instelregel> zichtbaar = zichtbaar();
        // When no row is selected (-1), the checked position is used instead.
        int positie = lijst.getSelectedItemPosition() >= 0
                ? lijst.getSelectedItemPosition()
                : lijst.getCheckedItemPosition();
        Instelregel regel = positie >= 0 && positie < zichtbaar.size()
                ? zichtbaar.get(positie)
                : null;
        // With no row under the cursor, arrows report true and any other key reports false.
        if (regel == null) return pijl(keyCode);
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Rechts doet in de instellingen niets.
            return true;
        }
        // Only centre and enter get past this point, so the handling per row type below applies to
        // confirming a row and not to moving through the list.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            // Omhoog en omlaag doet de lijst zelf.
            return pijl(keyCode);
        }
        // Regels met een handeling voeren die uit.
        if (regel.soort == Instelregel.INFO) {
            if (regel.doen != null) regel.doen.run();
            return true;
        }
        if (regel.soort == Instelregel.ACTIE) {
            if (regel.doen != null) regel.doen.run();
            return true;
        }
        // Rows with bevestigen open their option list; every other row steps one stand forward
        // through wissel.
        if (regel.bevestigen) {
            naarOpties(regel);
            return true;
        }
        wissel(regel, +1);
        return true;
    }

    /**
     * When stap reports that nothing changed, nothing is stored. The order matters: redraw first,
     * then pasToe, which may set opbouwVerouderd, then ververs, which reads that flag.
     */
    private boolean wissel(Instelregel regel, int richting) {
        if (!regel.stap(richting)) return false;
        adapter.notifyDataSetChanged();
        pasToe(regel);
        // The index is taken before the rebuild and is used only as a hint for where to put the
        // cursor.
        int regelpositie = zichtbaar().indexOf(regel);
        ververs(regelpositie);
        return true;
    }

    /**
     * keuze is an index into the option labels; a value out of range, or no open row, is ignored.
     */
    private void kiesOptie(int keuze) {
        Instelregel regel = optieregel;
        if (regel == null || regel.labels == null || keuze < 0 || keuze >= regel.labels.length) {
            return;
        }
        // Vinkjes: aan- of uitvinken, en de opties blijven open.
        if (regel.soort == Instelregel.VINKJES) {
            // aangevinkt holds the stands as strings. When remove reports that the stand was
            // absent, it is added instead, so each click toggles it; for example, with stands
            // ["Sport", "Nieuws"], keuze 1 toggles "Nieuws". Each toggle is stored immediately.
            String stand = String.valueOf(regel.standen[keuze]);
            if (!regel.aangevinkt.remove(stand)) regel.aangevinkt.add(stand);
            optieadapter.notifyDataSetChanged();
            pasToe(regel);
            return;
        }
        // This comparison must happen before gekozen is overwritten; picking the current option
        // again changes nothing.
        boolean veranderd = keuze != regel.gekozen;
        regel.gekozen = keuze;
        int regelpositie = zichtbaar().indexOf(regel);
        // Only a real change to a key that affects the rows stops the cursor from going back to
        // the old index, since the rebuild will place the cursor.
        boolean opbouwWijzig = veranderd && raaktDeOpbouw(regel.sleutel);
        // The menu leaves the options layer before pasToe runs, so that ververs rebuilds with laag
        // set to INSTELLINGEN and positions the cursor in the settings list.
        naarInstellingen();
        if (regelpositie >= 0 && !opbouwWijzig) {
            // Terug op de regel, behalve als de regels opnieuw gebouwd worden.
            lijst.setSelection(regelpositie);
            Cursor.naar(lijst, regelpositie);
        }
        // Alleen toepassen als de keuze veranderd is.
        if (veranderd) {
            pasToe(regel);
            ververs(regelpositie);
        }
    }

    /**
     * Of een instelling de opbouw van de regels verandert.
     */
    private static boolean raaktDeOpbouw(String sleutel) {
        // pasToe sets opbouwVerouderd for these keys, so the next ververs rebuilds every row and
        // category. A key that is not listed here keeps its rows as they were until the menu is
        // opened again.
        return "volwassenen".equals(sleutel)
                || "zender_landen".equals(sleutel)
                || "zender_ontdubbelen".equals(sleutel)
                || "stream_vorm".equals(sleutel)
                || "zender_groep_verborgen".equals(sleutel)
                || "zender_groep_pincode".equals(sleutel);
    }

    /**
     * Bouwt de regels opnieuw zonder de focus te verplaatsen; niet terwijl de
     * opties open staan.
     */
    public void herbouwZonderFocus() {
        // While the options layer is open nothing is marked at all, so this request is dropped
        // rather than postponed.
        if (!staatOpen() || laag == OPTIES) return;
        opbouwVerouderd = true;
        // The current row is passed as the cursor hint, or -1 when the focus is in the column.
        ververs(laag == CATEGORIEEN ? -1 : lijst.getSelectedItemPosition());
    }

    /**
     * Bouwt de regels opnieuw als dat nodig is, en zet de cursor zo dicht
     * mogelijk bij {@code positie}.
     */
    private void ververs(int positie) {
        // The flag is cleared before the rebuild, so one request causes exactly one rebuild.
        if (!opbouwVerouderd) return;
        opbouwVerouderd = false;
        // De open categorie blijft open, als die er nog is.
        int was = categorie;
        bouw();
        groepeer();
        // The open category stays open if its index still exists; if there are fewer categories
        // now, category 0 is opened.
        categorie = (was >= 0 && was < categorieen.size()) ? was : 0;
        kolomadapter.notifyDataSetChanged();
        categorienaam.setText(categorie >= 0 && categorie < categorieen.size()
                ? categorieen.get(categorie).naam
                : "");
        adapter.notifyDataSetChanged();
        zetHint();
        // In the column layer only the column highlight is restored; the settings list keeps the
        // selection that vulStanden would give it.
        if (laag == CATEGORIEEN) {
            kolom.setSelection(categorie);
            kolom.setItemChecked(categorie, true);
            return;
        }
        if (positie >= 0) {
            List<Instelregel> zichtbaar = zichtbaar();
            // The hint is clamped to the last row; for example, a hint of 7 with 5 rows gives 4.
            // If rows 4 and 3 are not selectable, the loop stops at 2. In an empty category plek
            // becomes -1 and no selection is made.
            int plek = Math.min(positie, zichtbaar.size() - 1);
            // Omhoog tot een regel die aan te wijzen is.
            while (plek > 0 && !zichtbaar.get(plek).aanTeWijzen()) plek--;
            if (plek >= 0 && plek < zichtbaar.size() && zichtbaar.get(plek).aanTeWijzen()) {
                lijst.setSelection(plek);
            }
        }
    }

    /** De naam van een accentkleur voor mensen. */
    private static int accentwoord(String kleur) {
        // Any colour name not listed here, including "groen", gets the green label.
        switch (kleur) {
            case "blauw":
                return R.string.instel_accent_blauw;
            case "rood":
                return R.string.instel_accent_rood;
            case "oranje":
                return R.string.instel_accent_oranje;
            case "paars":
                return R.string.instel_accent_paars;
            case "turkoois":
                return R.string.instel_accent_turkoois;
            case "wit":
                return R.string.instel_accent_wit;
            default:
                return R.string.instel_accent_groen;
        }
    }

    private void pasToe(Instelregel regel) {
        // The rebuild flag is set first, for every row type, before the type decides how the value
        // is stored.
        if (raaktDeOpbouw(regel.sleutel)) {
            opbouwVerouderd = true;
        }
        if (regel.soort == Instelregel.VINKJES) {
            // The checked set is stored as a JSON array of strings, in the set's iteration order.
            Voorkeur.zet(context, regel.sleutel, new JSONArray(new ArrayList<>(regel.aangevinkt)));
            if ("zender_landen".equals(regel.sleutel)) {
                kant.naLanden();
            } else if ("zender_groep_verborgen".equals(regel.sleutel)
                    || "zender_groep_pincode".equals(regel.sleutel)) {
                kant.naGroepen();
            }
            return;
        }
        // A null stand stores nothing and calls no callback.
        Object stand = regel.stand();
        if (stand == null) return;
        // Een regel met een eigen toepassing regelt het zelf.
        if (regel.zelf != null) {
            regel.zelf.gekozen(stand);
            return;
        }
        Voorkeur.zet(context, regel.sleutel, stand);
        // Keys that are not in this chain, such as "balk_seconden" or "zap_beeld", are only
        // stored.
        if (regel.sleutel.equals("ui_schaal")) kant.naSchaal();
        else if (regel.sleutel.equals("ui_taal")) kant.naTaal();
        else if (regel.sleutel.equals("speler_accent")) kant.naAccent();
        else if (regel.sleutel.equals("speler_beeld")) kant.naBeeldverhouding(String.valueOf(stand));
        else if (regel.sleutel.equals("ondertitel_grootte")
                || regel.sleutel.equals("ondertitel_stijl")) kant.naOndertitel();
        else if (regel.sleutel.equals("beeld_laden")) kant.naBeeldLaden();
        else if (regel.sleutel.equals("live_achterstand")) kant.naAchterstand();
        else if (regel.sleutel.equals("zender_ontdubbelen")) kant.naLanden();
        else if (regel.sleutel.equals("volwassenen")) kant.naGroepen();
        else if (regel.sleutel.equals("stream_vorm")) kant.naStroomvorm();
        else if (regel.sleutel.equals("decoder")) kant.naDecoder();
        else if (regel.sleutel.equals("tunneling")) kant.naDecoder();
        else if (regel.sleutel.equals("beeldtempo")) kant.naBeeldtempo();
        else if (regel.sleutel.equals("start_bij_boot") && Boolean.TRUE.equals(stand))
            kant.naAutostartAan();
        else if (regel.sleutel.equals("auto_bijwerken") && Boolean.TRUE.equals(stand))
            kant.naAutoBijwerkenAan();
    }

    /**
     * De regels in de volgorde van de tabel, met een kop bij elke nieuwe
     * categorie.
     */
    private void bouw() {
        // The table decides the order. Each made row is added once for every table place with its
        // id, and rows that have no place are left out. A header is added whenever the category
        // differs from the last one added; for example, the places (a, x), (a, y), (b, z) with no
        // row y give: header a, x, header b, z.
        regels.clear();
        // Each row is matched to the table through the id set with metId.
        List<Instelregel> gemaakt = maakDeRegels();
        String vorige = null;
        for (Menuindeling.Plek plek : Menuindeling.tabel()) {
            for (Instelregel regel : gemaakt) {
                if (!plek.regel.equals(regel.id)) continue;
                if (!plek.categorie.equals(vorige)) {
                    regels.add(Instelregel.kop(tekst(Menuindeling.kopVan(plek.categorie)))
                            .metId(plek.categorie));
                    vorige = plek.categorie;
                }
                regels.add(regel);
            }
        }
    }

    /** De regels, zonder volgorde — die staat alleen in {@link #bouw()}. */
    private List<Instelregel> maakDeRegels() {
        // Every row takes its current stand from the stored settings, so a rebuild always shows
        // what is stored now.
        List<Instelregel> regels = new ArrayList<>();
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_start),
                "speler_start",
                new Object[]{"beeld", "menu"},
                new String[]{
                        tekst(R.string.instel_start_beeld),
                        tekst(R.string.instel_start_menu),
                },
                Start.stand(context)).metId("start-met"));
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_menuvorm),
                "speler_menuvorm",
                new Object[]{"lijst", "tegels"},
                new String[]{
                        tekst(R.string.instel_menuvorm_lijst),
                        tekst(R.string.instel_menuvorm_tegels),
                },
                Menuvorm.stand(context)).metId("menuvorm"));
        // Rows that depend on a condition can appear or disappear, which shifts the indexes of the
        // rows after them; this is why ververs clamps its cursor hint.
        if (Opstarten.opEenTv(context)) {
            regels.add(Instelregel.lijst(
                    tekst(R.string.instel_start_bij_boot),
                    "start_bij_boot",
                    new Object[]{true, false},
                    new String[]{
                            tekst(R.string.instel_aan),
                            tekst(R.string.instel_uit),
                    },
                    Voorkeur.aan(context, "start_bij_boot", false)).metId("start-bij-boot"));
        }
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_taal),
                "ui_taal",
                new Object[]{"systeem", "nl", "tr", "en"},
                new String[]{
                        tekst(R.string.instel_taal_systeem),
                        tekst(R.string.instel_taal_nl),
                        tekst(R.string.instel_taal_tr),
                        tekst(R.string.instel_taal_en),
                },
                Taal.gekozen(context)).metId("taal"));
        // The values are stored as Integers, and each label belongs to the value at the same
        // index.
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_schaal),
                "ui_schaal",
                new Object[]{125, 100, 88, 78},
                new String[]{
                        tekst(R.string.instel_schaal_groot),
                        tekst(R.string.instel_schaal_ruim),
                        tekst(R.string.instel_schaal_normaal),
                        tekst(R.string.instel_schaal_compact),
                },
                Schaal.procent(context)).metId("schaal"));
        // The gestures row depends on a boolean resource, not on a stored preference.
        if (context.getResources().getBoolean(R.bool.balken_verbergen)) {
            regels.add(Instelregel.actie(tekst(R.string.instel_gebaren), new Runnable() {
                @Override
                public void run() {
                    kant.gebaren();
                }
            }).metId("gebaren"));
        }
        {
            // One label is built per entry of Accent.ALLE; the values array is a clone of
            // Accent.ALLE.
            String[] namen = new String[Accent.ALLE.length];
            for (int i = 0; i < Accent.ALLE.length; i++) {
                namen[i] = tekst(accentwoord(Accent.ALLE[i]));
            }
            regels.add(Instelregel.lijst(
                    tekst(R.string.instel_accent),
                    "speler_accent",
                    Accent.ALLE.clone(),
                    namen,
                    Accent.stand(context)).metId("accentkleur"));
        }
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_beeldverhouding),
                "speler_beeld",
                new Object[]{"passend", "vullend"},
                new String[]{
                        tekst(R.string.instel_beeld_passend),
                        tekst(R.string.instel_beeld_vullend),
                },
                Beeld.stand(context)).metId("beeldverhouding"));
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_zapbeeld),
                "zap_beeld",
                new Object[]{"", "merk", "zwart"},
                new String[]{
                        tekst(R.string.instel_zapbeeld_beweging),
                        tekst(R.string.instel_zapbeeld_merk),
                        tekst(R.string.instel_zapbeeld_zwart),
                },
                Zapbeeld.stand(context)).metId("zapbeeld"));
        // The tunneling row appears only when Tunneling.kan() is true.
        if (Tunneling.kan()) {
            regels.add(Instelregel.lijst(
                    tekst(R.string.instel_tunneling),
                    "tunneling",
                    new Object[]{true, false},
                    new String[]{
                            tekst(R.string.instel_aan),
                            tekst(R.string.instel_uit),
                    },
                    Voorkeur.aan(context, "tunneling", false)).metId("tunneling"));
        }
        if (Schermstand.kanIets(context)) {
            // The current stand is derived from Schermstand.aan, which picks the first or the
            // second value.
            regels.add(Instelregel.lijst(
                    tekst(R.string.instel_beeldtempo),
                    "beeldtempo",
                    new Object[]{"", "uit"},
                    new String[]{
                            tekst(R.string.instel_aan),
                            tekst(R.string.instel_uit),
                    },
                    Schermstand.aan(context) ? "" : "uit").metId("beeldtempo"));
        }
        // The seconden helper builds labels in the same order as the values 2, 4, 6 and 8.
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_balk_duur),
                "balk_seconden",
                new Object[]{2, 4, 6, 8},
                seconden(2, 4, 6, 8),
                Voorkeur.getal(context, "balk_seconden", 4)).metId("balk-duur"));
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_balk_techniek),
                "balk_techniek",
                new Object[]{true, false},
                new String[]{
                        tekst(R.string.instel_aan),
                        tekst(R.string.instel_uit),
                },
                Voorkeur.aan(context, "balk_techniek", true)).metId("balk-techniek"));
        // This row is always added.
        regels.add(kant.afspeellijstenInGebruik());
        {
            // The countries row is optional; a null result adds nothing.
            Instelregel landen = kant.landen();
            if (landen != null) regels.add(landen);
        }
        // Zendergroepen verbergen of achter een pincode zetten.
        List<Groepkeuze.Telling> groepen = kant.groepen();
        // This is read before the check on groepen, because the pincode row further down also uses
        // it.
        Set<String> metPincode = Groepkeuze.metPincode(context);
        // Both checkbox rows share the group names as values and labels, where each label shows
        // the group's name and count. leegIsNiets makes an empty set read as none instead of all.
        if (!groepen.isEmpty()) {
            Object[] waardes = new Object[groepen.size()];
            String[] namen = new String[groepen.size()];
            for (int i = 0; i < groepen.size(); i++) {
                Groepkeuze.Telling teller = groepen.get(i);
                waardes[i] = teller.naam;
                namen[i] = context.getString(R.string.instel_groep_telling,
                        teller.naam, teller.aantal);
            }
            regels.add(Instelregel.vinkjes(
                    tekst(R.string.instel_groepen_verbergen),
                    "zender_groep_verborgen",
                    waardes,
                    namen,
                    Groepkeuze.verborgen(context)).leegIsNiets().metId("groepen-verbergen"));
            regels.add(Instelregel.vinkjes(
                    tekst(R.string.instel_groepen_pincode),
                    "zender_groep_pincode",
                    waardes,
                    namen,
                    metPincode).leegIsNiets().metId("groepen-pincode"));
        }
        // The values are ordered false then true, so the labels are ordered off then on.
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_ontdubbelen),
                "zender_ontdubbelen",
                new Object[]{false, true},
                new String[]{
                        tekst(R.string.instel_uit),
                        tekst(R.string.instel_aan),
                },
                Ontdubbeling.aan(context)).metId("ontdubbelen"));
        // The sleep timer row is built by slaaptimer() and stores its choice through its own
        // handler.
        regels.add(slaaptimer());
        // Achterstand alleen bij HLS.
        if ("hls".equals(Adresvorm.gekozen(context))) {
            regels.add(Instelregel.lijst(
                    tekst(R.string.instel_achterstand),
                    "live_achterstand",
                    new Object[]{"", "dertig"},
                    new String[]{
                            tekst(R.string.instel_achterstand_volgt),
                            tekst(R.string.instel_achterstand_dertig),
                    },
                    Achterstand.stand(context)).metId("achterstand"));
        }
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_opgeven),
                "speler_opgeven_seconden",
                new Object[]{15, 30, 60, 120},
                seconden(15, 30, 60, 120),
                Voorkeur.getal(context, "speler_opgeven_seconden", 60)).metId("opgeven-na"));
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_geluid_gelijk),
                "geluid_gelijk",
                new Object[]{true, false},
                new String[]{
                        tekst(R.string.instel_aan),
                        tekst(R.string.instel_uit),
                },
                Geluidgelijk.aan(context)).metId("geluid-gelijk"));
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_ondertitel_grootte),
                "ondertitel_grootte",
                Ondertitelstijl.GROOTTES,
                Ondertitelstijl.labelsGrootte(context),
                Ondertitelstijl.grootte(context)).metId("ondertitel-grootte"));
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_ondertitel_stijl),
                "ondertitel_stijl",
                Ondertitelstijl.STIJLEN,
                Ondertitelstijl.labelsStijl(context),
                Ondertitelstijl.stijl(context)).metId("ondertitel-stijl"));
        // Uitwijken alleen als ontdubbelen aan staat.
        if (Ontdubbeling.aan(context)) {
            regels.add(Instelregel.lijst(
                    tekst(R.string.instel_uitwijken),
                    "zender_uitwijken",
                    new Object[]{true, false},
                    new String[]{
                            tekst(R.string.instel_aan),
                            tekst(R.string.instel_uit),
                    },
                    Uitwijken.aan(context)).metId("uitwijken"));
        }
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_volgende_vanzelf),
                "volgende_vanzelf",
                new Object[]{"", "uit"},
                new String[]{
                        tekst(R.string.instel_aan),
                        tekst(R.string.instel_uit),
                },
                VolgendeAflevering.aan(context) ? "" : "uit").metId("volgende_vanzelf"));
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_ververs_om),
                "ververs_uren",
                new Object[]{3, 6, 12, 24},
                uren(3, 6, 12, 24),
                Voorkeur.getal(context, "ververs_uren", 6)).metId("ververs-om"));
        regels.add(Instelregel.actie(tekst(R.string.instel_ververs), new Runnable() {
            @Override
            public void run() {
                kant.ververs();
            }
        }).metId("ververs-nu"));
        // The values are Strings; the stand comes from Volwassen.stand.
        regels.add(Instelregel.lijst(
                tekst(R.string.instel_volwassenen),
                "volwassenen",
                new String[]{"onderaan", "pincode", "verbergen"},
                new String[]{
                        tekst(R.string.instel_volwassenen_onderaan),
                        tekst(R.string.instel_volwassenen_pincode),
                        tekst(R.string.instel_volwassenen_verbergen),
                },
                Volwassen.stand(context)).metId("achttien-plus"));
        // Pincode wijzigen alleen als er een pincode in gebruik is.
        if ("pincode".equals(Volwassen.stand(context)) || !metPincode.isEmpty()) {
            regels.add(Instelregel.actie(tekst(R.string.instel_pincode), new Runnable() {
                @Override
                public void run() {
                    kant.naPincodeWijzigen();
                }
            }).metId("pincode"));
        }
        {
            Bijwerken.Klaar klaar = Bijwerken.klaar(context);
            if (klaar != null) {
                // The label includes the version name of the ready update.
                regels.add(Instelregel.actie(
                        context.getString(R.string.instel_bijwerken, klaar.versienaam),
                        new Runnable() {
                            @Override
                            public void run() {
                                kant.bijwerken();
                            }
                        }).metId("bijwerken"));
            }
        }
        // Alleen als stil bijwerken mag, of als het al aan staat.
        if (Installatieweg.magStil(context) || Voorkeur.aan(context, "auto_bijwerken", false)) {
            regels.add(Instelregel.lijst(
                    tekst(R.string.instel_auto_bijwerken),
                    "auto_bijwerken",
                    new Object[]{true, false},
                    new String[]{
                            tekst(R.string.instel_aan),
                            tekst(R.string.instel_uit),
                    },
                    Voorkeur.aan(context, "auto_bijwerken", false)).metId("auto-bijwerken"));
        }
        // These rows are appended last, but their final place comes from the table in bouw.
        regels.addAll(kant.leesregels());
        return regels;
    }

    /** Labels voor een aantal uren. */
    private String[] uren(int... uren) {
        // Builds one label per value, in the given order.
        String[] namen = new String[uren.length];
        for (int i = 0; i < uren.length; i++) {
            namen[i] = context.getString(R.string.instel_uren, uren[i]);
        }
        return namen;
    }

    /**
     * De regel van de slaaptimer.
     */
    private Instelregel slaaptimer() {
        // In een debug-build komt er een stand van 2 minuten bij.
        boolean debugbaar = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // In a debug build the array is one entry longer: index 0 is 0, index 1 is 2, and the rest
        // are MINUTEN from index 1 on. A table {0, 15, 30} would give {0, 2, 15, 30}.
        int[] minuten = debugbaar
                ? new int[Slaaptimer.MINUTEN.length + 1]
                : Slaaptimer.MINUTEN;
        if (debugbaar) {
            minuten[0] = 0;
            minuten[1] = 2;
            System.arraycopy(Slaaptimer.MINUTEN, 1, minuten, 2, minuten.length - 2);
        }
        Object[] waardes = new Object[minuten.length];
        String[] namen = new String[minuten.length];
        for (int i = 0; i < minuten.length; i++) {
            waardes[i] = minuten[i];
            // The value 0 gets the off label; any other value gets the minutes plural for that
            // count.
            namen[i] = minuten[i] == 0
                    ? tekst(R.string.instel_uit)
                    : context.getResources().getQuantityString(
                            R.plurals.slaap_minuten, minuten[i], minuten[i]);
        }
        // The current stand comes from the running timer, not from Voorkeur; metWaardes sets the
        // labels with the stop time.
        Instelregel regel = Instelregel.lijst(tekst(R.string.instel_slaaptimer), "slaaptimer",
                        waardes, namen, kant.slaaptimerMinuten())
                .metWaardes(slaapWaardes(minuten, namen)).metId("slaaptimer");
        // Kiezen zet de timer en werkt de labels bij.
        return regel.pastZelfToe(gekozen -> {
            kant.naSlaaptimer((Integer) gekozen);
            regel.metWaardes(slaapWaardes(minuten, namen));
        });
    }

    /**
     * De labels, met bij de lopende stand de klok waarop de timer stopt.
     */
    private String[] slaapWaardes(int[] minuten, String[] namen) {
        // The clone keeps namen unchanged, so every refresh starts from the plain labels.
        String[] waardes = namen.clone();
        long stopOp = kant.slaaptimerStopOp();
        // Only while the timer is running: the label of the entry that matches the current minutes
        // is replaced by its stop time, formatted as HH:mm in the locale from Taal.getoond.
        if (stopOp > 0) {
            String kloktekst = context.getString(R.string.slaap_tot,
                    new SimpleDateFormat("HH:mm", Taal.getoond(context))
                            .format(new Date(stopOp)));
            for (int i = 0; i < minuten.length; i++) {
                if (minuten[i] == kant.slaaptimerMinuten()) waardes[i] = kloktekst;
            }
        }
        return waardes;
    }

    /** Labels voor een aantal seconden. */
    private String[] seconden(int... seconden) {
        String[] namen = new String[seconden.length];
        for (int i = 0; i < seconden.length; i++) {
            namen[i] = context.getString(R.string.instel_seconden, seconden[i]);
        }
        return namen;
    }

    private String tekst(int id) {
        return context.getString(id);
    }

    /**
     * Rows without checkboxes show regel.rechts(). A checkbox row shows either none or all when
     * nothing is checked, depending on leegIsNiets; otherwise it shows a count, for example 2
     * checked out of 5 stands.
     */
    private String samenvatting(Instelregel regel) {
        // Bij vinkjes het aantal aangevinkte, niet welke.
        if (regel.soort != Instelregel.VINKJES) return regel.rechts();
        if (regel.aangevinkt.isEmpty()) {
            return tekst(regel.leegIsNiets
                    ? R.string.instel_vinkjes_geen
                    : R.string.instel_vinkjes_alle);
        }
        return context.getString(R.string.instel_vinkjes_gekozen,
                regel.aangevinkt.size(),
                regel.standen == null ? 0 : regel.standen.length);
    }

    /**
     * Returns true for the four D-pad arrows only.
     */
    private static boolean pijl(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /** Een categorie van het menu — een kop en de regels die eronder horen. */
    private static final class Categorie {
        final String naam;
        /**
         * groepeer fills this list; it holds no header rows.
         */
        final List<Instelregel> regels = new ArrayList<>();

        Categorie(String naam) {
            this.naam = naam;
        }
    }

    /** De kolom met categorieën. */
    private class Kolomadapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The count follows categorieen, so a rebuild must be followed by
            // notifyDataSetChanged, as toon and ververs do.
            return categorieen.size();
        }

        @Override
        public Categorie getItem(int i) {
            return categorieen.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A view is inflated only for a new slot and passed through Vormen.alsGroepregel;
                // the cast below requires the result to be a TextView.
                convertView = LayoutInflater.from(context).inflate(R.layout.speler_zender, parent, false);
                convertView = Vormen.alsGroepregel(convertView);
            }
            ((TextView) convertView).setText(categorieen.get(i).naam);
            return convertView;
        }
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Everything goes through zichtbaar(), so after a change of categorie and a notify the
            // adapter shows the other category.
            return zichtbaar().size();
        }

        @Override
        public Instelregel getItem(int i) {
            return zichtbaar().get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean isEnabled(int i) {
            // Rows that are not selectable report as disabled.
            return zichtbaar().get(i).aanTeWijzen();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            Instelregel regel = zichtbaar().get(i);
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.instel_regel, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.instel_naam)).setText(regel.naam);
            ((TextView) convertView.findViewById(R.id.instel_waarde)).setText(
                    Merknaam.metTiviMerk(context, samenvatting(regel)));
            return convertView;
        }
    }

    /** De opties van één instelling. */
    private class Optieadapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns zero options when no row is open, which keeps getItem and getView from being
            // asked for anything.
            return optieregel == null || optieregel.labels == null ? 0 : optieregel.labels.length;
        }

        @Override
        public String getItem(int i) {
            return optieregel.labels[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.instel_regel, parent, false);
            }
            TextView naam = convertView.findViewById(R.id.instel_naam);
            naam.setText(optieregel.labels[i]);
            // Bij de accentkleur een staaltje van de kleur voor de naam.
            GradientDrawable blokje = null;
            // Only the accent row gets a colour swatch; a colour source of 0 falls back to
            // R.color.rand_focus.
            if ("speler_accent".equals(optieregel.sleutel)) {
                int bron = Accent.kleurbron(String.valueOf(optieregel.standen[i]));
                blokje = Vormen.staal(context, context.getColor(
                        bron == 0 ? R.color.rand_focus : bron));
            }
            // The drawable and its padding are set on every bind, so a recycled view cannot keep a
            // swatch from another row.
            naam.setCompoundDrawablesRelative(blokje, null, null, null);
            naam.setCompoundDrawablePadding(blokje == null ? 0
                    : context.getResources().getDimensionPixelSize(R.dimen.speler_regel_marge));
            // Gemarkeerd: aangevinkt bij vinkjes, anders de huidige keuze.
            boolean vinkjes = optieregel.soort == Instelregel.VINKJES;
            // An option is marked when its stand is checked (for checkbox rows) or when its index
            // equals gekozen (for other rows).
            boolean aan = vinkjes
                    ? optieregel.aangevinkt.contains(String.valueOf(optieregel.standen[i]))
                    : i == optieregel.gekozen;
            Toetsen.zet((TextView) convertView.findViewById(R.id.instel_waarde),
                    aan ? tekst(R.string.instel_stand_nu) : "");
            // Geen pijltjes links en rechts in de keuzelijst.
            convertView.findViewById(R.id.instel_links).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.instel_rechts).setVisibility(View.INVISIBLE);
            return convertView;
        }
    }
}
