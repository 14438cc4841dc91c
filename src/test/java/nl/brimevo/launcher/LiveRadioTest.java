/*
 * One Robolectric test that opens Radio from the section menu and starts the first radio station.
 * It checks that an audio-only stream shows the radio picture while its position keeps moving. The
 * @After hook closes the activity so its player stops before the next test.
 */
package nl.brimevo.launcher;

import static nl.brimevo.launcher.LiveBediening.adres;
import static nl.brimevo.launcher.LiveBediening.druk;
import static nl.brimevo.launcher.LiveBediening.speler;
import static nl.brimevo.launcher.LiveBediening.start;
import static nl.brimevo.launcher.LiveBediening.tekst;
import static nl.brimevo.launcher.LiveBediening.wachtTot;
import static nl.brimevo.launcher.LiveBediening.zichtbaar;
import static nl.brimevo.launcher.LiveBediening.zonderBalk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.common.Player;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Radio uit het sectiemenu, per land, en het radiobeeld bij een stroom zonder beeld. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveRadioTest {

    @After
    public void sluit() {
        LiveBediening.sluit();
    }

    @Test
    public void radioPerLandSpeeltMetHetRadiobeeld() throws Exception {
        try (Toestel t = new Toestel()) {
            SpelerActivity s = start(t.metBron());
            // Het paneel, het sectiemenu; dan Radio onder Live tv.
            zonderBalk(s);
            druk(s, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
            assertTrue(zichtbaar(s, R.id.sectie_vlak));
            druk(s, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(zichtbaar(s, R.id.lijst_vlak));
            // The radio panel lists its groups, here all radio and one country, with both stub
            // stations.
            assertTrue(t.teksten().containsAll(Arrays.asList("Alle radio", "Nederland", "Radio 1", "Radio 538")));
            assertEquals("Alle radio (2)", tekst(s, R.id.groep));
            // OK plays the first station of Alle radio (2).
            druk(s, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(adres(s).endsWith("/demo/demo/9"));
            // De stroom heeft alleen geluid: het radiobeeld komt met naam en land.
            Player p = speler(s);
            wachtTot(() -> zichtbaar(s, R.id.radio_vlak), 20);
            assertEquals("Radio 1", tekst(s, R.id.radio_naam));
            // Zero width: the stream brings no video.
            assertEquals(0, p.getVideoSize().width);
            // The position is read once. The wait then needs a further second of playback within
            // 10 s, so playback goes on under the radio picture.
            long nu = p.getCurrentPosition();
            wachtTot(() -> p.getCurrentPosition() > nu + 1000, 10);
        }
    }
}
