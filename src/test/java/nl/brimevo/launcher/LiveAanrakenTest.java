package nl.brimevo.launcher;

import static nl.brimevo.launcher.LiveBediening.adres;
import static nl.brimevo.launcher.LiveBediening.druk;
import static nl.brimevo.launcher.LiveBediening.raak;
import static nl.brimevo.launcher.LiveBediening.start;
import static nl.brimevo.launcher.LiveBediening.tekst;
import static nl.brimevo.launcher.LiveBediening.wachtTot;
import static nl.brimevo.launcher.LiveBediening.zichtbaar;
import static nl.brimevo.launcher.LiveBediening.zonderBalk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Het beeld met de vinger: tikken, vegen en lang drukken. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveAanrakenTest {

    @After
    public void sluit() {
        LiveBediening.sluit();
    }

    @Test
    public void tikVeegEnLangDrukkenOpHetBeeld() throws Exception {
        try (Toestel t = new Toestel()) {
            SpelerActivity s = start(t.metBron());
            zonderBalk(s);
            // Een tik midden op het beeld haalt de balk op, zoals INFO.
            raak(s, 0, 960, 540);
            assertTrue(zichtbaar(s, R.id.speler_balk));
            // Omhoog vegen zapt naar de volgende zender.
            raak(s, 0, 960, 700, 960, 500, 960, 300);
            assertTrue(adres(s).endsWith("/demo/demo/2"));
            // Naar links vegen bladert, zonder te zappen.
            raak(s, 0, 1400, 540, 1200, 540, 1000, 540);
            assertEquals("RTL 4", tekst(s, R.id.balk_naam));
            assertTrue(adres(s).endsWith("/demo/demo/2"));
            // Lang drukken opent de streaminfo.
            raak(s, 2500, 960, 540);
            assertTrue(zichtbaar(s, R.id.info_vlak));
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-xhdpi")
    public void eenAanraakschermLegtDeGebarenUitBijHetEersteBeeldEnInDeInstellingen() throws Exception {
        try (Toestel t = new Toestel()) {
            // Een toestel met een aanraakscherm en geen tv: het eerste beeld opent de uitleg vanzelf.
            SpelerActivity s = start(t.metBron());
            wachtTot(() -> zichtbaar(s, R.id.gebaren_vlak), 20);
            assertTrue(t.teksten().contains("Omhoog vegen"));
            // De cursor staat op Sluiten.
            druk(s, KeyEvent.KEYCODE_DPAD_CENTER);
            assertFalse(zichtbaar(s, R.id.gebaren_vlak));
            // Hier werken ook de randgebaren: omhoog vanaf de onderrand opent de onderste rij.
            zonderBalk(s);
            raak(s, 0, 960, 1000, 960, 950, 960, 850);
            assertTrue(zichtbaar(s, R.id.actierij_onder));
            // De rij dicht, de balk die dan komt weg, het paneel, het sectiemenu, Instellingen; dan
            // Beeld › Gebaren.
            druk(s, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
            assertTrue(zichtbaar(s, R.id.sectie_vlak));
            druk(s, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            druk(s, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(zichtbaar(s, R.id.gebaren_vlak));
            // Terug sluit de uitleg en laat het menu staan.
            druk(s, KeyEvent.KEYCODE_BACK);
            assertFalse(zichtbaar(s, R.id.gebaren_vlak));
            assertTrue(zichtbaar(s, R.id.instel_vlak));
        }
    }
}
