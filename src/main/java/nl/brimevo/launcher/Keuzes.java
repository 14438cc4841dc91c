/*
 * Keeps, per source, a map from profile name to chosen value, stored as a JSON object in the file
 * keuzes-<source>.json in the folder from Opslag.dir. lees loads it, van and kies read and change
 * it in memory only, and schrijf writes the whole map back, so a change made by kies is lost
 * unless schrijf follows. A missing folder, an empty source or any read error ends in GEEN, whose
 * empty source makes kies and schrijf do nothing.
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

/**
 * Gemaakte keuzes per bron, bewaard als JSON-bestand.
 */
final class Keuzes {

    /** Voorvoegsel van de bestandsnaam. */
    static final String VOOR = "keuzes-";

    /** Lege keuzes zonder bron; worden nooit weggeschreven. */
    static final Keuzes GEEN = new Keuzes("", new HashMap<String, String>());

    private final String bron;
    private final Map<String, String> gekozen;

    Keuzes(String bron, Map<String, String> gekozen) {
        this.bron = bron;
        this.gekozen = gekozen;
    }

    /** Leest de keuzes van een bron; lege waardes worden overgeslagen. */
    static Keuzes lees(Context context, String bron) {
        try {
            File map = Opslag.dir(context);
            // Without a folder or a source there is no file to name, so the shared empty GEEN is
            // returned.
            if (map == null || bron == null || bron.isEmpty()) return GEEN;
            File bestand = new File(map, VOOR + bron + ".json");
            // A source without a file yet still gets its own object, so kies works for it and
            // schrijf creates the file later.
            if (!bestand.exists()) return new Keuzes(bron, new HashMap<String, String>());
            JSONObject json = new JSONObject(tekstUit(bestand));
            Map<String, String> gekozen = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString gives the text of a value of any type, and "" for none; empty values
                // are dropped, so van cannot tell an empty entry from a missing one.
                String waarde = json.optString(key, "");
                if (!waarde.isEmpty()) gekozen.put(key, waarde);
            }
            return new Keuzes(bron, gekozen);
        } catch (Exception e) {
            Log.w("player", "keuzes: niet te lezen voor bron " + bron, e);
            return GEEN;
        }
    }

    private static String tekstUit(File bestand) throws IOException {
        try (FileInputStream invoer = new FileInputStream(bestand)) {
            ByteArrayOutputStream inhoud = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int gelezen;
            while ((gelezen = invoer.read(buffer)) > 0) inhoud.write(buffer, 0, gelezen);
            return inhoud.toString("UTF-8");
        }
    }

    /**
     * De gekozen waarde bij een profielnaam, of "" als er geen is.
     */
    String van(String profielNaam) {
        if (profielNaam == null) return "";
        String waarde = gekozen.get(profielNaam);
        return waarde == null ? "" : waarde;
    }

    /**
     * Legt een keuze vast.
     *
     * @return of er iets veranderde
     */
    boolean kies(String profielNaam, String waarde) {
        // Empty values are refused, in line with lees dropping them; with GEEN's empty source
        // every call returns false.
        if (bron.isEmpty() || profielNaam == null || profielNaam.isEmpty()
                || waarde == null || waarde.isEmpty()) return false;
        String oud = gekozen.get(profielNaam);
        // Setting the same value again reports no change, so the caller can tell whether a schrijf
        // is needed.
        if (waarde.equals(oud)) return false;
        gekozen.put(profielNaam, waarde);
        return true;
    }

    /** Schrijft de keuzes weg naar het bestand van de bron. */
    void schrijf(Context context) {
        if (bron.isEmpty()) return;
        try {
            File map = Opslag.dir(context);
            if (map == null) return;
            // The whole map is written each time and replaces the file; toString(2) indents the
            // JSON by two spaces.
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> ingang : gekozen.entrySet()) {
                json.put(ingang.getKey(), ingang.getValue());
            }
            try (FileOutputStream uitvoer =
                    new FileOutputStream(new File(map, VOOR + bron + ".json"))) {
                uitvoer.write(json.toString(2).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            // Failures are only logged; the choices stay in memory and a later schrijf can try
            // again.
            Log.w("player", "keuzes: niet weg te schrijven voor bron " + bron, e);
        }
    }

    /** Het aantal gemaakte keuzes. */
    int aantal() {
        return gekozen.size();
    }
}
