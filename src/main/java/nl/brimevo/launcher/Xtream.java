package nl.brimevo.launcher;

/**
 * Adressen van een Xtream-server, afgeleid uit een {@code get.php}-speellijstadres
 * met inloggegevens.
 */
public final class Xtream {

    private Xtream() {
    }

    /**
     * Leidt de XMLTV-gids-URL af uit een get.php-speellijst-URL: dezelfde host, pad
     * en inloggegevens, bestand {@code xmltv.php}. Leeg als het adres geen
     * get.php-vorm met inloggegevens heeft.
     */
    public static String gidsAdres(String speellijstAdres) {
        return naast(speellijstAdres, "xmltv.php", "");
    }

    /**
     * Leidt de account-URL af uit een get.php-speellijst-URL: dezelfde host, pad
     * en inloggegevens, maar naar {@code player_api.php}.
     */
    public static String accountAdres(String speellijstAdres) {
        return naast(speellijstAdres, "player_api.php", "");
    }

    /** Herbouwt een {@code get.php}-vormig adres naast een ander bestand. */
    static String naast(String speellijstAdres, String bestand, String extraQuery) {
        if (speellijstAdres == null) return "";
        int vraagteken = speellijstAdres.indexOf('?');
        if (vraagteken < 0) return "";
        String basis = speellijstAdres.substring(0, vraagteken);
        String query = speellijstAdres.substring(vraagteken + 1);
        int laats = basis.lastIndexOf('/');
        // Only a path whose last segment is get.php (any case) qualifies. Other query parameters
        // are not carried over.
        if (laats < 0 || !basis.substring(laats + 1).equalsIgnoreCase("get.php")) {
            return "";
        }
        String gebruiker = vraagwaarde(query, "username");
        String wachtwoord = vraagwaarde(query, "password");
        // Username and password are copied exactly as they appear in the query, with no URL
        // decoding or re-encoding.
        if (gebruiker.isEmpty() || wachtwoord.isEmpty()) return "";
        // E.g. ".../get.php?username=u&password=p&type=m3u" becomes
        // ".../xmltv.php?username=u&password=p".
        return basis.substring(0, laats) + "/" + bestand
                + "?username=" + gebruiker + "&password=" + wachtwoord
                + (extraQuery.isEmpty() ? "" : "&" + extraQuery);
    }

    /**
     * Het speeladres: {@code voorvoegsel + naam + "." + extensie}, met het
     * voorvoegsel uit het speellijstadres en de map.
     */
    static String speeladres(String speellijstAdres, String map,
                             String naam, String extensie) {
        return aanVoorvoegsel(voorvoegsel(speellijstAdres, "", map),
                naam, extensie);
    }

    /**
     * De speelbasis van een Xtream-server: de basis uit het speellijstadres,
     * tenzij een apart speeldomein is meegegeven, gevolgd door het pad en de
     * inloggegevens.
     */
    static String voorvoegsel(String speellijstAdres, String speeldomein, String pad) {
        String[] onderdelen = inlog(speellijstAdres);
        if (onderdelen == null) return "";
        // A speeldomein replaces the whole base including its path, and a missing trailing '/' is
        // added.
        String basis = speeldomein == null || speeldomein.isEmpty() ? onderdelen[0] : speeldomein;
        if (!basis.endsWith("/")) basis = basis + "/";
        String onderpad = pad != null && !pad.isEmpty() ? pad + "/" : "";
        // E.g. base ".../", pad "movie", user u and password p give ".../movie/u/p/".
        return basis + onderpad + onderdelen[1] + "/" + onderdelen[2] + "/";
    }

    /**
     * Het speeladres uit een reeds gebouwd voorvoegsel en losse onderdelen.
     */
    static String aanVoorvoegsel(String voorvoegsel, String naam, String extensie) {
        if (voorvoegsel == null || voorvoegsel.isEmpty()
                || naam == null || naam.isEmpty()) return "";
        // An empty or null extension adds no dot.
        return voorvoegsel + naam
                + (extensie == null || extensie.isEmpty() ? "" : "." + extensie);
    }

    /**
     * Haalt {@code [adres-met-afsluitende-/, inlognaam, ww]} uit een get.php- of
     * player_api.php-URL.
     */
    private static String[] inlog(String speellijstAdres) {
        if (speellijstAdres == null) return null;
        int vraagteken = speellijstAdres.indexOf('?');
        if (vraagteken < 0) return null;
        String basis = speellijstAdres.substring(0, vraagteken);
        int laats = basis.lastIndexOf('/');
        String bestand = laats < 0 ? "" : basis.substring(laats + 1);
        // player_api.php is accepted too. Past this check laats is at least 0, so the substring
        // below keeps the trailing '/'.
        if (!bestand.equalsIgnoreCase("get.php")
                && !bestand.equalsIgnoreCase("player_api.php")) return null;
        String query = speellijstAdres.substring(vraagteken + 1);
        String gebruiker = vraagwaarde(query, "username");
        String wachtwoord = vraagwaarde(query, "password");
        if (gebruiker.isEmpty() || wachtwoord.isEmpty()) return null;
        return new String[]{basis.substring(0, laats + 1), gebruiker, wachtwoord};
    }

    private static String vraagwaarde(String query, String sleutel) {
        for (String paar : query.split("&")) {
            int i = paar.indexOf('=');
            // The key match is exact and case-sensitive, and the first occurrence wins. A pair
            // with an empty key such as "=x" is skipped, and the result is never null.
            if (i > 0 && paar.substring(0, i).equals(sleutel)) return paar.substring(i + 1);
        }
        return "";
    }
}
