/*
 * Estimates a stream's frame rate in two ways. The first keeps the last 50 gaps between frame
 * timestamps and takes their median. The second divides a frame counter's growth over at least
 * TELLEN_MS. Both snap the raw rate to a nominal value and give 0 when it is not close enough. All
 * state is guarded by the instance lock, and wis resets it.
 */
package nl.brimevo.launcher;

import java.util.Arrays;
import java.util.Locale;

final class Beeldtempo {

    static final int BEELDEN = 50;

    private static final long LANGSTE_US = 200_000;

    static final long TELLEN_MS = 4_000;

    static final float[] GEWOON = {
        23.976025f, 24f, 25f, 29.97003f, 30f, 50f, 59.94006f, 60f
    };

    private static final float[] GROF = {25f, 30f, 50f, 60f};

    private static final float MARGE = 0.005f;

    private static final float MARGE_GROF = 0.03f;

    private final long[] tussen = new long[BEELDEN];

    private int aantal;

    private long vorige = Long.MIN_VALUE;

    private long telVan = -1;

    private long telVanMs;

    synchronized void beeld(long nu) {
        if (vorige != Long.MIN_VALUE) {
            long tijd = nu - vorige;

            // Gaps of zero or less, or of 200 ms or more, are dropped and do not count toward the
            // 50 needed.
            if (tijd > 0 && tijd < LANGSTE_US) {
                // The index wraps at BEELDEN, overwriting the oldest gap. aantal keeps growing and
                // only tells whether the ring has filled.
                tussen[aantal % BEELDEN] = tijd;
                aantal++;
            }
        }
        vorige = nu;
    }

    synchronized void wis() {
        aantal = 0;
        vorige = Long.MIN_VALUE;
        telVan = -1;
    }

    /**
     * Copies the ring under the lock and sorts the copy outside it. Example: a median gap of 40000
     * µs gives 25.0, which snaps to 25 within the 0.5% margin.
     */
    float gemeten() {
        long[] tijden;
        synchronized (this) {
            if (aantal < BEELDEN) {
                return 0f;
            }
            tijden = tussen.clone();
        }
        Arrays.sort(tijden);

        // Mediaan van de tussentijden, in microseconden.
        float fps = 1_000_000f / tijden[BEELDEN / 2];

        return vastklikken(fps, GEWOON, MARGE);
    }

    /**
     * The first call, or a counter that went backwards, restarts counting at this point and
     * returns 0. Example: 250 frames over 5000 ms gives 50, which snaps to 50.
     */
    synchronized float geteld(long beelden, long nu) {
        if (telVan < 0 || beelden < telVan) {

            telVan = beelden;
            telVanMs = nu;
            return 0f;
        }
        long ms = nu - telVanMs;
        if (ms < TELLEN_MS) {

            return 0f;
        }
        float fps = (float) (beelden - telVan) * 1000f / ms;
        return vastklikken(fps, GROF, MARGE_GROF);
    }

    /**
     * Compares the relative distance to each candidate. 29.5 against 29.97 is about 1.6% off,
     * beyond MARGE, so it returns 0. NaN fails the first check.
     */
    static float vastklikken(float fps, float[] kandidaten, float marge) {
        if (!(fps > 0f)) {
            return 0f;
        }
        float dichtstbij = Float.MAX_VALUE;
        float nominaal = 0f;
        for (float mogelijk : kandidaten) {
            float verschil = Math.abs(fps - mogelijk) / mogelijk;
            if (verschil < dichtstbij) {
                dichtstbij = verschil;
                nominaal = mogelijk;
            }
        }
        return dichtstbij <= marge ? nominaal : 0f;
    }

    /**
     * Whole rates print without decimals, e.g. "25". Others print three decimals with trailing
     * zeros stripped and a comma: 23.976025 gives "23,976" and 29.97003 gives "29,97".
     */
    static String tekst(float fps) {
        if (Math.abs(fps - Math.round(fps)) < 0.001f) {
            return String.valueOf(Math.round(fps));
        }
        return String.format(Locale.ROOT, "%.3f", fps)
                .replaceAll("0+$", "").replace('.', ',');
    }
}
