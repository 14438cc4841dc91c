/*
 * Installs a downloaded copy of this same app through a PackageInstaller session. start drops any
 * earlier install's receiver, makes a new Ontvanger, keeps it in the static huidige and runs
 * installeer on a worker thread. installeer abandons this app's old sessions, checks the file's
 * package name and signing key, writes the file into a new session, registers the receiver and
 * commits. Ontvanger turns the status broadcasts into a prompt for the user, a fallback from
 * silent to normal install, or a final Installatieuitslag kind. klaar delivers that kind to the
 * callback on the main thread, but only while the activity still lives.
 */
package nl.brimevo.launcher;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

final class Installateur {

    /**
     * Extra read from the result intent; 0 when it is absent.
     */
    private static final String LEGACY_STATUS = "android.content.pm.extra.LEGACY_STATUS";

    /**
     * Results are posted here because klaar can be called from the worker thread.
     */
    private static final Handler HOOFD = new Handler(Looper.getMainLooper());

    /**
     * Receiver of the newest install; start replaces it, and klaar clears it only if no newer
     * install has taken its place.
     */
    private static Ontvanger huidige;

    private Installateur() {
    }

    /**
     * Returns false without doing anything when the activity or file is missing; true only means
     * the worker thread has started, not that the install worked.
     */
    static boolean start(Activity actie, File bestand, boolean automatisch, Installatieweg.Uitslag antwoord) {
        if (actie == null || bestand == null || !bestand.isFile()) {
            Log.w("player", "bijwerken: geen bestand om te installeren");
            return false;
        }
        Context app = actie.getApplicationContext();
        // Done first so a still-running earlier install can no longer reach its callback.
        meldAf(app);
        if (!automatisch) {
            Bijwerken.wisBijgewerkt(app);
        }
        Ontvanger ontvanger = new Ontvanger(actie, antwoord, automatisch);
        // Set before the thread starts, so a next start can cancel this receiver even while the
        // file is still being written.
        huidige = ontvanger;
        new Thread(new Runnable() {
            public void run() {
                installeer(app, bestand, automatisch, ontvanger);
            }
        }, "bijwerken").start();
        return true;
    }

    /**
     * The order matters: old sessions go, the file is checked, the session is filled, and the
     * receiver is registered before commit so the result broadcast cannot arrive unheard.
     */
    private static void installeer(Context app, File bestand, boolean stil, Ontvanger ontvanger) {
        PackageInstaller installateur = app.getPackageManager().getPackageInstaller();
        ruimOp(installateur);
        if (!onsBestand(app, bestand)) {
            ontvanger.klaar(app, Installatieuitslag.Soort.FOUT);
            return;
        }
        // Een fout vanaf het indienen telt als mislukt, een fout daarvoor als fout.
        boolean begonnen = false;
        // -1 means no session was created yet; the catch block abandons only a real session.
        int sessie = -1;
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(app.getPackageName());
            params.setSize(bestand.length());
            params.setInstallReason(PackageManager.INSTALL_REASON_USER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A silent install asks Android not to require a user action, from Android 12 on;
                // if Android asks anyway, vraagtHandeling handles it.
                params.setRequireUserAction(stil
                        ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                        : PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
            }

            sessie = installateur.createSession(params);
            // Kept on the receiver for logging and for abandoning the session from a broadcast.
            ontvanger.sessie = sessie;
            try (PackageInstaller.Session sessie2 = installateur.openSession(sessie)) {
                try (InputStream invoer = new FileInputStream(bestand);
                     OutputStream uitvoer = sessie2.openWrite("tiviplus.apk", 0, bestand.length())) {
                    byte[] buffer = new byte[65536];
                    int gelezen;
                    while ((gelezen = invoer.read(buffer)) > 0) {
                        uitvoer.write(buffer, 0, gelezen);
                    }
                    // fsync flushes the written bytes to storage before commit.
                    sessie2.fsync(uitvoer);
                }

                // The action carries the session id, so each receiver hears only its own session;
                // it is not exported, so other apps cannot send it.
                ContextCompat.registerReceiver(app, ontvanger,
                        new IntentFilter(app.getPackageName() + ".bijwerken.uitslag." + sessie),
                        ContextCompat.RECEIVER_NOT_EXPORTED);
                begonnen = true;
                int vlaggen = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android vult de uitslag in dit intent in.
                    vlaggen |= PendingIntent.FLAG_MUTABLE;
                }
                Intent uitslagIntent = new Intent(app.getPackageName() + ".bijwerken.uitslag." + sessie)
                        .setPackage(app.getPackageName());
                // The session id is used as request code so each session gets its own
                // PendingIntent; FLAG_UPDATE_CURRENT refreshes an existing one.
                sessie2.commit(PendingIntent.getBroadcast(app, sessie, uitslagIntent, vlaggen).getIntentSender());
            }
            Log.i("player", "bijwerken: " + (stil ? "automatisch: stille " : "")
                    + "installatie begonnen, sessie " + sessie + ", "
                    + bestand.getName() + ", " + bestand.length() + " bytes");
        } catch (Exception e) {
            Log.w("player", "bijwerken: installatie begint niet (sessie " + sessie + ")", e);
            if (sessie >= 0) {
                try {
                    // Cleanup errors are swallowed so that the outcome is still reported below.
                    installateur.abandonSession(sessie);
                } catch (Exception opschoon) {
                }
            }
            ontvanger.klaar(app, begonnen ? Installatieuitslag.Soort.MISLUKT : Installatieuitslag.Soort.FOUT);
        }
    }

    /**
     * Returns false only when the package name differs or no signer matches the installed app; an
     * unreadable archive, missing signing info or a failing check returns true and leaves the
     * decision to Android.
     */
    private static boolean onsBestand(Context app, File bestand) {
        try {
            PackageManager pakketten = app.getPackageManager();
            PackageInfo info = pakketten.getPackageArchiveInfo(bestand.getPath(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            if (info == null) {
                Log.w("player", "bijwerken: het bestand is niet te lezen als app; Android beslist");
                return true;
            }
            if (!app.getPackageName().equals(info.packageName)) {
                Log.w("player", "bijwerken: het bestand is " + info.packageName
                        + " en niet deze app; niet geïnstalleerd");
                return false;
            }
            if (info.signingInfo == null) {
                Log.w("player", "bijwerken: de sleutel van het bestand is niet te lezen; Android beslist");
                return true;
            }
            // With several signers the current content signers are compared; with one signer the
            // whole history, so a file signed with a rotated key still matches; any one match is
            // enough.
            Signature[] sleutels = info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
            for (Signature sleutel : sleutels) {
                if (pakketten.hasSigningCertificate(app.getPackageName(),
                        sleutel.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)) {
                    Log.i("player", "bijwerken: het bestand draagt onze sleutel");
                    return true;
                }
            }
            Log.w("player", "bijwerken: het bestand draagt een vreemde sleutel; niet geïnstalleerd");
            return false;
        } catch (Exception e) {
            // Alleen als de controle zelf mislukt, laat de app de beslissing aan Android.
            Log.w("player", "bijwerken: de sleutel van het bestand is niet na te lezen; Android beslist", e);
            return true;
        }
    }

    /**
     * A failure here is only logged; the install goes on.
     */
    private static void ruimOp(PackageInstaller installateur) {
        try {
            for (PackageInstaller.SessionInfo sessie : installateur.getMySessions()) {
                installateur.abandonSession(sessie.getSessionId());
                Log.i("player", "bijwerken: oude sessie " + sessie.getSessionId() + " opgeruimd");
            }
        } catch (Exception e) {
            Log.w("player", "bijwerken: oude sessies niet op te ruimen", e);
        }
    }

    /**
     * Drops the callback and registration of the previous receiver so two installs never report at
     * once.
     */
    private static void meldAf(Context app) {
        Ontvanger vorige = huidige;
        if (vorige != null) {
            vorige.weg(app);
            huidige = null;
        }
    }

    private static final class Ontvanger extends BroadcastReceiver {
        /**
         * A weak reference so a pending install does not keep a closed activity alive.
         */
        private final WeakReference<Activity> scherm;
        /**
         * Nulled in weg, so a replaced receiver stays silent.
         */
        private Installatieweg.Uitslag uitslag;
        private final boolean stil;
        /**
         * volatile because the worker thread writes it while broadcasts read it on the main
         * thread.
         */
        volatile int sessie = -1;
        /**
         * Once set, every later broadcast is ignored, so the outcome is reported at most once.
         */
        private volatile boolean afgehandeld;

        Ontvanger(Activity actie, Installatieweg.Uitslag antwoord, boolean automatisch) {
            scherm = new WeakReference<>(actie);
            uitslag = antwoord;
            stil = automatisch;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status counts as failure.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            if (afgehandeld) {
                return;
            }
            // No klaar here when the user is asked: the final status comes later in another
            // broadcast.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                if (stil) {
                    vraagtHandeling(context);
                    return;
                }
                bevestig(context, intent);
                return;
            }
            int legacy = intent.getIntExtra(LEGACY_STATUS, 0);
            String bericht = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            String door = intent.getStringExtra(PackageInstaller.EXTRA_OTHER_PACKAGE_NAME);
            // Whether the app may request installs is passed on, so naToestemming can adjust the
            // kind to that permission.
            boolean mag = context.getPackageManager().canRequestPackageInstalls();
            Installatieuitslag.Soort soort = Installatieuitslag.naToestemming(
                    Installatieuitslag.kies(status, legacy, bericht), mag);
            Log.i("player", "bijwerken: uitslag=" + Installatieuitslag.woord(soort)
                    + " status=" + status + " legacy=" + legacy
                    + " bericht=" + bericht + (door == null ? "" : " door=" + door)
                    + " mag=" + mag + ", sessie " + sessie);
            klaar(context, soort);
        }

        private void vraagtHandeling(Context context) {
            // Vraagt een stille installatie toch een handeling, dan breekt de sessie af
            // en gaat de installatie naar het gewone venster.
            afgehandeld = true;
            Log.i("player", "bijwerken: automatisch: Android vraagt toch een handeling;"
                    + " sessie " + sessie + " afgebroken, het gewone venster");
            try {
                context.getPackageManager().getPackageInstaller().abandonSession(sessie);
            } catch (Exception afbreekfout) {
                Log.w("player", "bijwerken: automatisch: sessie " + sessie
                        + " niet af te breken", afbreekfout);
            }
            klaar(context, Installatieuitslag.Soort.VRAAGT_HANDELING);
        }

        @SuppressWarnings("deprecation")
        private void bevestig(Context context, Intent intent) {
            // Android 13 and later have the typed overload; older versions use the deprecated one.
            Intent vraag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (vraag == null) {
                Log.w("player", "bijwerken: Android vraagt een bevestiging, maar zonder scherm; sessie " + sessie);
                klaar(context, Installatieuitslag.Soort.MISLUKT);
                return;
            }
            // A live activity opens the prompt in its own task; otherwise the app context needs
            // FLAG_ACTIVITY_NEW_TASK.
            Activity actie = levend();
            try {
                if (actie != null) {
                    actie.startActivity(vraag);
                } else {
                    context.startActivity(vraag.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                Log.i("player", "bijwerken: Android vraagt de bevestiging, sessie " + sessie);
            } catch (Exception e) {
                Log.w("player", "bijwerken: de vraag van Android gaat niet open, sessie " + sessie, e);
                klaar(context, Installatieuitslag.Soort.MISLUKT);
            }
        }

        /**
         * Can run on the worker thread or the main thread; afgehandeld is set at once so a late
         * broadcast cannot report a second time, and the rest is posted to the main thread.
         */
        void klaar(Context app, Installatieuitslag.Soort soort) {
            afgehandeld = true;
            if (stil && soort != Installatieuitslag.Soort.GELUKT) {
                Bijwerken.wisBijgewerkt(app);
            }
            HOOFD.post(new Runnable() {
                public void run() {
                    // Read before weg nulls the callback.
                    Installatieweg.Uitslag antwoord = uitslag;
                    weg(app);
                    if (huidige == Ontvanger.this) {
                        huidige = null;
                    }
                    // With the activity gone the kind is only logged and nobody is called.
                    if (antwoord != null && levend() != null) {
                        antwoord.na(soort);
                    } else {
                        Log.i("player", "bijwerken: het scherm is weg; het aanbod komt bij de volgende opening terug");
                    }
                }
            });
        }

        /**
         * The callback is nulled first, so even if unregistering fails no result reaches it.
         */
        void weg(Context app) {
            uitslag = null;
            try {
                app.getApplicationContext().unregisterReceiver(this);
            } catch (Exception eerder) {
                // Was al afgemeld.
            }
        }

        /**
         * Null when the activity has been collected, is finishing or is destroyed.
         */
        private Activity levend() {
            Activity actie = scherm.get();
            if (actie == null || actie.isFinishing() || actie.isDestroyed()) {
                return null;
            }
            return actie;
        }

    }
}
