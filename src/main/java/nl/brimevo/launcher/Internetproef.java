package nl.brimevo.launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Proeft of er internet is door een adres op te vragen dat 204 antwoordt.
 */
final class Internetproef {

    /** Het vaste proefadres. */
    static final String ADRES = "https://connectivitycheck.gstatic.com/generate_204";

    /** Voorkeur met een ander proefadres; alleen gebruikt in debugbare builds. */
    static final String PROEFADRES = "internetproef_adres";

    /** Minimale tijd tussen twee proeven, en hoe lang een uitslag geldig blijft. */
    static final long RUST_MS = 20_000;

    /**
     * Both the timeout and the answer change state through this main-looper handler. Calling proef
     * from the main thread keeps every field on that one thread.
     */
    private final Handler hoofd = new Handler(Looper.getMainLooper());
    private long laatste = 0;
    private boolean bezig = false;

    /** De laatste uitslag, of null als er nog geen is. */
    private Boolean laatsteWerkt = null;
    private long laatsteOp = 0;

    interface Uitkomst {
        /** De uitkomst van een proef, met de duur en een reden. */
        void internet(boolean werkt, long ms, String reden);
    }

    /** De laatste uitslag als die nog geldig is, anders null. */
    Boolean recent(long nu) {
        return geldig(laatsteWerkt, laatsteOp, nu);
    }

    /** Start een proef. {@code false} = niet gestart (al bezig of nog in rust).
     *  <p>
     *  Komt er binnen {@link #EINDTIJD_MS} geen antwoord, dan volgt de terugroep met {@code false}. */
    boolean proef(final Context context, final Uitkomst uitkomst) {
        long nu = System.currentTimeMillis();
        // The rest period counts from the previous start, not from when its result came in.
        if (!mag(nu, laatste, bezig)) return false;
        laatste = nu;
        bezig = true;
        final String adres = adres(context);
        // Whichever of timeout and answer first flips this flag is the only one that calls
        // uitkomst back. The other is dropped.
        final AtomicBoolean beantwoord = new AtomicBoolean(false);
        final Runnable eindtijd = new Runnable() {
            @Override public void run() {
                if (beantwoord.compareAndSet(false, true)) {
                    bezig = false;
                    laatsteWerkt = false;
                    laatsteOp = System.currentTimeMillis();
                    uitkomst.internet(false, EINDTIJD_MS, "eindtijd");
                }
            }
        };
        // EINDTIJD_MS (3000) matches WACHT_MS twice over (1500 connect + 1500 read), so the
        // timeout can fire before a slow answer arrives.
        hoofd.postDelayed(eindtijd, EINDTIJD_MS);
        new Thread(new Runnable() {
            @Override public void run() {
                long start = System.currentTimeMillis();
                boolean werkt = false;
                String reden;
                HttpURLConnection verbinding = null;
                try {
                    verbinding = (HttpURLConnection) new URL(adres).openConnection();
                    verbinding.setConnectTimeout(WACHT_MS);
                    verbinding.setReadTimeout(WACHT_MS);
                    // A redirect answers with its own code, which is not 204, so it counts as no
                    // internet.
                    verbinding.setInstanceFollowRedirects(false);
                    verbinding.setUseCaches(false);
                    int code = verbinding.getResponseCode();
                    werkt = werkt(code);
                    reden = "code " + code;
                } catch (Exception uitzondering) {
                    // On an exception werkt stays false and the reason is the exception class
                    // name.
                    reden = uitzondering.getClass().getSimpleName();
                } finally {
                    if (verbinding != null) verbinding.disconnect();
                }
                final long ms = System.currentTimeMillis() - start;
                final boolean antwoord = werkt;
                final String redenAntwoord = reden;
                hoofd.post(new Runnable() {
                    @Override public void run() {
                        // An answer after the timeout is ignored, so the stored result stays
                        // false.
                        if (!beantwoord.compareAndSet(false, true)) return; // eindtijd was al gemeld
                        hoofd.removeCallbacks(eindtijd);
                        bezig = false;
                        laatsteWerkt = antwoord;
                        laatsteOp = System.currentTimeMillis();
                        uitkomst.internet(antwoord, ms, redenAntwoord);
                    }
                });
            }
        }, "internetproef").start();
        return true;
    }

    /** Het proefadres: in een debugbare build uit de voorkeur {@link #PROEFADRES} als die gezet is,
     *  anders {@link #ADRES}. */
    private static String adres(Context context) {
        try {
            // The override only applies in builds flagged debuggable.
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                String ander = Voorkeur.tekst(context, PROEFADRES, "");
                if (!ander.isEmpty()) {
                    Log.i("player", "internet: proefadres uit de voorkeuren");
                    return ander;
                }
            }
        } catch (RuntimeException ignoreer) {
            // val terug op het vaste adres
        }
        return ADRES;
    }

    /** Een uitslag is geldig tot {@link #RUST_MS} na het moment waarop hij kwam. */
    static Boolean geldig(Boolean werkt, long laatsteOp, long nu) {
        // With laatsteOp 1000, the result holds at nu 20999 and becomes null at nu 21000.
        return werkt != null && nu - laatsteOp < RUST_MS ? werkt : null;
    }

    /** Mag een nieuwe proef nu: niet bezig en de vorige start minstens {@link #RUST_MS} geleden. */
    static boolean mag(long nu, long laatste, boolean bezig) {
        // laatste 0 means no proef has started yet. Otherwise, with laatste 1000, a new proef may
        // start from nu 21000.
        return !bezig && (laatste == 0 || nu - laatste >= RUST_MS);
    }

    /** Alleen 204 telt als werkend internet. */
    static boolean werkt(int code) {
        // A 200 does not count, because this address answers 204 when it is reached directly.
        return code == 204;
    }

    /** Verbind- en leestijd per proef. */
    static final int WACHT_MS = 1500;

    /** Hoe lang op een antwoord gewacht wordt voordat de proef als mislukt telt. */
    static final long EINDTIJD_MS = 3000;
}
