/*
 * Keeps the user's preferences as one JSON object in a file in the storage folder. Every reader
 * goes through lees, which keeps the parsed object in memory until the file's modification time or
 * length changes, and falls back to the caller's default when the file is missing or unreadable.
 * The writers zet and samenvoegen read the file straight from disk, write the whole object to a
 * ".bezig" file, rename that over the real file and then clear the memory copy. Each key's set
 * time is kept in a "_gezet" object, and samengevoegd uses it to let the most recently set value
 * win.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** De voorkeuren, bewaard als JSON in de opslagmap. */
public final class Voorkeur {

    static final String BESTAND = "voorkeuren.json";
    /** Per sleutel het tijdstip waarop hij gezet is. */
    static final String GEZET = "_gezet";

    static final String START_BIJ_BOOT = "start_bij_boot";
    static final boolean START_BIJ_BOOT_STANDAARD = false;

    static final String AUTO_BIJWERKEN = "auto_bijwerken";
    static final boolean AUTO_BIJWERKEN_STANDAARD = false;

    /** Na hoeveel uur de lijsten ververst worden. */
    static final String VERVERS_UREN = "ververs_uren";
    static final int VERVERS_UREN_STANDAARD = 6;

    /** Hoelang de lijsten vers blijven: het ingestelde aantal uren, minstens één. */
    static long versheidMs(Context context) {
        // The stored hours become milliseconds, so for example a stored 12 gives 43,200,000 ms and
        // the default 6 gives 21,600,000 ms.
        return Math.max(1, getal(context, VERVERS_UREN, VERVERS_UREN_STANDAARD)) * 3_600_000L;
    }

    static long wachtTotVerversen(long nuMs, long laatstMs, long resterendMs) {
        // Takes the larger of the given remaining time and the time since laatstMs; for example nu
        // 10,000, laatst 4,000 and resterend 2,000 give 6,000.
        return Math.max(resterendMs, nuMs - laatstMs);
    }

    private Voorkeur() {}

    /** Een positief getal, of de standaard. */
    public static int getal(Context context, String sleutel, int standaard) {
        JSONObject waarden = lees(context);
        if (waarden == null) return standaard;
        int getal = waarden.optInt(sleutel, standaard);
        // A missing key or a stored 0 or negative number gives the default.
        return getal > 0 ? getal : standaard;
    }

    /** Zoals {@link #getal} voor een niet-lege tekst. */
    public static String tekst(Context context, String sleutel, String standaard) {
        JSONObject waarden = lees(context);
        if (waarden == null) return standaard;
        String tekst = waarden.optString(sleutel, standaard);
        // An empty stored string counts as missing and also gives the default.
        return tekst.isEmpty() ? standaard : tekst;
    }

    /** De niet-lege teksten in een reeks. */
    public static List<String> lijst(Context context, String sleutel) {
        List<String> waarden = new ArrayList<>();
        JSONObject bewaard = lees(context);
        JSONArray reeks = bewaard == null ? null : bewaard.optJSONArray(sleutel);
        for (int i = 0; reeks != null && i < reeks.length(); i++) {
            String waarde = reeks.optString(i, "");
            // Empty entries are skipped, so the list can be shorter than the stored array.
            if (!waarde.isEmpty()) waarden.add(waarde);
        }
        return waarden;
    }

    /** De reeks zoals bewaard, of {@code null}. */
    public static JSONArray reeks(Context context, String sleutel) {
        JSONObject waarden = lees(context);
        return waarden == null ? null : waarden.optJSONArray(sleutel);
    }

    /** Is deze sleutel bewaard? */
    public static boolean heeft(Context context, String sleutel) {
        JSONObject waarden = lees(context);
        return waarden != null && waarden.has(sleutel);
    }

    /** Zoals {@link #getal} voor wel of niet. */
    public static boolean aan(Context context, String sleutel, boolean standaard) {
        JSONObject waarden = lees(context);
        // Unlike getal there is no range check here: any value that optBoolean cannot read as a
        // boolean gives the default.
        return waarden == null ? standaard : waarden.optBoolean(sleutel, standaard);
    }

    /** Bewaart één sleutel, met het tijdstip waarop hij gezet is. */
    public static synchronized boolean zet(Context context, String sleutel, Object waarde) {
        File bestand = new File(Opslag.dir(context), BESTAND);
        try {
            // Rechtstreeks van schijf, niet de onthouden kopie
            JSONObject waarden = vanSchijf(bestand);
            if (waarden == null) waarden = new JSONObject();
            // Only this key changes, so the other keys on disk survive. If the file is missing or
            // unreadable, writing starts from an empty object.
            waarden.put(sleutel, waarde);
            // Tijdstip per sleutel, voor het samenvoegen
            JSONObject gezet = waarden.optJSONObject("_gezet");
            if (gezet == null) gezet = new JSONObject();
            gezet.put(sleutel, Serverklok.nu());
            waarden.put("_gezet", gezet);

            // The real file is replaced only after the new content has been fully written. If the
            // rename fails, the temporary file is removed and nothing changes.
            File tijdelijk = new File(bestand.getAbsolutePath() + ".bezig");
            try (FileOutputStream uit = new FileOutputStream(tijdelijk)) {
                uit.write((waarden.toString(2) + "\n").getBytes("UTF-8"));
            }
            if (!tijdelijk.renameTo(bestand)) { tijdelijk.delete(); return false; }
            // The memory copy is dropped so that the next lees reloads. The check in lees compares
            // only time and length, so a rewrite of equal length within the same timestamp could
            // otherwise go unnoticed.
            vergeet();
            Log.i("player", "voorkeur " + sleutel + " = " + waarde);
            return true;
        } catch (Exception onbekend) {
            Log.w("player", "voorkeur " + sleutel + " niet te bewaren", onbekend);
            return false;
        }
    }

    /**
     * Voegt twee stellen voorkeuren samen. Per sleutel wint de nieuwe waarde, tenzij de oude
     * later gezet is.
     */
    static JSONObject samengevoegd(JSONObject oud, JSONObject nieuw) {
        // When one side is null, the other object is returned as it is, and two nulls give an
        // empty object.
        if (nieuw == null) return oud == null ? new JSONObject() : oud;
        if (oud == null) return nieuw;
        JSONObject oudGezet = oud.optJSONObject("_gezet");
        JSONObject nieuwGezet = nieuw.optJSONObject("_gezet");
        JSONObject samen = new JSONObject();
        JSONObject samenGezet = new JSONObject();
        try {
            java.util.Iterator<String> sleutels = oud.keys();
            while (sleutels.hasNext()) {
                String s = sleutels.next();
                if ("_gezet".equals(s)) continue;
                long oudTijd = oudGezet == null ? 0 : oudGezet.optLong(s, 0);
                long nieuwTijd = nieuwGezet == null ? 0 : nieuwGezet.optLong(s, 0);
                // The new value wins when nieuw has the key and its time is not older. Missing
                // times count as 0, so two values without a time also let the new one win. For
                // example, old set at 200 and new at 100 keeps the old value.
                samen.put(s, nieuw.has(s) && nieuwTijd >= oudTijd ? nieuw.get(s) : oud.get(s));
                // The merged key keeps the later of the two times. A key with no time at all stays
                // out of "_gezet".
                long tijd = Math.max(oudTijd, nieuw.has(s) ? nieuwTijd : 0);
                if (tijd > 0) samenGezet.put(s, tijd);
            }
            // Keys that only nieuw has are added with their own time.
            java.util.Iterator<String> nieuwSleutels = nieuw.keys();
            while (nieuwSleutels.hasNext()) {
                String s = nieuwSleutels.next();
                if (!"_gezet".equals(s) && !samen.has(s)) {
                    samen.put(s, nieuw.get(s));
                    long tijd = nieuwGezet == null ? 0 : nieuwGezet.optLong(s, 0);
                    if (tijd > 0) samenGezet.put(s, tijd);
                }
            }
            if (samenGezet.length() > 0) samen.put("_gezet", samenGezet);
        } catch (Exception onbekend) {
            Log.w("player", "voorkeuren niet samen te voegen", onbekend);
            // If merging fails, the new set is returned unmerged.
            return nieuw;
        }
        return samen;
    }

    public static synchronized boolean samenvoegen(Context context, JSONObject nieuw) {
        File bestand = new File(Opslag.dir(context), BESTAND);
        JSONObject oud = vanSchijf(bestand);
        JSONObject samen = samengevoegd(oud, nieuw);
        // If the merge changes nothing, compared by JSON text, the file is not rewritten and false
        // is returned.
        if (oud != null && samen.toString().equals(oud.toString())) return false;
        try {
            File tijdelijk = new File(bestand.getAbsolutePath() + ".bezig");
            try (FileOutputStream uit = new FileOutputStream(tijdelijk)) {
                uit.write((samen.toString(2) + "\n").getBytes("UTF-8"));
            }
            if (!tijdelijk.renameTo(bestand)) { tijdelijk.delete(); return false; }
            vergeet();
            return true;
        } catch (Exception onbekend) {
            Log.w("player", BESTAND + " niet te bewaren", onbekend);
            return false;
        }
    }

    /**
     * The parsed object from the last read from disk, together with the file time and length it
     * was read at.
     */
    private static JSONObject onthouden;
    private static long onthoudenGewijzigd;

    private static long onthoudenGroot;

    /** Leest de voorkeuren, uit het geheugen zolang het bestand niet veranderd is. */
    private static synchronized JSONObject lees(Context context) {
        File bestand = new File(Opslag.dir(context), BESTAND);
        long gewijzigd = bestand.lastModified();
        long grootte = bestand.length();
        // If the file is missing or unreadable, onthouden stays null, so every call tries the disk
        // again.
        if (onthouden != null && gewijzigd == onthoudenGewijzigd
                && grootte == onthoudenGroot) {
            return onthouden;
        }
        onthouden = vanSchijf(bestand);
        onthoudenGewijzigd = gewijzigd;
        onthoudenGroot = grootte;
        return onthouden;
    }

    private static synchronized void vergeet() {
        onthouden = null;
        onthoudenGewijzigd = 0;
        onthoudenGroot = 0;
    }

    private static JSONObject vanSchijf(File bestand) {
        if (!bestand.exists()) return null;
        try (FileInputStream bron = new FileInputStream(bestand)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] hap = new byte[8192];
            int gelezen;
            while ((gelezen = bron.read(hap)) > 0) buffer.write(hap, 0, gelezen);
            return new JSONObject(buffer.toString("UTF-8"));
        } catch (Exception onbekend) {
            Log.w("player", BESTAND + " onleesbaar", onbekend);
            return null;
        }
    }
}
