package nl.brimevo.launcher;

import static nl.brimevo.launcher.LiveBediening.druk;
import static nl.brimevo.launcher.LiveBediening.speler;
import static nl.brimevo.launcher.LiveBediening.start;
import static nl.brimevo.launcher.LiveBediening.wachtTot;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.common.Player;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import nl.brimevo.stubs.Iptvserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Wat de speler zegt en doet als de bron of het internet wegvalt, of een zender er niet meer is. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveStoringTest {

    @After
    public void opruimen() {
        LiveBediening.sluit();
        LiveBediening.gegevensTerug();
    }

    @Test
    public void zonderBronEnInternetMeldtHijGeenInternetEnHijKomtTerug() throws Exception {
        HttpServer terug = null;
        try (Toestel t = new Toestel()) {
            Player p = speler(start(t.metBron()));
            int poort = t.iptv.getAddress().getPort();
            // De internetproef gaat naar dezelfde server: zonder die server is er geen internet.
            t.iptv.stop(0);
            wachtTot(() -> t.teksten().contains("Geen internet"), 40);
            terug = Iptvserver.start(poort);
            wachtTot(() -> t.teksten().isEmpty(), 40);
            long nu = p.getCurrentPosition();
            wachtTot(() -> p.getCurrentPosition() > nu + 1000, 10);
        } finally {
            if (terug != null) terug.stop(0);
        }
    }

    @Test
    public void eenZenderDieDeBronNietMeerKentGeeftHetOp() throws Exception {
        try (Toestel t = new Toestel()) {
            t.metBron();
            Voorkeur.zet(t.app, "speler_opgeven_seconden", 10);
            SpelerActivity s = LiveBediening.start(t);
            // Na het laden van de lijst verdwijnt NPO 2 bij de aanbieder: zijn stroom geeft 404.
            List<String> zenders = LiveBediening.zenders();
            zenders.remove(1);
            LiveBediening.gegevens(zenders);
            druk(s, KeyEvent.KEYCODE_CHANNEL_UP);
            // Media3 en de speler proberen het een tijd opnieuw, en na tien seconden houdt het op.
            wachtTot(() -> t.teksten().contains("NL: NPO 2 HD hapert (poging 1), opnieuw over 1 seconde"), 30);
            wachtTot(() -> t.teksten().contains("NL: NPO 2 HD lukt niet, gestopt"), 40);
        }
    }
}
