package nl.brimevo.launcher;

import static nl.brimevo.launcher.LiveBediening.druk;
import static nl.brimevo.launcher.LiveBediening.speler;
import static nl.brimevo.launcher.LiveBediening.start;
import static nl.brimevo.launcher.LiveBediening.wachtTot;
import static nl.brimevo.launcher.LiveBediening.zichtbaar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;
import java.util.List;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * De onderste rij op BBC One, die de stub met Nederlands en Engels geluid en Nederlandse
 * ondertitels stuurt: ondertitels, geluid, en de beeldverhouding en het gelijke volume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveTalenTest {

    @After
    public void sluit() {
        LiveBediening.sluit();
    }

    @Test
    public void deRijKiestOndertitelsGeluidBeeldEnVolume() throws Exception {
        try (Toestel t = new Toestel()) {
            SpelerActivity s = start(t.metBron());
            Player p = speler(s);
            for (int i = 0; i < 5; i++) druk(s, KeyEvent.KEYCODE_CHANNEL_UP);
            wachtTot(() -> gekozenTaal(p, C.TRACK_TYPE_AUDIO) != null, 20);
            druk(s, KeyEvent.KEYCODE_DPAD_DOWN);
            assertTrue(zichtbaar(s, R.id.actierij_onder));
            // Op een Nederlandse tv speelt eerst het Nederlandse geluid.
            assertTrue(t.teksten().containsAll(Arrays.asList("Ondertiteling", "Uit", "Geluid", "Nederlands")));
            // Ondertiteling: de lijst begint op Uit; een regel lager staat Nederlands.
            druk(s, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            wachtTot(() -> "nl".equals(gekozenTaal(p, C.TRACK_TYPE_TEXT)), 5);
            List<String> rij = t.teksten();
            assertEquals("Nederlands", rij.get(rij.indexOf("Ondertiteling") + 1));
            // Geluid: de lijst begint op het Nederlands dat speelt; een regel lager staat Engels.
            druk(s, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_CENTER);
            wachtTot(() -> "en".equals(gekozenTaal(p, C.TRACK_TYPE_AUDIO)), 5);
            assertTrue(t.teksten().contains("Engels"));
            // Favoriet, dan Beeld: passend wordt vullend; dan Gelijk volume uit.
            druk(s, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals("vullend", Voorkeur.tekst(t.app, Beeld.SLEUTEL, ""));
            assertTrue(t.teksten().contains("Vullend"));
            druk(s, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
            assertFalse(Voorkeur.aan(t.app, Geluidgelijk.SLEUTEL, true));
        }
    }

    /** De taal van het gekozen spoor van deze soort, of null. */
    private static String gekozenTaal(Player p, int soort) {
        for (Tracks.Group groep : p.getCurrentTracks().getGroups()) {
            for (int i = 0; groep.getType() == soort && i < groep.length; i++) {
                Format f = groep.getTrackFormat(i);
                if (groep.isTrackSelected(i)) return f.language == null ? "" : f.language;
            }
        }
        return null;
    }
}
