package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Koppelen aan het dashboard (de stand-in van stubs/) en wat een gekoppelde tv van zijn stand
 * overneemt: de bronnen, de licentie, het merk, de berichten en de logobibliotheek. De stand-in
 * weigert altijd de licentie, dus een gekoppelde tv toont het licentievenster.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class DashboardKoppelTest {

    /**
     * Als in een nieuw proces: Robolectric houdt de statische stand van de app over tussen de tests.
     * De beluslus en de crashvanger zijn er één per proces, en Logos houdt zijn dashboard en zijn
     * plaatjes in het geheugen; de volgende start begint ze opnieuw.
     */
    static void nieuwProces() throws Exception {
        Field draait = Dashboard.class.getDeclaredField("draait");
        draait.setAccessible(true);
        draait.setBoolean(null, false);
        Field geheugen = Logos.class.getDeclaredField("geheugen");
        geheugen.setAccessible(true);
        geheugen.set(null, null);
        Logos.vergeetDashboard();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    static String lees(File bestand) throws Exception {
        return new String(Files.readAllBytes(bestand.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Een tv die zich al met zijn sleutel aanmeldde en die de kijker op het dashboard koppelde;
     * geeft het adres van de koppelpagina.
     */
    static String gekoppeld(Toestel t) throws Exception {
        return "http://127.0.0.1:" + t.dashboard.getAddress().getPort() + "/koppel/" + t.koppel("5e".repeat(32));
    }

    /**
     * Drukt de toetsen zoals {@link Toestel#druk}, maar laat alleen de hoofdlus lopen: Toestel.wacht
     * wacht zolang er een draad van de app leeft, en de beluslus van het dashboard leeft altijd.
     */
    static void druk(Toestel t, String... toetsen) {
        for (String toets : toetsen) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + toets);
            t.speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            t.speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** De regel van deze zender in de zenderlijst van het paneel, of null. */
    private static View rij(Toestel t, String naam) {
        ListView zenders = t.speler.findViewById(R.id.lijst_vlak).findViewById(R.id.lijst);
        for (int i = 0; i < zenders.getChildCount(); i++) {
            View rij = zenders.getChildAt(i);
            if (naam.equals(((TextView) rij.findViewById(R.id.naam)).getText().toString())) return rij;
        }
        return null;
    }

    private static String licentieTitel(Toestel t) {
        return t.app.getString(R.string.licentie_verlopen_titel);
    }

    @Test
    public void koppelenMetDeQrCodeNeemtDeStandOver() throws Exception {
        nieuwProces();
        try (Toestel t = new Toestel()) {
            t.start();
            // De kaart toont de QR-code met de koppelpagina van het dashboard en de controlecode.
            View kaart = t.speler.findViewById(R.id.koppelen_vlak);
            ImageView qr = kaart.findViewById(R.id.koppelen_qr);
            Toestel.wachtTot(() -> qr.isShown() && qr.getContentDescription() != null);
            JSONObject dashboard = new JSONObject(lees(new File(t.map, "dashboard.json")));
            String koppel = "http://127.0.0.1:" + t.dashboard.getAddress().getPort() + "/koppel/"
                    + dashboard.getString("koppelcode");
            assertEquals(koppel, qr.getContentDescription().toString());
            String controle = ((TextView) kaart.findViewById(R.id.koppelen_controlecode)).getText().toString();
            assertTrue(controle.endsWith(dashboard.getString("controlecode")));

            // De kijker scant de code en bevestigt de controlecode; de tv neemt de stand over.
            t.post(koppel, "controlecode=" + dashboard.getString("controlecode"));
            // De stand brengt de bronnen en de speler laadt ze meteen; Terug breekt dat laden af.
            Toestel.wachtTot(() -> t.teksten().contains(licentieTitel(t)) && !StartBronnenTest.lijst(t).isEmpty());
            assertTrue(lees(new File(t.map, "zenderbronnen.json")).contains("Proefportaal"));
            assertTrue(lees(new File(t.map, "landcodes.json")).contains("belgie"));
            assertEquals(6, new JSONObject(lees(new File(t.map, "voorkeuren.json"))).getInt("ververs_uren"));
            // Elke nieuwe bron is geproefd; dat gaat met de eigen stand mee.
            JSONObject proef = new JSONObject(lees(new File(t.map, Bronproef.BESTAND)));
            for (String bron : new String[] {"s1", "s2", "s3"})
                assertEquals(Bronproef.GELUKT, proef.getJSONObject(bron).getString("uitkomst"));

            // Achter het licentievenster: het menu met het merk van de partner, en de berichten en
            // melden, die het dashboard aanzette.
            druk(t, "BACK");
            ImageView partner = t.speler.findViewById(R.id.sectie_partnerlogo);
            Toestel.wachtTot(() -> partner.getDrawable() != null);
            assertEquals("Proefpartner", partner.getContentDescription().toString());
            // Het logo staat in de kop naast Zoeken en Berichten, met een breedte.
            assertTrue(partner.isShown() && partner.getWidth() > 0);
            assertTrue(t.zichtbaar(R.id.sectie_berichten));
            assertTrue(t.teksten().contains(t.app.getString(R.string.sectie_melden)));
        }
    }

    @Test
    public void ontkoppelenVergeetDeLijsten() throws Exception {
        nieuwProces();
        try (Toestel t = new Toestel()) {
            String koppel = gekoppeld(t);
            t.start();
            File lijst = new File(t.map, "zenders-s1.json");
            Toestel.wachtTot(lijst::exists);

            t.post(koppel + "/los", "");
            Toestel.wachtTot(() -> !lijst.exists());
            assertFalse(new File(t.map, "zenderbronnen.json").exists());
            assertFalse(new JSONObject(lees(new File(t.map, "dashboard.json"))).getBoolean("gekoppeld"));
            // The provider's last channel is forgotten; the demo the player falls back to may be there already.
            String laatste = new JSONObject(lees(new File(t.map, "speler.json"))).getString("laatste_adres");
            assertTrue(laatste, laatste.isEmpty() || Demobron.isDemo(t.app, laatste));
        }
    }

    @Test
    public void opnieuwGekoppeldKomenDeVergetenLijstenTerug() throws Exception {
        nieuwProces();
        try (Toestel t = new Toestel();
             DashboardMeldTest.Nepdashboard nep = new DashboardMeldTest.Nepdashboard("")) {
            // Een tv met een eigen lijst, die bij het aanmelden hoort dat hij is losgekoppeld.
            t.metBron();
            nep.stand = "{\"gekoppeld\":true,\"versie\":1,\"zenderbronnen\":" + lees(new File(t.map, "zenderbronnen.json")) + "}";
            nep.aanmelden = "{\"gekoppeld\":false,\"reden\":\"losgekoppeld\",\"koppelcode\":\"K7K7K7\"}";
            t.schrijf("dashboard.json", "{\"adres\":\"" + nep.adres() + "\",\"token\":\"" + "5e".repeat(32) + "\"}");
            t.start();
            File lijst = new File(t.map, "zenders-s1.json");
            Toestel.wachtTot(() -> !new File(t.map, "zenderbronnen.json").exists() && !lijst.exists());

            // De kijker koppelt de tv weer; zijn bron komt terug en de lijst wordt weer opgehaald.
            nep.aanmelden = "{\"gekoppeld\":true}";
            Toestel.wachtTot(lijst::exists);
        }
    }

    @Test
    public void hetBerichtencentrumToontDeMeldingenVanDeTv() throws Exception {
        nieuwProces();
        try (Toestel t = new Toestel()) {
            gekoppeld(t);
            t.start();
            Toestel.wachtTot(() -> t.teksten().contains(licentieTitel(t)) && !StartBronnenTest.lijst(t).isEmpty());
            // Terug naar het menu, omhoog naar Zoeken en rechts ernaast de berichten.
            druk(t, "BACK", "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER");
            Toestel.wachtTot(() -> t.teksten().contains("Het beeld hapert bij het zappen."));
            assertTrue(t.zichtbaar(R.id.berichten_vlak));
            assertTrue(t.teksten().contains("Een slaaptimer van twee uur."));
            assertTrue(new File(t.map, Dashboard.BERICHTENLIJST_BESTAND).exists());
        }
    }

    @Test
    public void zenderlogosEnFotosKomenUitDeBibliotheekVanHetDashboard() throws Exception {
        nieuwProces();
        try (Toestel t = new Toestel()) {
            gekoppeld(t);
            t.start();
            Toestel.wachtTot(() -> t.teksten().contains(licentieTitel(t)) && !StartBronnenTest.lijst(t).isEmpty());
            // Live tv: SBS 6 heeft bij de aanbieder geen logo; dat komt van het dashboard.
            druk(t, "BACK", "DPAD_CENTER");
            Toestel.wachtTot(() -> rij(t, "SBS 6") != null
                    && ((ImageView) rij(t, "SBS 6").findViewById(R.id.logo)).getDrawable() != null);
            assertFalse(rij(t, "SBS 6").findViewById(R.id.initialen).isShown());

            // Films, de eerste film: de foto's van de spelers (TMDB-paden) komen ook van het dashboard.
            druk(t, "BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_CENTER");
            ViewGroup gezichten = t.speler.findViewById(R.id.film_gezichten);
            Toestel.wachtTot(() -> gezichten.getChildCount() == 3);
            for (int i = 0; i < 3; i++) {
                ImageView foto = gezichten.getChildAt(i).findViewById(R.id.gezicht_foto);
                Toestel.wachtTot(() -> foto.getDrawable() != null);
            }
        }
    }

    /** Een nieuw proces en een eigen kopie van de gegevens van de stand-in, waarin de test de stand verandert. */
    private static Path eigenGegevens() throws Exception {
        nieuwProces();
        Path map = FilmHulp.metFilms(FilmHulp.films());
        System.setProperty("stubs.data", map.toString());
        return map;
    }

    @Test
    public void eenDecoderVanHetDashboardBouwtDeSpelerOpnieuw() throws Exception {
        // Het dashboard zet straks de decoder.
        Path map = eigenGegevens();
        try (Toestel t = new Toestel()) {
            gekoppeld(t);
            t.start();
            Toestel.wachtTot(() -> t.teksten().contains(licentieTitel(t)));
            ShadowLog.clear();
            Path stand = map.resolve("dashboard/stand.json");
            Files.writeString(stand, Files.readString(stand).replace("\"ververs_uren\": 6", "\"ververs_uren\": 6, \"decoder\": \"software\""));
            // De volgende stand zet hem in voorkeuren.json, en de speler bouwt zich met hem opnieuw op.
            Toestel.wachtTot(() -> ShadowLog.getLogsForTag("player").stream().anyMatch(r -> r.msg.startsWith("decoders: stand software")));
        } finally {
            System.clearProperty("stubs.data");
        }
    }

    @Test
    public void eenNieuweBronVanHetDashboardStaatMeteenInHetSchermAfspeellijsten() throws Exception {
        Path map = eigenGegevens();
        try (Toestel t = new Toestel()) {
            gekoppeld(t);
            t.start();
            Toestel.wachtTot(() -> t.teksten().contains(licentieTitel(t)) && !StartBronnenTest.lijst(t).isEmpty());
            StartBronnenTest.afspeellijsten(t);
            ShadowLog.clear();
            // Eerst een stand met dezelfde bronnen en een ander bericht, dan een met een bron erbij.
            Path stand = map.resolve("dashboard/stand.json");
            Files.writeString(stand, Files.readString(stand).replace("Welkom:", "Hallo:"));
            Toestel.wachtTot(() -> ShadowLog.getLogsForTag("player").stream().anyMatch(r -> r.msg.startsWith("dashboard: versie")));
            Files.writeString(stand, Files.readString(stand).replace("\"mac\": \"00:1A:79:00:00:01\"}",
                    "\"mac\": \"00:1A:79:00:00:01\"}, {\"id\": \"s4\", \"naam\": \"Nieuwe lijst\", \"url\": \"{iptv}/playlist/demo/demo\"}"));
            Toestel.wachtTot(() -> StartBronnenTest.tekst(t).contains("Nieuwe lijst"));
            // Alleen de stand met de nieuwe bron las de bronnen opnieuw.
            assertEquals(1, ShadowLog.getLogsForTag("player").stream().filter(r -> r.msg.startsWith("speler: nieuwe bronnen")).count());
        } finally {
            System.clearProperty("stubs.data");
        }
    }

    @Test
    public void gekoppeldVraagtDeDemoAanHetDashboardEnSpeeltHij() throws Exception {
        nieuwProces();
        Demobron.vergeet();
        try (Toestel t = new Toestel()) {
            gekoppeld(t);
            t.start();
            Toestel.wachtTot(() -> t.teksten().contains(licentieTitel(t)) && !StartBronnenTest.lijst(t).isEmpty());
            ShadowLog.clear();
            StartBronnenTest.afspeellijsten(t);
            StartBronnenTest.kies(t, "DPAD_DOWN", t.app.getString(R.string.demo_naam));
            StartBronnenTest.kies(t, "DPAD_UP", t.app.getString(R.string.instel_aan));
            // Het dashboard zet de demo voor de bronnen: zijn beeld komt, al weigert de licentie.
            Toestel.wachtTot(() -> ShadowLog.getLogsForTag("player").stream().anyMatch(r -> r.msg.startsWith("speler: eerste beeld")));
            assertTrue(Demobron.isDemo(t.app, StartBronnenTest.lijst(t).get(0).adres));
            // Demo uit: de volgende stand haalt hem weg.
            StartBronnenTest.kies(t, "DPAD_DOWN", t.app.getString(R.string.demo_naam));
            StartBronnenTest.kies(t, "DPAD_DOWN", t.app.getString(R.string.instel_uit));
            Toestel.wachtTot(() -> !StartBronnenTest.lijst(t).isEmpty()
                    && StartBronnenTest.lijst(t).stream().noneMatch(z -> Demobron.isDemo(t.app, z.adres)));
        }
    }
}
