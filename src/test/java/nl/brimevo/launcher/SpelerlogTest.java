package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player's log: kept in its file, it comes back after a restart, older lines first. */
@RunWith(RobolectricTestRunner.class)
public class SpelerlogTest {

    @Test
    public void hetLogOverleeftEenHerstart() {
        Context context = RuntimeEnvironment.getApplication();
        // A log of its own: the device's log loads once per process, and an earlier test may have loaded it.
        Spelerlog voor = new Spelerlog();
        voor.voegToe("herstel: netwerk terug");
        voor.laad(context);
        voor.bewaarNu();

        Spelerlog na = new Spelerlog();
        na.voegToe("speler: eerste beeld");
        na.laad(context);
        String blok = na.blok();
        assertTrue(blok, blok.contains("herstel: netwerk terug"));
        assertTrue(blok, blok.indexOf("herstel: netwerk terug") < blok.indexOf("speler: eerste beeld"));
    }

    @Test
    public void alleenDeLaatsteRegelsBlijven() {
        Spelerlog log = new Spelerlog();
        for (int i = 0; i < Spelerlog.REGELS + 10; i++) log.voegToe("regel " + i);
        String[] regels = log.blok().split("\n");
        assertEquals(Spelerlog.REGELS, regels.length);
        assertTrue(regels[0].endsWith(" regel 10"));
    }
}
