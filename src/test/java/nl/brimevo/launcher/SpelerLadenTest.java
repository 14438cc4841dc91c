/*
 * Starts SpelerActivity under Robolectric against two local stubs: an IPTV server, and a dashboard
 * server that is given the IPTV address. dashboard.json in the app's storage folder points at the
 * dashboard. One test writes a source list and checks the channel list, the groups, the cached
 * list file and the remembered last channel. The other writes no source and checks the pairing
 * card, then that Back from it loads the demo list.
 */
package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.brimevo.stubs.Dashboardserver;
import nl.brimevo.stubs.Iptvserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Het opstarten: van onCreate tot een geladen zenderlijst, of tot de koppelkaart zonder eigen lijst. */
@RunWith(RobolectricTestRunner.class)
public class SpelerLadenTest {

    private HttpServer iptv;
    private HttpServer dashboard;
    private File map;

    @Before
    public void servers() throws Exception {
        // Port 0 lets the system pick a free port, so every address below is built from the port
        // it actually got.
        iptv = Iptvserver.start(0);
        String iptvAdres = "http://127.0.0.1:" + iptv.getAddress().getPort();
        dashboard = Dashboardserver.start(0, iptvAdres);
        Application app = RuntimeEnvironment.getApplication();
        map = Opslag.dir(app);
        // Written in @Before so it is in place before each test builds the activity.
        schrijf("dashboard.json", "{\"adres\": \"http://127.0.0.1:" + dashboard.getAddress().getPort() + "\"}");
    }

    @After
    public void stop() {
        iptv.stop(0);
        dashboard.stop(0);
    }

    @Test
    public void opentMetDeZenderlijstVanDeBron() throws Exception {
        // A single m3u source with id s1; that id comes back in the cached file name
        // zenders-s1.json and in the remembered laatste value.
        schrijf("zenderbronnen.json", "[{\"id\": \"s1\", \"naam\": \"Proefaanbieder\", \"soort\": \"m3u\", \"url\": "
                + "\"http://127.0.0.1:" + iptv.getAddress().getPort()
                + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts\"}]");
        SpelerActivity speler = Robolectric.buildActivity(SpelerActivity.class).setup().get();

        ListView lijst = speler.findViewById(R.id.lijst);
        // The list comes from the stub asynchronously, so right after setup the adapter may still
        // be null or empty.
        wacht(() -> lijst.getAdapter() != null && lijst.getAdapter().getCount() > 0);
        assertTrue(namen(lijst.getAdapter()).contains("NL: NPO 1 HD"));
        assertTrue(((ListView) speler.findViewById(R.id.groepen)).getAdapter().getCount() > 1);
        // The list was fetched from the source and stored for it.
        assertTrue(new File(map, "zenders-s1.json").exists());
        // The first channel of the list is set up and remembered as the last one.
        File bewaard = new File(map, "speler.json");
        // speler.json may be written after the list appears, so the test waits for it instead of
        // checking once.
        wacht(bewaard::exists);
        assertTrue(lees(bewaard).contains("\"laatste\":\"s1:"));
        assertEquals(View.GONE, speler.findViewById(R.id.koppelen_vlak).getVisibility());
    }

    @Test
    public void zonderEigenBronDeKoppelkaartEnTerugKiestDeDemo() throws Exception {
        // Only dashboard.json exists for this test; no zenderbronnen.json is written.
        SpelerActivity speler = Robolectric.buildActivity(SpelerActivity.class).setup().get();

        View kaart = speler.findViewById(R.id.koppelen_vlak);
        wacht(() -> kaart.getVisibility() == View.VISIBLE);
        TextView hint = kaart.findViewById(R.id.koppelen_hint);
        assertTrue(hint.getText().toString().contains("demo"));

        // Back is sent as a down event and then an up event, as a remote key would send it.
        speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ListView lijst = speler.findViewById(R.id.lijst);
        wacht(() -> lijst.getAdapter() != null && lijst.getAdapter().getCount() > 0);
        assertTrue(namen(lijst.getAdapter()).contains("Demo live"));
        assertEquals(View.GONE, kaart.getVisibility());
    }

    private void schrijf(String naam, String tekst) throws Exception {
        Files.write(new File(map, naam).toPath(), tekst.getBytes(StandardCharsets.UTF_8));
    }

    private static String lees(File bestand) throws Exception {
        return new String(Files.readAllBytes(bestand.toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> namen(ListAdapter adapter) {
        List<String> namen = new ArrayList<>();
        // Each adapter item is cast to Zender; an item of any other type would throw
        // ClassCastException here.
        for (int i = 0; i < adapter.getCount(); i++) namen.add(((Zender) adapter.getItem(i)).naam);
        return namen;
    }

    /** Laat de hoofdlus en de draden van de app lopen tot de voorwaarde geldt, hooguit twintig seconden. */
    private static void wacht(BooleanSupplier klaar) throws InterruptedException {
        // The deadline uses wall-clock time and is polled every 20 ms, and the condition is
        // checked right after each idle.
        long tot = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < tot) {
            ShadowLooper.idleMainLooper();
            if (klaar.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // Reached only when the deadline passes without the condition holding.
        throw new AssertionError("niet binnen twintig seconden");
    }
}
