package nl.brimevo.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import nl.brimevo.stubs.Dashboardserver;
import nl.brimevo.stubs.Iptvserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * De start: doet wat de tv als gastheer doet en niet meer. Robolectric is hier het toestel: een tv
 * (leanback) met een scherm van 1920 × 1080, decoders voor wat stubs/ serveert, en de launcher die
 * SpelerActivity opent. De stubs draaien als servers op deze machine; de bestanden van de app
 * houden wat het dashboard geschreven zou hebben: het eigen adres van het dashboard en, tenzij
 * {@code -Dkoppelen=ja}, de zenderbronnen bij de IPTV-stub. Daarna gaan de toetsen van
 * {@code -Dtoetsen} (namen van KeyEvent.KEYCODE_ zonder voorvoegsel) één voor één in, met de
 * hoofdlus en de antwoorden van het netwerk ertussen afgewacht, en komen de teksten op het scherm
 * en een PNG ervan ({@code -Dbeeld}) eruit.
 *
 * <pre>mvn -B -q test -Dtest=Starten -Dtoetsen=DPAD_DOWN,DPAD_CENTER,BACK -Dbeeld=target/scherm.png</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Starten {

    @Test
    public void start() throws Exception {
        HttpServer iptv = Iptvserver.start(0);
        String iptvAdres = "http://127.0.0.1:" + iptv.getAddress().getPort();
        HttpServer dashboard = Dashboardserver.start(0, iptvAdres);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        decoders();
        // The device's network has internet.
        ConnectivityManager netwerk = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities kan = ShadowNetworkCapabilities.newInstance();
        shadowOf(kan).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(netwerk).setNetworkCapabilities(netwerk.getActiveNetwork(), kan);

        // A debug build, so that the internet probe takes its address from the settings: this machine.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        File map = Opslag.dir(app);
        schrijf(new File(map, "voorkeuren.json"), "{\"internetproef_adres\": \"" + iptvAdres + "/generate_204\"}");
        schrijf(new File(map, "dashboard.json"),
                "{\"adres\": \"http://127.0.0.1:" + dashboard.getAddress().getPort() + "\"}");
        if (!"ja".equals(System.getProperty("koppelen"))) {
            schrijf(new File(map, "zenderbronnen.json"), "[{\"id\": \"s1\", \"naam\": \"Stub\", \"soort\": \"m3u\","
                    + " \"url\": \"" + iptvAdres + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts\"}]");
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClass(app, SpelerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SpelerActivity speler = Robolectric.buildActivity(SpelerActivity.class, launcher).setup().get();
        View scherm = speler.getWindow().getDecorView();
        geefOppervlak(scherm);
        wacht();
        System.out.println("== gestart ==");
        toonTeksten(scherm);

        String toetsen = System.getProperty("toetsen", "");
        for (String naam : toetsen.split(",")) {
            if (naam.trim().isEmpty()) continue;
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + naam.trim());
            speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            wacht();
            System.out.println("== na " + naam.trim() + " ==");
            toonTeksten(scherm);
        }

        File beeld = new File(System.getProperty("beeld", "target/scherm.png"));
        Bitmap pixels = Bitmap.createBitmap(scherm.getWidth(), scherm.getHeight(), Bitmap.Config.ARGB_8888);
        scherm.draw(new Canvas(pixels));
        try (FileOutputStream uit = new FileOutputStream(beeld)) {
            pixels.compress(Bitmap.CompressFormat.PNG, 100, uit);
        }
        System.out.println("== beeld: " + beeld.getAbsolutePath() + " ==");
        dashboard.stop(0);
        iptv.stop(0);
    }

    /** Decoders voor H.264 en AAC, de vormen van de clip in stubs/; elke eenheid wordt een blok stilte of zwart. */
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
            // Each access unit becomes one block of silence or black of a fixed size.
            ShadowMediaCodec.addDecoder(naam, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                    (in, uit) -> {
                        in.position(in.limit());
                        // The clip's AAC frames are 1024 mono samples of 16 bits.
                        uit.put(new byte[Math.min(2048, uit.remaining())]);
                    }));
        }
    }

    /** Het toestel geeft het beeldvlak van de speler een oppervlak, zoals SurfaceFlinger dat doet. */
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
     * Laat de tijd lopen zoals op een toestel, tot de hoofdlus niets meer te doen heeft en geen draad
     * van de app meer werkt, of tot tien seconden om zijn.
     */
    private static void wacht() throws InterruptedException {
        long tot = System.currentTimeMillis() + 10_000;
        int stil = 0;
        while (System.currentTimeMillis() < tot && stil < 10) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            stil = appWerkt() ? 0 : stil + 1;
        }
    }

    /** Of een draad van de app iets ophaalt; het laden van de speler zelf loopt door zolang er beeld is. */
    private static boolean appWerkt() {
        for (Thread draad : Thread.getAllStackTraces().keySet()) {
            if (draad == Thread.currentThread() || !draad.isAlive()) continue;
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

    private static void toonTeksten(View scherm) {
        Set<String> teksten = new LinkedHashSet<>();
        verzamel(scherm, teksten);
        for (String tekst : teksten) System.out.println("  " + tekst);
    }

    private static void verzamel(View view, Set<String> teksten) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String tekst = ((TextView) view).getText().toString().trim().replace('\n', ' ');
            if (!tekst.isEmpty()) teksten.add(tekst);
        }
        if (view instanceof ViewGroup) {
            ViewGroup groep = (ViewGroup) view;
            for (int i = 0; i < groep.getChildCount(); i++) verzamel(groep.getChildAt(i), teksten);
        }
    }

    private static void schrijf(File bestand, String tekst) throws Exception {
        Files.write(bestand.toPath(), tekst.getBytes(StandardCharsets.UTF_8));
    }
}
