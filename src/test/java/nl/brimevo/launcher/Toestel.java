package nl.brimevo.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nl.brimevo.stubs.Dashboardserver;
import nl.brimevo.stubs.Iptvserver;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The host's part, for the start and the tests: Robolectric as a TV (leanback, a network with
 * internet, decoders for what stubs/ serves, a surface for the picture), the stubs as its servers on
 * 127.0.0.1, and in the app's files what the dashboard would have written. Nothing here passes the
 * licence check.
 */
final class Toestel implements AutoCloseable {

    final Application app = RuntimeEnvironment.getApplication();
    final HttpServer iptv;
    final HttpServer dashboard;
    final String iptvAdres;
    final File map;
    SpelerActivity speler;
    private ActivityController<SpelerActivity> regelaar;

    Toestel() throws Exception {
        // A Dutch TV: nl-NL added to the qualifiers the test class gives.
        RuntimeEnvironment.setQualifiers("+nl-rNL");
        iptv = Iptvserver.start(0);
        iptvAdres = "http://127.0.0.1:" + iptv.getAddress().getPort();
        dashboard = Dashboardserver.start(0, iptvAdres);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // media3 keeps the decoders it found for the whole run; this device has its own.
        MediaCodecUtil.clearDecoderInfoCache();
        decoders();
        ConnectivityManager netwerk = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities kan = ShadowNetworkCapabilities.newInstance();
        shadowOf(kan).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(netwerk).setNetworkCapabilities(netwerk.getActiveNetwork(), kan);
        // A debug build, so that the internet probe takes its address from the settings: this machine.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        map = Opslag.dir(app);
        schrijf("voorkeuren.json", "{\"internetproef_adres\": \"" + iptvAdres + "/generate_204\"}");
        schrijf("dashboard.json", "{\"adres\": \"http://127.0.0.1:" + dashboard.getAddress().getPort() + "\"}");
    }

    /** Writes zenderbronnen.json with one source on the IPTV replacement, as the dashboard would. */
    Toestel metBron() throws Exception {
        schrijf("zenderbronnen.json", "[{\"id\": \"s1\", \"naam\": \"Stub\", \"soort\": \"m3u\", \"url\": \""
                + iptvAdres + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts\"}]");
        return this;
    }

    void schrijf(String naam, String tekst) throws Exception {
        Files.write(new File(map, naam).toPath(), tekst.getBytes(StandardCharsets.UTF_8));
    }

    /** POSTs to the dashboard stand-in (a path, or a whole address), as the viewer's phone does; gives the answer. */
    String post(String pad, String lichaam) throws Exception {
        String adres = pad.startsWith("http") ? pad : "http://127.0.0.1:" + dashboard.getAddress().getPort() + pad;
        HttpURLConnection vraag = (HttpURLConnection) new URL(adres).openConnection();
        vraag.setDoOutput(true);
        try (OutputStream uit = vraag.getOutputStream()) {
            uit.write(lichaam.getBytes(StandardCharsets.UTF_8));
        }
        if (vraag.getResponseCode() != 200) throw new AssertionError(adres + " gaf " + vraag.getResponseCode());
        return new String(vraag.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Registers this key with the dashboard stand-in, pairs it with its control code as the viewer
     * does, and keeps it in dashboard.json; gives the pairing code.
     */
    String koppel(String sleutel) throws Exception {
        JSONObject codes = new JSONObject(post("/api/tv/aanmelden", new JSONObject().put("token", sleutel).toString()));
        String koppelcode = codes.getString("koppelcode");
        post("/koppel/" + koppelcode, "controlecode=" + codes.getString("controlecode"));
        schrijf("dashboard.json", new JSONObject().put("adres", "http://127.0.0.1:" + dashboard.getAddress().getPort())
                .put("token", sleutel).toString());
        return koppelcode;
    }

    /** Opens SpelerActivity as a TV's launcher does, and waits until it has settled. */
    SpelerActivity start() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClass(app, SpelerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A TV with a remote is not in touch mode, so lists keep their selection.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        regelaar = Robolectric.buildActivity(SpelerActivity.class, launcher).setup();
        speler = regelaar.get();
        geefOppervlak(speler.getWindow().getDecorView());
        wacht();
        return speler;
    }

    /** Presses and releases each key (KeyEvent.KEYCODE_ names without the prefix, or codes), waiting after each. */
    void druk(Object... toetsen) throws InterruptedException {
        for (Object toets : toetsen) {
            int code = toets instanceof Integer ? (Integer) toets
                    : KeyEvent.keyCodeFromString("KEYCODE_" + toets.toString().trim());
            if (!speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))) verplaatsFocus(code);
            speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            wacht();
        }
    }

    /** The system's step for an arrow that no view took (ViewRootImpl's): the focus goes to the next view that way. */
    private void verplaatsFocus(int code) {
        int richting = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (richting == 0) return;
        ViewGroup wortel = (ViewGroup) speler.getWindow().getDecorView();
        View hier = wortel.findFocus();
        if (hier == null) {
            wortel.restoreDefaultFocus();
            return;
        }
        View daar = hier.focusSearch(richting);
        if (daar == null || daar == hier) return;
        Rect vak = new Rect();
        hier.getFocusedRect(vak);
        wortel.offsetDescendantRectToMyCoords(hier, vak);
        wortel.offsetRectIntoDescendantCoords(daar, vak);
        daar.requestFocus(richting, vak);
    }

    boolean zichtbaar(int id) {
        View view = speler.findViewById(id);
        return view != null && view.isShown();
    }

    /** The texts of the views that are on screen, in layout order. */
    List<String> teksten() {
        List<String> teksten = new ArrayList<>();
        verzamel(speler.getWindow().getDecorView(), teksten);
        return teksten;
    }

    private static void verzamel(View view, List<String> teksten) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String tekst = ((TextView) view).getText().toString().trim().replace('\n', ' ');
            if (!tekst.isEmpty() && !teksten.contains(tekst)) teksten.add(tekst);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) verzamel(((ViewGroup) view).getChildAt(i), teksten);
        }
    }

    /**
     * Lets this much of the device's clock run, as on a device: in steps of 10 ms, media3's round
     * while it plays (its player's thread takes one round per step of the clock), each with as much
     * time for the app's other threads.
     */
    static void laat(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Lets time run as on a device until the condition holds, at most twenty seconds. */
    static void wachtTot(BooleanSupplier klaar) throws InterruptedException {
        long tot = System.currentTimeMillis() + 20_000;
        while (!klaar.getAsBoolean()) {
            if (System.currentTimeMillis() > tot) throw new AssertionError("niet binnen twintig seconden");
            laat(50);
        }
    }

    /**
     * Lets time run as on a device until the main looper has nothing to do and no thread of the app
     * is fetching, or ten seconds have passed.
     */
    static void wacht() throws InterruptedException {
        long tot = System.currentTimeMillis() + 10_000;
        int stil = 0;
        while (System.currentTimeMillis() < tot && stil < 10) {
            laat(50);
            stil = appWerkt() ? 0 : stil + 1;
        }
    }

    /** Whether a thread of the app is fetching; the player's own loading goes on while there is a picture. */
    private static boolean appWerkt() {
        for (Thread draad : Thread.getAllStackTraces().keySet()) {
            // A thread that sleeps or waits (the dashboard loop between its calls) is not fetching.
            if (draad == Thread.currentThread() || draad.getState() != Thread.State.RUNNABLE) continue;
            boolean app = false;
            for (StackTraceElement regel : draad.getStackTrace()) {
                if (regel.getClassName().startsWith("androidx.media3.")) {
                    app = false;
                    break;
                }
                app |= regel.getClassName().startsWith("nl.brimevo.launcher.");
            }
            if (app) return true;
        }
        return false;
    }

    /** Decoders for H.264 and AAC, the formats of the clip in stubs/: each access unit becomes a block of black or silence. */
    private static void decoders() {
        MediaFormat[] vormen = {MediaFormat.createVideoFormat("video/avc", 1920, 1080),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)};
        for (MediaFormat vorm : vormen) {
            String naam = "stub." + vorm.getString(MediaFormat.KEY_MIME).replace('/', '.');
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder kunnen =
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(vorm).setIsEncoder(false);
            if (naam.contains("video")) {
                kunnen.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
                int[] profielen = {MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                        MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh};
                MediaCodecInfo.CodecProfileLevel[] niveaus = new MediaCodecInfo.CodecProfileLevel[profielen.length];
                for (int i = 0; i < profielen.length; i++) {
                    niveaus[i] = new MediaCodecInfo.CodecProfileLevel();
                    niveaus[i].profile = profielen[i];
                    niveaus[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
                }
                kunnen.setProfileLevels(niveaus);
            }
            ShadowMediaCodecList.addCodec(
                    MediaCodecInfoBuilder.newBuilder().setName(naam).setCapabilities(kunnen.build()).build());
            ShadowMediaCodec.addDecoder(naam, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                    (in, uit) -> {
                        in.position(in.limit());
                        // The clip's AAC frames are 1024 mono samples of 16 bits.
                        uit.put(new byte[Math.min(2048, uit.remaining())]);
                    }));
        }
    }

    /** The device gives the player's picture view a surface, as the system's compositor does. */
    private static void geefOppervlak(View view) {
        if (view instanceof SurfaceView) {
            Surface oppervlak = new Surface(new SurfaceTexture(false));
            SurfaceHolder houder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[] {SurfaceHolder.class}, (zelf, methode, argumenten) -> {
                        switch (methode.getName()) {
                            case "getSurface": return oppervlak;
                            case "getSurfaceFrame": return new Rect(0, 0, view.getWidth(), view.getHeight());
                            case "isCreating": return false;
                            default: return null;
                        }
                    });
            for (SurfaceHolder.Callback terug : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                terug.surfaceCreated(houder);
                terug.surfaceChanged(houder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) geefOppervlak(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * The TV's sound output: it plays what the player writes at the track's sample rate on the
     * device's clock, as a loudspeaker does, where Robolectric's AudioTrack counts all that is
     * written as played at once. When it has played all, it waits for more, as on an underrun.
     */
    @Implements(AudioTrack.class)
    public static class Luidspreker extends ShadowAudioTrack {
        @RealObject private AudioTrack spoor;
        /** Frames played up to {@link #sinds}, the clock's nanoseconds since it plays, or -1 while it is paused. */
        private long gespeeld;
        private long sinds = -1;

        @Implementation
        @Override
        protected synchronized void play() {
            super.play();
            gespeeld = gespeeld();
            sinds = SystemClock.elapsedRealtimeNanos();
        }

        @Implementation
        protected synchronized void native_pause() {
            gespeeld = gespeeld();
            sinds = -1;
        }

        @Implementation
        protected void native_stop() {
            native_pause();
        }

        @Implementation
        @Override
        protected synchronized void flush() {
            super.flush();
            gespeeld = 0;
            if (sinds >= 0) sinds = SystemClock.elapsedRealtimeNanos();
        }

        @Implementation
        @Override
        protected synchronized int getPlaybackHeadPosition() {
            return (int) gespeeld();
        }

        private long gespeeld() {
            long geschreven = super.getPlaybackHeadPosition();
            if (sinds < 0) return Math.min(gespeeld, geschreven);
            long nu = SystemClock.elapsedRealtimeNanos();
            long tot = gespeeld + (nu - sinds) * spoor.getSampleRate() / 1_000_000_000L;
            if (tot < geschreven) return tot;
            gespeeld = geschreven;
            sinds = nu;
            return geschreven;
        }
    }

    @Override
    public void close() {
        // The system closes the app, so that its player does not play on into the next test.
        if (speler != null && !speler.isDestroyed()) {
            if (regelaar != null && regelaar.get() == speler) regelaar.pause().stop().destroy();
            else speler.finish();
        }
        dashboard.stop(0);
        iptv.stop(0);
    }
}
