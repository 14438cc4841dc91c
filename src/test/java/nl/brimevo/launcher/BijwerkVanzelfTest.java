package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** What the player does with a ready version on its own: the offer after the first picture, the silent update, and after it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BijwerkHandTest.Sessie.class)
public class BijwerkVanzelfTest {

    @Before
    public void geenSessie() {
        BijwerkHandTest.Sessie.uitslag = null;
    }

    @After
    public void nieuwProces() {
        BijwerkHulp.nieuwProces();
    }

    private static String scherm(Toestel t) {
        return String.join("|", t.teksten());
    }

    @Test
    public void naHetEersteBeeldBiedtHijDeVersieAanEnNietMeerVragenBlijftBewaard() throws Exception {
        try (Toestel t = new Toestel()) {
            BijwerkHulp.haalNieuweVersie(t);
            BijwerkHulp.opent(t.metBron());
            BijwerkHulp.eersteBeeld(t);
            assertFalse(t.zichtbaar(R.id.bijwerk_vlak));
            // Twenty seconds after the first picture.
            BijwerkHulp.seconden(21);
            assertTrue(scherm(t).contains(t.app.getString(R.string.bijwerk_titel, "1.2")));
            assertTrue(t.teksten().contains(t.app.getString(R.string.bijwerk_niet_meer)));
            // Tick "Niet meer vragen" and close with Back: this version is not offered again.
            t.druk("DPAD_DOWN", "DPAD_CENTER", "BACK");
            assertFalse(t.zichtbaar(R.id.bijwerk_vlak));
            assertTrue(Bijwerken.klaar(t.app).stil);
        }
    }

    @Test
    public void stilBijwerkenTeltAfInstalleertEnDaarnaOpentDeSpelerMetWatErNieuwIs() throws Exception {
        try (Toestel t = new Toestel()) {
            BijwerkHulp.haalNieuweVersie(t);
            // The TV lets this app install updates and draw over other apps; the viewer turned on
            // updating by itself.
            shadowOf(t.app.getPackageManager()).setCanRequestPackageInstalls(true);
            ShadowSettings.setCanDrawOverlays(true);
            Voorkeur.zet(t.app, Voorkeur.AUTO_BIJWERKEN, true);
            BijwerkHulp.opent(t.metBron());
            BijwerkHulp.eersteBeeld(t);
            // Twenty seconds after the first picture, which may have come while the player opened:
            // a second at a time, so that the ten-second countdown is not passed unseen.
            String titel = t.app.getString(R.string.bijwerk_voor_titel, "1.2");
            for (int i = 0; i < 21 && !scherm(t).contains(titel); i++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            assertTrue(scherm(t).contains(titel));
            assertTrue(t.teksten().contains(t.app.getString(R.string.bijwerk_niet_nu)));
            BijwerkHulp.seconden(10);
            assertTrue(t.teksten().contains("• " + t.app.getString(R.string.bijwerk_bezig)));
            assertNotNull(BijwerkHandTest.Sessie.uitslag);
            assertEquals(3, Bijwerken.klaar(t.app).automatischGeprobeerd);

            // The device installs version 1.2 and tells the app that its package was replaced:
            // the player was in front, so it opens again.
            PackageInfo pakket = shadowOf(t.app.getPackageManager()).getInternalMutablePackageInfo(t.app.getPackageName());
            pakket.setLongVersionCode(3);
            pakket.versionName = "1.2";
            t.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(t.app.getPackageName()));
            Toestel.wacht();
            Intent open = shadowOf(t.app).getNextStartedActivity();
            assertEquals(SpelerActivity.class.getName(), open.getComponent().getClassName());

            t.speler.finish();
            BijwerkHulp.opent(t);
            BijwerkHulp.eersteBeeld(t);
            BijwerkHulp.seconden(21);
            assertTrue(scherm(t).contains(t.app.getString(R.string.bijwerk_na_titel, "1.2")));
            assertTrue(t.teksten().contains("• Slaaptimer en betere gids."));
            assertTrue(Bijwerken.bijgewerkt(t.app) == null);
        }
    }
}
