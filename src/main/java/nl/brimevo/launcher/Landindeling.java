package nl.brimevo.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Welk land hoort bij welke zender?
 *
 * Het land komt uit het voorvoegsel van de zendernaam, anders uit het eerste woord van
 * de naam. Zenders zonder land krijgen het land dat in hun groep duidelijk overheerst.
 */
final class Landindeling {

    /**
     * The empty instance never runs deelIn, so every lookup gives "" and every count is zero.
     */
    static final Landindeling LEEG = new Landindeling(Collections.emptyList());

    /** Minimaal aantal zenders met een gids-id voordat een stemming meetelt. */
    static final int STEMMEN = 5;

    /** ...en er moet minstens dit aandeel van dezelfde mening zijn. */
    static final double STEMDREMPEL = 0.8;
    /** Aandeel dat het meest voorkomende land binnen een groep moet hebben. */
    static final double MEERDERHEID = 0.95;
    /** Minimaal aantal zenders van dat land binnen de groep. */
    static final int MINSTENS = 5;

    private final List<Zender> zenders;

    private final String[] code;
    private final String[] naamland;
    /**
     * Keyed by object identity, so land(z) only finds the same Zender instance that was passed to
     * over(), not an equal copy.
     */
    private final Map<Zender, String> land = new IdentityHashMap<>();
    /**
     * Insertion order keeps countries in the order they first appear among the channels.
     */
    private final Map<String, Integer> geteld = new LinkedHashMap<>();
    private final Map<String, String> anders = new LinkedHashMap<>();
    private int onbekend;

    private Landindeling(List<Zender> zenders) {
        this.zenders = zenders;
        this.code = new String[zenders.size()];
        this.naamland = new String[zenders.size()];
    }

    static Landindeling over(List<Zender> zenders) {
        Landindeling d = new Landindeling(zenders == null ? Collections.emptyList() : zenders);
        d.deelIn();
        return d;
    }

    /** Ingang: bepaalt per zender het land en telt de landen. */
    private void deelIn() {
        int n = zenders.size();

        // Eerste woord van de naam, voor zenders zonder herkend voorvoegsel.
        String[] opnaam = new String[n];

        // At most one of code[i] and opnaam[i] is non-empty: the first word is only kept when the
        // prefix is not recognised.
        for (int i = 0; i < n; i++) {
            String naam = zenders.get(i).naam;
            String s = Zenders.voorvoegsel(naam);
            boolean herkend = !Landen.wijst(s).isEmpty();
            if (herkend) {
                code[i] = s;
                opnaam[i] = "";
            } else {
                code[i] = "";
                opnaam[i] = Landen.eersteWoord(naam);
            }
        }

        // Must run after code and opnaam are filled and before betekenis is used, because
        // betekenis reads the overrides that stem stores in anders.
        stem(opnaam);

        // Land uit het voorvoegsel, anders uit het eerste woord van de naam.
        for (int i = 0; i < n; i++) {
            String land = betekenis(code[i]);
            if (land.isEmpty() && !opnaam[i].isEmpty()) {
                land = betekenis(opnaam[i]);
                // code[i] takes the first word only when that word gives a country, so verdacht()
                // later groups by the code that actually decided.
                if (!land.isEmpty()) code[i] = opnaam[i];
            }
            naamland[i] = land;
        }

        // Only countries taken from names vote here, so a country inherited from a group never
        // feeds back into another group's majority.
        Map<String, String> groepland = meerderheid();

        for (int i = 0; i < n; i++) {
            Zender z = zenders.get(i);
            // groepland has no entry for channels without a group or for groups without a clear
            // majority, so null ends up as onbekend.
            String land = naamland[i].isEmpty() ? groepland.get(z.groep) : naamland[i];
            if (land == null || land.isEmpty()) {
                onbekend++;
                continue;
            }
            this.land.put(z, land);
            Integer bestaand = geteld.get(land);
            geteld.put(land, (bestaand == null ? 0 : bestaand) + 1);
        }
    }

    /**
     * Telt per dubbelzinnig voorvoegsel of woord hoe vaak de gids-id de andere betekenis
     * noemt. Zijn genoeg zenders het daarover eens, dan geldt voortaan die andere betekenis.
     */
    private void stem(String[] opnaam) {
        Map<String, int[]> stemgroep = new HashMap<>();   // mening -> [zenders met gids-id, waarvan eens]
        for (int i = 0; i < zenders.size(); i++) {
            // A recognised prefix is checked before the first word.
            String dubbelzinnig = Landen.isDubbelzinnig(code[i]) ? code[i]
                    : Landen.isDubbelzinnig(opnaam[i]) ? opnaam[i] : "";
            if (dubbelzinnig.isEmpty()) continue;
            String gidsland = Landen.vanGidsId(zenders.get(i).id);
            if (gidsland.isEmpty()) continue;
            int[] telling = stemgroep.get(dubbelzinnig);
            if (telling == null) { telling = new int[2]; stemgroep.put(dubbelzinnig, telling); }
            telling[0]++;
            if (gidsland.equals(Landen.andersDan(dubbelzinnig))) telling[1]++;
        }
        for (Map.Entry<String, int[]> s : stemgroep.entrySet()) {
            int[] telling = s.getValue();
            // With 5 channels that have a guide id, 4 must name the other country (5 * 0.8 = 4.0).
            // With 10, 8 must.
            if (telling[0] >= STEMMEN && telling[1] >= telling[0] * STEMDREMPEL) {
                anders.put(s.getKey(), Landen.andersDan(s.getKey()));
            }
        }
    }

    /** Het land bij een voorvoegsel of woord, met voorrang voor de betekenis uit de stemming. */
    private String betekenis(String woord) {
        if (woord == null || woord.isEmpty()) return "";
        String beter = anders.get(woord);
        return beter != null ? beter : Landen.wijst(woord);
    }

    /**
     * Per groep het land dat er duidelijk genoeg overheerst om te gelden voor de zenders
     * van die groep zonder land uit de naam.
     */
    private Map<String, String> meerderheid() {
        Map<String, Map<String, Integer>> groep = new HashMap<>();
        for (int i = 0; i < zenders.size(); i++) {
            String parent = zenders.get(i).groep;
            // Channels without a country from the name, or without a group, do not count towards
            // som.
            if (naamland[i].isEmpty() || parent == null || parent.isEmpty()) continue;
            Map<String, Integer> t = groep.get(parent);
            if (t == null) { t = new HashMap<>(); groep.put(parent, t); }
            Integer v = t.get(naamland[i]);
            t.put(naamland[i], (v == null ? 0 : v) + 1);
        }
        Map<String, String> uit = new HashMap<>();
        for (Map.Entry<String, Map<String, Integer>> s : groep.entrySet()) {
            String best = ""; int bestv = 0, som = 0;
            for (Map.Entry<String, Integer> t : s.getValue().entrySet()) {
                som += t.getValue();
                if (t.getValue() > bestv) { bestv = t.getValue(); best = t.getKey(); }
            }
            // In a group of 20 channels with a country from the name, the top country needs at
            // least 19. Five out of five also passes.
            if (bestv >= MINSTENS && bestv >= som * MEERDERHEID) uit.put(s.getKey(), best);
        }
        return uit;
    }

    String land(Zender z) {
        String p = land.get(z);
        return p == null ? "" : p;
    }

    /** Wil deze zender gezien worden? {@code null} of leeg = geen filter. */
    boolean toont(Zender z, Set<String> kies) {
        if (kies == null || kies.isEmpty()) return true;
        String p = land(z);
        // Channels without a country match the filter entry "onbekend".
        return kies.contains(p.isEmpty() ? "onbekend" : p);
    }

    List<Landen.Telling> telling(Set<String> aanGevinkt) {
        List<Landen.Telling> r = Landen.opGrootte(geteld);
        if (aanGevinkt != null) {
            for (String p : aanGevinkt) {
                // A chosen country with no channels still appears, with count 0. The "onbekend"
                // entry is always added last.
                if (!geteld.containsKey(p) && !"onbekend".equals(p)) r.add(new Landen.Telling(p, 0));
            }
        }
        if (onbekend > 0 || (aanGevinkt != null && aanGevinkt.contains("onbekend"))) {
            r.add(new Landen.Telling("onbekend", onbekend));
        }
        return r;
    }

    int onbekend() { return onbekend; }

    /** Voorvoegsels die volgens de stemming een andere betekenis hebben. */
    Map<String, String> anders() { return Collections.unmodifiableMap(anders); }

    /** Een code waarvan de gids-id's meestal een ander land noemen dan de naam. */
    static final class Verdacht {
        final String code;        // zoals in de naam
        final String land;        // land volgens de naam
        final int    ids;         // id-vermeldingen over deze code
        final int    eens;        // hoeveel van de id's hetzelfde land noemden
        final List<Landen.Telling> zeggen;  // hoogstens drie andere landen volgens de id's

        Verdacht(String code, String land, int ids, int eens, List<Landen.Telling> zeggen) {
            this.code = code; this.land = land;
            this.ids = ids; this.eens = eens; this.zeggen = zeggen;
        }
    }

    /** Codes waarbij minder dan de helft van de gids-id's het eens is met het land uit de naam. */
    List<Verdacht> verdacht() {
        Map<String, int[]> per = new LinkedHashMap<>();
        Map<String, Map<String, Integer>> zegt = new HashMap<>();
        Map<String, String> naam = new HashMap<>();
        for (int i = 0; i < zenders.size(); i++) {
            if (naamland[i].isEmpty()) continue;               // de naam gaf geen land
            // Regions in STREKEN are skipped, because there is no single country to compare the id
            // against.
            if (Landen.STREKEN.contains(naamland[i])) continue; // geen land te noemen
            String gidsland = Landen.vanGidsId(zenders.get(i).id);
            if (gidsland.isEmpty()) continue;                  // het id zelf zegt niets
            int[] t = per.get(code[i]);
            // The country shown is the one from the first channel that has this code. Code is
            // never empty here, because naamland is only set together with a code.
            if (t == null) { t = new int[2]; per.put(code[i], t); zegt.put(code[i], new LinkedHashMap<>()); naam.put(code[i], naamland[i]); }
            t[0]++;
            if (gidsland.equals(naamland[i])) t[1]++;
            else {
                Map<String, Integer> z = zegt.get(code[i]);
                Integer v = z.get(gidsland); z.put(gidsland, (v == null ? 0 : v) + 1);
            }
        }
        List<Verdacht> uit = new ArrayList<>();
        for (Map.Entry<String, int[]> s : per.entrySet()) {
            int[] t = s.getValue();
            // With 6 ids, 3 agreeing is skipped (3 * 2 >= 6) and 2 agreeing is reported.
            if (t[0] < STEMMEN || t[1] * 2 >= t[0]) continue;   // te weinig, of min of meer eens
            List<Landen.Telling> z = Landen.opGrootte(zegt.get(s.getKey()));
            uit.add(new Verdacht(s.getKey(), naam.get(s.getKey()), t[0], t[1],
                    z.size() > 3 ? new ArrayList<>(z.subList(0, 3)) : z));
        }
        return uit;
    }
}
