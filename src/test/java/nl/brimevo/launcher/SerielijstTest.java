/*
 * Starts the IPTV stub on a free port and asks Serielijst.haal for one series' info through the
 * player API address, then waits for the callback. The answer must carry the stub's description
 * and be the very object now stored in serie.info.
 */
package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicReference;

import nl.brimevo.stubs.Iptvserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A series' info comes from get_series_info, and is kept on the series for the next time. */
@RunWith(RobolectricTestRunner.class)
public class SerielijstTest {

    @Test
    public void deInfoVanEenSerieWordtGehaald() throws Exception {
        HttpServer server = Iptvserver.start(0);
        try {
            String basis = "http://127.0.0.1:" + server.getAddress().getPort();
            Serie serie = new Serie("201", "De Polder", "Drama", "");
            serie.reeksen.add(basis + "/series/demo/demo/201");
            AtomicReference<Filminfo> antwoord = new AtomicReference<>();
            // The AtomicReference holds whatever the callback hands over, and the loop below reads
            // it.
            Serielijst.haal(basis + "/player_api.php?username=demo&password=demo", serie, antwoord::set);
            // Each round idles the main looper so a callback posted there can run; 500 rounds of
            // 20 ms allow about ten seconds.
            for (int i = 0; i < 500 && antwoord.get() == null; i++) {
                Thread.sleep(20);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("Een dorp in de polder bewaart een geheim.", antwoord.get().omschrijving);
            assertSame(antwoord.get(), serie.info);
        } finally {
            server.stop(0);
        }
    }
}
