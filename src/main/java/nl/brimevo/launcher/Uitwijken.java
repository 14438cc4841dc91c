/*
 * Keeps, per variant of a source, the moments playback broke off, stores them as JSON in one file
 * per source, and uses them to choose another variant. lees builds an instance from that file
 * through uitJson, which drops empty, future and expired times; onderbreking records each new
 * break and returns how many fell in the last VENSTER_MS; vastgelopen tells alternatief which
 * variants to skip; schrijf writes the map back. The break map is shared and locked; the rest
 * times in rustTot live only in memory and are never written.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Uitwijken {

    static final String SLEUTEL = "zender_uitwijken";
    // Het venster waarin onderbrekingen geteld worden.
    static final long VENSTER_MS = 10 * 60 * 1000;
    static final int DREMPEL = 2;
    // Hoe lang een onderbreking onthouden wordt.
    static final long ONTHOUD_MS = 24 * 60 * 60 * 1000;
    /**
     * Cap on stored times per variant; snoei drops the oldest beyond it.
     */
    static final int HOOGSTENS = 10;

    // Vanaf deze stilstand telt het als onderbreking.
    static final long STILSTAND_MS = 4000;
    static final long NA_BEELD_MS = 20 * 1000;
    static final long RUST_MS = 30 * 60 * 1000;

    static final String WAAROM_UIT = "kwaliteit voorstellen uit";
    static final String WAAROM_RUST = "in rust na een genegeerd voorstel";
    static final String WAAROM_EEN_UITVOERING = "een uitvoering in de groep";
    static final String WAAROM_LIJST_NIET_ONTDUBBELD = "lijst niet ontdubbeld";
    static final String WAAROM_ONTDUBBELEN_UIT = "ontdubbelen uit";

    /** Of uitwijken in de voorkeuren aan staat. */
    static boolean aan(Context context) {
        return Voorkeur.aan(context, SLEUTEL, true);
    }

    /**
     * The file name is this prefix, the source and ".json", inside the folder from Opslag.dir.
     */
    static final String VOOR = "uitwijken-";

    private final String bron;
    /**
     * Maps a variant to its break times in ascending order. The map is synchronized, but the lists
     * inside are not, so every list read or change happens inside synchronized (onderbrekingen).
     */
    private final Map<String, List<Long>> onderbrekingen;

    /**
     * A plain map without a lock; rest is lost when the instance goes away.
     */
    private final Map<String, Long> rustTot = new HashMap<>();

    Uitwijken(String bron, Map<String, List<Long>> onderbrekingen) {
        // An empty source makes schrijf return without writing.
        this.bron = bron == null ? "" : bron;
        // synchronizedMap wraps rather than copies, so changes land in the map the caller passed.
        this.onderbrekingen = Collections.synchronizedMap(onderbrekingen);
    }

    /** De uitvoering, of leeg als die gelijk is aan de bron. */
    static String merkInDeZin(String uitvoering, String bron) {
        if (uitvoering == null || uitvoering.isEmpty()) return "";
        // Case is ignored: ("HD", "hd") gives "", ("HD", "SD") gives "HD".
        return uitvoering.equalsIgnoreCase(bron == null ? "" : bron) ? "" : uitvoering;
    }

    /** De logregel als er geen voorstel is. */
    static String geenVoorstel(String spoor, String merk) {
        return "uitwijken: geen voorstel voor " + spoor + ", " + merk;
    }

    /**
     * Wordt na een stilstand van minstens STILSTAND_MS aangeroepen.
     *
     * @param uitvoering wat er uit viel
     * @param nu         het moment van de val
     * @return hoeveel keer deze uitvoering in het venster viel
     */
    int onderbreking(String uitvoering, long nu) {
        if (uitvoering == null || uitvoering.isEmpty()) return 0;
        synchronized (onderbrekingen) {
            List<Long> vallen = onderbrekingen.get(uitvoering);
            if (vallen == null) {
                vallen = new ArrayList<>();
                onderbrekingen.put(uitvoering, vallen);
            }
            // Appending keeps the list ascending only while nu does not go back in time; snoei
            // trims from the front on that assumption.
            vallen.add(nu);
            snoei(vallen, nu);
            // Falls at 0, 5 and 12 minutes with nu at 12 minutes: all are kept, and the 10-minute
            // window counts 5 and 12, giving 2.
            return binnen(vallen, nu, VENSTER_MS);
        }
    }

    /** Of deze uitvoering binnen ONTHOUD_MS onderbroken is. */
    boolean vastgelopen(String uitvoering, long nu) {
        if (uitvoering == null) return false;
        synchronized (onderbrekingen) {
            List<Long> vallen = onderbrekingen.get(uitvoering);
            // True for any break in the last 24 hours that is not in the future.
            return vallen != null && binnen(vallen, nu, ONTHOUD_MS) > 0;
        }
    }

    /** Of deze uitvoering nog in rust is. */
    boolean inRust(String uitvoering, long nu) {
        Long tot = uitvoering == null ? null : rustTot.get(uitvoering);
        // Strict: at exactly the end time the variant is out of rest.
        return tot != null && nu < tot;
    }

    /** Zet een uitvoering RUST_MS lang in rust. */
    void rust(String uitvoering, long nu) {
        if (uitvoering != null && !uitvoering.isEmpty()) {
            // A later call overwrites the end, so resting again extends it.
            rustTot.put(uitvoering, nu + RUST_MS);
        }
    }

    /**
     * De beste andere uitvoering van deze zender.
     *
     * @return een andere uitvoering van dezelfde zender of niets.
     */
    static Zender alternatief(List<Zender> lijst, Zender huidige, Uitwijken uitwijken,
                              Beeldmaten beeldmaten, Profiel profiel, long nu) {
        if (lijst == null || huidige == null) return null;
        String grondslag = huidige.uitvoering();
        List<Zender> over = new ArrayList<>();
        for (Zender z : lijst) {
            String merk = z.uitvoering();
            // Plain equals here, case-sensitive, unlike merkInDeZin.
            if (merk.equals(grondslag)) continue;
            // Without an Uitwijken nothing is skipped for breaking off.
            if (uitwijken != null && uitwijken.vastgelopen(merk, nu)) continue;
            over.add(z);
        }
        // No other usable variant gives null; otherwise Ontdubbeling.beste picks among the rest.
        if (over.isEmpty()) return null;
        return Ontdubbeling.beste(over, beeldmaten, profiel);
    }

    private static void snoei(List<Long> vallen, long tot) {
        while (!vallen.isEmpty() && tot - vallen.get(0) > ONTHOUD_MS) vallen.remove(0);
        while (vallen.size() > HOOGSTENS) vallen.remove(0);
    }

    private static int binnen(List<Long> vallen, long nu, long venster) {
        int aantal = 0;
        for (long t : vallen) {
            // Inclusive window; times after nu never count.
            if (nu - t <= venster && t <= nu) aantal++;
        }
        return aantal;
    }

    // Per bron een eigen bestand.
    static Uitwijken lees(Context context, String bron) {
        Map<String, List<Long>> onderbrekingen = new HashMap<>();
        try {
            File mapje = Opslag.dir(context);
            // No folder or no source gives an empty instance without reading.
            if (mapje == null || bron == null || bron.isEmpty()) {
                return new Uitwijken(bron, onderbrekingen);
            }
            File bestand = new File(mapje, VOOR + bron + ".json");
            if (!bestand.exists()) return new Uitwijken(bron, onderbrekingen);

            // Reads until the buffer is full or the stream ends at -1.
            byte[] bytes = new byte[(int) bestand.length()];
            int gelezen = 0;
            try (FileInputStream in = new FileInputStream(bestand)) {
                int n;
                while (gelezen < bytes.length
                        && (n = in.read(bytes, gelezen, bytes.length - gelezen)) >= 0) {
                    gelezen += n;
                }
            }
            // The map is replaced only on success, so any failure below leaves it empty.
            onderbrekingen = uitJson(new JSONObject(new String(bytes, "UTF-8")),
                    System.currentTimeMillis());
        } catch (Exception fout) {
            Log.w("player", "uitwijken: niet te lezen voor bron " + bron, fout);
        }
        return new Uitwijken(bron, onderbrekingen);
    }

    /** Leest het bewaarde bestand: wat ouder is dan ONTHOUD_MS valt weg. */
    static Map<String, List<Long>> uitJson(JSONObject gegevens, long nu) {
        Map<String, List<Long>> onderbrekingen = new HashMap<>();
        Iterator<String> sleutels = gegevens.keys();
        while (sleutels.hasNext()) {
            String uitvoering = sleutels.next();
            JSONArray vallen = gegevens.optJSONArray(uitvoering);
            // Empty keys and values that are not arrays are skipped.
            if (uitvoering.isEmpty() || vallen == null) continue;
            List<Long> bewaard = new ArrayList<>();
            for (int i = 0; i < vallen.length(); i++) {
                long t = vallen.optLong(i, 0);
                // Lege tijden en tijden in de toekomst vallen weg.
                if (t <= 0 || t > nu) continue;
                bewaard.add(t);
            }
            // Sorted first because snoei trims from the front.
            Collections.sort(bewaard);
            snoei(bewaard, nu);
            // Variants with no times left are left out.
            if (!bewaard.isEmpty()) onderbrekingen.put(uitvoering, bewaard);
        }
        return onderbrekingen;
    }

    /** De onderbrekingen als JSON, voor het bewaarde bestand. */
    JSONObject naarJson() throws JSONException {
        JSONObject uit = new JSONObject();
        // Iterating a synchronized map requires holding its lock.
        synchronized (onderbrekingen) {
            for (Map.Entry<String, List<Long>> item : onderbrekingen.entrySet()) {
                // Empty lists are skipped, so the file never holds empty arrays.
                if (item.getValue().isEmpty()) continue;
                JSONArray vallen = new JSONArray();
                for (long t : item.getValue()) vallen.put(t);
                uit.put(item.getKey(), vallen);
            }
        }
        return uit;
    }

    void schrijf(Context context) {
        // Matches lees, which never reads a file for an empty source.
        if (bron.isEmpty()) return;
        try {
            File mapje = Opslag.dir(context);
            if (mapje == null) return;
            byte[] bytes = naarJson().toString(2).getBytes("UTF-8");
            // Overwrites the whole file each time.
            try (FileOutputStream uit = new FileOutputStream(new File(mapje, VOOR + bron + ".json"))) {
                uit.write(bytes);
            }
        } catch (Exception fout) {
            Log.w("player", "uitwijken: niet weg te schrijven voor bron " + bron, fout);
        }
    }

    /**
     * Counts variants, not breaks.
     */
    int aantal() {
        return onderbrekingen.size();
    }

    /** Of een stilstand lang genoeg is om als onderbreking te tellen. */
    static boolean onderbreekt(long duurMs) {
        // 4000 ms counts as a break; 3999 ms does not.
        return duurMs >= STILSTAND_MS;
    }

}
