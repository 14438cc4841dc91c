package nl.brimevo.launcher;

import static nl.brimevo.launcher.LiveBediening.adres;
import static nl.brimevo.launcher.LiveBediening.druk;
import static nl.brimevo.launcher.LiveBediening.wachtTot;
import static nl.brimevo.launcher.LiveBediening.zichtbaar;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import nl.brimevo.stubs.Iptvserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Een zender in twee uitvoeringen, NPO 1 HD en NPO 1 FHD, in een ontdubbelde lijst: met de hand
 * wisselen, en het voorstel na twee onderbrekingen. De gegevens van de stub zijn hier een kopie
 * met die tweede uitvoering erbij.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveUitvoeringTest {

    @Before
    public void tweeUitvoeringen() throws Exception {
        List<String> zenders = LiveBediening.zenders();
        zenders.add("11\tNL: NPO 1 FHD\tNL | Algemeen\tnpo1.nl\tja\t7");
        LiveBediening.gegevens(zenders);
    }

    @After
    public void opruimen() {
        LiveBediening.sluit();
        LiveBediening.gegevensTerug();
    }

    private static SpelerActivity start(Toestel t) throws Exception {
        t.metBron();
        Voorkeur.zet(t.app, Ontdubbeling.SLEUTEL, true);
        return LiveBediening.start(t);
    }

    @Test
    public void kwaliteitInDeRijWisseltNaarDeAndereUitvoering() throws Exception {
        try (Toestel t = new Toestel()) {
            SpelerActivity s = start(t);
            // De beste uitvoering speelt, en de rij zegt dat.
            assertTrue(adres(s).endsWith("/demo/demo/11"));
            druk(s, KeyEvent.KEYCODE_DPAD_DOWN);
            assertTrue(t.teksten().toString(), t.teksten().contains("FHD · niet gemeten"));
            // De keuzelijst begint op FHD; een regel hoger staat HD.
            druk(s, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(adres(s).endsWith("/demo/demo/1"));
            druk(s, KeyEvent.KEYCODE_DPAD_DOWN);
            assertTrue(t.teksten().toString(), t.teksten().contains("HD · niet gemeten"));
        }
    }

    @Test
    public void naTweeOnderbrekingenNeemtOkHetVoorstelAan() throws Exception {
        HttpServer proef = Iptvserver.start(0);
        HttpServer terug = null;
        try (Toestel t = new Toestel()) {
            // De internetproef gaat naar een andere server: het internet blijft als de bron wegvalt.
            Voorkeur.zet(t.app, "internetproef_adres",
                    "http://127.0.0.1:" + proef.getAddress().getPort() + "/generate_204");
            SpelerActivity s = start(t);
            int poort = t.iptv.getAddress().getPort();
            // Eerste onderbreking: de bron valt weg, de speler hapert en komt terug met de bron.
            t.iptv.stop(0);
            wachtTot(() -> t.teksten().contains("NL: NPO 1 FHD hapert (poging 1), opnieuw over 1 seconde"), 40);
            terug = Iptvserver.start(poort);
            wachtTot(() -> t.teksten().isEmpty(), 30);
            // Tweede onderbreking: nu stelt de speler de andere uitvoering voor.
            terug.stop(0);
            wachtTot(() -> t.teksten().toString().contains("NPO 1 hapert."), 40);
            terug = Iptvserver.start(poort);
            druk(s, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(adres(s).endsWith("/demo/demo/1"));
            assertFalse(zichtbaar(s, R.id.lijst_vlak));
        } finally {
            proef.stop(0);
            if (terug != null) terug.stop(0);
        }
    }
}
