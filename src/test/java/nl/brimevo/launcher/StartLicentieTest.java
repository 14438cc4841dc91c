package nl.brimevo.launcher;

import static nl.brimevo.launcher.StartBronnenTest.bron;
import static nl.brimevo.launcher.StartBronnenTest.gekoppeld;
import static nl.brimevo.launcher.StartBronnenTest.instellingen;
import static nl.brimevo.launcher.StartBronnenTest.kies;
import static nl.brimevo.launcher.StartBronnenTest.lijst;
import static nl.brimevo.launcher.StartBronnenTest.melding;
import static nl.brimevo.launcher.StartBronnenTest.spelend;
import static nl.brimevo.launcher.StartBronnenTest.tekst;
import static nl.brimevo.launcher.StartBronnenTest.xtream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.time.OffsetDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** De licentie van het dashboard en het abonnement bij de aanbieder: wat de speler meldt en tegenhoudt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartLicentieTest {

    /** licentie.json zoals het dashboard hem schrijft, met een einde over {@code dagen} dagen. */
    static void licentie(Toestel t, boolean proef, int dagen) throws Exception {
        t.schrijf(Licentiestand.BESTAND, "{\"soort\":\"standaard\",\"proefperiode\":" + proef + ",\"tot\":\""
                + OffsetDateTime.now().plusDays(dagen).plusMinutes(5) + "\"}");
    }

    /** Het adres dat de speler in het beeld speelt, of leeg. */
    static String adres(Toestel t) {
        Player speler = ((PlayerView) t.speler.findViewById(R.id.beeld)).getPlayer();
        MediaItem item = speler == null ? null : speler.getCurrentMediaItem();
        return item == null || item.localConfiguration == null ? "" : item.localConfiguration.uri.toString();
    }

    @Before
    public void vergeetHetDashboard() {
        Demobron.vergeet();
    }

    @Test
    public void naDeProefperiodeSpeeltAlleenDeDemoEnZegtHetVensterWaarom() throws Exception {
        try (Toestel t = new Toestel()) {
            t.metBron();
            t.schrijf("voorkeuren.json", "{\"internetproef_adres\":\"" + t.iptvAdres + "/generate_204\",\"zenderbron\":\"alle\"}");
            licentie(t, true, -30);
            t.start();
            String titel = t.app.getString(R.string.licentie_proef_voorbij_titel);
            Toestel.wachtTot(() -> tekst(t).contains(titel));
            assertTrue(tekst(t).contains(t.app.getString(R.string.licentie_proef_voorbij_uitleg)));
            t.druk("BACK");
            assertEquals(t.app.getString(R.string.licentie_proef_voorbij_pil), melding(t));
            // Een zender van de eigen lijst weigert de speler, met het venster erbij.
            kies(t, "DPAD_DOWN", t.app.getString(R.string.sectie_live));
            kies(t, "DPAD_DOWN", "NPO 1");
            Toestel.wachtTot(() -> tekst(t).contains(titel));
            assertEquals("", adres(t));
            // De demo speelt wel.
            t.druk("BACK");
            kies(t, "DPAD_DOWN", t.app.getString(R.string.sectie_live));
            kies(t, "DPAD_DOWN", "Demo live");
            Toestel.wachtTot(() -> "Demo live".equals(spelend(t)) && Demobron.isDemo(t.app, adres(t)));
            assertFalse(tekst(t).contains(titel));
        }
    }

    @Test
    public void eenLicentieDieBinnenEenWeekAfloopIsEenMeldingBijHetEersteBeeld() throws Exception {
        try (Toestel t = new Toestel()) {
            licentie(t, false, 3);
            t.metBron().start();
            Toestel.wachtTot(() -> !t.zichtbaar(R.id.opstart_vlak));
            assertEquals(t.app.getResources().getQuantityString(R.plurals.licentie_dagen, 3, 3), melding(t));
        }
    }

    @Test
    public void overDezeAppToontDeLicentie() throws Exception {
        try (Toestel t = new Toestel()) {
            licentie(t, true, 3);
            t.metBron().start();
            Toestel.wachtTot(() -> !lijst(t).isEmpty());
            instellingen(t, R.string.instel_kop_over);
            String regel = t.app.getResources().getQuantityString(R.plurals.licentie_nog_dagen, 3,
                    t.app.getString(R.string.licentie_proefperiode), 3);
            Toestel.wachtTot(() -> tekst(t).contains(regel));
            assertTrue(tekst(t).contains(t.app.getString(R.string.instel_over_licentie)));
        }
    }

    @Test
    public void eenAbonnementDatBijnaAfloopt() throws Exception {
        try (Toestel t = new Toestel()) {
            t.schrijf("zenderbronnen.json", "[" + bron("p1", "Proef", t.iptvAdres, xtream("proef")) + "]");
            t.start();
            String pil = t.app.getResources().getQuantityString(R.plurals.speler_abonnement_dagen_van, 3, "Proef", 3);
            Toestel.wachtTot(() -> pil.equals(melding(t)));
            Abonnement stand = new Abonnement(t.app, "p1");
            assertTrue(stand.bekend() && stand.proef() && stand.maxVerbindingen() == 1);
        }
    }

    @Test
    public void eenVerlopenAbonnementHoudtDeBronTegenMetHetBronvenster() throws Exception {
        try (Toestel t = new Toestel()) {
            t.schrijf("zenderbronnen.json", "[" + bron("o1", "Oud", t.iptvAdres, xtream("oud")) + "]");
            gekoppeld(t);
            t.start();
            Toestel.wachtTot(() -> tekst(t).contains(t.app.getString(R.string.bron_verlopen_titel_van, "Oud")));
            assertTrue(new File(t.map, "abonnement-o1.json").exists());
            t.druk("BACK");
            assertEquals(t.app.getString(R.string.speler_abonnement_verlopen_van, "Oud"), melding(t));
        }
    }
}
