/*
 * Reads the stored menu form under key speler_menuvorm and narrows it to exactly lijst or tegels.
 */
package nl.brimevo.launcher;

import android.content.Context;

/**
 * De twee vormen waarin het menu zich laat zien: als lijst of als tegels.
 */
public final class Menuvorm {

    private Menuvorm() {}

    public static final String LIJST  = "lijst";
    public static final String TEGELS = "tegels";
    static final String SLEUTEL = "speler_menuvorm";

    /** Tegels alleen als die gekozen zijn; anders, en standaard, de lijst. */
    public static String stand(Context c) {
        // Any stored value other than exactly tegels yields lijst, so callers only ever receive
        // one of the two constants.
        return TEGELS.equals(Voorkeur.tekst(c, SLEUTEL, LIJST)) ? TEGELS : LIJST;
    }

    public static boolean tegels(Context c) {
        return TEGELS.equals(stand(c));
    }
}
