package nl.brimevo.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Een serie als tegel, met haar afleveringen per seizoen. Elke aflevering is als {@link Zender}
 * af te spelen.
 */
public final class Serie implements Tegel {

    public final String sleutel;
    public final String naam;
    public final String groep;
    public String cover;

    public String bron = "";
    /** Reeks-adressen waarvan de seizoenen op te halen zijn. */
    public final List<String> reeksen = new ArrayList<>();
    public List<Kenmerken.Merkje> merkjes = new ArrayList<>();

    /** Seizoen naar afleveringen, elk seizoen op nummer gesorteerd. */
    public final Map<Integer, List<Aflevering>> seizoenen = new TreeMap<>();
    public boolean opgehaald;
    public boolean opDeLijst;
    public boolean nieuw;

    public long laag;
    public long rij;
    public Filminfo info;

    /**
     * Null arguments become empty strings, so the getters never return null.
     */
    Serie(String sleutel, String naam, String groep, String cover) {
        this.sleutel = sleutel != null ? sleutel : "";
        this.naam = naam != null ? naam : "";
        this.groep = groep != null ? groep : "";
        this.cover = cover != null ? cover : "";
    }

    @Override
    public String naam() {
        return naam;
    }

    @Override
    public String onder(Context ctx) {
        return naam;
    }

    @Override
    public String cover() {
        return cover;
    }

    @Override
    public String groep() {
        return groep;
    }

    @Override
    public boolean nieuw() {
        return nieuw;
    }

    /** Binnen als er geen reeksen op te halen zijn, of als ze al opgehaald zijn. */
    public boolean helemaalBinnen() {
        return reeksen.isEmpty() || opgehaald;
    }

    /** Aantal afleveringen over alle seizoenen. */
    public int afleveringen() {
        int n = 0;
        for (List<Aflevering> s : seizoenen.values()) {
            n += s.size();
        }
        return n;
    }

    public Aflevering aflevering(int seizoen, int aflevering) {
        List<Aflevering> reeks = seizoenen.get(seizoen);
        if (reeks == null) {
            return null;
        }
        for (Aflevering a : reeks) {
            if (a.nummer == aflevering) {
                return a;
            }
        }
        return null;
    }

    /** De aflevering die er na deze komt, over seizoensgrenzen heen — of {@code null} bij het laatste. */
    public Aflevering volgende(Aflevering a) {
        return stap(a, 1);
    }

    public Aflevering vorige(Aflevering a) {
        return stap(a, -1);
    }

    private Aflevering stap(Aflevering a, int richting) {
        if (a == null) {
            return null;
        }
        List<Aflevering> reeks = seizoenen.get(a.seizoen);
        if (reeks == null) {
            return null;
        }
        // indexOf compares by identity, as Aflevering has no equals, so an equal episode from
        // another fetch is not found this way.
        int i = reeks.indexOf(a);
        if (i < 0) {
            // Fall back to the stored episode with the same season and number, so a copy still
            // finds its place.
            Aflevering oud = aflevering(a.seizoen, a.nummer);
            i = oud != null ? reeks.indexOf(oud) : -1;
        }
        if (i < 0) {
            return null;
        }
        if (i + richting >= 0 && i + richting < reeks.size()) {
            return reeks.get(i + richting);
        }
        // Over de grens: naar het eerste seizoen in die richting dat afleveringen heeft (seizoen 0 niet).
        if (a.seizoen <= 0) {
            return null;
        }
        // The copy gives higherKey and lowerKey, since the field is only typed as Map; it is
        // rebuilt on every boundary step.
        TreeMap<Integer, List<Aflevering>> gesorteerd = new TreeMap<>(seizoenen);
        Integer s = a.seizoen;
        while (true) {
            s = richting > 0 ? gesorteerd.higherKey(s) : gesorteerd.lowerKey(s);
            // Walking down stops before season 0, so specials are never reached from a regular
            // season.
            if (s == null || s <= 0) {
                return null;
            }
            List<Aflevering> r = gesorteerd.get(s);
            // Empty seasons are skipped; forward lands on the first episode, backward on the last.
            if (r != null && !r.isEmpty()) {
                return richting > 0 ? r.get(0) : r.get(r.size() - 1);
            }
        }
    }

    public boolean meerSeizoenen() {
        return seizoenen.size() > 1;
    }

    /** De aflevering als {@link Zender}, met naam en cover van de serie. */
    public Zender alsZender(String bron, Aflevering a, Film.Uitvoering u) {
        return new Zender(bron, sleutel(a), naam, u.groep, cover, u.adres, "serie");
    }

    public String sleutel(Aflevering a) {
        // Example: key "abc" with season 1, episode 3 gives "abc S01 E03".
        return sleutel + " " + aanduiding(a);
    }

    public static String aanduiding(Aflevering a) {
        // Season 2, episode 5 gives "S02 E05"; season 0, episode 7 gives "7". Values above 99 take
        // more digits.
        return a.seizoen > 0
                ? String.format(Locale.ROOT, "S%02d E%02d", a.seizoen, a.nummer)
                : String.valueOf(a.nummer);
    }

    @Override
    public List<Kenmerken.Merkje> merkjes() {
        return merkjes;
    }

    /** Eén aflevering: uit welk seizoen, welk nummer, en de uitvoeringen. */
    public static final class Aflevering {

        public final int seizoen;
        public final int nummer;
        public final List<Film.Uitvoering> uitvoeringen = new ArrayList<>();

        Aflevering(int seizoen, int nummer) {
            this.seizoen = seizoen;
            this.nummer = nummer;
        }

        /** De eerste uitvoering, of een lege als er geen is. */
        public Film.Uitvoering eerste() {
            return uitvoeringen.isEmpty() ? new Film.Uitvoering("", "", "") : uitvoeringen.get(0);
        }
    }
}
