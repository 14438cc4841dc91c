/*
 * Drives an on-screen search screen. A key grid builds a term, and once the trimmed term has at
 * least three characters and typing pauses for 300 ms, two background threads ask the Kant for a
 * result (channels, films, series, guide) and for matching people. Both answers are posted back to
 * the UI thread with the number of the request they belong to, and they are dropped if opdracht
 * has moved on or the screen is not visible. People are drawn only once the result for the same
 * request is present. Choosing a person, here or from the window through toonPersoonUitVenster,
 * fetches that person's films and series and replaces the rows until terug or a new term leaves
 * that mode.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Het zoekscherm: een toetsenraster met ernaast rijen voor zenders, films, series, personen
 * en de tv-gids.
 */
public class Zoekscherm {

    /**
     * Indices of the rows in rijen and of their headers in KOPPEN, in that same order; alleen
     * holds one of these or -1.
     */
    static final int ZENDERS = 0;
    static final int FILMS = 1;
    static final int SERIES = 2;
    static final int PERSONEN = 3;
    static final int GIDS = 4;
    /**
     * Header resources in row-index order; bouwRijen creates one Rij per entry, so this order
     * fixes which rows ZENDERS to GIDS refer to.
     */
    private static final int[] KOPPEN = {
            R.string.zoek_kop_zenders,
            R.string.zoek_kop_films,
            R.string.zoek_kop_series,
            R.string.zoek_kop_personen,
            R.string.zoek_kop_gids};

    /** Aantal tegels per rij. */
    static final int PER_RIJ = 12;

    /** Aantal tegels in de film- en serierij zolang er een persoon gekozen is. */
    static final int PER_PERSOON = 40;

    /** Wachttijd na de laatste toets voordat er gezocht wordt. */
    static final long RUST_MS = 300;

    /** Minimaal aantal tekens voordat er gezocht wordt. */
    static final int VANAF = 3;

    private final View wortel;
    private final Context context;
    private final Kant kant;

    private final TextView termVeld;
    private final TextView melding;
    /**
     * rijenVlak holds the character key rows and breedVlak the wide space and delete keys;
     * uitslagVlak holds the result rows inside the vertical uitslagSchuif.
     */
    private final LinearLayout rijenVlak;
    private final LinearLayout breedVlak;
    private final LinearLayout uitslagVlak;
    private final ScrollView uitslagSchuif;
    private final TextView hint;

    /**
     * Formats a guide programme's start time as hours and minutes in the displayed locale.
     */
    private final SimpleDateFormat klok;
    private final int posterPx;
    private final int logoPx;
    private final int gezichtPx;

    /**
     * typ, wis and the long press on the delete key change it and then call termVeranderd; open
     * clears it directly.
     */
    private final StringBuilder term = new StringBuilder();
    private final List<Rij> rijen = new ArrayList<>();

    /** De laatste uitslag van het zoeken op een term; blijft bewaard terwijl er een persoon getoond wordt. */
    private Uitslag uitslag;

    /** Voor welke opdracht de uitslag op het scherm staat. */
    private long uitslagVan = -1;

    /** De term waarbij die uitslag hoort. */
    private String uitslagTerm = "";

    /** De gevonden personen en de opdracht waarbij ze horen. */
    private List<Personen.Persoon> personen = new ArrayList<>();
    /**
     * When personenVan equals uitslagVan, both answers of one request are in; werkMeldingBij and
     * tekenUitslag rely on that comparison.
     */
    private long personenVan = -1;

    /** De rubriek waartoe het zoeken beperkt is, of -1 voor alles. */
    private int alleen = -1;

    /** De rij waarvan de kop meldt dat er op een persoon gewacht wordt. */
    private int wachtRij = PERSONEN;

    /** Rij en plek van de tegel waar de cursor stond toen er een persoon vanuit het venster werd geopend. */
    private int terugRij = -1;
    private int terugPlek = -1;

    /**
     * Non-null while a chosen person's titles are awaited or shown. persoonPlek is that person's
     * index in the people row, or -1 when opened from the window, and is used to put the cursor
     * back on leaving.
     */
    private Personen.Persoon persoon;
    private int persoonPlek;

    /** Of de getoonde persoon vanuit het venster werd geopend. */
    private boolean uitVenster;

    /** De tegel die als laatste gekozen werd. */
    private View laatsteTegel;

    /** De toets die als laatste de cursor had. */
    private View laatsteToets;

    /** Telt zoekopdrachten; een antwoord op een oudere opdracht wordt genegeerd. */
    private long opdracht;

    /**
     * Looks up the views under the given root, builds the key grid and the five rows once, and
     * hooks the vertical scroll so tiles moved into view get filled.
     */
    public Zoekscherm(View wortel, Kant kant) {
        this.wortel = wortel;
        this.context = wortel.getContext();
        this.kant = kant;
        termVeld = wortel.findViewById(R.id.zoek_term);
        melding = wortel.findViewById(R.id.zoek_melding);
        rijenVlak = wortel.findViewById(R.id.zoek_rijen);
        breedVlak = wortel.findViewById(R.id.zoek_breed);
        uitslagVlak = wortel.findViewById(R.id.zoek_uitslag);
        uitslagSchuif = wortel.findViewById(R.id.zoek_uitslag_schuif);
        klok = new SimpleDateFormat("HH:mm", Taal.getoond(context));
        posterPx = context.getResources().getDimensionPixelSize(R.dimen.speler_tegel_poster);
        logoPx = context.getResources().getDimensionPixelSize(R.dimen.zoek_zender_vlak);
        // Face photos use the same pixel size as channel logos.
        gezichtPx = logoPx;

        hint = wortel.findViewById(R.id.zoek_hint);
        Toetsen.zet(hint, R.string.zoek_hint);

        // bouwToetsen also makes the first grid key the initial laatsteToets, so focus requests
        // have a target before the user moves.
        bouwToetsen();
        bouwRijen();

        // Tegels die in beeld schuiven krijgen pas dan hun inhoud.
        uitslagSchuif.setOnScrollChangeListener((v, x, y, ox, oy) -> vulWatErStaat());
    }

    /**
     * Runs the pending fillers of every row for the tiles now visible; it is called on scroll and
     * posted after each redraw.
     */
    private void vulWatErStaat() {
        for (Rij rij : rijen) {
            rij.vulZichtbare();
        }
    }

    /**
     * Only VISIBLE counts as open: after schuil (INVISIBLE) or weg (GONE) this is false.
     */
    public boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    /** Opent het zoekscherm voor alle rubrieken. */
    public void toon() {
        open(-1);
    }

    /** Opent het zoekscherm beperkt tot films of series. */
    public void toonAlleen(int rubriek) {
        // Any other rubric, including ZENDERS or GIDS, falls back to searching everything.
        open(rubriek == FILMS || rubriek == SERIES ? rubriek : -1);
    }

    /** Opent het zoekscherm meteen op de titels van deze persoon. */
    public void toonPersoonUitVenster(Personen.Persoon wie) {
        // Computed before open can run, because open discards the earlier result; it decides
        // whether that result stays on screen behind the person.
        boolean metUitslag = staatOpen() && uitslag != null;

        // Onthoud op welke tegel de cursor stond, om daar later naar terug te keren.
        terugRij = -1;
        terugPlek = -1;
        // A view has one parent, so at most one row matches; the loop only runs when there is a
        // result and a remembered tile.
        for (int i = 0; metUitslag && laatsteTegel != null && i < rijen.size(); i++) {
            int plek = rijen.get(i).tegels.indexOfChild(laatsteTegel);
            if (plek >= 0) {
                terugRij = i;
                terugPlek = plek;
            }
        }

        // An already open screen keeps its term, result and rubric limit; only a closed one is
        // reset.
        if (!staatOpen()) {
            open(-1);
        }
        wortel.setVisibility(View.VISIBLE);
        uitVenster = true;
        // A plek of -1 tells verlaatPersoon that there is no people-row tile to return to.
        kiesPersoon(wie, -1);

        // Without an earlier result the rows are emptied, and the message names the person while
        // their titles load.
        if (!metUitslag) {
            leegRijen();
            toonMelding(context.getString(R.string.zoek_persoon_wacht, wie.naam));
            Toetsen.zet(hint, R.string.zoek_hint_gezicht);
        }
        if (laatsteTegel != null && laatsteTegel.isAttachedToWindow()) {
            laatsteTegel.requestFocus();
        } else if (laatsteToets != null) {
            laatsteToets.requestFocus();
        }
    }

    /**
     * True while a person is chosen. It also stays true after a failed lookup from the window,
     * where toonPersoon clears persoon but leaves uitVenster set.
     */
    public boolean inPersoonstand() {
        return staatOpen() && (persoon != null || uitVenster);
    }

    /**
     * Resets the screen for a fresh search in the given rubric (-1 for all): row order, person
     * mode, stored result and term. Incrementing opdracht and removing the pending zoekOpdracht
     * keep any answer or delayed search from a previous session off the new screen.
     */
    private void open(int rubriek) {
        uitVenster = false;
        alleen = rubriek;
        zetVolgorde(rubriek);
        zonderPersoon();
        uitslag = null;
        uitslagVan = -1;
        personenVan = -1;
        opdracht++;
        wortel.removeCallbacks(zoekOpdracht);
        term.setLength(0);
        tekenTerm();
        leegRijen();
        toonMelding(R.string.zoek_wacht);
        wortel.setVisibility(View.VISIBLE);
        if (laatsteToets != null) {
            laatsteToets.requestFocus();
        }
    }

    /**
     * Closing bumps opdracht, so answers still running are ignored even if the screen is opened
     * again before they return.
     */
    public void weg() {
        opdracht++;
        wortel.removeCallbacks(zoekOpdracht);
        wortel.setVisibility(View.GONE);
    }

    /** Verbergt het scherm zonder de toestand te wissen. */
    public void schuil() {
        // Unlike weg, this leaves opdracht alone. A search answer arriving while the screen is
        // hidden still fails the staatOpen check in zoekOpdracht and is dropped.
        wortel.setVisibility(View.INVISIBLE);
    }

    /** Toont het scherm weer, met de cursor waar hij stond. */
    public void weerTonen() {
        wortel.setVisibility(View.VISIBLE);
        // The tile is only focused if it is still in the window; a tile removed by a redraw falls
        // back to the last key.
        if (laatsteTegel != null && laatsteTegel.isAttachedToWindow()) {
            laatsteTegel.requestFocus();
        } else if (laatsteToets != null) {
            laatsteToets.requestFocus();
        }
    }

    /** Gaat één stap terug: uit een persoon, uit de uitslag naar de toetsen, en anders dicht. */
    public boolean terug() {
        // Precedence is: a person opened from the window, then a person chosen here, then focus
        // inside the result rows, and finally closing through kant.naSluiten. The method returns
        // false only when the screen is not open.
        if (!staatOpen()) {
            return false;
        }
        if (uitVenster) {
            // Overgangen decides from the current world whether back from the face view returns to
            // the film window or only to the result.
            if ("filmvenster".equals(Overgangen.naar("zoekscherm.gezicht", kant.wereld()))) {
                verlaatNaarHetVenster();
            } else {
                verlaatPersoon();
            }
            return true;
        }
        if (persoon != null) {
            // If back from the person view does not lead to the result, control falls through to
            // the focus and close steps below.
            if ("zoekscherm.uitslag".equals(Overgangen.naar("zoekscherm.persoon", kant.wereld()))) {
                verlaatPersoon();
                return true;
            }
        }
        // Focus in a result row first jumps back to the key grid, so a second back closes the
        // screen.
        if (uitslagVlak.findFocus() != null && laatsteToets != null) {
            laatsteToets.requestFocus();
            return true;
        }
        kant.naSluiten();
        return true;
    }

    /** Verwerkt een toets van een toetsenbord; pijlen, Enter en de middenknop gaan door. */
    public boolean toets(int code) {
        if (!staatOpen()) {
            return false;
        }
        // Space and both delete keys edit the term directly.
        switch (code) {
            case KeyEvent.KEYCODE_SPACE:
                typ(' ');
                return true;
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_FORWARD_DEL:
                wis();
                return true;
            default:
                break;
        }
        switch (code) {
            // Returning false leaves arrow and confirm keys to normal focus navigation and to the
            // click handlers of keys and tiles.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return false;
            default:
                break;
        }
        // KEYCODE_A to KEYCODE_Z are consecutive, so the offset picks the lower-case letter:
        // KEYCODE_C gives 'a' + 2 = 'c'.
        if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) {
            typ((char) ('a' + (code - KeyEvent.KEYCODE_A)));
            return true;
        }
        // Digits are mapped the same way from KEYCODE_0.
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            typ((char) ('0' + (code - KeyEvent.KEYCODE_0)));
        }
        // Alle overige toetsen worden opgeslokt.
        return true;
    }

    // --------------------------------------------------------------------------------------
    // Het toetsenraster
    // --------------------------------------------------------------------------------------

    private void bouwToetsen() {
        // Space spans four normal keys and delete two; only delete is flagged for the long-press
        // clear.
        LayoutInflater inflater = LayoutInflater.from(context);
        breedVlak.addView(breedToets(inflater, R.string.zoek_toets_spatie, 4, () -> typ(' '), false));
        breedVlak.addView(breedToets(inflater, R.string.zoek_toets_wis, 2, this::wis, true));

        // Elke regel uit de resource wordt een rij toetsen.
        for (String regel : context.getResources().getStringArray(R.array.speler_zoek_raster)) {
            LinearLayout rij = new LinearLayout(context);
            rij.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < regel.length(); i++) {
                final char teken = regel.charAt(i);
                TextView toets = (TextView) inflater.inflate(R.layout.speler_zoektoets, rij, false);
                toets.setText(String.valueOf(teken));
                toets.setForeground(Vormen.knop(context));
                onthoudDeCursor(toets);
                toets.setOnClickListener(v -> typ(teken));
                rij.addView(toets);
                // The very first key built becomes the initial cursor target.
                if (laatsteToets == null) {
                    laatsteToets = toets;
                }
            }
            rijenVlak.addView(rij);
        }
    }

    /** Een toets die zo breed is als het gegeven aantal gewone toetsen. */
    private View breedToets(LayoutInflater inflater, int tekst, int breed,
            Runnable doe, boolean schoonmaak) {
        TextView toets = (TextView) inflater.inflate(R.layout.speler_zoektoets, breedVlak, false);
        int breedte = context.getResources().getDimensionPixelSize(R.dimen.zoek_toets);
        int marge = context.getResources().getDimensionPixelSize(R.dimen.zoek_toets_marge);
        LinearLayout.LayoutParams maat = (LinearLayout.LayoutParams) toets.getLayoutParams();
        // The wide key plus its own two margins then covers exactly breed normal keys with their
        // margins. With a key of 40 px, margins of 2 px and breed 4, the width is 4 × 44 − 4 = 172
        // px.
        maat.width = breed * (breedte + 2 * marge) - 2 * marge;
        // Weight 0 keeps the layout from stretching the computed width.
        maat.weight = 0;
        toets.setLayoutParams(maat);
        // schoonmaak marks the delete key: its label goes through Toetsen.zetOpEenToets instead of
        // plain text, and only it gets the long-press handler.
        if (schoonmaak) {
            Toetsen.zetOpEenToets(toets, tekst);
        } else {
            toets.setText(tekst);
        }
        toets.setForeground(Vormen.knop(context));
        onthoudDeCursor(toets);
        toets.setOnClickListener(v -> doe.run());
        if (schoonmaak) {
            // Lang indrukken wist de hele term.
            toets.setOnLongClickListener(v -> {
                term.setLength(0);
                // Going through termVeranderd means the empty term also cancels any pending search
                // and shows the waiting message.
                termVeranderd();
                return true;
            });
        }
        return toets;
    }

    /**
     * Every key records itself as laatsteToets when it gains focus; the many focus fallbacks in
     * this class depend on this.
     */
    private void onthoudDeCursor(View toets) {
        toets.setOnFocusChangeListener((v, focus) -> {
            if (focus) {
                laatsteToets = v;
            }
        });
    }

    private void typ(char teken) {
        if (teken == ' ' && term.length() == 0) {
            return; // een spatie voor je eerste letter zoekt op niets
        }
        term.append(teken);
        termVeranderd();
    }

    private void wis() {
        // Deleting from an empty term does nothing at all, so no search is re-triggered.
        if (term.length() == 0) {
            return;
        }
        term.setLength(term.length() - 1);
        termVeranderd();
    }

    /**
     * Central reaction to any change of term: redraw it, cancel the waiting search, leave person
     * mode, and then either show the waiting message or schedule zoekOpdracht after RUST_MS. Each
     * keystroke removes and reposts the runnable, so a search starts only after a 300 ms pause.
     */
    private void termVeranderd() {
        tekenTerm();
        wortel.removeCallbacks(zoekOpdracht);
        // Een nieuwe term verlaat de persoonstand.
        if (persoon != null || uitVenster) {
            zonderPersoon();
            uitVenster = false;
            leegRijen();
            melding.setVisibility(View.GONE);
        }
        // Te kort om te zoeken.
        if (term.toString().trim().length() < VANAF) {
            // Length is measured after trimming, so "ab " counts as 2 and does not search. Bumping
            // opdracht discards answers for a longer term that are still on their way.
            opdracht++;
            leegRijen();
            toonMelding(R.string.zoek_wacht);
            return;
        }
        wortel.postDelayed(zoekOpdracht, RUST_MS);
    }

    /**
     * Runs on the UI thread after the pause. It snapshots the term, the rubric and a fresh request
     * number, then starts two threads whose answers are posted back and applied only if opdracht
     * still equals that number and the screen is visible.
     */
    private final Runnable zoekOpdracht = new Runnable() {
        @Override
        public void run() {
            final String wat = term.toString();
            // Pre-increment gives this search its own number; any later action that increments
            // opdracht makes both answers stale.
            final long dit = ++opdracht;
            final int bereik = alleen;

            new Thread(() -> {
                long tijd = System.currentTimeMillis();
                final Uitslag gevonden = kant.zoek(wat, bereik);
                final long duur = System.currentTimeMillis() - tijd;
                wortel.post(() -> {
                    if (dit != opdracht || !staatOpen()) {
                        return;
                    }
                    // Records the term this result belongs to, so verlaatPersoon and
                    // verlaatNaarHetVenster can tell whether the term changed since.
                    uitslagTerm = wat;
                    toonUitslag(gevonden, duur, dit);
                });
            }, "zoeken").start();

            new Thread(() -> {
                long tijd = System.currentTimeMillis();
                final List<Personen.Persoon> wie = kant.personen(wat);
                final long duur = System.currentTimeMillis() - tijd;
                wortel.post(() -> {
                    if (dit != opdracht || !staatOpen()) {
                        return;
                    }
                    // The two answers can arrive in either order; toonPersonen and tekenUitslag
                    // together make sure people appear whichever answer comes second.
                    toonPersonen(wie, duur, dit);
                });
            }, "personen").start();
        }
    };

    private void tekenTerm() {
        // With an empty term and a rubric limit, the field shows which rubric is searched, in the
        // soft text colour, instead of the term.
        if (term.length() == 0 && alleen >= 0) {
            termVeld.setText(alleen == FILMS ? R.string.zoek_in_films : R.string.zoek_in_series);
            termVeld.setTextColor(context.getColor(R.color.tekst_zacht));
            return;
        }
        termVeld.setText(context.getString(R.string.zoek_term_regel, term.toString()));
        termVeld.setTextColor(context.getColor(R.color.tekst));
    }

    // --------------------------------------------------------------------------------------
    // De rijen
    // --------------------------------------------------------------------------------------

    private void bouwRijen() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Rows are added to uitslagVlak here, but zetVolgorde removes and re-adds them on every
        // open.
        for (int kop : KOPPEN) {
            View vorm = inflater.inflate(R.layout.speler_zoekrij, uitslagVlak, false);
            uitslagVlak.addView(vorm);
            rijen.add(new Rij(vorm, kop));
        }
    }

    /** Zet de gekozen rubriek bovenaan, de rest in de gewone volgorde. */
    private void zetVolgorde(int alleen) {
        // Only the display order changes; rijen keeps its index order, so ZENDERS to GIDS still
        // address the same rows. With alleen = SERIES the order is series, channels, films,
        // people, guide.
        uitslagVlak.removeAllViews();
        if (alleen >= 0 && alleen < rijen.size()) {
            uitslagVlak.addView(rijen.get(alleen).wortel);
        }
        for (int i = 0; i < rijen.size(); i++) {
            if (i != alleen) {
                uitslagVlak.addView(rijen.get(i).wortel);
            }
        }
    }

    private void leegRijen() {
        // Removing tiles can move focus onto a key whose listener would overwrite laatsteToets, so
        // the value is saved first and restored afterwards.
        View toets = laatsteToets;
        for (Rij rij : rijen) {
            rij.leeg();
        }
        // De rijen zijn weg maar de toetsen niet: hier was je laatste plek.
        laatsteToets = toets;
    }

    private void toonMelding(int tekst) {
        toonMelding(context.getString(tekst));
    }

    private void toonMelding(String tekst) {
        melding.setText(tekst);
        melding.setVisibility(View.VISIBLE);
    }

    private void toonUitslag(Uitslag gevonden, long duur, long van) {
        uitslag = gevonden;
        // uitslagVan lets toonPersonen see that the matching result is already on screen.
        uitslagVan = van;
        tekenUitslag();
        // Alleen tijd en aantallen, nooit de term.
        Log.i("player", "zoekscherm: " + term.length() + " tekens gaf " + gevonden.zenders.size()
                + " zenders, " + gevonden.films.size() + " films, " + gevonden.series.size()
                + " series en " + gevonden.gids.size() + " programma's in " + duur + " ms");
    }

    /** De personen worden pas getoond als de uitslag van dezelfde opdracht er ook is. */
    private void toonPersonen(List<Personen.Persoon> gevonden, long duur, long van) {
        // A null answer is kept as an empty list so later code can call isEmpty and size directly;
        // the log still tells null apart.
        personen = gevonden == null ? new ArrayList<>() : gevonden;
        personenVan = van;
        // People are drawn now only if the result of the same request is already shown and no
        // person is chosen; otherwise tekenUitslag draws them later.
        if (uitslagVan == van && persoon == null) {
            vulPersonen();
            werkMeldingBij();
        }
        // Alleen tijd en aantal, nooit de namen.
        Log.i("player", "zoekscherm: " + (gevonden == null ? "geen personen te vragen"
                : gevonden.size() + " personen") + " in " + duur + " ms");
    }

    /**
     * Rebuilds every row from uitslag in row order, each capped by vulRij, so 30 films show as 12.
     * Focus goes to the last key only when nothing in the screen has it, and the fillers are
     * posted to run for the tiles in view.
     */
    private void tekenUitslag() {
        leegRijen();
        for (Zender zender : uitslag.zenders) {
            vulRij(ZENDERS, zenderTegel(zender));
        }
        for (Tegel film : uitslag.films) {
            vulRij(FILMS, posterTegel(film));
        }
        for (Tegel serie : uitslag.series) {
            vulRij(SERIES, posterTegel(serie));
        }
        for (Programma gids : uitslag.gids) {
            vulRij(GIDS, gidsTegel(gids));
        }
        // Kwamen de personen voor deze opdracht al eerder binnen, dan staan ze nu ook.
        if (personenVan == uitslagVan) {
            vulPersonen();
        }
        werkMeldingBij();
        if (wortel.findFocus() == null && laatsteToets != null) {
            laatsteToets.requestFocus();
        }
        wortel.post(this::vulWatErStaat);
    }

    private void werkMeldingBij() {
        // klaar means both answers of the shown request have arrived.
        boolean klaar = personenVan == uitslagVan;
        // Example: with an empty result and people still pending, the message is hidden; once
        // people arrive empty, "nothing found" shows. A non-empty result or any found person hides
        // it.
        if (uitslag != null && uitslag.leeg() && (!klaar || personen.isEmpty())) {
            // "Niets gevonden" pas als ook de personen binnen zijn.
            if (klaar) {
                toonMelding(R.string.zoek_niets);
            } else {
                melding.setVisibility(View.GONE);
            }
            return;
        }
        melding.setVisibility(View.GONE);
    }

    // --------------------------------------------------------------------------------------
    // Mensen zoeken
    // --------------------------------------------------------------------------------------

    private void vulPersonen() {
        // Clears only the people row, so it can be redrawn when people arrive after the other
        // rows.
        rijen.get(PERSONEN).leeg();
        for (int i = 0; i < personen.size(); i++) {
            // Index i becomes persoonPlek, which is used to focus this tile again when leaving the
            // person.
            vulRij(PERSONEN, persoonTegel(personen.get(i), i));
        }
    }

    private Bouw persoonTegel(final Personen.Persoon wie, final int plek) {
        View vorm = LayoutInflater.from(context)
                .inflate(R.layout.speler_zoekpersoon, rijen.get(PERSONEN).tegels, false);
        ruimteErachter(vorm);
        // A person chosen inside the screen is never treated as coming from the window.
        maakKiesbaar(vorm, () -> {
            uitVenster = false;
            kiesPersoon(wie, plek);
        });

        vorm.findViewById(R.id.zoekpersoon_vlak).setClipToOutline(true);
        TextView letters = vorm.findViewById(R.id.zoekpersoon_letters);
        // The initials view is passed to Logos.toon together with the photo view.
        letters.setText(Infotekst.initialen(wie.naam));
        TextView naamTekst = vorm.findViewById(R.id.zoekpersoon_naam);
        naamTekst.setText(wie.naam);
        Logos.toon(vorm.findViewById(R.id.zoekpersoon_foto), letters, wie.foto, gezichtPx);
        return new Bouw(vorm, null);
    }

    /**
     * Enters person mode and starts the lookup on a thread. The new request number and the check
     * persoon != wie drop the answer if another search, another person or leaving the person came
     * in between.
     */
    private void kiesPersoon(final Personen.Persoon wie, int plek) {
        persoon = wie;
        persoonPlek = plek;
        wortel.removeCallbacks(zoekOpdracht); // een nog wachtende zoekopdracht gaat niet meer door
        final long dit = ++opdracht;
        // The waiting text goes into the header of the row holding the last chosen tile; without
        // such a tile in any row, it goes to the people row.
        wachtRij = rijMetCursor();
        rijen.get(wachtRij).kop.setText(context.getString(R.string.zoek_persoon_wacht, wie.naam));
        Toetsen.zet(hint, R.string.zoek_hint_persoon);

        new Thread(() -> {
            long tijd = System.currentTimeMillis();
            final Uitslag gevonden = kant.vanPersoon(wie, uitVenster);
            final long duur = System.currentTimeMillis() - tijd;
            wortel.post(() -> {
                if (dit != opdracht || persoon != wie) {
                    return;
                }
                toonPersoon(gevonden, duur);
            });
        }, "persoon").start();
    }

    private void toonPersoon(Uitslag gevonden, long duur) {
        // A null answer ends the person lookup with the "missing" message.
        if (gevonden == null) {
            // Vanuit het venster zonder eerdere uitslag: alleen een melding.
            if (uitVenster && uitslag == null) {
                toonMelding(context.getString(R.string.zoek_persoon_mis, persoon.naam));
                // uitVenster stays set, so inPersoonstand remains true and terug still goes back
                // to the window.
                persoon = null;
                return;
            }
            // Otherwise the message replaces the waiting header, and the rows already shown stay
            // as they were.
            rijen.get(wachtRij).kop.setText(context.getString(R.string.zoek_persoon_mis, persoon.naam));
            persoon = null;
            uitVenster = false;
            Toetsen.zet(hint, hintGewoon());
            return;
        }
        Uitslag uit = gevonden;

        // Taken before leegRijen, since removing the rows can drop focus.
        boolean hadFocus = wortel.findFocus() != null;
        leegRijen();
        rijen.get(FILMS).kop.setText(context.getString(R.string.zoek_kop_films_met, persoon.naam));
        rijen.get(SERIES).kop.setText(context.getString(R.string.zoek_kop_series_met, persoon.naam));
        // Vanuit het venster geldt de beperking tot een rubriek niet.
        int bereik = uitVenster ? -1 : alleen;
        // A limit to series empties the film list and vice versa; what remains is capped at
        // PER_PERSOON because persoon is set.
        List<Tegel> films = bereik == SERIES ? new ArrayList<>() : uit.films;
        List<Tegel> series = bereik == FILMS ? new ArrayList<>() : uit.series;
        for (Tegel film : films) {
            vulRij(FILMS, posterTegel(film));
        }
        for (Tegel serie : series) {
            vulRij(SERIES, posterTegel(serie));
        }
        if (films.isEmpty() && series.isEmpty()) {
            // The message names the person and, under a limit, the rubric that came up empty.
            toonMelding(context.getString(
                    bereik == FILMS ? R.string.zoek_persoon_niets_films
                            : bereik == SERIES ? R.string.zoek_persoon_niets_series
                            : R.string.zoek_persoon_niets, persoon.naam));
        } else {
            melding.setVisibility(View.GONE);
        }

        // Scrolls back to the top so the first row is in view.
        uitslagSchuif.scrollTo(0, 0);
        View eerste = eersteTegel();
        // Without focus in the screen, laatsteTegel is dropped so that a later weerTonen lands on
        // the last key rather than on a removed tile.
        if (!hadFocus) {
            laatsteTegel = null;
        } else if (eerste != null) {
            eerste.requestFocus();
        } else if (laatsteToets != null) {
            laatsteToets.requestFocus();
        }

        Log.i("player", "zoekscherm: een persoon gaf " + films.size() + " films en "
                + series.size() + " series in " + duur + " ms");
        wortel.post(this::vulWatErStaat);
    }

    /** Uit de persoonstand terug naar de uitslag, of opnieuw zoeken als de term sindsdien veranderde. */
    private void verlaatPersoon() {
        final int plek = persoonPlek;
        // Bumping opdracht discards a person answer that is still running.
        opdracht++;
        zonderPersoon();
        uitVenster = false;
        // If the term changed during person mode, the stored result is stale and a new search goes
        // through termVeranderd. persoon and uitVenster are already cleared at that point, so
        // termVeranderd skips its own person branch.
        if (uitslag != null && !uitslagTerm.equals(term.toString())) {
            leegRijen();
            melding.setVisibility(View.GONE);
            termVeranderd();
            if (laatsteToets != null) {
                laatsteToets.requestFocus();
            }
            return;
        }
        if (uitslag == null) {
            leegRijen();
            toonMelding(R.string.zoek_wacht);
        } else {
            tekenUitslag();
        }
        LinearLayout tegels = rijen.get(PERSONEN).tegels;
        // plek is -1 for a person opened from the window, and the bounds check also covers a
        // changed people row; both cases fall back to the last key.
        if (plek >= 0 && plek < tegels.getChildCount()) {
            tegels.getChildAt(plek).requestFocus();
        } else if (laatsteToets != null) {
            laatsteToets.requestFocus();
        }
    }

    /** Uit de persoonstand terug naar het venster, met de uitslag klaar voor de volgende keer. */
    private void verlaatNaarHetVenster() {
        // Prepares the screen for weerTonen before handing control back through kant.naSluiten.
        // When the result still matches the term it is redrawn, and laatsteTegel points to the
        // tile at the same row and position as before, because the redraw created new views.
        opdracht++;
        zonderPersoon();
        uitVenster = false;
        if (uitslag == null || !uitslagTerm.equals(term.toString())) {
            leegRijen();
            melding.setVisibility(View.GONE);
        } else {
            tekenUitslag();
            // terugPlek is never negative when terugRij is set, so only the upper bound needs
            // checking.
            if (terugRij >= 0 && terugPlek < rijen.get(terugRij).tegels.getChildCount()) {
                laatsteTegel = rijen.get(terugRij).tegels.getChildAt(terugPlek);
            }
        }
        terugRij = -1;
        terugPlek = -1;
        kant.naSluiten();
    }

    /** De rij waarin de laatst gekozen tegel staat, anders de personenrij. */
    private int rijMetCursor() {
        // The loop runs only when a tile was chosen; a tile no longer in any row, for example
        // after a redraw, gives PERSONEN.
        for (int i = 0; laatsteTegel != null && i < rijen.size(); i++) {
            if (rijen.get(i).tegels.indexOfChild(laatsteTegel) >= 0) {
                return i;
            }
        }
        return PERSONEN;
    }

    private void zonderPersoon() {
        persoon = null;
        for (Rij rij : rijen) {
            // Restoring each normal header undoes both the waiting header and the per-person film
            // and series headers.
            rij.kop.setText(rij.gewoon);
        }
        Toetsen.zet(hint, hintGewoon());
    }

    private int hintGewoon() {
        // When Overgangen routes back from the key grid to the film window, the person hint is
        // used instead of the plain one.
        return "filmvenster".equals(Overgangen.naar("zoekscherm.toetsenraster", kant.wereld()))
                ? R.string.zoek_hint_persoon : R.string.zoek_hint;
    }

    /** De eerste tegel in de bovenste rij die tegels heeft. */
    private View eersteTegel() {
        // Walks uitslagVlak in display order, so after zetVolgorde the chosen rubric's row is
        // checked first.
        for (int i = 0; i < uitslagVlak.getChildCount(); i++) {
            for (Rij rij : rijen) {
                if (rij.wortel == uitslagVlak.getChildAt(i) && rij.tegels.getChildCount() > 0) {
                    return rij.tegels.getChildAt(0);
                }
            }
        }
        return null;
    }

    private void vulRij(int rubriek, Bouw bouw) {
        Rij rij = rijen.get(rubriek);
        // Films and series are capped at 40 while a person is chosen, and every other row at 12;
        // tiles past the cap are built but not added.
        int grens = persoon != null && (rubriek == FILMS || rubriek == SERIES)
                ? PER_PERSOON
                : PER_RIJ;
        if (rij.tegels.getChildCount() >= grens) {
            return;
        }
        rij.zet(bouw.view, bouw.vuller);
    }

    /**
     * Only poster tiles get a filler, so Tegelpaneel.vulTegel sets their content when they are
     * first visible; the other tile kinds fill themselves at once.
     */
    private Bouw posterTegel(final Tegel tegel) {
        View vorm = LayoutInflater.from(context)
                .inflate(R.layout.speler_tegel, rijen.get(FILMS).tegels, false);
        // Fixed width from resources, height from content, plus the usual gap after the tile.
        LinearLayout.LayoutParams maat = new LinearLayout.LayoutParams(
                maatVan(R.dimen.speler_tegel_breedte), LinearLayout.LayoutParams.WRAP_CONTENT);
        maat.setMarginEnd(maatVan(R.dimen.speler_tegel_ruimte));
        vorm.setLayoutParams(maat);
        maakKiesbaar(vorm, () -> kant.naTegel(tegel));
        return new Bouw(vorm, () -> Tegelpaneel.vulTegel(vorm, tegel, posterPx));
    }

    private Bouw zenderTegel(final Zender zender) {
        View vorm = LayoutInflater.from(context)
                .inflate(R.layout.speler_zoekzender, rijen.get(ZENDERS).tegels, false);
        ruimteErachter(vorm);
        maakKiesbaar(vorm, () -> kant.naZender(zender));

        TextView plaatshouder = vorm.findViewById(R.id.zoekzender_plaatshouder);
        ImageView beeld = vorm.findViewById(R.id.zoekzender_logo);
        // Index 0 is the name, used for both the placeholder and the label, and index 1 is the
        // badge.
        String[] naamEnMerkje = kant.naamEnMerkje(zender);
        TextView kwaliteit = vorm.findViewById(R.id.zoekzender_kwaliteit);
        plaatshouder.setText(naamEnMerkje[0]);
        ((TextView) vorm.findViewById(R.id.zoekzender_naam)).setText(naamEnMerkje[0]);
        // Het merkje verschijnt alleen als er een is.
        kwaliteit.setText(naamEnMerkje[1]);
        kwaliteit.setVisibility(naamEnMerkje[1].isEmpty() ? View.GONE : View.VISIBLE);
        Logos.toon(beeld, plaatshouder, zender.logo, logoPx);
        return new Bouw(vorm, null);
    }

    private Bouw gidsTegel(final Programma programma) {
        View vorm = LayoutInflater.from(context)
                .inflate(R.layout.speler_zoekgids, rijen.get(GIDS).tegels, false);
        ruimteErachter(vorm);
        // Choosing a guide tile passes both the channel and the broadcast on.
        maakKiesbaar(vorm, () -> kant.naProgramma(programma.zender, programma.uitzending));

        ((TextView) vorm.findViewById(R.id.zoekgids_titel)).setText(programma.uitzending.titel);
        // Begintijd en zendernaam onder de titel.
        ((TextView) vorm.findViewById(R.id.zoekgids_onder)).setText(
                context.getString(R.string.zoek_gids_regel,
                        klok.format(programma.uitzending.start),
                        kant.naamEnMerkje(programma.zender)[0]));
        return new Bouw(vorm, null);
    }

    private int maatVan(int resource) {
        return context.getResources().getDimensionPixelSize(resource);
    }

    private void ruimteErachter(View vorm) {
        // The cast relies on the tile having been inflated against a LinearLayout parent, which
        // gives LinearLayout.LayoutParams.
        LinearLayout.LayoutParams maat = (LinearLayout.LayoutParams) vorm.getLayoutParams();
        maat.setMarginEnd(maatVan(R.dimen.speler_tegel_ruimte));
        vorm.setLayoutParams(maat);
    }

    private void maakKiesbaar(final View vorm, final Runnable doe) {
        // Makes a tile focusable and clickable, draws the cursor as foreground, mirrors focus in
        // the selected state, and records the tile as laatsteTegel before running its action.
        vorm.setFocusable(true);
        vorm.setClickable(true);
        vorm.setForeground(Vormen.cursor(context));
        vorm.setOnFocusChangeListener((v, focus) -> v.setSelected(focus));
        vorm.setOnClickListener(v -> {
            laatsteTegel = v;
            doe.run();
        });
    }

    /** Een tegel met zijn vuller, die pas draait als de tegel in beeld komt. */
    private static final class Bouw {
        private final View view;
        /**
         * Null for tiles that need no later filling.
         */
        private final Runnable vuller;

        private Bouw(View view, Runnable vuller) {
            this.view = view;
            this.vuller = vuller;
        }
    }

    /** Eén rij met een kop en horizontaal schuivende tegels; verborgen zolang hij leeg is. */
    private final class Rij {
        private final View wortel;
        private final HorizontalScrollView schuif;
        private final LinearLayout tegels;
        private final TextView kop;
        /**
         * Header resource that zonderPersoon restores.
         */
        private final int gewoon;
        /**
         * Parallel to the children of tegels: entry i fills child i and is set to null once it has
         * run.
         */
        private final List<Runnable> vullers = new ArrayList<>();

        private Rij(View wortel, int koptekst) {
            this.wortel = wortel;
            schuif = wortel.findViewById(R.id.zoekrij_schuif);
            tegels = wortel.findViewById(R.id.zoekrij_tegels);
            kop = wortel.findViewById(R.id.zoekrij_kop);
            gewoon = koptekst;
            kop.setText(koptekst);
            // Horizontal scrolling within the row also fills newly visible tiles.
            schuif.setOnScrollChangeListener((v, x, y, ox, oy) -> vulZichtbare());
        }

        private void leeg() {
            // Scrolling back and hiding the row keeps an old scroll position from carrying over to
            // the next result.
            tegels.removeAllViews();
            vullers.clear();
            schuif.scrollTo(0, 0);
            wortel.setVisibility(View.GONE);
        }

        private void zet(View vorm, Runnable vuller) {
            tegels.addView(vorm);
            vullers.add(vuller);
            wortel.setVisibility(View.VISIBLE);
        }

        /** Vult de tegels die in beeld zijn, elk maar één keer. */
        private void vulZichtbare() {
            Rect stuk = new Rect();
            for (int i = 0; i < vullers.size() && i < tegels.getChildCount(); i++) {
                Runnable vul = vullers.get(i);
                if (vul == null) {
                    continue;
                }
                // getLocalVisibleRect is true when any part of the tile is visible; nulling the
                // entry after running it keeps later scrolls from filling the tile again.
                if (tegels.getChildAt(i).getLocalVisibleRect(stuk)) {
                    vul.run();
                    vullers.set(i, null);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------
    // Uitslag en koppeling
    // --------------------------------------------------------------------------------------

    public static final class Uitslag {
        /**
         * One list per result row except people, which come separately through Kant.personen.
         */
        public final List<Zender> zenders;
        public final List<Tegel> films;
        public final List<Tegel> series;
        public final List<Programma> gids;

        public Uitslag(List<Zender> zenders, List<Tegel> films, List<Tegel> series, List<Programma> gids) {
            this.zenders = zenders;
            this.films = films;
            this.series = series;
            this.gids = gids;
        }

        /**
         * Empty only when all four lists are empty. People are not counted, which is why
         * werkMeldingBij also looks at personen.
         */
        boolean leeg() {
            return zenders.isEmpty() && films.isEmpty() && series.isEmpty() && gids.isEmpty();
        }
    }

    /** Wat het zoekscherm van zijn omgeving vraagt. */
    public interface Kant {
        /**
         * zoek, personen and vanPersoon are called on background threads; alleen is a row index or
         * -1.
         */
        Uitslag zoek(String wat, int alleen);

        List<Personen.Persoon> personen(String wat);

        /**
         * The flag tells whether the person was opened from the window.
         */
        Uitslag vanPersoon(Personen.Persoon wie, boolean uitVenster);

        Overgangen.Wereld wereld();

        /**
         * Called from tile clicks.
         */
        void naTegel(Tegel tegel);

        void naZender(Zender zender);

        void naProgramma(Zender zender, Gids.Uitzending programma);

        /**
         * Read as the name at index 0 and the badge at index 1; an empty badge is hidden.
         */
        String[] naamEnMerkje(Zender zender);

        void naSluiten();
    }

    /** Een uitzending uit de tv-gids met de zender waarop hij loopt. */
    public static final class Programma {
        public final Zender zender;
        public final Gids.Uitzending uitzending;

        public Programma(Zender zender, Gids.Uitzending uitzending) {
            this.zender = zender;
            this.uitzending = uitzending;
        }
    }
}
