package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sleep timer's rules: stop, warn, extend, and wait for a viewer who is busy. */
public class SlaaptimerTest {

    private static final long NU = 1_000_000_000L;
    private static final long MINUUT = 60_000L;

    @Test
    public void stoptWaarschuwtEnVerlengt() {
        assertEquals(0, Slaaptimer.MINUTEN[0]);
        assertEquals(0, Slaaptimer.stopOp(0, NU));
        long stop = Slaaptimer.stopOp(30, NU);
        assertEquals(NU + 30 * MINUUT, stop);

        assertEquals(stop - Slaaptimer.WAARSCHUW_MS, Slaaptimer.waarschuwOp(stop, NU));
        // A stop closer than the warning time warns at once, never in the past.
        assertEquals(NU, Slaaptimer.waarschuwOp(NU + 1000, NU));

        assertEquals(stop + Slaaptimer.VERLENG_MS, Slaaptimer.verleng(stop, NU));
        // Answered after the stop time passed while waiting: the extra time counts from now.
        assertEquals(stop + MINUUT + Slaaptimer.VERLENG_MS, Slaaptimer.verleng(stop, stop + MINUUT));
    }

    @Test
    public void hetStoppenWachtOpEenKijkerDieBezigIs() {
        assertTrue(Slaaptimer.moetWachten(true, NU - 60 * MINUUT, NU));
        assertTrue(Slaaptimer.moetWachten(false, NU - 1000, NU));
        assertFalse(Slaaptimer.moetWachten(false, NU - Slaaptimer.BEZIG_MS, NU));
    }
}
