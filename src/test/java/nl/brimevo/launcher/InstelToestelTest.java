package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Settings › Beeld rows that stand there only when the TV can do it: tunneling and the refresh rate. */
@RunWith(RobolectricTestRunner.class)
// The app's classes instrumented: their clock is the looper's, and their state stays apart from the other tests'.
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", instrumentedPackages = "nl.brimevo.launcher")
public class InstelToestelTest {

    @Test
    public void tunnelingAlleenMetEenDecoderDieHetKanEnDanInDeStroom() throws Exception {
        try (Toestel t = new Toestel()) {
            // A TV whose H.264 decoder can play tunneled.
            MediaFormat vorm = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
            vorm.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback, true);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stub.tunnel.avc")
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(vorm).setIsEncoder(false).setColorFormats(new int[] {
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
            Instelbediening menu = Instelbediening.open(t, "");
            menu.kiesEnWachtOpNieuw("Beeld", "Tunneling", "Aan");
            assertTrue(menu.voorkeuren().getBoolean("tunneling"));
            menu.naarHetBeeld();
            Toestel.wacht();
            // Holding INFO opens the stream's details.
            long neer = SystemClock.uptimeMillis();
            t.speler.dispatchKeyEvent(new KeyEvent(neer, neer + Streaminfo.VASTHOUDEN_MS, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_INFO, 1));
            assertTrue(t.zichtbaar(R.id.info_vlak));
            assertEquals(t.speler.getString(R.string.speler_info_aan),
                    ((TextView) t.speler.findViewById(R.id.info_rechtstreeks)).getText().toString());
        }
    }

    @Test
    public void beeldtempoZetHetSchermOpHetTempoVanDeZender() throws Exception {
        try (Toestel t = new Toestel()) {
            // A screen at 1080p60 that also knows 1080p50.
            ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                    new Display.Mode(1, 1920, 1080, 60f), new Display.Mode(2, 1920, 1080, 50f));
            // The clip gives Robolectric's player no frame times to measure, so the tempo comes from
            // what an earlier evening measured: 25 frames a second on the first channels.
            t.schrijf("beeldmaten-s1.json", "{\"1\": {\"hoogte\": 90, \"tempo\": 25},"
                    + " \"2\": {\"hoogte\": 90, \"tempo\": 25}}");
            Instelbediening menu = Instelbediening.open(t, "");
            assertEquals(2, t.speler.getWindow().getAttributes().preferredDisplayModeId);
            menu.kies("Beeld", "Beeldtempo volgen", "Uit");
            assertEquals("uit", menu.voorkeuren().getString("beeldtempo"));
            assertEquals(0, t.speler.getWindow().getAttributes().preferredDisplayModeId);
            menu.kies("Beeld", "Beeldtempo volgen", "Aan");
            menu.naarHetBeeld();
            menu.toets("CHANNEL_UP");
            assertEquals(2, t.speler.getWindow().getAttributes().preferredDisplayModeId);
        }
    }
}
