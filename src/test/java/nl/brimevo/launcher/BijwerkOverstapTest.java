package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowContentResolver;

/** The move to the successor app: its offer, opening it, and handing it the dashboard key. */
@RunWith(RobolectricTestRunner.class)
public class BijwerkOverstapTest {

    private static final String OPVOLGER = "nl.tiviplus.launcher";

    @After
    public void nieuwProces() {
        BijwerkHulp.nieuwProces();
    }

    /** The successor is installed on this TV, with its entry in the TV's launcher. */
    private static void zetOpvolgerErop(Toestel t) {
        PackageInfo opvolger = new PackageInfo();
        opvolger.packageName = OPVOLGER;
        shadowOf(t.app.getPackageManager()).installPackage(opvolger);
        ComponentName ingang = new ComponentName(OPVOLGER, OPVOLGER + ".Speler");
        shadowOf(t.app.getPackageManager()).addActivityIfNotPresent(ingang);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(t.app.getPackageManager()).addIntentFilterForActivity(ingang, filter);
    }

    @Test
    public void naHetEersteBeeldBiedtHijDeOpvolgerAanEnOpentHem() throws Exception {
        try (Toestel t = new Toestel()) {
            zetOpvolgerErop(t);
            // The dashboard's stand turned the move on.
            t.schrijf("dashboard.json", "{\"adres\":\"http://127.0.0.1:" + t.dashboard.getAddress().getPort()
                    + "\",\"overstap\":true}");
            BijwerkHulp.opent(t.metBron());
            BijwerkHulp.eersteBeeld(t);
            BijwerkHulp.seconden(21);
            assertTrue(t.teksten().contains("• " + t.app.getString(R.string.overstap_regel_zelfde_app)));
            assertTrue(t.teksten().contains(t.app.getString(R.string.overstap_openen)));
            t.druk("DPAD_CENTER");
            Intent open = shadowOf(t.speler).getNextStartedActivity();
            assertEquals(OPVOLGER, open.getComponent().getPackageName());
            assertTrue(open.getBooleanExtra(Overstap.VAN_VOORGANGER, false));
        }
    }

    @Test
    public void zonderDownloaderOfBrowserToontHetVensterHetAdresVanDeOpvolger() throws Exception {
        try (Toestel t = new Toestel()) {
            // Paired, so the dashboard gives the successor's address; the stand turned the move on,
            // and the successor was fetched before (this TV has neither Downloader nor a browser).
            BijwerkHulp.koppel(t);
            t.schrijf("dashboard.json", new JSONObject(DashboardKoppelTest.lees(new File(t.map, "dashboard.json")))
                    .put("overstap", true).toString());
            File opvolger = new File(Overstap.map(t.app), "opvolger-9.apk");
            java.nio.file.Files.write(opvolger.toPath(), new byte[] {1});
            Overstap.bewaar(t.app, 9, "1.0", opvolger);
            BijwerkHulp.opent(t.metBron());
            BijwerkHulp.eersteBeeld(t);
            BijwerkHulp.seconden(21);
            t.druk("DPAD_CENTER");
            String adres = "• " + t.app.getString(R.string.bijwerk_adres,
                    "127.0.0.1:" + t.dashboard.getAddress().getPort() + "/apk/nieuw.apk");
            Toestel.wachtTot(() -> t.teksten().contains(adres));
        }
    }

    @Test
    public void deOpvolgerKrijgtDeSleutelEnDezeSpelerWachtDaarnaMetDeOverstap() throws Exception {
        try (Toestel t = new Toestel()) {
            BijwerkHulp.koppel(t);
            zetOpvolgerErop(t);
            t.metBron();
            // The system tells the provider which app asks: another app gets nothing.
            ShadowContentProvider bron = Shadow.extract(ShadowContentResolver.getProvider(
                    Uri.parse("content://" + t.app.getPackageName() + Overstap.AUTORITEIT)));
            Context opvolger = t.app.createPackageContext(OPVOLGER, 0);
            bron.setCallingPackage("nl.andere.speler");
            assertEquals("", Overstap.haalSleutel(opvolger));
            bron.setCallingPackage(OPVOLGER);
            assertEquals(BijwerkHulp.SLEUTEL, Overstap.haalSleutel(opvolger));
            JSONObject dashboard = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                    new File(t.map, "dashboard.json").toPath())));
            assertTrue(dashboard.optBoolean("overgedragen"));
            assertEquals("", dashboard.optString("token"));
            assertFalse(new File(t.map, "zenderbronnen.json").exists());
            // Asked again, there is nothing left to hand over.
            assertEquals("", Overstap.haalSleutel(opvolger));

            // The player opens without a list, and over the waiting card it says that the new app has it all.
            BijwerkHulp.opent(t);
            Toestel.wachtTot(() -> t.teksten().contains("• " + t.app.getString(R.string.overstap_regel_meegegaan)));
            assertTrue(t.teksten().contains(t.app.getString(R.string.overstap_openen)));
        }
    }
}
