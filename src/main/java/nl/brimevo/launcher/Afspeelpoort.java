package nl.brimevo.launcher;

import android.content.Context;

/* Bepaalt of afspelen mag beginnen. Staat de poort dicht, dan mag alleen een demobron spelen
   en wordt bij weigeren de opgegeven taak uitgevoerd. */
final class Afspeelpoort {

    private Afspeelpoort() { }

    private static volatile boolean dicht;
    private static volatile Runnable bijWeigeren;

    static void zet (boolean nuDicht, Runnable nogNaar) {
        bijWeigeren = nogNaar;
        // Written after bijWeigeren, so through the volatile write a thread that sees the new
        // dicht also sees its task.
        dicht = nuDicht;
    }

    /* Haalt de taak bij weigeren weg, maar alleen als het nog dezelfde is. */
    static void laatLos (Runnable waarOm) {
        // Reference compare, so a task replaced by a later zet stays.
        if (bijWeigeren == waarOm) bijWeigeren = null;
    }

    static boolean dicht () {
        return dicht;
    }

    static boolean magBeginnen (Context alles, String host) {
        if (!dicht || Demobron.isDemo(alles, host)) return true;
        // Read once, so a concurrent laatLos cannot clear it between check and run.
        Runnable nogNaar = bijWeigeren;
        if (nogNaar != null) nogNaar.run();
        return false;
    }
}
