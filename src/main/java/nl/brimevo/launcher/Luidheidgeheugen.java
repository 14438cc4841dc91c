package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Onthoudt per bron de geleerde luidheidscorrecties per kanaal, opgeslagen als
 * JSON-bestand.
 */
final class Luidheidgeheugen {

    /** Voorvoegsel van de bestandsnaam. */
    static final String VOOR = "luidheid-";

    /** Bron waarvoor de correcties gelden. */
    private final String bron;

    /** Correctie in dB per kanaal. */
    private final Map<String, Double> correcties;

    Luidheidgeheugen(String bron, Map<String, Double> correcties) {
        this.bron = bron == null ? "" : bron;
        // The given map is wrapped, so iterating it must hold its lock, as schrijf does.
        this.correcties = Collections.synchronizedMap(correcties);
    }

    /** Leest de correcties van een bron; bij een ontbrekend of onleesbaar bestand blijft de lijst leeg. */
    static Luidheidgeheugen lees(Context ctx, String bron) {
        final Map<String, Double> correcties = new HashMap<>();
        // Any failure, including malformed JSON, yields an empty memory instead of an exception,
        // so every channel of this bron is learned again.
        try {
            File map = Opslag.dir(ctx);
            if (map != null && bron != null && !bron.isEmpty()) {
                File bestand = new File(map, VOOR + bron + ".json");
                if (bestand.exists()) {
                    final int aantal = (int) bestand.length();
                    byte[] data = new byte[aantal];
                    try (FileInputStream stroom = new FileInputStream(bestand)) {
                        int stand = 0;
                        // read can return fewer bytes than asked, so this loops until the file
                        // length is filled or the end of the file is reached.
                        while (stand < aantal) {
                            int gelezen = stroom.read(data, stand, aantal - stand);
                            if (gelezen < 0) break;
                            stand += gelezen;
                        }
                    }
                    JSONObject obj = new JSONObject(new String(data, "UTF-8"));
                    Iterator<String> keys = obj.keys();
                    while (keys.hasNext()) {
                        String sleutel = keys.next();
                        double db = obj.optDouble(sleutel, Double.NaN);
                        // Non-numeric and out-of-range values are dropped, so correctie only
                        // returns values within MIN_DB..MAX_DB.
                        if (geldig(db)) correcties.put(sleutel, db);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("player", "luidheid: niet te lezen voor bron " + bron, e);
        }
        return new Luidheidgeheugen(bron, correcties);
    }

    /** Of een correctie een getal binnen het toegestane bereik is. */
    static boolean geldig(double db) {
        return !Double.isNaN(db) && db >= Luidheid.MIN_DB && db <= Luidheid.MAX_DB;
    }

    /** De correctie voor een kanaal, of NaN als die onbekend is. */
    double correctie(String kanaalId) {
        Double db = kanaalId == null ? null : correcties.get(kanaalId);
        return db == null ? Double.NaN : db;
    }

    /**
     * Onthoudt een correctie, afgerond op 0,1 dB. Geeft alleen true als die
     * minstens 0,5 dB van de vorige afwijkt.
     */
    boolean onthoud(String kanaalId, double db) {
        if (kanaalId == null || kanaalId.isEmpty() || !geldig(db)) return false;
        final double kort = Math.round(db * 10) / 10.0;
        Double vorig = correcties.get(kanaalId);
        // With 3.0 stored, a new 3.4 returns false, while 3.5 is stored and returns true. A true
        // result tells the caller that writing is worthwhile.
        if (vorig != null && Math.abs(vorig - kort) < 0.5) return false;
        correcties.put(kanaalId, kort);
        return true;
    }

    /** Schrijft de correcties van deze bron weg; fouten worden alleen gelogd. */
    void schrijf(Context ctx) {
        // A null or empty bron never reaches a file; its corrections live only in memory.
        if (bron.isEmpty()) return;
        try {
            File map = Opslag.dir(ctx);
            if (map == null) return;
            JSONObject obj = new JSONObject();
            synchronized (correcties) {
                for (Map.Entry<String, Double> m : correcties.entrySet()) obj.put(m.getKey(), m.getValue().doubleValue());
            }
            // The whole file is rewritten on every call.
            try (FileOutputStream stroom = new FileOutputStream(new File(map, VOOR + bron + ".json"))) {
                stroom.write(obj.toString(2).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Log.w("player", "luidheid: niet weg te schrijven voor bron " + bron, e);
        }
    }

    /** Aantal onthouden correcties. */
    int aantal() {
        return correcties.size();
    }
}
