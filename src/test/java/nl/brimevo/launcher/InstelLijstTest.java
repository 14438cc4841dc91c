/*
 * Drives Settings › Afspeellijsten through Instelbediening, checks each choice in voorkeuren.json,
 * then checks it in the channel counts that the settings rows and the sections menu show. Tests
 * that need a provider with other channels point the system property stubs.data at a temporary
 * copy of the stub data through Instelbediening.eigenData. The copy's zenders.tsv can be added to
 * while the app runs, and the refresh test moves the looper's clock on to reach the planned
 * refresh.
 */
package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Settings › Afspeellijsten: what makes the channel list shorter, its counts, and refreshing it. */
@RunWith(RobolectricTestRunner.class)
// The app's classes instrumented: their clock is the looper's, and their state stays apart from the other tests'.
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", instrumentedPackages = "nl.brimevo.launcher")
public class InstelLijstTest {

    /**
     * Runs after each test, whether it passes or fails, because no test here clears stubs.data
     * itself; without this, the next test would still read this test's copy.
     */
    @After
    public void gedeeldeData() {
        Instelbediening.zonderEigenData();
    }

    @Test
    public void landenKortenDeLijstEnDeTellingenVolgen() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            assertEquals("9", menu.waardeVan("Afspeellijsten", "Zenders"));
            // The guide's own channels, whatever the filters.
            assertEquals("7", menu.waardeVan("Afspeellijsten", "Zenders met gids"));
            // The option's count is that country's channels, so choosing it leaves 7 of the 9.
            menu.kies("Afspeellijsten", "Landen", "Nederland (7)");
            menu.toets("DPAD_LEFT");
            // Countries are stored by lowercase key, as a JSON array, since more than one can be
            // chosen.
            assertEquals("[\"nederland\"]", menu.voorkeuren().getJSONArray("zender_landen").toString());
            assertEquals("7", menu.waardeVan("Afspeellijsten", "Zenders"));
            // The sections menu counts the same list.
            menu.toets("DPAD_LEFT", "BACK");
            assertTrue(t.teksten().contains("7 zenders"));
        }
    }

    @Test
    public void groepenVerbergenHaaltZeUitDeLijst() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            // Each of these two groups holds one channel, so hiding both takes 9 down to 7.
            menu.kies("Afspeellijsten", "Groepen verbergen", "UK | General (1)");
            menu.kies("Afspeellijsten", "Groepen verbergen", "DE | Allgemein (1)");
            menu.toets("DPAD_LEFT");
            // Two of the five groups are hidden.
            assertEquals("2 van 5", menu.waardeVan("Afspeellijsten", "Groepen verbergen"));
            assertEquals(2, menu.voorkeuren().getJSONArray("zender_groep_verborgen").length());
            assertEquals("7", menu.waardeVan("Afspeellijsten", "Zenders"));
            menu.naarHetBeeld();
            // OK on the picture opens the channel panel; its groups lack the hidden ones.
            menu.toets("DPAD_CENTER", "DPAD_LEFT");
            assertTrue(t.teksten().contains("Sport"));
            assertFalse(t.teksten().contains("General"));
            assertFalse(t.teksten().contains("Allgemein"));
        }
    }

    @Test
    public void samenvoegenMaaktVanTweeUitvoeringenEenRegel() throws Exception {
        // A second version of NPO 1 makes 10 lines, and merging folds it into the first, giving 9.
        Instelbediening.eigenData("11\tNL: NPO 1 SD\tNL | Algemeen\tnpo1.nl\tja\t0");
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            menu.kies("Afspeellijsten", "Dubbele zenders samenvoegen", "Aan");
            assertTrue(menu.voorkeuren().getBoolean("zender_ontdubbelen"));
            menu.toets("DPAD_LEFT", "BACK");
            assertTrue(t.teksten().contains("9 zenders"));
            // Five Downs and OK from the sections menu open Settings again, as
            // Instelbediening.open does.
            menu.toets("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
            // With merging on, the quality proposals can be switched (G21).
            menu.kies("Afspelen", "Uitwijken bij storing", "Uit");
            assertFalse(menu.voorkeuren().getBoolean("zender_uitwijken"));
            menu.kies("Afspeellijsten", "Dubbele zenders samenvoegen", "Uit");
            menu.toets("DPAD_LEFT", "BACK");
            // Turning merging off brings the SD line back as a channel of its own.
            assertTrue(t.teksten().contains("10 zenders"));
        }
    }

    @Test
    public void nuVerversenEnDaarnaElkeDrieUur() throws Exception {
        Path data = Instelbediening.eigenData();
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            menu.kies("Afspeellijsten", "Verversen elke", "3 uur");
            assertEquals(3, menu.voorkeuren().getInt("ververs_uren"));
            // Added before the manual refresh, so that refresh finds 9 + 1 = 10.
            nieuweZender(data, "11\tNL: Nieuw 1\tNL | Algemeen\t\tja\t0");
            // This row acts on OK itself and has no options.
            menu.kies("Afspeellijsten", "Nu verversen", null);
            Toestel.wachtTot(() -> t.teksten().contains("Lijst ververst: 10 zenders"));
            // The refresh now counts as the planned one: the next comes three hours later.
            nieuweZender(data, "12\tNL: Nieuw 2\tNL | Algemeen\t\tja\t0");
            // Three hours on the looper's clock reach the planned refresh, which picks up Nieuw 2
            // and gives 11.
            ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
            Toestel.wacht();
            menu.toets("DPAD_LEFT", "BACK");
            assertTrue(t.teksten().contains("11 zenders"));
        }
    }

    private static void nieuweZender(Path data, String regel) throws Exception {
        // APPEND keeps the stub's own channels, and the trailing newline lets a later line start
        // on a line of its own.
        Files.write(data.resolve("iptv/zenders.tsv"), (regel + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
    }
}
