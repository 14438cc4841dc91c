package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Settings › Afspelen: the sleep timer, and the rows that the player reads at the next stream.
 */
@RunWith(RobolectricTestRunner.class)
// The app's classes instrumented: their clock is the looper's, and their state stays apart from the other tests'.
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", instrumentedPackages = "nl.brimevo.launcher")
public class InstelAfspelenTest {

    @Test
    public void slaaptimerWaarschuwtVerlengtStoptEnHervat() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            // A debug build offers two minutes.
            menu.kies("Afspelen", "Slaaptimer", "2 minuten");
            assertTrue(menu.waardeVan("Afspelen", "Slaaptimer").startsWith("tot "));
            menu.naarHetBeeld();
            // The warning comes a minute before the stop; OK on it gives fifteen minutes more.
            double waarschuwing = secondenTot(t, "Het beeld stopt zo.", 250);
            assertTrue(waarschuwing + " s", waarschuwing <= 61);
            menu.toets("DPAD_CENTER");
            assertTrue(pil(t, "Slaaptimer verlengd"));
            double gestopt = waarschuwing + secondenTot(t, "Slaaptimer: het beeld is gestopt.", 1000);
            // Seventeen minutes after it was set; the app's own waits may take a few seconds off.
            assertTrue(gestopt + " s", gestopt > 16 * 60 && gestopt <= 17 * 60 + 2);
            // OK after the stop plays on.
            menu.toets("DPAD_CENTER");
            assertFalse(pil(t, "Slaaptimer: het beeld is gestopt."));
            Toestel.wachtTot(() -> t.zichtbaar(R.id.speler_balk));
        }
    }

    @Test
    public void opgevenNaVijftienSecondenBijDeVolgendeZender() throws Exception {
        Path data = Instelbediening.eigenData();
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            // The provider drops the account after the list came: its streams now answer 403.
            Files.write(data.resolve("iptv/accounts.tsv"), new byte[0]);
            menu.kies("Afspelen", "Opgeven na", "15 seconden");
            assertEquals(15, menu.voorkeuren().getInt("speler_opgeven_seconden"));
            menu.naarHetBeeld();
            menu.toets("CHANNEL_UP");
            // From the first failure: attempts after 1, 2, 4 and 8 s; the one after that gives up.
            secondenTot(t, "NL: NPO 2 HD hapert", 100);
            double opgegeven = secondenTot(t, "NL: NPO 2 HD lukt niet, gestopt", 100);
            // Fifteen, and the last attempt's own failing; far from the sixty it was.
            assertTrue(opgegeven + " s", opgegeven >= 15 && opgegeven <= 25);
        } finally {
            Instelbediening.zonderEigenData();
        }
    }

    @Test
    public void gelijkVolumeUitStaatOokInDeRijVanDeZender() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            menu.kies("Afspelen", "Gelijk volume", "Uit");
            assertFalse(menu.voorkeuren().getBoolean("geluid_gelijk"));
            menu.naarHetBeeld();
            menu.toets("DPAD_DOWN");
            assertEquals("Uit", naast(t.speler.getWindow().getDecorView(), "Gelijk volume"));
        }
    }

    @Test
    public void ondertitelsGrootEnGeelMeteenOpDeLaag() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            menu.kies("Afspelen", "Grootte van de ondertitels", "Groot");
            menu.kies("Afspelen", "Stijl van de ondertitels", "Geel op zwart");
            JSONObject bewaard = menu.voorkeuren();
            assertEquals("groot", bewaard.getString("ondertitel_grootte"));
            assertEquals("geel", bewaard.getString("ondertitel_stijl"));
            boolean gezet = false;
            for (ShadowLog.LogItem regel : ShadowLog.getLogsForTag("player")) {
                gezet |= regel.msg.equals("ondertitel: grootte=groot stijl=geel (menu)");
            }
            assertTrue(gezet);
        }
    }

    @Test
    public void volgendeAfleveringVanzelfUit() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            menu.kies("Afspelen", "Volgende aflevering vanzelf", "Uit");
            assertEquals("uit", menu.voorkeuren().getString("volgende_vanzelf"));
            assertEquals("Uit", menu.waardeVan("Afspelen", "Volgende aflevering vanzelf"));
        }
    }

    /**
     * Lets the clock run in steps, with a moment between them for the app's other threads, until a
     * pill says this; the seconds that took.
     */
    private static double secondenTot(Toestel t, String begin, int stapMs) throws InterruptedException {
        long ms = 0;
        while (!pil(t, begin) && ms < 20 * 60_000) {
            ShadowLooper.idleMainLooper(stapMs, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            ms += stapMs;
        }
        return ms / 1000.0;
    }

    /** The text beside a shown label, in the same parent. */
    private static String naast(View view, String naam) {
        if (view instanceof ViewGroup && view.isShown()) {
            ViewGroup groep = (ViewGroup) view;
            for (int i = 0; i < groep.getChildCount(); i++) {
                View kind = groep.getChildAt(i);
                if (kind instanceof TextView && naam.contentEquals(((TextView) kind).getText())
                        && i + 1 < groep.getChildCount() && groep.getChildAt(i + 1) instanceof TextView) {
                    return ((TextView) groep.getChildAt(i + 1)).getText().toString();
                }
                String gevonden = naast(kind, naam);
                if (gevonden != null) return gevonden;
            }
        }
        return null;
    }

    private static boolean pil(Toestel t, String begin) {
        for (String tekst : t.teksten()) if (tekst.startsWith(begin)) return true;
        return false;
    }
}
