/*
 * Fixed switches for this release, each read through its own static method so callers never touch
 * the constants directly. Every switch is a compile-time constant, so changing one means changing
 * its line and rebuilding.
 */
package nl.brimevo.launcher;

/**
 * Wat in deze uitgifte aan staat en wat niet.
 */
final class Uitgifte {

    private Uitgifte() {
    }

    static boolean koopwegAlsTekst() {
        return KOOPWEG;
    }

    static boolean zijlading() {
        return ZIJLADING;
    }

    static boolean magLogobibliotheek() {
        return LOGO_BIBLIOTHEEK;
    }

    static boolean magPlatenbibliotheek() {
        return PLATEN_BIBLIOTHEEK;
    }

    static boolean magPartnerlogo() {
        return PARTNERLOGO;
    }

    /**
     * Only the purchase route is off; the side loading and the three library or logo switches are
     * on.
     */
    private static final boolean ZIJLADING = true;
    private static final boolean KOOPWEG = false;
    private static final boolean LOGO_BIBLIOTHEEK = true;
    private static final boolean PLATEN_BIBLIOTHEEK = true;
    private static final boolean PARTNERLOGO = true;
}
