package nl.brimevo.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class Zender {
    public static final String LIVE = "live";
    public static final String FILM = "film";
    public static final String SERIE = "serie";
    public static final String TERUG = "terug";

    public final String bron;
    public final String soort;
    public final String id;
    public final String naam;
    public final String groep;
    public final String logo;
    public final String adres;

    /**
     * Null arguments become empty strings, and a null soort becomes LIVE, so no field is ever
     * null.
     */
    public Zender(String bron, String id, String naam, String groep, String logo, String adres, String soort) {
        this.bron = bron == null ? "" : bron;
        this.soort = soort == null ? LIVE : soort;
        this.id = id == null ? "" : id;
        this.naam = naam == null ? "" : naam;
        this.groep = groep == null ? "" : groep;
        this.logo = logo == null ? "" : logo;
        this.adres = adres == null ? "" : adres;
    }

    /** Uniek over alle bronnen heen: een zender-id is alleen uniek binnen één dienst. */
    public String sleutel() {
        return bron + ":" + id;
    }

    /** Sleutel van DEZE zender: sleutel#uitvoering als de uitvoering een bruikbaar nummer is. */
    public String favorietsleutel() {
        String uit = uitvoering();
        return bruikbaarNummer(uit) ? sleutel() + "#" + uit : sleutel();
    }

    private boolean bruikbaarNummer(String waarde) {
        // Only digits different from the id add a suffix. Example: bron "a", id "x", adres
        // ".../1234" gives "a:x#1234", while ".../1234.ts" gives just "a:x".
        if (waarde.isEmpty() || waarde.equals(id)) return false;
        for (int i = 0; i < waarde.length(); i++)
            if (waarde.charAt(i) < '0' || waarde.charAt(i) > '9') return false;
        return true;
    }

    /** Laatste pad-segment van het adres (zonder query en afsluitende slashes), anders het id. */
    public String uitvoering() {
        String uit = uitvoeringUit(adres);
        return uit.isEmpty() ? id : uit;
    }

    /** Dezelfde uitvoering uit een willekeurige adres-string. */
    public static String uitvoeringUit(String adres) {
        String deel = adres == null ? "" : adres;
        int vraag = deel.indexOf('?');
        if (vraag >= 0) deel = deel.substring(0, vraag);
        while (deel.endsWith("/")) deel = deel.substring(0, deel.length() - 1);
        int slash = deel.lastIndexOf('/');
        return slash >= 0 ? deel.substring(slash + 1) : deel;
    }

    private static final String SIERTEKEN = "#-=*~<>|_+";

    /** Een koptekst die geen zender is (zoals "########## PLUS+ ##########") moet
     * nergens in lijsten verschijnen. Zo'n regel begint met een sierteken EN heeft een
     * opeenvolgende reeks daarvan; een toevallig sierteken in een échte zendernaam
     * (zoals "CH|FHD") haalt dat niet. */
    private static final Pattern REEKS = Pattern.compile("[#\\-=*~<>|_+]{2,}");

    public static boolean scheidingsregel(String naam) {
        String schoon = naam == null ? "" : naam.trim();
        if (schoon.isEmpty()) return true;
        // Examples: "##### PLUS #####" is a separator; "CH|FHD" is not (first character is not
        // decorative); "#1 Kanaal" is not (single #); an empty or null name counts as one.
        return SIERTEKEN.indexOf(schoon.charAt(0)) >= 0 && REEKS.matcher(schoon).find();
    }

    /** Id uit de naam: kleine letters, alleen letters en cijfers. */
    public static String idUitNaam(String naam) {
        if (naam == null) {
            return "";
        }
        StringBuilder id = new StringBuilder();
        // Lowercased with Locale.ROOT so the id does not depend on the device language. Example:
        // "NPO 1 HD" gives "npo1hd".
        for (char teken : naam.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(teken)) {
                id.append(teken);
            }
        }
        return id.toString();
    }

    /** Monogram van hoogstens twee letters. */
    public static String initialen(String naam, Profiel profiel) {
        if (naam == null) {
            return "";
        }
        String schoon = naam.trim();
        int dubbelepunt = schoon.indexOf(':');
        // Drops a prefix of one to three characters before a colon. Example: "NL: NPO 1" becomes
        // "NPO 1".
        if (dubbelepunt > 0 && dubbelepunt <= 3) {
            schoon = schoon.substring(dubbelepunt + 1).trim();
        }
        String land = Zenders.zonderLandvoorvoegsel(schoon);
        if (!land.equals(schoon)) {
            schoon = land.trim();
        }
        StringBuilder deel = new StringBuilder();
        List<String> woorden = new ArrayList<>();
        for (char teken : schoon.toCharArray()) {
            if (Character.isLetterOrDigit(teken)) {
                deel.append(teken);
            } else if (deel.length() > 0) {
                woorden.add(deel.toString());
                deel.setLength(0);
            }
        }
        if (deel.length() > 0) {
            woorden.add(deel.toString());
        }
        // Kwaliteitswoorden aan het eind laten wegvallen zolang er meer dan één woord blijft.
        while (woorden.size() > 1 && kwaliteitswoord(woorden.get(woorden.size() - 1), profiel)) {
            woorden.remove(woorden.size() - 1);
        }
        if (woorden.isEmpty()) {
            return "";
        }
        String tekst = woorden.size() >= 2
                ? woorden.get(0).substring(0, 1) + woorden.get(1).substring(0, 1)
                : woorden.get(0);
        // A single word is cut to two characters. Example: "Discovery" gives "DI".
        if (tekst.length() > 2) {
            tekst = tekst.substring(0, 2);
        }
        return tekst.toUpperCase(Locale.ROOT);
    }

    /** Woorden die een kwaliteit of codec aanduiden en niet in de initialen horen. */
    private static final Set<String> KWALITEIT = new HashSet<>(Arrays.asList(
            "FHD", "UHD", "HD", "SD", "4K", "HEVC", "H265", "RAW"));

    private static boolean kwaliteitswoord(String woord, Profiel profiel) {
        // profiel may be null; then only the built-in list counts.
        if (KWALITEIT.contains(woord.toUpperCase(Locale.ROOT))) return true;
        return profiel != null && profiel.kent(woord);
    }
}
