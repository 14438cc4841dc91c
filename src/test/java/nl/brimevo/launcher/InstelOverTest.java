package nl.brimevo.launcher;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Settings › Over deze app › Privacy: the statement from the dashboard in the TV's language (here
 * Dutch), kept for when it can't be had.
 */
@RunWith(RobolectricTestRunner.class)
// The app's classes instrumented: their clock is the looper's, and their state stays apart from the other tests'.
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", instrumentedPackages = "nl.brimevo.launcher")
public class InstelOverTest {

    @Test
    public void privacyVanHetDashboardEnBewaardVoorLater() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            menu.kies("Over deze app", "Privacy", null);
            Toestel.wachtTot(() -> t.teksten().contains("Wat we bewaren"));
            assertTrue(t.teksten().contains("Privacyverklaring"));
            assertTrue(new File(t.map, "privacy-nl.json").exists());
            // Without the dashboard, the kept copy.
            t.dashboard.stop(0);
            menu.toets("BACK");
            menu.kies("Over deze app", "Privacy", null);
            Toestel.wacht();
            assertTrue(t.teksten().contains("Wat we bewaren"));
        }
    }

    @Test
    public void privacyZonderDashboardEnZonderKopieWijstNaarHetAdres() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            t.dashboard.stop(0);
            menu.kies("Over deze app", "Privacy", null);
            Toestel.wacht();
            String zonderNet = t.speler.getString(R.string.privacy_zonder_net, t.speler.getString(R.string.privacy_adres));
            assertTrue(t.teksten().stream().anyMatch(tekst -> tekst.endsWith(zonderNet)));
        }
    }
}
