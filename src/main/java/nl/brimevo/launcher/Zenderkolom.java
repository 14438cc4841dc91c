package nl.brimevo.launcher;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.brimevo.launcher.Gids.Uitzending;

/**
 * De hele gids van <b>een</b> zender, <b>alle dagen</b> onder elkaar — per dag een dagregel,
 * daaronder de uitzendingen (tijd · titel). De dagregels zijn <b>niet-selecteerbaar</b>.
 *
 * <p>Eigen weergave ({@link #toon}/{@link #ververs}/{@link #vulAan}/{@link #weg}) en eigen besturing
 * ({@link #toets}: dag-sprongen met CH+/− of vastgehouden omhoog/omlaag, LEFT {@link Kant#naVerlaten verlaat});
 * een klik opent het programma via {@link Kant#naProgramma}.
 */
public class Zenderkolom {

    /** Koppeling naar de speler: herinneringen, openen van een programma en verlaten van de kolom. */
    public interface Kant {
        /** LEFT, of een lege gids: de kolom wordt verlaten. */
        void naVerlaten();

        /** Is {@code programma} (op {@code zender}) herinnerd — voor het herinner-merkje. */
        boolean herinnerd(Zender zender, Uitzending programma);

        /** Klik op een programma: de speler opent het. */
        void naProgramma(Zender zender, Uitzending programma);
    }

    private final View wortel;
    private final Context context;
    private final Kant kant;
    private final ListView tijdas;
    private final TextView geenGids;
    private final TextView kop;
    private final TextView dagen;
    private final TextView hint;
    private final SimpleDateFormat klok;

    /** Vaste breedte van de tijdkolom in een programmaregel. */
    private final int tijdBreedte;
    private final BaseAdapter adapter;

    /** De platte lijst die de tijdas tekent: per dag eerst een dag-regel, dan die dag zijn uitzendingen. */
    private final List<Regel> regels = new ArrayList<>();

    private Zender zender;
    private int archiefDagen = 0;
    /** Of CH+/− de dag-sprong doen; bepaalt welke dag-hint {@link #zetHint} toont
     *  ({@code kolom_hint_dagen} vs {@code kolom_hint_dagen_vast}). */
    private boolean chToetsen = false;
    /** Laatst getoonde hint (0 = nog niets) — {@link #zetHint} zet de tekst alleen als die verandert. */
    private int hintNu = 0;
    private Begin begin = Begin.LOPEND;
    /** De starttijd van het programma waarop de kolom bij {@link Begin#OP_PROGRAMMA} begint;
     *  {@link Long#MIN_VALUE} = geen. */
    private long beginStart = Long.MIN_VALUE;
    /** Starttijd van het programma dat bij het tonen geselecteerd werd. */
    private long startNaToon = Long.MIN_VALUE;
    /** Of de kolom de besturing heeft; zonder focus is hij alleen zichtbaar. */
    private boolean metFocus = true;
    /** Tijd van de laatste dag-sprong, om herhaalde sprongen te doseren. */
    private long laatsteSprong = 0;

    public Zenderkolom(View wortel, Kant kant) {
        this.wortel = wortel;
        this.context = wortel.getContext();
        this.kant = kant;
        this.tijdas = wortel.findViewById(R.id.kolom_tijdas);
        this.geenGids = wortel.findViewById(R.id.kolom_geen_gids);
        this.kop = wortel.findViewById(R.id.kolom_kop);
        this.dagen = wortel.findViewById(R.id.kolom_dagen);
        zetDagenPictogram();
        this.hint = wortel.findViewById(R.id.kolom_hint);
        this.klok = new SimpleDateFormat("HH:mm", Taal.getoond(context));
        this.tijdBreedte = context.getResources().getDimensionPixelSize(R.dimen.speler_gids_tijd_breedte);
        this.adapter = new ZenderrijenAdapter();

        tijdas.setAdapter(adapter);
        tijdas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                zetHint(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
                zetHint(-1);
            }
        });
        // Een klik opent het programma; een dag-regel is niet klikbaar.
        tijdas.setOnItemClickListener((p, v, pos, id) -> {
            // Bounds and day-row checks guard against a click on a day row or a stale position.
            if (pos >= 0 && pos < regels.size() && !regels.get(pos).isDag())
                kant.naProgramma(zender, regels.get(pos).uitzending);
        });
    }

    /**
     * Zet het aantal archiefdagen voor de getoonde zender. Stond de selectie bij {@link Begin#LAATST_TERUG}
     * nog op het lopende programma zonder archief, dan gaat ze naar de nieuwe beginregel.
     */
    public void zetArchief(Zender z, int aantal) {
        // Identity check: updates for another channel, or after weg (zender is null), are ignored.
        // An unchanged count does nothing.
        if (z == null || z != zender || aantal == archiefDagen) return;
        // Must be evaluated before archiefDagen is overwritten, since it tests the old value.
        // Equality with bijHetLopende means the selection never left the start row that was chosen
        // without an archive.
        boolean verplaats = begin == Begin.LAATST_TERUG && archiefDagen == 0 && staatOpen()
                && tijdas.getSelectedItemPosition() == bijHetLopende();
        archiefDagen = Math.max(0, aantal);
        zetKop();
        adapter.notifyDataSetChanged();
        if (verplaats) {
            View geselecteerd = tijdas.getSelectedView();
            int plek = beginPlek();
            // Keeps the selected row at the same vertical offset, so only the highlighted row
            // changes.
            tijdas.setSelectionFromTop(plek, geselecteerd != null ? geselecteerd.getTop() : 0);
        }
        zetHint(tijdas.getSelectedItemPosition());
        zetHint(tijdas.getSelectedItemPosition());
    }

    /** Kop en het aantal terugkijkbare dagen (verborgen zonder archief). */
    private void zetKop() {
        kop.setText(context.getString(R.string.kolom_kop));
        if (archiefDagen > 0) {
            dagen.setText(context.getResources().getQuantityString(R.plurals.kolom_dagen, archiefDagen, archiefDagen));
            dagen.setVisibility(View.VISIBLE);
        } else {
            dagen.setVisibility(View.GONE);
        }
    }

    /** Is de kolom zichtbaar? */
    public boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    /** De zender waar de kolom over gaat ({@code null} na {@link #weg}). */
    public Zender zender() {
        return zender;
    }

    /** Zelfde als {@link #toon(Zender, List, int, Begin)} zonder archief, beginnend bij het lopende. */
    public void toon(Zender z, List<Uitzending> gids) {
        toon(z, gids, 0, Begin.LOPEND);
    }

    /**
     * Toon {@code gids} van zender {@code z}, beginnend volgens {@code begin}; bij {@code archiefDagen} &gt; 0
     * zijn uitzendingen binnen zoveel dagen terugkijkbaar.
     */
    public void toon(Zender z, List<Uitzending> gids, int archiefDagen, Begin begin) {
        toon(z, gids, archiefDagen, begin, Long.MIN_VALUE, true);
    }

    /**
     * Toon {@code gids}, met daarbij {@code startPlan} (de starttijd voor {@link Begin#OP_PROGRAMMA}) en
     * {@code metFocus} ({@code false} = alleen zichtbaar, zonder {@code requestFocus}).
     */
    public void toon(Zender z, List<Uitzending> gids, int archiefDagen, Begin begin,
                     long startPlan, boolean metFocus) {
        this.zender = z; this.beginStart = startPlan; this.metFocus = metFocus;
        // INVISIBLE rather than GONE keeps the hint's space, so the layout does not shift when
        // focus moves.
        hint.setVisibility(metFocus ? View.VISIBLE : View.INVISIBLE);
        this.archiefDagen = Math.max(0, archiefDagen);
        this.begin = begin != null ? begin : Begin.LOPEND;
        zetKop();
        // Resetting hintNu forces zetHint to write the text even if the same resource was shown
        // before.
        hintNu = 0; zetHint(-1);
        bouw(gids);
        adapter.notifyDataSetChanged();

        // gids must not be null, since bouw has already iterated it. With an empty guide, the
        // column stays visible with the no-guide text while naVerlaten hands control back.
        boolean leeg = gids.isEmpty();
        tijdas.setVisibility(leeg ? View.GONE : View.VISIBLE);
        geenGids.setVisibility(leeg ? View.VISIBLE : View.GONE);
        geenGids.setText(context.getString(R.string.kolom_geen_gids));

        wortel.setVisibility(View.VISIBLE);
        if (leeg) {
            kant.naVerlaten();
            return;
        }
        int plek = beginPlek();
        tijdas.setSelection(plek);
        // Recorded so vulAan can tell whether the user has moved since toon.
        startNaToon = startVan(plek);
        if (metFocus) tijdas.requestFocus();
        // Na de lay-out nogmaals selecteren, nu op een derde van de hoogte (afgerond op hele regels).
        tijdas.post(() -> {
            int rh = regelhoogte();
            // Rounds a third of the list height down to whole rows so the selected row lines up
            // with the grid. For example, a height of 600 and a row height of 70 give 200 / 70 *
            // 70 = 140. Before any row is laid out, the row height is 0 and the raw third is used.
            int offset = (rh > 0 ? (tijdas.getHeight() / 3) / rh * rh : tijdas.getHeight() / 3);
            int p = beginPlek();
            startNaToon = startVan(p);
            tijdas.setSelectionFromTop(p, offset);
        });
    }

    /** Vervang de gids van de getoonde zender door een aangevulde lijst, met behoud van de selectie en haar positie. */
    public void vulAan(Zender z, List<Uitzending> gids) {
        if (z == null || z != zender || gids == null || gids.isEmpty() || !staatOpen()) return;
        int selectie = tijdas.getSelectedItemPosition();
        // The selection is remembered by start time, not by position, because rebuilding can
        // insert rows and shift every index.
        long vorigeStart = (selectie >= 0 && selectie < regels.size() && !regels.get(selectie).isDag()) ? regels.get(selectie).uitzending.start : Long.MIN_VALUE;
        View geselecteerd = tijdas.getSelectedView();
        int offset = (geselecteerd != null ? geselecteerd.getTop() : 0);
        bouw(gids);
        adapter.notifyDataSetChanged();
        // Staat de selectie nog op de beginregel van het tonen, dan alsnog naar het gevraagde programma
        // zodra dat geladen is.
        int plek = -1;
        // Jumps to the requested programme only if the selection still sits on the row chosen at
        // toon (the user has not moved) and the target was not reached yet. Setting startNaToon to
        // beginStart makes later refills skip this jump.
        if (begin == Begin.OP_PROGRAMMA && vorigeStart == startNaToon && startNaToon != beginStart) {
            int op = plekVanProgramma(regels, beginStart);
            if (op >= 0) { plek = op; startNaToon = beginStart; }
        }
        // Fallbacks run in order: the same programme as before, then the start row for the current
        // Begin.
        if (plek < 0) { plek = plekVanProgramma(regels, vorigeStart); }
        if (plek < 0) { plek = beginPlek(); }
        tijdas.setSelectionFromTop(plek, offset);
        zetHint(plek);
    }

    /** Sluit de kolom en vergeet de zender. */
    public void weg() {
        wortel.setVisibility(View.GONE);
        zender = null; metFocus = true;
    }

    /** Is de kolom open en heeft hij de besturing? */
    public boolean metFocus() {
        return staatOpen() && metFocus;
    }

    /** Geef de open kolom (weer) de besturing en toon de hint. */
    public void neemFocus() {
        if (!staatOpen()) return;
        metFocus = true; hint.setVisibility(View.VISIBLE); zetHint(tijdas.getSelectedItemPosition());
        tijdas.requestFocus();
    }

    private static final long DAG_MS = 86_400_000L;

    /** Hoe lang omhoog/omlaag vastgehouden moet zijn voordat het per dag springt. */
    static final long VASTHOUDEN_NA_MS = Vasthouden.Gebaar.GIDS_DAGSPRONG.drempelMs;

    /** Minimale tijd tussen twee dag-sprongen. */
    static final long DAG_PER_MS = Vasthouden.DAGSPRONG_HERHAAL_MS;

    /** Starttijd van de uitzending op {@code pos}, of {@link Long#MIN_VALUE}. */
    private long startVan(int pos) {
        return (pos >= 0 && pos < regels.size() && !regels.get(pos).isDag()) ? regels.get(pos).uitzending.start : Long.MIN_VALUE;
    }

    /** De plek van de uitzending met starttijd {@code start} in {@code regels}, of -1. */
    static int plekVanProgramma(List<Regel> regels, long start) {
        if (regels == null || start == Long.MIN_VALUE) return -1;
        for (int i = 0; i < regels.size(); i++)
            if (!regels.get(i).isDag() && regels.get(i).uitzending.start == start) return i;
        return -1;
    }

    /** Hoogte van één regel plus scheidlijn; 0 als er nog geen regels getekend zijn. */
    private int regelhoogte() {
        if (tijdas.getChildCount() == 0) return 0;
        return tijdas.getChildAt(0).getHeight() + tijdas.getDividerHeight();
    }

    /** De regel waarop de kolom begint, volgens {@link #begin}. */
    private int beginPlek() {
        // Order of preference: an exact start-time match, then the last catch-up programme (only
        // with an archive), then the current one.
        if (begin == Begin.OP_PROGRAMMA) {
            int op = plekVanProgramma(regels, beginStart);
            if (op >= 0) return op;
        }
        if ((begin == Begin.LAATST_TERUG || begin == Begin.OP_PROGRAMMA) && archiefDagen > 0) {
            // Parallel lists map an index among broadcasts back to a row position. For example,
            // rows [day, A, B, day, C] give plekken [1, 2, 4].
            List<Uitzending> uitzendingen = new ArrayList<>(regels.size());
            List<Integer> plekken = new ArrayList<>(regels.size());
            for (int i = 0; i < regels.size(); i++) {
                if (!regels.get(i).isDag()) { uitzendingen.add(regels.get(i).uitzending); plekken.add(i); }
            }
            int laatst = laatstTerugTeHalen(uitzendingen, archiefDagen, Gids.moment());
            if (laatst >= 0) return plekken.get(laatst);
        }
        return bijHetLopende();
    }

    /** De laatste terugkijkbare uitzending in {@code lijst}, of -1. */
    static int laatstTerugTeHalen(List<Uitzending> lijst, int archiefDagen, long moment) {
        if (lijst == null || archiefDagen <= 0) return -1;
        for (int i = lijst.size() - 1; i >= 0; i--)
            if (Archief.terugTeHalen(archiefDagen, lijst.get(i), moment)) return i;
        return -1;
    }

    /** Het lopende programma, anders het eerstvolgende, anders 0. */
    private int bijHetLopende() {
        long nu = Gids.moment();
        for (int i = 0; i < regels.size(); i++) {
            Regel r = regels.get(i);
            if (!r.isDag() && r.uitzending.loopt(nu)) return i;
        }
        for (int i = 0; i < regels.size(); i++) {
            Regel r = regels.get(i);
            if (!r.isDag() && r.uitzending.start > nu) return i;
        }
        // Row 0 is always a day row when regels is non-empty, so this fallback lands on a
        // non-selectable row.
        return 0;
    }

    /** Bouw de platte regel-lijst uit {@code gids}: een dag-regel bij elke dagwissel. */
    private void bouw(List<Uitzending> gids) {
        regels.clear();
        // No dagVan key equals Integer.MIN_VALUE, so the first broadcast always gets a day row in
        // front of it.
        int vorigeDag = Integer.MIN_VALUE;
        for (Uitzending u : gids) {
            int dag = dagVan(u.start);
            if (dag != vorigeDag) { regels.add(new Regel(dagnaam(u.start))); vorigeDag = dag; }
            regels.add(new Regel(u));
        }
    }

    /** Een stabiele dag-sleutel uit jaar en dag van het jaar. */
    private int dagVan(long ms) {
        Calendar kal = Calendar.getInstance();
        kal.setTimeInMillis(ms);
        // DAY_OF_YEAR is at most 366, so keys never collide across years. For example, year Y and
        // day 45 give Y*1000 + 45. Calendar.getInstance uses the default time zone.
        return kal.get(Calendar.YEAR) * 1000 + kal.get(Calendar.DAY_OF_YEAR);
    }

    /** “Vandaag”/“Gisteren”/“Morgen”, anders de ‘maandag 2 juni’-vorm. */
    private String dagnaam(long ms) {
        int dag = dagVan(ms);
        Calendar kal = Calendar.getInstance();
        kal.setTimeInMillis(Gids.moment());
        if (dag == dagVan(kal.getTimeInMillis()))  return context.getString(R.string.kolom_dag_vandaag);
        kal.add(Calendar.DAY_OF_YEAR, -1);
        if (dag == dagVan(kal.getTimeInMillis())) return context.getString(R.string.kolom_dag_gisteren);
        kal.add(Calendar.DAY_OF_YEAR, 2);
        if (dag == dagVan(kal.getTimeInMillis()))  return context.getString(R.string.kolom_dag_morgen);
        return new SimpleDateFormat("EEEE d MMMM", Taal.getoond(context)).format(ms);
    }

    /** Verwerk een toets voor de kolom. {@code true} = verwerkt. */
    public boolean toets(int keyCode) {
        return toets(keyCode, null);
    }

    /**
     * Verwerk een toets voor de kolom; alleen als die open is en de besturing heeft.
     * {@code true} = verwerkt.
     */
    public boolean toets(int keyCode, KeyEvent evt) {
        // Without focus the column is only visible, and all keys pass through.
        if (!staatOpen() || !metFocus) return false;
        // Vastgehouden omhoog/omlaag met archief: per dag springen, hooguit één sprong per DAG_PER_MS.
        if (evt != null && archiefDagen > 0 && evt.getRepeatCount() > 0
                && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            // Before the hold threshold, returns false so the list scrolls one row as usual. After
            // it, repeats are always consumed, even when throttled.
            if (!vastgehouden(evt.getDownTime(), evt.getEventTime())) return false;
            if (evt.getEventTime() - laatsteSprong >= DAG_PER_MS) {
                laatsteSprong = evt.getEventTime();
                springDag(keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            kant.naVerlaten();
            return true;
        }
        // CH+/− springen een dag vooruit/terug.
        if (keyCode != KeyEvent.KEYCODE_CHANNEL_UP && keyCode != KeyEvent.KEYCODE_CHANNEL_DOWN) return false;
        long nuMs = (evt != null) ? evt.getEventTime() : 0;
        // A first press always jumps; only auto-repeats are throttled. Without an event, the time
        // is 0.
        if (evt != null && evt.getRepeatCount() > 0 && !Vasthouden.magStap(laatsteSprong, nuMs, DAG_PER_MS)) return true;
        laatsteSprong = nuMs;
        // CH+ moves forward in time, like holding DPAD_DOWN.
        springDag(keyCode == KeyEvent.KEYCODE_CHANNEL_UP);
        return true;
    }

    /** Is de toets lang genoeg vastgehouden voor de dag-sprong? */
    static boolean vastgehouden(long neer, long nu) {
        return nu - neer >= VASTHOUDEN_NA_MS;
    }

    /** Springt de selectie één dag {@code vooruit} of terug; de doelregel komt één regel onder de bovenkant. */
    private void springDag(boolean vooruit) {
        int selectie = tijdas.getSelectedItemPosition();
        int doel = dagDoel(regels, selectie, vooruit);
        if (doel < 0 || doel == selectie) return;
        int rh = regelhoogte();
        // Placing the target one row below the top keeps the day row above it in view.
        tijdas.setSelectionFromTop(doel, rh <= 0 ? 0 : rh);
        zetHint(doel);
    }

    /**
     * Doelregel van een dag-sprong vanaf {@code selectie}: vooruit de eerste uitzending van de volgende dag
     * (of de laatste uitzending), terug de eerste uitzending van de vorige dag (of de allereerste).
     * -1 bij een lege lijst.
     */
    static int dagDoel(List<Regel> regels, int selectie, boolean vooruit) {
        if (regels.isEmpty()) return -1;
        // Clamps the selection, so INVALID_POSITION (-1) is treated as row 0.
        int pos = Math.max(0, Math.min(selectie, regels.size() - 1));
        if (vooruit) {
            // Forward: the first programme after the next day row. On the last day, the last
            // programme.
            for (int i = pos + 1; i < regels.size(); i++)
                if (regels.get(i).isDag()) return eersteProgrammaVanaf(regels, i + 1);
            return laatsteProgramma(regels);
        }
        // Backward: find the day row of the current day, then the one before it. For example, rows
        // [day, A, B, day, C, D] from D (5) return A (1). From B there is no earlier day row, so
        // the first programme is returned. If no day row is found, dag stays -1 and the second
        // loop does not run.
        int dag = -1;
        for (int i = pos; i >= 0; i--) if (regels.get(i).isDag()) { dag = i; break; }
        for (int i = dag - 1; i >= 0; i--) if (regels.get(i).isDag()) return eersteProgrammaVanaf(regels, i + 1);
        return eersteProgrammaVanaf(regels, 0);
    }

    /** Eerste uitzending-regel op of na {@code vanaf}, of -1. */
    private static int eersteProgrammaVanaf(List<Regel> regels, int vanaf) {
        for (int i = Math.max(0, vanaf); i < regels.size(); i++) if (!regels.get(i).isDag()) return i;
        return -1;
    }

    /** Laatste uitzending-regel, of -1. */
    private static int laatsteProgramma(List<Regel> regels) {
        for (int i = regels.size() - 1; i >= 0; i--) if (!regels.get(i).isDag()) return i;
        return -1;
    }

    /** Of CH+/− de dag-sprong doen; ververst de hint bij een wissel. */
    public void zetChToetsen(boolean chToetsen) {
        if (this.chToetsen == chToetsen) return;
        this.chToetsen = chToetsen;
        hintNu = 0;
        if (staatOpen()) zetHint(tijdas.getSelectedItemPosition());
    }

    /** Zet de navigatiehint bij regel {@code pos}. */
    private void zetHint(int pos) {
        boolean verleden = pos >= 0 && pos < regels.size() && !regels.get(pos).isDag()
                && terugTeHalen(regels.get(pos).uitzending, Gids.moment());
        boolean meerDagen = archiefDagen > 0;
        boolean komt = pos >= 0 && pos < regels.size() && !regels.get(pos).isDag()
                && regels.get(pos).uitzending.start > Gids.moment();
        int tekst;
        // Without an archive, the hint tells past, upcoming and current apart. With an archive, it
        // depends on whether CH+/− or a held key jumps days.
        if (!meerDagen) tekst = verleden ? R.string.kolom_hint_terug : komt ? R.string.kolom_hint_komt : R.string.kolom_hint;
        else if (chToetsen) tekst = verleden ? R.string.kolom_hint_terug_dagen : R.string.kolom_hint_dagen;
        else tekst = verleden ? R.string.kolom_hint_terug_dagen_vast : R.string.kolom_hint_dagen_vast;
        // Only writes when the resource changes, because this runs on every selection change.
        if (tekst != hintNu) { hintNu = tekst; Toetsen.zet(hint, tekst); }
    }

    /** Zet het terugkijk-pictogram vóór het aantal dagen, op tekstgrootte en in de tekstkleur. */
    private void zetDagenPictogram() {
        Drawable d = AppCompatResources.getDrawable(context, R.drawable.actie_terugkijken);
        if (d == null) return;
        // mutate gives this drawable its own state, so the tint does not leak to other users of
        // the same resource.
        d = d.mutate();
        int maat = Math.round(dagen.getTextSize());
        d.setBounds(0, 0, maat, maat);
        d.setTint(dagen.getCurrentTextColor());
        dagen.setCompoundDrawablesRelative(d, null, null, null);
        dagen.setCompoundDrawablePadding(Math.round(maat / 3f));
    }

    /** Is {@code u} terugkijkbaar binnen het archief? */
    private boolean terugTeHalen(Uitzending u, long nu) {
        return archiefDagen > 0 && Archief.terugTeHalen(archiefDagen, u, nu);
    }

    /** Teken de regels opnieuw als de kolom open is. */
    public void ververs() {
        if (staatOpen()) adapter.notifyDataSetChanged();
    }

    /** Waar de selectie begint bij het tonen. */
    enum Begin {
        /** Bij het lopende programma, anders het eerstvolgende. */
        LOPEND,
        /** Bij het laatste terugkijkbare programma. */
        LAATST_TERUG,
        /** Op het programma met starttijd {@link #beginStart}, anders als {@link #LAATST_TERUG}. */
        OP_PROGRAMMA
    }

    /** Eén regel van de tijdas: een dag-regel ({@code dag}) of een uitzending. */
    static final class Regel {
        final Uitzending uitzending;
        final String dag;
        Regel(Uitzending u) { this.uitzending = u; this.dag = null; }
        Regel(String dag) { this.uitzending = null; this.dag = dag; }
        boolean isDag() { return dag != null; }
    }

    /** Tekent {@link #regels}; dag-regels zijn niet-selecteerbaar. */
    private final class ZenderrijenAdapter extends BaseAdapter {
        @Override public int getCount() { return regels.size(); }
        @Override public Object getItem(int pos) { return regels.get(pos); }
        @Override public long getItemId(int pos) { return pos; }
        /**
         * Disabled day rows can be neither selected nor clicked, so the DPAD skips them.
         */
        @Override public boolean isEnabled(int pos) { return !regels.get(pos).isDag(); }
        @Override public boolean areAllItemsEnabled() { return false; }

        @Override
        public View getView(int pos, View hergebruik, ViewGroup ouder) {
            Regel regel = regels.get(pos);
            // The adapter reports one view type, so a recycled view may have the other layout. The
            // Boolean tag tells which, and a mismatch means a fresh inflate.
            Object type = (hergebruik == null) ? null : hergebruik.getTag();
            // Dag- en programmaregels hebben elk een eigen lay-out; de tag onthoudt welke.
            if (hergebruik == null || !Boolean.valueOf(regel.isDag()).equals(type)) {
                hergebruik = LayoutInflater.from(context).inflate(
                        regel.isDag() ? R.layout.speler_zender : R.layout.speler_gids_regel, ouder, false);
                if (regel.isDag()) {
                    Vormen.alsGroepregel(hergebruik);
                } else {
                    ((ImageView) hergebruik.findViewById(R.id.terug_merkje))
                            .setImageTintList(ColorStateList.valueOf(context.getColor(R.color.tekst_zacht)));
                }
                hergebruik.setTag(regel.isDag());
            }
            if (regel.isDag()) {
                TextView naam = hergebruik.findViewById(R.id.naam);
                naam.setText(regel.dag);
                naam.setTextColor(context.getColor(R.color.tekst_zacht));
            } else {
                vulProgramma(hergebruik, regel.uitzending);
            }
            return hergebruik;
        }
    }

    /** Vul een programmaregel: tijd, titel, merkjes en voortgang. */
    private void vulProgramma(View regel, Uitzending u) {
        long nu = Gids.moment();
        boolean voorbij = u.stop <= nu;
        boolean loopt = u.loopt(nu);
        boolean halen = terugTeHalen(u, nu);
        TextView tijd = regel.findViewById(R.id.tijd);
        TextView titel = regel.findViewById(R.id.titel);
        tijd.setText(klok.format(u.start));
        titel.setText(u.titel);
        // Tijd op vaste breedte; de voortgangsbalk begint ernaast.
        tijd.getLayoutParams().width = tijdBreedte;
        View gids = regel.findViewById(R.id.gids_voortgang);
        ((ViewGroup.MarginLayoutParams) gids.getLayoutParams()).setMarginStart(tijdBreedte);

        // Past programmes outside the archive are dimmed; catch-up ones keep the normal colour.
        int tekst = (voorbij && !halen) ? R.color.tekst_zacht : R.color.tekst;
        titel.setTextColor(context.getColor(tekst));

        regel.findViewById(R.id.terug_merkje).setVisibility(halen ? View.VISIBLE : View.GONE);
        View herinnerd = regel.findViewById(R.id.herinner_merkje);
        // The reminder mark is shown only for programmes that have not started yet.
        herinnerd.setVisibility(!voorbij && !loopt && zender != null && kant.herinnerd(zender, u)
                ? View.VISIBLE : View.GONE);

        tijd.setTextColor(context.getColor(R.color.tekst_zacht));
        Voortgang voortgang = regel.findViewById(R.id.gids_voortgang);
        voortgang.setVisibility(loopt ? View.VISIBLE : View.GONE);
        if (loopt) {
            long duur = u.stop - u.start;
            // Fraction elapsed. For example, start 0, stop 3,600,000 and now 900,000 give 0.25. A
            // zero or negative duration gives 0 instead of dividing by zero.
            voortgang.zet(duur <= 0 ? 0f : (nu - u.start) / (float) duur);
        }
    }
}
