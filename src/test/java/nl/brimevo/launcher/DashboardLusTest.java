package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.brimevo.launcher.DashboardMeldTest.Nepdashboard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * De regels van de beluslus: wat een weigering, een storing of een ontkoppeling van het dashboard
 * met de koppeling en de lijst van de tv doet, en waar de QR-code heen wijst.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardLusTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File map = Opslag.dir(app);

    private void schrijf(String naam, String tekst) throws Exception {
        Files.write(new File(map, naam).toPath(), tekst.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject dashboard() throws Exception {
        return new JSONObject(DashboardKoppelTest.lees(new File(map, "dashboard.json")));
    }

    /** Een gekoppelde tv met een lijst en een berichtenlijst, en zijn beluslus bij dit dashboard. */
    private void gekoppeldBij(Nepdashboard nep) throws Exception {
        // berichtenlijst starts at 2, so the 401 test can see it reset to 0.
        schrijf("dashboard.json", "{\"adres\":\"" + nep.adres() + "\",\"token\":\"" + "ab".repeat(32)
                + "\",\"gekoppeld\":true,\"berichtenlijst\":2}");
        schrijf("zenderbronnen.json", "[{\"id\":\"s1\",\"url\":\"http://127.0.0.1:1/lijst.m3u\"}]");
        schrijf(Dashboard.BERICHTENLIJST_BESTAND, "{\"versie\":-1,\"lijst\":[]}");
        DashboardKoppelTest.nieuwProces();
        Dashboard.zorgDatHijBelt(app);
    }

    @Test
    public void eenOnbekendeSleutelOntkoppeltEnVergeetDeLijst() throws Exception {
        try (Nepdashboard nep = new Nepdashboard("")) {
            nep.standCode = 401;
            gekoppeldBij(nep);
            // The loop writes dashboard.json only after the list is gone.
            Toestel.wachtTot(() -> {
                // dashboard() throws while the file is missing or half written, and the catch
                // counts that as not yet.
                try {
                    return !new File(map, "zenderbronnen.json").exists() && !dashboard().getBoolean("gekoppeld");
                } catch (Exception nogNiet) {
                    return false;
                }
            });
            assertEquals(0, dashboard().getInt("berichtenlijst"));
            assertFalse(new File(map, Dashboard.BERICHTENLIJST_BESTAND).exists());
        }
    }

    @Test
    public void eenStoringVanHetDashboardLaatDeKoppelingStaan() throws Exception {
        try (Nepdashboard nep = new Nepdashboard("")) {
            nep.standCode = 404;
            gekoppeldBij(nep);
            Toestel.wachtTot(() -> nep.vragen.get() > 0);
            Thread.sleep(500);
            assertTrue(dashboard().getBoolean("gekoppeld"));
            assertTrue(new File(map, "zenderbronnen.json").exists());
            assertTrue(new File(map, Dashboard.BERICHTENLIJST_BESTAND).exists());
        }
    }

    @Test
    public void deQrCodeWijstNaarDeKoppelsiteAlleenBijHetStandaardadres() {
        // The first argument, without its trailing slash, is returned when the third equals the
        // second apart from case and a trailing slash.
        assertEquals("https://koppel.example", Dashboard.koppelBasis(
                "https://koppel.example/", "https://dashboard.example", "https://DASHBOARD.example/"));
        // Any other address is returned itself, with the trailing slash dropped.
        assertEquals("http://127.0.0.1:8081", Dashboard.koppelBasis(
                "https://koppel.example", "https://dashboard.example", "http://127.0.0.1:8081/"));
        // An empty first argument gives the dashboard address.
        assertEquals("https://dashboard.example", Dashboard.koppelBasis(
                "", "https://dashboard.example", "https://dashboard.example"));
    }
}
