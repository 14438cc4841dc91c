/*
 * Keeps, per source, a table of how many days of catch-up each channel offers, keyed by the
 * channel's uitvoering() value. Alongside it sit a flag for whether the source still delivers
 * catch-up, a set of channel keys that failed, and an optional time-zone name. Instances come from
 * lees (disk, through uitJson) or from Bouwer, and return to disk as "archief-<bron>.json" through
 * schrijf and naarJson. The query methods turn day counts into time windows. mislukt and gelukt
 * change the failure state under the instance lock, so failures on enough distinct channels switch
 * catch-up off for the whole source.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class Archief {

    private static final long DAG_MS = 86400000L;

    static final String VOOR = "archief-";

    static final int MISLUKT_TOT_NIET = 2;

    /**
     * Shared fallback with an empty bron: mislukt, gelukt and schrijf all return early on it, so
     * it never changes and is never written.
     */
    static final Archief LEEG = new Archief("", new HashMap<>(), true, new LinkedHashSet<>(), "");

    private final String bron;

    /**
     * uitJson and Bouwer.zet store only counts above zero, so a key that is present normally means
     * the channel has catch-up.
     */
    private final Map<String, Integer> dagen;

    /**
     * Not final because mislukt can set it to false. No method here sets it back to true, so once
     * off it stays off for this instance.
     */
    private boolean levert;

    /**
     * Holds distinct channel keys, so the same channel failing twice counts once. Insertion order
     * is kept for naarJson.
     */
    private final Set<String> mislukt;

    private final String klok;

    Archief(String bron, Map<String, Integer> dagen, boolean levert,
            Set<String> mislukt, String klok) {
        this.bron = bron;
        this.dagen = dagen;
        this.levert = levert;
        this.mislukt = mislukt;
        // Trimming makes a whitespace-only name empty, so klok() falls back to the default.
        this.klok = klok == null ? "" : klok.trim();
    }

    /**
     * TimeZone.getTimeZone returns GMT for an unknown ID, so the name is first checked against the
     * known IDs. An empty or unknown name yields Terugkijken.KLOK instead of GMT.
     */
    TimeZone klok() {
        if (!klok.isEmpty()) {
            for (String naam : TimeZone.getAvailableIDs()) {
                if (naam.equals(klok)) {
                    return TimeZone.getTimeZone(klok);
                }
            }
        }
        return Terugkijken.KLOK;
    }

    int dagen(Zender zender) {
        if (zender == null) {
            return 0;
        }
        Integer dagen = this.dagen.get(zender.uitvoering());
        return dagen == null ? 0 : dagen;
    }

    List<Zender> metArchief(List<Zender> zenders) {
        List<Zender> met = new ArrayList<>();
        if (zenders != null) {
            for (Zender zender : zenders) {
                if (heeft(zender)) {
                    met.add(zender);
                }
            }
        }
        return met;
    }

    /**
     * Gives the largest day count among the channels, e.g. counts 3, 7 and 0 give 7. It returns 0
     * for a null list or when the source no longer delivers.
     */
    int bereik(List<Zender> zenders) {
        int bereik = 0;
        if (zenders != null && levert()) {
            for (Zender zender : zenders) {
                bereik = Math.max(bereik, dagen(zender));
            }
        }
        return bereik;
    }

    /**
     * Keeps channels that have catch-up, are not yet in terugGehaald, and whose window still
     * covers the programme. terugGehaald must not be null.
     */
    List<Zender> overgebleven(List<Zender> zenders, Set<Zender> terugGehaald,
            Gids.Uitzending gezocht, long nu) {
        List<Zender> over = new ArrayList<>();
        for (Zender zender : metArchief(zenders)) {
            if (!terugGehaald.contains(zender) && terugTeHalen(dagen(zender), gezocht, nu)) {
                over.add(zender);
            }
        }
        return over;
    }

    boolean heeft(Zender zender) {
        return dagen(zender) > 0;
    }

    /**
     * A programme that has not ended (stop after nu) is never eligible. An explicit archief value
     * on the programme overrides the day count. Otherwise start must lie within the last dagen
     * days: with dagen 2, start must be at least nu minus 172,800,000 ms.
     */
    static boolean terugTeHalen(int dagen, Gids.Uitzending gezocht, long nu) {
        if (gezocht == null || gezocht.stop > nu) {
            return false;
        }
        if (gezocht.archief != null) {
            return gezocht.archief;
        }
        return dagen > 0 && gezocht.start >= nu - (long) dagen * DAG_MS;
    }

    /**
     * The window is half-open: from nu minus dagen days up to but excluding nu itself.
     */
    boolean binnenVenster(Zender zender, long hoelaat, long nu) {
        int dagen = dagen(zender);
        return dagen > 0 && hoelaat >= nu - (long) dagen * DAG_MS && hoelaat < nu;
    }

    synchronized boolean levert() {
        return levert;
    }

    boolean isLeeg() {
        return dagen.isEmpty();
    }

    int aantal() {
        return dagen.size();
    }

    /**
     * Returns false without recording when bron is empty, the channel is null or delivery is
     * already off. Otherwise it records the key and returns true, and the second distinct failing
     * channel (MISLUKT_TOT_NIET) turns levert off.
     */
    boolean mislukt(Zender zender) {
        synchronized (this) {
            if (bron.isEmpty() || zender == null || !levert) {
                return false;
            }
            mislukt.add(zender.uitvoering());
            if (mislukt.size() >= MISLUKT_TOT_NIET) {
                levert = false;
            }
        }
        return true;
    }

    /**
     * Returns true only when there were failures to clear. levert is left as it is.
     */
    boolean gelukt() {
        synchronized (this) {
            if (bron.isEmpty() || mislukt.isEmpty()) {
                return false;
            }
            mislukt.clear();
        }
        return true;
    }

    /**
     * The "vorm" value 1 is what uitJson checks for, so a layout change needs both methods changed
     * together.
     */
    synchronized JSONObject naarJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("vorm", 1);
        json.put("levert", levert);
        json.put("klok", klok);
        JSONArray mis = new JSONArray();
        for (String id : mislukt) {
            mis.put(id);
        }
        json.put("mislukt", mis);
        JSONObject zenders = new JSONObject();
        for (Map.Entry<String, Integer> paar : dagen.entrySet()) {
            zenders.put(paar.getKey(), paar.getValue().intValue());
        }
        json.put("zenders", zenders);
        return json;
    }

    /**
     * A null object or any "vorm" other than 1 gives an empty archive that still delivers and
     * keeps bron, so a later schrijf replaces the file. Zero, negative or non-numeric day counts
     * and empty failure IDs are dropped, and levert defaults to true.
     */
    static Archief uitJson(String bron, JSONObject json) {
        Map<String, Integer> dagen = new HashMap<>();
        Set<String> mislukt = new LinkedHashSet<>();
        if (json == null || json.optInt("vorm", 0) != 1) {

            return new Archief(bron, dagen, true, mislukt, "");
        }
        JSONObject zenders = json.optJSONObject("zenders");
        if (zenders != null) {
            Iterator<String> sleutels = zenders.keys();
            while (sleutels.hasNext()) {
                String id = sleutels.next();
                int aantal = zenders.optInt(id, 0);
                if (aantal > 0) {
                    dagen.put(id, aantal);
                }
            }
        }
        JSONArray mis = json.optJSONArray("mislukt");
        if (mis != null) {
            for (int i = 0; i < mis.length(); i++) {
                String id = mis.optString(i, "");
                if (!id.isEmpty()) {
                    mislukt.add(id);
                }
            }
        }
        return new Archief(bron, dagen, json.optBoolean("levert", true),
                mislukt, json.optString("klok", ""));
    }

    /**
     * A missing file gives a fresh writable archive for bron. A missing dir, an empty bron or any
     * read or parse error gives LEEG instead, and because LEEG cannot be written, an unreadable
     * file is left untouched.
     */
    static Archief lees(Context context, String bron) {
        try {
            File dir = Opslag.dir(context);
            if (dir == null || bron == null || bron.isEmpty()) {
                return LEEG;
            }
            File bestand = new File(dir, VOOR + bron + ".json");
            if (!bestand.exists()) {

                return new Archief(bron, new HashMap<>(), true, new LinkedHashSet<>(), "");
            }
            return uitJson(bron, new JSONObject(tekstUit(bestand)));
        } catch (Exception e) {
            Log.w("player", "archief: niet te lezen voor bron " + bron, e);
            return LEEG;
        }
    }

    /**
     * Reads the whole file in 8 KB chunks and decodes it as UTF-8. read returns -1 at the end,
     * which stops the loop.
     */
    private static String tekstUit(File bestand) throws IOException {
        try (FileInputStream invoer = new FileInputStream(bestand)) {
            ByteArrayOutputStream uit = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int gelezen;
            while ((gelezen = invoer.read(buffer)) > 0) {
                uit.write(buffer, 0, gelezen);
            }
            return uit.toString("UTF-8");
        }
    }

    /**
     * Overwrites the whole file. Any failure is only logged.
     */
    void schrijf(Context context) {
        if (bron.isEmpty()) {
            return;
        }
        try {
            File dir = Opslag.dir(context);
            if (dir == null) {
                return;
            }
            try (FileOutputStream uit = new FileOutputStream(new File(dir, VOOR + bron + ".json"))) {
                uit.write(naarJson().toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Log.w("player", "archief: niet weg te schrijven voor bron " + bron, e);
        }
    }

    /**
     * Collects day counts and a zone name, then bouw makes a delivering archive with no failures.
     * bouw passes its own map into the archive, so later zet calls on the same builder also change
     * that archive.
     */
    static final class Bouwer {

        private final Map<String, Integer> dagen = new HashMap<>();

        private String klok = "";

        void zetKlok(String klok) {
            this.klok = klok == null ? "" : klok;
        }

        /**
         * Null channels and counts of zero or less are ignored. A repeat call for the same key
         * overwrites the earlier count.
         */
        void zet(Zender zender, int dagen) {
            if (zender != null && dagen > 0) {
                this.dagen.put(zender.uitvoering(), dagen);
            }
        }

        int aantal() {
            return dagen.size();
        }

        Archief bouw(String bron) {
            return new Archief(bron, dagen, true, new LinkedHashSet<>(), klok);
        }
    }
}
