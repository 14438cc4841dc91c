package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The broadcasts the manifest registers: the TV has started, and the app was replaced by an update. */
@RunWith(RobolectricTestRunner.class)
public class BijwerkOntvangerTest {

    @After
    public void nieuwProces() {
        BijwerkHulp.nieuwProces();
    }

    private static Intent zend(Application app, String actie) {
        app.sendBroadcast(new Intent(actie).setPackage(app.getPackageName()));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void metStartenBijAanzettenOpentDeSpelerNaHetOpstartenVanDeTv() throws Exception {
        try (Toestel t = new Toestel()) {
            Voorkeur.zet(t.app, Start.SLEUTEL, Start.MENU);
            BijwerkHulp.opent(t.metBron());
            assertNull(zend(t.app, Intent.ACTION_BOOT_COMPLETED));

            BijwerkHulp.instelling(t, R.string.instel_kop_start, t.app.getString(R.string.instel_start_bij_boot));
            BijwerkHulp.kies(t, R.id.instel_lijst, t.app.getString(R.string.instel_aan));
            // Opening from the background needs the right to draw over other apps: the app asks for it.
            assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    shadowOf(t.speler).getNextStartedActivity().getAction());

            Intent open = zend(t.app, Intent.ACTION_BOOT_COMPLETED);
            assertEquals(SpelerActivity.class.getName(), open.getComponent().getClassName());
            assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void naEenUpdateOpentHijAlleenWatVooropStondEnVersDeNieuweVersieIs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // Version 1.2 (3) has just been installed over 1.1 (2).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(3);
        long nu = System.currentTimeMillis();
        String speler = SpelerActivity.class.getName();

        // The player was in front when it updated itself: it opens, with starting at boot off.
        Bijwerken.noteerBijgewerkt(app, new Bijwerken.Bijgewerkt(2, 3, "1.2", "", nu, true));
        assertEquals(speler, zend(app, Intent.ACTION_MY_PACKAGE_REPLACED).getComponent().getClassName());
        // Without a target code, any version above the old one counts.
        Bijwerken.noteerBijgewerkt(app, new Bijwerken.Bijgewerkt(2, 0, "1.2", "", nu, true));
        assertEquals(speler, zend(app, Intent.ACTION_MY_PACKAGE_REPLACED).getComponent().getClassName());
        // Ten minutes old, or for another version: not this update, and starting at boot is off.
        Bijwerken.noteerBijgewerkt(app, new Bijwerken.Bijgewerkt(2, 3, "1.2", "", nu - Bijwerken.TERUG_OPENEN_MS, true));
        assertNull(zend(app, Intent.ACTION_MY_PACKAGE_REPLACED));
        Bijwerken.noteerBijgewerkt(app, new Bijwerken.Bijgewerkt(2, 4, "1.3", "", nu, true));
        assertNull(zend(app, Intent.ACTION_MY_PACKAGE_REPLACED));

        // With starting at boot on, such an update opens the player as a boot does; one that
        // happened while the player was not in front stays closed.
        Voorkeur.zet(app, "start_bij_boot", true);
        assertEquals(speler, zend(app, Intent.ACTION_MY_PACKAGE_REPLACED).getComponent().getClassName());
        Bijwerken.noteerBijgewerkt(app, new Bijwerken.Bijgewerkt(2, 3, "1.2", "", nu, false));
        assertNull(zend(app, Intent.ACTION_MY_PACKAGE_REPLACED));

        // Not a TV: nothing opens at boot.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        assertNull(zend(app, Intent.ACTION_BOOT_COMPLETED));
    }
}
