package nl.brimevo.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zoeken naar mensen. Naast films, reeksen en zenders kan je ook naar een naam zoeken; het dashboard
 * geeft een lijstje gevonden mensen terug.
 * <p>
 * Van een gevonden mens halen we op wat die maakte: de films en de series. Beide antwoorden worden
 * onthouden, zodat een bekende zoekterm of mens niet opnieuw het netwerk op gaat.
 */
final class Personen {

    /** Hoeveel zoektermen en mensen we onthouden. */
    private static final int ONTHOUD = 30;
    /**
     * Search results per normalised term. At most ONTHOUD terms are kept, and the least recently
     * used one is dropped first.
     */
    private static final Map<String, List<Persoon>> perTerm = onthoud();
    /** Wat een mens maakte, ook weer per mens bewaard. */
    private static final Map<Long, Titels> perPersoon = onthoud();

    private Personen() {}

    private static <K, V> Map<K, V> onthoud() {
        // The third argument, true, orders the map by access, so a get moves an entry to the back
        // and removeEldestEntry drops the least recently used one. The map briefly holds ONTHOUD +
        // 1 entries before trimming, hence that capacity. synchronizedMap guards single calls
        // only: the get-then-put in zoek is not atomic, so two callers may both fetch and the
        // later put wins.
        return java.util.Collections.synchronizedMap(new LinkedHashMap<K, V>(ONTHOUD + 1, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> oud) {
                // Runs after each put. With 31 entries the eldest goes, so the size settles at 30.
                return size() > ONTHOUD;
            }
        });
    }

    /**
     * Een zoekopdracht op een naam. {@code null} betekent: de term is te kort, of het dashboard gaf
     * geen antwoord. Zo weet de aanroeper het verschil met "er is niemand met die naam".
     */
    static List<Persoon> zoek(Context c, String ruw) {
        // In zoekvorm en met enkele spaties, zodat gelijke termen dezelfde sleutel krijgen.
        String term = Zoekvorm.van(ruw == null ? "" : ruw).trim().replaceAll("\\s+", " ");
        // Fewer than two characters after normalising gives null rather than an empty list, so
        // "too short" stays apart from "nobody found".
        if (term.length() < 2) return null;
        // Een bekende zoekterm loopt niet opnieuw het netwerk op.
        List<Persoon> bekend = perTerm.get(term);
        if (bekend != null) return bekend;
        // The raw input goes to the server. The normalised term only serves as cache key.
        JSONArray lijst = new Dashboard(c.getApplicationContext()).personen(ruw);
        // A missing answer is not cached, so the same term tries the network again next time.
        if (lijst == null) return null;
        List<Persoon> gevonden = lees(lijst);
        // An empty list is cached as well, so a name without matches is not asked again.
        perTerm.put(term, gevonden);
        return gevonden;
    }

    /**
     * Wat een mens maakte. {@code null} als dat (nog) niet lukt.
     */
    static Titels titels(Context c, long id) {
        // On this access-ordered map a get counts as use and keeps the entry from being dropped.
        Titels bekend = perPersoon.get(id);
        if (bekend != null) return bekend;
        JSONObject boek = new Dashboard(c.getApplicationContext()).titelsVan(id);
        // A failure is not cached. The next call for this id fetches again.
        if (boek == null) return null;
        Titels gelezen = leesTitels(boek);
        perPersoon.put(id, gelezen);
        return gelezen;
    }

    /** Zet de JSON om in een lijst mensen. Een rij zonder id of naam wordt overgeslagen. */
    static List<Persoon> lees(JSONArray lijst) {
        List<Persoon> gevonden = new ArrayList<>();
        for (int i = 0; lijst != null && i < lijst.length(); i++) {
            JSONObject m = lijst.optJSONObject(i);
            // A missing object or id becomes 0, which is skipped below together with negative ids.
            long id = m == null ? 0 : m.optLong("id", 0);
            String naam = tekst(m, "naam");
            if (id <= 0 || naam.isEmpty()) continue;
            // A missing photo becomes ""; "acteur" defaults to false.
            gevonden.add(new Persoon(id, naam, tekst(m, "foto"), m.optBoolean("acteur", false)));
        }
        // Unmodifiable, because the same list is cached and handed to every caller.
        return java.util.Collections.unmodifiableList(gevonden);
    }

    /** Zet het antwoord om in films en series. */
    static Titels leesTitels(JSONObject boek) {
        // A missing "films" or "series" array gives an empty list, never null.
        return new Titels(credits(boek.optJSONArray("films")), credits(boek.optJSONArray("series")));
    }

    private static List<Catalogus.Credit> credits(JSONArray lijst) {
        List<Catalogus.Credit> gevonden = new ArrayList<>();
        for (int i = 0; lijst != null && i < lijst.length(); i++) {
            JSONObject m = lijst.optJSONObject(i);
            // Here the id comes from "tmdb", not "id", and is passed on as text.
            long id = m == null ? 0 : m.optLong("tmdb", 0);
            if (id <= 0 || tekst(m, "titel").isEmpty()) continue;
            // A null or missing "jaar" gives year 0.
            gevonden.add(new Catalogus.Credit(String.valueOf(id), tekst(m, "titel"),
                    tekst(m, "origineel"), m.isNull("jaar") ? 0 : m.optInt("jaar", 0)));
        }
        return gevonden;
    }

    private static String tekst(JSONObject m, String sleutel) {
        // A null object, a missing key and a JSON null all give "". isNull is checked first, so a
        // JSON null does not come through as the text "null".
        return m == null || m.isNull(sleutel) ? "" : m.optString(sleutel, "").trim();
    }

    /** Eén mens zoals de server haar aangaf: een naam, eventueel een foto, acteur ja of nee. */
    static final class Persoon {
        final long id;
        final String naam;
        final String foto;
        final boolean acteur;

        Persoon(long id, String naam, String foto, boolean acteur) {
            this.id = id;
            this.naam = naam;
            this.foto = foto;
            this.acteur = acteur;
        }
    }

    /** Wat een mens maakte, in de vorm waarin wij het tonen. */
    static final class Titels {
        final List<Catalogus.Credit> films;
        final List<Catalogus.Credit> series;

        Titels(List<Catalogus.Credit> films, List<Catalogus.Credit> series) {
            // The lists are wrapped unmodifiable; credits() keeps no other reference to them.
            this.films = java.util.Collections.unmodifiableList(films);
            this.series = java.util.Collections.unmodifiableList(series);
        }
    }
}
