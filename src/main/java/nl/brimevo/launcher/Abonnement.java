/*
 * Keeps the subscription data of one source in a JSON file per source and exposes it through lazy
 * getters. verversMet fetches a JSON response over HTTP unless the cached file is still fresh and
 * not expired, then keeps only status, trial flag, expiry and connection limit in that file and
 * rereads it. All getters call leesEenmaal, which parses the file once per instance, so values
 * stay as they were until a successful refresh resets the flag. Static helpers decide retry
 * pauses, whether retrying continues, whether a response counts as usable, and how loosely typed
 * JSON values become numbers and booleans.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONObject;

public class Abonnement {

    public enum Uitkomst { NIET_NODIG, VERS, MISLUKT }

    /**
     * Retry pauses by attempt number; attempts past the end keep the last pause.
     */
    private static final long[] HERKANS_PAUZES_MS = {30_000, 60_000, 120_000, 300_000};
    /**
     * Flat retry pause used once retrying has lasted HERKANS_RUSTIG_NA_MS (30 minutes).
     */
    private static final long HERKANS_RUSTIG_MS = 900_000;
    private static final long HERKANS_RUSTIG_NA_MS = 30 * 60_000;
    /**
     * A response body over 64 KiB is dropped; alles then returns null and the fetch counts as
     * failed.
     */
    private static final int MAX_BYTES = 64 * 1024;
    private static final int WACHT_MS = 10_000;

    private final Context context;
    private final String bronId;

    /**
     * Cached fields are valid only after leesEenmaal; gelezen makes the file be read at most once
     * until reset.
     */
    private boolean gelezen = false;
    private String status = "";
    private boolean proef = false;
    /**
     * Expiry in epoch milliseconds; 0 means no end date.
     */
    private long verlooptOp = 0;
    private int maxVerbindingen = 0;

    private long versheidMs() {
        return Voorkeur.versheidMs(context);
    }

    public Abonnement(Context context, String bronId) {
        this.context = context.getApplicationContext();
        this.bronId = bronId;
    }

    public boolean bekend() {
        leesEenmaal();
        // An empty status means no file, a file that failed to parse, or a stored status that was
        // empty.
        return !status.isEmpty();
    }

    public boolean verlooptOoit() {
        leesEenmaal();
        return verlooptOp > 0;
    }

    public long verlooptOp() {
        leesEenmaal();
        return verlooptOp;
    }

    public boolean proef() {
        leesEenmaal();
        return proef;
    }

    public int maxVerbindingen() {
        leesEenmaal();
        return maxVerbindingen;
    }

    public boolean verlopen(long nuMs) {
        leesEenmaal();
        // Without an end date (0) the subscription never counts as expired.
        return verlooptOp > 0 && nuMs >= verlooptOp;
    }

    public long dagenTot(long nuMs) {
        leesEenmaal();
        return dagenTot(nuMs, verlooptOp, ZoneId.systemDefault());
    }

    static long dagenTot(long nuMs, long verlooptOpMs, ZoneId zone) {
        if (verlooptOpMs <= 0) {
            // No end date gives Long.MAX_VALUE, so any "days left" check treats it as never
            // running out.
            return Long.MAX_VALUE;
        }
        return Licentiestand.kalenderdagen(nuMs, verlooptOpMs, zone);
    }

    public boolean ververs(String url, boolean forceren) {
        // Only a real fresh fetch gives true; NIET_NODIG and MISLUKT both give false.
        return verversMet(url, forceren) == Uitkomst.VERS;
    }

    public Uitkomst verversMet(String url, boolean forceren) {
        // With no URL nothing is fetched and the cached file, if any, stays in use.
        if (url == null || url.isEmpty()) {
            return Uitkomst.NIET_NODIG;
        }
        File bestand = bestand();
        if (!forceren && bestand.exists()) {
            long ouderdom = System.currentTimeMillis() - bestand.lastModified();
            // Skips the network when the file is younger than the freshness setting and the cached
            // expiry has not passed.
            if (magUitBestand(ouderdom, versheidMs(), verlopen(System.currentTimeMillis()))) {
                return Uitkomst.NIET_NODIG;
            }
        }
        HttpURLConnection verbinding = null;
        try {
            verbinding = (HttpURLConnection) new URL(url).openConnection();
            verbinding.setConnectTimeout(WACHT_MS);
            verbinding.setReadTimeout(WACHT_MS);
            verbinding.setInstanceFollowRedirects(true);
            verbinding.setRequestProperty("User-Agent", "TVplus/1.0");
            int statuscode = verbinding.getResponseCode();
            if (statuscode != HttpURLConnection.HTTP_OK) {
                Log.w("player", "abonnement ophalen mislukt (HTTP " + statuscode + ")");
                return Uitkomst.MISLUKT;
            }
            String json = alles(verbinding.getInputStream());
            // Also catches a null body from an oversized response and a reply whose user_info
            // lacks a non-empty status.
            Uitkomst uitkomst = uitkomstVan(statuscode, json);
            if (uitkomst != Uitkomst.VERS) {
                Log.w("player", "abonnement: antwoord zonder user_info");
                return Uitkomst.MISLUKT;
            }
            JSONObject userInfo = new JSONObject(json).getJSONObject("user_info");
            // Only these four fields are kept; opt keeps the server's own value type, which getal
            // and waar later normalise.
            JSONObject opgeslagen = new JSONObject();
            opgeslagen.put("status", userInfo.optString("status", ""));
            opgeslagen.put("is_trial", userInfo.opt("is_trial"));
            opgeslagen.put("exp_date", userInfo.opt("exp_date"));
            opgeslagen.put("max_connections", userInfo.opt("max_connections"));
            try (FileOutputStream uit = new FileOutputStream(bestand)) {
                uit.write(opgeslagen.toString().getBytes("UTF-8"));
            }
            // Clearing the flag makes leesEenmaal reread the file just written, so the fields and
            // the log line show the new data.
            gelezen = false;
            leesEenmaal();
            Log.i("player", "abonnement " + bronId + ": " + status
                    + (proef ? " (proef)" : "")
                    + (verlooptOp > 0
                    ? ", verloopt over " + dagenTot(System.currentTimeMillis()) + " dagen"
                    : ", geen einddatum")
                    + ", max " + maxVerbindingen + " verbinding(en)");
            return Uitkomst.VERS;
        } catch (Exception e) {
            Log.w("player", "abonnement ophalen mislukt (" + e.getClass().getSimpleName() + ")");
            return Uitkomst.MISLUKT;
        } finally {
            if (verbinding != null) {
                verbinding.disconnect();
            }
        }
    }

    static long herkansPauze(int poging, long nahMs) {
        if (nahMs >= HERKANS_RUSTIG_NA_MS) {
            return HERKANS_RUSTIG_MS;
        }
        // Attempt numbers map to slots, clamped at both ends: 0 or 1 gives 30 s, 3 gives 120 s, 7
        // gives 300 s.
        int plek = Math.max(0, Math.min(poging, HERKANS_PAUZES_MS.length) - 1);
        return HERKANS_PAUZES_MS[plek];
    }

    static boolean herkansenGaatDoor(long nahMs) {
        // Retrying runs for the first three hours since it started; a negative elapsed time stops
        // it.
        return nahMs >= 0 && nahMs < 180 * 60_000;
    }

    static Uitkomst uitkomstVan(int statuscode, String json) {
        if (statuscode != HttpURLConnection.HTTP_OK || json == null || json.isEmpty()) {
            return Uitkomst.MISLUKT;
        }
        try {
            // Usable means a user_info object with a non-empty status; malformed JSON also gives
            // MISLUKT.
            JSONObject userInfo = new JSONObject(json).optJSONObject("user_info");
            return userInfo == null || userInfo.optString("status", "").isEmpty()
                    ? Uitkomst.MISLUKT : Uitkomst.VERS;
        } catch (Exception e) {
            return Uitkomst.MISLUKT;
        }
    }

    private void leesEenmaal() {
        if (gelezen) {
            return;
        }
        // Set before reading so a missing or broken file is not retried on every getter call.
        gelezen = true;
        File bestand = bestand();
        if (!bestand.exists()) {
            return;
        }
        try (BufferedReader invoer = new BufferedReader(
                new InputStreamReader(new FileInputStream(bestand), "UTF-8"))) {
            StringBuilder inhoud = new StringBuilder();
            String regel;
            while ((regel = invoer.readLine()) != null) {
                // Lines are joined without separators, which JSON parsing does not need.
                inhoud.append(regel);
            }
            JSONObject json = new JSONObject(inhoud.toString());
            status = json.optString("status", "");
            proef = waar(json.opt("is_trial"));
            maxVerbindingen = (int) getal(json.opt("max_connections"));
            // exp_date is stored in seconds and converted to milliseconds; e.g. 1700000000 becomes
            // 1700000000000.
            verlooptOp = getal(json.opt("exp_date")) * 1000;
        } catch (Exception e) {
            Log.w("player", "abonnement teruglezen mislukt: " + e);
            // A broken file makes bekend() false; fields set before the error keep their values.
            status = "";
        }
    }

    static String naamBijVerlopen(boolean verlopen, String voorkeurNaam, List<String> alleNamen) {
        // When expired the preferred name is used; otherwise a name is used only if the list holds
        // exactly one, and null becomes "".
        String naam = verlopen ? voorkeurNaam
                : (alleNamen != null && alleNamen.size() == 1 ? alleNamen.get(0) : null);
        return naam == null ? "" : naam.trim();
    }

    /**
     * Converts numbers and numeric strings to long; null, JSON null, empty or non-numeric text
     * gives 0, and a decimal Number is truncated.
     */
    static long getal(Object waarde) {
        if (waarde == null || waarde == JSONObject.NULL) {
            return 0;
        }
        if (waarde instanceof Number) {
            return ((Number) waarde).longValue();
        }
        try {
            String tekst = waarde.toString().trim();
            return tekst.isEmpty() ? 0 : Long.parseLong(tekst);
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean waar(Object waarde) {
        if (waarde == null || waarde == JSONObject.NULL) {
            return false;
        }
        if (waarde instanceof Boolean) {
            return (Boolean) waarde;
        }
        String tekst = waarde.toString().trim();
        // Only "1" or "true" in any case counts; e.g. Integer 1 gives "1" and is true, "yes" is
        // false.
        return tekst.equals("1") || tekst.equalsIgnoreCase("true");
    }

    private String alles(InputStream invoer) throws Exception {
        ByteArrayOutputStream uit = new ByteArrayOutputStream();
        byte[] stuk = new byte[4096];
        int gelezen;
        try {
            // The size check runs after each chunk, so up to one extra 4096-byte chunk can be
            // buffered before giving up.
            while ((gelezen = invoer.read(stuk)) > 0) {
                uit.write(stuk, 0, gelezen);
                if (uit.size() > MAX_BYTES) {
                    return null;
                }
            }
        } finally {
            invoer.close();
        }
        return uit.toString("UTF-8");
    }

    private File bestand() {
        // One file per source id in the app's storage directory, shared by every instance for that
        // source.
        return new File(Opslag.dir(context), "abonnement-" + bronId + ".json");
    }

    static boolean magUitBestand(long ouderdomMs, long versheidMs, boolean verlopen) {
        // An expired cache is never trusted, so expiry always forces a new fetch.
        if (verlopen) {
            return false;
        }
        return ouderdomMs < versheidMs;
    }
}
