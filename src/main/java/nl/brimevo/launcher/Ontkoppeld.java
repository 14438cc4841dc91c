package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

/**
 * Wat er gebeurt als de kijker z'n lijst kwijtraakt, en wat er blijft staan.
 */
final class Ontkoppeld {

    /** Wat blijft staan na het ontkoppelen. */
    static final Set<String> BLIJFT = Collections.singleton("demo");

    private Ontkoppeld() {}

    /**
     * Vergeet alle lijsten behalve {@link #BLIJFT}, in de achtergrond.
     *
     * @param reden wordt alleen opgeschreven, voor wie dit later in de logcat aflezen wil
     */
    static void vergeet(Context context, String reden) {
        // Only the application context goes to the thread, so no Activity is held while it runs.
        Context app = context.getApplicationContext();
        Thread werk = new Thread(new Runnable() {
            @Override public void run() { vergeetNu(app, reden); }
        }, "ontkoppeld");
        // A daemon thread does not keep the process from stopping.
        werk.setDaemon(true);
        werk.start();
    }

    /**
     * Runs on the calling thread. vergeet is the way to run it in the background.
     */
    static void vergeetNu(Context app, String reden) {
        long begon = System.currentTimeMillis();
        int lagen = Catalogus.van(app).vergeetBronnen(BLIJFT);
        int bestanden = Zenders.ruimBronnenOp(app, BLIJFT);
        boolean adresVergeten = SpelerActivity.vergeetLaatsteAdres(app);
        int herinneringen = Herinneringen.vergeetBehalve(app, BLIJFT);

        Log.i(Opslag.TAG, "speler: ontkoppeld (" + reden + "), vergeten: "
                + lagen + " lagen, " + bestanden + " bestanden, adres "
                + (adresVergeten ? "ja" : "nee") + ", " + herinneringen + " herinneringen, in "
                + (System.currentTimeMillis() - begon) + " ms");

        // Kwam er niets weg, dan is er ook niets veranderd.
        if (lagen > 0 || bestanden > 0 || adresVergeten || herinneringen > 0) {
            // Only called when at least one step actually removed something.
            SpelerActivity.naOntkoppeld();
        }
    }
}
