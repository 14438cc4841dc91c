/*
 * Robolectric tests of the top action row, the four colour keys and leaving the app by BACK. All
 * are driven by key presses on an activity started with a source. Each test closes the activity
 * afterwards through LiveBediening.sluit.
 */
package nl.brimevo.launcher;

import static nl.brimevo.launcher.LiveBediening.druk;
import static nl.brimevo.launcher.LiveBediening.start;
import static nl.brimevo.launcher.LiveBediening.zichtbaar;
import static nl.brimevo.launcher.LiveBediening.zonderBalk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** De bovenste rij, de kleurtoetsen en het verlaten van de app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveRijenTest {

    @After
    public void sluit() {
        LiveBediening.sluit();
    }

    @Test
    public void omhoogOpentFilmsSeriesGidsEnZoekenEnTerugKomtInDeRij() throws Exception {
        try (Toestel t = new Toestel()) {
            SpelerActivity s = start(t.metBron());
            // UP from the picture opens the top row, which the test expects to hold four buttons.
            druk(s, KeyEvent.KEYCODE_DPAD_UP);
            assertTrue(zichtbaar(s, R.id.actierij_boven));
            assertEquals(4, ((ViewGroup) s.findViewById(R.id.actierij_boven_knoppen)).getChildCount());
            // OK on the first button, Films, opens the tile grid.
            druk(s, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(zichtbaar(s, R.id.tegel_vlak));
            // De Vuurtoren is one of the stub's films, so its tile shows the grid was filled from
            // the source.
            assertTrue(t.teksten().contains("De Vuurtoren"));
            // Uit het raster naar de groepen, en dan terug in de rij op Films.
            druk(s, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
            assertFalse(zichtbaar(s, R.id.tegel_vlak));
            assertTrue(zichtbaar(s, R.id.actierij_boven));
            // Rechts, rechts: de gids van de zender die speelt.
            druk(s, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(zichtbaar(s, R.id.kolom_vlak));
        }
    }

    @Test
    public void deKleurtoetsenOpenenFilmsSeriesDeGidsEnHetZoeken() throws Exception {
        try (Toestel t = new Toestel()) {
            SpelerActivity s = start(t.metBron());
            // Red opens the films grid. Two BACKs leave it, as in the test above, before green
            // opens the series grid.
            druk(s, KeyEvent.KEYCODE_PROG_RED);
            assertTrue(t.teksten().contains("De Vuurtoren"));
            druk(s, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_PROG_GREEN);
            assertTrue(zichtbaar(s, R.id.tegel_vlak));
            assertTrue(t.teksten().contains("De Polder"));
            // Geel in het raster: de gidskolom van de zender die speelt, in de zenderlijst.
            druk(s, KeyEvent.KEYCODE_PROG_YELLOW);
            assertFalse(zichtbaar(s, R.id.tegel_vlak));
            assertTrue(zichtbaar(s, R.id.kolom_vlak));
            // Blue opens search and hides the channel panel list behind it.
            druk(s, KeyEvent.KEYCODE_PROG_BLUE);
            assertTrue(zichtbaar(s, R.id.zoek_vlak));
            assertFalse(zichtbaar(s, R.id.lijst_vlak));
        }
    }

    @Test
    public void tweeKeerTerugInHetSectiemenuSluitDeApp() throws Exception {
        try (Toestel t = new Toestel()) {
            SpelerActivity s = start(t.metBron());
            // Het paneel, en het sectiemenu.
            zonderBalk(s);
            druk(s, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
            assertTrue(zichtbaar(s, R.id.sectie_vlak));
            // A first BACK in the section menu only shows the exit hint, matched here with its
            // exact spacing, and the activity does not finish. The assert message lists every
            // shown text on failure.
            druk(s, KeyEvent.KEYCODE_BACK);
            assertTrue(t.teksten().toString(), t.teksten().contains("Nog een keer   om te sluiten"));
            assertFalse(s.isFinishing());
            // The second BACK finishes the activity.
            druk(s, KeyEvent.KEYCODE_BACK);
            assertTrue(s.isFinishing());
        }
    }
}
