package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * De bronproef: een los bestand met wat elke zenderbron opleverde.
 *
 * <p>Elke bron met een nieuw of veranderd adres wordt geproefd en de uitkomst
 * wordt bewaard. Daarnaast wordt per bron de uitkomst van de laatste ophaal
 * vastgelegd, met de oorzaak als die mislukte.</p>
 */
public class Bronproef {

    static final String BESTAND = "bronproef.json";
    static final String GELUKT = "gelukt";
    static final String GEWEIGERD = "geweigerd";       // 401/403
    static final String ONBEREIKBAAR = "onbereikbaar"; // andere HTTP-code dan 2xx, of geen verbinding
    static final String GEEN_LIJST = "geen_lijst";     // 2xx, maar het begin lijkt niet op een m3u-lijst
    static final String GEEN_ZENDERS = "geen_zenders";
    static final String NIET_OPGEHAALD = "niet_opgehaald";

    static final String OPHAAL = "ophaal";
    static final String OPHAAL_WANNEER = "ophaal_wanneer";
    static final String OORZAAK = "oorzaak";

    private static final int WACHT_MS = 8000;
    /** Hoeveel tekens van het begin van de bron worden bekeken. */
    private static final int KOP_TEKENS = 4096;

    /**
     * Guards each read-modify-write of bronproef.json within this process, so writers don't drop
     * each other's entries.
     */
    private static final Object SLOT = new Object();

    private Bronproef() {}

    /**
     * Proef alle zenderbronnen waarvan het adres nieuw of veranderd is, en leg
     * de uitkomst naast de lijst.
     */
    static void proefWatNieuwIs(Context context) {
        // Probes run outside the lock, one after another. Each may wait up to WACHT_MS to connect
        // and again to read.
        try {
            JSONArray bronnen = bronnenUitBestand(context);
            if (bronnen.length() == 0) return;

            JSONObject bekend = gelezenAlsObject(context);
            JSONObject nieuw = new JSONObject();
            for (int i = 0; i < bronnen.length(); i++) {
                JSONObject bron = bronnen.optJSONObject(i);
                if (bron == null) continue;
                String id = bron.optString("id", "");
                String url = bron.optString("url", "");
                String soort = bron.optString("soort", "m3u");
                if (id.isEmpty() || url.isEmpty()) continue;

                String afdruk = vingerafdruk(url);
                JSONObject was = bekend.optJSONObject(id);
                // An unchanged address is not probed again, whatever its earlier result was.
                if (was != null && afdruk.equals(was.optString("adres", ""))) continue;

                String uitkomst = proef(url, soort);
                JSONObject regel = new JSONObject();
                regel.put("adres", afdruk);
                regel.put("uitkomst", uitkomst);
                // Seconds since the epoch, the same unit as ophaal_wanneer.
                regel.put("wanneer", System.currentTimeMillis() / 1000L);
                nieuw.put(id, regel);
                Log.i("player", "bronproef: " + id + " -> " + uitkomst);
            }
            if (nieuw.length() == 0) return;

            synchronized (SLOT) {
                // The file is read again under the lock, so entries that others wrote since the
                // first read are kept. Each probed id's entry is replaced whole by its new line.
                JSONObject alles = gelezenAlsObject(context);
                Iterator<String> sleutels = nieuw.keys();
                while (sleutels.hasNext()) {
                    String k = sleutels.next();
                    alles.put(k, nieuw.getJSONObject(k));
                }
                schrijf(context, alles);
            }
        } catch (Exception geen) {
            Log.w("player", "bronproef: niet gelukt", geen);
        }
    }

    /** Vraagt de bron op en geeft terug hoe die reageerde. */
    private static String proef(String adres, String soort) {
        HttpURLConnection verbinding = null;
        try {
            verbinding = (HttpURLConnection) new URL(adres).openConnection();
            verbinding.setConnectTimeout(WACHT_MS);
            verbinding.setReadTimeout(WACHT_MS);
            // Redirects are followed, and the code checked is that of the last response.
            verbinding.setInstanceFollowRedirects(true);
            verbinding.setRequestProperty("User-Agent", "TVplus/1.0");

            int code = verbinding.getResponseCode();
            // These two codes are checked before the 2xx range, so they are told apart from other
            // failures.
            if (code == 401 || code == 403) return GEWEIGERD;
            if (code < 200 || code >= 300) return ONBEREIKBAAR;

            // Bij stalker-bronnen telt alleen de HTTP-code.
            if ("stalker".equals(soort)) return GELUKT;
            return begintAlsLijst(verbinding) ? GELUKT : GEEN_LIJST;
        } catch (Exception geen) {
            // Timeouts, bad URLs and I/O errors all count as onbereikbaar.
            return ONBEREIKBAAR;
        } finally {
            if (verbinding != null) verbinding.disconnect();
        }
    }

    /** Of het begin van het antwoord op een m3u-lijst lijkt. */
    private static boolean begintAlsLijst(HttpURLConnection verbinding) throws Exception {
        char[] kop = new char[KOP_TEKENS];
        try (BufferedReader lezer = new BufferedReader(
                new InputStreamReader(verbinding.getInputStream(), "UTF-8"))) {
            // There is only one read call: just what it returns, at most 4096 chars, is searched.
            int n = lezer.read(kop, 0, KOP_TEKENS);
            if (n <= 0) return false;
            String begin = new String(kop, 0, n);
            // Either marker anywhere in that head is enough; it need not be on the first line.
            return begin.contains("#EXTM3U") || begin.contains("#EXTINF");
        }
    }

    /** Korte vingerafdruk (eerste 8 bytes van SHA-256) van het adres, zodat het adres zelf niet wordt bewaard. */
    private static String vingerafdruk(String tekst) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(tekst.getBytes("UTF-8"));
            StringBuilder s = new StringBuilder();
            // Each of the 8 bytes becomes two hex digits, 16 chars in all; a byte of -1 prints as
            // ff.
            for (int i = 0; i < 8; i++) s.append(String.format("%02x", sha[i]));
            return s.toString();
        } catch (Exception geen) {
            return "";
        }
    }

    /** Legt vast of de ophaal van deze bron zenders opleverde, zonder oorzaak. */
    static void legOphaalVast(Context context, String id, boolean gelukt) {
        legOphaalVast(context, id, gelukt ? GELUKT : GEEN_ZENDERS, null, System.currentTimeMillis() / 1000L);
    }

    /** Legt de uitkomst van een ophaalronde van deze bron vast, met de oorzaak. */
    static void legRondeVast(Context context, String id, Ophaalfout.Ronde ronde) {
        // A missing round records nothing.
        if (ronde == null) return;
        // Met een oorzaak: niet opgehaald als de oude lijst bewaard bleef, anders geen zenders.
        legOphaalVast(context, id, ronde.oorzaak == null ? GELUKT
                        : ronde.bewaard ? NIET_OPGEHAALD : GEEN_ZENDERS,
                ronde.oorzaak, ronde.wanneer);
    }

    private static void legOphaalVast(Context context, String id, String ophaal,
            Ophaalfout.Oorzaak oorzaak, long wanneer) {
        // Without an id nothing is written.
        if (id == null || id.isEmpty()) return;
        try {
            synchronized (SLOT) {
                JSONObject alles = gelezenAlsObject(context);
                // This entry's probe fields are kept, and other ids are written back unchanged.
                alles.put(id, metOphaal(alles.optJSONObject(id), ophaal, oorzaak, wanneer));
                schrijf(context, alles);
            }
        } catch (Exception geen) {
            Log.w("player", "bronproef: niet vast te leggen", geen);
        }
    }

    /** Legt de ophaal naast de bestaande regel, die daarmee dus niet verloren gaat. */
    static JSONObject metOphaal(JSONObject regel, boolean gelukt, long wanneer) throws Exception {
        return metOphaal(regel, gelukt ? GELUKT : GEEN_ZENDERS, null, wanneer);
    }

    static JSONObject metOphaal(JSONObject regel, String ophaal, Ophaalfout.Oorzaak oorzaak, long wanneer) throws Exception {
        // Builds a fresh line in which only the three probe fields carry over, so a previous
        // oorzaak is dropped when this call passes none.
        JSONObject nieuw = new JSONObject();
        nieuw.put("adres", regel == null ? "" : regel.optString("adres", ""));
        nieuw.put("uitkomst", regel == null ? "" : regel.optString("uitkomst", ""));
        // With no existing line, wanneer is 0 and adres and uitkomst are empty.
        nieuw.put("wanneer", regel == null ? 0 : regel.optLong("wanneer", 0));
        nieuw.put(OPHAAL, ophaal);
        nieuw.put(OPHAAL_WANNEER, wanneer);
        if (oorzaak != null) nieuw.put(OORZAAK, Ophaalfout.woord(oorzaak));
        return nieuw;
    }

    /** Wat de laatste ophaal van elke bron opleverde. */
    static Map<String, Ophaalstand> ophaalstanden(Context context) {
        Map<String, Ophaalstand> stand = new LinkedHashMap<>();
        JSONObject alles = gelezenAlsObject(context);
        Iterator<String> sleutels = alles.keys();
        while (sleutels.hasNext()) {
            String id = sleutels.next();
            JSONObject regel = alles.optJSONObject(id);
            // Lines that were only probed, with no ophaal yet, are left out.
            if (regel == null || regel.optString(OPHAAL, "").isEmpty()) continue;
            stand.put(id, new Ophaalstand(regel.optString(OPHAAL, ""),
                    Ophaalfout.uitWoord(regel.optString(OORZAAK, ""))));
        }
        return stand;
    }

    /** De bronnen waarvan de laatste ophaal geen zenders opleverde. */
    static Set<String> zonderZenders(Context context) {
        Set<String> ids = new LinkedHashSet<>();
        JSONObject alles = gelezenAlsObject(context);
        Iterator<String> sleutels = alles.keys();
        while (sleutels.hasNext()) {
            String bron = sleutels.next();
            JSONObject regel = alles.optJSONObject(bron);
            // Only geen_zenders counts here; niet_opgehaald is not included, unlike in
            // Ophaalstand.mislukt.
            if (regel != null && GEEN_ZENDERS.equals(regel.optString(OPHAAL, ""))) ids.add(bron);
        }
        return ids;
    }

    /** De regels als array, in de volgorde van het bestand. */
    static JSONArray gelezen(Context context) {
        JSONArray uit = new JSONArray();
        try {
            JSONObject alles = gelezenAlsObject(context);
            Iterator<String> sleutels = alles.keys();
            while (sleutels.hasNext()) {
                String id = sleutels.next();
                JSONObject regel = alles.optJSONObject(id);
                if (regel == null) continue;
                JSONObject rij = new JSONObject();
                rij.put("id", id);
                rij.put("uitkomst", regel.optString("uitkomst", ""));
                rij.put("wanneer", regel.optLong("wanneer", 0));
                // ophaal_wanneer and oorzaak appear only beside an ophaal.
                if (!regel.optString(OPHAAL, "").isEmpty()) {
                    rij.put(OPHAAL, regel.optString(OPHAAL, ""));
                    rij.put(OPHAAL_WANNEER, regel.optLong(OPHAAL_WANNEER, 0));
                    if (!regel.optString(OORZAAK, "").isEmpty()) rij.put(OORZAAK, regel.optString(OORZAAK, ""));
                }
                uit.put(rij);
            }
        } catch (Exception geen) {
            Log.w("player", "bronproef: niet te lezen", geen);
        }
        return uit;
    }

    private static JSONObject gelezenAlsObject(Context context) {
        File bestand = new File(Opslag.dir(context), BESTAND);
        if (!bestand.exists()) return new JSONObject();
        try (FileInputStream in = new FileInputStream(bestand)) {
            // A missing, empty, unreadable or non-JSON file reads as an empty object. The next
            // write then replaces the file with only the new entries.
            byte[] b = new byte[(int) bestand.length()];
            int n = in.read(b);
            if (n <= 0) return new JSONObject();
            return new JSONObject(new String(b, 0, n, "UTF-8"));
        } catch (Exception geen) {
            return new JSONObject();
        }
    }

    private static void schrijf(Context context, JSONObject alles) throws Exception {
        Opslag.schrijfHeel(new File(Opslag.dir(context), BESTAND), alles.toString(2));
    }

    /**
     * Expects a JSON array of objects with id, url and an optional soort (default m3u). Any read
     * or parse error gives an empty array.
     */
    private static JSONArray bronnenUitBestand(Context context) {
        File bestand = new File(Opslag.dir(context), "zenderbronnen.json");
        if (!bestand.exists()) return new JSONArray();
        try (FileInputStream in = new FileInputStream(bestand)) {
            byte[] b = new byte[(int) bestand.length()];
            int n = in.read(b);
            if (n <= 0) return new JSONArray();
            return new JSONArray(new String(b, 0, n, "UTF-8"));
        } catch (Exception geen) {
            return new JSONArray();
        }
    }

    /** Wat de laatste ophaal opleverde, en waar dat aan lag. */
    static final class Ophaalstand {
        final String ophaal;
        final Ophaalfout.Oorzaak oorzaak;

        Ophaalstand(String ophaal, Ophaalfout.Oorzaak oorzaak) {
            this.ophaal = ophaal;
            this.oorzaak = oorzaak;
        }

        boolean geenZenders() { return GEEN_ZENDERS.equals(ophaal); }
        /** Geen zenders of helemaal niet opgehaald. */
        boolean mislukt() { return GEEN_ZENDERS.equals(ophaal) || NIET_OPGEHAALD.equals(ophaal); }
    }
    
}
