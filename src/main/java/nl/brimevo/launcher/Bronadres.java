package nl.brimevo.launcher;

import java.util.Locale;

/**
 * Haalt de host uit een bronadres zonder een strenge URI-parser, zodat ook
 * half kapotte adressen iets bruikbaars opleveren.
 */
final class Bronadres {

    private Bronadres() {}

    /** Host of IP van een adres, zonder gebruikersgegevens. Een kapotte host wordt een lege tekst. */
    static String host(String adres) {
        if (adres == null) return "";
        String rest = adres.trim();
        int schema = rest.indexOf("://");
        if (schema >= 0) rest = rest.substring(schema + 3);

        int eind = rest.length();
        for (char teken : new char[] {'/', '?', '#'}) {
            int pos = rest.indexOf(teken);
            if (pos >= 0 && pos < eind) eind = pos;
        }
        String authority = rest.substring(0, eind);
        // The last '@' wins: "u:p@ss@Host:81" gives "host:81", and the port is kept.
        int userinfo = authority.lastIndexOf('@');
        if (userinfo >= 0) authority = authority.substring(userinfo + 1);
        // A leading ':' is a port with no host.
        if (authority.isEmpty() || authority.startsWith(":") || authority.matches(".*\\s.*")) {
            return "";
        }
        // Locale.ROOT avoids locale-specific case rules such as the Turkish dotless i.
        return authority.toLowerCase(Locale.ROOT);
    }
    
}
