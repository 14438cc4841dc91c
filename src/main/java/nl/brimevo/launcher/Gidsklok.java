package nl.brimevo.launcher;

import android.view.KeyEvent;

/**
 * De regels voor het openen van de gids en het wapenen bij het loslaten van een toets, zonder
 * een toestel om op te draaien.
 */
final class Gidsklok {
    private Gidsklok() {
    }

    /**
     * Mag deze toets het paneel openen vanaf de livetv?
     *
     * De eerste drie voorwaarden moeten gelden en de volgende twee niet; geldt {@code zoekloos},
     * dan mogen ook {@code neemvak} en {@code lokaalVak} niet gelden.
     */
    static boolean magOpenen(boolean nuKiesbaar, boolean bigScreen, boolean internetGekoppeld,
            boolean ziet, boolean publiekGeblokkeerd, boolean zoekloos, boolean neemvak,
            boolean lokaalVak) {
        if (!nuKiesbaar || !bigScreen || !internetGekoppeld) return false;
        if (ziet || publiekGeblokkeerd) return false;
        // && binds tighter than ||, so this reads as !zoekloos || (!neemvak && !lokaalVak).
        return !zoekloos || !neemvak && !lokaalVak;
    }

    /** Of het loslaten van deze toets de keuze wapent. */
    static boolean wapentBijLoslaten(int toets, int positie, int vorige, boolean indrukVanTv,
            boolean spelOpScherm, boolean indruk) {
        // Without spelOpScherm no key arms, whatever the other arguments are.
        if (!spelOpScherm) return false;
        switch (toets) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // alleen als de positie echt veranderd is
                return !indrukVanTv && positie != vorige;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return indrukVanTv;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return indruk;
            default:
                return false;
        }
    }
}
