package nl.brimevo.launcher;

import java.text.Normalizer;
import java.util.Locale;

/**
 * De vorm waarin zoektekst en zendernamen met elkaar vergeleken worden: zonder diakritische tekens en in
 * kleine letters.
 */
final class Zoekvorm {

    private Zoekvorm() {}

    /** Zoekvorm van een stuk tekst; leeg bij null of lege invoer. */
    static String van(String s) {
        if (s == null || s.isEmpty()) return "";
        // Pure ASCII hoeft niet gevouwen te worden.
        String gevouwen = alleenAscii(s) ? s : vouw(s);
        // Locale.ROOT keeps 'I' as 'i' whatever the device language.
        return gevouwen.toLowerCase(Locale.ROOT);
    }

    /** Zoekvorm van een zendernaam, omgezet tot zender-id. */
    static String vanZender(String naam) {
        if (naam == null || naam.isEmpty()) return "";
        // Alleen niet-ASCII-namen gaan eerst door de vergelijkvorm.
        String bewerkt = alleenAscii(naam) ? naam : Zenders.vergelijkvorm(naam);
        // The order matters: vergelijkvorm first, then fold and lowercase, and only then the id
        // conversion.
        return Zender.idUitNaam(van(bewerkt));
    }

    /** Bevat de tekst alleen ASCII-tekens? */
    private static boolean alleenAscii(String s) {
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) >= 0x80) return false;
        return true;
    }

    private static String vouw(String s) {
        // NFKD splits 'é' into 'e' plus a combining accent, which the loop drops. It also expands
        // compatibility forms, such as the 'ﬁ' ligature into "fi".
        String los = Normalizer.normalize(s, Normalizer.Form.NFKD);
        StringBuilder sb = new StringBuilder(los.length());
        for (int i = 0; i < los.length(); i++) {
            char c = los.charAt(i);
            // Na de NFKD-ontleding vallen de losse accenttekens weg.
            int type = Character.getType(c);
            if (type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                    || type == Character.ENCLOSING_MARK) continue;
            // Letters die NFKD niet ontleedt, met de hand vervangen.
            switch (c) {
                case 'ß': sb.append("ss"); break;
                case 'Æ': case 'æ': sb.append("ae"); break;
                case 'Œ': case 'œ': sb.append("oe"); break;
                case 'Ø': case 'ø': sb.append('o'); break;
                case 'Đ': case 'đ': sb.append('d'); break;
                case 'Þ': case 'þ': sb.append("th"); break;
                // Without this the dotless i would pass through unchanged, since it has no
                // decomposition and stays itself in lowercase.
                case 'ı': sb.append('i'); break;                   // de puntloze i
                case 'Ł': case 'ł': sb.append('l'); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
