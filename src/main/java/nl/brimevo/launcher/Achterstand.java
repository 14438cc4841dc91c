/*
 * Holds the live-stream delay setting, which is either a fixed 30-second target or "follow the
 * stream" (empty string). stand reads the preference and maps anything other than DERTIG to
 * following the stream. ruimOp resets leftover values on a background thread. For the fixed
 * setting, configuratie and regelaar give the player a live configuration and a default speed
 * control; for the follow setting both return null, so the playlist's own values apply.
 */
package nl.brimevo.launcher;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl;
import androidx.media3.exoplayer.LivePlaybackSpeedControl;

public final class Achterstand {

    public static final String SLEUTEL = "live_achterstand";

    public static final String DERTIG = "dertig";

    public static final String VOLGT_ZENDER = "";

    private static final long PLAFOND_MS = 40_000;

    private Achterstand() {}

    public static String stand(Context context) {
        // Any stored value other than DERTIG, including old or unknown ones, reads as following
        // the stream.
        return DERTIG.equals(Voorkeur.tekst(context, SLEUTEL, VOLGT_ZENDER)) ? DERTIG : VOLGT_ZENDER;
    }

    public static void ruimOp(Context context) {
        // Only non-empty values other than DERTIG are rewritten; if the stored value is already
        // valid, no thread is started.
        if (!vervallen(Voorkeur.tekst(context, SLEUTEL, VOLGT_ZENDER))) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Voorkeur.zet(context, SLEUTEL, VOLGT_ZENDER);
            }
        }, "achterstand-opruimen").start();
    }

    static boolean vervallen(String opgeslagen) {
        // Empty or null values are already the default, so they are not stale.
        return opgeslagen != null && !opgeslagen.isEmpty() && !DERTIG.equals(opgeslagen);
    }

    public static boolean geldt(String stand) {
        return !VOLGT_ZENDER.equals(stand);
    }

    public static MediaItem.LiveConfiguration configuratie(String stand) {
        if (!geldt(stand)) {
            return null;
        }
        MediaItem.LiveConfiguration.Builder bouwer = new MediaItem.LiveConfiguration.Builder();
        // With the 30 s target: minimum 15 s, maximum min(40 s, 60 s) = 40 s.
        long doel = vast(stand);
        bouwer.setTargetOffsetMs(doel);
        bouwer.setMinOffsetMs(doel / 2);
        bouwer.setMaxOffsetMs(Math.min(PLAFOND_MS, doel * 2));
        // Both speed limits are 1.0, so playback is never sped up or slowed down to reach the
        // target.
        bouwer.setMinPlaybackSpeed(1.0f);
        bouwer.setMaxPlaybackSpeed(1.0f);
        return bouwer.build();
    }

    public static LivePlaybackSpeedControl regelaar(String stand) {
        if (!geldt(stand)) {
            return null;
        }
        return new DefaultLivePlaybackSpeedControl.Builder().build();
    }

    public static String logregel(String stand) {
        if (!geldt(stand)) {
            return "volgt de zender (geen eigen instelling, de playlist beslist)";
        }
        MediaItem.LiveConfiguration configuratie = configuratie(stand);
        // For DERTIG this gives "30 s (doel 30 s, 15 tot 40 s, snelheid 1.0 tot 1.0)".
        return (vast(stand) / 1000) + " s"
                + " (doel " + configuratie.targetOffsetMs / 1000 + " s,"
                + " " + configuratie.minOffsetMs / 1000 + " tot " + configuratie.maxOffsetMs / 1000 + " s,"
                + " snelheid " + configuratie.minPlaybackSpeed + " tot " + configuratie.maxPlaybackSpeed + ")";
    }

    /**
     * Returns 30 000 ms whatever the setting is.
     */
    private static long vast(String stand) {
        return 30_000;
    }
}
