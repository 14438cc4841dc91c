package nl.brimevo.launcher;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Eén regel in het instellingenpaneel — zuiver data, zonder {@code android.*} en zonder widgets.
 * Wat een regel doet gaat via {@link #doen} of via {@link Keuzewerk}.
 */
public class Instelregel {

    public static final int KOP = 0;
    public static final int KEUZE = 1;
    public static final int ACTIE = 2;
    public static final int INFO = 3;
    public static final int VINKJES = 4; // meerkeuze met vinkjes

    public final int soort;
    public final String naam;
    /** De sleutel waaronder deze instelling bewaard wordt, of leeg. */
    public final String sleutel;
    /** Kies-opties. */
    public final Object[] standen;
    /** Leesbare namen bij {@link #standen}. */
    public final String[] labels;
    /**
     * Never null; metId turns null into "".
     */
    public String id = "";
    /**
     * Indexed by gekozen like standen; when set, rechts shows it in preference to labels.
     */
    public String[] waardes; // getoonde waardes, parallel aan standen
    public boolean leegIsNiets;
    public final String waarde; // de waarde op een info-regel
    public final Runnable doen; // wat een actie- of info-regel doet, of null
    public Keuzewerk zelf; // eigen afhandeling van een keuze, of null
    public final boolean bevestigen; // keuze gaat via bevestigen in plaats van stappen
    /**
     * Insertion order follows standen, and each stand appears at most once.
     */
    public final Set<String> aangevinkt = new LinkedHashSet<String>(); // meerkeuze: de aangevinkte standen

    public int gekozen; // index van de gekozen stand

    /** Sectiekop. */
    public static Instelregel kop(String naam) {
        return new Instelregel(KOP, naam, null, null, null, null, null, false);
    }

    /** Keuze-regel waarin met stappen door de standen gebladerd wordt. */
    public static Instelregel keuze(String naam, String sleutel, Object[] standen, String[] labels,
                                    Object huidige) {
        return keuze(naam, sleutel, standen, labels, huidige, false);
    }

    /** Meerkeuze-regel: standen worden aan/uit-gevinkt, vooraf volgens {@code waarde}. */
    public static Instelregel vinkjes(String naam, String sleutel, Object[] standen,
                                      String[] labels, Collection<String> waarde) {
        // Passing bevestigen true means stap never moves a checkbox row.
        Instelregel regel = new Instelregel(VINKJES, naam, sleutel, standen, labels, null, null, true);
        if (waarde != null) {
            for (Object st : standen) {
                // Compared as text, so a stand 3 matches a stored "3". standen must be non-null
                // when waarde is given.
                if (waarde.contains(String.valueOf(st))) regel.aangevinkt.add(String.valueOf(st));
            }
        }
        return regel;
    }

    public Instelregel metId(String _id) {
        // Keeps id non-null for callers that compare it.
        id = _id == null ? "" : _id;
        return this;
    }

    public boolean aanTeWijzen() {
        return soort != KOP;
    }

    /** Wat rechts van de naam staat: een info-waarde, of de waarde of het label van de gekozen stand. */
    public String rechts() {
        if (soort == INFO) return waarde;
        // The length checks let waardes or labels be shorter than standen; rechts then returns ""
        // instead of throwing.
        if (soort == KEUZE && waardes != null && gekozen < waardes.length) {
            return waardes[gekozen];
        }
        if (soort == KEUZE && labels != null && gekozen < labels.length) return labels[gekozen];
        return "";
    }

    /** De gekozen stand zelf. */
    public Object stand() {
        // null when there are no standen or gekozen lies outside them.
        return standen != null && gekozen < standen.length ? standen[gekozen] : null;
    }

    public Instelregel leegIsNiets() {
        leegIsNiets = true;
        return this;
    }

    public Instelregel metWaardes(String[] w) {
        waardes = w;
        return this;
    }

    public Instelregel pastZelfToe(Keuzewerk k) {
        zelf = k;
        return this;
    }

    /** Stap naar de vorige ({@code richting} &lt; 0) of volgende ({@code richting} &gt; 0) stand,
     *  rondom. Alleen voor een keuze zonder bevestigen met minstens twee standen. */
    public boolean stap(int richting) {
        if (soort != KEUZE || bevestigen || standen == null || standen.length < 2) return false;
        // Adding the length before the modulo keeps the index non-negative: gekozen 0, richting
        // -1, 3 standen gives (0 - 1 + 3) % 3 = 2. This holds for richting down to minus the
        // length.
        gekozen = (gekozen + richting + standen.length) % standen.length;
        return true;
    }

    private Instelregel(int soort, String naam, String sleutel, Object[] standen, String[] labels,
                        String waarde, Runnable doen, boolean bevestigen) {
        this.soort = soort;
        this.naam = naam;
        // sleutel and waarde are never null, so they can be used without checks.
        this.sleutel = sleutel == null ? "" : sleutel;
        this.standen = standen;
        this.labels = labels;
        this.waarde = waarde == null ? "" : waarde;
        this.doen = doen;
        this.bevestigen = bevestigen;
    }

    private static Instelregel keuze(String naam, String sleutel, Object[] standen, String[] labels,
                                     Object huidige, boolean bevestigen) {
        Instelregel r = new Instelregel(KEUZE, naam, sleutel, standen, labels, null, null,
                bevestigen);
        // vergelijk als tekst, zodat de bewaarde waarde ook bij een ander type zijn stand vindt
        r.gekozen = 0;
        // standen must be non-null without null entries. Without a match, including a null huidige
        // that compares as "null", the first stand is chosen.
        for (int i = 0; i < standen.length; i++) {
            // The first matching stand wins when texts repeat.
            if (standen[i].toString().equals(String.valueOf(huidige))) {
                r.gekozen = i;
                break;
            }
        }
        return r;
    }

    /** Keuze-regel die via bevestigen gekozen wordt. */
    public static Instelregel lijst(String naam, String sleutel, Object[] standen, String[] labels,
                                    Object huidige) {
        return keuze(naam, sleutel, standen, labels, huidige, true);
    }

    public static Instelregel actie(String naam, Runnable doen) {
        return new Instelregel(ACTIE, naam, null, null, null, null, doen, false);
    }

    public static Instelregel info(String naam, String waarde) {
        return new Instelregel(INFO, naam, null, null, null, waarde, null, false);
    }

    /** Info-regel die bij een klik {@code doen} draait. */
    public static Instelregel infoActie(String naam, String waarde, Runnable doen) {
        return new Instelregel(INFO, naam, null, null, null, waarde, doen, false);
    }

    /** Eigen afhandeling van een gekozen stand. */
    public interface Keuzewerk {
        void gekozen(Object stand);
    }
}
