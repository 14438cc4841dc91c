package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Personen zoeken bij het dashboard. Het toestel is gekoppeld zoals de kijker dat op het
 * dashboard doet: met de sleutel die de beluslus van het dashboard aanmeldde, of zonder speler
 * met een sleutel in dashboard.json zoals de lus hem daar neerzet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ZoekPersonenTest {

    @Test
    public void eenPersoonGeeftZijnFilmsEnSeriesUitDeBron() throws Exception {
        try (Toestel t = ZoekSchermTest.start(false)) {
            // De beluslus meldde zijn eigen sleutel aan; de kijker koppelt hem met de codes die de tv toont.
            Toestel.wachtTot(() -> !new Dashboard(t.app).controlecode().isEmpty());
            Dashboard tv = new Dashboard(t.app);
            String koppelcode = tv.koppelcode();
            t.post("/koppel/" + koppelcode, "controlecode=" + tv.controlecode());
            // De stand-in weigert de licentie: Terug sluit het licentievenster, en zoeken kan nog.
            Toestel.wachtTot(() -> t.teksten().contains(t.app.getString(R.string.licentie_verlopen_titel)));
            t.druk("BACK", "PROG_BLUE");
            ZoekSchermTest.typ(t, "ann");
            Toestel.wachtTot(() -> t.teksten().contains("Sanne Visser"));
            assertTrue(t.teksten().containsAll(List.of("Personen", "Anna de Vries")));
            ZoekSchermTest.kies(t, "Anna de Vries");
            Toestel.wachtTot(() -> t.teksten().contains("Films met Anna de Vries"));
            assertTrue(t.teksten().containsAll(List.of("De Vuurtoren", "Het Laatste Station",
                    "Series met Anna de Vries", "Stadslicht")));
            assertFalse(t.teksten().contains("Noorderlicht"));
            t.druk("BACK");
            assertTrue(t.teksten().contains("Personen"));

            // Losgekoppeld weigert het dashboard de titels: de kop zegt dat er niets kwam.
            t.post("/koppel/" + koppelcode + "/los", "");
            ZoekSchermTest.kies(t, "Sanne Visser");
            Toestel.wachtTot(() -> t.teksten().contains("Niets gevonden met Sanne Visser"));
        }
    }

    @Test
    public void zonderKoppelingGeenAntwoordEnEenGevondenNaamBlijftBewaard() throws Exception {
        try (Toestel t = new Toestel()) {
            t.schrijf("dashboard.json", new JSONObject().put("adres", "http://127.0.0.1:" + t.dashboard.getAddress().getPort()).put("token", "zoek-regels").toString());
            // Een sleutel die het dashboard niet kent (401) geeft null, en dat wordt niet onthouden.
            assertNull(Personen.zoek(t.app, "Visser"));
            String koppelcode = t.koppel("zoek-regels");
            List<Personen.Persoon> gevonden = Personen.zoek(t.app, "Visser");
            assertEquals(1, gevonden.size());
            assertEquals("Sanne Visser", gevonden.get(0).naam);
            assertTrue(Personen.zoek(t.app, "Xyzzy").isEmpty());
            // Te kort: geen vraag aan het dashboard.
            assertNull(Personen.zoek(t.app, " b "));
            Personen.Titels titels = Personen.titels(t.app, 5004);
            assertEquals(2, titels.films.size());
            assertEquals("De Polder", titels.series.get(0).titel);
            // Een onbekende persoon: 404.
            assertNull(Personen.titels(t.app, 9999));

            t.post("/koppel/" + koppelcode + "/los", "");
            // Wat gevonden is, gaat niet opnieuw het netwerk op; een nieuwe naam wel.
            assertSame(gevonden, Personen.zoek(t.app, "  VISSER "));
            assertNull(Personen.zoek(t.app, "Bakker"));
        }
    }
}
