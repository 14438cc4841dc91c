/*
 * Checks the two string rules of Stalker: ingang turns a typed address into the portal entry, and
 * adresUit takes the play address out of a cmd.
 */
package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The Stalker address rules: the portal's entry from the given address, the play address from a cmd. */
public class StalkerTest {

    @Test
    public void deIngangUitHetOpgegevenAdres() {
        assertEquals("http://tv.voorbeeld:8080/portal.php", Stalker.ingang("http://tv.voorbeeld:8080/c/"));
        // Spaces around the address are trimmed, and a missing scheme becomes http with portal.php
        // at the root.
        assertEquals("http://tv.voorbeeld/portal.php", Stalker.ingang(" tv.voorbeeld "));
        // A stalker_portal path leads to server/load.php without the query; an address already
        // ending in load.php stays as given.
        assertEquals("http://tv.voorbeeld/stalker_portal/server/load.php",
                Stalker.ingang("http://tv.voorbeeld/stalker_portal/c/?x=1"));
        assertEquals("https://tv.voorbeeld/eigen/load.php", Stalker.ingang("https://tv.voorbeeld/eigen/load.php"));
    }

    @Test
    public void hetSpeeladresUitDeCmd() {
        assertEquals("http://tv.voorbeeld/live/1.ts?play_token=a", Stalker.adresUit("ffmpeg http://tv.voorbeeld/live/1.ts?play_token=a"));
        assertEquals("http://tv.voorbeeld/live/2.ts", Stalker.adresUit("http://tv.voorbeeld/live/2.ts"));
    }
}
