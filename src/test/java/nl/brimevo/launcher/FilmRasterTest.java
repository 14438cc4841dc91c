package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The films grid from the catalogue: its groups, its order, the watchlist and what is new. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class FilmRasterTest {

    @After
    public void opruimen() {
        // The catalogue is one per process; the next test has other files.
        Catalogus.vergeet();
        System.clearProperty("stubs.data");
    }

    @Test
    public void deFilmsUitDeRijOfMetRoodEnDeVolgordeBlijftBewaard() throws Exception {
        try (Toestel t = new Toestel()) {
            t.metBron();
            FilmHulp.start(t);
            // Up on the picture gives the upper row; its first button is Films.
            FilmHulp.druk(t, "DPAD_UP", "DPAD_CENTER");
            assertTrue(t.teksten().contains("Alle (4)"));
            assertEquals(List.of("De Vuurtoren", "Noorderlicht", "Het Laatste Station", "Zomer aan Zee"), tegels(t));

            // Up to the strip, right to Sorteren, and the second order: by name.
            FilmHulp.druk(t, "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER");
            assertEquals(List.of("De Vuurtoren", "Het Laatste Station", "Noorderlicht", "Zomer aan Zee"), tegels(t));
            assertEquals("NAAM", t.app.getSharedPreferences("filterstrook", Context.MODE_PRIVATE)
                    .getString("volgorde_" + Catalogus.FILM, ""));

            // Closed, and opened again with the red key, the grid keeps that order.
            FilmHulp.druk(t, "BACK", "BACK", "BACK");
            assertFalse(t.zichtbaar(R.id.tegel_vlak));
            FilmHulp.druk(t, "PROG_RED");
            assertEquals(List.of("De Vuurtoren", "Het Laatste Station", "Noorderlicht", "Zomer aan Zee"), tegels(t));
        }
    }

    @Test
    public void deKijklijstMetLangOkOfUitHetVenster() throws Exception {
        try (Toestel t = new Toestel()) {
            t.metBron();
            FilmHulp.start(t);
            FilmHulp.druk(t, "PROG_RED");
            // A long OK puts the first film on the list; the second goes on from its window.
            FilmHulp.houdOkVast(t);
            FilmHulp.druk(t, "DPAD_RIGHT", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_CENTER");
            assertTrue(t.teksten().contains("Van de kijklijst halen"));
            FilmHulp.druk(t, "DPAD_CENTER");
            assertTrue(t.teksten().contains("Op de kijklijst zetten"));
            FilmHulp.druk(t, "DPAD_CENTER");
            FilmHulp.druk(t, "BACK", "BACK", "BACK");
            FilmHulp.druk(t, "PROG_RED");
            assertTrue(t.teksten().contains("Kijklijst (2)"));
            assertEquals(List.of("Noorderlicht", "De Vuurtoren"), tegels(t));
        }
    }

    @Test
    public void eenNieuweFilmStaatInNieuwTotHijGezienIs() throws Exception {
        List<String> films = FilmHulp.films();
        System.setProperty("stubs.data", FilmHulp.metFilms(films.subList(0, films.size() - 1)).toString());
        try (Toestel t = new Toestel()) {
            t.metBron();
            FilmHulp.start(t);
            // The next time the list comes in, a day later, the provider has a film more.
            System.clearProperty("stubs.data");
            opnieuw(t);
            FilmHulp.druk(t, "PROG_RED");
            assertTrue(t.teksten().contains("Nieuw (1)"));
            assertEquals(List.of("Zomer aan Zee"), tegels(t));
            // Seen in Nieuw, it is new no more when the list comes in again.
            opnieuw(t);
            FilmHulp.druk(t, "PROG_RED");
            assertFalse(t.teksten().contains("Nieuw (1)"));
            assertTrue(t.teksten().contains("Alle (4)"));
        }
    }

    /** Opens the player again a day later, when the list it kept is old and is fetched anew. */
    private static void opnieuw(Toestel t) throws Exception {
        t.speler.finish();
        new File(t.map, "zenders-s1.json").setLastModified(System.currentTimeMillis() - 86_400_000L);
        FilmHulp.start(t);
    }

    private static List<String> tegels(Toestel t) {
        ListAdapter tegels = ((GridView) t.speler.findViewById(R.id.tegel_raster)).getAdapter();
        List<String> namen = new ArrayList<>();
        for (int i = 0; i < tegels.getCount(); i++) namen.add(((Tegel) tegels.getItem(i)).naam());
        return namen;
    }
}
