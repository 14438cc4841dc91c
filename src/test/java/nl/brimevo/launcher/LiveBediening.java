package nl.brimevo.launcher;

import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;


/** De afstandsbediening, de vinger en de klok voor de Live-tests, bij het {@link Toestel}. */
final class LiveBediening {

    private LiveBediening() {}

    /**
     * Zet de stub op een kopie van zijn gegevens waarin zenders.tsv deze regels houdt (de kop
     * blijft); {@link #gegevensTerug} zet hem terug.
     */
    static void gegevens(List<String> zenders) throws IOException {
        Path kopie = Files.createTempDirectory("stubgegevens");
        Path bron = Paths.get("stubs/data");
        try (Stream<Path> alles = Files.walk(bron)) {
            for (Path pad : (Iterable<Path>) alles::iterator) {
                Path doel = kopie.resolve(bron.relativize(pad).toString());
                if (Files.isDirectory(pad)) Files.createDirectories(doel);
                else Files.copy(pad, doel, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        List<String> regels = new ArrayList<>(Files.readAllLines(bron.resolve("iptv/zenders.tsv")).subList(0, 1));
        regels.addAll(zenders);
        Files.write(kopie.resolve("iptv/zenders.tsv"), regels);
        System.setProperty("stubs.data", kopie.toString());
    }

    static void gegevensTerug() {
        System.clearProperty("stubs.data");
    }

    /** De regels van zenders.tsv in de stub, zonder de kop. */
    static List<String> zenders() throws IOException {
        List<String> regels = Files.readAllLines(Paths.get("stubs/data/iptv/zenders.tsv"));
        return new ArrayList<>(regels.subList(1, regels.size()));
    }

    private static SpelerActivity gestart;

    /** Start de app op het toestel en onthoudt hem voor {@link #sluit}. */
    static SpelerActivity start(Toestel toestel) throws InterruptedException {
        gestart = toestel.start();
        return gestart;
    }

    /**
     * Pauzeert, stopt en sluit de app zoals het systeem dat doet: anders speelt zijn speler door
     * in de tests die na deze komen.
     */
    static void sluit() {
        if (gestart != null && !gestart.isDestroyed()) {
            Instrumentation systeem = new Instrumentation();
            systeem.callActivityOnPause(gestart);
            systeem.callActivityOnStop(gestart);
            systeem.callActivityOnDestroy(gestart);
        }
        gestart = null;
    }

    /** Wacht tot de balk van de start vanzelf weg is: dan valt Terug niet meer op de balk. */
    static void zonderBalk(SpelerActivity speler) throws InterruptedException {
        wachtTot(() -> !zichtbaar(speler, R.id.speler_balk), 20);
    }

    /** Laat de tijd zoveel ms lopen, als op een toestel. */
    static void laat(long ms) throws InterruptedException {
        Toestel.laat(ms);
    }

    /** Laat de tijd lopen tot de voorwaarde geldt, hoogstens zoveel seconden. */
    static void wachtTot(BooleanSupplier klaar, int seconden) throws InterruptedException {
        for (long t = 0; !klaar.getAsBoolean(); t += 100) {
            assertTrue("niet binnen " + seconden + " s", t < seconden * 1000L);
            laat(100);
        }
    }

    /** Drukt elke toets in en laat hem los, met een halve seconde erna. */
    static void druk(SpelerActivity speler, int... toetsen) throws InterruptedException {
        for (int toets : toetsen) {
            speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, toets));
            speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, toets));
            laat(500);
        }
    }

    /** Houdt een toets zoveel ms vast, met de herhalingen en de lange druk van het systeem. */
    static void houd(SpelerActivity speler, int toets, long ms) throws InterruptedException {
        long neer = SystemClock.uptimeMillis();
        speler.dispatchKeyEvent(new KeyEvent(neer, neer, KeyEvent.ACTION_DOWN, toets, 0));
        for (int herhaling = 1; SystemClock.uptimeMillis() - neer < ms; herhaling++) {
            laat(50);
            long nu = SystemClock.uptimeMillis();
            int lang = herhaling == 10 ? KeyEvent.FLAG_LONG_PRESS : 0;
            speler.dispatchKeyEvent(new KeyEvent(neer, nu, KeyEvent.ACTION_DOWN, toets, herhaling, 0, 0, 0, lang));
        }
        speler.dispatchKeyEvent(new KeyEvent(neer, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, toets, 0));
        laat(500);
    }

    /** Een vinger op het beeld langs deze punten (x, y), die na zoveel ms loslaat. */
    static void raak(SpelerActivity speler, long vast, float... punten) throws InterruptedException {
        long neer = SystemClock.uptimeMillis();
        for (int i = 0; i < punten.length; i += 2) {
            speler.dispatchTouchEvent(MotionEvent.obtain(neer, SystemClock.uptimeMillis(),
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, punten[i], punten[i + 1], 0));
            laat(20);
        }
        laat(vast);
        speler.dispatchTouchEvent(MotionEvent.obtain(neer, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                punten[punten.length - 2], punten[punten.length - 1], 0));
        laat(600);
    }

    /** Een tik midden op deze view. */
    static void tik(SpelerActivity speler, View view) throws InterruptedException {
        int[] plek = new int[2];
        view.getLocationInWindow(plek);
        raak(speler, 0, plek[0] + view.getWidth() / 2f, plek[1] + view.getHeight() / 2f);
    }

    /** De speler achter het beeld. */
    static Player speler(SpelerActivity speler) {
        return ((PlayerView) speler.findViewById(R.id.beeld)).getPlayer();
    }

    /** Het adres dat het beeld nu speelt. */
    static String adres(SpelerActivity speler) {
        Player p = speler(speler);
        return p.getCurrentMediaItem() == null ? "" : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    static boolean zichtbaar(SpelerActivity speler, int id) {
        View view = speler.findViewById(id);
        return view != null && view.isShown();
    }

    /** De eerste zichtbare view onder deze met precies deze tekst, of null. */
    static View metTekst(View view, String tekst) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(tekst)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View gevonden = metTekst(((ViewGroup) view).getChildAt(i), tekst);
                if (gevonden != null) return gevonden;
            }
        }
        return null;
    }

    static String tekst(SpelerActivity speler, int id) {
        return ((TextView) speler.findViewById(id)).getText().toString();
    }
}
