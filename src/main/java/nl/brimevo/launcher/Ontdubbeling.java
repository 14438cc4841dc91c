package nl.brimevo.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Voegt uitvoeringen van dezelfde zender (zelfde bron, zelfde naam zonder kwaliteitsaanduiding) samen tot één
 * regel, en kiest per groep welke uitvoering die regel speelt.
 */
final class Ontdubbeling {

    /** Voorkeursleutel van de schakelaar. */
    static final String SLEUTEL = "zender_ontdubbelen";

    /** Standaard uit. */
    static final boolean STANDAARD = false;

    /** Uitgeschakeld: geen regels, geen groepen. */
    static final Ontdubbeling GEEN = new Ontdubbeling(new ArrayList<>(), new LinkedHashMap<>(),
            new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>(), false);

    /**
     * Only GEEN is built with false; everything van builds has this true, even for an empty list.
     */
    private final boolean aan;

    /** groepsleutel → alle uitvoeringen in die groep. */
    private final Map<String, List<Zender>> groepen;

    /** {@link #uitvoeringsleutel} van een uitvoering → de groepsleutel waarin die zit. */
    private final Map<String, String> waarin;

    /** groepsleutel → de regel die voor de groep getoond wordt. */
    private final Map<String, Zender> regelPerSleutel;

    /** bron + "\n" + groepsnaam → de groepsnaam zonder kwaliteitsaanduidingen. */
    private final Map<String, String> schoneGroepen;

    /** Eén regel per groep, in de volgorde van de lijst. */
    private final List<Zender> regels;

    static boolean aan(Context context) {
        return Voorkeur.aan(context, SLEUTEL, STANDAARD);
    }

    private Ontdubbeling(List<Zender> regels, Map<String, List<Zender>> groepen,
            Map<String, String> waarin, Map<String, Zender> regelPerSleutel,
            Map<String, String> schoneGroepen, boolean aan) {
        this.regels = regels;
        this.groepen = groepen;
        this.waarin = waarin;
        this.regelPerSleutel = regelPerSleutel;
        this.schoneGroepen = schoneGroepen;
        this.aan = aan;
    }

    /** De sleutel van één uitvoering binnen zijn bron. */
    static String uitvoeringsleutel(Zender zender) {
        return zender.bron + "\n" + zender.uitvoering();
    }

    /**
     * Deze zender, maar dan met de groepsnaam zonder kwaliteitsaanduidingen. Uit, onbekend of al gelijk: de zender
     * zoals hij is.
     */
    Zender metGroep(Zender zender) {
        if (!aan || zender == null) return zender;
        String schoon = schoneGroepen.get(zender.bron + "\n" + zender.groep);
        // Hands back the same object when the name is already clean, so nothing is copied.
        if (schoon == null || schoon.equals(zender.groep)) return zender;
        return new Zender(zender.bron, zender.id, zender.naam, schoon,
                zender.logo, zender.adres, zender.soort);
    }

    /**
     * Zoekt de regels achter een lijst.
     *
     * @param beeldmatenPerBron uitvoering → beeldmaat, per bron (zie {@link Beeldmaten}).
     * @param keuzesPerBron     groepsleutel → welke uitvoering iemand koos, per bron (zie {@link Keuzes}).
     */
    static Ontdubbeling van(List<Zender> zenders, Zenders herkenning,
            Map<String, Beeldmaten> beeldmatenPerBron, Map<String, Keuzes> keuzesPerBron) {
        // LinkedHashMap keeps first-seen order, so regels follow the order of the input list.
        Map<String, List<Zender>> groepen = new LinkedHashMap<>();
        Map<String, String> waarin = new LinkedHashMap<>();
        for (Zender zender : zenders) {
            String sleutel = Zenders.groepsleutel(
                    zender.bron, zender.naam, herkenning.profielVan(zender));
            List<Zender> groep = groepen.get(sleutel);
            if (groep == null) {
                groep = new ArrayList<>(2);
                groepen.put(sleutel, groep);
            }
            groep.add(zender);
            // If two entries share a uitvoeringsleutel key, both join their groups, but the later one decides
            // the group this key points to.
            waarin.put(uitvoeringsleutel(zender), sleutel);
        }

        List<Zender> regels = new ArrayList<>(groepen.size());
        Map<String, Zender> regelPerSleutel = new LinkedHashMap<>();
        Map<String, String> schoneGroepen = new LinkedHashMap<>();
        for (Map.Entry<String, List<Zender>> groep : groepen.entrySet()) {
            // Alles in één groep komt uit dezelfde bron en heeft dus dezelfde lijst.
            Zender eerste = groep.getValue().get(0);
            // A source with no sizes or no choices still gets a line: empty sizes and no choice,
            // so the best variant wins.
            Beeldmaten beeldmaten = beeldmatenPerBron.get(eerste.bron);
            Keuzes keuzes = keuzesPerBron.get(eerste.bron);
            // The whole group is ranked and cleaned with the profile of its first member.
            Profiel profiel = herkenning.profielVan(eerste);
            Zender regel = alsRegel(groep.getValue(), beeldmaten != null ? beeldmaten : Beeldmaten.LEEG,
                    keuzes == null ? "" : keuzes.van(groep.getKey()), profiel);
            regels.add(regel);
            regelPerSleutel.put(groep.getKey(), regel);

            for (Zender lid : groep.getValue()) {
                String groepnaam = lid.bron + "\n" + lid.groep;
                // The first member seen per source and group name decides the cleaned name, even
                // if later groups use another profile.
                if (!schoneGroepen.containsKey(groepnaam)) {
                    schoneGroepen.put(groepnaam, Zenders.zonderKwaliteiten(lid.groep, profiel));
                }
            }
        }
        return new Ontdubbeling(regels, groepen, waarin, regelPerSleutel, schoneGroepen, true);
    }

    /**
     * De regel voor een groep: de gekozen uitvoering als die er nog in zit, anders de beste, onder de groepsnaam
     * zonder kwaliteitsaanduidingen.
     */
    private static Zender alsRegel(List<Zender> groep, Beeldmaten beeldmaten, String gekozen, Profiel profiel) {
        Zender eerste = groep.get(0);
        Zender regel = gekozen(groep, gekozen);
        if (regel == null) regel = beste(groep, beeldmaten, profiel);

        String hoofdnaam = Zenders.zonderKwaliteiten(eerste.groep, profiel);
        // Returns the original object when it is both the chosen line and already carries the
        // clean name.
        if (regel == eerste && hoofdnaam.equals(eerste.groep)) return regel;
        // The group name always comes from the first member, even when another variant plays.
        return new Zender(regel.bron, regel.id, regel.naam, hoofdnaam,
                regel.logo, regel.adres, regel.soort);
    }

    /** De gekozen uitvoering, mits die nog in deze groep zit. */
    private static Zender gekozen(List<Zender> groep, String gekozen) {
        // Null or empty means nobody chose, so the best variant decides.
        if (gekozen == null || gekozen.isEmpty()) return null;
        for (Zender groepslid : groep) {
            if (gekozen.equals(groepslid.uitvoering())) return groepslid;
        }
        return null;
    }

    /** De uitvoering met de hoogste {@link #rang}; bij gelijke rang de eerste. */
    static Zender beste(List<Zender> groep, Beeldmaten beeldmaten, Profiel profiel) {
        // The group must not be empty. Groups built in van always hold at least one member.
        Zender beste = groep.get(0);
        long hoogste = rang(beste, beeldmaten, profiel);
        for (int i = 1; i < groep.size(); i++) {
            long rang = rang(groep.get(i), beeldmaten, profiel);
            // Strictly greater, so on a tie the earlier variant in the list keeps the spot.
            if (rang > hoogste) {
                beste = groep.get(i);
                hoogste = rang;
            }
        }
        return beste;
    }

    /**
     * Hoe goed een uitvoering is: eerst de beeldhoogte, en een gemeten beeldmaat gaat voor een geschatte van
     * dezelfde hoogte. Zonder meting telt de kwaliteitsaanduiding in de naam (zie {@link #GESCHAT}).
     */
    private static long rang(Zender kandidaat, Beeldmaten beeldmaten, Profiel profiel) {
        Beeldmaten.Maat maat = beeldmaten.van(kandidaat.uitvoering());
        if (maat == null) {
            // Locale.ROOT keeps the uppercasing independent of the device language, so names like
            // "hd" still match "HD".
            String kwaliteit = Zenders.kwaliteit(kandidaat.naam, profiel).toUpperCase(Locale.ROOT);
            // GESCHAT is read in steps of three: label, height, bonus.
            for (int i = 0; i < GESCHAT.length; i += 3) {
                if (GESCHAT[i].equals(kwaliteit)) {
                    // For example, "FHD" gives 1080 × 10^9. "4K+" gives 1080 × 10^9 + 50 × 1000 =
                    // 1,080,000,050,000.
                    return Long.parseLong(GESCHAT[i + 1]) * HOOGTE
                            + Long.parseLong(GESCHAT[i + 2]) * 1000L;
                }
            }
            // Onbekende aanduiding: laagste rang.
            return 0L;
        }
        // A measured 1080 gives 1,080,001,000,000 plus up to 999,999. That beats any estimate at
        // 1080 (at most +50,000) but stays below any 1081. This holds for a non-negative rang().
        return maat.hoogte * HOOGTE + HOOGTE_REST + maat.rang() % HOOGTE_REST;
    }

    /**
     * One height step is worth 10^9, so everything added within a height must stay below that.
     */
    private static final long HOOGTE = 1_000_000_000L;
    private static final long HOOGTE_REST = 1_000_000L;
    private static final long GEMETEN = 1_000_000L;

    /** Per drie: aanduiding in de naam, geschatte beeldhoogte, en een kleine voorrang binnen die hoogte. */
    private static final String[] GESCHAT = {
            "4K", "2160", "0",
            "2160P", "2160", "0",
            "UHD", "1080", "0",
            "4K+", "1080", "50",
            "8K+", "1080", "25",
            "FHD", "1080", "0",
            "1080P", "1080", "0",
            "RAW", "1080", "25",
            "RAW+", "1080", "25",
            "HD+", "720", "0",
            "HD", "720", "0",
            "720P", "720", "0",
            "SD", "576", "0",
            "576P", "576", "0",
            "480P", "480", "0",
    };

    boolean aan() { return aan; }
    List<Zender> regels() { return regels; }

    /** De regel die voor deze zender getoond wordt, of de zender zelf als die in geen groep zit. */
    Zender regelVoor(Zender zender) {
        if (zender == null) return null;
        // An unknown station gives a null group key. The lookup then finds nothing, and the
        // station itself is returned.
        Zender regel = regelPerSleutel.get(waarin.get(uitvoeringsleutel(zender)));
        return regel != null ? regel : zender;
    }


    /** De groepsleutel van deze zender, of "" als die onbekend is. */
    String groepsleutelVan(Zender zender) {
        if (zender == null) return "";
        String sleutel = waarin.get(uitvoeringsleutel(zender));
        return sleutel != null ? sleutel : "";
    }

    /**
     * For example, 10 stations folded into 7 lines gives 3.
     */
    int samengevallen(int totaal) { return totaal - regels.size(); }

    /** Alle uitvoeringen in de groep van deze zender (ook de zender zelf). */
    List<Zender> uitvoeringen(Zender zender) {
        if (zender == null) return new ArrayList<>();
        // Returns the group's own list, so changes by the caller also change the group. A station
        // outside any group gets a new list holding only itself.
        List<Zender> groep = groepen.get(waarin.get(uitvoeringsleutel(zender)));
        if (groep == null) {
            groep = new ArrayList<>(1);
            groep.add(zender);
        }
        return groep;
    }
}
