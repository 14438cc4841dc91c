package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Een kleine epg: welke zender wat uitzendt.
 *
 * De gids wordt gedownload (xmltv) en daarna bewaard als een regelgewijs bestand in het
 * app-geheugen. Het aantal bewaarde uitzendingen is begrensd (zie {@link #MAX_PROGRAMMAS}).
 *
 * opbouw: een koprij waaraan je de versie herkent, daarna per uitzending een regel.
 *   1<TAB>tijdstempel-ververst
 *   kleine letters van de zendernaam<TAB>start-ms<TAB>stop-ms<TAB>naam van de uitzending
 */
public class Gids {

    // Versie van het bestandsformaat; een bestand met een andere koprij wordt niet teruggelezen.
    private static final int BESTANDSVORM = 1;

    /** Hoogstens zoveel uitzendingen worden bewaard. */
    private static final int MAX_PROGRAMMAS = 250_000;

    /** Verbindings- en leestijdslimiet bij het ophalen, in ms. */
    private static final int WACHT_MS = 20_000;

    private final Context context;
    private final String bronId;

    /** Hoe lang de bewaarde gids geldt, in ms; ophalen als hij verouderd is. */
    private long versheidMs() {
        return Voorkeur.versheidMs(context);
    }

    // De uitzendingen per zender (naam in kleine letters), eenmaal ingelezen uit bestand().
    private final Map<String, List<Uitzending>> perZender = new HashMap<>();
    /**
     * Set before the file is read, so a missing, outdated or unreadable file is tried once and not
     * again on every lookup; only a successful ververs clears it.
     */
    private boolean gelezen = false;

    public Gids(Context context, String bronId) {
        // The application context is kept so a long-lived Gids does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.bronId = bronId;
    }

    /** De huidige tijd in ms, zoals de gids die gebruikt. */
    public static long moment() {
        return System.currentTimeMillis();
    }

    /** Wat er nu uitzendt: null als de gids het niet zegt of er nu niets loopt. */
    public Uitzending nu(String zender) {
        return nu(zender, moment());
    }

    public Uitzending nu(String zender, long tijd) {
        List<Uitzending> zijn = uitzendingen(zender);
        if (zijn == null) return null;
        for (Uitzending u : zijn) {
            if (u.loopt(tijd)) return u;
        }
        return null;
    }

    /** Zegt de gids iets over deze zender (met of zonder programma nu)? */
    public boolean kent(String zender) {
        return uitzendingen(zender) != null;
    }

    /** Wat er straks uitzendt: de eerstvolgende uitzending na {@link #moment()}, of null als de gids niets zegt. */
    public Uitzending straks(String zender) {
        return straks(zender, moment());
    }

    public List<Uitzending> heleDag(String zender) {
        List<Uitzending> zijn = uitzendingen(zender);
        if (zijn == null) return new ArrayList<>();
        List<Uitzending> kopie = new ArrayList<>(zijn);
        // The stored list keeps file order, which need not be by start; sorting a copy leaves the
        // cached list untouched.
        Collections.sort(kopie, (a, b) -> Long.compare(a.start, b.start));
        return kopie;
    }

    public Uitzending straks(String zender, long tijd) {
        List<Uitzending> zijn = uitzendingen(zender);
        if (zijn == null) return null;
        Uitzending volgende = null;
        for (Uitzending u : zijn) {
            // A programme starting exactly at tijd counts as running, not as next; among equal
            // starts the first in file order is kept.
            if (u.start <= tijd) continue;
            if (volgende == null || u.start < volgende.start) volgende = u;
        }
        return volgende;
    }

    /** Uit hoeveel zenders de bewaarde gids bestaat. */
    public int zenders() {
        leesEenmaal();
        return perZender.size();
    }

    private List<Uitzending> uitzendingen(String zender) {
        if (zender == null || zender.isEmpty()) return null;
        leesEenmaal();
        // Lowercased with Locale.ROOT, the same way schrijf stores channel names, so the lookup
        // does not depend on the device language.
        return perZender.get(zender.toLowerCase(Locale.ROOT));
    }

    /**
     * Haalt de gids op als de bewaarde te oud is, er nog geen is of {@code forceer} geldt, en
     * bewaart hem. Niet aanroepen op de hoofdthread.
     *
     * @return het aantal uitzendingen dat bewaard staat, of -1 als er niets nieuws bewaard is.
     */
    public int ververs(String adres, boolean forceer) {
        if (adres == null || adres.isEmpty()) return -1;
        File bestand = bestand();
        // Freshness comes from the file's modification time, not from the timestamp in the header
        // line.
        if (!forceer && bestand.exists()
                && System.currentTimeMillis() - bestand.lastModified() < versheidMs()) return -1;

        // Eerst naar een tijdelijk bestand schrijven en pas na een geslaagd einde hernoemen, zodat
        // een afgebroken download nooit voor een geldige gids aangezien wordt bij leesEenmaal().
        File tijdelijk = new File(bestand.getAbsolutePath() + ".bezig");
        HttpURLConnection http = null;
        try {
            // Ook het openen hoort in de try: een onmogelijk adres geeft een MalformedURLException.
            http = (HttpURLConnection) new URL(adres).openConnection();
            http.setConnectTimeout(WACHT_MS);
            http.setReadTimeout(WACHT_MS);
            http.setInstanceFollowRedirects(true);
            http.setRequestProperty("User-Agent", "TVplus/1.0");
            http.setRequestProperty("Accept-Encoding", "gzip");
            int code = http.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w("player", "gids: code " + code);
                return -1;
            }
            InputStream binnen = http.getInputStream();
            // Because Accept-Encoding is set by hand, the body is unpacked here, and only when the
            // server reports gzip.
            if ("gzip".equalsIgnoreCase(http.getContentEncoding())) {
                binnen = new GZIPInputStream(binnen);
            }
            long t = System.currentTimeMillis();
            int aantal = schrijf(new BufferedReader(new InputStreamReader(binnen, "UTF-8"), 1 << 16), tijdelijk);
            // An empty or unusable feed never replaces the stored guide.
            if (aantal <= 0) {
                tijdelijk.delete();
                Log.w("player", "gids: leeg, wat er lag blijft staan");
                return -1;
            }
            // The stored file is only replaced once the new one is complete; if the rename fails,
            // the partial file is removed.
            if (!tijdelijk.renameTo(bestand)) {
                tijdelijk.delete();
                return -1;
            }
            Log.i("player", "gids: " + aantal + " uitzendingen in " + (System.currentTimeMillis() - t) + " ms");
            // bij de volgende vraag de nieuwe gids opnieuw inlezen
            gelezen = false;
            perZender.clear();
            return aantal;
        } catch (Exception e) {
            tijdelijk.delete();
            Log.w("player", "gids ophalen mislukt: " + e);
            return -1;
        } finally {
            if (http != null) http.disconnect();
        }
    }

    private int schrijf(Reader lezer, File naar) throws Exception {
        final BufferedWriter schrijver = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(naar), "UTF-8"), 1 << 16);
        // A one-element array, because the anonymous receiver can only change a captured variable
        // through a final reference.
        final int[] aantal = {0};
        try {
            // Only the "1<TAB>" prefix of this line is checked on reading; the time after it is
            // not read back by leesEenmaal.
            schrijver.write(BESTANDSVORM + "\t" + System.currentTimeMillis());
            schrijver.newLine();
            Xmltv.lees(lezer, new Xmltv.Ontvanger() {
                @Override
                public void programma(String kanaal, long start, long stop, String titel) {
                    // After MAX_PROGRAMMAS lines the rest of the feed is still parsed but dropped.
                    // Entries with no positive start, or with a stop not after the start, are
                    // skipped and not counted.
                    if (aantal[0] >= MAX_PROGRAMMAS || start <= 0 || stop <= start) return;
                    try {
                        schrijver.write(kanaal.toLowerCase(Locale.ROOT));
                        schrijver.write('\t');
                        schrijver.write(Long.toString(start));
                        schrijver.write('\t');
                        schrijver.write(Long.toString(stop));
                        schrijver.write('\t');
                        schrijver.write(eenRegel(titel));
                        schrijver.newLine();
                        aantal[0]++;
                    } catch (Exception ignored) {
                        // een uitzending die niet geschreven kan worden, wordt overgeslagen
                    }
                }
            });
        } finally {
            schrijver.close();
        }
        return aantal[0];
    }

    /** Het bestand gebruikt een regel per uitzending met tabs als scheiding, dus tabs en regeleinden worden spaties. */
    static String eenRegel(String tekst) {
        // Example: "Journaal\t20 uur\n" becomes "Journaal 20 uur".
        StringBuilder s = new StringBuilder(tekst.length());
        for (int i = 0; i < tekst.length(); i++) {
            char c = tekst.charAt(i);
            s.append(c == '\t' || c == '\n' || c == '\r' ? ' ' : c);
        }
        return s.toString().trim();
    }

    /**
     * Leest het bestand eenmaal terug naar het geheugen; volgende aanroepen doen niets tot
     * {@link #ververs(String, boolean)} een nieuwe gids bewaart.
     */
    private void leesEenmaal() {
        if (gelezen) return;
        gelezen = true;
        File bestand = bestand();
        if (!bestand.exists()) return;
        long t = System.currentTimeMillis();
        int aantal = 0;
        try (BufferedReader lezer = new BufferedReader(
                new InputStreamReader(new FileInputStream(bestand), "UTF-8"), 1 << 16)) {
            String regel = lezer.readLine();
            // A header of another format version loads nothing; since gelezen is already true, the
            // guide stays empty until ververs stores a new file.
            if (regel == null || !regel.startsWith(BESTANDSVORM + "\t")) return;
            while ((regel = lezer.readLine()) != null) {
                if (neem(regel)) aantal++;
            }
        } catch (Exception e) {
            Log.w("player", "gids teruglezen mislukt: " + e);
            // Drops what was loaded before the error, so a half-read file gives an empty guide,
            // not a partial one.
            perZender.clear();
            return;
        }
        Log.i("player", "gids: " + aantal + " uitzendingen over " + perZender.size()
                + " zenders teruggelezen in " + (System.currentTimeMillis() - t) + " ms");
    }

    private boolean neem(String regel) {
        int a = regel.indexOf('\t');
        // a < 1 rejects a line without tabs and a line with an empty channel name.
        if (a < 1) return false;
        int b = regel.indexOf('\t', a + 1);
        if (b < 0) return false;
        int c = regel.indexOf('\t', b + 1);
        if (c < 0) return false;
        try {
            String zender = regel.substring(0, a);
            long start = Long.parseLong(regel.substring(a + 1, b));
            long stop = Long.parseLong(regel.substring(b + 1, c));
            // The title is the rest of the line; schrijf has already turned tabs in it into
            // spaces.
            String titel = regel.substring(c + 1);
            List<Uitzending> zijn = perZender.get(zender);
            if (zijn == null) {
                zijn = new ArrayList<>();
                perZender.put(zender, zijn);
            }
            zijn.add(new Uitzending(start, stop, titel));
            return true;
        } catch (Exception e) {
            // A bad number skips just this line; the rest of the file is still read.
            return false;
        }
    }

    /** Eén gidsbestand per bron. */
    private File bestand() {
        return new File(Opslag.dir(context), "gids-" + bronId + ".txt");
    }

    public static final class Uitzending {
        public final long start;
        public final long stop;
        public final String titel;

        /** Archiefstatus; null als de gids er niets over zegt. */
        public final Boolean archief;

        Uitzending(long start, long stop, String titel) {
            this(start, stop, titel, null);
        }

        Uitzending(long start, long stop, String titel, Boolean archief) {
            this.start = start;
            this.stop = stop;
            this.titel = titel;
            this.archief = archief;
        }

        public boolean loopt(long tijd) {
            // Half-open interval: with start 1000 and stop 2000, loopt(1999) is true and
            // loopt(2000) is false, so at a change-over only the next programme counts as running.
            return start <= tijd && tijd < stop;
        }
    }
}
