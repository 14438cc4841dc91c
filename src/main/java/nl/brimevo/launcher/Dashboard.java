/*
 * Keeps the device in contact with the dashboard server over HTTP. One daemon loop, started by
 * zorgDatHijBelt, registers with a token and then polls the state endpoint with the last applied
 * version and the highest event id seen. It writes what comes back to the managed files and
 * reports its own state in return. All lasting fields live in dashboard.json: lees reloads them
 * and schrijf writes them back under the class lock, so separate Dashboard instances (the loop,
 * bewijs, the successor thread) share state only through that file and the static fields.
 * Reactions go to the registered Kant, and other methods fetch apks, a successor package, update
 * data, the message list, privacy text and film or person data.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Het contact met het eigen dashboard: aanmelden, de stand ophalen en toepassen,
 * de eigen stand melden en bestanden zoals apk's ophalen.
 */
class Dashboard {

    private static final String TAG = "player";
    private static final String BESTAND = "dashboard.json";
    /**
     * Default pause of 30 s, used when there is no address, after a 401 or an unpaired state, and
     * after any failed loop round.
     */
    private static final long RUST_MS = 30_000L;

    /** Minimale tijd per ronde van de beluslus. */
    static final long ONDERGRENS_RONDE_MS = 2_000;

    /** Hoe lang we wachten voor we opnieuw aanmelden zolang we nog niet zijn aangenomen. */
    private static final long WACHT_OP_AANNEMEN_MS = 5_000L;

    /** De reden die het dashboard opgeeft als het toestel is losgekoppeld. */
    static final String LOSGEKOPPELD = "losgekoppeld";

    /** De bestandsnaam van de privacyverklaring, per taal een eigen bestand. */
    static final String PRIVACY_BESTAND = "privacy-%s.json";

    /** Waar de opgehaalde berichtenlijst wordt bewaard. */
    static final String BERICHTENLIJST_BESTAND = "berichtenlijst.json";

    /**
     * Read timeout of 10 s, used only by haalBerichtenlijst and haalPrivacy in place of the 60 s
     * default that open sets.
     */
    private static final int BERICHTENLIJST_LEESTIJD_MS = 10_000;
    /**
     * Connect and read timeout of 5 s for the short person queries in casting.
     */
    private static final int CASTING_MS = 5_000;
    /**
     * Default read timeout of 60 s for open and for file downloads in haalBestand.
     */
    private static final int WACHT_MS = 60_000;
    /**
     * One day in milliseconds (24 × 3,600,000): the "log skipped" line in magLoggenZonderBron is
     * written at most this often.
     */
    private static final long SKIP_MELDING_MS = 86_400_000L;
    /**
     * One week in milliseconds (7 × 86,400,000), handed to Bronstand.magEenLogMee and used to work
     * out the hours left in that log line.
     */
    private static final long ZONDER_BRON_MS = 604_800_000L;

    /** Een toegangsbewijs van het dashboard, geldig tot {@link #tot}. */
    static final class Bewijs {
        final String token;
        final String projectId;
        /**
         * Expiry as wall-clock milliseconds from System.currentTimeMillis, compared in bewijs
         * against the current time.
         */
        final long tot;

        Bewijs(String token, String projectId, long tot) {
            this.token = token;
            this.projectId = projectId;
            this.tot = tot;
        }
    }

    /** De kant van de app die op het dashboard reageert. */
    interface Kant {

        /** Vult de eigen stand aan die naar het dashboard gaat. */
        void vulEigenStand(Context context, JSONObject stand) throws Exception;

        /** Een gebeurtenis die het dashboard doorgaf. */
        void naGebeurtenis(Context context, String wie, String gebeurtenis, String bron);

        /** De camera's die bij het toegangsbewijs horen. */
        void naCameranamen(Context context, JSONArray namen);

        /** Er zijn bestanden van een nieuwe stand geschreven. */
        void naNieuweStand();

        /** De afspeellijst is vergeten na het ontkoppelen. */
        default void naOntkoppeld(Context context, String reden) {}
    }

    /**
     * A Kant that does nothing, so kant is never null. zetKant(null) puts it back, and
     * naOntkoppeld falls to the interface default.
     */
    private static final Kant STILLE_KANT = new Kant() {
        @Override
        public void vulEigenStand(Context context, JSONObject stand) {}

        @Override
        public void naGebeurtenis(Context context, String wie, String gebeurtenis, String bron) {}

        @Override
        public void naCameranamen(Context context, JSONArray namen) {}

        @Override
        public void naNieuweStand() {}
    };

    /**
     * Volatile because zetKant may run on any thread while the loop thread and the main-thread
     * posts from seinen read it.
     */
    private static volatile Kant kant = STILLE_KANT;

    /** De bestanden die het dashboard mag zetten. */
    private static final String[] BEHEERD = {"config", "voorkeuren", "meldingsregels", "zenderbronnen", "landcodes", "licentie", "merk"};

    /**
     * Static, so every instance in this process sees a handover at once, even before it rereads
     * the file. Only draagOver sets it.
     */
    private static volatile boolean overgedragenInDitProces;

    /**
     * draait is only ever set to true in this class. Once the loop returns after a handover,
     * zorgDatHijBelt will not start another loop in this process.
     */
    private static Thread lus;
    private static volatile boolean draait;

    /**
     * Static locks, so across all instances at most one successor download (OPHALEN) and one
     * update download (BIJWERKEN) run at a time.
     */
    private static final Object OPHALEN = new Object();
    private static final Object BIJWERKEN = new Object();

    /**
     * The cached access proof shared by the process. It is read and replaced only inside the
     * static synchronized bewijs.
     */
    private static Bewijs bewaard;

    private final Context context;
    private final File bestand;
    /**
     * Used by seinen so that Kant.naGebeurtenis runs on the main thread, not on the loop thread.
     */
    private final Handler hoofd = new Handler(Looper.getMainLooper());

    /**
     * If this is empty after lees, the standard address resource is filled in. It stays empty only
     * when that resource is blank.
     */
    private String adres = "";
    /**
     * A 64-character hex key from nieuweSleutel, or one taken over from Overstap.haalSleutel. It
     * is sent as the Bearer header and, during registration, in the body.
     */
    private String token = "";
    private String koppelcode = "";
    /**
     * magMelden needs both: meldenAan true and a non-empty meldcode.
     */
    private boolean meldenAan;
    private String meldcode = "";
    private String berichten = "[]";   // de berichten zoals het dashboard ze stuurt, als json-tekst
    private int berichtenlijst;        // 0 = er is geen berichtenlijst
    private String controlecode = "";
    private boolean gekoppeld;         // aangenomen, wij mogen de stand bellen
    private int versie = -1;           // de versie van de stand die we hebben toegepast
    /** De afspeellijst is gewist na het ontkoppelen. */
    private boolean afspeellijstVergeten;
    /**
     * Set from each applied state. Going from false to true starts the successor download in
     * toepassen.
     */
    private boolean overstap;
    /** Deze installatie heeft haar sleutel overgedragen, ook na een herstart. */
    private boolean overgedragen;
    /** De bronnen die het dashboard aanneemt, als json-array. */
    private String bronnen = "";
    /**
     * The highest event id handed on by seinen. It is stored and sent with every state request so
     * that events already seen are not sent again.
     */
    private int gezien;
    /**
     * Not stored on disk. It is set from log_gevraagd on every full state and cleared in melden
     * once the request is served or needs no log.
     */
    private boolean logGevraagd;

    /**
     * nieuw decides whether an exception gets a full log line or a short repeat line, and herstel
     * yields a message (or null) after a round that succeeds.
     */
    private final Foutdemping demping = new Foutdemping();

    static void zetKant(Kant nieuw) {
        // A null argument brings back the silent Kant instead of storing null.
        kant = nieuw == null ? STILLE_KANT : nieuw;
    }

    Dashboard(Context context) {
        // Holds the application context so the object can live on in a background thread. lees
        // runs at once, so every field reflects the stored file.
        this.context = context.getApplicationContext();
        bestand = new File(Opslag.dir(this.context), BESTAND);
        lees();
    }

    /** Hoe lang er nog gerust moet worden na een ronde die zo lang duurde. */
    static long rustNaRonde(long duur) {
        // Pads a loop round to at least 2,000 ms. A round of 500 ms gives a 1,500 ms rest, 2,500
        // ms gives 0, and a negative duration counts as 0, giving 2,000 ms.
        return Math.max(0L, ONDERGRENS_RONDE_MS - Math.max(0L, duur));
    }

    boolean magMelden() {
        // Both report links return an empty text unless this holds.
        return meldenAan && !meldcode.isEmpty();
    }

    boolean overstapAan() {
        return overstap;
    }

    /** Is deze installatie al overgedragen. */
    boolean overgedragen() {
        // True when either the stored flag or the flag for this process is set, so a handover from
        // another instance counts even before this one writes.
        return overgedragen || overgedragenInDitProces;
    }

    static boolean overgedragenInDitProces() {
        return overgedragenInDitProces;
    }

    /**
     * Draagt de sleutel over aan de opvolger. Geeft de sleutel, of een lege tekst
     * als er niets (meer) over te dragen is.
     */
    String draagOver() {
        // Takes the class lock and rereads the file first, so two instances can never both hand
        // out the key. A second call, here or elsewhere in the process, returns an empty text.
        synchronized (Dashboard.class) {
            lees();
            if (overgedragen()) return "";
            // A copy is taken because schrijf, via schrijfOnderGrendel, blanks this.token once
            // overgedragen is set.
            String token = this.token;
            if (token.isEmpty()) return "";
            overgedragenInDitProces = true;
            overgedragen = true;
            // vergeetAfspeellijst takes the same lock again (Java locks are reentrant), and its
            // naOntkoppeld callback runs while the lock is still held.
            vergeetAfspeellijst("overgedragen");
            // Writing here stores the handover flag and removes the key and pairing from
            // dashboard.json.
            schrijf();
            return token;
        }
    }

    static boolean moetVergeten(boolean wasGekoppeld, boolean isGekoppeld, String reden, boolean wasNest) {
        // True only on a change from paired to unpaired, and then only when wasNest is set or the
        // reason is exactly LOSGEKOPPELD. The callers in this class always pass false for
        // isGekoppeld: the 401 path passes wasNest true, and the unpaired state passes its reason.
        return wasGekoppeld && !isGekoppeld && (wasNest || LOSGEKOPPELD.equals(reden));
    }

    static boolean moetEenmaligVergeten(boolean kip, String reden, boolean eerdereRonde, boolean lijstBestond) {
        // True only when kip is false, the playlist was not already forgotten, zenderbronnen.json
        // exists and the reason is LOSGEKOPPELD. An unpaired device therefore deletes its list
        // once, not on every registration attempt.
        return !kip && !eerdereRonde && lijstBestond && LOSGEKOPPELD.equals(reden);
    }

    /** Wist de afspeellijst en zet de versie terug, zodat de volgende stand alles opnieuw levert. */
    private void vergeetAfspeellijst(String reden) {
        // This does not write dashboard.json itself. Each caller in this class runs schrijf
        // afterwards, which stores versie -1 and the forgotten flag.
        synchronized (Dashboard.class) {
            File bestand = new File(Opslag.dir(context), "zenderbronnen.json");
            if (bestand.exists()) {
                if (!bestand.delete()) Log.w(TAG, "dashboard: de afspeellijst is niet te wissen");
            }
            // With version -1 the next state request asks from scratch, so the server sends all
            // managed files again.
            versie = -1;
            afspeellijstVergeten = true;
        }
        Log.i(TAG, "dashboard: ontkoppeld (" + reden + "), afspeellijst vergeten");
        // Runs on the calling thread (the loop or the caller of draagOver), not posted to the main
        // thread.
        kant.naOntkoppeld(context, reden);
    }

    String adres() { return adres; }

    String koppelcode() { return koppelcode; }

    String controlecode() { return controlecode; }

    /** Het adres van de koppelpagina, of een lege tekst. */
    String koppeladres() {
        String code = koppelcode();
        // The pairing link needs both an address and a pairing code. Otherwise an empty text tells
        // the caller there is nothing to show.
        if (adres.isEmpty() || code.isEmpty()) return "";

        String basis = koppelBasis(
                context.getString(R.string.koppel_adres),
                context.getString(R.string.dashboard_standaard_adres),
                adres);
        // The pairing code is appended after "/koppel/" on a base that has no trailing slash.
        return basis + "/koppel/" + code;
    }

    /**
     * Volgt het adres de standaard en is er een zichtbaar koppeladres, dan dat;
     * anders het adres zelf, zonder slash op het eind.
     */
    static String koppelBasis(String zichtbaar, String standaard, String adres) {
        // Trailing slashes are removed from all three values before comparing, so an address and
        // the standard address that differ only in trailing slashes or letter case count as equal.
        String bouwsteen = zonderSlash(adres);
        // With no visible pairing address configured, the device's own address is always used.
        if (zonderSlash(zichtbaar).isEmpty()) return bouwsteen;
        return bouwsteen.equalsIgnoreCase(zonderSlash(standaard)) ? zonderSlash(zichtbaar) : bouwsteen;
    }

    private static String zonderSlash(String adres) {
        // Null gives an empty text. Otherwise the value is trimmed and every trailing slash is
        // removed, so "x//" becomes "x".
        return adres == null ? "" : adres.trim().replaceAll("/+$", "");
    }

    String meldadres(String naam) {
        if (!magMelden()) return "";
        // The report path is /melden/<meldcode>?soort=<naam>, built on link, so it is also empty
        // when no address is set.
        return link("/melden/" + meldcode + "?soort=" + naam);
    }

    String berichtenadres() {
        return magMelden() ? link("/melden/" + meldcode + "/berichten") : "";
    }

    int berichtenlijst() { return berichtenlijst; }

    List<Tvberichten.Bericht> berichten() {
        try {
            // The messages are kept as JSON text and parsed on every call. Text that does not
            // parse gives an empty list instead of an error.
            return Tvberichten.ontleed(new JSONArray(berichten));
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    String link(String pad) {
        // An empty result with no address means open() would build a URL from an empty text. The
        // public fetch methods check adres first.
        if (adres.isEmpty()) return "";
        String basis = adres.replaceAll("/+$", "");
        return basis + pad;
    }

    String logoadres(String naam) {
        // The key itself is not in the link, but a key is required so the link is only offered to
        // a registered device. The name is percent-encoded with Uri.encode.
        if (adres.isEmpty() || token.isEmpty() || naam == null || naam.isEmpty()) return "";

        return link("/api/zender/logo?sleutel=" + Uri.encode(naam));
    }

    String plaatadres(String pad) {
        if (adres.isEmpty() || token.isEmpty() || pad == null || pad.isEmpty()) return "";
        return link("/api/plaat?pad=" + Uri.encode(pad));
    }

    String sleutel() { return token; }

    /**
     * True from the moment the list is forgotten until a registration is accepted again (aanmelden
     * clears the flag), and only while unpaired.
     */
    boolean vergatZijnLijst() { return afspeellijstVergeten && !gekoppeld; }

    boolean gekoppeld() { return gekoppeld; }

    /**
     * Of het dashboard deze bron aanneemt. Zonder koppeling of bron geldt alles;
     * zonder bronnenlijst alleen google.
     */
    boolean neemtAan(String bron) {
        // Without a source name, without an address or while unpaired, every source is allowed.
        if (bron == null || bron.isEmpty() || adres.isEmpty() || !gekoppeld) return true;
        // With no source list stored yet, only the one fixed source name in this line is allowed.
        if (bronnen.isEmpty()) return "google".equals(bron);
        // bronnen holds JSON array text, and the check looks for the quoted name in it. With
        // ["ab","c"], "c" matches but "a" does not, because the quotes must enclose the exact
        // name.
        return bronnen.contains("\"" + bron + "\"");
    }

    void zetAdres(String direct) {
        // The value is trimmed and stored at once. An empty value is replaced by the standard
        // address on the next lees.
        adres = direct == null ? "" : direct.trim();
        schrijf();
    }

    /** Start de beluslus als die nog niet draait. */
    static synchronized void zorgDatHijBelt(Context context) {
        // The method is static synchronized, so two concurrent calls cannot both start a loop. The
        // thread is a daemon and does not keep the process alive.
        if (draait) {
            return;
        }
        draait = true;
        lus = new Thread(new Runnable() {
            @Override
            public void run() {
                // The Dashboard is built on the loop thread, so its first file read happens there
                // and not on the caller's thread.
                new Dashboard(context).bellen();
            }
        }, "dashboard");
        lus.setDaemon(true);
        lus.start();
    }

    /**
     * Each round goes in a set order: reload the state, stop after a handover, make sure there is
     * a key, register until accepted, then poll the state and report. Any exception in a round
     * gets a damped log line and a 30 s pause, and the loop goes on.
     */
    private void bellen() {
        while (true) {
            try {
                // Reloading every round picks up changes that other instances wrote, such as a new
                // address or a handover from draagOver.
                lees();
                if (adres.isEmpty()) {
                    rust();
                    continue;
                }

                if (overgedragen()) {
                    Log.i(TAG, "dashboard: overgedragen aan de opvolger, de lus stopt");
                    return;
                }

                // A key taken over from an earlier installation is preferred. The result is
                // written at once, so a restart reuses the same key instead of registering a new
                // one.
                if (token.isEmpty()) {
                    // Eerst een sleutel van een eerdere installatie proberen, anders een nieuwe.
                    token = Overstap.haalSleutel(context);
                    if (token.isEmpty()) token = nieuweSleutel();
                    schrijf();
                }

                if (!gekoppeld) {
                    aanmelden();
                    if (!gekoppeld) {
                        // While waiting for the dashboard to accept the device, registration is
                        // retried every 5 s instead of every 30 s.
                        rust(WACHT_OP_AANNEMEN_MS);
                        continue;
                    }
                }

                // elapsedRealtime is monotonic, so a change of wall clock cannot distort the
                // length of the round.
                long begin = SystemClock.elapsedRealtime();

                haalStand();

                // Only reached when the round did not throw. The damper can then report that
                // contact is back.
                String melding = demping.herstel(System.currentTimeMillis());
                if (melding != null) Log.i(TAG, "dashboard: " + melding);

                // For example, a poll that took 800 ms leads to a 1,200 ms rest, so the server is
                // polled at most once every 2 s.
                long rest = rustNaRonde(SystemClock.elapsedRealtime() - begin);
                if (rest > 0) rust(rest);
            } catch (Exception ex) {
                // Herhaalde fouten worden gedempt gelogd.
                String tekst = "dashboard: niet bereikbaar";
                // The first occurrence of an error logs the full stack trace. Repeats get only the
                // short text that the damper builds.
                if (demping.nieuw(ex, System.currentTimeMillis())) {
                    Log.w(TAG, tekst, ex);
                } else {
                    Log.w(TAG, demping.herhaling(tekst));
                }
                rust();
            }
        }
    }

    /** Zonder werkende bron gaat er hoogstens eens per week een log mee. */
    private boolean magLoggenZonderBron() {
        // With a working source the log may always go along. Otherwise Bronstand.magEenLogMee
        // decides, from the time the last log was sent and the one-week span.
        if (!Bronstand.zonderWerkendeBron()) return true;

        long nu = System.currentTimeMillis();
        long verstuurdOp = Logboek.verstuurdOp(context);
        if (Bronstand.magEenLogMee(true, verstuurdOp, nu, ZONDER_BRON_MS)) return true;

        // skipGemeld starts at 0 and is not stored, so the first skip in each instance is always
        // logged.
        if (nu - skipGemeld >= SKIP_MELDING_MS) {
            skipGemeld = nu;
            // The hours left are the week minus the time since the last send, in whole hours. A
            // log sent 100 hours ago gives (168 − 100) = 68 hours.
            Log.i(TAG, "dashboard: log overgeslagen, geen werkende bron; volgende over "
                    + (ZONDER_BRON_MS - (nu - verstuurdOp)) / 3_600_000L
                    + " uur");
        }
        return false;
    }

    private long skipGemeld;

    private void rust() { rust(RUST_MS); }

    private void rust(long ms) {
        try {
            // When interrupted, the sleep ends early and the interrupt flag is set again for the
            // code that follows.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Het toegangsbewijs voor Google, bewaard tot het verloopt. */
    static synchronized Bewijs bewijs(Context context) {
        Bewijs nu = bewaard;
        if (nu != null && System.currentTimeMillis() < nu.tot) return nu;

        // A fresh instance reads dashboard.json, because this static method has no loop state. It
        // needs an address, a key and an accepted pairing.
        Dashboard dashboard = new Dashboard(context);
        if (dashboard.adres.isEmpty() || !dashboard.gekoppeld || dashboard.token.isEmpty()) return null;

        try {
            HttpURLConnection conn = dashboard.open("/api/tv/nest", "GET", true);
            int code = conn.getResponseCode();
            // A 409 gives null without a log line. Every other status except 200 is logged and
            // also gives null.
            if (code == 409) {
                conn.disconnect();
                return null;
            }
            if (code != 200) {
                Log.w(TAG, "dashboard: geen toegangsbewijs, code " + code);
                conn.disconnect();
                return null;
            }

            JSONObject bewijs = new JSONObject(lees(conn.getInputStream()));
            conn.disconnect();

            String token = tekst(bewijs, "token");
            String project = tekst(bewijs, "project_id");
            // Both token and project_id must be non-empty, or nothing is cached and null is
            // returned.
            if (token.isEmpty() || project.isEmpty()) return null;

            // The cameras array, possibly null, goes to the Kant before the access proof is
            // cached.
            kant.naCameranamen(context, bewijs.optJSONArray("cameras"));

            // verloopt_over is in seconds, defaults to 3,300 and is raised to at least 60. A value
            // of 10 gives an expiry of now + 60,000 ms, and a missing value gives now + 3,300,000
            // ms.
            long verloopt = System.currentTimeMillis() + Math.max(60L, bewijs.optLong("verloopt_over", 3300L)) * 1000L;
            bewaard = new Bewijs(token, project, verloopt);
            Log.i(TAG, "dashboard: toegangsbewijs voor Google opgehaald");
            return bewaard;
        } catch (Exception e) {
            Log.w(TAG, "dashboard: toegangsbewijs niet op te halen", e);
            return null;
        }
    }

    private String toestelnummer() {
        try {
            // Reads the platform ANDROID_ID. Null or any error becomes an empty text, so
            // registration never fails on it.
            String id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            Log.w(TAG, "toestelnummer niet te lezen", e);
            return "";
        }
    }

    private String tijdzone() {
        try {
            // The default time zone ID. A runtime error becomes an empty text.
            return TimeZone.getDefault().getID();
        } catch (RuntimeException e) {
            Log.w(TAG, "tijdzone niet te lezen", e);
            return "";
        }
    }

    /**
     * Registration is posted without the Authorization header, with the key in the body. Its
     * answer sets gekoppeld, the pairing code and the check code, and all of these are stored.
     */
    private void aanmelden() throws Exception {
        JSONObject lichaam = new JSONObject();
        lichaam.put("token", token);
        lichaam.put("toestel", Build.MODEL);
        lichaam.put("app_versie", appVersie());
        lichaam.put("toestelnummer", toestelnummer());
        lichaam.put("tijdzone", tijdzone());

        JSONObject antwoord = verstuur("/api/tv/aanmelden", "POST", lichaam, false);
        // An empty response body gives null from verstuur and leaves every field unchanged. A
        // non-2xx status throws to bellen instead.
        if (antwoord == null) return;

        gekoppeld = antwoord.optBoolean("gekoppeld", false);
        // Acceptance clears the forgotten flag. Without it, the playlist is dropped at most once
        // for the reason LOSGEKOPPELD.
        if (gekoppeld) afspeellijstVergeten = false;
        else if (moetEenmaligVergeten(false, tekst(antwoord, "reden"), afspeellijstVergeten,
                new File(Opslag.dir(context), "zenderbronnen.json").exists())) {
            vergeetAfspeellijst(LOSGEKOPPELD);
        }
        // A missing or null pairing code keeps the old one. The check code, by contrast, is always
        // overwritten, and a missing one becomes empty.
        if (!antwoord.isNull("koppelcode")) koppelcode = tekst(antwoord, "koppelcode");
        controlecode = tekst(antwoord, "controlecode");
        schrijf();
        Log.i(TAG, gekoppeld ? "dashboard: aangenomen" : "dashboard: wacht op aannemen, code " + koppelcode);
    }

    private void haalStand() throws Exception {
        // Sends the applied version and the highest event id, so the server can answer 204 when
        // nothing has changed since then.
        HttpURLConnection conn = open("/api/tv/stand?versie=" + versie + "&gezien=" + gezien, "GET", true);
        int code = conn.getResponseCode();

        // On 204 nothing is applied, but the device's own state is still reported and the contact
        // is recorded.
        if (code == 204) {
            // Niets nieuws; de eigen stand wel melden.
            conn.disconnect();
            melden();
            Dashboardcontact.gehoord(context);
            return;
        }

        // An unknown key unpairs the device and resets the version. Because wasNest is true,
        // moetVergeten holds whenever the device was paired, so the playlist is dropped. The 30 s
        // pause comes before the next loop round registers again.
        if (code == 401) {
            Log.w(TAG, "dashboard: sleutel onbekend, opnieuw aanmelden");
            boolean was = gekoppeld;
            gekoppeld = false;
            versie = -1;
            vergeetBerichtenlijst();
            if (moetVergeten(was, false, "", true)) vergeetAfspeellijst("verwijderd");
            schrijf();
            conn.disconnect();
            rust();
            return;
        }

        // Any other status throws, so bellen logs it through the damper and pauses 30 s.
        if (code != 200) {
            conn.disconnect();
            throw new Exception("dashboard gaf " + code);
        }

        JSONObject stand = new JSONObject(lees(conn.getInputStream()));
        conn.disconnect();

        // A 200 that says unpaired keeps the version but drops the message list. The playlist goes
        // only when the reason is LOSGEKOPPELD and the device was paired.
        if (!stand.optBoolean("gekoppeld", false)) {
            boolean was = gekoppeld;
            gekoppeld = false;
            vergeetBerichtenlijst();
            String reden = tekst(stand, "reden");
            if (moetVergeten(was, false, reden, false)) vergeetAfspeellijst(reden);
            koppelcode = tekst(stand, "koppelcode");
            controlecode = tekst(stand, "controlecode");
            schrijf();
            rust();
            return;
        }

        // The state is applied before events are handed on, and both happen before reporting, so
        // the report reflects the new state.
        toepassen(stand);
        logGevraagd = stand.optBoolean("log_gevraagd", false);
        seinen(stand.optJSONArray("gebeurtenissen"));
        melden();
        Dashboardcontact.gehoord(context);
    }

    private void toepassen(JSONObject stand) {
        // A missing version keeps the current one, so the next request asks from the same point.
        int nieuw = stand.optInt("versie", versie);

        // As in aanmelden, the pairing code is only replaced when present, and the check code is
        // always overwritten.
        if (!stand.isNull("koppelcode")) koppelcode = tekst(stand, "koppelcode");
        controlecode = tekst(stand, "controlecode");

        meldenAan = stand.optBoolean("melden_aan", false);
        meldcode = tekst(stand, "meldcode");

        JSONArray b = stand.optJSONArray("berichten");
        berichten = b == null ? "[]" : b.toString();
        // Negative values are raised to 0. A 0 also deletes the stored message list.
        berichtenlijst = Math.max(0, stand.optInt("berichtenlijst", 0));
        if (berichtenlijst == 0) vergeetBerichtenlijst();

        boolean overstapWas = overstap;
        overstap = stand.optBoolean("overstap", false);

        // The source list is only replaced when the state carries a non-null value. If that value
        // is not an array, String.valueOf stores the text null, and no quoted name matches it in
        // neemtAan.
        if (!stand.isNull("bronnen")) {
            bronnen = String.valueOf(stand.optJSONArray("bronnen"));
        }

        // Schrijf elk beheerd bestand dat de stand meestuurt; voorkeuren worden samengevoegd.
        int aantal = 0;
        for (String naam : BEHEERD) {
            // isNull is true for both missing and JSON-null keys, so an absent file name leaves
            // the existing file untouched.
            if (stand.isNull(naam)) continue;

            Object waarde = stand.opt(naam);
            if (waarde == null) continue;

            // Only a voorkeuren value that is a JSON object is merged through
            // Voorkeur.samenvoegen. Every other value, including a non-object voorkeuren, is
            // written whole as <naam>.json.
            boolean goed = "voorkeuren".equals(naam) && waarde instanceof JSONObject
                    ? Voorkeur.samenvoegen(context, (JSONObject) waarde)
                    : schrijfBestand(naam + ".json", waarde.toString());
            if (goed) aantal++;
        }

        // The version is stored even when some file writes failed. Only files that were written
        // count towards the callback below.
        versie = nieuw;
        schrijf();
        Log.i(TAG, "dashboard: versie " + versie + " toegepast, " + aantal + " bestanden");
        if (aantal > 0) kant.naNieuweStand();

        // This runs after schrijf, so the new instance on the successor thread rereads overstap as
        // true. Only a change from false to true starts it.
        if (overstap && !overstapWas) haalOpvolgerOpEigenDraad();

        // The apks come last, after the state is stored. A slow or failing download there cannot
        // cost the applied version.
        apks(stand.optJSONArray("apks"));
    }

    /** Geeft de gebeurtenissen op de hoofddraad door en onthoudt het hoogste geziene id. */
    private void seinen(JSONArray gebeurtenissen) {
        // Nothing is stored when the array is missing or empty.
        if (gebeurtenissen == null || gebeurtenissen.length() == 0) return;

        for (int i = 0; i < gebeurtenissen.length(); i++) {
            JSONObject g = gebeurtenissen.optJSONObject(i);
            if (g == null) continue;

            // gezien only rises. With gezien 7 and ids 8, 5 and 10 it ends at 10, and a missing id
            // counts as 0 and changes nothing.
            if (g.optInt("id", 0) > gezien) gezien = g.optInt("id", 0);

            String wie = tekst(g, "apparaat");
            String wat = tekst(g, "wat");
            String bron = tekst(g, "bron");

            // Each event is posted to the main thread with its own copies of device, action and
            // source.
            hoofd.post(new Runnable() {
                @Override
                public void run() {
                    kant.naGebeurtenis(context, wie, wat, bron);
                }
            });

        }

        // The new highest id is written once after the loop, not once per event.
        schrijf();
    }

    /** Meldt de eigen stand aan het dashboard, zo nodig met de log. */
    private void melden() {
        try {
            JSONObject eigen = new JSONObject();

            eigen.put("laatste_fout", Omvallen.laatste(context));
            eigen.put("android_sdk", Build.VERSION.SDK_INT);

            kant.vulEigenStand(context, eigen);

            JSONObject lichaam = new JSONObject();
            lichaam.put("stand", eigen);
            lichaam.put("app_versie", appVersie());
            lichaam.put("toestelnummer", toestelnummer());
            lichaam.put("tijdzone", tijdzone());

            JSONObject voorkeuren = voorkeurenNu();
            if (voorkeuren != null) lichaam.put("voorkeuren", voorkeuren);

            JSONArray categorieen = Categoriestand.nu();
            if (categorieen != null) lichaam.put("categorieen", categorieen);

            boolean kijkerVroeg = Logboek.kijkerVroegOmEenLog();
            // When no log was requested, this is true without calling magLoggenZonderBron. When
            // one was requested, it says whether sending one is allowed without a working source.
            boolean zonderBron = !logGevraagd || magLoggenZonderBron();
            // A log goes along when it was requested and allowed, or whenever the viewer asked for
            // one.
            if ((logGevraagd && zonderBron) || kijkerVroeg) {
                // Both stores are loaded before Logboek.verzamel gathers the log text.
                Kijkcijfers.TOESTEL.laad(context);
                Spelerlog.TOESTEL.laad(context);
                String log = Logboek.verzamel();
                if (!log.isEmpty()) {
                    lichaam.put("log", log);
                    Log.i(TAG, "dashboard: log meegestuurd, " + log.length() + " tekens"
                            + (kijkerVroeg ? ", gevraagd bij een melding" : ""));
                }
            }

            boolean wilLog = lichaam.has("log");

            JSONArray gezieneBerichten = Tvberichten.teMelden(context);
            if (gezieneBerichten.length() > 0) lichaam.put("berichten_gezien", gezieneBerichten);

            String demo = Demobron.teMelden(context, gekoppeld);
            if (!demo.isEmpty()) lichaam.put("demo", demo);

            // verstuur throws on any non-2xx status, so the demo and the seen messages below are
            // marked as delivered only after the server accepted them.
            verstuur("/api/tv/stand", "POST", lichaam, true);

            if (!demo.isEmpty()) {
                Demobron.geleverd(context, demo);
                Log.i(TAG, "dashboard: de demo gevraagd, " + demo);
            }
            if (gezieneBerichten.length() > 0) {
                Tvberichten.geleverd(context, gezieneBerichten);
                Log.i(TAG, "dashboard: " + gezieneBerichten.length() + " berichten als gezien gemeld");
            }

            // A request that is blocked for lack of a source and sent no log stays set and is
            // tried again after a 204. The next full state sets it afresh.
            if (zonderBron || wilLog) logGevraagd = false;
            if (wilLog) {
                if (kijkerVroeg) Logboek.verzoekVoldaan();
                Logboek.noteerVerstuurd(context);
            }

        } catch (Exception e) {
            Log.w(TAG, "dashboard: stand niet gemeld", e);
        }
    }

    private JSONObject voorkeurenNu() {
        File bestand = new File(Opslag.dir(context), "voorkeuren.json");
        // A missing or unreadable preferences file leaves the key out of the report instead of
        // failing it.
        if (!bestand.exists()) return null;
        try (FileInputStream invoer = new FileInputStream(bestand)) {
            return new JSONObject(lees(invoer));
        } catch (Exception e) {
            Log.w(TAG, "dashboard: voorkeuren.json niet te melden", e);
            return null;
        }
    }

    /** De startbare apps op dit toestel, met pakket en naam. */
    static JSONArray apps(Context context) {
        JSONArray lijst = new JSONArray();
        PackageManager pm = context.getPackageManager();

        // Only apps with a normal or a leanback launch intent are listed. An app whose entry
        // cannot be built is skipped silently.
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (pm.getLaunchIntentForPackage(info.packageName) == null
                    && pm.getLeanbackLaunchIntentForPackage(info.packageName) == null) continue;
            try {
                JSONObject app = new JSONObject();
                app.put("pakket", info.packageName);
                app.put("naam", String.valueOf(pm.getApplicationLabel(info)));
                lijst.put(app);
            } catch (Exception ignored) {
            }
        }
        return lijst;
    }

    /** Haalt de apk's op die de stand noemt en nog niet (goed) op het toestel staan. */
    private void apks(JSONArray lijst) {
        if (lijst == null || lijst.length() == 0) return;
        // Only builds for which Uitgifte.zijlading holds fetch apks. Every other build returns at
        // once.
        if (!Uitgifte.zijlading()) return;

        File map = new File(Opslag.dir(context), "apks");
        if (!map.exists() && !map.mkdirs()) {
            Log.w(TAG, "dashboard: apk-map niet te maken");
            return;
        }

        for (int i = 0; i < lijst.length(); i++) {
            JSONObject doel = lijst.optJSONObject(i);
            if (doel == null) continue;

            // The file name from the state is reduced to safe characters by veiligeNaam, so it
            // cannot leave the apks folder.
            File bestand = new File(map, veiligeNaam(doel.optString("naam", "app.apk")));
            String beloofd = doel.optString("sha256", "");

            // An existing file counts as good when no hash was promised or its SHA-256 matches.
            // Such a file is not fetched again.
            boolean alGoed = bestand.exists()
                    && (beloofd.isEmpty() || beloofd.equals(sha256(bestand)));
            if (alGoed) continue;

            try {
                haalBestand(doel.optString("url", ""), bestand);
                // After a download, a file whose hash does not match is deleted and not reported.
                if (!beloofd.isEmpty() && !beloofd.equals(sha256(bestand))) {
                    Log.w(TAG, "dashboard: apk klopt niet met de vingerafdruk, weggegooid, " + bestand.getName());
                    if (!bestand.delete()) Log.w(TAG, "dashboard: en niet te verwijderen ook");
                    continue;
                }
                Log.i(TAG, "dashboard: apk opgehaald, " + bestand.getName());
                JSONObject melding = new JSONObject();
                // Each fetched apk is reported on its own, with apks set to 1 in the state and the
                // id from the list. A failure affects only that entry, and the loop goes on.
                melding.put("stand", new JSONObject().put("apks", 1));
                melding.put("apk_opgehaald", doel.optInt("id"));
                verstuur("/api/tv/stand", "POST", melding, true);
            } catch (Exception e) {
                Log.w(TAG, "dashboard: apk niet op te halen", e);
            }
        }
    }

    /**
     * Kijkt bij het dashboard of er een nieuwere app is en haalt die op.
     * 1: niets te doen, 2: er was een nieuwere, 0: niet gelukt.
     */
    int kijkNaarEenNieuwereApp() {
        // Builds without side-loading report "nothing to do". A device that is unpaired or lacks a
        // key or address reports failure.
        if (!Uitgifte.zijlading()) return 1;
        if (!gekoppeld || token.isEmpty() || adres.isEmpty()) return 0;

        // The successor is handled first. haalOpvolger does nothing unless the switch is on and
        // the successor is not installed.
        haalOpvolger();
        long eigen = Bijwerken.eigenVersiecode(context);
        try {
            HttpURLConnection conn = open("/api/apk/nieuwste?pakket=" + context.getPackageName()
                    + "&versiecode=" + eigen, "GET", true);
            int code = conn.getResponseCode();
            if (code != 200) {
                conn.disconnect();
                // 204 means there is nothing newer than the own version code, and
                // Bijwerken.vergeet runs before returning 1.
                if (code == 204) {
                    Bijwerken.vergeet(context);
                    Log.i(TAG, "bijwerken: niets nieuwers dan " + eigen);
                    return 1;
                }
                Log.w(TAG, "bijwerken: dashboard gaf " + code);
                return 0;
            }
            JSONObject nieuwste = new JSONObject(lees(conn.getInputStream()));
            conn.disconnect();
            // Returns 2 once the answer is handled, including when haalNieuwereApp discarded the
            // file for a hash mismatch. An exception from the download gives 0.
            haalNieuwereApp(nieuwste);
            haalChangelog();
            return 2;
        } catch (Exception e) {
            Log.w(TAG, "bijwerken: niet te kijken", e);
            return 0;
        }
    }

    void haalChangelog() {
        if (!gekoppeld || token.isEmpty() || adres.isEmpty()) return;

        long eigen = Bijwerken.eigenVersiecode(context);
        try {
            HttpURLConnection conn = open("/api/apk/changelog?pakket=" + context.getPackageName()
                    + "&versiecode=" + eigen, "GET", true);
            int code = conn.getResponseCode();
            // On 200 the versions array is stored against the own version code. 204 is silent, and
            // any other status is logged.
            if (code == 200) {
                JSONObject antwoord = new JSONObject(lees(conn.getInputStream()));
                conn.disconnect();
                Changelog.bewaar(context, eigen, antwoord.optJSONArray("versies"));
                return;
            }
            conn.disconnect();
            if (code != 204) {
                Log.w(TAG, "changelog: dashboard gaf " + code);
            }
        } catch (Exception e) {
            Log.w(TAG, "changelog: niet op te halen", e);
        }
    }

    /** Haalt de berichtenlijst op en bewaart die met de huidige versie. */
    JSONArray haalBerichtenlijst() {
        if (!gekoppeld || token.isEmpty() || adres.isEmpty()) return null;

        try {
            HttpURLConnection conn = open("/api/tv/berichten", "GET", true);
            // The shorter 10 s read timeout replaces the 60 s that open sets.
            conn.setReadTimeout(BERICHTENLIJST_LEESTIJD_MS);
            int code = conn.getResponseCode();
            if (code != 200) {
                conn.disconnect();
                Log.w(TAG, "berichtenlijst: dashboard gaf " + code);
                return null;
            }
            JSONObject antwoord = new JSONObject(lees(conn.getInputStream()));
            conn.disconnect();
            JSONArray lijst = antwoord.optJSONArray("lijst");
            if (lijst == null) return null;

            // The list is stored with the current version, so berichtenlijstLeeg can tell whether
            // it belongs to the state now applied.
            JSONObject bewaren = new JSONObject();
            bewaren.put("versie", versie);
            bewaren.put("lijst", lijst);
            Opslag.schrijfHeel(new File(Opslag.dir(context), BERICHTENLIJST_BESTAND), bewaren.toString());
            return lijst;
        } catch (Exception e) {
            Log.w(TAG, "berichtenlijst: niet op te halen (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }

    static JSONArray bewaardeBerichtenlijst(Context context) {
        // Returns the stored list whatever version it was fetched for, or null when there is none.
        JSONObject bewaard = bewaardeBerichten(context);
        return bewaard == null ? null : bewaard.optJSONArray("lijst");
    }

    /** Of de bewaarde berichtenlijst bij deze versie hoort en leeg is. */
    boolean berichtenlijstLeeg() {
        JSONObject bewaard = bewaardeBerichten(context);
        // The fallback -2 keeps a file without a version from matching the initial -1. A missing
        // file, a version mismatch or a non-empty list all give false.
        if (bewaard != null && bewaard.optInt("versie", -2) == versie) {
            JSONArray lijst = bewaard.optJSONArray("lijst");
            return lijst != null && lijst.length() == 0;
        }
        return false;
    }

    /** Haalt de privacyverklaring in deze taal op en bewaart die. */
    JSONObject haalPrivacy(String taal) {
        // The privacy text needs only an address: it is fetched without the key, so it also works
        // before registration.
        if (adres.isEmpty()) return null;

        try {
            HttpURLConnection conn = open("/api/tv/privacy?taal=" + taal, "GET", false);
            conn.setReadTimeout(BERICHTENLIJST_LEESTIJD_MS);
            int code = conn.getResponseCode();
            if (code != 200) {
                conn.disconnect();
                Log.w(TAG, "privacy: dashboard gaf " + code);
                return null;
            }
            String antwoord = lees(conn.getInputStream());
            conn.disconnect();
            JSONObject privacy = new JSONObject(antwoord);
            // Only an answer with a blokken array is stored, as the raw text under a file name for
            // each language.
            if (privacy.optJSONArray("blokken") == null) return null;

            Opslag.schrijfHeel(new File(Opslag.dir(context), String.format(PRIVACY_BESTAND, taal)), antwoord);
            return privacy;
        } catch (Exception e) {
            Log.w(TAG, "privacy: niet op te halen (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }

    static JSONObject bewaardePrivacy(Context context, String taal) {
        // Reads the stored text for the language, with null for a missing or unreadable file.
        File bestand = new File(Opslag.dir(context), String.format(PRIVACY_BESTAND, taal));
        if (!bestand.exists()) return null;
        try (FileInputStream invoer = new FileInputStream(bestand)) {
            return new JSONObject(lees(invoer));
        } catch (Exception e) {
            Log.w(TAG, "privacy: bewaarde niet te lezen (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }

    private static JSONObject bewaardeBerichten(Context context) {
        File bestand = new File(Opslag.dir(context), BERICHTENLIJST_BESTAND);
        if (!bestand.exists()) return null;
        try (FileInputStream invoer = new FileInputStream(bestand)) {
            return new JSONObject(lees(invoer));
        } catch (Exception e) {
            Log.w(TAG, "berichtenlijst: bewaarde niet te lezen (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }

    private void vergeetBerichtenlijst() {
        // Clears both the count in memory and the file on disk. Each caller runs schrijf
        // afterwards to store the count.
        berichtenlijst = 0;
        new File(Opslag.dir(context), BERICHTENLIJST_BESTAND).delete();
    }

    /** Het downloadadres van de nieuwste versie van een pakket, of een lege tekst. */
    String korteLinkVoor(String pakket) {
        if (!gekoppeld || token.isEmpty() || adres.isEmpty()) return "";

        try {
            // Version code 0 asks for the newest build of the package whatever is installed. The
            // url field of the answer is returned, or an empty text on any failure.
            HttpURLConnection conn = open("/api/apk/nieuwste?pakket=" + pakket + "&versiecode=0", "GET", true);
            int code = conn.getResponseCode();
            if (code != 200) {
                conn.disconnect();
                Log.i(TAG, "korte link voor " + pakket + ": dashboard gaf " + code);
                return "";
            }
            JSONObject antwoord = new JSONObject(lees(conn.getInputStream()));
            conn.disconnect();
            return tekst(antwoord, "url");
        } catch (Exception e) {
            Log.w(TAG, "korte link voor " + pakket + " niet op te halen", e);
            return "";
        }
    }

    /** Haalt de opvolger op een eigen draad met lage prioriteit op. */
    private void haalOpvolgerOpEigenDraad() {
        // Only builds that side-load start the thread, and only when Overstap names a successor
        // for this package.
        if (!Uitgifte.zijlading()) return;
        if (Overstap.opvolger(context.getPackageName()) == null) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // A fresh instance rereads dashboard.json, so the download works from the stored
                // state and not from this object.
                new Dashboard(context).haalOpvolger();
            }
        }, "overstap-ophalen").start();
    }

    /** Haalt de opvolger op als de overstap aan staat en die nog niet geïnstalleerd is. */
    private void haalOpvolger() {
        String pakket = context.getPackageName();
        String naam = Overstap.opvolger(pakket);
        // The check for the switch and a named, not yet installed successor happens before the
        // lock, so a device that needs nothing never waits on OPHALEN.
        if (!overstap || naam == null) return;
        if (Overstap.staatEr(context, naam)) return;

        synchronized (OPHALEN) {       // één tegelijk
            haalOpvolgerOnderGrendel(naam);
        }
    }

    private void haalOpvolgerOnderGrendel(String pakket) {
        try {
            HttpURLConnection conn = open(
                    "/api/apk/nieuwste?pakket=" + pakket + "&versiecode=0", "GET", true);
            int code = conn.getResponseCode();
            if (code != 200) {
                conn.disconnect();
                Log.i(TAG, "overstap: nog niets klaar voor " + pakket + " (" + code + ")");
                return;
            }

            JSONObject nieuwste = new JSONObject(lees(conn.getInputStream()));
            conn.disconnect();

            int kode = nieuwste.optInt("versiecode", 0);
            String vingerafdruk = tekst(nieuwste, "sha256");
            // The file name carries the offered version code: version code 42 is stored as
            // opvolger-42.apk.
            File bestand = new File(Overstap.map(context), "opvolger-" + kode + ".apk");

            // A file already present is reused only when a hash was given and matches. Without a
            // hash it is always downloaded again.
            boolean alGoed = bestand.isFile() && !vingerafdruk.isEmpty()
                    && vingerafdruk.equals(sha256(bestand));

            if (!alGoed) {
                haalBestand(tekst(nieuwste, "url"), bestand);

                if (!vingerafdruk.isEmpty() && !vingerafdruk.equals(sha256(bestand))) {
                    Log.w(TAG, "overstap: vingerafdruk klopt niet, weggegooid");
                    verwijder(bestand);
                    return;
                }
            }

            // Whether or not a hash was given, the file must also carry the expected package, or
            // it is deleted.
            if (!Overstap.draagtPakket(context, bestand, pakket)) {
                Log.w(TAG, "overstap: het bestand is niet " + pakket + ", weggegooid");
                verwijder(bestand);
                return;
            }

            // Only a file that passed every check is handed to Overstap.bewaar.
            Overstap.bewaar(context, kode, tekst(nieuwste, "versienaam"), bestand);
            Log.i(TAG, "overstap: " + pakket + " " + tekst(nieuwste, "versienaam") + " staat klaar");
        } catch (Exception e) {
            Log.w(TAG, "overstap: opvolger niet op te halen", e);
        }
    }

    private static void verwijder(File bestand) {
        // Missing files are ignored. A failed delete is only logged.
        if (bestand.exists() && !bestand.delete()) {
            Log.w(TAG, "overstap: " + bestand.getName() + " niet te verwijderen");
        }
    }

    private void haalNieuwereApp(JSONObject bijwerken) throws Exception {
        // The BIJWERKEN lock keeps two update downloads from writing the same file at once.
        synchronized (BIJWERKEN) {
            haalNieuwereAppOnderGrendel(bijwerken);
        }
    }

    private void haalNieuwereAppOnderGrendel(JSONObject bijwerken) throws Exception {
        // The target file name comes from Bijwerken.bestandsnaam with the offered version code, so
        // each version has its own file.
        int kode = bijwerken.optInt("versiecode", 0);
        String vingerafdruk = tekst(bijwerken, "sha256");
        File bestand = new File(Bijwerken.map(context), Bijwerken.bestandsnaam(kode));

        // When this build does not install updates itself, only the version data and link are
        // stored, with a null file, and nothing is downloaded.
        if (!Installatieweg.zelf()) {
            // Deze uitvoering installeert niet zelf: alleen de gegevens bewaren, zonder bestand.
            File[] oud = Bijwerken.map(context).listFiles();
            boolean bezet = oud != null && oud.length > 0;
            Bijwerken.bewaar(context, kode, tekst(bijwerken, "versienaam"),
                    tekst(bijwerken, "changelog"), null, adresVan(bijwerken));
            Log.i(TAG, "bijwerken: " + bestand.getName() + " niet gehaald, deze uitvoering installeert niet zelf"
                    + (bezet ? ", oud bestand weg" : ""));
            return;
        }

        // A file already present with the promised hash is reused without downloading again.
        // Without a hash it is always fetched.
        if (bestand.isFile() && !vingerafdruk.isEmpty() && vingerafdruk.equals(sha256(bestand))) {
            Bijwerken.bewaar(context, kode, tekst(bijwerken, "versienaam"),
                    tekst(bijwerken, "changelog"), bestand, adresVan(bijwerken));

            Log.i(TAG, "bijwerken: " + bestand.getName() + " stond er al");
            return;
        }

        long start = System.currentTimeMillis();
        // An exception from haalBestand passes up to kijkNaarEenNieuwereApp, which then returns 0.
        haalBestand(tekst(bijwerken, "url"), bestand);
        long duur = System.currentTimeMillis() - start;

        // With no promised hash the downloaded file is kept unchecked. A mismatch deletes it and
        // stores nothing.
        if (!vingerafdruk.isEmpty() && !vingerafdruk.equals(sha256(bestand))) {
            Log.w(TAG, "bijwerken: vingerafdruk klopt niet, weggegooid. Beloofd " + vingerafdruk + ", gekregen " + sha256(bestand));
            if (!bestand.delete()) Log.w(TAG, "bijwerken: en niet te verwijderen ook");
            return;
        }

        Bijwerken.bewaar(context, kode, tekst(bijwerken, "versienaam"),
                tekst(bijwerken, "changelog"), bestand, adresVan(bijwerken));
        Log.i(TAG, "bijwerken: " + bestand.getName() + " opgehaald in " + duur + " ms, " + bestand.length() + " bytes");
    }

    /** Het adres uit het antwoord, met de url als terugval. */
    private static String adresVan(JSONObject json) {
        // The adres field is preferred, and an absent or empty one falls back to url, so the
        // stored link may be the download URL.
        String adres = tekst(json, "adres");
        if (adres.isEmpty()) adres = tekst(json, "url");
        return adres;
    }

    private static String tekst(JSONObject json, String naam) {
        // The isNull check returns an empty text for a missing key or a JSON null, instead of the
        // text null that optString would give.
        if (json == null || json.isNull(naam)) return "";
        return json.optString(naam, "");
    }

    /** Een bestandsnaam met alleen veilige tekens, eindigend op .apk. */
    private static String veiligeNaam(String naam) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes "_", so
        // "../My App" becomes ".._My_App.apk" and has no path separator. The .apk check ignores
        // case.
        String veilig = naam.replaceAll("[^A-Za-z0-9._-]", "_");
        return veilig.toLowerCase().endsWith(".apk") ? veilig : veilig + ".apk";
    }

    /** Haalt een bestand op via een tijdelijk bestand dat pas aan het eind wordt hernoemd. */
    private void haalBestand(String url, File bestand) throws Exception {
        // Only side-loading builds download. An empty URL is refused before any connection is
        // made.
        if (!Uitgifte.zijlading()) throw new Exception("een winkelversie haalt geen bestanden binnen");
        if (url.isEmpty()) throw new Exception("geen adres");

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The key is sent as a Bearer header to the URL given, in the same way as for dashboard
        // calls.
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(WACHT_MS);

        // The data goes to "<name>.bezig" first, so the target name appears only when the stream
        // was read to the end.
        File tijdelijk = new File(bestand.getAbsolutePath() + ".bezig");
        try (InputStream invoer = conn.getInputStream();
             FileOutputStream uit = new FileOutputStream(tijdelijk)) {
            byte[] buffer = new byte[8192];
            int gelezen;
            while ((gelezen = invoer.read(buffer)) != -1) {
                uit.write(buffer, 0, gelezen);
            }
        } finally {
            // The connection is closed whether copying succeeded or threw.
            conn.disconnect();
        }

        // A failed rename throws. The target keeps its previous content, if any.
        if (!tijdelijk.renameTo(bestand)) {
            throw new Exception("niet te hernoemen");
        }
    }

    /** SHA-256 in kleine hex-letters, of een lege tekst als er niets te lezen valt. */
    private static String sha256(File bestand) {
        // A missing or unreadable file gives an empty text, which never equals a promised hash.
        // Each byte becomes two lowercase hex characters: -1 gives "ff" and 10 gives "0a".
        try (FileInputStream invoer = new FileInputStream(bestand)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int gelezen;
            while ((gelezen = invoer.read(buffer)) != -1) {
                digest.update(buffer, 0, gelezen);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private JSONObject verstuur(String pad, String methode, JSONObject lichaam, boolean metSleutel) throws Exception {
        HttpURLConnection conn = open(pad, methode, metSleutel);
        // The body is JSON sent as UTF-8. setDoOutput makes the connection send it.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");

        try (OutputStream uit = conn.getOutputStream()) {
            uit.write(lichaam.toString().getBytes("UTF-8"));
        }

        int code = conn.getResponseCode();

        // The server's Date header is recorded, or 0 when it is missing, before the status is
        // checked, so error responses also feed the server clock.
        Serverklok.hoorde(conn.getHeaderFieldDate("Date", 0));
        // Any status outside 200 to 299 throws with the status and path.
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new Exception("dashboard gaf " + code + " op " + pad);
        }

        String antwoord = lees(conn.getInputStream());
        conn.disconnect();

        // An empty response body gives null, which aanmelden treats as "no answer".
        return antwoord.isEmpty() ? null : new JSONObject(antwoord);
    }

    /** Het filmbeeld dat het dashboard bij deze titel vindt, of null. */
    JSONObject filmbeeld(String naam, int jaar, boolean serie, String tmdb) {
        if (adres.isEmpty() || token.isEmpty()) return null;
        // A blank name gives null without any request.
        if (naam == null || naam.trim().isEmpty()) return null;

        HttpURLConnection conn = null;
        try {
            conn = open(filmbeeldPad(naam, jaar, serie, tmdb), "GET", true);

            // Any status other than 200 gives null, and finally still closes the connection.
            if (conn.getResponseCode() != 200) return null;

            String antwoord = lees(conn.getInputStream());
            return antwoord.isEmpty() ? null : new JSONObject(antwoord);
        } catch (Exception e) {
            Log.w(TAG, "dashboard: geen filmbeeld");
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static String filmbeeldPad(String naam, int jaar, boolean serie, String tmdb) throws UnsupportedEncodingException {
        // The name is form-encoded with URLEncoder, so a space becomes "+". The year is added only
        // when positive and the series type only when set: ("a b", 0, true, "0123") gives
        // "/api/film/beeld?naam=a+b&soort=serie".
        return "/api/film/beeld?naam="
                + URLEncoder.encode(naam, "UTF-8")
                + (jaar > 0 ? "&jaar=" + jaar : "")
                + (serie ? "&soort=serie" : "")
                // alleen een geldig tmdb-nummer gaat mee
                + (tmdb != null && tmdb.matches("[1-9][0-9]{0,8}") ? "&tmdb=" + tmdb : "");
    }

    /** Zoekt personen op naam; minstens twee tekens. */
    JSONArray personen(String naam) {
        // The name must have at least two characters after trimming, so " a " gives null without a
        // request.
        if (naam == null || naam.trim().length() < 2) return null;

        try {
            JSONObject lichaam = new JSONObject();
            lichaam.put("naam", naam.trim());

            // A null answer from casting (no address or key, a non-200 status or an empty body)
            // gives null.
            String antwoord = casting("/api/persoon/zoek", lichaam);
            return antwoord == null ? null : new JSONArray(antwoord);
        } catch (Exception e) {
            Log.w(TAG, "dashboard: geen personen");
            return null;
        }
    }

    JSONObject titelsVan(long tmdbPersoon) {
        // Ids of 0 or less give null without a request.
        if (tmdbPersoon <= 0) return null;

        try {
            String antwoord = casting("/api/persoon/" + tmdbPersoon + "/titels", null);
            return antwoord == null ? null : new JSONObject(antwoord);
        } catch (Exception e) {
            Log.w(TAG, "dashboard: geen titels van een persoon");
            return null;
        }
    }

    /** Een korte vraag aan het dashboard: GET zonder lichaam, anders POST. */
    private String casting(String pad, JSONObject lichaam) throws Exception {
        // Without an address or key there is no request and the answer is null.
        if (adres.isEmpty() || token.isEmpty()) return null;

        HttpURLConnection conn = null;
        try {
            conn = open(pad, lichaam == null ? "GET" : "POST", true);
            // The 5 s timeouts replace the 15 s connect and 60 s read that open sets, so a slow
            // server fails fast.
            conn.setConnectTimeout(CASTING_MS);
            conn.setReadTimeout(CASTING_MS);

            if (lichaam != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream uit = conn.getOutputStream()) {
                    uit.write(lichaam.toString().getBytes("UTF-8"));
                }
            }

            // Any status other than 200 gives null. Exceptions pass to the caller, and finally
            // always closes the connection.
            if (conn.getResponseCode() != 200) return null;

            String antwoord = lees(conn.getInputStream());
            return antwoord.isEmpty() ? null : antwoord;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private HttpURLConnection open(String pad, String methode, boolean metSleutel) throws Exception {
        // The full URL is the address without trailing slashes followed by the path.
        String vol = link(pad);

        // openConnection does not connect yet. The request goes out at the first call that needs
        // the response, such as getResponseCode.
        HttpURLConnection conn = (HttpURLConnection) new URL(vol).openConnection();
        conn.setRequestMethod(methode);
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(WACHT_MS);

        // Registration and the privacy text go without the key. Every other call here sends it.
        if (metSleutel) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        return conn;
    }

    private static String lees(InputStream invoer) throws Exception {
        ByteArrayOutputStream uit = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int gelezen;
        // Reads the whole stream into memory, closes it and decodes the bytes as UTF-8.
        while ((gelezen = invoer.read(buffer)) != -1) {
            uit.write(buffer, 0, gelezen);
        }
        invoer.close();
        return uit.toString("UTF-8");
    }

    /** Een nieuwe willekeurige sleutel van 32 bytes, als hex. */
    private static String nieuweSleutel() {
        // 32 random bytes give a 64-character lowercase hex key.
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private String appVersie() { return appVersie(context); }

    /** De versienaam met de uitvoering erbij, of een lege tekst. */
    static String appVersie(Context context) {
        try {
            // Formats the version name with the build variant through a string resource. Any error
            // gives an empty text.
            String versie = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return context.getString(R.string.versie_met_uitvoering, versie,
                    context.getString(R.string.uitvoering));
        } catch (Exception e) {
            return "";
        }
    }

    private boolean schrijfBestand(String naam, String inhoud) {
        File bestand = new File(Opslag.dir(context), naam);
        try {
            // The content gets a trailing newline. A write error returns false, so toepassen does
            // not count the file.
            Opslag.schrijfHeel(bestand, inhoud + "\n");
            return true;
        } catch (Exception e) {
            Log.w(TAG, "dashboard: " + naam + " niet te schrijven", e);
            return false;
        }
    }

    private void lees() {
        // A missing key resets its field to the default. An unreadable file leaves the values in
        // memory as they were and only logs.
        if (bestand.exists()) {
            try (FileInputStream invoer = new FileInputStream(bestand)) {
                JSONObject json = new JSONObject(lees(invoer));
                adres = json.optString("adres", "");
                bronnen = json.optString("bronnen", "");
                gezien = json.optInt("gezien", 0);
                token = json.optString("token", "");
                koppelcode = json.optString("koppelcode", "");
                controlecode = json.optString("controlecode", "");
                meldenAan = json.optBoolean("melden_aan", false);
                meldcode = json.optString("meldcode", "");
                JSONArray b = json.optJSONArray("berichten");
                berichten = b == null ? "[]" : b.toString();
                berichtenlijst = Math.max(0, json.optInt("berichtenlijst", 0));
                gekoppeld = json.optBoolean("gekoppeld", false);
                versie = json.optInt("versie", -1);
                afspeellijstVergeten = json.optBoolean("afspeellijst_vergeten", false);
                overstap = json.optBoolean("overstap", false);
                overgedragen = json.optBoolean("overgedragen", false);
            } catch (Exception e) {
                Log.w(TAG, "dashboard.json onleesbaar (" + e.getClass().getSimpleName() + ")");
            }
        }
        // Zonder eigen adres het standaardadres.
        if (adres.isEmpty()) adres = context.getString(R.string.dashboard_standaard_adres).trim();
    }

    private void schrijf() {
        // The class lock is shared with draagOver and vergeetAfspeellijst, so a write never
        // overlaps a handover.
        synchronized (Dashboard.class) {
            schrijfOnderGrendel();
        }
    }

    private void schrijfOnderGrendel() {
        // After a handover the key, pairing and codes are blanked in memory and overgedragen is
        // set, so the file never keeps the key again.
        if (overgedragen()) {
            // Na de overdracht blijft er geen sleutel of koppeling bewaard.
            overgedragen = true;
            token = "";
            gekoppeld = false;
            koppelcode = "";
            controlecode = "";
        }
        try {
            JSONObject json = new JSONObject();
            json.put("adres", adres);
            json.put("bronnen", bronnen);
            json.put("gezien", gezien);
            json.put("token", token);
            json.put("koppelcode", koppelcode);
            json.put("controlecode", controlecode);
            json.put("melden_aan", meldenAan);
            json.put("meldcode", meldcode);
            // If berichten does not parse as an array, the whole write is skipped and only logged.
            json.put("berichten", new JSONArray(berichten));
            json.put("berichtenlijst", berichtenlijst);
            json.put("gekoppeld", gekoppeld);
            json.put("versie", versie);
            json.put("afspeellijst_vergeten", afspeellijstVergeten);
            json.put("overstap", overstap);
            json.put("overgedragen", overgedragen);
            // Written with an indent of 2 and a trailing newline.
            Opslag.schrijfHeel(bestand, json.toString(2) + "\n");
        } catch (Exception e) {
            Log.w(TAG, "dashboard.json niet te bewaren", e);
        }
    }
}
