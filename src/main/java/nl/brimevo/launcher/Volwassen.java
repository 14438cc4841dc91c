package nl.brimevo.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Herkent volwassenengroepen in een zendlijst aan de woorden in hun naam.
 *
 * De weergave is een keuze: [verbergen] laat ze weg, [onderaan] en [pincode] zetten ze
 * achteraan.
 */
public final class Volwassen {

    /** De voorkeurssleutel voor de stand. */
    public static final String SLEUTEL = "volwassenen";
    public static final String VERBERGEN = "verbergen";
    public static final String ONDERAAN = "onderaan";
    public static final String PINCODE = "pincode";

    /** De voorkeurssleutel voor de pincode. */
    public static final String PIN_SLEUTEL = "volwassenen_pincode";
    public static final String STANDAARD_PIN = "0000";
    public static final int PIN_LENGTE = 4;

    private static String standaard() {
        // ONDERAAN when Uitgifte.zijlading() is true, otherwise VERBERGEN.
        return Uitgifte.zijlading() ? ONDERAAN : VERBERGEN;
    }

    /** De ingestelde stand, of de standaard als er niets geldigs bewaard is. */
    public static String stand(Context context) {
        String standaard = standaard();
        String bewaard = Voorkeur.tekst(context, SLEUTEL, standaard);
        // Any other stored value falls back to the default.
        if (PINCODE.equals(bewaard) || VERBERGEN.equals(bewaard) || ONDERAAN.equals(bewaard)) return bewaard;
        return standaard;
    }

    /** De bewaarde pincode, of de standaard als die geen vier cijfers is. */
    public static String pincode(Context context) {
        String pin = Voorkeur.tekst(context, PIN_SLEUTEL, STANDAARD_PIN);
        // Only exactly four ASCII digits are accepted. Anything else silently gives "0000".
        if (pin.length() != PIN_LENGTE) return STANDAARD_PIN;
        for (int i = 0; i < pin.length(); i++) {
            char c = pin.charAt(i);
            if (c < '0' || c > '9') return STANDAARD_PIN;
        }
        return pin;
    }

    /**
     * Zet de volwassenengroepen achteraan, of laat ze weg bij [verbergen]. De volgorde
     * binnen beide delen blijft staan.
     */
    public static List<String> ordenen(List<String> namen, String stand) {
        // Null names are never a group, so they stay in rest.
        List<String> rest = new ArrayList<>(namen.size());
        List<String> achteraan = new ArrayList<>();
        for (int i = 0; i < namen.size(); i++) {
            String n = namen.get(i);
            (groep(n) ? achteraan : rest).add(n);
        }
        // Every stand except VERBERGEN, including null, appends the groups at the end.
        if (!VERBERGEN.equals(stand)) rest.addAll(achteraan);
        return rest;
    }

    /** Is dit een volwassenengroep? Er wordt per heel woord gekeken. */
    public static boolean groep(String groep) {
        if (groep == null || groep.isEmpty()) return false;
        // Locale.ROOT keeps matching independent of the device language. In a Turkish locale
        // "erotic" would otherwise become "EROTİC" and miss.
        String g = groep.toUpperCase(java.util.Locale.ROOT);
        int i = 0;
        while (i < g.length()) {
            while (i < g.length() && !letterOfCijfer(g.charAt(i))) i++;
            if (i >= g.length()) break;
            int s = i;
            while (i < g.length() && letterOfCijfer(g.charAt(i))) i++;
            String woord = g.substring(s, i);
            if (WOORDEN.contains(woord)) return true;
            // "18+" and "+18" match; "18" alone and "118+" do not.
            if (achttienPlus(g, s, i)) return true;
        }
        return false;
    }

    /** Is het woord tussen s en e een 18 met een + ervoor of erna? */
    private static boolean achttienPlus(String g, int s, int e) {
        // Exactly the two characters '1' and '8', with a '+' directly after or directly before
        // them.
        if (e - s != 2 || g.charAt(s) != '1' || g.charAt(s + 1) != '8') return false;
        boolean erachter = e < g.length() && g.charAt(e) == '+';
        boolean ervoor = s > 0 && g.charAt(s - 1) == '+';
        return erachter || ervoor;
    }

    /**
     * Entries must be uppercase, because they are compared against the uppercased words. "18PLUS"
     * only matches as one whole word.
     */
    private static final Set<String> WOORDEN = new HashSet<>(Arrays.asList(
            "ADULT", "ADULTS", "XXX", "PORN", "PORNO", "PORNOS", "EROTIC", "EROTICA",
            "MATURE", "NUDE", "SEX", "HARDCORE", "18PLUS",
            "VOLWASSENEN", "EROTIEK", "YETISKIN", "YETISKINLER", "EROTIK",
            "ERWACHSENE", "ERWACHSENEN", "ADULTE", "ADULTES", "EROTIQUE", "ADULTOS",
            "EROTICO", "ADULTI", "DOROSLYCH", "EROTYKA"));

    private static boolean letterOfCijfer(char c) {
        return Character.isLetterOrDigit(c);
    }

    private Volwassen() {
    }
}
