package nl.brimevo.launcher;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The server clock: the device clock corrected by the offset the last Date header showed. */
public class ServerklokTest {

    @Test
    public void deKopStuurtDeKlokVanHetToestelBij() {
        long dag = 86_400_000L;
        Serverklok.hoorde(System.currentTimeMillis() + dag);
        long verschil = Serverklok.nu() - System.currentTimeMillis();
        assertTrue(verschil > dag - 1000 && verschil <= dag);

        // An answer without a Date header keeps the offset last heard.
        Serverklok.hoorde(0);
        verschil = Serverklok.nu() - System.currentTimeMillis();
        assertTrue(verschil > dag - 1000 && verschil <= dag);

        Serverklok.hoorde(System.currentTimeMillis());
        assertTrue(Math.abs(Serverklok.nu() - System.currentTimeMillis()) < 1000);
    }
}
