package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * De gekoppelde afspeellijsten, en welke daarvan volgens de keuze van de
 * kijker kijkbaar zijn: één bron of allemaal samen.
 */
public class Zenders {

    /** De keuze-optie die alle gekoppelde lijsten samen kijkbaar zet. */
    public static final String ALLE = "alle";

    /** Hoeveel tekens een naam{@code voorvoegsel} zonder meer mag zijn. */
    private static final int VENSTER = 6;

    /**
     * Hoeveel tekens een voorvoegsel mag zijn als het een bekend land is.
     * Ruimer dan {@link #VENSTER}, want landen hebben vaak lange namen.
     */
    private static final int VENSTER_LANDWOORD = 12;

    /** De voorkeur waarin de gekozen bron staat. */
    public static final String KEUZE = "zenderbron";

    /** De scheiders tussen een voorvoegsel en de rest van de naam. */
    static final String[] SCHEIDERS = {":", "|", ";"};

    /** Een voorvoegsel mag omlijst zijn; dit openingsteken begint er een. */
    static final String[] OMLIJSTING_OPEN = {"|", "[", "("};

    /** Het sluitteken bij wat in {@link #OMLIJSTING_OPEN} op dezelfde index staat. */
    static final String[] OMLIJSTING_DICHT = {"|", "]", ")"};

    /** Hoe lang de inhoud van een omlijsting vooraan hooguit mag zijn. */
    private static final int VENSTER_OMLIJST = 12;

    /** De voorvoegsels van de bestandsnamen die per bron bewaard worden. */
    private static final String[] PER_BRON = {
            "zenders-", "gids-", "telling-", "abonnement-", "beeldmaten-", "luidheid-",
            "uitwijken-", "keuzes-", "titelkeuring-", "zenderkeuring-",
            "archief-", "films-", "series-",
            "bekend-films-", "bekend-series-"
    };

    /** Twee of meer opeenvolgende spaties; een enkele is gewoon. */
    private static final Pattern SPATIES = Pattern.compile("[ \\t\\u00A0]{2,}");

    /** Een beeldsnelheid als 60FPS of 50HZ. */
    private static final Pattern BEELDSNELHEID = Pattern.compile("^\\d{2,3}(FPS|HZ)$", Pattern.CASE_INSENSITIVE);

    /** De kwaliteitsaanduidingen die aan het eind van een zendernaam kunnen staan. */
    private static final Set<String> KWALITEITEN = new LinkedHashSet<>(Arrays.asList(
            "UHD", "FHD", "HD", "SD", "4K", "RAW", "8K", "8K+", "4K+", "HD+"));

    /** Tekens die op een hoofdletter lijken: kleine hoofdletters, Cyrillisch en Grieks. */
    static final String[] LEESVORM_VAN = {"\u1d00", "\u0299", "\u1d04", "\u1d05", "\u1d07", "\ua730", "\u0262",
            "\u029c", "\u026a", "\u1d0a", "\u1d0b", "\u029f", "\u1d0d", "\u0274", "\u1d0f", "\u1d18", "\ua7af",
            "\u0280", "\u01a6", "\ua731", "\u1d1b", "\u1d1c", "\u1d20", "\u1d21", "\u028f", "\u1d22", "\u0410",
            "\u0412", "\u0415", "\u041a", "\u041c", "\u041d", "\u041e", "\u0420", "\u0421", "\u0422", "\u0425",
            "\u0423", "\u0430", "\u0432", "\u0435", "\u043a", "\u043c", "\u043d", "\u043e", "\u0440", "\u0441",
            "\u0442", "\u0445", "\u0443", "\u0391", "\u0392", "\u0395", "\u0396", "\u0397", "\u0399", "\u039a",
            "\u039c", "\u039d", "\u039f", "\u03a1", "\u03a4", "\u03a5", "\u03a7"};

    /** De Latijnse letter bij wat in {@link #LEESVORM_VAN} op dezelfde index staat. */
    static final String[] LEESVORM_NAAR = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "R", "S", "T", "U", "V", "W", "Y", "Z", "A", "B", "E", "K", "M", "H", "O", "P", "C", "T",
            "X", "Y", "A", "B", "E", "K", "M", "H", "O", "P", "C", "T", "X", "Y", "A", "B", "E", "Z", "H", "I", "K",
            "M", "N", "O", "P", "T", "Y", "X"};

    private static final Map<Character, Character> LEESVORM = new HashMap<>();

    static {
        // LEESVORM_VAN and LEESVORM_NAAR must have equal length and matching order. A longer
        // LEESVORM_VAN throws during class initialisation. If a character appears twice, the later
        // pair wins.
        for (int i = 0; i < LEESVORM_VAN.length; i++) {
            LEESVORM.put(LEESVORM_VAN[i].charAt(0), LEESVORM_NAAR[i].charAt(0));
        }
    }

    /** Aandeel van de zenders in een groep dat hetzelfde voorvoegsel moet dragen. */
    private static final double DREMPEL = 0.95;

    /** Hoe vaak een kwaliteit of markering hooguit van een naam gehaald wordt. */
    private static final int RONDEN = 4;

    /** Het bestand met de gekoppelde bronnen. */
    static final String BESTAND = "zenderbronnen.json";

    /** Alle gekoppelde bronnen. */
    private final List<Afspeellijst> bronnen = new ArrayList<>();

    /** Het profiel per bron-id. */
    private final Map<String, Profiel> profielen = new LinkedHashMap<>();

    /** De bronnen die de demo zijn. */
    private final Set<String> demoIds = new LinkedHashSet<>();

    /** De bronnen die als afgeschermd zijn opgeslagen. */
    private final Set<String> afgeschermdeIds = new LinkedHashSet<>();

    /** Of het dashboard gekoppeld is — zie {@link #voegDeDemoToe()}. */
    private boolean gekoppeld;

    /** De keuze zoals die bij {@link #leesKeuze()} gelezen werd. */
    private volatile String keuze = "";

    /**
     * Aantallen films, series, nieuwe films en nieuwe series, of
     * {@code null} zolang er nog niet geteld is.
     */
    private volatile int[] getallen;

    private final Context context;

    /** {@link #BESTAND} zoals deze lijst het las. */
    final String gelezen;

    public Zenders(Context context) {
        this.context = context.getApplicationContext();
        gelezen = tekst(context);
        // Order matters. The file is read first so that the demo is appended after the user's own
        // sources. Clean-up runs last so that the "demo" id is in the keep set.
        lees();
        voegDeDemoToe();
        leesKeuze();
        ruimOudeBronnenOp();
    }

    /** Voegt de ingebouwde demobron toe, als {@link Demobron#ingebouwd} dat toelaat. */
    private void voegDeDemoToe() {
        gekoppeld = new Dashboard(context).gekoppeld();

        String demo = Demobron.adres(context);
        if (!Demobron.ingebouwd(gekoppeld, Demobron.weggehaald(context), demo)) {
            return;
        }
        int vers = Voorkeur.getal(context, "ververs_uren", Voorkeur.VERVERS_UREN_STANDAARD);
        // The demo always gets the fixed id "demo" and the empty profile.
        bronnen.add(new M3uBron(context, "demo", context.getString(R.string.demo_naam), demo, vers, Profiel.LEEG));
        profielen.put("demo", Profiel.LEEG);
        demoIds.add("demo");
    }

    /** Staat er behalve de demo ook een eigen bron? */
    public boolean heeftEigenBron() {
        for (Afspeellijst bron : bronnen) {
            if (!demoIds.contains(bron.id())) return true;
        }
        return false;
    }

    /** Is deze bron de demo? */
    public boolean isDemo(String bronId) {
        return demoIds.contains(bronId);
    }

    /** Staat er überhaupt een demo onder de bronnen? */
    public boolean heeftDemo() {
        return !demoIds.isEmpty();
    }

    /** Is deze bron afgeschermd? */
    boolean isAfgeschermd(String bronId) {
        return afgeschermdeIds.contains(bronId);
    }

    /** Een kopie van de bron-ids van de demo. */
    Set<String> demoIds() {
        return new LinkedHashSet<>(demoIds);
    }

    /** Was het dashboard gekoppeld bij het lezen? */
    public boolean gekoppeld() {
        return gekoppeld;
    }

    /** De tekst van {@link #BESTAND}, of een lege tekst zonder bestand. */
    static String tekst(Context context) {
        try {
            return new String(java.nio.file.Files.readAllBytes(new File(Opslag.dir(context), BESTAND).toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** Staat er in het bestand een bron die niet de demo is? */
    static boolean eigenBronIngesteld(Context context) {
        return ingesteld(context, false);
    }

    /** Staat er in het bestand een bron die de demo is? */
    static boolean demoIngesteld(Context context) {
        return ingesteld(context, true);
    }

    /** Staat in het bestand een bron waarvan het demo-zijn gelijk is aan {@code zoekDemo}? */
    private static boolean ingesteld(Context context, boolean zoekDemo) {
        File bestand = new File(Opslag.dir(context), BESTAND);
        if (!bestand.exists()) return false;

        try (FileInputStream fis = new FileInputStream(bestand)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            while ((n = fis.read(tmp)) > 0) bos.write(tmp, 0, n);

            JSONArray bronnen = new JSONArray(bos.toString("UTF-8"));
            for (int i = 0; i < bronnen.length(); i++) {
                JSONObject obj = bronnen.optJSONObject(i);
                String url = obj == null ? "" : obj.optString("url", "");
                // Entries without a url count neither as the demo nor as a user's own source.
                if (!url.isEmpty() && Demobron.isDemo(context, url) == zoekDemo) return true;
            }
        } catch (Exception e) {
            Log.w("player", BESTAND + " onleesbaar (" + e.getClass().getSimpleName() + ")");
        }
        return false;
    }

    /** Verwijdert bewaarde bestanden van bronnen die niet meer gekoppeld zijn. */
    private void ruimOudeBronnenOp() {
        // With no sources at all, the keep set would be empty and every per-source file would be
        // deleted, for example after an unreadable sources file.
        if (bronnen.isEmpty()) return;
        Set<String> bewaar = new LinkedHashSet<>();
        for (Afspeellijst afspeellijst : bronnen) bewaar.add(afspeellijst.id());
        ruimBronnenOp(context, bewaar);
    }

    /** Verwijdert de bestanden van bronnen buiten {@code bewaar}; geeft terug hoeveel. */
    static int ruimBronnenOp(Context context, Set<String> bewaar) {
        File map = Opslag.dir(context);
        File[] bestanden = map == null ? null : map.listFiles();
        if (bestanden == null) return 0;

        int weg = 0;
        long vrij = 0;
        for (File bestand : bestanden) {
            String id = bronIdUit(bestand.getName());
            if (id.isEmpty() || bewaar.contains(id)) continue;

            // The size is read before deleting, because it can no longer be read afterwards.
            long grootte = bestand.length();
            if (bestand.delete()) {
                weg++;
                vrij += grootte;
            }
        }
        if (weg > 0) {
            // Integer division, so the kB figure is rounded down.
            Log.i("player", "zenders: " + weg + " bestanden van bronnen opgeruimd, " + (vrij / 1024) + " kB");
        }
        return weg;
    }

    /**
     * De bron-id waar een bewaarde bestandsnaam bij hoort, of leeg bij
     * een bestand dat niet per bron bewaard wordt.
     */
    private static String bronIdUit(String naam) {
        for (String voorvoegsel : PER_BRON) {
            if (!naam.startsWith(voorvoegsel)) continue;

            int punt = naam.lastIndexOf('.');
            // Skips names with no dot, or with an empty id such as "gids-.json". The last dot is
            // used, so "zenders-a.b.json" belongs to id "a.b".
            if (punt <= voorvoegsel.length()) continue;

            return naam.substring(voorvoegsel.length(), punt);
        }
        return "";
    }

    /** Is er een gekoppelde bron? */
    public boolean heeftBronnen() {
        return !bronnen.isEmpty();
    }

    public void leesKeuze() {
        keuze = Voorkeur.tekst(context, KEUZE, "");
    }

    /** Is de opgeslagen keuze sinds {@link #leesKeuze()} veranderd? */
    public boolean keuzeVeranderd() {
        // Compares the stored choice with the snapshot taken by leesKeuze, without updating that
        // snapshot.
        return !Voorkeur.tekst(context, KEUZE, "").equals(keuze);
    }

    /** De huidige keuze: een bron-id of {@link #ALLE}. */
    public String keuze() {
        List<Afspeellijst> nu = bronnen();
        // Reports ALLE whenever the viewable list covers every source. This includes a single
        // source, or a choice that names an unknown id.
        if (nu.size() == bronnen.size()) return ALLE;

        // This line is reached only when bronnen has at least two entries and nu has exactly one.
        return nu.get(0).id();
    }

    /** De waarden uit {@code perId} voor de gegeven ids, in hun volgorde; onbekende ids vallen weg. */
    static <T> List<T> vanDeKeuze(Map<String, T> perId, List<String> ids) {
        List<T> gekozen = new ArrayList<>();
        for (String id : ids) {
            T waarde = perId.get(id);
            if (waarde != null) gekozen.add(waarde);
        }
        return gekozen;
    }

    /** De bronnen die volgens de keuze kijkbaar zijn. */
    public List<Afspeellijst> bronnen() {
        // The volatile field is read once, so all the checks below see the same choice.
        String gekozen = keuze;
        // Returns the live list, not a copy.
        if (ALLE.equals(gekozen)) return bronnen;
        if (gekozen.isEmpty()) {
            // Zonder keuze alleen de eerste bron
            return bronnen.size() < 2 ? bronnen : bronnen.subList(0, 1);
        }

        // Een onbekende bron-id valt terug op alle bronnen
        for (Afspeellijst bron : bronnen) {
            if (bron.id().equals(gekozen)) {
                List<Afspeellijst> een = new ArrayList<>(1);
                een.add(bron);
                return een;
            }
        }
        return bronnen;
    }

    /** Alle gekoppelde bronnen, ongeacht de keuze. */
    public List<Afspeellijst> alleBronnen() {
        return bronnen;
    }

    /**
     * Naar welke bron teruggevallen kan worden vanuit {@code keuze}: de
     * eerder actieve als die bruikbaar is, anders de eerste andere bron.
     * Leeg bij {@link #ALLE} of minder dan twee bronnen.
     */
    static String terugvalDoel(List<String> bronIds, String keuze, String actieve) {
        if (ALLE.equals(keuze) || bronIds == null || bronIds.size() < 2) return "";

        // The previously active choice is preferred when it differs from keuze and is either ALLE
        // or a known id. Otherwise the first other id is used. For example, with ids [a, b, c],
        // keuze b and actieve "", the result is a.
        if (actieve != null && !actieve.isEmpty() && !actieve.equals(keuze)
                && (ALLE.equals(actieve) || bronIds.contains(actieve))) {
            return actieve;
        }
        for (String bronId : bronIds) {
            if (!bronId.equals(keuze)) return bronId;
        }
        return "";
    }

    /** {@link #terugvalDoel(List, String, String)} voor de gekoppelde lijsten. */
    public String terugvalDoel(String keuze, String actieve) {
        List<String> ids = new ArrayList<>(bronnen.size());
        for (Afspeellijst bron : bronnen) ids.add(bron.id());
        return terugvalDoel(ids, keuze, actieve);
    }

    /**
     * Als {@link #terugvalDoel(List, String, String)}, maar alleen naar een
     * bron in {@code geldig}.
     */
    static String terugvalDoelBijVerlopen(List<String> bronIds, Set<String> geldig, String keuze, String actieve) {
        if (ALLE.equals(keuze) || bronIds == null || bronIds.size() < 2 || geldig == null) return "";

        // Unlike terugvalDoel, ALLE is never returned here, because actieve must be one of bronIds
        // and also valid.
        if (actieve != null && !actieve.equals(keuze) && bronIds.contains(actieve) && geldig.contains(actieve)) {
            return actieve;
        }
        for (String bronId : bronIds) {
            if (!bronId.equals(keuze) && geldig.contains(bronId)) return bronId;
        }
        return "";
    }

    /** Is er een andere bron dan {@code keuze} die niet in {@code verlopen} staat? */
    static boolean kanTerugvallenBijVerlopen(List<String> bronIds, Set<String> verlopen, String keuze) {
        if (ALLE.equals(keuze) || bronIds == null || bronIds.size() < 2) return false;

        for (String bronId : bronIds) {
            // A null verlopen counts as nothing expired.
            if (!bronId.equals(keuze) && (verlopen == null || !verlopen.contains(bronId))) return true;
        }
        return false;
    }

    /** De ids van alle gekoppelde bronnen. */
    public List<String> bronIds() {
        List<String> ids = new ArrayList<>(bronnen.size());
        for (Afspeellijst bron : bronnen) ids.add(bron.id());
        return ids;
    }

    /** De ids van de kijkbare bronnen die films of series leveren. */
    public List<String> vodBronnen() {
        List<String> ids = new ArrayList<>();
        for (Afspeellijst bron : bronnen()) {
            if (bron.levertVod()) ids.add(bron.id());
        }
        return ids;
    }

    public Catalogus catalogus() {
        return Catalogus.van(context);
    }

    /** Levert een van de kijkbare bronnen films of series? */
    public boolean levertVod() {
        for (Afspeellijst bron : bronnen()) {
            if (bron.levertVod()) return true;
        }
        return false;
    }

    /** De laatst getelde aantallen; 0 zolang er niet geteld is. */
    public int films() { return getal(0); }

    public int series() { return getal(1); }

    private int getal(int index) {
        // Read into a local so that the null check and the index use the same array.
        int[] stand = getallen;
        return stand == null ? 0 : stand[index];
    }

    public int nieuweFilms() { return getal(2); }

    public int nieuweSeries() { return getal(3); }

    /** Legt op de achtergrond vast dat de titels van deze soort gezien zijn, en telt opnieuw. */
    public void onthoudGezien(int soort) {
        // The ids are taken on the calling thread, at call time, before the background thread
        // starts.
        final java.util.List<String> bronIds = vodBronnen();
        new Thread(new Runnable() {
            @Override
            public void run() {
                catalogus().onthoudGezien(bronIds, soort);
                telOpnieuw();
            }
        }, "gezien-vastleggen").start();
    }

    /** Wist op de achtergrond wat als nieuw gemarkeerd stond, en telt opnieuw. */
    public void vergeetNieuw() {
        // The ids are taken on the calling thread, at call time, before the background thread
        // starts.
        final java.util.List<String> bronIds = vodBronnen();
        new Thread(new Runnable() {
            @Override
            public void run() {
                catalogus().vergeetNieuw(bronIds);
                telOpnieuw();
            }
        }, "nieuw-wissen").start();
    }

    /** Het totaal aantal afleveringen van de kijkbare bronnen. */
    public int afleveringen() {
        int aantal = 0;
        for (Afspeellijst bron : bronnen()) aantal += bron.afleveringen();
        return aantal;
    }

    /** Het profiel van de bron van deze zender, of {@link Profiel#LEEG}. */
    public Profiel profielVan(Zender zender) {
        if (zender == null) return Profiel.LEEG;
        Profiel profiel = profielen.get(zender.bron);
        // An unknown source id also gives Profiel.LEEG.
        return profiel != null ? profiel : Profiel.LEEG;
    }

    /** De kijkbare afspeellijst waar deze zender bij hoort, of {@code null}. */
    public Afspeellijst bronVan(Zender zender) {
        // Only viewable sources are searched, so this returns null when the zender's source is not
        // part of the current choice.
        for (Afspeellijst bron : bronnen()) if (bron.id().equals(zender.bron)) return bron;
        return null;
    }

    /** De bewaarde zenders van alle kijkbare bronnen. */
    public List<Zender> bewaarde() {
        List<Zender> alle = new ArrayList<>();
        for (Afspeellijst bron : bronnen()) {
            try {
                alle.addAll(bron.bewaarde());
            } catch (Exception e) {
                Log.w("player", "zenders: " + bron.naam() + " had niets bewaard", e);
            }
        }
        return alle;
    }

    /** De zenders van alle kijkbare bronnen, met voortgang naar {@code neem}. */
    public List<Zender> alle(boolean verkenMee, Vordering neem) {
        List<Zender> alle = new ArrayList<>();

        List<Afspeellijst> bronLijst = bronnen();
        Optelling voortgang = new Optelling(neem, verwachteTitels(bronLijst));
        Catalogus catalogus = Catalogus.van(context);
        for (Afspeellijst bron : bronLijst) {
            // Een vergeten bron wordt overgeslagen, maar telt mee voor de voortgang
            if (catalogus.isVergeten(bron.id())) {
                voortgang.bronKlaar(bron.verwachteTitels());
                continue;
            }
            try {
                alle.addAll(bron.zenders(verkenMee, voortgang));
            } catch (Exception e) {
                Log.w("player", "zenders: " + bron.naam() + " overgeslagen", e);
            } finally {
                // Runs in finally, so a failing source still moves the progress on to the next
                // one.
                voortgang.bronKlaar(bron.verwachteTitels());
            }
        }

        // Alleen de bronnen die niet vergeten zijn blijven over
        Set<String> behouden = catalogus.vergetenBehalve();
        if (behouden != null) {
            ruimBronnenOp(context, behouden);
            // Walks backwards so that removing an entry does not shift the ones still to be
            // checked.
            for (int i = alle.size() - 1; i >= 0; i--) {
                if (!behouden.contains(alle.get(i).bron)) alle.remove(i);
            }
        }

        // Counts again so that the film and series totals match the list that has just been
        // loaded.
        telOpnieuw();
        return alle;
    }

    /** Telt de films, series en nieuwe titels van de kijkbare bronnen opnieuw. */
    public void telOpnieuw() {
        long begin = System.currentTimeMillis();
        int[] stand = new int[4];
        final List<String> bronIds = vodBronnen();
        Catalogus catalogus = catalogus();
        stand[0] = catalogus.aantal(bronIds, Catalogus.FILM);
        stand[1] = catalogus.aantal(bronIds, Catalogus.SERIE);
        stand[2] = catalogus.nieuwe(bronIds, Catalogus.FILM);
        stand[3] = catalogus.nieuwe(bronIds, Catalogus.SERIE);
        // The counts are published as one complete array in a single volatile write, so readers
        // never see a half-filled set.
        getallen = stand;
        Log.i("player", "zenders: aantallen geteld in " + (System.currentTimeMillis() - begin)
                + " ms: " + stand[0] + " films, " + stand[1] + " series, " + stand[2] + " en "
                + stand[3] + " nieuw");
    }

    /** Alleen de zenders van deze soort. */
    public static List<Zender> alleen(List<Zender> alle, String soort) {
        List<Zender> gekozen = new ArrayList<>();
        for (Zender zender : alle) if (soort.equals(zender.soort)) gekozen.add(zender);
        return gekozen;
    }

    /** De groepen van deze zenders, geordend; zenders zonder groep vallen onder {@code algemeen}. */
    public static List<String> groepen(List<Zender> zenders, String algemeen,
                                              String volwassenStand) {
        Set<String> uniek = new LinkedHashSet<>();
        for (Zender zender : zenders) {
            // Duplicate groups are dropped. The first-seen order goes to Volwassen.ordenen.
            uniek.add(zender.groep.isEmpty() ? algemeen : zender.groep);
        }
        return Volwassen.ordenen(new ArrayList<>(uniek), volwassenStand);
    }

    /** Staat een van deze zenders in een groep? */
    public static boolean deeltIn(List<Zender> zenders) {
        for (Zender zender : zenders) if (!zender.groep.isEmpty()) return true;
        return false;
    }

    /**
     * Is dit een radiozender? Alleen als {@code metGroepen} waar is; dan telt een
     * zender zonder groep of in een groep met RADIO of RADYO.
     */
    public static boolean radio(Zender zender, boolean metGroepen) {
        if (zender == null || !metGroepen) return false;
        // When metGroepen is true, a zender without a group always counts as radio.
        if (zender.groep.isEmpty()) return true;

        // Locale.ROOT keeps the upper-casing independent of the device language.
        String groep = zender.groep.toUpperCase(Locale.ROOT);
        return groep.contains("RADIO") || groep.contains("RADYO");
    }

    /**
     * Per groep het voorvoegsel dat vrijwel alle zenders erin dragen —
     * minstens {@link #DREMPEL} van de zenders met een voorvoegsel.
     */
    public static Map<String, String> voorvoegsels(List<Zender> zenders) {
        Map<String, Map<String, Integer>> perGroep = new LinkedHashMap<>();
        for (Zender zender : zenders) {
            String voorvoegsel = Zenders.voorvoegsel(zender.naam);
            if (voorvoegsel.isEmpty()) continue;

            Map<String, Integer> stand = perGroep.get(zender.groep);
            if (stand == null) perGroep.put(zender.groep, stand = new LinkedHashMap<>());
            Integer bestaand = stand.get(voorvoegsel);
            stand.put(voorvoegsel, bestaand == null ? 1 : bestaand + 1);
        }

        Map<String, String> namen = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Integer>> groep : perGroep.entrySet()) {
            int totaal = 0;
            String beste = "";
            int besteStand = 0;
            for (Map.Entry<String, Integer> stand : groep.getValue().entrySet()) {
                totaal += stand.getValue();
                if (stand.getValue() > besteStand) {
                    besteStand = stand.getValue();
                    beste = stand.getKey();
                }
            }
            // Only names that carry a prefix are counted in totaal. For example, 19 of 20 gives 19
            // >= 19.0, so the group is named; 18 of 20 is not enough. A group with no prefixed
            // names never gets an entry.
            boolean genoemd = totaal > 0 && besteStand >= totaal * DREMPEL;
            if (genoemd) namen.put(groep.getKey(), beste);
        }
        return namen;
    }

    /**
     * Waar het voorvoegsel ophoudt: het sluitteken van een omlijsting
     * vooraan, anders de vroegste scheider, of -1.
     */
    private static int scheiding(String naam) {
        int[] omlijst = omlijsting(naam);
        if (omlijst != null) return omlijst[1];

        int beste = -1;
        for (String scheider : SCHEIDERS) {
            int plek = naam.indexOf(scheider);
            if (plek >= 0 && (beste < 0 || plek < beste)) beste = plek;
        }
        return beste;
    }

    /** Waar het voorvoegsel begint: na een openende omlijsting, anders 0. */
    private static int begin(String naam) {
        int[] omlijst = omlijsting(naam);
        return omlijst == null ? 0 : omlijst[0];
    }

    /**
     * Begin en eind van de inhoud van een omlijsting vooraan in de naam,
     * na witruimte en opmaaktekens, of {@code null}.
     */
    private static int[] omlijsting(String naam) {
        int positie = 0;
        while (positie < naam.length()) {
            char teken = naam.charAt(positie);
            // Type 16 is Character.FORMAT (Unicode Cf). Leading spaces and invisible format
            // characters are skipped before looking for an opening sign.
            if (!Character.isWhitespace(teken) && Character.getType(teken) != Character.FORMAT) break;
            positie++;
        }
        if (positie >= naam.length()) return null;

        for (int instantie = 0; instantie < OMLIJSTING_OPEN.length; instantie++) {
            if (naam.charAt(positie) != OMLIJSTING_OPEN[instantie].charAt(0)) continue;

            char sluit = OMLIJSTING_DICHT[instantie].charAt(0);
            int plekSluit = naam.indexOf(sluit, positie + 1);
            // Covers both a missing closing sign (-1) and an empty frame such as "[]" right after
            // the opening sign. For "[NL] News" this returns {1, 3}.
            if (plekSluit <= positie + 1) return null;
            if (plekSluit - (positie + 1) > VENSTER_OMLIJST) return null;
            return new int[] {positie + 1, plekSluit};
        }
        return null;
    }

    /** De naam zonder opmaaktekens (Unicode-categorie Cf). */
    static String zonderOpmaak(String naam) {
        StringBuilder onopgemaakt = null;
        for (int i = 0; i < naam.length(); i++) {
            char teken = naam.charAt(i);
            if (Character.getType(teken) == Character.FORMAT) {
                // The builder is created only at the first format character. A name without any is
                // returned unchanged.
                if (onopgemaakt == null) {
                    onopgemaakt = new StringBuilder(naam.length());
                    onopgemaakt.append(naam, 0, i);
                }
            } else if (onopgemaakt != null) {
                onopgemaakt.append(teken);
            }
        }
        return onopgemaakt == null ? naam : onopgemaakt.toString();
    }

    /**
     * Het voorvoegsel voor de scheider, in hoofdletters, of leeg. Langer dan
     * {@link #VENSTER} mag alleen als het een bekend land is.
     */
    static String voorvoegsel(String naam) {
        if (naam == null) return "";

        int scheiding = scheiding(naam);
        int lengte = scheiding - begin(naam);
        // A separator at index 0, or no separator at all, gives no prefix. The length still counts
        // raw characters, spaces included. Up to VENSTER characters are always accepted; from
        // VENSTER+1 up to VENSTER_LANDWOORD they need Landen.kent.
        if (scheiding < 1 || lengte < 1 || lengte > VENSTER_LANDWOORD) return "";

        String woord = ruwVoorvoegsel(naam);
        if (woord.isEmpty()) return "";
        if (lengte > VENSTER && !Landen.kent(woord)) return "";
        return woord;
    }

    /**
     * Het stuk voor de scheider, in hoofdletters, zonder lengtegrens; leeg
     * als het andere tekens bevat dan letters, cijfers, spatie, {@code &} en {@code -}.
     */
    static String ruwVoorvoegsel(String naam) {
        if (naam == null) return "";
        int scheiding = scheiding(naam);
        int begin = begin(naam);
        if (scheiding < 1 || scheiding <= begin) return "";

        String woord = zonderOpmaak(naam.substring(begin, scheiding)).trim();
        for (char teken : woord.toCharArray()) {
            // Any other character, for example "/" or ".", means this is not a prefix, and the
            // whole name is kept.
            if (!Character.isLetterOrDigit(teken) && teken != ' ' && teken != '&' && teken != '-') return "";
        }
        return woord.toUpperCase(Locale.ROOT);
    }

    /**
     * Per groep de naam zonder landdeel, voor groepen waarbij die korte
     * naam maar één keer voorkomt.
     */
    public static Map<String, String> groepnamen(List<String> groepen) {
        Map<String, Integer> aantallen = new LinkedHashMap<>();
        for (String groep : groepen) {
            String kort = zonderLanddeel(groep);
            Integer bestaand = aantallen.get(kort);
            aantallen.put(kort, bestaand == null ? 1 : bestaand + 1);
        }

        Map<String, String> namen = new LinkedHashMap<>();
        for (String groep : groepen) {
            String kort = zonderLanddeel(groep);
            Integer aantal = aantallen.get(kort);
            // A short name is used only when it differs from the group and no other group shortens
            // to it. For example, with "NL: Sport", "BE: Sport" and "NL: Film", only "NL: Film"
            // becomes "Film".
            if (!kort.equals(groep) && aantal != null && aantal == 1) namen.put(groep, kort);
        }
        return namen;
    }

    /** De sleutel waaronder een logo gezocht wordt: de ontdubbelsleutel zonder landdeel. */
    static String logosleutel(String naam, Profiel profiel) {
        return ontdubbelsleutel(zonderLanddeelRuim(naam), profiel);
    }

    /**
     * Als {@link #zonderLanddeel}, maar haalt ook een langer voorvoegsel weg
     * waarvan het eerste woord een bekend land is.
     */
    private static String zonderLanddeelRuim(String naam) {
        if (naam == null) return "";
        String achter = zonderLanddeel(naam);
        // A prefix accepted by voorvoegsel takes priority. The wider rule below only applies when
        // that prefix gave nothing.
        if (!achter.equals(naam)) return achter;

        String woord = ruwVoorvoegsel(naam);
        int spatie = woord.indexOf(' ');
        if (spatie < 1) return naam;

        // The prefix may be longer than VENSTER_LANDWOORD here, as long as its first word is a
        // country that Landen.kent accepts.
        if (!Landen.kent(woord.substring(0, spatie))) return naam;

        String schoon = zonderOpmaak(naam.substring(scheiding(naam) + 1)).trim();
        // If nothing follows the separator, the full name is kept.
        return schoon.isEmpty() ? naam : schoon;
    }

    /** De naam zonder voorvoegsel, als die er een heeft en er iets overblijft. */
    private static String zonderLanddeel(String naam) {
        if (naam == null || voorvoegsel(naam).isEmpty()) return naam == null ? "" : naam;
        String zonder = zonderOpmaak(naam.substring(scheiding(naam) + 1)).trim();
        return zonder.isEmpty() ? naam : zonder;
    }

    /** De naam voor deze groep uit {@code namen}, of de groep zelf. */
    public static String groepnaam(String groep, Map<String, String> namen) {
        String naam = namen == null ? null : namen.get(groep);
        return naam != null ? naam : groep;
    }

    /**
     * De naam om te tonen: zonder het voorvoegsel dat de hele groep draagt,
     * en met enkele spaties.
     */
    public static String toonnaam(Zender zender, Map<String, String> namen) {
        String voorvoegsel = namen.get(zender.groep);
        // The group prefix is stripped only when this name's own prefix equals the group's
        // dominant one.
        if (voorvoegsel == null || !voorvoegsel.equals(voorvoegsel(zender.naam))) return enkeleSpaties(zender.naam);

        String ontdaan = zonderOpmaak(zender.naam.substring(scheiding(zender.naam) + 1)).trim();
        // If nothing follows the separator, the full name is shown, not an empty one.
        return enkeleSpaties(ontdaan.isEmpty() ? zender.naam : ontdaan);
    }

    /** Vervangt reeksen spaties, tabs en harde spaties door één spatie. */
    static String enkeleSpaties(String naam) {
        // Quick exit when there is no double space, tab or non-breaking space. In that case the
        // name is returned as it is, without trimming.
        if (naam == null || (naam.indexOf("  ") < 0 && naam.indexOf('\t') < 0 && naam.indexOf('\u00A0') < 0)) return naam;
        return SPATIES.matcher(naam).replaceAll(" ").trim();
    }

    /** De naam zonder voorvoegsel, als {@link Landen#vanNaam} er een land in ziet. */
    static String zonderLandvoorvoegsel(String naam) {
        if (naam == null || Landen.vanNaam(naam).isEmpty()) return naam == null ? "" : naam;
        String zonder = zonderOpmaak(naam.substring(scheiding(naam) + 1)).trim();
        return zonder.isEmpty() ? naam : zonder;
    }

    /**
     * De kwaliteit aan het eind van de naam: een bekende kwaliteit in
     * vergelijkvorm, anders het merk volgens het profiel.
     */
    public static String kwaliteit(String naam, Profiel profiel) {
        String kwaliteit = staartAlsKwaliteit(naam, profiel);
        if (kwaliteit.isEmpty()) return "";

        String gelezen = vergelijkvorm(kwaliteit);
        // A known quality is returned in its comparison form. A word that only the profile knows
        // goes through profiel.merk.
        if (KWALITEITEN.contains(gelezen)) return gelezen;

        return profiel.merk(kwaliteit);
    }

    /**
     * Het laatste woord als dat een kwaliteit is; staat daar een woord met
     * haakjes of een beeldsnelheid, dan het woord ervoor.
     */
    private static String staartAlsKwaliteit(String naam, Profiel profiel) {
        if (naam == null) return "";
        String schoon = naam.trim();

        int plek = schoon.lastIndexOf(' ');
        // A name of a single word has no quality tail.
        if (plek < 0) return "";
        String deel = schoon.substring(plek + 1);

        String woord = alsKwaliteit(deel, profiel);
        if (!woord.isEmpty()) return woord;

        // A trailing frame or frame rate lets the word before it count as the quality. For
        // example, "X HD 50FPS" gives "HD".
        if (!heeftHaakje(deel) && !isBeeldsnelheid(deel)) return "";

        String kop = schoon.substring(0, plek).trim();
        plek = kop.lastIndexOf(' ');
        if (plek < 0) return "";

        return alsKwaliteit(kop.substring(plek + 1), profiel);
    }

    /** Het woord als het een bekende kwaliteit is of door het profiel gekend wordt, anders leeg. */
    private static String alsKwaliteit(String woord, Profiel profiel) {
        if (KWALITEITEN.contains(vergelijkvorm(woord))) return woord;

        if (profiel != null && profiel.kent(woord)) return woord;

        return "";
    }

    /** Is dit een beeldsnelheid als 50FPS of 60HZ? */
    static boolean isBeeldsnelheid(String woord) {
        return woord != null && BEELDSNELHEID.matcher(woord.trim()).matches();
    }

    private static boolean heeftHaakje(String woord) {
        for (int i = 0; i < woord.length(); i++) {
            char teken = woord.charAt(i);
            if (teken == '(' || teken == ')' || teken == '[' || teken == ']') return true;
        }
        return false;
    }

    /** De naam zonder de kwaliteit aan het eind. */
    public static String zonderKwaliteit(String naam, Profiel profiel) {
        String kwaliteit = staartAlsKwaliteit(naam, profiel);
        if (kwaliteit.isEmpty()) return naam;

        String schoon = naam.trim();
        // lastIndexOf is used because the quality may come from the word before a trailing frame
        // or frame rate. For example, "RTL 4 HD (backup)" becomes "RTL 4 (backup)".
        int plek = schoon.lastIndexOf(kwaliteit);
        if (plek < 0) return naam;

        // Wat achter de kwaliteit stond blijft staan
        String voor = schoon.substring(0, plek).trim();
        String na = schoon.substring(plek + kwaliteit.length()).trim();
        StringBuilder resultaat = new StringBuilder(schoon.length());
        resultaat.append(voor);
        if (!voor.isEmpty() && !na.isEmpty()) resultaat.append(' ');
        resultaat.append(na);
        // If nothing but the quality was left, the original name is returned, so the result is
        // never empty.
        return resultaat.length() == 0 ? naam : resultaat.toString();
    }

    /**
     * De naam om op te zoeken: zonder kwaliteit en kort voorvoegsel, alleen
     * hoofdletters en cijfers.
     */
    static String zoeknaam(String naam, Profiel profiel) {
        if (naam == null) return "";
        String kaal = zonderKwaliteit(naam, profiel);

        int scheiding = scheiding(kaal);
        // Drops only a short prefix, with its separator at index 1 to 5. For example, "NL: NPO 1
        // HD" becomes "NL: NPO 1" after the quality is removed, then " NPO 1", and finally "NPO1".
        if (scheiding >= 1 && scheiding <= 5) kaal = kaal.substring(scheiding + 1);

        StringBuilder resultaat = new StringBuilder(kaal.length());
        for (char teken : kaal.toUpperCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(teken)) resultaat.append(teken);
        }
        return resultaat.toString();
    }

    /**
     * De zender met deze sleutel, bij voorkeur met dezelfde uitvoering als
     * {@code ontdubbel}, of {@code null}.
     */
    static Zender laatsteUit(List<Zender> zenders, String bron, String ontdubbel) {
        if (zenders == null || bron == null || bron.isEmpty()) return null;

        String versie = Zender.uitvoeringUit(ontdubbel);
        // First looks for a zender with the same key and the same variant. Only if there is none,
        // or the variant is empty, does it fall back to the first zender with the same key.
        if (!versie.isEmpty()) {
            for (Zender zender : zenders) {
                if (bron.equals(zender.sleutel())
                        && versie.equals(Zender.uitvoeringUit(zender.adres))) {
                    return zender;
                }
            }
        }

        for (Zender zender : zenders) if (bron.equals(zender.sleutel())) return zender;
        return null;
    }

    static Zender metDezelfdeSleutel(List<Zender> zenders, Zender bron) {
        if (zenders == null || bron == null) return null;

        String bronId = bron.sleutel();
        String versie = Zender.uitvoeringUit(bron.adres);
        // First looks for a zender with the same key and the same variant. Only if there is none,
        // or the variant is empty, does it fall back to the first zender with the same key.
        if (!versie.isEmpty()) {
            for (Zender zender : zenders) {
                if (bronId.equals(zender.sleutel())
                        && versie.equals(Zender.uitvoeringUit(zender.adres))) {
                    return zender;
                }
            }
        }

        for (Zender zender : zenders) if (bronId.equals(zender.sleutel())) return zender;
        return null;
    }

    static String groepsleutel(String groep, String naam, Profiel profiel) {
        // A newline separates the group from the name key. A null group is treated as empty.
        return (groep == null ? "" : groep) + "\n" + ontdubbelsleutel(naam, profiel);
    }

    /**
     * De sleutel om dubbele zenders te herkennen: zonder kwaliteiten en
     * markeringen, alleen hoofdletters, cijfers en {@code +}.
     */
    static String ontdubbelsleutel(String naam, Profiel profiel) {
        if (naam == null) return "";
        String schoon = zonderKwaliteiten(naam, profiel);

        schoon = zonderMarkering(schoon, profiel);

        StringBuilder sleutel = new StringBuilder(schoon.length());
        for (char teken : schoon.toUpperCase(Locale.ROOT).toCharArray()) {
            // '+' is kept so that a name with a trailing plus gets a different key from the same
            // name without it, for example "ABC+" and "ABC".
            if (Character.isLetterOrDigit(teken) || teken == '+') sleutel.append(teken);
        }
        return sleutel.toString();
    }

    /** Haalt hooguit {@link #RONDEN} keer een markering en de kwaliteiten van het eind. */
    private static String zonderMarkering(String naam, Profiel profiel) {
        String rest = naam == null ? "" : naam.trim();
        // Each round removes one marker and then any qualities it exposed. For example, "X HD
        // [50FPS]" becomes "X HD" and then "X". The loop stops early once a round changes nothing,
        // and never runs more than RONDEN times.
        for (int ronde = 0; ronde < RONDEN; ronde++) {
            String korter = eenMarkeringEraf(rest, profiel);
            if (korter.equals(rest)) return rest;

            rest = zonderKwaliteiten(korter, profiel);
        }
        return rest;
    }

    /**
     * Haalt één markering van het eind: een omlijsting met een kwaliteit of
     * beeldsnelheid erin, of een losse beeldsnelheid.
     */
    private static String eenMarkeringEraf(String naam, Profiel profiel) {
        String rest = naam.trim();
        if (rest.isEmpty()) return rest;

        char laatste = rest.charAt(rest.length() - 1);
        if (laatste == ')' || laatste == ']' || laatste == '}') {
            char opener = laatste == ')' ? '(' : laatste == ']' ? '[' : '{';
            int plekOpen = rest.lastIndexOf(opener);
            // An opening sign at index 0 means the whole name is framed; it is kept as a name and
            // not treated as a marker.
            if (plekOpen <= 0) return rest;

            String inhoud = rest.substring(plekOpen + 1, rest.length() - 1).trim();
            // A frame with other content, such as "(backup)", stays, so the loop in
            // zonderMarkering stops there.
            if (isBeeldsnelheid(inhoud) || !alsKwaliteit(inhoud, profiel).isEmpty()) {
                rest = rest.substring(0, plekOpen).trim();
            }
            return rest;
        }

        int plek = rest.lastIndexOf(' ');
        if (plek > 0 && isBeeldsnelheid(rest.substring(plek + 1))) {
            rest = rest.substring(0, plek).trim();
        }
        return rest;
    }

    /** Haalt hooguit {@link #RONDEN} keer een kwaliteit van het eind. */
    static String zonderKwaliteiten(String naam, Profiel profiel) {
        if (naam == null) return "";
        String rest = naam.trim();
        // Strips one trailing quality per round. For example, "NPO 1 HD 4K" becomes "NPO 1 HD" and
        // then "NPO 1". At most RONDEN rounds are run.
        for (int ronde = 0; ronde < RONDEN; ronde++) {
            String korter = zonderKwaliteit(rest, profiel).trim();
            if (korter.equals(rest)) return rest;
            rest = korter;
        }
        return rest;
    }

    /**
     * De naam in hoofdletters om te vergelijken. Bevat hij niet-ASCII-tekens,
     * dan eerst zonder opmaak, NFKC-genormaliseerd en met letters die op een
     * Latijnse hoofdletter lijken vervangen via {@link #LEESVORM}.
     */
    static String vergelijkvorm(String naam) {
        if (naam == null) return "";

        boolean ascii = true;
        for (int i = 0; i < naam.length(); i++) {
            if (naam.charAt(i) >= 0x80) {
                ascii = false;
                break;
            }
        }
        // Pure ASCII only needs upper-casing, which skips normalisation for most names.
        if (ascii) return naam.toUpperCase(Locale.ROOT);

        // Format characters are removed before NFKC, so they cannot sit between letters when the
        // compatibility forms are folded.
        String onopgemaakt = zonderOpmaak(naam);
        String ontbonden = Normalizer.normalize(onopgemaakt, Normalizer.Form.NFKC);
        StringBuilder hoofdletters = new StringBuilder(ontbonden.length());
        for (int positie = 0; positie < ontbonden.length(); positie++) {
            Character vervanging = LEESVORM.get(ontbonden.charAt(positie));
            hoofdletters.append(vervanging != null ? vervanging : ontbonden.charAt(positie));
        }
        // Upper-casing after the mapping also covers characters that LEESVORM leaves alone.
        return hoofdletters.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * Het patroon van het begin van een naam (hooguit 16 tekens): letters
     * worden A, cijfers 9, reeksen ervan één teken, spaties vallen weg. Stopt
     * bij het eerste leesteken na een letter of cijfer, behalve {@code -} en {@code &}.
     */
    static String vorm(String naam) {
        if (naam == null) return "";
        StringBuilder vorm = new StringBuilder();
        char vorig = 0;
        boolean letter = false;
        for (int i = 0; i < naam.length(); i++) {
            // Only the first 16 characters are examined; format characters count toward those 16
            // even though they are skipped.
            if (i >= 16) break;

            char teken = naam.charAt(i);
            int type = Character.getType(teken);
            // Opmaaktekens tellen niet mee
            if (type == Character.FORMAT) continue;

            if (Character.isLetter(teken)) teken = 'A';
            else if (Character.isDigit(teken)) teken = '9';
            else if (Character.isWhitespace(teken)) teken = ' ';

            // Runs of letters, digits or spaces collapse to a single character. For example, "NPO
            // 1 HD" gives "A9A".
            if (teken == vorig && (teken == 'A' || teken == '9' || teken == ' ')) continue;

            // The stopping punctuation is itself appended before the break. For example, "NL: NPO"
            // gives "A:".
            if (teken != ' ') vorm.append(teken);
            if (teken == 'A' || teken == '9') letter = true;
            else if (teken != ' ' && teken != '-' && teken != '&' && letter) break;

            vorig = teken;
        }
        return vorm.toString();
    }

    /**
     * Begint of eindigt dit woord met een bekende kwaliteit, zonder er
     * precies een te zijn?
     */
    static boolean lijktOpKwaliteit(String naam) {
        if (naam == null || naam.isEmpty()) return false;

        String opgeruimd = vergelijkvorm(naam);
        for (String kwaliteit : KWALITEITEN) {
            if (opgeruimd.equals(kwaliteit)) continue;
            // Matches a word that only starts or ends with a quality. For example, "HDTV" starts
            // with "HD".
            if (opgeruimd.startsWith(kwaliteit) || opgeruimd.endsWith(kwaliteit)) return true;
        }
        return false;
    }

    /**
     * Hoeveel titels er van deze bronnen samen te verwachten zijn, of 0 als
     * dat van een ervan niet bekend is.
     */
    private static int verwachteTitels(List<Afspeellijst> bronLijst) {
        int totaal = 0;
        for (Afspeellijst bron : bronLijst) {
            int aantal = bron.verwachteTitels();
            // A single source with an unknown count makes the whole total unknown (0), because a
            // partial sum would give a progress bar that ends too early.
            if (aantal <= 0) return 0;
            totaal += aantal;
        }
        return totaal;
    }

    /** Leest de gekoppelde bronnen uit {@link #BESTAND}. */
    private void lees() {
        File bestand = new File(Opslag.dir(context), BESTAND);
        if (!bestand.exists()) return;

        try (FileInputStream fis = new FileInputStream(bestand)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            while ((n = fis.read(tmp)) > 0) bos.write(tmp, 0, n);

            // The whole file is read before parsing. An exception stops reading, but sources added
            // before it stay.
            JSONArray lijst = new JSONArray(bos.toString("UTF-8"));
            for (int i = 0; i < lijst.length(); i++) {
                JSONObject obj = lijst.optJSONObject(i);
                if (obj == null) continue;

                Profiel profiel = Profiel.uit(obj);
                Afspeellijst bron = bronUit(obj, profiel);
                if (bron == null) continue;

                bronnen.add(bron);
                profielen.put(bron.id(), profiel);
                // Whether a source is the demo is decided by its url, not by its id.
                if (Demobron.isDemo(context, obj.optString("url", ""))) demoIds.add(bron.id());
                if (obj.optBoolean("afgeschermd", false)) afgeschermdeIds.add(bron.id());
            }
        } catch (Exception e) {
            Log.w("player", BESTAND + " onleesbaar (" + e.getClass().getSimpleName() + ")");
        }
    }

    /** De afspeellijst bij deze regel uit het bestand, of {@code null} als die onbruikbaar is. */
    private Afspeellijst bronUit(JSONObject obj, Profiel profiel) {
        String soort = obj.optString("soort", "m3u");
        String id = obj.optString("id", "");
        String naam = obj.optString("naam", "");
        String url = obj.optString("url", "");
        int vers = Voorkeur.getal(context, "ververs_uren", Voorkeur.VERVERS_UREN_STANDAARD);
        // Both id and url are required, and an entry without soort is treated as m3u.
        if (id.isEmpty() || url.isEmpty()) return null;

        if ("m3u".equals(soort)) return new M3uBron(context, id, naam, url, vers, profiel);
        if ("stalker".equals(soort)) {
            String mac = obj.optString("mac", "");
            // A portal needs a mac address. Without one, the entry is skipped instead of being
            // added.
            if (mac.isEmpty()) {
                Log.w("player", "zenders: portaal zonder mac-adres, overgeslagen");
                return null;
            }
            return new StalkerBron(context, id, naam, url, mac, vers);
        }
        // An unknown soort is logged and skipped; the other sources still load.
        Log.i("player", "zenders: soort " + soort + " kent deze versie nog niet");
        return null;
    }

    /** Telt de voortgang van meerdere bronnen op tot één doorlopende stand. */
    static final class Optelling implements Teller {

        private final Vordering naar;

        /** Wat de bronnen samen verwachten, of 0 als dat onbekend is. */
        private final int totaal;

        private boolean gemeld;

        /** Het aantal titels van de bronnen die al klaar zijn. */
        private int basis;

        /** Het hoogste aantal dat de huidige bron tot nu toe meldde. */
        private int hoogste;

        Optelling(Vordering naar, int totaal) {
            // A null listener is replaced by Vordering.NIETS, so the calls below need no null
            // checks.
            this.naar = naar == null ? Vordering.NIETS : naar;
            this.totaal = Math.max(0, totaal);
        }

        /** Meldt het verwachte totaal, alleen de eerste keer. */
        @Override
        public void begonnen() {
            if (gemeld) return;
            gemeld = true;

            // A total of 0 tells the listener that the expected number is unknown.
            naar.verwacht(totaal);
        }

        @Override
        public void titels(int getal) {
            // Keeps the latest count from the current source, floored at 0, and reports it on top
            // of the finished sources. With basis 300 and a report of 40, the listener gets 340.
            hoogste = Math.max(0, getal);
            naar.titels(basis + hoogste);
        }

        /**
         * De huidige bron is klaar: telt het hoogste van wat hij meldde en
         * wat van hem verwacht werd bij de basis op.
         */
        void bronKlaar(int verwacht) {
            // Adds whichever is larger, the last count the finished source reported or what it was
            // expected to deliver, so the running total never falls behind the expected total. For
            // example, with basis 300, a source that reported 120 but was expected to give 100
            // raises basis to 420. One that reported 40 with 100 expected raises it to 400.
            basis += Math.max(hoogste, Math.max(0, verwacht));
            hoogste = 0;

            // Totals are only reported after begonnen() has announced the expected total.
            if (gemeld) naar.titels(basis);
        }
    }
}
