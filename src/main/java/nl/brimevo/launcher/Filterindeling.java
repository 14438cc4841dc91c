/*
 * Decides which filter buttons the strip shows, and maps each button and each sort order to its
 * string and drawable resource.
 */
package nl.brimevo.launcher;

import java.util.ArrayList;
import java.util.List;

/** Welke knoppen de filterstrook toont, en hun tekst en pictogram. */
final class Filterindeling {

    enum Knop { ZOEKEN, SORTEREN }

    private Filterindeling() { }

    /** Zoeken alleen als het kan; sorteren alleen bij minstens twee volgordes. */
    static List<Knop> knoppen(boolean zoeken, List<Catalogus.Volgorde> volgordes) {
        List<Knop> r = new ArrayList<>();
        if (zoeken) r.add(Knop.ZOEKEN);
        // A null list or a single order leaves nothing to choose, so sorting is left out. Two
        // orders, such as NAAM and JAAR, add SORTEREN after any ZOEKEN.
        if (volgordes != null && volgordes.size() > 1) r.add(Knop.SORTEREN);
        return r;
    }

    static int woord(Knop knop) {
        switch (knop) {
            case ZOEKEN:   return R.string.filter_zoeken;
            case SORTEREN: return R.string.filter_sorteren;
        }
        // Both constants return inside the switch. This line only satisfies the compiler and falls
        // back to sorting, as pictogram does below.
        return R.string.filter_sorteren;
    }

    static int pictogram(Knop knop) {
        switch (knop) {
            case ZOEKEN:   return R.drawable.actie_zoeken;
            case SORTEREN: return R.drawable.actie_sorteren;
        }
        return R.drawable.actie_sorteren;
    }

    static int woord(Catalogus.Volgorde volgorde) {
        switch (volgorde) {
            case NAAM:     return R.string.filter_volgorde_naam;
            case JAAR:     return R.string.filter_volgorde_jaar;
            case AANBIEDER: default: return R.string.filter_volgorde_aanbieder;
        }
    }
}
