package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A film's window from the grid: its info, playing it, its keys and versions, its cast, and back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class FilmVensterTest {

    @After
    public void opruimen() {
        // The catalogue is one per process; the next test has other files.
        Catalogus.vergeet();
        System.clearProperty("stubs.data");
    }

    @Test
    public void eenFilmOpenenAfspelenEnTerugNaarHetRasterOfZoeken() throws Exception {
        try (Toestel t = new Toestel()) {
            t.metBron();
            FilmHulp.start(t);
            FilmHulp.druk(t, "PROG_RED", "DPAD_CENTER");
            // The window of the first film, filled in by get_vod_info.
            FilmHulp.wachtOp(t, "Een vuurtorenwachter vindt een brief die dertig jaar te laat kwam.");
            assertEquals("De Vuurtoren", FilmHulp.tekst(t, R.id.film_titel));
            assertTrue(t.teksten().containsAll(List.of("1 uur 38 min · Waardering 7,4",
                    "Met: Anna de Vries, Pieter Jansen Regie: Els Bakker", "Afspelen")));
            // Without a paired dashboard there are no faces to point at: up keeps the buttons.
            FilmHulp.druk(t, "DPAD_UP");
            assertFalse(t.zichtbaar(R.id.film_gezichten));
            assertTrue(t.teksten().contains("kiezen   bevestigen   terug"));

            FilmHulp.druk(t, "DPAD_CENTER");
            assertFalse(t.zichtbaar(R.id.film_vlak));
            FilmHulp.wachtTot(() -> FilmHulp.tekst(t, R.id.balk_naam).equals("De Vuurtoren"));
            // At its end the grid comes back, with a word that it ended.
            FilmHulp.wachtOp(t, "De Vuurtoren is afgelopen");
            assertTrue(t.zichtbaar(R.id.tegel_raster));

            // Stood still, Back takes the bar away and then gives the grid with the film's window.
            FilmHulp.druk(t, "DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER");
            assertTrue(t.teksten().contains("Pauze"));
            FilmHulp.druk(t, "BACK", "BACK");
            assertTrue(t.zichtbaar(R.id.film_vlak));
            assertTrue(t.zichtbaar(R.id.tegel_raster));
            // A film found in the grid's search comes back to the search at its end.
            FilmHulp.druk(t, "BACK", "PROG_BLUE", "V", "U", "U");
            FilmHulp.wachtOp(t, "Films");
            for (int i = 0; i < 6; i++) FilmHulp.druk(t, "DPAD_RIGHT");
            FilmHulp.druk(t, "DPAD_CENTER", "DPAD_CENTER");
            assertFalse(t.zichtbaar(R.id.zoek_vlak));
            FilmHulp.wachtOp(t, "De Vuurtoren is afgelopen");
            assertTrue(t.zichtbaar(R.id.zoek_vlak));
        }
    }

    @Test
    public void opnieuwBeginnenOfVerderKijken() throws Exception {
        try (Toestel t = new Toestel()) {
            t.metBron();
            FilmHulp.start(t);
            FilmHulp.druk(t, "PROG_RED");
            ListAdapter tegels = ((GridView) t.speler.findViewById(R.id.tegel_raster)).getAdapter();
            Film eerste = (Film) tegels.getItem(0);
            Film tweede = (Film) tegels.getItem(1);
            Catalogus catalogus = Catalogus.van(t.app);
            // A minute of each was seen before; the clip that stands for them lasts three seconds.
            catalogus.onthoudPositie(eerste.bron, eerste.sleutel, 60_000, 98 * 60_000);
            catalogus.onthoudPositie(tweede.bron, tweede.sleutel, 60_000, 104 * 60_000);
            FilmHulp.druk(t, "DPAD_CENTER");
            assertTrue(t.teksten().containsAll(List.of("Verder kijken vanaf 0:01:00", "Opnieuw beginnen")));

            // Opnieuw beginnen begins at the start. Stood still and left for the grid a moment
            // later, the window no longer offers the minute: too little has been seen now.
            FilmHulp.druk(t, "DPAD_RIGHT", "DPAD_CENTER", "DPAD_CENTER");
            assertTrue(t.teksten().contains("Pauze"));
            FilmHulp.druk(t, "BACK", "BACK");
            assertTrue(t.teksten().contains("Afspelen"));
            assertFalse(t.teksten().contains("Verder kijken vanaf 0:01:00"));
            // Afspelen plays the clip from its start to its end before the grid comes back.
            long begin = SystemClock.uptimeMillis();
            FilmHulp.druk(t, "DPAD_CENTER");
            FilmHulp.wachtTot(() -> t.zichtbaar(R.id.tegel_raster));
            long helemaal = SystemClock.uptimeMillis() - begin;

            // Verder kijken begins at the minute, past the end of the clip: it is over at once.
            FilmHulp.druk(t, "DPAD_RIGHT", "DPAD_CENTER");
            assertEquals("Noorderlicht", FilmHulp.tekst(t, R.id.film_titel));
            begin = SystemClock.uptimeMillis();
            FilmHulp.druk(t, "DPAD_CENTER");
            FilmHulp.wachtTot(() -> t.zichtbaar(R.id.tegel_raster));
            assertTrue(SystemClock.uptimeMillis() - begin < helemaal / 2);
        }
    }

    @Test
    public void afspeeltoetsenEnEenAndereUitvoering() throws Exception {
        List<String> films = FilmHulp.films();
        films.add("105\tDe Vuurtoren 4K\tDrama\t2019-03-14\t40\tDrama\t98\t7.4\t90001\tEls Bakker\tAnna de Vries\t-");
        System.setProperty("stubs.data", FilmHulp.metFilms(films).toString());
        try (Toestel t = new Toestel()) {
            t.metBron();
            FilmHulp.start(t);
            FilmHulp.druk(t, "PROG_RED", "DPAD_CENTER", "DPAD_CENTER");
            // OK stands it still; left goes back ten seconds and says how far, fast forward the other way.
            FilmHulp.druk(t, "DPAD_CENTER");
            assertTrue(t.teksten().contains("Pauze"));
            FilmHulp.druk(t, "DPAD_LEFT");
            assertEquals("−10 s", FilmHulp.tekst(t, R.id.spoel_merk));
            FilmHulp.druk(t, "DPAD_LEFT");
            assertEquals("−20 s", FilmHulp.tekst(t, R.id.spoel_merk));
            FilmHulp.druk(t, "MEDIA_FAST_FORWARD");
            assertEquals("+10 s", FilmHulp.tekst(t, R.id.spoel_merk));

            // The lower row offers the film's versions; the 4K one plays on.
            FilmHulp.druk(t, "DPAD_DOWN");
            assertTrue(t.teksten().containsAll(List.of("Kwaliteit", "Gewoon")));
            FilmHulp.druk(t, "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER", "DPAD_DOWN");
            assertTrue(t.teksten().contains("4K"));
            assertFalse(t.teksten().contains("Gewoon"));
        }
    }

    @Test
    public void vanEenGezichtNaarZijnTitels() throws Exception {
        // A title of its own here: the faces the app keeps in memory are kept by title.
        List<String> films = FilmHulp.films();
        films.replaceAll(regel -> regel.replace("\tHet Laatste Station\t", "\tDe Nachttrein\t"));
        System.setProperty("stubs.data", FilmHulp.metFilms(films).toString());
        try (Toestel t = new Toestel()) {
            t.metBron();
            FilmHulp.koppel(t);
            FilmHulp.start(t);
            FilmHulp.druk(t, "PROG_RED", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
            // The dashboard gives the cast's faces; up points at the first, OK asks for that person's titles.
            FilmHulp.wachtTot(() -> t.zichtbaar(R.id.film_gezichten));
            FilmHulp.druk(t, "DPAD_UP", "DPAD_CENTER");
            FilmHulp.wachtOp(t, "Films met Anna de Vries");
            List<String> teksten = t.teksten();
            assertTrue(teksten.containsAll(List.of("De Vuurtoren", "De Nachttrein", "Stadslicht")));
            assertFalse(teksten.contains("Noorderlicht"));
            // Back gives the film again.
            FilmHulp.druk(t, "BACK");
            assertEquals("De Nachttrein", FilmHulp.tekst(t, R.id.film_titel));
        }
    }

    @Test
    public void eenFilmDieDeAanbiederNietMeerKent() throws Exception {
        try (Toestel t = new Toestel()) {
            t.metBron();
            FilmHulp.start(t);
            FilmHulp.druk(t, "PROG_RED");
            // Since the list came in, the provider dropped the film: get_vod_info answers 404.
            List<String> films = FilmHulp.films();
            films.removeIf(regel -> regel.startsWith("101\t"));
            System.setProperty("stubs.data", FilmHulp.metFilms(films).toString());
            FilmHulp.druk(t, "DPAD_CENTER");
            Toestel.wacht();
            // The window opens on what the grid knows, without info, and still offers to play.
            assertEquals("De Vuurtoren", FilmHulp.tekst(t, R.id.film_titel));
            assertTrue(t.teksten().contains("Afspelen"));
            assertFalse(t.zichtbaar(R.id.film_omschrijving));
            assertFalse(t.zichtbaar(R.id.film_kenmerken));
        }
    }
}
