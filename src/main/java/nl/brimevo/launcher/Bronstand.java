package nl.brimevo.launcher;

/**
 * Houdt bij of er geen werkende bron is, en beslist of er een logregel bij mag.
 */
final class Bronstand {

    static final boolean AAN = true;

    private Bronstand() { }

    /**
     * Volatile, so a value written on one thread is seen by reads on other threads.
     */
    private static volatile boolean zonderBron;

    static void zet(boolean aan) { zonderBron = aan; }

    static boolean zonderWerkendeBron() { return zonderBron; }

    /**
     * Mag er nu een logregel bij?
     *
     * <p>Zonder beperking, zonder vorige tijd of als de klok teruggelopen is altijd;
     * anders pas als het interval sinds de vorige regel verstreken is.
     *
     * @param eersteReedsGehad {@code true} als er al een regel staat
     * @param laatste de tijd van de vorige regel
     * @param nu de huidige tijd
     * @param interval het minimum daartussen
     */
    static boolean magEenLogMee(boolean eersteReedsGehad, long laatste, long nu, long interval) {
        // With no earlier line, or with a previous time of 0 or less, a line is always allowed.
        if (!eersteReedsGehad) return true;
        if (laatste <= 0) return true;
        // A clock that has gone backwards allows a line instead of blocking it until it catches
        // up.
        if (nu < laatste) return true;
        // For example, with laatste 1000, interval 1000 and nu 1500 the result is false, and with
        // nu 2000 it is true.
        return nu - laatste >= interval;
    }
}
