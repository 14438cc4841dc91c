/*
 * Builds and runs the section menu of the player. It shows the menu either as a vertical list or
 * as a grid of large tiles above a strip of small tiles. toon() stores the counts and calls
 * bouw(), which fills regels with Regel rows and then places those same Regel objects into grote
 * and kleine according to Tegelindeling.PLEKKEN. The three adapters read these lists, and actief()
 * picks the view that is visible. View key listeners handle UP inside each view, while toets()
 * moves focus between the search button, the messages button, the grid and the strip. Every choice
 * goes out through Kant.naSectie with one of the section constants. The setters store flags that
 * are only read again when rows, stripes or hints are redrawn, so a changed zetMelden shows only
 * after the next toon().
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Het sectiemenu: de onderdelen van de speler als lijst of als tegels, met Zoeken en Berichten erboven.
 */
public class Sectiemenu {

    /** Vanaf dit aantal ongelezen berichten toont de teller de dak-tekst in plaats van het getal. */
    static final int TELLER_DAK = 10;

    /**
     * Section codes stored in Regel.sectie and passed to Kant.naSectie. ZOEKEN and BERICHTEN come
     * only from the header buttons, and AFSPEELLIJST is created only as a tile in bouw. BIJWERKEN
     * and MELDEN appear only under the conditions checked in bouw.
     */
    public static final int LIVE = 0;
    public static final int FILMS = 1;
    public static final int SERIES = 2;
    public static final int TERUGKIJKEN = 3;
    public static final int INSTELLINGEN = 4;
    public static final int BIJWERKEN = 5;
    public static final int ZOEKEN = 6;
    public static final int MELDEN = 7;
    public static final int RADIO = 8;
    public static final int BERICHTEN = 9;
    public static final int AFSPEELLIJST = 10;

    /** Een onderdeel: sectie, pictogram, naam en de telling die ernaast staat. */
    private static final class Regel {
        final int sectie;
        final int pictogram;
        final String naam;
        /**
         * The text shown beside the name; an empty string hides the count view (INVISIBLE) and
         * leaves it out of the screen-reader description.
         */
        final String aantal;

        Regel(final int sectie, final int pictogram, final String naam, final String aantal) {
            this.sectie = sectie;
            this.pictogram = pictogram;
            this.naam = naam;
            this.aantal = aantal;
        }
    }

    /** Wat er gebeurt zodra je een onderdeel kiest of naar het beeld gaat. */
    public interface Kant {
        void naSectie(int sectie);
        void naarHetBeeld();
    }

    private final Context context;
    private final Kant kant;
    /**
     * The list rows in their fixed order; bouw also looks tiles up here through regelVan, so tiles
     * and rows share the same Regel objects.
     */
    private final List<Regel> regels = new ArrayList<>();
    private final Adapter adapter = new Adapter();

    /** De grote tegels in het raster. */
    private final List<Regel> grote = new ArrayList<>();
    /** De kleine tegels in de strook. */
    private final List<Regel> kleine = new ArrayList<>();
    /**
     * Each tile adapter holds the grote or kleine list object itself, so bouw must clear and
     * refill those lists in place instead of replacing them before notifyDataSetChanged.
     */
    private final Tegeladapter groteAdapter = new Tegeladapter(grote, R.layout.sectie_tegel);
    private final Tegeladapter kleineAdapter = new Tegeladapter(kleine, R.layout.sectie_tegel_klein);

    private final View wortel;
    private final ListView lijst;
    private final GridView raster;
    private final GridView strook;
    private final TextView merk;
    private final View merkKolom;
    private final ImageView partnerlogo;
    private final ImageView logoInPlaats;
    private final TextView hint;

    private final View zoekenStreep;
    private final View zoeken;

    private final View berichten;
    private final TextView berichtenGetal;

    /**
     * Stored by toon before bouw runs, because aantal() and nogNiet() read these fields while the
     * rows are built.
     */
    private int nieuweFilms;
    private int nieuweSeries;
    private boolean bezig;

    /**
     * gidsMetGeel is only true while kleurtoetsen is true; it selects the colour variant of the
     * hint text.
     */
    private boolean kleurtoetsen;
    private boolean gidsMetGeel;

    /**
     * Read only inside bouw, so a change takes effect at the next toon().
     */
    private boolean magMelden;

    /**
     * Looks up the views, binds the three adapters, sets the fixed header texts and click
     * handlers, and installs the UP-key listeners that move focus out of the first row.
     */
    public Sectiemenu(final View wortel, final Kant kant) {
        this.wortel = wortel;
        this.context = wortel.getContext();
        this.kant = kant;
        lijst = wortel.findViewById(R.id.sectie_lijst);
        raster = wortel.findViewById(R.id.sectie_raster);
        strook = wortel.findViewById(R.id.sectie_strook);
        lijst.setAdapter(adapter);
        raster.setAdapter(groteAdapter);
        strook.setAdapter(kleineAdapter);
        lijst.setChoiceMode(ListView.CHOICE_MODE_NONE);
        merk = wortel.findViewById(R.id.sectie_merk);
        Merknaam.zet(merk);
        merkKolom = wortel.findViewById(R.id.sectie_merkkolom);
        partnerlogo = wortel.findViewById(R.id.sectie_partnerlogo);
        logoInPlaats = wortel.findViewById(R.id.sectie_logo_in_plaats);
        hint = wortel.findViewById(R.id.sectie_hint);
        // Runs before any toon(), so the hint follows the raster visibility from the layout and
        // gidsMetGeel is still false.
        zetHint();

        zoeken = wortel.findViewById(R.id.sectie_zoeken);
        zoeken.setForeground(Vormen.knopvorm(context, R.drawable.speler_knop_kop));
        zoekenStreep = wortel.findViewById(R.id.sectie_zoeken_streep);
        ((TextView) wortel.findViewById(R.id.sectie_zoeken_naam)).setText(tekst(R.string.sectie_zoeken));
        zoeken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                kant.naSectie(ZOEKEN);
            }
        });
        berichten = wortel.findViewById(R.id.sectie_berichten);
        berichten.setForeground(Vormen.knopvorm(context, R.drawable.speler_knop_kop));
        berichtenGetal = wortel.findViewById(R.id.sectie_berichten_getal);
        berichten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                kant.naSectie(BERICHTEN);
            }
        });

        // OMHOOG bij de eerste regel landt boven het menu, op Zoeken.
        lijst.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int toetscode, final KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN || toetscode != KeyEvent.KEYCODE_DPAD_UP) {
                    return false;
                }
                // getSelectedItemPosition gives -1 when nothing is selected, so <= 0 covers both
                // no selection and the first row. Returning false when focus cannot move lets the
                // ListView handle UP itself.
                return lijst.getSelectedItemPosition() <= 0 && zoeken.requestFocus();
            }
        });
        lijst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> ouder, final View beeld, final int positie, final long id) {
                kies(positie);
            }
        });
        // OMHOOG bij de eerste rij landt boven de rijen, op Zoeken.
        raster.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int toetscode, final KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN || toetscode != KeyEvent.KEYCODE_DPAD_UP) {
                    return false;
                }
                // A position below the column count is in the first row. With 4 columns, position
                // 2 jumps to Zoeken and position 5 stays in the grid.
                return raster.getSelectedItemPosition() < raster.getNumColumns()
                        && zoeken.requestFocus();
            }
        });
        // OMHOOG bij de eerste rij van de strook landt in het raster erboven.
        strook.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int toetscode, final KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN || toetscode != KeyEvent.KEYCODE_DPAD_UP) {
                    return false;
                }
                // From the first strip row, naarRaster picks the matching column in the grid
                // above, since the two may have different column counts.
                return strook.getSelectedItemPosition() < strook.getNumColumns()
                        && naarRaster(strook, raster);
            }
        });
        raster.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> ouder, final View beeld, final int positie, final long id) {
                kiesUit(grote, positie);
            }
        });
        strook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> ouder, final View beeld, final int positie, final long id) {
                kiesUit(kleine, positie);
            }
        });
    }

    public boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    /** Zet de kleurtoetsen aan of uit; met {@code gids} krijgt ook de gids de gele toets in de hint. */
    public void zetKleurtoetsen(final boolean kleurtoetsen, final boolean gids) {
        // Redraws the hint, the search stripe and every adapter row, because stripes and content
        // descriptions depend on kleurtoetsen.
        this.kleurtoetsen = kleurtoetsen;
        gidsMetGeel = kleurtoetsen && gids;
        zetHint();
        zetStreep(zoekenStreep, Actieindeling.Actie.ZOEKEN);
        // With colour keys on, the description adds the name of the blue key after "Zoeken";
        // otherwise the description is cleared.
        zoeken.setContentDescription(kleurtoetsen
                ? tekst(R.string.sectie_zoeken) + ", "
                        + context.getString(Actieindeling.toetsnaam(Actieindeling.Kleur.BLAUW))
                : null);
        adapter.notifyDataSetChanged();
        groteAdapter.notifyDataSetChanged();
        kleineAdapter.notifyDataSetChanged();
    }

    public void zetGids(final boolean gids) {
        // The gids value counts only while colour keys are on. The hint is redrawn only when the
        // effective yellow-key state actually changes.
        boolean metGeel = kleurtoetsen && gids;
        if (metGeel == gidsMetGeel) {
            return;
        }
        gidsMetGeel = metGeel;
        zetHint();
    }

    /** De hint onderaan hangt af van lijst of tegels en of de gids de gele toets heeft. */
    private void zetHint() {
        // A hidden raster means list mode; this holds both for the list menu form and before the
        // first toon().
        if (raster.getVisibility() != View.VISIBLE) {
            Toetsen.zet(hint, gidsMetGeel ? R.string.sectie_hint_lijst_kleur : R.string.sectie_hint_lijst,
                    new Object[0]);
            return;
        }
        Toetsen.zet(hint, gidsMetGeel ? R.string.sectie_hint_kleur : R.string.sectie_hint, new Object[0]);
    }

    public void zetMelden(final boolean magMelden) {
        this.magMelden = magMelden;
    }

    /**
     * Toont de Berichten-knop alleen als er berichten zijn, met een teller voor de ongelezen. Verdwijnt de
     * knop terwijl hij de focus heeft, dan gaat die naar Zoeken.
     */
    public void zetBerichten(final int aantal, final int ongelezen) {
        // Focus is moved to Zoeken before the button is set to GONE, so focus stays on a visible
        // header control.
        boolean tonen = aantal > 0;
        if (!tonen && berichten.hasFocus()) {
            zoeken.requestFocus();
        }
        berichten.setVisibility(tonen ? View.VISIBLE : View.GONE);
        berichtenGetal.setVisibility(tonen && ongelezen > 0 ? View.VISIBLE : View.GONE);
        // Example: 3 unread gives "3" in the shown language, 12 gives the cap text because 12 >=
        // TELLER_DAK, and 0 gives an empty, hidden counter.
        berichtenGetal.setText(
                ongelezen <= 0 ? "" : bovenHetDak(ongelezen) ? context.getString(R.string.sectie_berichten_dak) : opgemaakt(context, ongelezen));
        // The spoken text follows the same three cases: the plain name for 0, the "many" string at
        // or above the cap, and otherwise a plural form carrying the number.
        berichten.setContentDescription(
                ongelezen <= 0 ? tekst(R.string.sectie_berichten)
                        : bovenHetDak(ongelezen) ? context.getString(R.string.sectie_berichten_veel)
                        : context.getResources()
                                  .getQuantityString(R.plurals.sectie_berichten_ongelezen, ongelezen, ongelezen));
    }

    /** Of het aantal ongelezen berichten op of boven {@link #TELLER_DAK} ligt. */
    static boolean bovenHetDak(final int ongelezen) {
        return ongelezen >= TELLER_DAK;
    }

    /**
     * Opent het menu met de gegeven tellingen, of werkt het bij als het al open is.
     *
     * @param bezig verzamelt de bron nog; lege tellingen tonen dan de bezig-tekst.
     */
    public void toon(
            final int zenders, final int radio, final int films, final int series, final int terugkijken,
            final int afleveringen, final int nieuweFilms, final int nieuweSeries, final boolean bezig) {
        // al records whether the menu was already open. A first open sets the brand, selects item
        // 0, focuses the menu and may pulse; an update keeps the selection and refocuses only if
        // focus has left the menu.
        boolean al = staatOpen();
        this.nieuweFilms = nieuweFilms;
        this.nieuweSeries = nieuweSeries;
        this.bezig = bezig;
        // The lists must be rebuilt before the three notifyDataSetChanged calls, since the
        // adapters read regels, grote and kleine directly.
        bouw(zenders, radio, films, series, terugkijken, afleveringen);
        adapter.notifyDataSetChanged();
        groteAdapter.notifyDataSetChanged();
        kleineAdapter.notifyDataSetChanged();

        // Lijst of tegels, naar de gekozen menuvorm.
        boolean tegels = Menuvorm.tegels(context);
        lijst.setVisibility(tegels ? View.GONE : View.VISIBLE);
        raster.setVisibility(tegels ? View.VISIBLE : View.GONE);
        strook.setVisibility(tegels ? View.VISIBLE : View.GONE);
        // De strook krijgt precies de hoogte van zijn rijen.
        zetHoogte(strook, kleine.size(),
                R.dimen.speler_sectie_strook_hoogte, R.integer.speler_sectie_strook_kolommen);

        // Tegels vullen de hele breedte, de lijst heeft een vaste breedte.
        ViewGroup.LayoutParams breedte = wortel.getLayoutParams();
        breedte.width = tegels ? ViewGroup.LayoutParams.MATCH_PARENT
                : context.getResources().getDimensionPixelSize(R.dimen.speler_sectie_breedte);
        wortel.setLayoutParams(breedte);

        // In tile mode the brand column wraps its content and gets an end margin; in list mode it
        // takes the remaining width, using weight 1 with width 0.
        LinearLayout.LayoutParams kol = (LinearLayout.LayoutParams) merkKolom.getLayoutParams();
        kol.width = tegels ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        kol.weight = tegels ? 0f : 1f;
        kol.setMarginEnd(tegels
                ? context.getResources().getDimensionPixelSize(R.dimen.speler_sectie_kop_na_merk) : 0);
        merkKolom.setLayoutParams(kol);
        // Redone after the visibility changes above, because zetHint decides between list and tile
        // text from the raster visibility.
        zetHint();

        if (!al) {
            zetMerk();
        }

        wortel.setVisibility(View.VISIBLE);
        // Selection is reset to the first item before the focus request, so the cursor starts at
        // the top on a fresh open.
        if (!al) {
            actief().setSelection(0);
        }
        if (!al) {
            actief().requestFocus();
        } else if (!wortel.hasFocus()) {
            actief().requestFocus();
        }

        // Pulses the brand only on a fresh open, when Accent.wisselGezien() is true and the brand
        // text is visible.
        if (!al && Accent.wisselGezien() && merk.getVisibility() == View.VISIBLE) {
            Merknaam.puls(merk);
        }
    }

    void zetMerk() {
        Partnermerk.toon(merk, logoInPlaats, partnerlogo,
                context.getResources().getDimensionPixelSize(R.dimen.speler_partnerlogo_kop));
    }

    public void weg() {
        wortel.setVisibility(View.GONE);
    }

    /** Zet de cursor op de Berichten-knop, als die er is. */
    public void cursorOpBerichten() {
        if (berichten.getVisibility() == View.VISIBLE) {
            berichten.requestFocus();
        }
    }

    /** Verwerkt een toets terwijl het menu open is; geeft terug of die is afgehandeld. */
    public boolean toets(final int toetscode) {
        // Returns false while the menu is hidden, so the caller handles the key itself.
        return staatOpen() && verwerkToets(toetscode);
    }

    private boolean verwerkToets(final int toetscode) {
        // DOWN from the grid goes to the matching strip column. If the strip is empty, naarRaster
        // still returns true, so the key counts as handled and focus stays in the grid.
        if (toetscode == KeyEvent.KEYCODE_DPAD_DOWN && raster.hasFocus()) {
            return naarRaster(raster, strook);
        }
        // DOWN from the header buttons enters the visible list or grid. Keys pressed while the
        // list, grid or strip has focus are left to the later rules.
        if (toetscode == KeyEvent.KEYCODE_DPAD_DOWN
                && !actief().hasFocus() && !strook.hasFocus()) {
            return actief().requestFocus();
        }
        // RIGHT moves from Zoeken to Berichten only while that button is shown; LEFT goes back.
        if (toetscode == KeyEvent.KEYCODE_DPAD_RIGHT
                && zoeken.hasFocus() && berichten.getVisibility() == View.VISIBLE) {
            return berichten.requestFocus();
        }
        if (toetscode == KeyEvent.KEYCODE_DPAD_LEFT && berichten.hasFocus()) {
            return zoeken.requestFocus();
        }

        // Naar rechts uit de lijst gaat naar het beeld.
        if (toetscode == KeyEvent.KEYCODE_DPAD_RIGHT && lijst.hasFocus()) {
            kant.naarHetBeeld();
            return true;
        }

        // KLIK en ENTER laten we door; andere toetsen houdt het open menu vast.
        return toetscode != KeyEvent.KEYCODE_DPAD_CENTER && toetscode != KeyEvent.KEYCODE_ENTER;
    }

    private void kies(final int positie) {
        // Guards against positions outside regels, for example a click that arrives after bouw has
        // shrunk the list.
        if (positie < 0 || positie >= regels.size()) {
            return;
        }
        Regel regel = regels.get(positie);
        kant.naSectie(regel.sectie);
    }

    private void bouw(
            final int zenders, final int radio, final int films, final int series, final int terugkijken,
            final int afleveringen) {
        // Fixed row order: live, radio, films, series, catch-up and settings, then the update row
        // and the report row when they apply. The catch-up count uses the channel plural and stays
        // empty at 0, even while bezig is true.
        regels.clear();
        regels.add(new Regel(LIVE, R.drawable.actie_tv, tekst(R.string.sectie_live),
                zenders > 0 ? telling(R.plurals.sectie_aantal_zenders, zenders) : nogNiet()));
        regels.add(new Regel(RADIO, R.drawable.actie_radio, tekst(R.string.sectie_radio),
                radio > 0 ? telling(R.plurals.sectie_aantal_radio, radio) : nogNiet()));
        regels.add(new Regel(FILMS, R.drawable.actie_film, tekst(R.string.sectie_films),
                aantal(films, nieuweFilms)));
        regels.add(new Regel(SERIES, R.drawable.actie_serie, tekst(R.string.sectie_series),
                aantal(series, nieuweSeries)));
        regels.add(new Regel(TERUGKIJKEN, R.drawable.actie_terugkijken, tekst(R.string.sectie_terugkijken),
                terugkijken > 0 ? telling(R.plurals.sectie_aantal_zenders, terugkijken) : ""));
        regels.add(new Regel(INSTELLINGEN, R.drawable.actie_instellingen, tekst(R.string.instel_regel), ""));

        // Alleen als er een nieuwe versie klaarstaat.
        Bijwerken.Klaar klaar = Bijwerken.klaar(context);
        if (klaar != null) {
            regels.add(new Regel(BIJWERKEN, R.drawable.actie_apk, tekst(R.string.sectie_bijwerken),
                    context.getString(R.string.sectie_bijwerken_klaar, klaar.versienaam)));
        }

        // Alleen als melden mag.
        if (magMelden) {
            regels.add(new Regel(MELDEN, R.drawable.actie_melding, tekst(R.string.sectie_melden),
                    tekst(R.string.sectie_melden_bij)));
        }

        // De tegels volgen de vaste indeling; ontbrekende onderdelen vallen weg.
        grote.clear();
        kleine.clear();
        // For each place in PLEKKEN, AFSPEELLIJST gets a new Regel that is not in regels. Other
        // sections are looked up in regels, and absent ones are skipped: the update or report row
        // when it was not added, and Zoeken or Berichten, which bouw never adds there. plek.groot
        // decides grid or strip.
        for (final Tegelindeling.Plek plek : Tegelindeling.PLEKKEN) {
            Regel regel = plek.sectie == AFSPEELLIJST
                    ? new Regel(AFSPEELLIJST, R.drawable.actie_afspeellijst,
                            tekst(R.string.tegel_afspeellijsten), "")
                    : regelVan(plek.sectie);
            if (regel != null) {
                (plek.groot ? grote : kleine).add(regel);
            }
        }
    }

    /**
     * Linear search that returns the first row with this section, or null when there is none.
     */
    private Regel regelVan(final int sectie) {
        for (final Regel regel : regels) {
            if (regel.sectie == sectie) {
                return regel;
            }
        }
        return null;
    }

    /** Het aantal titels, met het aantal nieuwe erbij als dat er is. */
    private String aantal(final int totaal, final int nieuw) {
        // Example: 120 titles with 5 new yields the titles plural with "120", inserted into
        // sectie_aantal_nieuw together with 5. A total of 0 or less shows nogNiet() and ignores
        // the new count.
        if (totaal <= 0) {
            return nogNiet();
        }
        String titels = telling(R.plurals.sectie_aantal_titels, totaal);
        return nieuw > 0 ? context.getString(R.string.sectie_aantal_nieuw, titels, nieuw) : titels;
    }

    /** Tijdens het verzamelen de bezig-tekst; anders niets. */
    private String nogNiet() {
        // Depends on bezig, which toon sets before bouw runs.
        return bezig ? context.getString(R.string.sectie_bezig) : "";
    }

    private String tekst(final int resource) {
        return context.getString(resource);
    }

    /** Een getal opgemaakt in de getoonde taal. */
    static String opgemaakt(final Context context, final int aantal) {
        // Uses the integer format of the locale from Taal.getoond, so grouping separators follow
        // the shown language rather than the device default.
        return NumberFormat.getIntegerInstance(Taal.getoond(context)).format(aantal);
    }

    private String telling(final int meervoud, final int aantal) {
        // aantal chooses the plural form, and the formatted number is passed as the format
        // argument for the text.
        return context.getResources().getQuantityString(meervoud, aantal, opgemaakt(context, aantal));
    }

    private void kiesUit(final List<Regel> bron, final int positie) {
        // Same bounds guard as in kies, applied to the tile list that was clicked.
        if (positie >= 0 && positie < bron.size()) {
            kant.naSectie(bron.get(positie).sectie);
        }
    }

    /**
     * Zet de cursor in de eerste rij van het doelrooster, op de kolom die naar verhouding past bij de
     * kolom in het bronrooster. De twee roosters hoeven niet even veel kolommen te hebben.
     */
    private static boolean naarRaster(final GridView bron, final GridView doel) {
        // Returns true when the target is empty, so the key counts as handled without moving
        // focus.
        int totaal = doel.getAdapter() == null ? 0 : doel.getAdapter().getCount();
        if (totaal == 0) {
            return true;
        }
        // The source column is the selected position modulo the column count, with -1 treated as
        // 0.
        int breedteBron = Math.max(1, bron.getNumColumns());
        int kolomBron = Math.max(0, bron.getSelectedItemPosition()) % breedteBron;
        // The column is scaled proportionally. Example: source with 4 columns, position 6 gives
        // column 2; a target with 3 columns gets round(2 * 2 / 3) = 1. A single-column source
        // divides by 1 and always lands on column 0.
        int kolom = Math.round(kolomBron * (doel.getNumColumns() - 1f)
                / Math.max(1, bron.getNumColumns() - 1));
        // Clamped to the last item in case the target's first row is shorter than the computed
        // column.
        doel.setSelection(Math.min(kolom, totaal - 1));
        return doel.requestFocus();
    }

    /** Geeft een rooster precies de hoogte die zijn rijen vragen, met de tegelruimte ertussen. */
    private void zetHoogte(final GridView rooster, final int aantal, final int hoogte,
            final int kolommen) {
        int breedte = Math.max(1, context.getResources().getInteger(kolommen));
        // Ceiling division. Example: 5 tiles in 4 columns gives 2 rows and a height of 2 tile
        // heights plus 1 gap. Zero tiles still reserves one row.
        int rijen = Math.max(1, (aantal + breedte - 1) / breedte);
        int tussenruimte = context.getResources().getDimensionPixelSize(R.dimen.speler_tegel_ruimte);
        ViewGroup.LayoutParams maat = rooster.getLayoutParams();
        maat.height = rijen * context.getResources().getDimensionPixelSize(hoogte) + (rijen - 1) * tussenruimte;
        rooster.setLayoutParams(maat);
    }

    private AbsListView actief() {
        // The grid is the active view in tile mode; the list is active otherwise, including before
        // the first toon().
        return raster.getVisibility() == View.VISIBLE ? raster : lijst;
    }

    /** Een tegel: streep, pictogram, naam en eventueel de telling. */
    private final class Tegeladapter extends BaseAdapter {

        /**
         * bouwsteen is the layout resource inflated for each tile, which separates the large and
         * small tile styles.
         */
        private final List<Regel> tegels;
        private final int bouwsteen;

        Tegeladapter(final List<Regel> tegels, final int bouwsteen) {
            this.tegels = tegels;
            this.bouwsteen = bouwsteen;
        }

        @Override
        public int getCount() {
            return tegels.size();
        }

        @Override
        public Regel getItem(final int positie) {
            return tegels.get(positie);
        }

        @Override
        public long getItemId(final int positie) {
            return positie;
        }

        @Override
        public View getView(final int positie, View vak, final ViewGroup ouder) {
            if (vak == null) {
                // The tile background is set only on inflation; recycled views keep the background
                // they already have.
                vak = LayoutInflater.from(context).inflate(bouwsteen, ouder, false);
                vak.setBackground(Vormen.tegelvlak(context, context.getColor(R.color.kaart)));
            }
            Regel regel = tegels.get(positie);
            ((ImageView) vak.findViewById(R.id.sectie_tegel_pictogram)).setImageResource(regel.pictogram);
            ((TextView) vak.findViewById(R.id.sectie_tegel_naam)).setText(regel.naam);
            zetStreep(vak.findViewById(R.id.sectie_streep), actieVan(regel.sectie));
            vak.setContentDescription(omschrijving(regel));
            TextView aantalVak = vak.findViewById(R.id.sectie_tegel_aantal);
            // The tile layout may have no count view, so a missing one is skipped instead of
            // assumed.
            if (aantalVak != null) {
                aantalVak.setText(regel.aantal);
                // INVISIBLE rather than GONE keeps the count's space, so tiles with and without a
                // count keep the same layout.
                aantalVak.setVisibility(regel.aantal.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            }
            return vak;
        }
    }

    /** Een regel van de lijst: streep, pictogram, naam en telling. */
    private final class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return regels.size();
        }

        @Override
        public Regel getItem(final int positie) {
            return regels.get(positie);
        }

        @Override
        public long getItemId(final int positie) {
            return positie;
        }

        @Override
        public View getView(final int positie, View vak, final ViewGroup ouder) {
            if (vak == null) {
                // List rows are recycled without a background step. Unlike the tiles, the count
                // view is used without a null check.
                vak = LayoutInflater.from(context).inflate(R.layout.sectie_regel, ouder, false);
            }
            Regel regel = regels.get(positie);
            ((ImageView) vak.findViewById(R.id.sectie_pictogram)).setImageResource(regel.pictogram);
            ((TextView) vak.findViewById(R.id.sectie_naam)).setText(regel.naam);
            zetStreep(vak.findViewById(R.id.sectie_streep), actieVan(regel.sectie));
            vak.setContentDescription(omschrijving(regel));
            TextView aantalVak = vak.findViewById(R.id.sectie_aantal);
            aantalVak.setText(regel.aantal);
            aantalVak.setVisibility(regel.aantal.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            return vak;
        }
    }

    /**
     * Kleurt het streepje naar de toets die bij de actie hoort ({@link #kleurtoetsen}). Geen toets, geen
     * streep.
     */
    private void zetStreep(final View streep, final Actieindeling.Actie actie) {
        // Tile or row layouts without a stripe view are skipped.
        if (streep == null) {
            return;
        }
        // A section without an action, or an action that Actieindeling maps to GEEN under the
        // current kleurtoetsen, hides the stripe.
        Actieindeling.Kleur kleur = actie == null ? Actieindeling.Kleur.GEEN
                : Actieindeling.kleur(actie, kleurtoetsen);
        if (kleur == Actieindeling.Kleur.GEEN) {
            streep.setVisibility(View.GONE);
            return;
        }
        // The stripe is drawn in the key colour at the height from its layout params.
        streep.setBackground(Vormen.streep(context.getColor(Actieindeling.kleurVan(kleur)), streep.getLayoutParams().height));
        streep.setVisibility(View.VISIBLE);
    }

    /** De actie achter een kleurtoets: alleen films en series hebben er een. */
    private static Actieindeling.Actie actieVan(final int sectie) {
        // Only FILMS and SERIES map to an action; every other section returns null and gets no
        // stripe or key name.
        switch (sectie) {
            case FILMS:
                return Actieindeling.Actie.FILMS;
            case SERIES:
                return Actieindeling.Actie.SERIES;
            default:
                return null;
        }
    }

    private String omschrijving(final Regel regel) {
        // Returns null for rows without a key colour, which clears any description on a recycled
        // view.
        Actieindeling.Actie actie = actieVan(regel.sectie);
        Actieindeling.Kleur kleur = actie == null ? Actieindeling.Kleur.GEEN
                : Actieindeling.kleur(actie, kleurtoetsen);
        if (kleur == Actieindeling.Kleur.GEEN) {
            return null;
        }
        // Naam, telling en de naam van de toets, voor de schermlezer.
        StringBuilder omschrijving = new StringBuilder(regel.naam);
        if (!regel.aantal.isEmpty()) {
            omschrijving.append(", ").append(regel.aantal);
        }
        return omschrijving.append(", ")
                .append(context.getString(Actieindeling.toetsnaam(kleur))).toString();
    }
}
