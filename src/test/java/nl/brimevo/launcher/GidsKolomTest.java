package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * De gids, de herinneringen en het terugkijken met de afstandsbediening, op het {@link Toestel} met
 * de IPTV-stub als bron. Een tv met een afstandsbediening staat niet in de aanraakstand, en het
 * systeem ruimt een gesloten app op; die delen van de host doet deze test zelf, want Robolectric
 * begint in de aanraakstand, toetsen halen hem er niet uit, en finish() ruimt niets op.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class GidsKolomTest {

    private Toestel toestel;

    @Before
    public void start() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        toestel = new Toestel();
        toestel.metBron();
    }

    @After
    public void stop() {
        // Het systeem sluit de app af, zodat zijn speler niet in de volgende test doorspeelt.
        SpelerActivity speler = toestel.speler;
        if (speler != null && !speler.isDestroyed()) {
            Instrumentation systeem = InstrumentationRegistry.getInstrumentation();
            systeem.callActivityOnPause(speler);
            systeem.callActivityOnStop(speler);
            systeem.callActivityOnDestroy(speler);
        }
        toestel.close();
        System.clearProperty("stubs.data");
    }

    @Test
    public void deGidsKomtAlBijHetOpstarten() throws Exception {
        toestel.start();
        // Nog geen bewaarde gids: de eerste ophaalronde haalt hem, en de balk noemt wat er straks komt.
        Toestel.wachtTot(() -> new File(toestel.map, "gids-s1.txt").exists() && toestel.teksten().contains("Straks"));
    }

    @Test
    public void rechtsOpentDeGidsEnChSpringtPerDag() throws Exception {
        toestel.start();
        toestel.druk("DPAD_CENTER", "DPAD_RIGHT");
        assertTrue(toestel.zichtbaar(R.id.kolom_vlak));
        assertTrue(toestel.teksten().contains("7 dagen terug"));
        toestel.druk("CHANNEL_UP");
        assertTrue(toestel.teksten().contains("Morgen"));
        toestel.druk("CHANNEL_DOWN", "CHANNEL_DOWN");
        assertTrue(toestel.teksten().contains("Gisteren"));
        toestel.druk("DPAD_LEFT");
        assertFalse(toestel.zichtbaar(R.id.kolom_vlak));
    }

    @Test
    public void okOpHetLopendeProgrammaZaptErheen() throws Exception {
        toestel.start();
        toestel.druk("DPAD_CENTER", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER");
        assertFalse(toestel.zichtbaar(R.id.lijst_vlak));
        assertEquals("NPO 2", tekst(R.id.balk_naam));
    }

    @Test
    public void eenHerinneringGaatAanEnWeerUit() throws Exception {
        toestel.start();
        // Het programma na het lopende: het venster, en Herinneren zet hem.
        toestel.druk("DPAD_CENTER", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_CENTER");
        assertTrue(toestel.teksten().contains("Herinneren"));
        toestel.druk("DPAD_CENTER");
        Toestel.wachtTot(() -> herinneringen().length() == 1);
        assertEquals("s1:npo1.nl", herinneringen().optJSONObject(0).optString("sleutel"));
        // Nog eens OK op hetzelfde programma: het venster biedt weghalen aan.
        toestel.druk("DPAD_CENTER");
        assertTrue(toestel.teksten().contains("Herinnering weghalen"));
        toestel.druk("DPAD_CENTER");
        Toestel.wachtTot(() -> herinneringen().length() == 0);
    }

    @Test
    public void deHerinneringKomtAlsPilEnOkZaptErheen() throws Exception {
        herinnerNu("s1:npo2.nl", "NPO 2", 2);
        toestel.druk("DPAD_CENTER");
        assertEquals("NPO 2", tekst(R.id.balk_naam));
        // De getoonde herinnering is op.
        Toestel.wachtTot(() -> herinneringen().length() == 0);
    }

    @Test
    public void eenHerinneringVanEenZenderDieWegIsZegtDat() throws Exception {
        herinnerNu("s1:weg.nl", "Weg", 99);
        toestel.druk("DPAD_CENTER");
        assertTrue(toestel.teksten().contains("Weg staat niet meer in de lijst"));
        assertEquals("NPO 1", tekst(R.id.balk_naam));
    }

    /** Een herinnering voor Kunstuur, net begonnen op deze zender, in de bestanden; na het openen de pil. */
    private void herinnerNu(String sleutel, String zender, int id) throws Exception {
        long nu = System.currentTimeMillis();
        toestel.schrijf(Herinneringen.BESTAND, "[{\"bron\":\"s1\",\"sleutel\":\"" + sleutel + "\",\"adres\":\"" + toestel.iptvAdres
                + "/demo/demo/" + id + "\",\"zender\":\"" + zender + "\",\"titel\":\"Kunstuur\",\"start\":" + (nu - 1000)
                + ",\"stop\":" + (nu + 1_800_000) + "}]");
        toestel.start();
        Toestel.wachtTot(() -> toestel.teksten().stream().anyMatch(t -> t.startsWith("Kunstuur begint nu op " + zender)));
    }

    @Test
    public void okOpEenAfgelopenProgrammaKijktHetTerug() throws Exception {
        toestel.start();
        toestel.druk("DPAD_CENTER", "DPAD_RIGHT", "DPAD_UP", "DPAD_CENTER");
        assertFalse(toestel.zichtbaar(R.id.lijst_vlak));
        speeltTerug();
    }

    @Test
    public void naEen404KijktEenAndereUitvoeringTerug() throws Exception {
        // Een eigen datamap met NPO 1 ook in SD, beide met zeven dagen archief.
        Path map = Files.createTempDirectory("gids");
        Files.createDirectories(map.resolve("iptv"));
        for (String bestand : new String[] {"clip.ts", "iptv/accounts.tsv", "iptv/programmas.tsv", "iptv/films.tsv", "iptv/series.tsv"}) {
            Files.copy(Path.of("stubs/data", bestand), map.resolve(bestand));
        }
        String zenders = new String(Files.readAllBytes(Path.of("stubs/data/iptv/zenders.tsv")), StandardCharsets.UTF_8)
                + "11\tNL: NPO 1 SD\tNL | Algemeen\tnpo1.nl\tja\t7\n";
        Files.write(map.resolve("iptv/zenders.tsv"), zenders.getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubs.data", map.toString());
        toestel.start();
        toestel.druk("DPAD_CENTER", "DPAD_RIGHT");
        // Daarna verliest de HD-uitvoering zijn archief bij de aanbieder: zijn terugkijkadres geeft 404.
        Files.write(map.resolve("iptv/zenders.tsv"), zenders.replace("npo1.nl\tja\t7\n2\t", "npo1.nl\tja\t0\n2\t")
                .getBytes(StandardCharsets.UTF_8));
        toestel.druk("DPAD_UP", "DPAD_CENTER");
        speeltTerug();
        assertFalse(toestel.teksten().contains("Terugkijken lukt niet, terug naar live"));
    }

    @Test
    public void terugkijkenIsEenEigenWereldInHetSectiemenu() throws Exception {
        toestel.start();
        // Terug: de balk weg, het paneel, het sectiemenu; daar staat Terugkijken met zijn eigen telling.
        toestel.druk("BACK", "BACK", "BACK");
        List<String> menu = toestel.teksten();
        assertEquals("3 zenders", menu.get(menu.indexOf("Terugkijken") + 1));
        toestel.druk("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertTrue(toestel.teksten().contains("Terugkijken · Alle zenders met terugkijken (3)"));
        // De gids van de eerste zender gaat er vanzelf naast open.
        assertTrue(toestel.zichtbaar(R.id.kolom_vlak));
    }

    /** Er speelt een programma van terug, de naam met de titel erachter, en het blijft spelen. */
    private void speeltTerug() throws InterruptedException {
        Toestel.wachtTot(() -> tekst(R.id.balk_naam).startsWith("NPO 1 – "));
        // Het programma speelt door, voorbij de vijf seconden waaronder terugkijken als mislukt telt.
        Toestel.wachtTot(() -> LiveBediening.speler(toestel.speler).getCurrentPosition() > 6_000);
        assertTrue(LiveBediening.adres(toestel.speler).contains("/timeshift/"));
    }

    private String tekst(int id) {
        return ((TextView) toestel.speler.findViewById(id)).getText().toString();
    }

    private JSONArray herinneringen() {
        try {
            File bestand = new File(toestel.map, Herinneringen.BESTAND);
            return new JSONArray(bestand.exists() ? new String(Files.readAllBytes(bestand.toPath()), StandardCharsets.UTF_8) : "[]");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
