/*
 * Fetches the episodes of a series from a server, one request per series address, on a background
 * thread, and hands the merged result to a Klaar callback on the main thread. For each address,
 * samen first checks the shared onthouden cache and only calls nu on a miss. nu does the HTTP
 * request, alles buffers the body and lees parses it into seasons. Answers for several addresses
 * are merged with voegSamen and voegToe: episodes with the same season and number share one
 * Aflevering with several uitvoeringen, and each season is kept sorted by number.
 */
package nl.brimevo.launcher;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * De afleveringen van een serie, bij de server opgevraagd met
 * {@code <accountadres>&action=get_series_info&series_id=<id>}. De laatste antwoorden worden
 * onthouden.
 */
final class Serieinfo {

    /**
     * One shared failure result, with gelukt false; haal, nu, lees and samen all return this same
     * instance.
     */
    static final Uitkomst MISLUKT = new Uitkomst(false, false, new TreeMap<>(), Filminfo.LEEG);

    /**
     * Used as both the connect timeout and the read timeout, and the read timeout applies to each
     * read rather than to the whole answer.
     */
    private static final int WACHT_MS = 15000;
    /** Zoveel antwoorden blijven onthouden. */
    private static final int ONTHOUDEN = 20;
    /** Bovengrens voor de grootte van een antwoord. */
    private static final int MAX_BYTES = 2_000_000;

    /** Krijgt de uitkomst op de hoofdthread. */
    interface Klaar {
        /**
         * Called once per haal call.
         */
        void serieinfo(Uitkomst u);
    }

    static final class Uitkomst {
        final boolean gelukt;
        /** Of alle opgevraagde reeksen gelukt zijn. */
        final boolean volledig;
        /**
         * Keyed by season number in ascending order; season 0 holds episodes for which no season
         * could be found.
         */
        final TreeMap<Integer, List<Serie.Aflevering>> seizoenen;
        /** De infobalk van deze serie. */
        final Filminfo info;

        Uitkomst(boolean gelukt, boolean volledig,
                TreeMap<Integer, List<Serie.Aflevering>> seizoenen, Filminfo info) {
            this.gelukt = gelukt;
            this.volledig = volledig;
            this.seizoenen = seizoenen;
            this.info = info;
        }

        /**
         * Counts episodes, not uitvoeringen: seasons of 10 and 8 episodes give 18, however many
         * uitvoeringen each episode has.
         */
        int afleveringen() {
            int n = 0;
            for (List<Serie.Aflevering> s : seizoenen.values()) {
                n += s.size();
            }
            return n;
        }
    }

    /** Het adres van de serie-info, óf "" als accountadres of id ontbreekt. */
    static String adresVoor(String accountAdres, String reeks) {
        String id = idVan(reeks);
        // The parameters are appended with '&', so the account address itself must already carry a
        // query string for the result to be usable.
        if (accountAdres == null || accountAdres.isEmpty() || id.isEmpty()) {
            return "";
        }
        return accountAdres + "&action=get_series_info&series_id=" + id;
    }

    /** Het id achter de laatste '/', en anders "". */
    static String idVan(String reeks) {
        // Without a '/', lastIndexOf gives -1, so the whole trimmed string becomes the id; "a/b/
        // 42 " gives "42" and "42" also gives "42".
        return reeks == null ? "" : reeks.substring(reeks.lastIndexOf('/') + 1).trim();
    }

    /** Alles tot en met de laatste '/', en anders "". */
    static String voorvoegselVan(String reeks) {
        // Keeps the trailing slash: "a/b/42" gives "a/b/".
        return reeks == null || reeks.lastIndexOf('/') < 0
                ? "" : reeks.substring(0, reeks.lastIndexOf('/') + 1);
    }

    /** Haalt de afleveringen van alle {@code reeksen} samen op, op een eigen thread. */
    static void haal(String accountAdres, List<String> reeksen, String groep, Klaar klaar) {
        // A copy, so the thread is unaffected if the caller later changes its list, such as
        // Serie.reeksen.
        List<String> welke = new ArrayList<>(reeksen);
        // Only the first address is checked here. On failure the callback runs at once on the
        // calling thread, not via the Handler.
        if (welke.isEmpty() || adresVoor(accountAdres, welke.get(0)).isEmpty()) {
            klaar.serieinfo(MISLUKT);
            return;
        }
        // Bound to the main looper, so the posted callback runs on the main thread whichever
        // thread called haal.
        Handler hoofd = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uitkomst u = samen(accountAdres, welke, groep);
                hoofd.post(new Runnable() {
                    @Override
                    public void run() {
                        klaar.serieinfo(u);
                    }
                });
            }
        }, "serieinfo").start();
    }

    /**
     * iets records whether any address succeeded, and alle whether none failed. Addresses that
     * yield an empty request address are skipped without clearing alle. Only the first non-empty
     * info bar is kept.
     */
    private static Uitkomst samen(String accountAdres, List<String> reeksen, String groep) {
        TreeMap<Integer, List<Serie.Aflevering>> saam = new TreeMap<>();
        Filminfo infobalk = null;
        boolean iets = false;
        boolean alle = true;
        for (String reeks : reeksen) {
            String adres = adresVoor(accountAdres, reeks);
            if (adres.isEmpty()) {
                continue;
            }
            Uitkomst u;
            // The map is in access order, so even get changes it; every access takes this lock
            // because several fetch threads can run at once.
            synchronized (onthouden) {
                u = onthouden.get(adres);
            }
            if (u == null) {
                // The request runs outside the lock so that fetches do not block each other. Two
                // threads can fetch the same address at once, and the later put then replaces the
                // earlier one.
                u = nu(adres, voorvoegselVan(reeks), groep);
                // Only successes are cached, so a failed address is tried again on the next call.
                if (u.gelukt) {
                    synchronized (onthouden) {
                        onthouden.put(adres, u);
                    }
                }
            }
            if (!u.gelukt) {
                // Deze reeks ontbreekt, dus de uitkomst is niet volledig.
                alle = false;
                continue;
            }
            // voegToe creates new Aflevering objects in saam, so the cached result's own lists are
            // read here but not changed.
            voegSamen(saam, u.seizoenen);
            if (infobalk == null && u.info != null && u.info.iets()) {
                infobalk = u.info;
            }
            iets = true;
        }
        // With two addresses where one fails, the result has gelukt true and volledig false; if
        // both fail, it is MISLUKT.
        return iets ? new Uitkomst(true, alle, saam, infobalk != null ? infobalk : Filminfo.LEEG) : MISLUKT;
    }

    private static Uitkomst nu(String adres, String voorvoegsel, String groep) {
        long t0 = System.currentTimeMillis();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(adres).openConnection();
            c.setConnectTimeout(WACHT_MS);
            c.setReadTimeout(WACHT_MS);
            c.setInstanceFollowRedirects(true);
            // Because Accept-Encoding is set explicitly, the body is unpacked below only when the
            // server reports gzip in Content-Encoding.
            c.setRequestProperty("User-Agent", "TVplus/1.0");
            c.setRequestProperty("Accept-Encoding", "gzip");
            int code = c.getResponseCode();
            // Redirects have already been followed, so this is the code of the final response.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w("player", "serieinfo: code " + code);
                return MISLUKT;
            }
            InputStream in = c.getInputStream();
            if ("gzip".equalsIgnoreCase(c.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            Uitkomst u = lees(alles(in), voorvoegsel, groep);
            Log.i("player", "serieinfo: " + (System.currentTimeMillis() - t0) + " ms"
                    + ", " + u.afleveringen() + " afleveringen");
            return u;
        } catch (Exception e) {
            Log.w("player", "serieinfo: " + e.getClass().getSimpleName());
            return MISLUKT;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * The limit applies to the bytes after gzip unpacking. It is checked after each block, so up
     * to MAX_BYTES plus 8191 bytes are buffered before the exception.
     */
    private static String alles(InputStream in) throws Exception {
        ByteArrayOutputStream uit = new ByteArrayOutputStream();
        byte[] blok = new byte[8192];
        int n;
        while ((n = in.read(blok)) > 0) {
            uit.write(blok, 0, n);
            if (uit.size() > MAX_BYTES) {
                throw new IllegalStateException("antwoord langer dan de bovengrens");
            }
        }
        return uit.toString("UTF-8");
    }

    // ---- uitlezen ----

    /**
     * Leest {@code {"episodes":{"1":[{...},...],"2":[...]}, ...}}, of een antwoord met een lijst van
     * seizoenen onder {@code episodes}.
     */
    static Uitkomst lees(String antwoord, String voorvoegsel, String groep) {
        try {
            JSONObject o = new JSONObject(antwoord);
            TreeMap<Integer, List<Serie.Aflevering>> seizoenen = new TreeMap<>();
            Object episodes = o.opt("episodes");
            // Object form: each key is a season number as text. A key that is not a number gives
            // -1, which leesSeizoen turns into season 0 unless the entry says otherwise.
            if (episodes instanceof JSONObject) {
                JSONObject per = (JSONObject) episodes;
                Iterator<String> sleutels = per.keys();
                while (sleutels.hasNext()) {
                    String k = sleutels.next();
                    leesSeizoen(per.optJSONArray(k), getal(k), voorvoegsel, groep, seizoenen);
                }
            } else if (episodes instanceof JSONArray) {
                JSONArray per = (JSONArray) episodes;
                for (int i = 0; i < per.length(); i++) {
                    leesSeizoen(per.optJSONArray(i), -1, voorvoegsel, groep, seizoenen);
                }
            }
            for (List<Serie.Aflevering> s : seizoenen.values()) {
                sorteer(s);
            }
            // The same raw text is passed to Filminfo.lees for the info bar.
            return new Uitkomst(true, true, seizoenen, Filminfo.lees(antwoord));
        } catch (Exception e) {
            Log.w("player", "serieinfo: antwoord niet te lezen");
            return MISLUKT;
        }
    }

    /** Eén seizoen: de afleveringen, elk met het adres waaraan je afspeelt. */
    private static void leesSeizoen(JSONArray episodes, int sleutelSeizoen,
            String voorvoegsel, String groep, TreeMap<Integer, List<Serie.Aflevering>> seizoenen) {
        // optJSONArray gives null when a key's value is not a list; such a season is skipped.
        if (episodes == null) {
            return;
        }
        for (int j = 0; j < episodes.length(); j++) {
            JSONObject e = episodes.optJSONObject(j);
            if (e == null) {
                continue;
            }
            String naam = tekst(e, "title");
            // Seizoen en nummer bij voorkeur uit de titel.
            Titel t = Titel.lees(naam);
            int seizoen;
            int aflevering;
            if (t.isAflevering()) {
                seizoen = t.seizoen;
                aflevering = t.aflevering;
            } else {
                // Anders uit de velden, met het seizoen uit de sleutel en de plaats in de lijst
                // als terugval.
                seizoen = getal(tekst(e, "season"));
                // A missing season field gives -1: under key "3" the episode lands in season 3,
                // and in the list form it lands in season 0.
                if (seizoen < 0) {
                    seizoen = Math.max(0, sleutelSeizoen);
                }
                aflevering = getal(tekst(e, "episode_num"));
                // A missing or zero episode_num uses the position, so the third entry becomes
                // episode 3. A clash with a real number merges in voegToe.
                if (aflevering <= 0) {
                    aflevering = j + 1;
                }
            }
            // Liefst het volledige adres uit `direct_source`, anders gebouwd uit id en extensie.
            String adres = tekst(e, "direct_source");
            if (adres.isEmpty()) {
                // Built from the address prefix taken from the series address, plus the entry's id
                // and extension.
                adres = Xtream.aanVoorvoegsel(voorvoegsel, tekst(e, "id"), tekst(e, "container_extension"));
            }
            // Entries that end up with no address are dropped, so a season can end up with fewer
            // episodes than the answer lists.
            if (!adres.isEmpty()) {
                voegToe(seizoenen, seizoen, aflevering,
                        new Film.Uitvoering(Titel.merk(naam, t.naam), groep, adres));
            }
        }
    }

    // ---- samenvoegen ----

    /** Voegt de afleveringen van de uitkomst bij de serie, en neemt haar infobalk over als die er is. */
    static void voegSamen(Serie s, Uitkomst u) {
        // The series' info is replaced only by an info bar that has content, so an empty answer
        // never wipes an existing one.
        voegSamen(s.seizoenen, u.seizoenen);
        if (u.info != null && u.info.iets()) {
            s.info = u.info;
        }
    }

    private static void voegSamen(Map<Integer, List<Serie.Aflevering>> naar,
            Map<Integer, List<Serie.Aflevering>> uit) {
        for (Map.Entry<Integer, List<Serie.Aflevering>> seizoen : uit.entrySet()) {
            for (Serie.Aflevering afl : seizoen.getValue()) {
                for (Film.Uitvoering u : afl.uitvoeringen) {
                    voegToe(naar, afl.seizoen, afl.nummer, u);
                }
            }
        }
        // Every season of naar is sorted again, including seasons the merge did not touch.
        for (List<Serie.Aflevering> s : naar.values()) {
            sorteer(s);
        }
    }

    /**
     * The search by number is linear. The same season and number from two answers gives one
     * episode with two uitvoeringen, in the order they were added.
     */
    private static void voegToe(Map<Integer, List<Serie.Aflevering>> seizoenen,
            int seizoen, int aflevering, Film.Uitvoering u) {
        List<Serie.Aflevering> reeks = seizoenen.get(seizoen);
        if (reeks == null) {
            reeks = new ArrayList<>();
            seizoenen.put(seizoen, reeks);
        }
        for (Serie.Aflevering a : reeks) {
            if (a.nummer == aflevering) {
                a.uitvoeringen.add(u);
                return;
            }
        }
        Serie.Aflevering a = new Serie.Aflevering(seizoen, aflevering);
        a.uitvoeringen.add(u);
        reeks.add(a);
    }

    /**
     * Collections.sort is stable, so episodes with equal numbers keep their order.
     */
    private static void sorteer(List<Serie.Aflevering> seizoen) {
        Collections.sort(seizoen, new Comparator<Serie.Aflevering>() {
            @Override
            public int compare(Serie.Aflevering a, Serie.Aflevering b) {
                return Integer.compare(a.nummer, b.nummer);
            }
        });
    }

    // ---- hulpjes ----

    private static String tekst(JSONObject o, String naam) {
        Object v = o.opt(naam);
        // JSON null gives "" instead of the text "null"; a number such as 3 gives "3".
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
    }

    /**
     * Anything that is not a plain integer, such as "S1" or "", gives -1, so callers cannot tell a
     * literal "-1" apart from a parse failure.
     */
    private static int getal(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception ex) {
            return -1;
        }
    }

    /** Adres naar antwoord, de laatst gebruikte {@link #ONTHOUDEN}. */
    private static final Map<String, Uitkomst> onthouden =
            new LinkedHashMap<String, Uitkomst>(ONTHOUDEN + 1, 0.75f, true) {
                // With access order set in the constructor, the entry removed once the 21st is
                // added is always the one used least recently.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Uitkomst> oudste) {
                    return size() > ONTHOUDEN;
                }
            };

    private Serieinfo() {
    }
}
