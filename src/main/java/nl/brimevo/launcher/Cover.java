package nl.brimevo.launcher;

/**
 * Vraagt afbeeldingen van tmdb op in een passende breedte, door de breedte in
 * het pad achter /t/p/ te vervangen.
 */
final class Cover {

    private static final String PAD = "/t/p/";

    /** Breedte voor posters. */
    private static final int BREEDTE = 342;

    /** Breedte voor sfeerbeelden. */
    private static final int SFEER = 780;

    private Cover() {}

    /** De poster in postbreedte, of leeg zonder adres. */
    static String passend(String url) {
        return passend(url, BREEDTE);
    }

    /** Het sfeerbeeld in sfeerbreedte. */
    static String sfeerpassend(String url) {
        return passend(url, SFEER);
    }

    private static String passend(String url, int breedte) {
        if (url == null || url.isEmpty()) return "";
        // Alleen tmdb-adressen hebben een breedte in het pad; een kleinere breedte blijft staan.
        if (!url.contains("tmdb.org") && !url.contains("themoviedb.org")) return url;
        int i = url.indexOf(PAD);
        if (i < 0) return url;
        int start = i + PAD.length();
        int slash = url.indexOf('/', start);
        if (slash < 0) return url;

        int huidig = breedteUit(url, start, slash);
        // A width at or below the target is kept: with 342, w185 stays and w500 becomes w342. A
        // segment without a w number, such as "original", yields 0 and is replaced.
        if (huidig > 0 && huidig <= breedte) return url;
        // For example, ".../t/p/original/x.jpg" becomes ".../t/p/w342/x.jpg".
        return url.substring(0, start) + "w" + breedte + url.substring(slash);
    }

    /** De breedte uit een deel als w342, uit de cijfers na de w, of nul als er geen zijn. */
    private static int breedteUit(String url, int start, int einde) {
        if (start >= einde || url.charAt(start) != 'w') return 0;
        int breedte = 0;
        int cijfers = 0;
        for (int i = start + 1; i < einde; i++) {
            char c = url.charAt(i);
            // Parsing stops at the first non-digit, so "w342x" reads as 342.
            if (c < '0' || c > '9') break;
            breedte = breedte * 10 + (c - '0');
            cijfers++;
        }
        // A bare "w" with no digits counts as no width.
        return cijfers == 0 ? 0 : breedte;
    }
}
