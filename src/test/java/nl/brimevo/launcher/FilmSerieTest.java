package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The series grid, a series' seasons and episodes, playing them one after another, and Verder kijken. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class FilmSerieTest {

    @After
    public void opruimen() {
        // The catalogue is one per process; the next test has other files.
        Catalogus.vergeet();
    }

    @Test
    public void eenAfleveringKijkenDeVolgendeTeltAfEnVerderKijken() throws Exception {
        try (Toestel t = new Toestel()) {
            t.metBron();
            FilmHulp.start(t);
            FilmHulp.druk(t, "PROG_GREEN");
            assertTrue(t.teksten().contains("Alle (2)"));
            assertEquals(2, ((GridView) t.speler.findViewById(R.id.tegel_raster)).getAdapter().getCount());

            // The series' seasons and episodes come from get_series_info.
            Serie serie = (Serie) ((GridView) t.speler.findViewById(R.id.tegel_raster)).getAdapter().getItem(0);
            FilmHulp.druk(t, "DPAD_CENTER");
            FilmHulp.wachtOp(t, "De Polder (2 seizoenen, 5 afleveringen)");
            assertTrue(t.teksten().containsAll(List.of("Seizoen 1", "Seizoen 2", "Aflevering 1", "Aflevering 3")));
            // A minute of the third was seen before.
            Catalogus.van(t.app).onthoudPositie(serie.bron, serie.sleutel(serie.aflevering(1, 3)), 60_000, 45 * 60_000);
            FilmHulp.druk(t, "DPAD_CENTER");
            assertTrue(t.teksten().contains("S01 E01 · 45 min · Waardering 7,8"));
            FilmHulp.druk(t, "DPAD_CENTER");
            FilmHulp.wachtTot(() -> FilmHulp.tekst(t, R.id.balk_naam).equals("De Polder"));

            // At its end the next one is offered, and starts by itself when the count runs out.
            FilmHulp.wachtOp(t, "S01 E02 · 45 min · Waardering 7,8");
            assertTrue(t.teksten().stream().anyMatch(tekst -> tekst.startsWith("Afspelen over ")));
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
            // What was begun is not started by itself: the viewer chooses to go on or start again.
            FilmHulp.wachtOp(t, "S01 E03 · 45 min · Waardering 7,8");
            assertTrue(t.teksten().containsAll(List.of("Verder kijken vanaf 1:00", "Opnieuw beginnen")));
            assertFalse(t.teksten().stream().anyMatch(tekst -> tekst.startsWith("Afspelen over ")));
            // Going on from the minute, past the end of the clip, gives the next season's first at once.
            FilmHulp.druk(t, "DPAD_CENTER");
            FilmHulp.wachtOp(t, "S02 E01 · 45 min · Waardering 7,8");

            // Out of the window, the panel and the grid; opened again, the series is in Verder kijken.
            FilmHulp.druk(t, "BACK", "BACK", "BACK", "PROG_GREEN");
            assertTrue(t.teksten().contains("Verder kijken (1)"));
            assertTrue(t.teksten().contains("De Polder"));
            // A long OK takes it out.
            FilmHulp.houdOkVast(t);
            assertTrue(t.teksten().contains("Verder kijken (0)"));
            assertFalse(t.teksten().contains("De Polder"));
        }
    }

    @Test
    public void chStelDeVorigeOfVolgendeAfleveringVoor() throws Exception {
        try (Toestel t = new Toestel()) {
            t.metBron();
            FilmHulp.start(t);
            FilmHulp.druk(t, "PROG_GREEN", "DPAD_CENTER");
            FilmHulp.wachtOp(t, "Aflevering 1");
            FilmHulp.druk(t, "DPAD_CENTER", "DPAD_CENTER");
            FilmHulp.wachtTot(() -> FilmHulp.tekst(t, R.id.balk_naam).equals("De Polder"));
            FilmHulp.druk(t, "CHANNEL_DOWN");
            assertTrue(t.teksten().contains("Er is geen vorige aflevering"));
            // CH+ proposes the next episode; pressed again, the one after the proposal; OK plays it.
            FilmHulp.druk(t, "CHANNEL_UP");
            assertTrue(begintMet(t, "Volgende aflevering S01 E02"));
            FilmHulp.druk(t, "CHANNEL_UP");
            assertTrue(begintMet(t, "Volgende aflevering S01 E03"));
            FilmHulp.druk(t, "DPAD_CENTER");
            FilmHulp.wachtTot(() -> LiveBediening.adres(t.speler).contains("/20113."));
        }
    }

    private static boolean begintMet(Toestel t, String begin) {
        return t.teksten().stream().anyMatch(tekst -> tekst.startsWith(begin));
    }
}
