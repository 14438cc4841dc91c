package nl.brimevo.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * De spelers van een film of serie met hun foto, plus een achtergrondbeeld. Resultaten
 * worden in een klein LRU-geheugen bewaard.
 */
final class Gezichten {

    /**
     * Holds at most 30 entries. Access order plus removeEldestEntry drops the least recently used
     * one.
     */
    private static final int ONTHOUD = 30;

    /** Geen spelers en geen achtergrond. */
    static final Gezichten LEEG = new Gezichten(new ArrayList<Speler>(), "");

    /**
     * Every access must be inside synchronized(onthouden) because fetch threads write to it.
     */
    private static final Map<String, Gezichten> onthouden =
            new LinkedHashMap<String, Gezichten>(ONTHOUD + 1, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Gezichten> eldst) {
                    return size() > ONTHOUD;
                }
            };

    /** Een speler met naam, foto en id. */
    static final class Speler {
        final String naam;
        final String foto;
        /** 0 = onbekend. */
        final long id;

        Speler(String naam, String foto, long id) {
            this.naam = naam;
            this.foto = foto;
            this.id = id;
        }

        /** Heeft deze speler een bekend id? */
        boolean aanwijsbaar() {
            return id > 0;
        }
    }

    final List<Speler> spelers;
    final String backdrop;

    private Gezichten(List<Speler> spelers, String backdrop) {
        this.spelers = Collections.unmodifiableList(spelers);
        this.backdrop = backdrop;
    }

    /** Zijn er spelers? */
    boolean iets() {
        return !spelers.isEmpty();
    }

    /** Sleutel in het geheugen: titel, jaar en of het een serie is. */
    static String sleutel(String titel, int jaar, boolean serie) {
        // For example, " Dune " with 2021 gives "Dune|2021", and as a series "Dune|2021|serie".
        // Year 0 gives "Dune|". Case is kept.
        return titel.trim() + "|" + (jaar > 0 ? jaar : "") + (serie ? "|serie" : "");
    }

    /**
     * Haalt de gezichten op, uit het geheugen of op een achtergrondthread. Het resultaat
     * gaat naar {@code klaar}, na ophalen op de hoofdthread.
     */
    static void haal(Context context, String naam, int jaar, boolean serie,
                     long laag, String catalogussleutel, Klaar klaar) {
        Handler hoofd = new Handler(Looper.getMainLooper());

        if (naam == null || naam.trim().isEmpty()) {
            // An empty name and a cache hit call klaar at once on the caller's thread, not via the
            // handler.
            klaar.gezichten(LEEG);
            return;
        }

        String sleutel = sleutel(naam, jaar, serie);
        synchronized (onthouden) {
            Gezichten al = onthouden.get(sleutel);
            if (al != null) {
                klaar.gezichten(al);
                return;
            }
        }

        // The application context is used so the fetch thread does not hold on to the caller's
        // context.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            String tmdb = Catalogus.van(app).tmdbVan(laag, serie ? 1 : 0, catalogussleutel);
            Gezichten uitslag = lees(new Dashboard(app).filmbeeld(naam, jaar, serie, tmdb));

            synchronized (onthouden) {
                // Empty results are cached too, so they are not fetched again until evicted. Two
                // fetches for the same key overlap, and the last put wins.
                onthouden.put(sleutel, uitslag);
            }
            hoofd.post(() -> klaar.gezichten(uitslag));
        }, "gezichten").start();
    }

    static Gezichten lees(JSONObject uit) {
        if (uit == null) return LEEG;

        List<Speler> spelers = new ArrayList<>();
        JSONArray cast = uit.optJSONArray("cast");

        for (int i = 0; cast != null && i < cast.length(); i++) {
            JSONObject persoon = cast.optJSONObject(i);

            if (persoon == null) continue;

            String naam = tekst(persoon, "naam");
            if (naam.isEmpty()) continue;

            spelers.add(new Speler(naam, tekst(persoon, "foto"), nummer(persoon)));
        }

        // Returns the shared LEEG instance when there are no players and no backdrop.
        if (spelers.isEmpty() && tekst(uit, "backdrop").isEmpty()) return LEEG;

        return new Gezichten(spelers, tekst(uit, "backdrop"));
    }

    /** Het id, of 0 als het ontbreekt of niet positief is. */
    private static long nummer(JSONObject json) {
        if (json.isNull("id")) return 0;
        long id = json.optLong("id", 0);
        return id > 0 ? id : 0;
    }

    private static String tekst(JSONObject json, String sleutel) {
        // A JSON null becomes "" instead of the text "null" that optString would give.
        return json == null || json.isNull(sleutel)
                ? ""
                : json.optString(sleutel, "").trim();
    }

    interface Klaar {
        void gezichten(Gezichten gezichten);
    }
}
