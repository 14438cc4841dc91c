package nl.brimevo.launcher;

import static nl.brimevo.launcher.LiveBediening.druk;
import static nl.brimevo.launcher.LiveBediening.houd;
import static nl.brimevo.launcher.LiveBediening.metTekst;
import static nl.brimevo.launcher.LiveBediening.start;
import static nl.brimevo.launcher.LiveBediening.tik;
import static nl.brimevo.launcher.LiveBediening.zichtbaar;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** De streaminfo en de favorieten, langs elk van hun wegen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveVenstersTest {

    @After
    public void sluit() {
        LiveBediening.sluit();
    }

    @Test
    public void deStreaminfoOpentMetInfoOfOmhoogVasthoudenEnMetDetails() throws Exception {
        try (Toestel t = new Toestel()) {
            SpelerActivity s = start(t.metBron());
            houd(s, KeyEvent.KEYCODE_INFO, 2500);
            assertTrue(zichtbaar(s, R.id.info_vlak));
            assertTrue(t.teksten().contains("160 × 90"));
            druk(s, KeyEvent.KEYCODE_BACK);
            assertFalse(zichtbaar(s, R.id.info_vlak));
            houd(s, KeyEvent.KEYCODE_DPAD_UP, 2500);
            assertTrue(zichtbaar(s, R.id.info_vlak));
            assertFalse(zichtbaar(s, R.id.actierij_vlak));
            druk(s, KeyEvent.KEYCODE_BACK);
            // De onderste rij: Favoriet, Beeld, Gelijk volume, Details.
            druk(s, KeyEvent.KEYCODE_DPAD_DOWN);
            druk(s, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(zichtbaar(s, R.id.info_vlak));
            // Terug zet de rij weer neer, met de cursor op Details.
            druk(s, KeyEvent.KEYCODE_BACK);
            assertTrue(zichtbaar(s, R.id.actierij_onder));
        }
    }

    @Test
    public void eenZenderWordtFavorietMetLangOkDeRijEnHetZendervenster() throws Exception {
        try (Toestel t = new Toestel()) {
            SpelerActivity s = start(t.metBron());
            druk(s, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN);
            houd(s, KeyEvent.KEYCODE_DPAD_CENTER, 1000);
            assertTrue(t.teksten().contains("★ NPO 2"));
            assertTrue(t.teksten().contains("Favorieten"));
            assertTrue(Voorkeur.tekst(t.app, "zender_favorieten", "").contains("npo2.nl"));
            // De onderste rij zet de zender die speelt erbij.
            druk(s, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(Voorkeur.tekst(t.app, "zender_favorieten", "").contains("npo1.nl"));
            // Het zendervenster uit het zoeken haalt hem er weer af. De uitkomst krijgt een tik: de
            // pijltjes tussen de toetsen en de uitkomsten zijn de focusnavigatie van het systeem,
            // en die doet het Toestel niet.
            druk(s, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_PROG_BLUE, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_P,
                    KeyEvent.KEYCODE_O);
            tik(s, metTekst(s.findViewById(R.id.zoek_uitslag), "NPO 1"));
            assertTrue(zichtbaar(s, R.id.zender_vlak));
            druk(s, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
            assertFalse(Voorkeur.tekst(t.app, "zender_favorieten", "").contains("npo1.nl"));
        }
    }
}
