/*
 * Chooses how video fits the screen. The stored choice is passend (fit) unless it is exactly
 * vullend (fill), and fill only zooms when the frame ratio is above 0 and below GRENS, otherwise
 * it fits. zichtbaarVak and verhouding give the picture's visible size and display aspect.
 */
package nl.brimevo.launcher;

import android.content.Context;

import androidx.media3.ui.AspectRatioFrameLayout;

public final class Beeld {

    static final String SLEUTEL = "speler_beeld";

    public static final String PASSEND = "passend";

    public static final String VULLEND = "vullend";

    static final float GRENS = 1.6f;

    private Beeld() {
    }

    public static String stand(Context context) {
        return VULLEND.equals(Voorkeur.tekst(context, SLEUTEL, PASSEND)) ? VULLEND : PASSEND;
    }

    static int modus(String stand, float kader) {
        return VULLEND.equals(stand) && kader > 0f && kader < GRENS
                ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                : AspectRatioFrameLayout.RESIZE_MODE_FIT;
    }

    /**
     * Zoom, or unknown sizes, fill the whole view. Otherwise a wider stream keeps the width:
     * 1920x1080 with 2.35 gives 1920x817. A narrower stream keeps the height: 1.33 gives
     * 1436x1080.
     */
    static int[] zichtbaarVak(int breedte, int hoogte, float stream, int modus) {
        if (modus == AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                || stream <= 0f || breedte <= 0 || hoogte <= 0) {

            return new int[]{breedte, hoogte};
        }
        float kader = (float) breedte / hoogte;
        if (stream > kader) {
            return new int[]{breedte, Math.round(breedte / stream)};
        }
        return new int[]{Math.round(hoogte * stream), hoogte};
    }

    /**
     * A pixel ratio of zero or less counts as square pixels. A zero size gives 0, which modus
     * treats as no zoom.
     */
    static float verhouding(int breedte, int hoogte, float pixels) {
        if (breedte <= 0 || hoogte <= 0) {
            return 0f;
        }
        float rek = pixels > 0f ? pixels : 1f;
        return (breedte * rek) / hoogte;
    }
}
