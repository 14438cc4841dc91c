/*
 * Robolectric tests of the parental-control settings on a provider whose data puts one channel,
 * Nacht, in the group "XXX | Adult". Each test opens a Toestel in try-with-resources, sets an
 * option through Instelbediening and checks the stored preference. It then goes to the picture and
 * works the channel panel by key presses. The two helpers at the bottom open the panel's group
 * list and read its adapter, so every group check sees the list as it is shown.
 */
package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Settings › Ouderlijk toezicht, on a provider with an adult group: where it stands, the PIN, and changing it. */
@RunWith(RobolectricTestRunner.class)
// The app's classes instrumented: their clock is the looper's, and their state stays apart from the other tests'.
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", instrumentedPackages = "nl.brimevo.launcher")
public class InstelVolwassenTest {

    /**
     * Runs before each test: this one tab-separated row becomes the provider data that
     * Instelbediening works on, which is where the adult group comes from.
     */
    @Before
    public void aanbiederMetVolwassenen() throws Exception {
        Instelbediening.eigenData("11\tXXX: Nacht\tXXX | Adult\t\tnee\t0");
    }

    /**
     * Undoes eigenData after each test, so the row doesn't reach tests that use the shared data.
     */
    @After
    public void gedeeldeData() {
        Instelbediening.zonderEigenData();
    }

    @Test
    public void volwassenenOnderaanOfVerborgen() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            // Before any choice the row reads Onderaan, so the group list must end with the adult
            // group.
            assertEquals("Onderaan", menu.waardeVan("Ouderlijk toezicht", "Volwassenen (18+)"));
            menu.naarHetBeeld();
            List<String> groepen = groepen(t, menu);
            assertEquals("XXX | Adult", groepen.get(groepen.size() - 1));
            // Three BACK presses leave the channel panel. Five DOWN and OK then walk the section
            // menu to Settings, the same walk the touch test takes, so kies finds the menu open
            // again.
            menu.toets("BACK", "BACK", "BACK");
            menu.toets("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
            menu.kies("Ouderlijk toezicht", "Volwassenen (18+)", "Verbergen");
            assertEquals("verbergen", menu.voorkeuren().getString("volwassenen"));
            // The channel panel loses the group at once (H1).
            menu.naarHetBeeld();
            assertFalse(groepen(t, menu).contains("XXX | Adult"));
        }
    }

    @Test
    public void metPincodeAlleenMetDeGoedeCode() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            menu.kies("Ouderlijk toezicht", "Volwassenen (18+)", "Met pincode");
            menu.naarHetBeeld();
            kiesGroep(t, menu, "XXX | Adult");
            assertTrue(t.zichtbaar(R.id.pin_vlak));
            // A wrong PIN keeps the entry panel up and shows the error. DEL four times empties the
            // field before 0000, which these tests expect to be accepted while no other PIN is
            // set.
            menu.toets("1", "2", "3", "4", "DPAD_CENTER");
            assertTrue(t.zichtbaar(R.id.pin_fout));
            assertTrue(t.zichtbaar(R.id.pin_vlak));
            menu.toets("DEL", "DEL", "DEL", "DEL", "0", "0", "0", "0", "DPAD_CENTER");
            assertFalse(t.zichtbaar(R.id.pin_vlak));
            // The group opens on its channel.
            assertTrue(t.teksten().contains("Adult (1)"));
            assertTrue(t.teksten().contains("Nacht"));
        }
    }

    @Test
    public void groepenAchterDePincode() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            menu.kies("Ouderlijk toezicht", "Groepen met pincode", "NL | Sport (1)");
            menu.toets("DPAD_LEFT");
            // The list label carries the count (1), but the stored JSON array holds only the bare
            // group name.
            assertEquals("[\"NL | Sport\"]", menu.voorkeuren().getJSONArray("zender_groep_pincode").toString());
            // A PIN is asked for now, so it can be changed.
            assertTrue(menu.heeftRegel("Ouderlijk toezicht", "Pincode wijzigen"));
            menu.naarHetBeeld();
            kiesGroep(t, menu, "NL | Sport");
            assertTrue(t.zichtbaar(R.id.pin_vlak));
        }
    }

    @Test
    public void pincodeWijzigenEnDeNieuweGeldt() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            menu.kies("Ouderlijk toezicht", "Volwassenen (18+)", "Met pincode");
            menu.kies("Ouderlijk toezicht", "Pincode wijzigen", null);
            // The current one first: a wrong one is refused.
            menu.toets("9", "9", "9", "9", "DPAD_CENTER");
            assertTrue(t.zichtbaar(R.id.pin_fout));
            menu.toets("DEL", "DEL", "DEL", "DEL", "0", "0", "0", "0", "DPAD_CENTER");
            // Once 0000 is accepted the entry panel stays up, now for the new PIN. Entering 4321
            // closes it and stores it under volwassenen_pincode.
            assertTrue(t.zichtbaar(R.id.pin_vlak));
            menu.toets("4", "3", "2", "1", "DPAD_CENTER");
            assertFalse(t.zichtbaar(R.id.pin_vlak));
            assertEquals("4321", menu.voorkeuren().getString("volwassenen_pincode"));
            menu.naarHetBeeld();
            kiesGroep(t, menu, "XXX | Adult");
            // The old PIN is now refused for the adult group, and only 4321 opens it.
            menu.toets("0", "0", "0", "0", "DPAD_CENTER");
            assertTrue(t.zichtbaar(R.id.pin_fout));
            menu.toets("DEL", "DEL", "DEL", "DEL", "4", "3", "2", "1", "DPAD_CENTER");
            assertFalse(t.zichtbaar(R.id.pin_vlak));
        }
    }

    /** The groups of the channel panel, opened with OK on the picture. */
    private static List<String> groepen(Toestel t, Instelbediening menu) {
        // OK opens the channel panel and LEFT moves focus onto the group list. Each adapter item
        // is turned into its label with String.valueOf.
        menu.toets("DPAD_CENTER", "DPAD_LEFT");
        android.widget.ListView lijst = t.speler.findViewById(R.id.groepen);
        List<String> namen = new java.util.ArrayList<>();
        for (int i = 0; i < lijst.getAdapter().getCount(); i++) namen.add(String.valueOf(lijst.getAdapter().getItem(i)));
        return namen;
    }

    /** OK on a group of the channel panel. */
    private static void kiesGroep(Toestel t, Instelbediening menu, String groep) {
        List<String> namen = groepen(t, menu);
        // Presses DOWN as many times as the group's index, which assumes focus starts on the first
        // group. A name not in the list gives -1, so no DOWN is pressed and OK lands on the first
        // group.
        for (int i = 0; i < namen.indexOf(groep); i++) menu.toets("DPAD_DOWN");
        menu.toets("DPAD_CENTER");
    }
}
