/*
 * Tests how the player treats its license from the dashboard, written as licentie.json, and each
 * source's subscription at the provider. Screen tests write the files, start a Toestel and read
 * back windows, short messages and the playing address through StartBronnenTest's helpers and
 * adres. Licentiestand.beslis and Abonnement.verversMet are also called directly with chosen times
 * and stub addresses. Moving the main looper's clock with ShadowLooper exercises the hourly
 * recheck.
 */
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

import android.widget.ListView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.time.OffsetDateTime;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** De licentie van het dashboard en het abonnement bij de aanbieder: wat de speler meldt en tegenhoudt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartLicentieTest {

    /** licentie.json zoals het dashboard hem schrijft, met een einde over {@code dagen} dagen. */
    static void licentie(Toestel t, boolean proef, int dagen) throws Exception {
        // The end is now plus dagen days plus five minutes, so the time the test takes still
        // leaves dagen whole days; a negative dagen puts the end in the past, -30 being 30 days
        // ago.
        t.schrijf(Licentiestand.BESTAND, "{\"soort\":\"standaard\",\"proefperiode\":" + proef + ",\"tot\":\""
                + OffsetDateTime.now().plusDays(dagen).plusMinutes(5) + "\"}");
    }

    /** Het adres dat de speler in het beeld speelt, of leeg. */
    static String adres(Toestel t) {
        // No player, no current item, or an item without local configuration all give the empty
        // string.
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
            // Choice alle, so both the own list and the demo are in the menu.
            t.schrijf("voorkeuren.json", "{\"internetproef_adres\":\"" + t.iptvAdres + "/generate_204\",\"zenderbron\":\"alle\"}");
            // A trial that ended 30 days ago.
            licentie(t, true, -30);
            t.start();
            String titel = t.app.getString(R.string.licentie_proef_voorbij_titel);
            Toestel.wachtTot(() -> tekst(t).contains(titel));
            assertTrue(tekst(t).contains(t.app.getString(R.string.licentie_proef_voorbij_uitleg)));
            // Back closes the window, and a pill keeps saying the trial is over.
            t.druk("BACK");
            assertEquals(t.app.getString(R.string.licentie_proef_voorbij_pil), melding(t));
            // Een zender van de eigen lijst weigert de speler, met het venster erbij.
            kies(t, "DPAD_DOWN", t.app.getString(R.string.sectie_live));
            kies(t, "DPAD_DOWN", "NPO 1");
            Toestel.wachtTot(() -> tekst(t).contains(titel));
            // The refused channel leaves nothing in the player.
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
    public void elkUurKijktDeSpelerOpnieuwNaarDeLicentie() throws Exception {
        try (Toestel t = new Toestel()) {
            t.metBron().start();
            // Waits until a stub channel plays and keeps its address to compare once the license
            // is valid again.
            Toestel.wachtTot(() -> adres(t).contains("/demo/demo/"));
            String speelt = adres(t);
            String titel = t.app.getString(R.string.licentie_verlopen_titel);
            // Het dashboard schreef een licentie die verliep: binnen het uur stopt het beeld, met het venster.
            licentie(t, false, -30);
            // 61 minutes, just over the hour, so the hourly check must have run.
            ShadowLooper.idleMainLooper(61, TimeUnit.MINUTES);
            // The expired window shows and playback stops, leaving no current address.
            Toestel.wachtTot(() -> tekst(t).contains(titel) && adres(t).isEmpty());
            // Weer geldig: het venster gaat weg en dezelfde zender speelt weer.
            licentie(t, false, 300);
            ShadowLooper.idleMainLooper(61, TimeUnit.MINUTES);
            // With the license restored the window closes and the same address plays again without
            // any key.
            Toestel.wachtTot(() -> !tekst(t).contains(titel) && speelt.equals(adres(t)));
        }
    }

    @Test
    public void eenLicentieDieBinnenEenWeekAfloopIsEenMeldingBijHetEersteBeeld() throws Exception {
        try (Toestel t = new Toestel()) {
            // Three days left is within the week, so the first picture brings a message counting 3
            // days.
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
            // The line combines the kind, the trial period, with the 3 days left.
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
            // The proef account's subscription is close to its end; the pill names the source and
            // 3 days.
            String pil = t.app.getResources().getQuantityString(R.plurals.speler_abonnement_dagen_van, 3, "Proef", 3);
            Toestel.wachtTot(() -> pil.equals(melding(t)));
            Abonnement stand = new Abonnement(t.app, "p1");
            // The stored stand is known, a trial, with one connection.
            assertTrue(stand.bekend() && stand.proef() && stand.maxVerbindingen() == 1);
        }
    }

    @Test
    public void eenVerlopenAbonnementHoudtDeBronTegenMetHetBronvenster() throws Exception {
        try (Toestel t = new Toestel()) {
            // The oud account is expired at the stub, and with no other source the source window
            // holds it back.
            t.schrijf("zenderbronnen.json", "[" + bron("o1", "Oud", t.iptvAdres, xtream("oud")) + "]");
            gekoppeld(t);
            t.start();
            Toestel.wachtTot(() -> tekst(t).contains(t.app.getString(R.string.bron_verlopen_titel_van, "Oud")));
            assertTrue(new File(t.map, "abonnement-o1.json").exists());
            t.druk("BACK");
            // After Back the pill keeps naming the expired source.
            assertEquals(t.app.getString(R.string.speler_abonnement_verlopen_van, "Oud"), melding(t));
        }
    }

    /** Een verlopen en een geldig abonnement, met de gegeven keuze. */
    private static void verlopenEnGeldig(Toestel t, String keuze) throws Exception {
        // o1 uses the expired account, x1 the valid demo account.
        t.schrijf("zenderbronnen.json", "[" + bron("o1", "Oud", t.iptvAdres, xtream("oud")) + ","
                + bron("x1", "Geldig", t.iptvAdres, xtream("demo")) + "]");
        t.schrijf("voorkeuren.json", "{\"internetproef_adres\":\"" + t.iptvAdres + "/generate_204\",\"zenderbron\":\"" + keuze + "\"}");
        gekoppeld(t);
        t.start();
    }

    @Test
    public void eenVerlopenAbonnementValtNaDeWeigeringTerugOpEenGeldigeBron() throws Exception {
        try (Toestel t = new Toestel()) {
            verlopenEnGeldig(t, "o1");
            Toestel.wachtTot(() -> t.zichtbaar(R.id.terugval_vlak));
            // The window names the expired source and the fallback Geldig, and shows no retry row.
            assertTrue(tekst(t).contains(t.app.getString(R.string.bron_verlopen_titel_van, "Oud")));
            assertTrue(tekst(t).contains(t.app.getString(R.string.terugval_uitleg, "Geldig")));
            assertFalse(tekst(t).contains(t.app.getString(R.string.terugval_opnieuw)));
            // The stored choice has already moved to x1, and its channel plays.
            assertEquals("x1", Voorkeur.tekst(t.app, Zenders.KEUZE, ""));
            Toestel.wachtTot(() -> adres(t).contains("/demo/demo/"));
        }
    }

    @Test
    public void onderAlleLaatEenVerlopenAbonnementEenPilEnVrijZappen() throws Exception {
        try (Toestel t = new Toestel()) {
            verlopenEnGeldig(t, "alle");
            String pil = t.app.getString(R.string.speler_abonnement_verlopen_van, "Oud");
            // Under alle nothing is held back: only a pill names the expired source, and no
            // coupling screen appears.
            Toestel.wachtTot(() -> tekst(t).contains(pil));
            assertFalse(t.zichtbaar(R.id.koppelen_vlak));
            // Geen venster: in het paneel staat onder de zenders van Oud die van de geldige bron, en die spelen.
            t.druk("BACK", "BACK");
            // After two Back presses the panel holds 14 channels from the two sources.
            Toestel.wachtTot(() -> lijst(t).size() == 14);
            // Seven presses down must land on a channel of x1, which then plays after OK.
            for (int i = 0; i < 7; i++) t.druk("DPAD_DOWN");
            assertEquals("x1", ((Zender) ((ListView) t.speler.findViewById(R.id.lijst)).getSelectedItem()).bron);
            t.druk("DPAD_CENTER");
            Toestel.wachtTot(() -> adres(t).contains("/demo/demo/"));
        }
    }

    @Test
    public void hetOordeelOverDeLicentie() throws Exception {
        long dag = Licentiestand.DAG, nu = System.currentTimeMillis();
        java.time.ZoneId zone = java.time.ZoneId.of("Europe/Amsterdam");
        // The license ends three days after nu.
        Licentiestand tot = new Licentiestand("standaard", false, nu + 3 * dag);
        // No license, or one with an empty kind and end 0, plays.
        assertEquals(Licentiestand.Uitkomst.SPEELT, Licentiestand.beslis(null, nu, 0, zone).uitkomst);
        assertEquals(Licentiestand.Uitkomst.SPEELT, Licentiestand.beslis(new Licentiestand("", false, 0), nu, 0, zone).uitkomst);
        // Five days earlier the end is 8 days off, beyond the week, so it plays without a message.
        assertEquals(Licentiestand.Uitkomst.SPEELT, Licentiestand.beslis(tot, nu - 5 * dag, 0, zone).uitkomst);
        // At nu, 3 days are left: a message with dagen 3.
        Licentiestand.Oordeel melding = Licentiestand.beslis(tot, nu, 0, zone);
        assertEquals(Licentiestand.Uitkomst.MELDING, melding.uitkomst);
        assertEquals(3, melding.dagen);
        // Voorbij het einde: nog zeven dagen door zolang de server het einde niet zag, daarna niet meer.
        assertEquals(Licentiestand.Uitkomst.SPEELT, Licentiestand.beslis(tot, nu + 9 * dag, nu, zone).uitkomst);
        // At nu plus 11 days the end is 8 days past: expired.
        assertEquals(Licentiestand.Uitkomst.VERLOPEN, Licentiestand.beslis(tot, nu + 11 * dag, nu, zone).uitkomst);
        // Once the third argument is past the end too, a single day past already means expired.
        assertEquals(Licentiestand.Uitkomst.VERLOPEN, Licentiestand.beslis(tot, nu + 4 * dag, nu + 4 * dag, zone).uitkomst);
        // Een onleesbaar einde geldt als geen licentie.
        assertEquals(null, Licentiestand.uit(new org.json.JSONObject().put("tot", "morgen")));
    }

    @Test
    public void hetAbonnementBijDeAanbieder() throws Exception {
        try (Toestel t = new Toestel()) {
            // The stub's player_api address, completed per call with account and password.
            String api = t.iptvAdres + "/player_api.php?username=";
            Abonnement demo = new Abonnement(t.app, "a");
            // First fetch for demo: a fresh stand, not a trial, 2 connections, not expired.
            assertEquals(Abonnement.Uitkomst.VERS, demo.verversMet(api + "demo&password=demo", false));
            assertTrue(demo.bekend() && !demo.proef() && demo.maxVerbindingen() == 2 && !demo.verlopen(System.currentTimeMillis()));
            // Vers genoeg: niet opnieuw; een verlopen abonnement vraagt het wel elke keer opnieuw.
            assertEquals(Abonnement.Uitkomst.NIET_NODIG, demo.verversMet(api + "demo&password=demo", false));
            Abonnement oud = new Abonnement(t.app, "b");
            assertEquals(Abonnement.Uitkomst.VERS, oud.verversMet(api + "oud&password=oud", false));
            assertTrue(oud.verlopen(System.currentTimeMillis()));
            // Because oud is expired, the very next call with false fetches again instead of
            // giving NIET_NODIG.
            assertEquals(Abonnement.Uitkomst.VERS, oud.verversMet(api + "oud&password=oud", false));
            // Een verkeerd account, een server die 404 geeft of niet antwoordt: de bekende stand blijft.
            assertEquals(Abonnement.Uitkomst.MISLUKT, demo.verversMet(api + "demo&password=fout", true));
            assertEquals(Abonnement.Uitkomst.MISLUKT, demo.verversMet(t.iptvAdres + "/bestaat/niet", true));
            // Stopping the stub makes the request fail without any answer.
            t.iptv.stop(0);
            assertEquals(Abonnement.Uitkomst.MISLUKT, demo.verversMet(api + "demo&password=demo", true));
            // A new Abonnement for a reads its stand back as known, so the failures did not erase
            // what was stored.
            assertTrue(new Abonnement(t.app, "a").bekend());
            // An empty address gives NIET_NODIG even with true.
            assertEquals(Abonnement.Uitkomst.NIET_NODIG, demo.verversMet("", true));
        }
    }
}
