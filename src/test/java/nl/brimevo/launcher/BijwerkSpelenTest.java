package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.WindowManager;

import androidx.media3.common.Player;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import nl.brimevo.stubs.Iptvserver;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** What the player does by itself while a channel plays: the screen, leaving and returning, what it remembers. */
@RunWith(RobolectricTestRunner.class)
public class BijwerkSpelenTest {

    @After
    public void nieuwProces() {
        BijwerkHulp.nieuwProces();
    }

    private static Player speler(Toestel t) {
        return ((PlayerView) t.speler.findViewById(R.id.beeld)).getPlayer();
    }

    /** The player has a channel and means to play it. */
    private static boolean speelt(Toestel t) {
        Player speler = speler(t);
        return speler != null && speler.getPlayWhenReady() && speler.getPlaybackState() != Player.STATE_IDLE
                && speler.getCurrentMediaItem() != null;
    }

    private static boolean schermBlijftAan(Toestel t) {
        return (t.speler.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void hetSchermBlijftAanTijdensHetSpelenEnUitGaatHetBeeldStil() throws Exception {
        try (Toestel t = new Toestel()) {
            BijwerkHulp.opent(t.metBron());
            BijwerkHulp.eersteBeeld(t);
            // Playing keeps the screen on.
            Toestel.wachtTot(() -> speelt(t) && schermBlijftAan(t));

            // The screen goes off: the picture stops, and ten seconds later the screen may go off.
            t.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            Toestel.wacht();
            assertFalse(speler(t).getPlayWhenReady());
            assertTrue(schermBlijftAan(t));
            BijwerkHulp.seconden(11);
            assertFalse(schermBlijftAan(t));

            // On again: the channel plays again, with the screen kept on.
            t.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            Toestel.wachtTot(() -> speelt(t) && schermBlijftAan(t));
        }
    }

    @Test
    public void naHetWeggaanSpeeltBijTerugkomenDezelfdeZenderWeerEnOnthoudtHijDeBeeldmaat() throws Exception {
        try (Toestel t = new Toestel()) {
            ActivityController<SpelerActivity> scherm = BijwerkHulp.opent(t.metBron());
            BijwerkHulp.eersteBeeld(t);
            // Every fifteen seconds the picture size of the channel is written down.
            BijwerkHulp.seconden(16);
            File maten = new File(t.map, "beeldmaten-s1.json");
            assertTrue(maten.exists());
            assertEquals(90, new JSONObject(new String(Files.readAllBytes(maten.toPath()))).getJSONObject("1").getInt("hoogte"));

            // On screen, it listens to the network: the default one and those with internet.
            ConnectivityManager netwerk = t.app.getSystemService(ConnectivityManager.class);
            assertEquals(2, shadowOf(netwerk).getNetworkCallbacks().size());

            // Away to another app: the stream is let go, and so is the network. Back: the same
            // channel plays again, and it listens again.
            Player voor = speler(t);
            String adres = voor.getCurrentMediaItem().localConfiguration.uri.toString();
            scherm.pause().stop();
            Toestel.wacht();
            assertEquals(Player.STATE_IDLE, voor.getPlaybackState());
            assertEquals(0, shadowOf(netwerk).getNetworkCallbacks().size());
            scherm.restart().start().resume();
            Toestel.wachtTot(() -> speelt(t) && speler(t) != voor);
            assertEquals(adres, speler(t).getCurrentMediaItem().localConfiguration.uri.toString());
            assertEquals(2, shadowOf(netwerk).getNetworkCallbacks().size());
        }
    }

    @Test
    public void geeftDeZenderHetOpZonderNetwerkDanSpeeltHijMeteenWeerAlsHetTerugkomt() throws Exception {
        HttpServer terug = null;
        try (Toestel t = new Toestel()) {
            Voorkeur.zet(t.app, "speler_opgeven_seconden", 10);
            BijwerkHulp.opent(t.metBron());
            BijwerkHulp.eersteBeeld(t);
            Toestel.wachtTot(() -> speelt(t));
            // The TV loses its network: the system tells the player, and the source is out of reach.
            ConnectivityManager netwerk = t.app.getSystemService(ConnectivityManager.class);
            Network weg = netwerk.getActiveNetwork();
            shadowOf(netwerk).setDefaultNetworkActive(false);
            for (ConnectivityManager.NetworkCallback luisteraar : shadowOf(netwerk).getNetworkCallbacks()) luisteraar.onLost(weg);
            int poort = t.iptv.getAddress().getPort();
            t.iptv.stop(0);
            // The channel gives up; its next single try would be ten seconds away.
            Stroom stroom = ReflectionHelpers.getField(t.speler, "stroom");
            for (int i = 0; i < 600 && stroom.opgegevenOp() == 0; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            assertFalse(speelt(t));
            assertTrue(t.teksten().contains(t.app.getString(R.string.speler_geen_net)));

            // The network comes back and the system says so: the channel is set up again at once.
            terug = Iptvserver.start(poort);
            shadowOf(netwerk).setDefaultNetworkActive(true);
            for (ConnectivityManager.NetworkCallback luisteraar : shadowOf(netwerk).getNetworkCallbacks()) luisteraar.onAvailable(weg);
            for (int i = 0; i < 40 && !speelt(t); i++) Toestel.laat(50);
            assertTrue(speelt(t));
            Toestel.wachtTot(() -> !t.teksten().contains(t.app.getString(R.string.speler_geen_net)));
        } finally {
            if (terug != null) terug.stop(0);
        }
    }

    @Test
    public void deGekozenOndertitelstijlStaatOpDeLaagBovenDeBalk() throws Exception {
        try (Toestel t = new Toestel()) {
            Voorkeur.zet(t.app, Start.SLEUTEL, Start.MENU);
            BijwerkHulp.opent(t.metBron());
            BijwerkHulp.instelling(t, R.string.instel_kop_afspelen, t.app.getString(R.string.instel_ondertitel_stijl));
            BijwerkHulp.kies(t, R.id.instel_lijst, t.app.getString(R.string.instel_ondertitel_geel_op_zwart));
            BijwerkHulp.kies(t, R.id.instel_lijst, t.app.getString(R.string.instel_ondertitel_grootte));
            BijwerkHulp.kies(t, R.id.instel_lijst, t.app.getString(R.string.instel_ondertitel_groot));
            SubtitleView laag = t.speler.findViewById(R.id.ondertitel_vlak);
            CaptionStyleCompat stijl = ReflectionHelpers.getField(laag, "style");
            assertEquals(Ondertitelstijl.GEEL, stijl.foregroundColor);
            assertEquals(Color.BLACK, stijl.backgroundColor);
            assertFalse(ReflectionHelpers.<Boolean>getField(laag, "applyEmbeddedStyles"));
            assertEquals(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * 1.3f, ReflectionHelpers.<Float>getField(laag, "defaultTextSize"), 1e-6f);
            // Under the menu the subtitles are away.
            assertFalse(laag.isShown());

            // Back in the picture with the bar: the subtitles stand above the bar.
            t.druk("BACK", "BACK", "BACK");
            BijwerkHulp.kies(t, R.id.sectie_lijst, t.app.getString(R.string.sectie_live));
            t.druk("DPAD_CENTER");
            Toestel.wachtTot(() -> t.zichtbaar(R.id.speler_balk));
            assertTrue(laag.isShown());
            assertTrue(ReflectionHelpers.<Float>getField(laag, "bottomPaddingFraction") > Ondertitelstijl.ONDERRAND);
            // Without the bar they go back to their usual edge.
            Toestel.wachtTot(() -> !t.zichtbaar(R.id.speler_balk));
            Toestel.wacht();
            assertEquals(Ondertitelstijl.ONDERRAND, ReflectionHelpers.<Float>getField(laag, "bottomPaddingFraction"), 1e-6f);
        }
    }
}
