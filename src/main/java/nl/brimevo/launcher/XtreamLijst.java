/*
 * Fetches a whole source in a fixed order: an account check, then the live, film and series
 * categories and their rows, each over HTTP, handing every row to an Ontvanger as soon as it is
 * parsed. haal drives that order and fetches each kind's category map before its stream list,
 * because lees needs the map to fill in group names. tekst reads the small answers whole under a
 * byte cap, while lees parses the long stream lists as they arrive under a row cap. An Onbruikbaar
 * or any other exception stops the rest of the fetch.
 */
package nl.brimevo.launcher;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class XtreamLijst {

    /**
     * Only the account check in haal sets geweigerd; an answer other than 200 from open carries
     * its HTTP code with geweigerd false.
     */
    static final class Onbruikbaar extends Exception {
        /** HTTP-code van de weigering, 0 als die niet uit een antwoord kwam. */
        final int code;
        /** De lijst is geweigerd, geen storing. */
        final boolean geweigerd;

        Onbruikbaar(String bericht) {
            this(bericht, 0, false);
        }

        Onbruikbaar(String bericht, int code, boolean geweigerd) {
            super(bericht);
            this.code = code;
            this.geweigerd = geweigerd;
        }
    }

    /** Ontvangt de rijen een voor een, nooit alles in een lijst bij elkaar. */
    interface Ontvanger {
        /** Na de aanmelding, voor de eerste rij. */
        void begonnen() throws Exception;

        /**
         * cmd is null when the row had no direct source and is otherwise "live" or "movie"; films
         * get their title data with archief 0, while live rows get Titelgegevens.GEEN and their
         * archive days.
         */
        void zender(Zender zender, String cmd, Titelgegevens gegevens, int archief) throws Exception;

        /**
         * adres is the series prefix joined with the series id; rows with a divider name or an
         * empty address never reach this call.
         */
        void serie(String naam, String groep, String cover, String adres, Titelgegevens gegevens) throws Exception;
    }

    /** Bovengrens op het grootste antwoord; voorkomt dat een kapotte dienst
     * het geheugen volschrijft. */
    private static final int MAX_BYTES = 4 * 1000 * 1000;
    /** Bovengrens op rijen per lijst. */
    static final int MAX_RIJEN = 1_000_000;
    /**
     * Used as both the connect and the read timeout of each request, so it limits each wait, not
     * the whole fetch.
     */
    private static final int WACHT_MS = 30_000;

    private final String bron;
    private final String m3uAdres;
    private final String accountAdres;

    /**
     * Set by haal from the account answer; it stays "" before haal runs or when the answer gives
     * no timezone.
     */
    String tijdzone = "";

    /**
     * Running nanosecond totals over all lees calls on this object: leestijd counts row parsing
     * and omzettijd counts turning rows into channels or series fields; time spent inside
     * Ontvanger callbacks falls in neither, because start is reset after each callback.
     */
    long leestijd;
    long omzettijd;

    XtreamLijst(String bron, String m3uAdres) {
        this.bron = bron;
        this.m3uAdres = m3uAdres;
        this.accountAdres = Xtream.accountAdres(m3uAdres);
    }

    /** Mag de lijst via die dienst gehaald worden, of moet de m3u? */
    static boolean heeftApi(String m3uAdres) {
        // True exactly when Xtream.accountAdres yields a non-empty address for this m3u address.
        return !Xtream.accountAdres(m3uAdres).isEmpty();
    }

    /** Haalt de hele bron en geeft de rijen door zodra ze er zijn. */
    void haal(Ontvanger ontvanger) throws Exception {
        // A refused account throws with geweigerd true and code 0 before begonnen is called, so
        // the receiver never starts.
        String abonnement = tekst(accountAdres, "abonnement");
        if (!toegelaten(abonnement)) {
            throw new Onbruikbaar("auth niet 1", 0, true);
        }
        String basis = basis(abonnement);
        tijdzone = tijdzone(abonnement);
        ontvanger.begonnen();
        // If one kind's category list is not a JSON array, that kind's streams are never
        // requested, and the kinds after it are skipped as well.
        lees("get_live_streams",
                categorieen(tekst(accountAdres + "&action=get_live_categories", "get_live_categories")),
                ontvanger, Zender.LIVE, Xtream.voorvoegsel(m3uAdres, basis, ""));
        lees("get_vod_streams",
                categorieen(tekst(accountAdres + "&action=get_vod_categories", "get_vod_categories")),
                ontvanger, Zender.FILM, Xtream.voorvoegsel(m3uAdres, basis, "movie"));
        lees("get_series",
                categorieen(tekst(accountAdres + "&action=get_series_categories", "get_series_categories")),
                ontvanger, Zender.SERIE, Xtream.voorvoegsel(m3uAdres, basis, "series"));
    }

    /** De tijdzone die de dienst opgeeft, leeg als die ontbreekt. */
    static String tijdzone(String abonnementJson) {
        try {
            // A parse error or a missing server_info yields "" instead of an exception, so a
            // malformed account answer never stops haal at this step.
            JSONObject info = new JSONObject(abonnementJson).optJSONObject("server_info");
            if (info == null) return "";
            return info.optString("timezone", "").trim();
        } catch (Exception e) {
            return "";
        }
    }

    /** De basis uit het abonnement, leeg als die er niet bruikbaar in staat. */
    static String basis(String abonnementJson) {
        try {
            JSONObject info = new JSONObject(abonnementJson).optJSONObject("server_info");
            if (info == null) return "";
            String host = info.optString("url", "").trim();
            String protocol = info.optString("server_protocol", "http").trim();
            if (host.isEmpty() || host.contains("/")) return "";
            String schema = "https".equals(protocol) ? protocol : "http";
            String poort = info.optString("https".equals(schema) ? "https_port" : "port", "").trim();
            return schema + "://" + host + (poort.isEmpty() ? "" : ":" + poort) + "/";
        } catch (Exception e) {
            return "";
        }
    }

    private void lees(String actie,
                      Map<String, String> categorieen,
                      Ontvanger ontvanger,
                      String soort,
                      String voorvoegsel) throws Exception {
        // JsonReader streams the list, so the rows are never held together; finally always
        // disconnects, also when a callback throws.
        HttpURLConnection verbinding = verbind(accountAdres + "&action=" + actie);
        try (JsonReader lezer = new JsonReader(new InputStreamReader(open(verbinding, actie), "UTF-8"))) {
            // An answer that is not a JSON array, such as an error object, is rejected before any
            // row is read.
            if (lezer.peek() != JsonToken.BEGIN_ARRAY) {
                throw new Onbruikbaar("geen lijst bij " + actie);
            }
            lezer.beginArray();
            int aantal = 0;
            long start = System.nanoTime();
            while (lezer.hasNext()) {
                // Counting before parsing makes element MAX_RIJEN + 1 throw, so at most MAX_RIJEN
                // rows are handed on.
                if (++aantal > MAX_RIJEN) {
                    throw new Onbruikbaar("meer dan " + MAX_RIJEN + " rijen bij " + actie);
                }
                Rij rij = rij(lezer);
                long vanlezen = System.nanoTime();
                leestijd += vanlezen - start;
                if (Zender.SERIE.equals(soort)) {
                    String naam = rij.naam.trim();
                    String groep = groep(categorieen, rij.categorie);
                    // omzettijd is taken before the prefix join, so the series address build
                    // counts in neither total.
                    omzettijd += System.nanoTime() - vanlezen;
                    String reeks = Xtream.aanVoorvoegsel(voorvoegsel, rij.reeks, "");
                    if (!Zender.scheidingsregel(naam) && !reeks.isEmpty()) {
                        ontvanger.serie(naam, groep, rij.cover, reeks, gegevens(rij));
                    }
                    start = System.nanoTime();
                    continue;
                }
                Zender zender = Zender.LIVE.equals(soort) ? live(bron, rij, categorieen, voorvoegsel) : film(bron, rij, categorieen, voorvoegsel);
                long klaar = System.nanoTime();
                omzettijd += klaar - vanlezen;
                if (zender != null) {
                    // A row without a direct source gets a null cmd even though its address was
                    // built from the prefix.
                    String bijschrift = rij.directeBron.trim().isEmpty() ? null : Zender.LIVE.equals(soort) ? "live" : "movie";
                    ontvanger.zender(zender, bijschrift, Zender.LIVE.equals(soort) ? Titelgegevens.GEEN : gegevens(rij), Zender.LIVE.equals(soort) ? archiefDagen(rij) : 0);
                }
                start = System.nanoTime();
            }
            lezer.endArray();
        } finally {
            verbinding.disconnect();
        }
    }

    /** Een rij met de velden die nodig zijn. */
    static final class Rij {
        /**
         * Every field starts as "" so callers can trim and compare without null checks; numeric
         * JSON values are kept as their text.
         */
        String id = "", reeks = "", naam = "", zenderId = "", categorie = "",
                logo = "", cover = "", directeBron = "", extensie = "", genre = "",
                uitgebracht = "", jaartal = "", tmdb = "", toegevoegd = "",
                archief = "", archiefDuur = "";
    }

    /** Aantal dagen terugkijken, uit de velden die de dienst meegeeft. Staat
     * het archief aan maar is het aantal onbruikbaar, dan een dag. */
    static int archiefDagen(Rij rij) {
        // Example: archief "1" with duration "7.5" gives 7, and with "0", "abc" or "" it gives 1;
        // archief "", "0" or "false" gives 0 whatever the duration, and any other text such as
        // "true" counts as on.
        String aan = rij.archief.trim();
        if (aan.isEmpty() || aan.equals("0") || aan.equalsIgnoreCase("false")) return 0;
        try {
            int dagen = (int) Double.parseDouble(rij.archiefDuur.trim());
            if (dagen > 0) return dagen;
        } catch (NumberFormatException ignored) {
            // onleesbaar aantal: een dag
        }
        return 1;
    }

    /** Leest een rij: een veld dat er niet zo uitziet als het hoort,
     * veroorzaakt geen fout maar ontbreekt. */
    private static Rij rij(JsonReader lezer) throws Exception {
        Rij rij = new Rij();
        // A non-object element returns an empty Rij, whose empty name is then filtered out as a
        // divider by live, film and the series branch.
        if (lezer.peek() != JsonToken.BEGIN_OBJECT) {
            lezer.skipValue();
            return rij;
        }
        lezer.beginObject();
        while (lezer.hasNext()) {
            String veld = lezer.nextName();
            JsonToken soort = lezer.peek();
            // A boolean tv_archive becomes "1" or "0", so archiefDagen sees the same text as for
            // string or number values; other booleans, nulls, arrays and objects are skipped and
            // leave their field "".
            if (soort == JsonToken.BOOLEAN && veld.equals("tv_archive")) {
                rij.archief = lezer.nextBoolean() ? "1" : "0";
                continue;
            }
            if (soort != JsonToken.STRING && soort != JsonToken.NUMBER) {
                lezer.skipValue();
                continue;
            }
            switch (veld) {
                case "stream_id": rij.id = lezer.nextString(); break;
                case "series_id": rij.reeks = lezer.nextString(); break;
                case "name": rij.naam = lezer.nextString(); break;
                case "epg_channel_id": rij.zenderId = lezer.nextString(); break;
                case "category_id": rij.categorie = lezer.nextString(); break;
                case "stream_icon": rij.logo = lezer.nextString(); break;
                case "cover": rij.cover = lezer.nextString(); break;
                case "direct_source": rij.directeBron = lezer.nextString(); break;
                case "container_extension": rij.extensie = lezer.nextString(); break;
                case "genre": rij.genre = lezer.nextString(); break;
                // When a row repeats a key or has more than one alias, the last value read wins.
                case "releaseDate": case "releasedate": case "release_date":
                    rij.uitgebracht = lezer.nextString(); break;
                case "year": rij.jaartal = lezer.nextString(); break;
                case "tmdb": case "tmdb_id": rij.tmdb = lezer.nextString(); break;
                case "added": rij.toegevoegd = lezer.nextString(); break;
                case "tv_archive": rij.archief = lezer.nextString(); break;
                case "tv_archive_duration": rij.archiefDuur = lezer.nextString(); break;
                default: lezer.skipValue(); break;
            }
        }
        lezer.endObject();
        return rij;
    }

    static Zender live(String bron, Rij rij, Map<String, String> groepen, String voorvoegsel) {
        String naam = rij.naam.trim();
        if (Zender.scheidingsregel(naam)) return null;
        // A direct source takes precedence over the prefix plus stream id; the epg id is kept when
        // the service gives one, and otherwise the id is derived from the name.
        String adres = !rij.directeBron.trim().isEmpty()
                ? rij.directeBron.trim()
                : Xtream.aanVoorvoegsel(voorvoegsel, rij.id, "");
        if (adres.isEmpty()) return null;
        return new Zender(bron, rij.zenderId.isEmpty() ? Zender.idUitNaam(naam) : rij.zenderId,
                naam, groep(groepen, rij.categorie), rij.logo, adres, Zender.LIVE);
    }

    static Zender film(String bron, Rij rij, Map<String, String> groepen, String voorvoegsel) {
        String naam = rij.naam.trim();
        if (Zender.scheidingsregel(naam)) return null;
        // Unlike live, the container extension goes into the built address, and the id always
        // comes from the name.
        String adres = !rij.directeBron.trim().isEmpty()
                ? rij.directeBron.trim()
                : Xtream.aanVoorvoegsel(voorvoegsel, rij.id, rij.extensie.trim());
        if (adres.isEmpty()) return null;
        return new Zender(bron, Zender.idUitNaam(naam), naam, groep(groepen, rij.categorie), rij.logo, adres, Zender.FILM);
    }

    static Titelgegevens gegevens(Rij rij) {
        return Titelgegevens.uit(rij.genre, rij.uitgebracht, rij.jaartal, rij.tmdb, rij.toegevoegd);
    }

    static String groep(Map<String, String> groepen, String categorie) {
        // A null category is looked up as "" and the id is trimmed to match the trimmed keys
        // stored by categorieen; an unknown id yields "".
        String gevonden = groepen.get(categorie == null ? "" : categorie.trim());
        return gevonden == null ? "" : gevonden;
    }

    static boolean toegelaten(String abonnementJson) {
        try {
            JSONObject info = new JSONObject(abonnementJson).optJSONObject("user_info");
            if (info == null) return false;
            String auth = info.optString("auth", "").trim();
            // optString turns a numeric 1 or a boolean true into "1" or "true", so both forms
            // pass; anything else, including a parse error, counts as refused.
            return "1".equals(auth) || "true".equals(auth);
        } catch (Exception e) {
            return false;
        }
    }

    static Map<String, String> categorieen(String json) throws Exception {
        Map<String, String> uit = new HashMap<>();
        JSONArray lijst;
        try {
            lijst = new JSONArray(json);
        } catch (Exception e) {
            throw new Onbruikbaar("categorieen geen lijst");
        }
        for (int i = 0; i < lijst.length(); i++) {
            JSONObject rij = lijst.optJSONObject(i);
            if (rij == null) continue;
            String id = rij.optString("category_id", "").trim();
            // isNull is true for a missing or JSON-null name, so such categories are left out;
            // non-object entries are skipped, and a later entry with the same id replaces an
            // earlier one.
            if (!id.isEmpty() && !rij.isNull("category_name")) {
                uit.put(id, rij.optString("category_name", ""));
            }
        }
        return uit;
    }

    private String tekst(String adres, String actie) throws Exception {
        HttpURLConnection verbinding = verbind(adres);
        try {
            InputStream invoer = open(verbinding, actie);
            ByteArrayOutputStream uit = new ByteArrayOutputStream();
            byte[] brok = new byte[8192];
            int gelezen;
            while ((gelezen = invoer.read(brok)) > 0) {
                uit.write(brok, 0, gelezen);
                // The cap is checked after each chunk, so an answer is refused once it passes
                // MAX_BYTES, at most one 8192-byte chunk over, before it is decoded as UTF-8.
                if (uit.size() > MAX_BYTES) {
                    throw new Onbruikbaar(actie + " langer dan de bovengrens");
                }
            }
            return uit.toString("UTF-8");
        } finally {
            verbinding.disconnect();
        }
    }

    private static HttpURLConnection verbind(String adres) throws Exception {
        HttpURLConnection verbinding = (HttpURLConnection) new URL(adres).openConnection();
        verbinding.setConnectTimeout(WACHT_MS);
        verbinding.setReadTimeout(WACHT_MS);
        verbinding.setInstanceFollowRedirects(true);
        verbinding.setRequestProperty("User-Agent", "TVplus/1.0");
        // Because gzip is requested explicitly here, open unpacks the body itself when the answer
        // says it is gzip-encoded.
        verbinding.setRequestProperty("Accept-Encoding", "gzip");
        return verbinding;
    }

    private static InputStream open(HttpURLConnection verbinding, String actie) throws Exception {
        int code = verbinding.getResponseCode();
        // Any status other than 200 throws with that code before the body is opened.
        if (code != HttpURLConnection.HTTP_OK) {
            throw new Onbruikbaar("code " + code + " bij " + actie, code, false);
        }
        InputStream ruw = verbinding.getInputStream();
        return "gzip".equalsIgnoreCase(verbinding.getContentEncoding()) ? new GZIPInputStream(ruw) : ruw;
    }
}
