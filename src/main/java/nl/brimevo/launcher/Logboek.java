package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;

/**
 * Verzamelt het log van dit toestel en houdt bij wanneer het voor het laatst verstuurd is.
 */
final class Logboek {

    private Logboek() {}

    /** Aantal logcat-regels dat hoogstens bewaard wordt. */
    private static final int REGELS = 1500;

    /** Hoogstens zoveel tekens uit logcat. */
    static final int TEKENS = 300000;

    /** Vroeg de kijker om een log? */
    private static volatile boolean kijkerVroegErom;

    /** De kijker meldt een storing; het log gaat mee. */
    static void vraagOmEenLog() {
        kijkerVroegErom = true;
        Log.i("player", "logboek: de kijker meldt een storing, het log gaat mee");
    }

    static boolean kijkerVroegOmEenLog() { return kijkerVroegErom; }

    /** Verstuurd; het verzoek is afgehandeld. */
    static void verzoekVoldaan() { kijkerVroegErom = false; }

    private static final String BESTAND = "log-verstuurd.txt";

    /** Noteert het moment waarop het log verstuurd is. */
    static void noteerVerstuurd(Context context) {
        try (FileOutputStream uit = new FileOutputStream(new File(Opslag.dir(context), BESTAND))) {
            uit.write(String.valueOf(System.currentTimeMillis()).getBytes("UTF-8"));
        } catch (Exception e) {
            Log.w("player", "logboek: kon het moment niet noteren", e);
        }
    }

    /** Op {@link System#currentTimeMillis}, 0 als er nog nooit iets uit is gegaan. */
    static long verstuurdOp(Context context) {
        File bestand = new File(Opslag.dir(context), BESTAND);
        if (!bestand.exists()) return 0;
        try (BufferedReader lezer = new BufferedReader(
                new InputStreamReader(new FileInputStream(bestand), "UTF-8"))) {
            String regel = lezer.readLine();
            // Text that is not a number counts as 0, the same as never sent.
            return regel == null ? 0 : Long.parseLong(regel.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Het spelerlog gevolgd door de laatste regels van logcat.
     */
    static String verzamel() {
        Kijkcijfers.TOESTEL.meld();
        Spelerlog.TOESTEL.bewaarNu();
        String r = Spelerlog.TOESTEL.blok();
        Process logcat = null;
        try {
            logcat = new ProcessBuilder("logcat", "-d", "-v", "time", "*:I").redirectErrorStream(true).start();
            ArrayDeque<String> regels = new ArrayDeque<>();
            try (BufferedReader lezer = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                String regel;
                while ((regel = lezer.readLine()) != null) {
                    regels.addLast(regel);
                    // Only the last REGELS lines are kept while reading, so memory stays bounded
                    // however long logcat is.
                    if (regels.size() > REGELS) regels.removeFirst();
                }
            }
            r = r + samen(regels);
        } catch (Throwable e) {
            Log.w("player", "logboek: niet te lezen", e);
        } finally {
            if (logcat != null) logcat.destroy();
        }
        return r;
    }

    /** Voegt de recentste regels samen tot hoogstens {@link #TEKENS} tekens. */
    private static String samen(ArrayDeque<String> regels) {
        StringBuilder tekst = new StringBuilder();
        ArrayDeque<String> behouden = new ArrayDeque<>();   // van achter naar voren opgebouwd
        int tekens = 0;
        while (!regels.isEmpty()) {
            String regel = regels.pollLast();
            // The +1 counts the newline. Collection stops at the first line that does not fit, and
            // a single line longer than TEKENS gives an empty result.
            if (tekens + regel.length() + 1 > TEKENS) break; // oudere regels vallen af
            behouden.addFirst(regel);
            tekens += regel.length() + 1;
        }
        for (String s : behouden) tekst.append(s).append('\n');
        return tekst.toString();
    }

}
