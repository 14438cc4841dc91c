package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** De regels onder de live-jobs: welke knoppen de onderste rij krijgt, en wat als onderbreking telt. */
public class LiveRegelsTest {

    @Test
    public void deOndersteRijToontAlleenWatErTeKiezenIs() {
        // Eén ondertitel is genoeg, geluid en kwaliteit pas bij twee; favoriet en volume alleen live.
        assertEquals(Arrays.asList(Actieindeling.Actie.ONDERTITELING, Actieindeling.Actie.GELUID,
                Actieindeling.Actie.KWALITEIT, Actieindeling.Actie.FAVORIET, Actieindeling.Actie.BEELD,
                Actieindeling.Actie.VOLUME, Actieindeling.Actie.DETAILS), Actieindeling.onder(true, 2, 1, 2));
        assertEquals(Arrays.asList(Actieindeling.Actie.BEELD, Actieindeling.Actie.DETAILS),
                Actieindeling.onder(false, 1, 0, 1));
    }

    @Test
    public void eenStilstandTeltAlsOnderbrekingAlsHijLangGenoegDuurtEnHetNetNietWegviel() {
        Uitwijkstand stand = new Uitwijkstand();
        stand.speelt(1_000);
        stand.bezig(10_000);
        assertEquals(0, stand.speelt(13_999));
        stand.bezig(20_000);
        assertEquals(4_000, stand.speelt(24_000));
        // Viel het netwerk weg, dan was het dat en niet de zender.
        stand.bezig(30_000);
        stand.netwerkWeg(31_000);
        assertEquals(0, stand.speelt(40_000));
        // Een fout die als hapering meetelde, telt bij het weer spelen niet nog eens.
        stand.bezig(100_000);
        assertTrue(stand.hapert(1, false, 101_000));
        assertEquals(0, stand.speelt(110_000));
        assertFalse(stand.hapert(2, false, 120_000));
    }
}
