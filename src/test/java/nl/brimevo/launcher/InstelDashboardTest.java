package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The player's options that only the dashboard sets (decoder, buffer, stream form), in
 * voorkeuren.json as the dashboard leaves them, and the live latency row that the stream form brings.
 */
@RunWith(RobolectricTestRunner.class)
// The app's classes instrumented: their clock is the looper's, and their state stays apart from the other tests'.
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", instrumentedPackages = "nl.brimevo.launcher")
public class InstelDashboardTest {

    @Test
    public void decoderBufferEnStroomvormVanHetDashboardInDeStroom() throws Exception {
        try (Toestel t = new Toestel()) {
            // In voorkeuren.json as the dashboard leaves them.
            Instelbediening menu = Instelbediening.open(t, ", \"decoder\": \"software\", \"beeld_laden\": \"kort\","
                    + " \"stream_vorm\": \"hls\"");
            assertTrue(gelogd("decoders: stand software"));
            assertTrue(gelogd("buffer: stand kort"));
            assertTrue(gelogd("stroom: vorm hls, playlist in plaats van stroom"));
            assertTrue(gelogd("achterstand: volgt de zender"));
            // Only with segments does the live latency row stand there (G17).
            menu.kiesEnWachtOpNieuw("Afspelen", "Achterstand op live", "30 seconden achter");
            assertEquals("dertig", menu.voorkeuren().getString("live_achterstand"));
            assertTrue(gelogd("achterstand: 30 s"));
        }
    }

    private static boolean gelogd(String begin) {
        for (ShadowLog.LogItem regel : ShadowLog.getLogsForTag("player")) {
            if (regel.msg.startsWith(begin)) return true;
        }
        return false;
    }
}
