/*
 * Drives SpelerActivity with remote-control keys against a channel list from the IPTV stub. Up
 * opens the top row, and Back first returns to the bar and then hides it. Down opens the playing
 * channel's row and Up closes it, Channel Up zaps, and the blue key opens search. Each test starts
 * where @Before leaves it: the first channel shown with its bar, and the splash hidden. druk sends
 * each key as a down and an up event, then runs the main looper so the views have changed before
 * the asserts.
 */
package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import nl.brimevo.stubs.Iptvserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** De rijen en het zappen met de afstandsbediening, met een lijst van de IPTV-stub. */
@RunWith(RobolectricTestRunner.class)
public class SpelerRijTest {

    private HttpServer iptv;
    private SpelerActivity speler;

    @Before
    public void start() throws Exception {
        iptv = Iptvserver.start(0);
        Context context = RuntimeEnvironment.getApplication();
        String bron = "[{\"id\":\"s1\",\"naam\":\"Stub\",\"soort\":\"m3u\",\"url\":\"http://127.0.0.1:"
                + iptv.getAddress().getPort() + "/get.php?username=demo&password=demo&type=m3u_plus\"}]";
        // Written before the activity is built, so the source is in place at setup.
        Files.write(new File(context.getExternalFilesDir(null), "zenderbronnen.json").toPath(),
                bron.getBytes(StandardCharsets.UTF_8));
        speler = Robolectric.buildActivity(SpelerActivity.class).setup().get();
        // De lijst komt van de stub, en de eerste zender komt met zijn balk in beeld.
        wachtTot(() -> zichtbaar(R.id.speler_balk) && !naam(R.id.balk_naam).isEmpty());
        // Zonder decoders tekent Robolectric geen eerste beeld; het opstartscherm gaat dan weg
        // zoals bij dat eerste beeld.
        speler.findViewById(R.id.opstart_vlak).setVisibility(View.GONE);
    }

    @After
    public void stop() {
        iptv.stop(0);
    }

    @Test
    public void omhoogOpentDeBovensteRijEnTerugZetDeBalkTerug() {
        druk(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(zichtbaar(R.id.actierij_boven));
        assertFalse(zichtbaar(R.id.speler_balk));
        // Films, Series, de gids en Zoeken: er speelt een live zender.
        assertEquals(4, ((android.view.ViewGroup) speler.findViewById(R.id.actierij_boven_knoppen))
                .getChildCount());

        druk(KeyEvent.KEYCODE_BACK);
        assertFalse(zichtbaar(R.id.actierij_vlak));
        assertTrue(zichtbaar(R.id.speler_balk));
        // The second Back, with the row already closed, hides the bar as well.
        druk(KeyEvent.KEYCODE_BACK);
        assertFalse(zichtbaar(R.id.speler_balk));
    }

    @Test
    public void omlaagOpentDeRijVanDeZenderEnOmhoogSluitHem() {
        String zender = naam(R.id.balk_naam);
        druk(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(zichtbaar(R.id.actierij_onder));
        // The row belongs to the channel that is playing, so its name matches the bar's.
        assertEquals(zender, naam(R.id.actierij_naam));

        druk(KeyEvent.KEYCODE_DPAD_UP);
        assertFalse(zichtbaar(R.id.actierij_vlak));
        assertTrue(zichtbaar(R.id.speler_balk));
    }

    @Test
    public void chZaptEnBlauwOpentHetZoeken() {
        String zender = naam(R.id.balk_naam);
        druk(KeyEvent.KEYCODE_CHANNEL_UP);
        // Channel Up switches to another channel, so the bar shows a different name; this holds
        // only while the stub's list has more than one channel.
        assertNotEquals(zender, naam(R.id.balk_naam));

        druk(KeyEvent.KEYCODE_PROG_BLUE);
        assertTrue(zichtbaar(R.id.zoek_vlak));
        assertFalse(zichtbaar(R.id.speler_balk));
    }

    private void druk(int toets) {
        speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, toets));
        speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, toets));
        // Idling after both events lets any view changes the keys posted run before the test
        // looks.
        ShadowLooper.idleMainLooper();
    }

    private boolean zichtbaar(int id) {
        return speler.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String naam(int id) {
        return ((TextView) speler.findViewById(id)).getText().toString();
    }

    /** Laat de hoofddraad lopen tot de voorwaarde geldt; de stub antwoordt op eigen draden. */
    private static void wachtTot(BooleanSupplier klaar) throws InterruptedException {
        // At most 300 rounds of 50 ms, about fifteen seconds; the condition is checked before each
        // round, so a condition that already holds costs no wait.
        for (int i = 0; i < 300 && !klaar.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Checked again after the loop, so a timeout fails here rather than later in the test.
        assertTrue(klaar.getAsBoolean());
    }
}
