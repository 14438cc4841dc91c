package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under updating: the check's answers, the installer's outcome, silent or not, and the way out. */
@RunWith(RobolectricTestRunner.class)
public class BijwerkRegelsTest {

    @After
    public void nieuwProces() {
        BijwerkHulp.nieuwProces();
    }

    @Test
    public void deControleZonderKoppelingMetEenOnbekendeSleutelZonderServerOfAlBijgewerkt() throws Exception {
        try (Toestel t = new Toestel()) {
            String adres = "http://127.0.0.1:" + t.dashboard.getAddress().getPort();
            // Not paired: nothing is asked.
            assertEquals(Bijwerken.ONBEREIKBAAR, new Dashboard(t.app).kijkNaarEenNieuwereApp());
            // A key the dashboard does not know (401), and a dashboard that does not answer.
            t.schrijf("dashboard.json", "{\"adres\":\"" + adres + "\",\"token\":\"onbekend\",\"gekoppeld\":true}");
            assertEquals(Bijwerken.ONBEREIKBAAR, new Dashboard(t.app).kijkNaarEenNieuwereApp());
            t.schrijf("dashboard.json", "{\"adres\":\"http://127.0.0.1:1\",\"token\":\"onbekend\",\"gekoppeld\":true}");
            assertEquals(Bijwerken.ONBEREIKBAAR, new Dashboard(t.app).kijkNaarEenNieuwereApp());

            // Paired, with 1.2 fetched; then 1.2 is what runs: nothing newer (204), and the waiting copy goes.
            BijwerkHulp.koppel(t);
            assertEquals(Bijwerken.NIEUWER, new Dashboard(t.app).kijkNaarEenNieuwereApp());
            assertEquals(1, Bijwerken.map(t.app).list().length);
            shadowOf(t.app.getPackageManager()).getInternalMutablePackageInfo(t.app.getPackageName()).setLongVersionCode(3);
            assertNull(Bijwerken.klaar(t.app));
            assertEquals(Bijwerken.BIJ, new Dashboard(t.app).kijkNaarEenNieuwereApp());
            assertEquals(0, Bijwerken.map(t.app).list().length);
            assertFalse(new File(t.map, "bijwerken.json").exists());
        }
    }

    @Test
    public void deUitslagVanDeInstallatie() {
        assertEquals(Installatieuitslag.Soort.GELUKT, Installatieuitslag.kies(0, 0, null));
        // Aborted: by a check (its code or "verif" in the message), else by the viewer; without the
        // right to install, that is why.
        assertEquals(Installatieuitslag.Soort.GEWEIGERD, Installatieuitslag.kies(3, Installatieuitslag.KEURING_MISLUKT, null));
        assertEquals(Installatieuitslag.Soort.GEWEIGERD, Installatieuitslag.kies(3, 0, "Verification failed"));
        assertEquals(Installatieuitslag.Soort.AFGEBROKEN, Installatieuitslag.kies(3, 0, "user"));
        assertEquals(Installatieuitslag.Soort.NIET_TOEGESTAAN,
                Installatieuitslag.naToestemming(Installatieuitslag.kies(3, 0, null), false));
        assertEquals(Installatieuitslag.Soort.GEWEIGERD,
                Installatieuitslag.naToestemming(Installatieuitslag.Soort.GEWEIGERD, false));
        // Invalid, conflicting, no room or incompatible is an error; blocked and the rest failed.
        assertEquals(Installatieuitslag.Soort.FOUT, Installatieuitslag.kies(Installatieuitslag.STATUS_CONFLICT, 0, null));
        assertEquals(Installatieuitslag.Soort.MISLUKT, Installatieuitslag.kies(Installatieuitslag.STATUS_GEBLOKKEERD, 0, null));
    }

    @Test
    public void stilAlleenMetDeVoorkeurEenBestandToestemmingEnEenEerstePoging() {
        File apk = new File("tvplus-3.apk");
        Bijwerken.Klaar klaar = new Bijwerken.Klaar(3, "1.2", "", apk, false);
        assertTrue(Autobijwerken.stil(true, true, klaar, 0));
        assertFalse(Autobijwerken.stil(false, true, klaar, 0));
        assertEquals("stil mag niet op dit toestel", Autobijwerken.waaromNiet(true, false, klaar, 0));
        assertEquals("geen bestand klaar", Autobijwerken.waaromNiet(true, true, new Bijwerken.Klaar(3, "1.2", "", null, false), 0));
        assertEquals("al automatisch geprobeerd voor deze versie", Autobijwerken.waaromNiet(true, true, klaar, 3));
        // Each Android version asks its own least target version; an unknown one never suffices.
        assertTrue(Autobijwerken.doelVolstaat(35, 33));
        assertFalse(Autobijwerken.doelVolstaat(35, 32));
        assertFalse(Autobijwerken.doelVolstaat(30, 34));
        assertFalse(Autobijwerken.doelVolstaat(38, 40));
    }

    @Test
    public void deAndereWegEnWatTeltAlsKlaar() {
        assertEquals(Bijwerkweg.Weg.BROWSER, Bijwerkweg.kies(false, true));
        assertEquals(Bijwerkweg.Weg.DOWNLOADER, Bijwerkweg.kies(true, true));
        assertEquals(Bijwerkweg.Weg.TEKST, Bijwerkweg.kies(true, false));
        assertEquals("downloader://tv.example/apk/nieuw.apk", Bijwerkweg.downloaderLink("HTTPS://tv.example/apk/nieuw.apk"));
        assertEquals("https://tv.example/a.apk", Bijwerkweg.browserLink(" http://tv.example/a.apk "));
        // Only a newer version counts; one installed here needs its file, one elsewhere needs none.
        assertFalse(Bijwerken.telt(1, 1, "tvplus-1.apk", true, true));
        assertFalse(Bijwerken.telt(3, 1, "tvplus-3.apk", false, true));
        assertTrue(Bijwerken.telt(3, 1, "tvplus-3.apk", true, true));
        assertFalse(Bijwerken.telt(3, 1, "", false, true));
        assertTrue(Bijwerken.telt(3, 1, "", false, false));
        assertEquals(Bijwerken.ONBEREIKBAAR, Bijwerken.naDeRonde(Bijwerken.NIEUWER, null));
    }
}
