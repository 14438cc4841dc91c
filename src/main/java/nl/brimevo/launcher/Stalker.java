package nl.brimevo.launcher;

import java.util.Locale;

/**
 * De adresregels van een Stalker-portaal: de ingang voor de verzoeken uit het adres dat de
 * gebruiker opgaf, en het speeladres uit het antwoord op {@code create_link}.
 */
final class Stalker {

    private Stalker() {}

    /**
     * De ingang van het portaal. Een adres dat al op {@code .php} eindigt blijft staan. Anders gaat
     * een {@code /c} aan het eind eraf, en komt er {@code server/load.php} achter een
     * {@code /stalker_portal} en {@code portal.php} achter elk ander adres. Zonder schema wordt het
     * http.
     */
    static String ingang(String adres) {
        String ingang = adres.trim();
        if (!ingang.contains("://")) ingang = "http://" + ingang;
        // A query or fragment belongs to the page the user opened, not to the requests.
        for (char teken : new char[] {'?', '#'}) {
            int pos = ingang.indexOf(teken);
            if (pos >= 0) ingang = ingang.substring(0, pos);
        }
        if (ingang.toLowerCase(Locale.ROOT).endsWith(".php")) return ingang;
        ingang = zonderSchuinstreep(ingang);
        // "/c" is the page a set-top box opens; the requests go to the portal beside it.
        if (ingang.endsWith("/c")) ingang = zonderSchuinstreep(ingang.substring(0, ingang.length() - 2));
        return ingang + (ingang.endsWith("/stalker_portal") ? "/server/load.php" : "/portal.php");
    }

    private static String zonderSchuinstreep(String adres) {
        int eind = adres.length();
        while (eind > 0 && adres.charAt(eind - 1) == '/') eind--;
        return adres.substring(0, eind);
    }

    /** Het speeladres uit de cmd van {@code create_link}: het laatste woord, zodat een voorvoegsel als {@code ffmpeg } wegvalt. */
    static String adresUit(String cmd) {
        String[] woorden = cmd.trim().split("\\s+");
        return woorden[woorden.length - 1];
    }
}
