/*
 * Keeps viewing statistics in memory per calendar day and per kind of playback; the counter
 * methods look up or create the current entry through the shared day map and mark the state as
 * changed. laad runs once: it reads the app version and the stored JSON file, merges that file
 * into whatever was already counted, and then logs every line. bewaarAlsNodig takes a JSON
 * snapshot under the lock and writes it on a background thread, at most every five minutes unless
 * it is the last save. regels and meld format one line per non-empty day and kind, plus an
 * optional running line. Only the two newest day keys survive any counting or loading.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wat de kijker ervaart, per kalenderdag en per soort: kijktijd, opstarttijden, haperingen,
 * uitval, beelden, telgaten en geluidsklok-sprongen. De cijfers worden als regels naar het
 * logboek gemeld en als JSON bewaard; alleen de laatste twee dagen blijven bewaard.
 */
final class Kijkcijfers {

    /**
     * The two kinds this class itself uses; telgat always counts under LIVE, and other callers may
     * pass any kind string.
     */
    static final String LIVE = "live";
    static final String FILM = "film";
    /**
     * File name inside the directory from Opslag.dir, used for both reading and writing.
     */
    static final String BESTAND = "kijkcijfers.json";

    /**
     * Shared instance keyed by the local ISO date, such as yyyy-mm-dd; those strings sort
     * lexically in date order, so the TreeMap's first key is the oldest day.
     */
    static final Kijkcijfers TOESTEL = new Kijkcijfers(() -> LocalDate.now().toString());

    /** De bron van de dagsleutel. */
    private final Supplier<String> dagKlok;
    /** De bron van het uur voor de tellingen per uur. */
    private final java.util.function.IntSupplier uurKlok;

    /** Per dag, en daarbinnen per soort; de oudste dag staat vooraan. */
    private final TreeMap<String, TreeMap<String, Cijfers>> dagen = new TreeMap<>();

    /** Twee dagen; de oudste valt eraf zodra er een derde bijkomt. */
    private static final int BEWAAR_DAGEN = 2;

    /** Ten hoogste elke vijf minuten naar schijf, behalve bij de laatste keer. */
    private static final long BEWAAR_NA_MS = 300_000;

    /** Hoeveel opstarttijden per dag en soort ten hoogste bewaard worden. */
    static final int OPSTARTS_MAX = 500;

    /**
     * Length of every per-hour array; uur() clamps its index into 0..23.
     */
    static final int UREN = 24;

    /** Een regel over wat nu loopt; gaat mee naar het logboek zolang hij gezet is. */
    private volatile String lopend;

    /**
     * Set at the start of laad, even if loading then fails, so loading is never retried;
     * bewaarAlsNodig refuses to write until it is true, so the stored file is not replaced before
     * it has been merged in.
     */
    private boolean geladen;
    /**
     * Wall-clock time of the last accepted save, compared against BEWAAR_NA_MS.
     */
    private long bewaardOp;

    /** Volgnummer van het laatst klaargezette en van het laatst geschreven bestand. */
    private long bewaarNummer;
    /**
     * Guarded by schrijfSlot, not by this; it lets a write thread skip a snapshot older than one
     * already written.
     */
    private long geschrevenNummer;
    /**
     * Separate lock for file writes, so disk I/O never holds the instance lock that the counters
     * need.
     */
    private final Object schrijfSlot = new Object();

    /** Of er sinds het laatste bewaren iets bijkwam. */
    private boolean veranderd;

    /** De versie van de app; nieuwe tellingen krijgen hem mee. */
    private String versie = "";

    /**
     * One bucket of counts for a single day and kind; it has no locking of its own and is only
     * safe to touch under the Kijkcijfers lock.
     */
    static final class Cijfers {
        long kijkMs;
        int starts;
        int mislukt;
        int afgebroken;

        int haperingen;
        long haperMs;
        long uitvalMs;
        /**
         * False when a merged or loaded bucket came without uitval_ms; the logged line then omits
         * uitval_s.
         */
        boolean uitvalBekend = true;

        long getoond;

        long weggegooid;
        /**
         * Turned off by beelden with onbekend; once false it stays false, and the weggegooid and
         * bevroren fields are left out of the line.
         */
        boolean beeldenBekend = true;

        int telgaten;

        int geluidsklokSprongen;

        int bevroren;

        int klem;
        int hersteld;
        int uitgeweken;

        /** Opstarttijden in ms, ten hoogste {@link #OPSTARTS_MAX}. */
        final List<Integer> opstartMs = new ArrayList<>();

        /**
         * Indexed by the hour from uur(); lees adds these element by element when merging.
         */
        final int[] telgatenOnderweg = new int[UREN]; // telgaten onderweg, per uur
        final int[] telgatenNaad = new int[UREN]; // telgaten op een naad, per uur
        final int[] klokUur = new int[UREN]; // geluidsklok-sprongen per uur

        /** De versie van de app waaronder deze cijfers geteld zijn. */
        String versie = "";

        /**
         * Only starts, view time, count gaps, dropout and audio clock jumps decide emptiness; a
         * bucket that has only, for example, mislukt set still counts as empty and is skipped by
         * regels.
         */
        boolean leeg() {
            return starts == 0 && kijkMs == 0 && telgaten == 0 && uitvalMs == 0 && geluidsklokSprongen == 0;
        }

        /** Het deel van kijktijd plus hapertijd dat op haperingen ging, in procenten. */
        double haperverhouding() {
            // Share of stall time in the total: kijkMs 9000 and haperMs 1000 give 10.0; with both
            // zero it returns 0 and never divides by zero.
            long totaal = kijkMs + haperMs;
            return totaal == 0 ? 0 : 100 * (double) haperMs / totaal;
        }

        /** Het deel van de beelden dat weggegooid werd, in procenten. */
        double weggegooidPct() {
            // getoond 990 and weggegooid 10 give 1.0; zero frames give 0.
            long totaal = getoond + weggegooid;
            return totaal == 0 ? 0 : 100 * (double) weggegooid / totaal;
        }

        /** De opstarttijd op een gegeven percentiel, of -1 zonder metingen. */
        int opstart(int percentiel) {
            // Sorts a copy so the stored order of measurements is left unchanged.
            if (opstartMs.isEmpty()) return -1;
            List<Integer> gesorteerd = new ArrayList<>(opstartMs);
            Collections.sort(gesorteerd);
            // Nearest-rank index: for [100,200,300,400], p50 gives ceil(2.0)-1 = 1, so 200, and
            // p95 gives ceil(3.8)-1 = 3, so 400.
            int index = (int) Math.ceil(percentiel / 100.0 * gesorteerd.size()) - 1;
            // The clamp keeps percentile 0 (index -1) and values above 100 inside the list.
            return gesorteerd.get(Math.max(0, Math.min(gesorteerd.size() - 1, index)));
        }

        JSONObject naarJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("kijk_ms", kijkMs);
            json.put("starts", starts);
            json.put("mislukt", mislukt);
            json.put("afgebroken", afgebroken);
            json.put("haperingen", haperingen);
            json.put("haper_ms", haperMs);
            // uitval_ms is written only when known, because uit uses the key's presence to restore
            // uitvalBekend.
            if (uitvalBekend) json.put("uitval_ms", uitvalMs);
            // The flag is written only when it is set, so files without it read back as known.
            if (!beeldenBekend) json.put("beelden_onbekend", true);
            json.put("getoond", getoond);
            json.put("weggegooid", weggegooid);
            json.put("telgaten", telgaten);
            json.put("geluidsklok_sprongen", geluidsklokSprongen);
            json.put("bevroren", bevroren);
            json.put("klem", klem);
            json.put("hersteld", hersteld);
            json.put("uitgeweken", uitgeweken);
            json.put("opstart_ms", new JSONArray(opstartMs));
            // The hourly arrays are left out when they are all zero; leesLijst then leaves zeros
            // in place.
            zetLijst(json, "telgaten_onderweg_uur", telgatenOnderweg);
            zetLijst(json, "telgaten_naad_uur", telgatenNaad);
            zetLijst(json, "klok_uur", klokUur);
            if (!versie.isEmpty()) json.put("versie", versie);
            return json;
        }

        /**
         * Missing keys read as 0, false or an empty string, so a partial or older object still
         * loads.
         */
        static Cijfers uit(JSONObject json) {
            Cijfers cijfers = new Cijfers();
            cijfers.kijkMs = json.optLong("kijk_ms");
            cijfers.starts = json.optInt("starts");
            cijfers.mislukt = json.optInt("mislukt");
            cijfers.afgebroken = json.optInt("afgebroken");
            cijfers.haperingen = json.optInt("haperingen");
            cijfers.haperMs = json.optLong("haper_ms");
            cijfers.uitvalMs = json.optLong("uitval_ms");
            // The key's presence, not its value, sets the flag: a stored 0 still counts as known.
            cijfers.uitvalBekend = json.has("uitval_ms");
            cijfers.beeldenBekend = !json.optBoolean("beelden_onbekend");
            cijfers.getoond = json.optLong("getoond");
            cijfers.weggegooid = json.optLong("weggegooid");
            cijfers.telgaten = json.optInt("telgaten");
            cijfers.geluidsklokSprongen = json.optInt("geluidsklok_sprongen");
            cijfers.bevroren = json.optInt("bevroren");
            cijfers.klem = json.optInt("klem");
            cijfers.hersteld = json.optInt("hersteld");
            cijfers.uitgeweken = json.optInt("uitgeweken");
            cijfers.versie = json.optString("versie", "");
            leesLijst(json, "telgaten_onderweg_uur", cijfers.telgatenOnderweg);
            leesLijst(json, "telgaten_naad_uur", cijfers.telgatenNaad);
            leesLijst(json, "klok_uur", cijfers.klokUur);
            JSONArray array = json.optJSONArray("opstart_ms");
            // Reads at most OPSTARTS_MAX entries, which keeps the cap even for a larger stored
            // array.
            for (int i = 0; array != null && i < array.length() && i < OPSTARTS_MAX; i++)
                cijfers.opstartMs.add(array.optInt(i));
            return cijfers;
        }
    }

    private static void zetLijst(JSONObject json, String sleutel, int[] waarden) throws JSONException {
        // Writes nothing for an all-zero array.
        if (leeg(waarden)) return;
        JSONArray array = new JSONArray();
        for (int waarde : waarden) array.put(waarde);
        json.put(sleutel, array);
    }

    private static void leesLijst(JSONObject json, String sleutel, int[] waarden) {
        JSONArray array = json.optJSONArray(sleutel);
        // Copies at most waarden.length values; extra entries are ignored and missing ones stay 0.
        for (int i = 0; array != null && i < array.length() && i < waarden.length; i++) waarden[i] = array.optInt(i);
    }

    static boolean leeg(int[] waarden) {
        for (int waarde : waarden) {
            if (waarde != 0) return false;
        }
        return true;
    }

    /**
     * Plain int sum, used for the per-line gap total.
     */
    static int som(int[] waarden) {
        int totaal = 0;
        for (int waarde : waarden) totaal += waarde;
        return totaal;
    }

    /**
     * Comma-joined with no spaces, for example 0,2,0 for a three-element array.
     */
    static String alsLijst(int[] waarden) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < waarden.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(waarden[i]);
        }
        return sb.toString();
    }

    /**
     * Called only from synchronized methods; it returns the bucket for today's day key and kind
     * and creates both levels when they are missing.
     */
    private Cijfers nu(String soort) {
        String dag = dagKlok.get();
        TreeMap<String, Cijfers> vandaag = dagen.get(dag);
        if (vandaag == null) {
            vandaag = new TreeMap<>();
            dagen.put(dag, vandaag);
            while (dagen.size() > BEWAAR_DAGEN) dagen.remove(dagen.firstKey());
        }
        Cijfers cijfers = vandaag.get(soort);
        if (cijfers == null) {
            cijfers = new Cijfers();
            // A new bucket takes the current app version, which may still be empty before laad or
            // zetVersie.
            cijfers.versie = versie;
            vandaag.put(soort, cijfers);
        }
        // Set on every lookup, so any counter call makes the next bewaarAlsNodig write.
        veranderd = true;
        return cijfers;
    }

    synchronized void start(String soort) {
        nu(soort).starts++;
    }

    /** Bewaart de tijd tot het eerste beeld, zolang er plaats is. */
    synchronized void eersteBeeld(String soort, long ms) {
        // The bucket is fetched and marked as changed even when the list is already full.
        Cijfers cijfers = nu(soort);
        if (cijfers.opstartMs.size() < OPSTARTS_MAX)
            cijfers.opstartMs.add((int) Math.max(0, Math.min(Integer.MAX_VALUE, ms)));
    }

    synchronized void mislukt(String soort) {
        nu(soort).mislukt++;
    }

    synchronized void afgebroken(String soort) {
        nu(soort).afgebroken++;
    }

    /**
     * Non-positive durations return before nu(), so they neither create a bucket nor mark a
     * change.
     */
    synchronized void kijk(String soort, long ms) {
        if (ms > 0) nu(soort).kijkMs += ms;
    }

    synchronized void hapering(String soort, long ms) {
        Cijfers cijfers = nu(soort);
        cijfers.haperingen++;
        // The stall is always counted, but a negative duration adds no time.
        cijfers.haperMs += Math.max(0, ms);
    }

    synchronized void uitval(String soort, long ms) {
        if (ms > 0) nu(soort).uitvalMs += ms;
    }

    /**
     * Same as the four-argument form with onbekend false; it takes the lock it already reenters.
     */
    void beelden(String soort, long getoond, long weggegooid) {
        synchronized (this) {
            beelden(soort, getoond, weggegooid, false);
        }
    }

    /** Met {@code onbekend} telt het weggegooide deel niet mee en geldt de beeldtelling als onbekend. */
    synchronized void beelden(String soort, long getoond, long weggegooid, boolean onbekend) {
        // getoond is added even when the count is unknown, only the dropped part is held back.
        Cijfers cijfers = nu(soort);
        cijfers.getoond += Math.max(0, getoond);
        if (onbekend) cijfers.beeldenBekend = false;
        else cijfers.weggegooid += Math.max(0, weggegooid);
    }

    /** Telt een telgat bij live, per uur, apart voor een naad en voor onderweg. */
    synchronized void telgat(boolean nabijnaad) {
        // The hour slot comes from uur(), so an out-of-range clock value lands in slot 0 or 23.
        Cijfers cijfers = nu(LIVE);
        cijfers.telgaten++;
        (nabijnaad ? cijfers.telgatenNaad : cijfers.telgatenOnderweg)[uur()]++;
    }
 
    synchronized void klem(String soort) {
        nu(soort).klem++;
    }

    synchronized void hersteld(String soort) {
        nu(soort).hersteld++;
    }

    synchronized void uitgeweken(String soort) {
        nu(soort).uitgeweken++;
    }

    /** Telt een geluidsklok-sprong, ook per uur. */
    synchronized void geluidsklok(String soort) {
        Cijfers cijfers = nu(soort);
        cijfers.geluidsklokSprongen++;
        cijfers.klokUur[uur()]++;
    }

    synchronized void bevroren(String soort) {
        nu(soort).bevroren++;
    }

    /**
     * Read-only lookup without nu(): it creates nothing, does not mark a change, and returns null
     * for an unknown day or kind.
     */
    synchronized Cijfers van(String dag, String soort) {
        TreeMap<String, Cijfers> vandaag = dagen.get(dag);
        return vandaag == null ? null : vandaag.get(soort);
    }

    /** Per dag en per soort één regel; lege tellingen worden overgeslagen. */
    synchronized List<String> regels() {
        // Days come oldest first and kinds alphabetically, following the TreeMap order.
        List<String> uitvoer = new ArrayList<>();
        for (Map.Entry<String, TreeMap<String, Cijfers>> dag : dagen.entrySet())
            for (Map.Entry<String, Cijfers> soort : dag.getValue().entrySet())
                if (!soort.getValue().leeg()) uitvoer.add(regel(dag.getKey(),
                        soort.getKey(), soort.getValue(), versie));
        return uitvoer;
    }

    private int uur() {
        // Clamps whatever the hour clock returns into a valid array index.
        return Math.max(0, Math.min(23, uurKlok.getAsInt()));
    }

    /** De tellingen per uur, alleen waar iets geteld is. */
    static String perUur(Cijfers cijfers) {
        // Each part starts with a space so it can be appended straight after bevroren in regel.
        StringBuilder sb = new StringBuilder();
        // The naad total is printed whenever either gap array has a value, so it can show 0 next
        // to an onderweg list.
        if (!leeg(cijfers.telgatenNaad) || !leeg(cijfers.telgatenOnderweg))
            sb.append(" telgaten_naad=").append(som(cijfers.telgatenNaad));
        if (!leeg(cijfers.telgatenOnderweg))
            sb.append(" telgaten_onderweg_uur=").append(alsLijst(cijfers.telgatenOnderweg));
        if (!leeg(cijfers.telgatenNaad))
            sb.append(" telgaten_naad_uur=").append(alsLijst(cijfers.telgatenNaad));
        if (!leeg(cijfers.klokUur))
            sb.append(" klok_uur=").append(alsLijst(cijfers.klokUur));
        return sb.toString();
    }

    /**
     * Builds one log line; optional parts (uitval, weggegooid, bevroren, per hour) come in as
     * ready strings through the %s slots.
     */
    static String regel(String dag, String soort, Cijfers cijfers, String standaardVersie) {
        // Locale.ROOT keeps a dot as the decimal sign. View time is whole minutes and stall time
        // whole seconds, by integer division: kijkMs 125000 gives kijk_min=2. The version falls
        // back from the bucket's own, to standaardVersie, to "-".
        return String.format(Locale.ROOT,
                "kijkcijfers: dag=%s soort=%s kijk_min=%d starts=%d opstart_p50_ms=%d "
                        + "opstart_p95_ms=%d mislukt=%d afgebroken=%d haperingen=%d haper_s=%d "
                        + "haperverhouding=%.2f%s getoond=%d%s telgaten=%d geluidsklok_sprongen=%d%s klem=%d "
                        + "hersteld=%d uitgeweken=%d%s versie=%s",
                dag, soort, cijfers.kijkMs / 60_000, cijfers.starts, cijfers.opstart(50),
                cijfers.opstart(95), cijfers.mislukt, cijfers.afgebroken, cijfers.haperingen,
                cijfers.haperMs / 1000, cijfers.haperverhouding(),
                cijfers.uitvalBekend ? " uitval_s=" + cijfers.uitvalMs / 1000 : "",
                cijfers.getoond,
                cijfers.beeldenBekend ? String.format(Locale.ROOT, " weggegooid=%d weggegooid_pct=%.2f",
                        cijfers.weggegooid, cijfers.weggegooidPct()) : "",
                cijfers.telgaten, cijfers.geluidsklokSprongen,
                cijfers.beeldenBekend ? " bevroren=" + cijfers.bevroren : "", cijfers.klem,
                cijfers.hersteld, cijfers.uitgeweken,
                perUur(cijfers),
                !cijfers.versie.isEmpty() ? cijfers.versie : standaardVersie.isEmpty() ? "-" : standaardVersie);
    }

    /**
     * Volatile and not synchronized: a single reference swap that regelsVoorHetLog reads once.
     */
    void lopend(String regel) {
        lopend = regel;
    }

    void lopendWeg(String regel) {
        // Reference comparison: only the exact String object that was set clears the line, so a
        // newer line set by someone else stays.
        if (lopend == regel) lopend = null;
    }

    /**
     * Copies lopend into a local first so a concurrent lopendWeg cannot null it between the check
     * and the add.
     */
    List<String> regelsVoorHetLog() {
        List<String> uitvoer = regels();
        String hetLoopt = lopend;
        // The running line goes last, after all stored lines, and is never persisted.
        if (hetLoopt != null) uitvoer.add(hetLoopt);
        return uitvoer;
    }

    /** Naar het logboek. */
    void meld() {
        // Every line is logged at info level with the player tag.
        for (String regel : regelsVoorHetLog()) Log.i("player", regel);
    }

    /** Zet de versie, ook op tellingen die er nog geen hadden. */
    synchronized void zetVersie(String versie) {
        // A null version becomes empty; buckets that already have a version keep it.
        this.versie = versie == null ? "" : versie;
        for (TreeMap<String, Cijfers> vandaag : dagen.values())
            for (Cijfers cijfers : vandaag.values()) if (cijfers.versie.isEmpty()) cijfers.versie = this.versie;
    }

    /** Laadt eenmalig de versie en de bewaarde cijfers, en meldt daarna alle regels. */
    void laad(Context context) {
        // The synchronized block covers only loading; meld runs after the lock is released.
        synchronized (this) {
            // Returns on every call after the first, including calls after a load that failed.
            if (geladen) return;
            geladen = true;

            // If the package lookup fails, the version becomes empty and loading carries on.
            try {
                zetVersie(context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (Exception error) {
                zetVersie("");
            }

            // A missing directory or file is not an error; read or parse failures are logged and
            // whatever was merged so far stays.
            try {
                File bron = Opslag.dir(context);
                File bestand = bron == null ? null : new File(bron, BESTAND);
                // lees merges rather than replaces, so counts made before laad are kept and added
                // to the stored ones.
                if (bestand != null && bestand.exists()) lees(tekstUit(bestand));
            } catch (Exception error) {
                Log.w("player", "kijkcijfers: niet te lezen", error);
            }
        }
        // Logs every line, including ones just loaded from disk.
        meld();
    }

    /** Voegt bewaarde cijfers samen met wat er al geteld is; daarna blijven twee dagen over. */
    synchronized void lees(String json) throws JSONException {
        // Throws on malformed JSON or a value that is not an object; days merged before the
        // failure remain.
        JSONObject geheel = new JSONObject(json);
        Iterator<String> datums = geheel.keys();
        while (datums.hasNext()) {
            String dag = datums.next();
            JSONObject delen = geheel.getJSONObject(dag);
            Iterator<String> soorten = delen.keys();
            while (soorten.hasNext()) {
                String soort = soorten.next();
                Cijfers cijfers = Cijfers.uit(delen.getJSONObject(soort));
                TreeMap<String, Cijfers> perSoort = dagen.get(dag);
                if (perSoort == null) {
                    perSoort = new TreeMap<>();
                    dagen.put(dag, perSoort);
                }
                // A kind that is new for the day takes the loaded bucket as it is; an existing one
                // is summed field by field.
                Cijfers opgebouwd = perSoort.get(soort);
                if (opgebouwd == null) {
                    perSoort.put(soort, cijfers);
                } else {
                    opgebouwd.kijkMs += cijfers.kijkMs;
                    opgebouwd.starts += cijfers.starts;
                    opgebouwd.mislukt += cijfers.mislukt;
                    opgebouwd.afgebroken += cijfers.afgebroken;
                    opgebouwd.haperingen += cijfers.haperingen;
                    opgebouwd.haperMs += cijfers.haperMs;
                    opgebouwd.uitvalMs += cijfers.uitvalMs;
                    // A field counts as known only if both sides knew it.
                    opgebouwd.uitvalBekend = opgebouwd.uitvalBekend && cijfers.uitvalBekend;
                    opgebouwd.beeldenBekend = opgebouwd.beeldenBekend && cijfers.beeldenBekend;
                    opgebouwd.getoond += cijfers.getoond;
                    opgebouwd.weggegooid += cijfers.weggegooid;
                    opgebouwd.telgaten += cijfers.telgaten;
                    opgebouwd.geluidsklokSprongen += cijfers.geluidsklokSprongen;
                    opgebouwd.bevroren += cijfers.bevroren;
                    opgebouwd.klem += cijfers.klem;
                    opgebouwd.hersteld += cijfers.hersteld;
                    opgebouwd.uitgeweken += cijfers.uitgeweken;
                    for (int i = 0; i < UREN; i++) {
                        opgebouwd.telgatenOnderweg[i] += cijfers.telgatenOnderweg[i];
                        opgebouwd.telgatenNaad[i] += cijfers.telgatenNaad[i];
                        opgebouwd.klokUur[i] += cijfers.klokUur[i];
                    }
                    // A non-empty stored version replaces the one already in memory.
                    if (!cijfers.versie.isEmpty()) opgebouwd.versie = cijfers.versie;
                    // Stored start times are appended only up to OPSTARTS_MAX, so in-memory ones
                    // come first.
                    for (int ms : cijfers.opstartMs)
                        if (opgebouwd.opstartMs.size() < OPSTARTS_MAX) opgebouwd.opstartMs.add(ms);
                }
            }
        }
        while (dagen.size() > BEWAAR_DAGEN) dagen.remove(dagen.firstKey());
    }

    /**
     * Serialises the whole map as day → kind → bucket; the ordering of keys in the output is up to
     * JSONObject.
     */
    synchronized String naarJson() throws JSONException {
        JSONObject geheel = new JSONObject();
        for (Map.Entry<String, TreeMap<String, Cijfers>> dag : dagen.entrySet()) {
            JSONObject delen = new JSONObject();
            for (Map.Entry<String, Cijfers> deel : dag.getValue().entrySet())
                delen.put(deel.getKey(), deel.getValue().naarJson());
            geheel.put(dag.getKey(), delen);
        }
        return geheel.toString();
    }

    /** Schrijft de cijfers op een eigen thread weg als er iets veranderd is; met {@code laatste} ongeacht de tijd. */
    void bewaarAlsNodig(Context context, boolean laatste) {
        // Resolved outside the lock; a null directory makes the call return without writing.
        File dir = Opslag.dir(context);
        String json;
        long nummer;
        synchronized (this) {
            long nu = System.currentTimeMillis();
            // Skips when not loaded yet, when nothing changed, or when the last save is under five
            // minutes old, unless laatste is set.
            if (dir == null || !geladen || !veranderd
                    || (!laatste && nu - bewaardOp < BEWAAR_NA_MS)) return;
            // The timestamp and flag are reset before serialising, so counts made after this point
            // mark the state as changed again.
            bewaardOp = nu;
            veranderd = false;
            try {
                json = naarJson();
            } catch (JSONException ignore) {
                return;
            }
            // Numbers the snapshot while still under the lock, so a higher number always means a
            // later snapshot.
            nummer = ++bewaarNummer;
        }
        // A new thread per save keeps file I/O off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (schrijfSlot) {
                    // If snapshots 3 and 4 run out of order and 4 writes first, geschrevenNummer
                    // becomes 4 and snapshot 3 returns here without overwriting.
                    if (nummer <= geschrevenNummer) return;
                    geschrevenNummer = nummer;
                    // Overwrites the file in full; write errors are only logged.
                    try (FileOutputStream uit = new FileOutputStream(new File(dir, BESTAND))) {
                        uit.write(json.getBytes(StandardCharsets.UTF_8));
                    } catch (Exception error) {
                        Log.w("player", "kijkcijfers: niet weg te schrijven", error);
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the whole file into memory in 8 KB chunks and decodes it as UTF-8.
     */
    private static String tekstUit(File bestand) throws IOException {
        try (FileInputStream in = new FileInputStream(bestand)) {
            ByteArrayOutputStream uit = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) uit.write(buffer, 0, n);
            return uit.toString("UTF-8");
        }
    }

    /**
     * Uses the local hour of day for the per-hour counts.
     */
    Kijkcijfers(Supplier<String> dagKlok) {
        this(dagKlok, () -> java.time.LocalTime.now().getHour());
    }

    /**
     * Lets the caller supply both the day key and the hour; every day and hour lookup goes through
     * these two clocks.
     */
    Kijkcijfers(Supplier<String> dagKlok, java.util.function.IntSupplier uurKlok) {
        this.dagKlok = dagKlok;
        this.uurKlok = uurKlok;
    }
}
