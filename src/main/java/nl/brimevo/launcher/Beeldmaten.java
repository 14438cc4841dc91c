/*
 * Remembers, per source and stream key, the last measured height, beelden, megabits, measurement
 * time and frame tempo, stored as "beeldmaten-<bron>.json". lees fills the map from that file.
 * onthoud and onthoudTempo change entries in memory and report whether anything changed, and
 * schrijf writes the whole map back. An instance with an empty bron, including LEEG, never changes
 * and is never written.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class Beeldmaten {

    static final String VOOR = "beeldmaten-";

    /**
     * Immutable record. A tempo of 0 means no tempo is known.
     */
    static final class Maat {
        final int hoogte;
        final int beelden;
        final int megabits;
        final long gemetenOp;
        final float tempo;

        Maat(int hoogte, int beelden, int megabits, long gemetenOp) {
            this(hoogte, beelden, megabits, gemetenOp, 0f);
        }

        Maat(int hoogte, int beelden, int megabits, long gemetenOp, float tempo) {
            this.hoogte = hoogte;
            this.beelden = beelden;
            this.megabits = megabits;
            this.gemetenOp = gemetenOp;
            this.tempo = tempo;
        }

        /**
         * Ranks height first, then beelden, then megabits, each in its own decimal band. The caps
         * at 999 stop a lower field from spilling into a higher one: 1080, 50, 8 gives
         * 1,080,050,008.
         */
        long rang() {
            return hoogte * 1_000_000L + Math.min(beelden, 999) * 1_000L + Math.min(megabits, 999);
        }
    }

    static final Beeldmaten LEEG = new Beeldmaten("", new HashMap<>());

    private final String bron;

    private final Map<String, Maat> maten;

    Beeldmaten(String bron, Map<String, Maat> maten) {
        this.bron = bron;
        this.maten = maten;
    }

    /**
     * A missing file gives an empty writable map. A missing dir, an empty bron or any read or
     * parse error gives LEEG, which cannot be written, so a damaged file is left alone.
     */
    static Beeldmaten lees(Context context, String bron) {
        try {
            File dir = Opslag.dir(context);
            if (dir == null || bron == null || bron.isEmpty()) {
                return LEEG;
            }
            File bestand = new File(dir, VOOR + bron + ".json");
            if (!bestand.exists()) {
                return new Beeldmaten(bron, new HashMap<>());
            }
            JSONObject json = new JSONObject(tekstUit(bestand));
            Map<String, Maat> maten = new HashMap<>();
            Iterator<String> sleutels = json.keys();
            while (sleutels.hasNext()) {
                String key = sleutels.next();
                JSONObject maat = json.optJSONObject(key);
                // Entries that are not objects, or have no positive height, are skipped.
                if (maat == null) {
                    continue;
                }
                int hoogte = maat.optInt("hoogte", 0);
                if (hoogte <= 0) {
                    continue;
                }
                // Missing fields default to 0. tempo is read as a double and narrowed to float.
                maten.put(key, new Maat(hoogte, maat.optInt("beelden", 0),
                        maat.optInt("megabits", 0), maat.optLong("gemeten_op", 0),
                        (float) maat.optDouble("tempo", 0)));
            }
            return new Beeldmaten(bron, maten);
        } catch (Exception e) {
            Log.w("player", "beeldmaten: niet te lezen voor bron " + bron, e);
            return LEEG;
        }
    }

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

    Maat van(String sleutel) {
        return sleutel == null ? null : maten.get(sleutel);
    }

    /**
     * A beelden or megabits value of zero or less means not measured and keeps the stored value.
     * An unchanged result returns false and leaves gemetenOp alone. Example: stored 720/25/4 with
     * a call of 720, 0, 5 becomes 720/25/5 and returns true. tempo is carried over.
     */
    boolean onthoud(String sleutel, int hoogte, int beelden, int megabits) {
        if (bron.isEmpty() || sleutel == null || sleutel.isEmpty() || hoogte <= 0) {
            return false;
        }
        Maat huidig = maten.get(sleutel);
        if (beelden <= 0 && huidig != null) {
            beelden = huidig.beelden;
        }
        if (megabits <= 0 && huidig != null) {
            megabits = huidig.megabits;
        }
        if (huidig != null && huidig.hoogte == hoogte
                && huidig.beelden == beelden && huidig.megabits == megabits) {
            return false;
        }

        maten.put(sleutel, new Maat(hoogte, beelden, megabits,
                System.currentTimeMillis(),
                huidig == null ? 0f : huidig.tempo));
        return true;
    }

    /**
     * A change below 0.001 counts as no change. A new key needs a positive height. An existing
     * entry keeps its other fields and gemetenOp, so only onthoud moves the timestamp.
     */
    boolean onthoudTempo(String sleutel, int hoogte, float tempo) {
        if (bron.isEmpty() || sleutel == null || sleutel.isEmpty() || tempo <= 0f) {
            return false;
        }
        Maat huidig = maten.get(sleutel);
        if (huidig != null && Math.abs(huidig.tempo - tempo) < 0.001f) {
            return false;
        }
        if (huidig == null && hoogte <= 0) {
            return false;
        }

        maten.put(sleutel, huidig == null
                ? new Maat(hoogte, 0, 0, System.currentTimeMillis(), tempo)
                : new Maat(huidig.hoogte, huidig.beelden, huidig.megabits,
                        huidig.gemetenOp, tempo));
        return true;
    }

    /**
     * Overwrites the file in full, indented by 2. Failures are only logged.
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
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Maat> paar : maten.entrySet()) {
                JSONObject maat = new JSONObject();
                maat.put("hoogte", paar.getValue().hoogte);
                maat.put("beelden", paar.getValue().beelden);
                maat.put("megabits", paar.getValue().megabits);
                maat.put("gemeten_op", paar.getValue().gemetenOp);
                // A zero tempo is left out, and the 0 default in lees restores it.
                if (paar.getValue().tempo > 0f) {
                    maat.put("tempo", paar.getValue().tempo);
                }
                json.put(paar.getKey(), maat);
            }
            try (FileOutputStream uit = new FileOutputStream(
                    new File(dir, VOOR + bron + ".json"))) {
                uit.write(json.toString(2).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Log.w("player", "beeldmaten: niet weg te schrijven voor bron " + bron, e);
        }
    }

    int aantal() {
        return maten.size();
    }
}
