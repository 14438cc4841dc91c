/*
 * Manages the move from this app's package to a successor package. A static pairing maps each
 * package to its successor and back; the methods use it to pick the current package, detect
 * installs, open the successor, fetch a key from the predecessor's content provider and prompt
 * removal of the predecessor. A downloaded successor APK is tracked through overstap.json in
 * Opslag.dir, which names a file in the overstap folder; bewaar writes this state and klaar reads
 * it back. Two volatile flags hold process-wide state: one limits the removal prompt, the other
 * marks an awaited successor install until opvolgerKwamBinnen sees it.
 */
package nl.brimevo.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;

final class Overstap {

    private Overstap() {}

    static final long ZONDER_BEELD_NA_MS = 60_000L;

    static final String AUTORITEIT = ".overstap";

    static final String PERMISSIE = "nl.brimevo.overstap.SLEUTEL";

    /**
     * Intent extra that openOpvolger sets to true on the launch intent it sends.
     */
    static final String VAN_VOORGANGER = "nl.brimevo.overstap.VAN_VOORGANGER";

    private static final String STAAT = "overstap.json";
    private static final String MAP = "overstap";

    /**
     * Kept as mirror images by koppel: every put into OPVOLGER has its reverse in VOORGANGER. Both
     * are filled only in the static initializer.
     */
    private static final Map<String, String> OPVOLGER = new HashMap<>();
    private static final Map<String, String> VOORGANGER = new HashMap<>();
    static {
        koppel("nl.brimevo.player",   "nl.tiviplus.player");
        koppel("nl.brimevo.launcher", "nl.tiviplus.launcher");
    }
    private static void koppel(String van, String naar) {
        OPVOLGER.put(van, naar); VOORGANGER.put(naar, van);
    }
    static String opvolger(String pakket) {
        return OPVOLGER.get(pakket);
    }
    static String voorganger(String pakket) {
        return VOORGANGER.get(pakket);
    }

    /**
     * Returns the successor only if one is registered and the predicate says it is installed;
     * otherwise it returns eigen unchanged.
     */
    static String huidig(String eigen, Predicate<String> isGeinstalleerd) {
        String op = opvolger(eigen);
        return (op != null && isGeinstalleerd.test(op)) ? op : eigen;
    }

    /**
     * Symmetric across one pairing step: a package and its registered successor match in either
     * order. Packages two steps apart do not match, and null never matches.
     */
    static boolean zelfdeApp(String a, String b) {
        if (a == null || b == null) return false;
        return a.equals(b) || b.equals(opvolger(a)) || a.equals(opvolger(b));
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent; that exception is
     * the "not installed" answer.
     */
    static boolean staatEr(Context c, String pakket) {
        if (pakket == null) return false;
        try {
            c.getPackageManager().getPackageInfo(pakket, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static final int KORTSTE_SLEUTEL = 32;
    private static final int LANGSTE_SLEUTEL = 128;
    /**
     * Both bounds are inclusive: a length of 32 or 128 is valid, while 31 or 129 is not.
     */
    static boolean geldigeSleutel(String sleutel) {
        return sleutel != null && sleutel.length() >= KORTSTE_SLEUTEL
            && sleutel.length() <= LANGSTE_SLEUTEL;
    }

    /**
     * Returns the folder even if mkdirs fails; the failure is only logged, so callers can still
     * get a missing directory.
     */
    static File map(Context c) {
        File m = new File(Opslag.dir(c), MAP);
        if (!m.exists() && !m.mkdirs()) Log.w("player", "overstap: map niet te maken");
        return m;
    }
    /**
     * Returns null when the state file is absent, cannot be parsed, or names a file that is no
     * longer a regular file in the overstap folder.
     */
    static File klaar(Context c) {
        File staat = new File(Opslag.dir(c), STAAT);
        if (!staat.isFile()) return null;
        try (FileInputStream in = new FileInputStream(staat)) {
            byte[] b = new byte[(int) staat.length()];
            // A single read into a buffer sized to the file. For an empty file n is -1, and
            // Math.max turns that into a zero-length string, which JSONObject rejects, ending in
            // the catch.
            int n = in.read(b);
            JSONObject o = new JSONObject(new String(b, 0, Math.max(0, n), "UTF-8"));
            File bestand = new File(map(c), o.optString("bestand", ""));
            return bestand.isFile() ? bestand : null;
        } catch (Exception e) {
            Log.w("player", "overstap: staat onleesbaar (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }

    /**
     * Writes the state before clearing the folder. If writing fails it returns before any
     * deletion, so existing files stay in place.
     */
    static void bewaar(Context c, int versieCode, String versieNaam, File apk) {
        try {
            JSONObject o = new JSONObject();
            o.put("versiecode", versieCode);
            o.put("versienaam", versieNaam);
            o.put("bestand", apk.getName());
            Opslag.schrijfHeel(new File(Opslag.dir(c), STAAT), o.toString());
        } catch (Exception e) {
            Log.w("player", "overstap: staat niet te bewaren", e);
            return;
        }
        // Deletes every file in the folder except apk, so only the file the new state names
        // remains.
        File[] vond = map(c).listFiles();
        if (vond != null) for (File f : vond)
            if (!f.equals(apk) && !f.delete()) Log.w("player", "overstap: " + f.getName() + " niet op te ruimen");
    }

    /**
     * getPackageArchiveInfo gives null for a file it cannot parse as a package, which yields
     * false.
     */
    static boolean draagtPakket(Context c, File apk, String pakket) {
        PackageInfo p = c.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        return p != null && pakket.equals(p.packageName);
    }

    static void wachtOpOpvolger() {
        wachtOpOpvolger = true;
    }

    /**
     * Returns true at most once per wait: the flag is cleared as soon as the successor is found
     * installed. Later calls return false until wachtOpOpvolger is called again.
     */
    static boolean opvolgerKwamBinnen(Context c) {
        if (!wachtOpOpvolger) return false;
        if (!staatEr(c, opvolger(c.getPackageName()))) return false;
        wachtOpOpvolger = false;
        return true;
    }

    static boolean openOpvolger(Context c) {
        String op = opvolger(c.getPackageName());
        if (op == null) return false;
        PackageManager pm = c.getPackageManager();
        // The leanback intent is tried first and the regular launcher intent is the fallback.
        // NEW_TASK is added because c may not be an Activity.
        Intent i = pm.getLeanbackLaunchIntentForPackage(op);
        if (i == null) i = pm.getLaunchIntentForPackage(op);
        if (i == null) { Log.w("player", "overstap: " + op + " heeft geen ingang"); return false; }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(VAN_VOORGANGER, true);
        c.startActivity(i);
        Log.i("player", "overstap: " + op + " geopend");
        return true;
    }

    private static volatile boolean omVerwijderenGevraagd;

    /**
     * True only for the app's own source, and only when no update window is planned and none has
     * been shown.
     */
    static boolean naEenMinuutZonderBeeld(boolean bijwerkvensterGepland, boolean bijwerkvensterGehad,
            boolean eigenBron) {
        return eigenBron && !bijwerkvensterGepland && !bijwerkvensterGehad;
    }

    /**
     * zijgeladen is always required. overgedragen alone then suffices; otherwise overstapAan plus
     * one of the two prompts is needed.
     */
    static boolean teBieden(boolean zijgeladen, boolean overstapAan, boolean overgedragen,
            boolean opvolgerStaatEr, boolean apkKlaar) {
        return zijgeladen && (overgedragen || (overstapAan && (opvolgerStaatEr || apkKlaar)));
    }

    static void vraagOmVerwijderen(Activity eigen, boolean eigenKanStarten) {
        vraagOmVerwijderen(eigen, eigenKanStarten, false);
    }

    static void vraagOmVerwijderen(Activity eigen, boolean eigenKanStarten, boolean opnieuw) {
        // Asked at most once per process unless opnieuw. The flag is set before startActivity, so
        // a failed request is not retried either.
        if (!Uitgifte.zijlading() || (omVerwijderenGevraagd && !opnieuw) || !eigenKanStarten) return;
        // The flag is set only after the predecessor is found installed, so a call that stops here
        // leaves the one-time request unused.
        String oud = voorganger(eigen.getPackageName());
        if (oud == null || !staatEr(eigen, oud)) return;
        omVerwijderenGevraagd = true;
        try {
            eigen.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + oud)));
            Log.i("player", "overstap: gevraagd om " + oud + " te verwijderen");
        } catch (Exception e) {
            Log.w("player", "overstap: verwijderen niet te vragen", e);
        }
    }


    /**
     * Runs on the successor side: it asks the predecessor's provider, which is OverstapBron in
     * that package, and takes column 0 of the first row. Every failure returns an empty string:
     * not sideloaded, no predecessor, empty cursor, a key outside 32 to 128 characters, or an
     * exception.
     */
    static String haalSleutel(Context c) {
        if (!Uitgifte.zijlading()) return "";
        String pakket = voorganger(c.getPackageName());
        if (pakket == null || !staatEr(c, pakket)) return "";
        Uri uri = Uri.parse("content://" + pakket + AUTORITEIT);
        try (Cursor c2 = c.getContentResolver().query(uri, null, null, null, null)) {
            if (c2 == null || !c2.moveToFirst())
                { Log.i("player", "overstap: " + pakket + " gaf geen sleutel"); return ""; }
            String sleutel = c2.getString(0);
            if (!geldigeSleutel(sleutel)) { Log.w("player", "overstap: de sleutel van " + pakket + " is ongeldig"); return ""; }
            Log.i("player", "overstap: sleutel overgenomen van " + pakket);
            return sleutel;
        } catch (Exception e) {
            Log.w("player", "overstap: geen sleutel van " + pakket + " (" + e.getClass().getSimpleName() + ")");
            return "";
        }
    }

    private static volatile boolean wachtOpOpvolger;
}
