/*
 * Checks two playback rules against the app's catalogue and countdown helper: which watched
 * position the catalogue keeps for a title, and when the next-episode countdown still runs.
 * Positions go through the catalogue for this process, which is forgotten after each test so the
 * next one starts without stored positions.
 */
package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that playing films and episodes rest on: which position is kept, and when to count down. */
@RunWith(RobolectricTestRunner.class)
public class FilmRegelsTest {

    @After
    public void catalogusDicht() {
        Catalogus.vergeet();
    }

    @Test
    public void eenPositieBlijftVanTienSecondenTotTweeMinutenVoorHetEinde() {
        Catalogus catalogus = Catalogus.van(RuntimeEnvironment.getApplication());
        // 98 minutes is 5,880,000 ms. The cases sit at 9 s, which is under ten seconds and not
        // kept, at 60 s, which is kept, and at one minute before the end, which is inside the last
        // two minutes.
        long duur = 98 * 60_000L;
        catalogus.onthoudPositie("s1", "KORT", 9_000, duur);
        assertNull(catalogus.positieVan("s1", "KORT"));
        catalogus.onthoudPositie("s1", "HALF", 60_000, duur);
        assertEquals(60_000, catalogus.positieVan("s1", "HALF").positieMs);
        // Near the end the film counts as seen, and leaves the watchlist.
        catalogus.zetKijklijst("s1", "UIT", true);
        catalogus.onthoudPositie("s1", "UIT", duur - 60_000, duur);
        // Waits up to five seconds until the catalogue reports its write done, so the seen-state
        // and watchlist checks below read the result.
        assertTrue(catalogus.wachtTotGeschreven(5_000));
        assertNull(catalogus.positieVan("s1", "UIT"));
        assertTrue(catalogus.uitgekeken("s1", "UIT"));
        assertFalse(catalogus.opDeKijklijst("s1", "UIT"));
    }

    @Test
    public void naDrieAfleveringenVanzelfEnAnderhalfUurZonderToetsTeltNietsMeerAf() {
        // Ninety minutes is 5,400,000 ms. Three automatic episodes stop the countdown only once
        // that much time without a key has passed, while two still count down at exactly ninety
        // minutes.
        long uurEnHalf = 90 * 60_000L;
        assertTrue(VolgendeAflevering.telAf(true, 3, uurEnHalf - 1));
        assertTrue(VolgendeAflevering.telAf(true, 2, uurEnHalf));
        assertFalse(VolgendeAflevering.telAf(true, 3, uurEnHalf));
        // Switched off in the settings, nothing counts down.
        Context context = RuntimeEnvironment.getApplication();
        Voorkeur.zet(context, VolgendeAflevering.SLEUTEL, VolgendeAflevering.UIT);
        // With the setting off, aan gives false, so nothing counts down even with zero episodes
        // and zero idle time.
        assertFalse(VolgendeAflevering.telAf(VolgendeAflevering.aan(context), 0, 0));
    }
}
