package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/** Updating by hand: Settings › Over › Versie, the install with the device's answers, and the other entries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BijwerkHandTest.Sessie.class)
public class BijwerkHandTest {

    /**
     * The device's installer: it takes the session and answers later, when the test says what the
     * device decided (Robolectric's own session answers at once, without a status).
     */
    @Implements(PackageInstaller.Session.class)
    public static class Sessie extends ShadowPackageInstaller.ShadowSession {
        static IntentSender uitslag;

        @Implementation
        @Override
        protected void commit(IntentSender ontvanger) {
            uitslag = ontvanger;
        }

        /** The device's answer to the committed session. */
        static void antwoord(Toestel t, int status, Intent vraag) throws Exception {
            Intent antwoord = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
            if (vraag != null) antwoord.putExtra(Intent.EXTRA_INTENT, vraag);
            uitslag.sendIntent(t.app, 0, antwoord, null, null);
            Toestel.wacht();
        }
    }

    @Before
    public void geenSessie() {
        Sessie.uitslag = null;
    }

    @After
    public void nieuwProces() {
        BijwerkHulp.nieuwProces();
    }

    @Test
    public void versieVindtDeNieuweVersieEnInstallerenGaatLangsDeBevestigingOfDownloader() throws Exception {
        try (Toestel t = new Toestel()) {
            BijwerkHulp.koppel(t);
            Voorkeur.zet(t.app, Start.SLEUTEL, Start.MENU);
            // Downloader is on this TV: it opens downloader:// addresses.
            ComponentName downloader = new ComponentName(Bijwerkweg.DOWNLOADER, Bijwerkweg.DOWNLOADER + ".Main");
            shadowOf(t.app.getPackageManager()).addActivityIfNotPresent(downloader);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("downloader");
            shadowOf(t.app.getPackageManager()).addIntentFilterForActivity(downloader, filter);
            BijwerkHulp.opent(t.metBron());

            BijwerkHulp.instelling(t, R.string.instel_kop_over, t.app.getString(R.string.instel_over_uitvoering));
            Toestel.wachtTot(() -> t.teksten().contains(t.app.getString(R.string.bijwerk_nu)));
            assertTrue(String.join("|", t.teksten()).contains(t.app.getString(R.string.bijwerk_titel, "1.2")));
            assertTrue(t.teksten().contains("• Slaaptimer en betere gids."));
            assertEquals(3, Bijwerken.klaar(t.app).versiecode);

            // Nu bijwerken: the session is committed, and the device asks the viewer to confirm.
            t.druk("DPAD_CENTER");
            assertTrue(t.teksten().contains("• " + t.app.getString(R.string.bijwerk_bezig)));
            assertNotNull(Sessie.uitslag);
            Intent bevestig = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            Sessie.antwoord(t, PackageInstaller.STATUS_PENDING_USER_ACTION, bevestig);
            assertEquals(bevestig.getAction(), shadowOf(t.speler).getNextStartedActivity().getAction());

            // The device reports that it failed: the other way is Downloader, with the file's address.
            Sessie.antwoord(t, PackageInstaller.STATUS_FAILURE, null);
            assertTrue(t.teksten().contains("• " + t.app.getString(R.string.bijwerk_mislukt)));
            t.druk("DPAD_DOWN", "DPAD_CENTER");
            Intent weg = shadowOf(t.speler).getNextStartedActivity();
            assertEquals("downloader://127.0.0.1:" + t.dashboard.getAddress().getPort() + "/apk/nieuw.apk",
                    weg.getDataString());
            assertEquals(Bijwerkweg.DOWNLOADER, weg.getPackage());
        }
    }

    @Test
    public void eenKlaarstaandeVersieOpentVanafHetOpstartschermDeSectiesEnOverMetWatErNieuwIs() throws Exception {
        try (Toestel t = new Toestel()) {
            BijwerkHulp.haalNieuweVersie(t);
            // This TV lets the app install its own updates.
            shadowOf(t.app.getPackageManager()).setCanRequestPackageInstalls(true);
            t.metBron();
            // Straight after opening, before the first picture: the splash names the version, and OK opens it.
            BijwerkHulp.bouw(t);
            String titel = t.app.getString(R.string.bijwerk_titel, "1.2");
            assertTrue(String.join("|", t.teksten()).contains("1.2 staat klaar"));
            t.druk("DPAD_CENTER");
            assertTrue(String.join("|", t.teksten()).contains(titel));
            t.druk("BACK");

            // The sections menu has the row Bijwerken while the version is ready.
            // Back hides the bar, opens the channel list, and from there the sections.
            t.druk("BACK", "BACK", "BACK");
            BijwerkHulp.kies(t, R.id.sectie_lijst, t.app.getString(R.string.sectie_bijwerken));
            assertTrue(String.join("|", t.teksten()).contains(titel));
            t.druk("BACK");

            // Settings › Over: the row Bijwerken naar 1.2, and Wat is er nieuw with every newer version.
            BijwerkHulp.instelling(t, R.string.instel_kop_over, t.app.getString(R.string.instel_bijwerken, "1.2"));
            assertTrue(String.join("|", t.teksten()).contains(titel));
            t.druk("BACK");
            BijwerkHulp.kies(t, R.id.instel_lijst, t.app.getString(R.string.instel_over_nieuw));
            List<String> nieuw = t.teksten();
            assertTrue(nieuw.containsAll(List.of("1.2", "• Slaaptimer en betere gids.", "1.1", "• Snellere zenderlijst.")));
            t.druk("BACK");

            // Vanzelf bijwerken: on a TV it needs the right to draw over other apps, and the window leads there.
            BijwerkHulp.kies(t, R.id.instel_lijst, t.app.getString(R.string.instel_auto_bijwerken));
            BijwerkHulp.kies(t, R.id.instel_lijst, t.app.getString(R.string.instel_aan));
            assertTrue(Voorkeur.aan(t.app, Voorkeur.AUTO_BIJWERKEN, false));
            assertTrue(t.teksten().contains(t.app.getString(R.string.bijwerk_recht_titel)));
            t.druk("DPAD_CENTER");
            assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    shadowOf(t.speler).getNextStartedActivity().getAction());
        }
    }
}
