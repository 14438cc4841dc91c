/*
 * Turns a video width into a resolution label resource. Widths up to 768 give SD, up to 1280 HD,
 * up to 1920 FHD, and anything wider 4K, with each limit inclusive: 1280 gives HD and 1281 FHD.
 * van returns an empty string for a missing format or a width of zero or less.
 */
package nl.brimevo.launcher;

import android.content.Context;

import androidx.media3.common.Format;

public final class Beeldmerk {

    static final int SD_TOT = 768;

    static final int HD_TOT = 1280;

    static final int FHD_TOT = 1920;

    private Beeldmerk() {
    }

    public static String van(Context context, Format formaat) {
        if (formaat == null || formaat.width <= 0) {
            return "";
        }
        int merk = vanBreedte(formaat.width);
        return merk == 0 ? "" : context.getString(merk);
    }

    static int vanBreedte(int breedte) {
        if (breedte <= 0) {
            return 0;
        }
        if (breedte <= SD_TOT) {
            return R.string.merk_sd;
        }
        if (breedte <= HD_TOT) {
            return R.string.merk_hd;
        }
        if (breedte <= FHD_TOT) {
            return R.string.merk_fhd;
        }
        return R.string.merk_4k;
    }
}
