package nl.brimevo.launcher;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Filmgegevens van de aanbieder via {@code get_vod_info}, met een kleine cache per adres. */
public final class Filminfo {

    /** Aantal antwoorden dat bewaard blijft. */
    private static final int ONTHOUD = 30;

    public static final Filminfo LEEG =
            new Filminfo("", "", "", "", "", "", "", "", "");

    private static final long WACHT_MS = 10_000;

    private static final Pattern ID_IN_ADRES =
            Pattern.compile("/(\\d+)\\.[A-Za-z0-9]+$");

    public interface Klaar { void filminfo(Filminfo info); }

    /**
     * Access order plus removeEldestEntry keeps the 30 most recently used addresses, and the 31st
     * put drops the least recently read one. Even get reorders the map, so every access holds its
     * lock.
     */
    private static final Map<String, Filminfo> onthouden =
            new LinkedHashMap<String, Filminfo>(ONTHOUD + 1, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Filminfo> oudste) {
                    return size() > ONTHOUD;
                }
            };

    /** De langste van {@code plot} en {@code description}. */
    public final String omschrijving;
    /** Met één decimaal; leeg bij 0 of onleesbaar. */
    public final String waardering;
    public final String genre;
    public final String duur;
    public final String uitgebracht;
    /** De rolbezetting. */
    public final String spelers;
    public final String regie;
    /** {@code cover_big}, anders {@code cover}. */
    public final String cover;
    /** Via {@link Cover#sfeerpassend}. Mag leeg zijn. */
    public final String backdrop;

    Filminfo(String omschrijving, String waardering, String genre, String duur,
             String uitgebracht, String spelers, String regie, String cover, String backdrop) {
        this.omschrijving = omschrijving;
        this.waardering = waardering;
        this.genre = genre;
        this.duur = duur;
        this.uitgebracht = uitgebracht;
        this.spelers = spelers;
        this.regie = regie;
        this.cover = cover;
        this.backdrop = backdrop;
    }

    /** Heeft de aanbieder iets gestuurd dat de moeite waard is? */
    public boolean iets() {
        // Cover and backdrop do not count, so a reply with only pictures still gives false.
        return !omschrijving.isEmpty() || !waardering.isEmpty() || !genre.isEmpty()
                || !duur.isEmpty() || !uitgebracht.isEmpty() || !spelers.isEmpty()
                || !regie.isEmpty();
    }

    /** Het getal vlak voor de extensie aan het eind van het streamadres, of leeg. */
    public static String vodId(String streamadres) {
        if (streamadres == null) return "";
        Matcher m = ID_IN_ADRES.matcher(streamadres);
        // For an address ending in /4711.mp4 this gives 4711, while anything after the extension,
        // such as a query, gives empty.
        return m.find() ? m.group(1) : "";
    }

    /** Het {@code get_vod_info}-adres, of leeg als basis of id ontbreekt. */
    static String adresVoor(String basis, String vodId) {
        // basis must already carry a query string, since the parameters are appended with an
        // ampersand.
        if (basis == null || basis.isEmpty() || vodId.isEmpty()) return "";
        return basis + "&action=get_vod_info&vod_id=" + vodId;
    }

    /** Het antwoord op {@code get_vod_info}; zonder {@code info}-object of onleesbaar wordt het {@link #LEEG}. */
    static Filminfo lees(String antwoord) {
        try {
            JSONObject info = new JSONObject(antwoord).optJSONObject("info");
            return info == null ? LEEG : uitVelden(info);
        } catch (Exception e) {
            Log.w("player", "filminfo: antwoord niet te lezen");
            return LEEG;
        }
    }

    /** De velden van het {@code info}-object. */
    static Filminfo uitVelden(JSONObject m) {
        String omschrijving = tekst(m, "plot");
        String lang = tekst(m, "description");
        /* De uitvoerigste van de twee wint. */
        if (lang.length() > omschrijving.length()) omschrijving = lang;

        String plakkaat = tekst(m, "cover_big");
        String duur = tekst(m, "duration");
        return new Filminfo(
                omschrijving,
                waardering(tekst(m, "rating")),
                tekst(m, "genre"),
                duur,
                tekst(m, tekst(m, "releasedate").isEmpty() ? "releaseDate" : "releasedate"),
                tekst(m, tekst(m, "cast").isEmpty() ? "actors" : "cast"),
                tekst(m, "director"),
                plakkaat.isEmpty() ? tekst(m, "cover") : plakkaat,
                Cover.sfeerpassend(eersteAdres(m, "backdrop_path")));
    }

    /** '9' → '9.0', '8,6' → '8.6'. Nul, negatief of onleesbaar wordt leeg. */
    private static String waardering(String s) {
        if (s.isEmpty()) return "";
        try {
            double v = Double.parseDouble(s.replace(',', '.'));
            // Locale.ROOT keeps the dot as decimal separator whatever the device language.
            return v <= 0 ? "" : String.format(Locale.ROOT, "%.1f", v);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    private static String tekst(JSONObject m, String sleutel) {
        // isNull is true for a missing key and for JSON null, so neither turns into the text null.
        if (m.isNull(sleutel)) return "";
        return m.optString(sleutel, "").trim();
    }

    /** Het eerste adres uit een lijst, of het veld zelf als het geen lijst is. */
    private static String eersteAdres(JSONObject m, String sleutel) {
        if (m.isNull(sleutel)) return "";
        JSONArray lijst = m.optJSONArray(sleutel);
        if (lijst != null) {
            if (lijst.length() == 0) return "";
            return lijst.optString(0, "").trim();
        }
        return tekst(m, sleutel);
    }

    /**
     * Haalt de filminfo op een eigen draad en beantwoordt {@code klaar} op de hoofddraad.
     * Zonder bruikbaar adres of uit de cache komt het antwoord meteen.
     */
    public static void haal(String basis, String streamadres, Klaar klaar) {
        String adres = adresVoor(basis, vodId(streamadres));
        Handler hoofd = new Handler(Looper.getMainLooper());

        // Without an address, and on a cache hit, klaar runs at once on the calling thread rather
        // than through the main looper.
        if (adres.isEmpty()) { klaar.filminfo(LEEG); return; }

        synchronized (onthouden) {
            Filminfo bekend = onthouden.get(adres);
            if (bekend != null) { klaar.filminfo(bekend); return; }
        }

        new Thread(() -> {
            Filminfo info = nu(adres);
            // Failed fetches are stored too, as LEEG, so that address is not asked again until it
            // drops out of the cache.
            synchronized (onthouden) { onthouden.put(adres, info); }
            hoofd.post(() -> klaar.filminfo(info));
        }, "filminfo").start();
    }

    private static Filminfo nu(String adres) {
        HttpURLConnection verbinding = null;
        try {
            verbinding = (HttpURLConnection) new URL(adres).openConnection();
            // Connect and read each get their own 10 seconds.
            verbinding.setConnectTimeout((int) WACHT_MS);
            verbinding.setReadTimeout((int) WACHT_MS);
            verbinding.setInstanceFollowRedirects(true);
            verbinding.setRequestProperty("User-Agent", "TVplus/1.0");

            if (verbinding.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w("player", "filminfo: " + verbinding.getResponseCode());
                return LEEG;
            }
            return lees(alles(verbinding.getInputStream()));
        } catch (Exception e) {
            Log.w("player", "filminfo: " + e.getClass().getSimpleName());
            return LEEG;
        } finally {
            if (verbinding != null) verbinding.disconnect();
        }
    }

    private static String alles(InputStream stroom) throws Exception {
        ByteArrayOutputStream uit = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        /* Stopt na ongeveer 60000 bytes. */
        while ((n = stroom.read(buf)) > 0 && uit.size() < 60_000) {
            uit.write(buf, 0, n);
        }
        return uit.toString("UTF-8");
    }

    private Filminfo() {
        this("", "", "", "", "", "", "", "", "");
    }
}
