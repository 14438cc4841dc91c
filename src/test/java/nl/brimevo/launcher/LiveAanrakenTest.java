package nl.brimevo.launcher;

import static nl.brimevo.launcher.LiveBediening.adres;
import static nl.brimevo.launcher.LiveBediening.raak;
import static nl.brimevo.launcher.LiveBediening.start;
import static nl.brimevo.launcher.LiveBediening.tekst;
import static nl.brimevo.launcher.LiveBediening.zichtbaar;
import static nl.brimevo.launcher.LiveBediening.zonderBalk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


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
}
