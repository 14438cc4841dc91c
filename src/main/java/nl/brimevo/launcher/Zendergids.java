package nl.brimevo.launcher;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Haalt bij een Xtream-server de programmalijst van een zender op
 * ({@code get_simple_data_table}) en onthoudt die een tijd in het geheugen.
 */
final class Zendergids
{
    private Zendergids() {}

    /** Hoe lang de lijst van een zender hoogstens geldig blijft. */
    static final long VERS_MS = 30 * 60_000L;

    /** Zoveel zenderlijsten blijven in het geheugen. */
    static final int ONTHOUD = 40;

    /** De actie die bij de server wordt gevraagd. */
    static final String ACTIE = "get_simple_data_table";

    /** Boven zoveel bytes wordt het antwoord niet verder gelezen. */
    static final int DAK_BYTES = 512_000;

    private static final int WACHT_MS = 15_000;

    /**
     * The third argument turns on access order, so `get` also reorders entries. Every read and
     * write must therefore hold the lock on this map, not only the writes.
     */
    private static final Map<String, Bewaard> onthouden =
            new LinkedHashMap<String, Bewaard>(ONTHOUD + 1, 0.75f, true)
            {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Bewaard> o)
                {
                    // Runs after each `put`. The least recently used list is dropped once a 41st
                    // address arrives, which keeps at most `ONTHOUD` lists.
                    return size() > ONTHOUD;
                }
            };

    /**
     * Het adres om de lijst van deze zender te vragen, of {@code ""} als de
     * basis ontbreekt of de uitvoering niet alleen uit cijfers bestaat.
     */
    static String adresVoor(String basisVooraf, String uitvoering)
    {
        // `basisVooraf` must already carry a query string, because the rest is appended with `&`.
        if (basisVooraf == null || basisVooraf.isEmpty()
            || uitvoering == null || uitvoering.isEmpty())
            return "";

        // Only ASCII digits pass. "123" passes, while "-5", " 12" and "١٢" give "".
        for (int i = 0; i < uitvoering.length(); i++)
        {
            char l = uitvoering.charAt(i);
            if (l < '0' || l > '9')
                return "";
        }
        return basisVooraf + "&action=" + ACTIE + "&stream_id=" + uitvoering;
    }

    /**
     * Leest het antwoord van de server tot een op starttijd gesorteerde lijst
     * uitzendingen; bij een onleesbaar antwoord een lege lijst.
     */
    static List<Gids.Uitzending> lees(String antwoord)
    {
        List<Gids.Uitzending> rijen = new ArrayList<>();
        try
        {
            JSONArray lijst = new JSONObject(antwoord).optJSONArray("epg_listings");
            if (lijst == null)
                return rijen;
            for (int i = 0; i < lijst.length(); i++)
            {
                JSONObject o = lijst.optJSONObject(i);
                if (o == null) continue;
                // The server sends seconds. A missing or unreadable value becomes 0, and the next
                // check then drops that entry.
                long start = getal(o.opt("start_timestamp")) * 1000L;
                long stop = getal(o.opt("stop_timestamp")) * 1000L;
                if (start <= 0 || stop <= start) continue;
                Object a = o.opt("has_archive");
                // This is three-valued. It is null when the field is absent, TRUE for 1, "1" or
                // "true" in any case, and FALSE for anything else, such as 0 or "yes".
                Boolean archief = a == null || a == JSONObject.NULL ? null
                        : ("1".equals(String.valueOf(a))
                        || "true".equalsIgnoreCase(String.valueOf(a)));
                rijen.add(new Gids.Uitzending(start, stop,
                        Gids.eenRegel(titel(o.optString("title", ""))), archief));
            }
        }
        catch (Exception e) { return new ArrayList<>(); }
        Collections.sort(rijen, (x, y) -> Long.compare(x.start, y.start));
        return rijen;
    }

    /** Starttijd en eindtijd, in seconden, als geheel getal of als tekst. */
    private static long getal(Object v)
    {
        if (v == null || v == JSONObject.NULL) return 0;
        // Accepts 1700000000 as well as " 1700000000 ". A value with a fraction or exponent fails
        // and becomes 0.
        try { return Long.parseLong(String.valueOf(v).trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /** De titel komt in Base64 verpakt; lukt het uitpakken niet, dan blijft hij zoals hij is. */
    private static String titel(String t)
    {
        try
        {
            // The basic decoder rejects spaces and other non-Base64 characters, so a plain title
            // with a space stays unchanged.
            return new String(Base64.getDecoder().decode(t.trim()), "UTF-8");
        }
        catch (Exception e) { return t; }
    }

    /**
     * Voegt twee lijsten samen per startminuut. Nieuwe uitzendingen die voor
     * {@code buiten} beginnen worden overgeslagen; een nieuwe zonder titel
     * neemt die van de oude op dezelfde minuut over, en een nieuwe die na
     * {@code eind} stopt verliest haar terugkijkmarkering.
     */
    static List<Gids.Uitzending> samen(List<Gids.Uitzending> oud,
                                       List<Gids.Uitzending> nieuw,
                                       long buiten, long eind)
    {
        // The key is the start minute. Starts at 90_000 and 119_999 ms both fall in minute 1, so
        // the later one replaces the earlier.
        TreeMap<Long, Gids.Uitzending> bijeen = new TreeMap<>();
        if (oud != null)
            for (Gids.Uitzending r : oud)
                bijeen.put(r.start / 60_000L, r);
        if (nieuw != null)
            for (Gids.Uitzending r : nieuw)
            {
                // Only new entries are filtered here. Old entries before `buiten` stay in the
                // result.
                if (r.start < buiten) continue;
                long min = r.start / 60_000L;
                Gids.Uitzending al = bijeen.get(min);
                String t = r.titel != null && !r.titel.isEmpty() ? r.titel
                           : al == null ? "" : al.titel;
                Boolean archief = r.archief;
                // The marking becomes unknown (null), not FALSE.
                if (r.stop > eind)
                    archief = null;
                bijeen.put(min, new Gids.Uitzending(r.start, r.stop, t, archief));
            }
        // TreeMap iterates in key order, so the result is sorted by start minute.
        return new ArrayList<>(bijeen.values());
    }

    /** Tot wanneer de lijst geldig is: hoogstens {@link #VERS_MS}, en niet langer dan wat nu loopt. */
    static long geldigTot(List<Gids.Uitzending> lijst, long nu)
    {
        // With a running programme ending 10 minutes from now, the list is valid for 10 minutes.
        // If it ends 45 minutes from now, the limit is 30 minutes.
        long max = nu + VERS_MS;
        for (Gids.Uitzending r : lijst)
            if (r.stop > nu && r.start <= nu)
                return Math.min(max, r.stop);
        return max;
    }

    interface Klaar
    {
        void zendergids(Zender z, List<Gids.Uitzending> rijen);
    }

    /**
     * Haalt de lijst van {@code bron} uit het geheugen of van de server en
     * meldt die voor {@code zend} aan {@code klaar}.
     */
    static void haal(String basisVooraf, Zender zend, Zender bron, Klaar klaar)
    {
        String adres = adresVoor(basisVooraf, bron == null ? ""
                                               : bron.uitvoering());
        Handler hoofd = new Handler(Looper.getMainLooper());
        // An empty address is answered at once on the calling thread and is not cached.
        if (adres.isEmpty()) { klaar.zendergids(zend, new ArrayList<>()); return; }

        long nu = Gids.moment();
        synchronized (onthouden)
        {
            Bewaard b = onthouden.get(adres);
            // A cache hit answers synchronously on the calling thread, while a fetch answers later
            // on the main thread. The cached list itself is handed out, so receivers must not
            // change it.
            if (b != null && b.geldigTot > nu)
            {
                klaar.zendergids(zend, b.rijen);
                return;
            }
        }

        // `bron` is non-null here, because a null `bron` yields an empty address and returns
        // above.
        String uitvoering = bron.uitvoering();
        // Calls for the same address while a fetch is running each start their own thread. The
        // last one to finish sets the cache entry.
        new Thread(() ->
        {
            List<Gids.Uitzending> gehaald = vraag(adres, uitvoering);
            List<Gids.Uitzending> rijen = gehaald == null ? new ArrayList<>() : gehaald;
            // Alleen een gelukte opvraag wordt onthouden.
            if (gehaald != null)
                synchronized (onthouden)
                {
                    // Validity is measured from when the answer arrived, not from when it was
                    // requested.
                    onthouden.put(adres, new Bewaard(rijen,
                            geldigTot(rijen, Gids.moment())));
                }
            hoofd.post(() -> klaar.zendergids(zend, rijen));
        }, "zendergids").start();
    }

    /** Vraagt de lijst aan de server; {@code null} bij een fout of een te groot antwoord. */
    private static List<Gids.Uitzending> vraag(String adres, String uitvoering)
    {
        HttpURLConnection c = null;
        try
        {
            // Taken before connecting, so the logged reading time includes connecting and waiting
            // for the response.
            long t0 = System.currentTimeMillis();
            c = (HttpURLConnection) new URL(adres).openConnection();
            c.setConnectTimeout(WACHT_MS);
            c.setReadTimeout(WACHT_MS);
            // HttpURLConnection does not follow a redirect between http and https. That 3xx code
            // then fails the check below.
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "TVplus/1.0");

            // Only exactly 200 counts. Any other code gives null, so nothing is cached.
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                Log.w("player", "zendergids: " + uitvoering + " " + code);
                return null;
            }

            String antwoord = leesStroom(c.getInputStream());
            if (antwoord == null)
            {
                Log.w("player", "zendergids: " + uitvoering
                      + " afgekapt boven " + DAK_BYTES + " bytes");
                return null;
            }
            long t1 = System.currentTimeMillis();
            // An unreadable body after a 200 still counts as a success, and its empty list is
            // cached.
            List<Gids.Uitzending> rijen = lees(antwoord);

            int metArchief = 0;
            for (Gids.Uitzending r : rijen)
                if (Boolean.TRUE.equals(r.archief)) metArchief++;
            long t2 = System.currentTimeMillis();
            // This logs the length in characters, not bytes.
            Log.i("player", "zendergids: " + uitvoering
                  + " " + antwoord.length() + " tekens, lezen " + (t1 - t0)
                  + " ms, ontleden " + (t2 - t1) + " ms, " + rijen.size()
                  + " programma's, " + metArchief + " terug te kijken");
            return rijen;
        }
        catch (Exception e)
        {
            Log.w("player", "zendergids: " + uitvoering + " "
                  + e.getClass().getSimpleName());
            return null;
        }
        finally
        {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Leest de hele stroom als UTF-8, of geeft {@code null} zodra die groter
     * wordt dan {@link #DAK_BYTES}.
     */
    private static String leesStroom(InputStream invoer) throws Exception
    {
        ByteArrayOutputStream uit = new ByteArrayOutputStream();
        byte[] deel = new byte[8192];
        for (;;)
        {
            int n = invoer.read(deel);
            if (n <= 0) break;
            // Checked before writing, so the buffer never exceeds the cap. For example, 507_904 +
            // 8_192 = 516_096 gives null, while exactly 512_000 is allowed.
            if (uit.size() + n > DAK_BYTES) return null;
            uit.write(deel, 0, n);
        }
        // Malformed UTF-8 sequences are replaced rather than rejected.
        return uit.toString("UTF-8");
    }

    private static final class Bewaard
    {
        final List<Gids.Uitzending> rijen;
        final long geldigTot;
        Bewaard(List<Gids.Uitzending> rijen, long geldigTot)
        {
            this.rijen = rijen;
            this.geldigTot = geldigTot;
        }
    }
}
