package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import nl.brimevo.stubs.Iptvserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Het sectiemenu opent zijn onderdelen; Terug of rechts brengt je er weer uit. */
@RunWith(RobolectricTestRunner.class)
public class SpelerVenstersTest {

    private HttpServer iptv;
    private SpelerActivity speler;

    @Before
    public void begin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        iptv = Iptvserver.start(0);
        // What the dashboard would have written: one source on the local IPTV stub.
        Opslag.schrijfHeel(new File(Opslag.dir(context), "zenderbronnen.json"),
                "[{\"id\":\"s1\",\"naam\":\"Proef\",\"soort\":\"m3u\",\"url\":\"http://127.0.0.1:"
                        + iptv.getAddress().getPort()
                        + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts\"}]");
        // Start with the sections menu, as a list.
        Voorkeur.zet(context, Start.SLEUTEL, Start.MENU);
        speler = Robolectric.buildActivity(SpelerActivity.class).setup().get();
        // The list comes in over the network; wait for it, then step past the splash like a viewer.
        ListView zenders = speler.findViewById(R.id.lijst);
        for (int i = 0; i < 50 && (zenders.getAdapter() == null || zenders.getAdapter().isEmpty()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(60);
        }
        ShadowLooper.idleMainLooper();
        if (zicht(R.id.opstart_vlak) == View.VISIBLE) druk(KeyEvent.KEYCODE_BACK);
    }

    @After
    public void einde() {
        iptv.stop(0);
    }

    private void druk(int toets) {
        speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, toets));
        speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, toets));
        ShadowLooper.idleMainLooper();
    }

    private int zicht(int id) {
        return speler.findViewById(id).getVisibility();
    }

    @Test
    public void filmsOpentHetRasterEnTerugGeeftHetMenu() {
        assertEquals(View.VISIBLE, zicht(R.id.sectie_vlak));
        // Live TV, Radio, Films.
        druk(KeyEvent.KEYCODE_DPAD_DOWN);
        druk(KeyEvent.KEYCODE_DPAD_DOWN);
        druk(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, zicht(R.id.tegel_vlak));
        assertEquals(View.GONE, zicht(R.id.sectie_vlak));
        // Back goes from the grid to its groups, and from there closes the grid onto the menu.
        druk(KeyEvent.KEYCODE_BACK);
        druk(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, zicht(R.id.tegel_vlak));
        assertEquals(View.VISIBLE, zicht(R.id.sectie_vlak));
    }

    @Test
    public void rechtsUitDeLijstGaatNaarHetBeeld() {
        druk(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.GONE, zicht(R.id.sectie_vlak));
    }
}
