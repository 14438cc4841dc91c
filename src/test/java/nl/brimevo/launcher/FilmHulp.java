package nl.brimevo.launcher;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowLooper;

/**
 * What the film and series tests need of the host beside {@link Toestel}: keys as the system
 * delivers them (a key that no view or the app takes moves the cursor, as ViewRootImpl does), a
 * held key, a device paired with the dashboard stand-in, and the provider's data with a line more.
 */
final class FilmHulp {

    private FilmHulp() {}

    /** Starts the player on the stubs' list, and steps past the splash with Back as a viewer does. */
    static void start(Toestel t) throws Exception {
        t.start();
        ListView lijst = t.speler.findViewById(R.id.lijst);
        wachtTot(() -> lijst.getAdapter() != null && lijst.getAdapter().getCount() > 0);
        if (t.zichtbaar(R.id.opstart_vlak)) druk(t, "BACK");
    }

    /** Presses and releases each key; an arrow that nothing takes moves the focus. */
    static void druk(Toestel t, String... toetsen) throws InterruptedException {
        for (String toets : toetsen) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + toets);
            boolean genomen = t.speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            int richting = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                    : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            View focus = t.speler.getWindow().getDecorView().findFocus();
            if (!genomen && richting != 0 && focus != null) {
                View naar = focus.focusSearch(richting);
                if (naar != null) naar.requestFocus(richting);
            }
            t.speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            even();
        }
    }

    /** Lets the main looper run for half a second, as between two presses on a remote. */
    static void even() throws InterruptedException {
        Toestel.laat(500);
    }

    /** Holds OK for a second before letting go: a long press. */
    static void houdOkVast(Toestel t) throws InterruptedException {
        int ok = KeyEvent.KEYCODE_DPAD_CENTER;
        long neer = android.os.SystemClock.uptimeMillis();
        t.speler.dispatchKeyEvent(new KeyEvent(neer, neer, KeyEvent.ACTION_DOWN, ok, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long nu = android.os.SystemClock.uptimeMillis();
        t.speler.dispatchKeyEvent(new KeyEvent(neer, nu, KeyEvent.ACTION_DOWN, ok, 1, 0, 0, 0,
                KeyEvent.FLAG_LONG_PRESS));
        t.speler.dispatchKeyEvent(new KeyEvent(neer, nu, KeyEvent.ACTION_UP, ok, 0));
        even();
    }

    /** The text of a view, or empty when it is not on screen. */
    static String tekst(Toestel t, int id) {
        return t.zichtbaar(id) ? ((TextView) t.speler.findViewById(id)).getText().toString() : "";
    }

    /** Waits until this text is on screen. */
    static void wachtOp(Toestel t, String tekst) throws InterruptedException {
        wachtTot(() -> t.teksten().contains(tekst));
    }

    /**
     * Lets time run until the condition holds, at most a minute: a clip played to its end, on a
     * busy machine, can take longer than {@link Toestel#wachtTot} waits.
     */
    static void wachtTot(BooleanSupplier klaar) throws InterruptedException {
        long tot = System.currentTimeMillis() + 60_000;
        while (!klaar.getAsBoolean()) {
            if (System.currentTimeMillis() > tot) throw new AssertionError("niet binnen een minuut");
            Toestel.laat(50);
        }
    }

    /** Pairs the device with the dashboard stand-in by hand, and keeps the key as the app does. */
    static void koppel(Toestel t) throws Exception {
        t.koppel("film");
        t.schrijf("dashboard.json", "{\"adres\": \"http://127.0.0.1:" + t.dashboard.getAddress().getPort()
                + "\", \"token\": \"film\", \"gekoppeld\": true}");
    }

    /** The provider's films, one line each, as stubs/data holds them. */
    static List<String> films() throws Exception {
        return new ArrayList<>(Files.readAllLines(Paths.get("stubs/data/iptv/films.tsv")));
    }

    /** A copy of stubs/data with these films, for the stubs to serve while stubs.data points at it. */
    static Path metFilms(List<String> films) throws Exception {
        Path van = Paths.get("stubs/data");
        Path naar = Files.createTempDirectory("stubs");
        try (Stream<Path> paden = Files.walk(van)) {
            for (Path pad : (Iterable<Path>) paden::iterator) {
                Path doel = naar.resolve(van.relativize(pad).toString());
                if (Files.isDirectory(pad)) Files.createDirectories(doel);
                else Files.copy(pad, doel);
            }
        }
        Files.write(naar.resolve("iptv/films.tsv"), films);
        return naar;
    }
}
