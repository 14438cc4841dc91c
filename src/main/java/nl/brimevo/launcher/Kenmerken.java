/*
 * Scans a name for quality and language words and turns them into badges, then fills a layout row
 * with them. uit walks the name one token at a time. It uses gelijk to match each token against
 * KWALITEITEN and TALEN, and heeft to avoid a second badge with the same text. vul then inflates
 * one view per badge into a row, up to a cap. Only a badge showing 4K is marked extra, and vul
 * gives that badge its own background.
 */
package nl.brimevo.launcher;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Haalt kenmerken (kwaliteit en talen) uit een naam en toont ze als merkjes.
 */
final class Kenmerken {

    /** Herkende taalaanduidingen. */
    static final String[] TALEN = {
            "NL", "TR", "ENG", "EN", "DE", "FR", "ES", "AR", "PL", "IT", "PT", "RU",
            "GR", "RO", "ARAB", "ESP", "FRE", "POL", "SE", "DK", "NO", "FI",
            "BG", "HU", "CZ", "SR", "HR", "TH", "JP", "CN", "IN", "KR", "KO"};

    /** Herkende kwaliteitsaanduidingen, van hoog naar laag. */
    static final String[] KWALITEITEN = {"4K", "2160P", "UHD", "1080P", "FHD", "HD", "720P", "480P", "SD"};

    // Het getoonde merkje per kwaliteit uit KWALITEITEN.
    private static final String[] KWALITEIT_TOONT =
            {"4K", "4K", "4K", "1080P", "1080P", "HD", "720P", "480P", "SD"};

    private Kenmerken() {
    }

    /** Splitst de naam in woorden van letters en cijfers en geeft de hoogste kwaliteit plus de
     *  gevonden talen als merkjes. */
    static List<Merkje> uit(String naam) {
        List<Merkje> gevonden = new ArrayList<Merkje>();
        if (naam == null || naam.isEmpty()) return gevonden;
        // One flag per entry of TALEN, so a language counts once however often it appears; badges
        // later follow TALEN order, not the order in the name.
        boolean[] taal = new boolean[TALEN.length];
        int kwaliteit = -1; // index in KWALITEITEN; lager is beter
        int i = 0;
        int lengte = naam.length();
        while (i < lengte) {
            while (i < lengte && !letterOfCijfer(naam.charAt(i))) i++;
            int einde = i;
            while (einde < lengte && letterOfCijfer(naam.charAt(einde))) einde++;
            // Only reached when the rest of the name holds no letter or digit.
            if (einde == i) break;
            // Only ranks better than the current best are tried, and the loop stops at the current
            // rank; for "Film HD 4K", HD sets rank 5, then 4K sets rank 0, so the badge becomes 4K
            // with extra set.
            for (int kl = 0; kl < KWALITEITEN.length; kl++) {
                if (kwaliteit < 0 || kl < kwaliteit) {
                    if (gelijk(naam, i, einde, KWALITEITEN[kl])) {
                        kwaliteit = kl;
                        break;
                    }
                    continue;
                }
                break;
            }
            // Checked for every token, also one that matched a quality; only the first unmarked
            // language with the same text is flagged.
            for (int t = 0; t < TALEN.length; t++) {
                if (!taal[t] && gelijk(naam, i, einde, TALEN[t])) {
                    taal[t] = true;
                    break;
                }
            }
            i = einde;
        }
        if (kwaliteit >= 0) {
            gevonden.add(new Merkje(KWALITEIT_TOONT[kwaliteit], KWALITEIT_TOONT[kwaliteit].equals("4K")));
        }
        for (int t = 0; t < TALEN.length; t++) {
            if (taal[t]) {
                // "ENG" wordt als "EN" getoond
                String tekst = TALEN[t].equals("ENG") ? "EN" : TALEN[t];
                // When both EN and ENG occur, this check keeps a single EN badge.
                if (!heeft(gevonden, tekst)) gevonden.add(new Merkje(tekst, false));
            }
        }
        return gevonden;
    }

    private static boolean gelijk(String s, int van, int tot, String woord) {
        // Lengths must match exactly, so "HDR" is not taken as HD; each character matches as is or
        // after upper-casing, so "1080p" finds "1080P".
        if (tot - van != woord.length()) return false;
        for (int o = 0; o < woord.length(); o++) {
            char teken = s.charAt(van + o);
            char gezocht = woord.charAt(o);
            if (teken != gezocht && Character.toUpperCase(teken) != gezocht) return false;
        }
        return true;
    }

    private static boolean heeft(List<Merkje> merkjes, String tekst) {
        for (int i = 0; i < merkjes.size(); i++) {
            if (merkjes.get(i).tekst.equals(tekst)) return true;
        }
        return false;
    }

    /** Zet hoogstens {@code maximum} merkjes in de rij; zonder merkjes wordt de rij verborgen. */
    static void vul(LinearLayout rij, List<Merkje> merkjes, int maximum) {
        // Old badges are cleared first, so a reused row does not keep those of an earlier name.
        rij.removeAllViews();
        if (merkjes.isEmpty()) {
            rij.setVisibility(View.GONE);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(rij.getContext());
        // Badges beyond the cap are dropped from the end, so the quality badge, which comes first,
        // is the last to go.
        int aantal = Math.min(merkjes.size(), maximum);
        for (int i = 0; i < aantal; i++) {
            Merkje merkje = merkjes.get(i);
            // Inflated with the row as parent for its layout parameters but not attached, so the
            // addView below adds it exactly once.
            TextView vak = (TextView) inflater.inflate(R.layout.speler_kenmerk, rij, false);
            vak.setText(merkje.tekst);
            if (merkje.extra)
                vak.setBackgroundResource(R.drawable.speler_kenmerk_vlak_extra);
            rij.addView(vak);
        }
        rij.setVisibility(View.VISIBLE);
    }

    private static boolean letterOfCijfer(char c) {
        return Character.isLetterOrDigit(c);
    }

    /** Eén merkje: de tekst en of het extra opvalt. */
    static final class Merkje {
        final String tekst;
        final boolean extra;

        Merkje(String tekst, boolean extra) {
            this.tekst = tekst;
            this.extra = extra;
        }
    }
}
