/*
 * Robolectric tests of watching live TV with the remote. Each test starts the activity on a
 * Toestel with a source and presses keys through LiveBediening, which lets looper time pass after
 * each key. It then checks views, the player's address and the saved state. The @After hook closes
 * the activity so its player doesn't play on into the next test.
 */
package nl.brimevo.launcher;

import static nl.brimevo.launcher.LiveBediening.adres;
import static nl.brimevo.launcher.LiveBediening.druk;
import static nl.brimevo.launcher.LiveBediening.laat;
import static nl.brimevo.launcher.LiveBediening.speler;
import static nl.brimevo.launcher.LiveBediening.start;
import static nl.brimevo.launcher.LiveBediening.tekst;
import static nl.brimevo.launcher.LiveBediening.wachtTot;
import static nl.brimevo.launcher.LiveBediening.zichtbaar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import androidx.media3.common.Player;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Live tv op de afstandsbediening: het zenderpaneel, de groepen, kijken en het voorbeeld. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveKijkenTest {

    @After
    public void sluit() {
        LiveBediening.sluit();
    }

    @Test
    public void okOpentHetPaneelEnTerugVanafHetBeeldOpentHetVoorHetSectiemenu() throws Exception {
        try (Toestel t = new Toestel()) {
            SpelerActivity s = start(t.metBron());
            druk(s, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(zichtbaar(s, R.id.lijst_vlak));
            // The panel opens on all seven channels of the stub's source.
            assertEquals("Alle zenders (7)", tekst(s, R.id.groep));
            assertTrue(t.teksten().contains("RTL 4"));
            // Met OK geopend gaat Terug naar het beeld; met Terug geopend naar het sectiemenu.
            druk(s, KeyEvent.KEYCODE_BACK);
            assertFalse(zichtbaar(s, R.id.lijst_vlak));
            // A second BACK from the picture opens the panel again, this time as opened by BACK,
            // so the third BACK goes to the section menu.
            druk(s, KeyEvent.KEYCODE_BACK);
            assertTrue(zichtbaar(s, R.id.lijst_vlak));
            druk(s, KeyEvent.KEYCODE_BACK);
            assertTrue(zichtbaar(s, R.id.sectie_vlak));
        }
    }

    @Test
    public void linksKiestEenGroepEnOkGaatErIn() throws Exception {
        try (Toestel t = new Toestel()) {
            SpelerActivity s = start(t.metBron());
            druk(s, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT);
            assertTrue(s.findViewById(R.id.groepen).hasFocus());
            // From the top of the group list, two DOWN reach Sport. UP goes back to Algemeen, and
            // OK enters it, moving focus to its channel list, whose four rows match the count in
            // the label.
            druk(s, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals("Sport (1)", tekst(s, R.id.groep));
            druk(s, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals("Algemeen (4)", tekst(s, R.id.groep));
            ListView lijst = s.findViewById(R.id.lijst);
            assertTrue(lijst.hasFocus());
            assertEquals(4, lijst.getCount());
        }
    }

    @Test
    public void okOpEenZenderSpeeltHemAfEnOnthoudtHem() throws Exception {
        try (Toestel t = new Toestel()) {
            SpelerActivity s = start(t.metBron());
            // OK opens the panel on the first channel, DOWN marks the second, and OK plays it and
            // closes the panel.
            druk(s, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            assertFalse(zichtbaar(s, R.id.lijst_vlak));
            assertEquals("NPO 2", tekst(s, R.id.balk_naam));
            assertTrue(adres(s).endsWith("/demo/demo/2"));
            // De stroom van de stub speelt: de positie loopt en het beeld heeft zijn maat.
            Player p = speler(s);
            // Waits up to 20 s of looper time until two seconds have played, since the video size
            // is only known once frames are decoded.
            wachtTot(() -> p.getCurrentPosition() > 2000, 20);
            assertEquals(160, p.getVideoSize().width);
            assertEquals(90, p.getVideoSize().height);
            String bewaard = new String(Files.readAllBytes(new File(t.map, "speler.json").toPath()),
                    StandardCharsets.UTF_8);
            // The file keeps the source's full name, not the shortened one the bar shows. The
            // assert message prints the file on failure.
            assertTrue(bewaard, bewaard.contains("\"laatste_naam\":\"NL: NPO 2 HD\""));
        }
    }

    @Test
    public void deGidsNaastDeLijstSpeeltDeGemarkeerdeZenderKleinEnTerugHerstelt() throws Exception {
        try (Toestel t = new Toestel()) {
            SpelerActivity s = start(t.metBron());
            // Two DOWN mark the third channel, and RIGHT opens its guide column without playing it
            // yet.
            druk(s, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_RIGHT);
            assertTrue(zichtbaar(s, R.id.kolom_vlak));
            // Na twee seconden speelt RTL 4 klein naast het paneel.
            wachtTot(() -> adres(s).endsWith("/demo/demo/3"), 5);
            // Lets the layout settle after the switch before the picture's width is compared with
            // the root's.
            laat(300);
            assertTrue(s.findViewById(R.id.beeld).getWidth() < s.findViewById(R.id.speler_wortel).getWidth());
            // BACK closes the column and plays the first channel again, the one that played before
            // the preview.
            druk(s, KeyEvent.KEYCODE_BACK);
            assertFalse(zichtbaar(s, R.id.kolom_vlak));
            assertTrue(adres(s).endsWith("/demo/demo/1"));
        }
    }
}
