package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Where a restart begins: live at the front, a video where it was, or where it was to begin. */
public class StroomTest {

    @Test
    public void eenHerstelGaatVerderWaarHetWas() {
        assertEquals(0, Stroom.herstelVanaf(true, 0, 90_000));
        assertEquals(90_000, Stroom.herstelVanaf(false, 60_000, 90_000));
        // A film resumed at 60 s that failed before it got going starts at 60 s again.
        assertEquals(60_000, Stroom.herstelVanaf(false, 60_000, 0));
    }
}
