package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bewaart de changelog die bij de geinstalleerde versiecode hoort.
 *
 * De volgorde van de lijst is die van het dashboard. Niet herordenen.
 */
final class Changelog {

    private static final String BESTAND = "changelog.json";

    private Changelog() {}

    /** Een versie met haar changelog. Beide velden nooit null. */
    static final class Versie {
        final String versienaam;
        final String changelog; // regels gescheiden door | of newline

        Versie(String versienaam, String changelog) {
            this.versienaam = versienaam == null ? "" : versienaam;
            this.changelog = changelog == null ? "" : changelog;
        }
    }

    private static File bestand(Context context) {
        return new File(Opslag.dir(context), BESTAND);
    }

    /**
     * De opgeslagen changelog, of leeg als er geen is voor deze versiecode of het
     * bestand onleesbaar is.
     */
    static List<Versie> lees(Context context, long installatie) {
        List<Versie> versies = new ArrayList<>();
        File file = bestand(context);
        if (!file.exists()) return versies;
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            StringBuilder sb = new StringBuilder();
            char[] b = new char[4096];
            int n;
            while ((n = reader.read(b)) > 0) sb.append(b, 0, n);
            JSONObject obj = new JSONObject(sb.toString());
            // Een changelog van een andere versiecode telt niet.
            if (obj.optLong("versiecode", -1) != installatie) return versies;
            JSONArray arr = obj.optJSONArray("versies");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Entries that are not objects are skipped, and missing fields become "" (see
                // Versie).
                if (o != null) versies.add(new Versie(o.optString("versienaam", ""), o.optString("changelog", "")));
            }
        } catch (Exception e) {
            Log.w("player", "changelog: niet te lezen", e);
        }
        return versies;
    }

    /**
     * Schrijft de changelog weg onder de versiecode waarbij hij hoort; null
     * bewaart een lege lijst.
     */
    static void bewaar(Context context, long installatie, JSONArray versies) {
        // FileOutputStream replaces the whole file, so only the latest versiecode is ever stored.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(bestand(context)), "UTF-8")) {
            JSONObject obj = new JSONObject();
            obj.put("versiecode", installatie);
            obj.put("versies", versies == null ? new JSONArray() : versies);
            writer.write(obj.toString());
        } catch (Exception e) {
            Log.w("player", "changelog: niet te bewaren", e);
        }
    }

    /** Een changelog uiteen in toonbare regels, lege delen geschrapt. */
    static String[] regels(String changelog) {
        if (changelog == null || changelog.trim().isEmpty()) return new String[0];
        // Runs of |, CR and LF all count as one break. For example, "a||b\r\n c" gives "a", "b",
        // "c" after trimming.
        String[] delen = changelog.split("[|\\r\\n]+");
        List<String> schoon = new ArrayList<>();
        for (String deel : delen) {
            String regel = deel.trim();
            if (!regel.isEmpty()) schoon.add(regel);
        }
        return schoon.toArray(new String[0]);
    }
}
