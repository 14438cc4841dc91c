package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vangt onverwachte crashes van de speler op en bewaart ze in {@code omgevallen.json} in
 * {@link Opslag#dir(Context)}: per crash een herkenbare regel
 *
 * <pre>
 * NullPointerException in Webhub:85 - dd-MM-yyyy HH:mm[, versie]
 * </pre>
 *
 * (de versie komt mee als die bekend is) en de volledige stack-trace. Daarna handelt de vorige
 * vanger de crash af.
 */
public final class Omvallen implements Thread.UncaughtExceptionHandler {

    /** Het bestand in {@link Opslag#dir(Context)}. */
    static final String BESTAND = "omgevallen.json";
    /** Hoeveel crashes we hooguit bewaren. */
    static final int BEWAARD = 5;
    /** De langste regel die we bewaren. */
    static final int REGEL_MAX = 120;
    /** Het pakketvoorvoegsel van onze eigen code, om de plek van een crash te vinden. */
    static final String EIGEN = "nl.brimevo.";

    private final Context context;
    private final Thread.UncaughtExceptionHandler vorige;

    private Omvallen(Context context, Thread.UncaughtExceptionHandler vorige) {
        this.context = context;
        this.vorige = vorige;
    }

    /** Zet deze vanger als standaard uncaught-exception-handler, vóór de bestaande. */
    public static void vang(Context context) {
        try {
            // Keeps the application context, because the handler lives as long as the process.
            Thread.setDefaultUncaughtExceptionHandler(new Omvallen(
                    context.getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler()));
        } catch (Throwable fout) {
            // A failure to install is only logged, and the app runs on without crash records.
            Log.w("player", "omvallen: vanger niet gezet", fout);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable crash) {
        // Eerst de spelerlog veiligstellen.
        try {
            Spelerlog.TOESTEL.bewaarNu();
        } catch (Throwable genegeerd) {
        }
        // Errors from the log are swallowed, so the crash record and the hand-off below always
        // run.
        try {
            bewaar(regel(crash, versie(), System.currentTimeMillis()), stapel(crash));
        } catch (Throwable fout) {
            // Bewaren mislukte; de vorige vanger doet de rest.
            if (vorige != null) {
                vorige.uncaughtException(thread, crash);
            } else {
                // Without an earlier handler the process is killed, so the crash always ends it.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            return;
        }
        // De vorige vanger de crash laten afhandelen, of anders het proces stoppen.
        if (vorige != null) {
            vorige.uncaughtException(thread, crash);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * De regel van de laatst bewaarde crash, of leeg als er nog geen crash bewaard is.
     */
    public static String laatste(Context context) {
        JSONArray lijst = gelezen(context);
        if (lijst == null || lijst.length() == 0) {
            return "";
        }
        // Index 0 is the newest crash, since bewaar puts each new one first.
        JSONObject eerste = lijst.optJSONObject(0);
        return eerste == null ? "" : eerste.optString("regel", "");
    }

    /**
     * De herkenbare regel: crashsoort, waar het misging, wanneer en (als bekend) de versie,
     * ingekort tot {@link #REGEL_MAX} tekens.
     */
    static String regel(Throwable crash, String versie, long tijd) {
        Throwable oorzaak = diepste(crash);
        String klassenaam = oorzaak.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the full name is used for them.
        if (klassenaam.isEmpty()) {
            klassenaam = oorzaak.getClass().getName();
        }
        String tekst = klassenaam + " in " + plek(oorzaak) + " - "
                + new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ROOT).format(new Date(tijd));
        if (versie != null && !versie.isEmpty()) {
            tekst += ", " + versie;
        }
        // On long class names the cut can drop part of the time or the version.
        return tekst.length() > REGEL_MAX ? tekst.substring(0, REGEL_MAX) : tekst;
    }

    /** De eerste stapel-regel in onze eigen code; anders de bovenste. */
    static String plek(Throwable crash) {
        StackTraceElement[] stapel = crash.getStackTrace();
        if (stapel == null || stapel.length == 0) {
            return "onbekend";
        }
        for (StackTraceElement regel : stapel) {
            // Frames in our own package are preferred, so the place points at launcher code rather
            // than at the library frame that threw.
            if (regel.getClassName().startsWith(EIGEN)) {
                return kort(regel);
            }
        }
        return kort(stapel[0]);
    }

    /** De diepste oorzaak in de oorzaak-ketting (hooguit 50 stappen). */
    static Throwable diepste(Throwable crash) {
        Throwable ch = crash;
        // The 50-step limit and the self-check stop cause chains that loop back.
        for (int i = 0; i < 50 && ch.getCause() != null && ch.getCause() != ch; i++) {
            ch = ch.getCause();
        }
        return ch;
    }

    private static String kort(StackTraceElement regel) {
        String klasse = regel.getClassName();
        // Zonder pakket.
        int punt = klasse.lastIndexOf('.');
        if (punt >= 0) {
            // "nl.brimevo.launcher.Webhub" becomes "Webhub", and nested classes keep their "$"
            // part. getLineNumber is negative when the line is unknown.
            klasse = klasse.substring(punt + 1);
        }
        return klasse + ":" + regel.getLineNumber();
    }

    private static String stapel(Throwable crash) {
        StringWriter tekst = new StringWriter();
        PrintWriter schrijver = new PrintWriter(tekst);
        crash.printStackTrace(schrijver);
        schrijver.flush();
        return tekst.toString();
    }

    /** De app-versie, of leeg als die niet op te vragen is. */
    private String versie() {
        try {
            return Dashboard.appVersie(context);
        } catch (Throwable genegeerd) {
            return "";
        }
    }

    /** Zet de nieuwste crash vooraan en bewaart er hooguit {@link #BEWAARD}. */
    private void bewaar(String regel, String stapel) throws Exception {
        JSONArray oud = gelezen(context);
        JSONArray nieuw = new JSONArray();
        // The new entry goes first, then at most four older ones, so the file never holds more
        // than BEWAARD.
        nieuw.put(new JSONObject().put("regel", regel).put("stapel", stapel));
        if (oud != null) {
            for (int i = 0; i < oud.length() && nieuw.length() < BEWAARD; i++) {
                nieuw.put(oud.get(i));
            }
        }
        // The whole file is rewritten. If the old file could not be read, its history is lost
        // here. Any exception makes uncaughtException hand off at once.
        File bestand = new File(Opslag.dir(context), BESTAND);
        FileOutputStream stroom = new FileOutputStream(bestand);
        try {
            stroom.write(new JSONObject().put("omgevallen", nieuw).toString().getBytes("UTF-8"));
        } finally {
            stroom.close();
        }
        Log.e("player", "omvallen: " + regel);
    }

    /** De bewaarde crashes, of {@code null} als er (nog) geen te lezen zijn. */
    private static JSONArray gelezen(Context context) {
        File bestand = new File(Opslag.dir(context), BESTAND);
        if (!bestand.isFile()) {
            return null;
        }
        try {
            FileInputStream stroom = new FileInputStream(bestand);
            ByteArrayOutputStream lading = new ByteArrayOutputStream();
            byte[] brok = new byte[4096];
            try {
                int aantal;
                // read returns -1 at the end of the file.
                while ((aantal = stroom.read(brok)) > 0) {
                    lading.write(brok, 0, aantal);
                }
            } finally {
                stroom.close();
            }
            return new JSONObject(lading.toString("UTF-8")).optJSONArray("omgevallen");
        } catch (Exception fout) {
            Log.w("player", "omvallen: " + BESTAND + " niet te lezen", fout);
            return null;
        }
    }
}
