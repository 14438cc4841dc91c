package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Het eigen log van de speler: wat er met de stroom gebeurde, regel voor regel met de tijd ervoor.
 * Elke regel gaat ook naar logcat. De laatste {@link #REGELS} regels worden in {@link #BESTAND}
 * bewaard, zodat ze een herstart of een crash overleven en met een gemelde storing meegaan.
 */
final class Spelerlog {

    static final String BESTAND = "spelerlog.txt";

    /** Zoveel regels blijven er hoogstens; de oudste vallen eraf. */
    static final int REGELS = 500;

    /** Ten hoogste elke vijf minuten naar schijf, behalve bij de laatste keer. */
    private static final long BEWAAR_NA_MS = 300_000;

    /** Eén achtergrondthread, zodat het log in de volgorde van bewaren wordt geschreven. */
    private static final Executor SCHRIJVER = Executors.newSingleThreadExecutor();

    /** Het log van dit toestel. */
    static final Spelerlog TOESTEL = new Spelerlog();

    /** De oudste regel vooraan. */
    private final ArrayDeque<String> regels = new ArrayDeque<>();

    /** De map uit {@link #laad}; null zolang er niet geladen is of er geen opslag is. */
    private File map;
    private boolean geladen;
    private boolean veranderd;
    private long bewaardOp;

    /** Een regel in het spelerlog en in logcat. */
    static void i(String regel) {
        Log.i("player", regel);
        TOESTEL.voegToe(regel);
    }

    /** Een waarschuwing met haar oorzaak; in het spelerlog komt de oorzaak als één regel. */
    static void w(String regel, Throwable fout) {
        Log.w("player", regel, fout);
        TOESTEL.voegToe(regel + " (" + fout + ")");
    }

    synchronized void voegToe(String regel) {
        regels.addLast(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ROOT).format(new Date())
                + " " + regel);
        while (regels.size() > REGELS) regels.removeFirst();
        veranderd = true;
    }

    /** Leest eenmalig het bewaarde log; wat er al gelogd was, komt erachter. */
    synchronized void laad(Context context) {
        if (geladen) return;
        // The flag is set before reading, so a read that fails is not retried on a later call.
        geladen = true;
        map = Opslag.dir(context);
        File bestand = map == null ? null : new File(map, BESTAND);
        if (bestand == null || !bestand.exists()) return;
        List<String> bewaard = new ArrayList<>();
        try (BufferedReader lezer = new BufferedReader(
                new InputStreamReader(new FileInputStream(bestand), "UTF-8"))) {
            String regel;
            while ((regel = lezer.readLine()) != null) if (!regel.isEmpty()) bewaard.add(regel);
        } catch (Exception e) {
            Log.w("player", "spelerlog: niet te lezen", e);
            return;
        }
        // The stored lines are older than anything logged since the start, so they go in front.
        for (int i = bewaard.size() - 1; i >= 0; i--) regels.addFirst(bewaard.get(i));
        while (regels.size() > REGELS) regels.removeFirst();
    }

    /** De regels als één tekst, elke regel met een regeleinde. */
    synchronized String blok() {
        StringBuilder tekst = new StringBuilder();
        for (String regel : regels) tekst.append(regel).append('\n');
        return tekst.toString();
    }

    /** Schrijft het log meteen weg, op deze thread; voor een crash of een log dat verstuurd wordt. */
    void bewaarNu() {
        String tekst;
        synchronized (this) {
            // Nothing is written before laad, or the stored log would be replaced unread.
            if (map == null) return;
            bewaardOp = System.currentTimeMillis();
            veranderd = false;
            tekst = blok();
        }
        schrijf(map, tekst);
    }

    /** Schrijft het log op de schrijfthread weg als er iets bijkwam; met {@code laatste} ongeacht de tijd. */
    void bewaarAlsNodig(boolean laatste) {
        File dir;
        String tekst;
        synchronized (this) {
            long nu = System.currentTimeMillis();
            if (map == null || !veranderd || (!laatste && nu - bewaardOp < BEWAAR_NA_MS)) return;
            bewaardOp = nu;
            veranderd = false;
            dir = map;
            tekst = blok();
        }
        SCHRIJVER.execute(() -> schrijf(dir, tekst));
    }

    private static void schrijf(File dir, String tekst) {
        try {
            Opslag.schrijfHeel(new File(dir, BESTAND), tekst);
        } catch (Exception e) {
            Log.w("player", "spelerlog: niet weg te schrijven", e);
        }
    }
}
