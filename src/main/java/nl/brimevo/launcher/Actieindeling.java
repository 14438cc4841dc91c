package nl.brimevo.launcher;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * De actie-indeling: welke actie hoort waar, welke toets activeert ze en welke
 * kleur krijgt die daarbij.
 */
final class Actieindeling {

    private Actieindeling() {
    }

    enum Soort {
        BESTEMMING,
        /** Opent een keuzelijst. */
        LIJST,
        /** Wisselt, opent niets. */
        WISSEL
    }

    enum Kleur {
        GEEN, ROOD, GROEN, GEEL, BLAUW
    }

    enum Actie {
        FILMS, SERIES, GIDS, ZOEKEN,
        ONDERTITELING, GELUID, KWALITEIT, FAVORIET,
        BEELD, VOLUME, DETAILS
    }

    /** De kleurlagen, elk met de namen van hun legenda. */
    enum Kleurlaag {
        KIJKEN("actie_streep"),
        RIJ("actie_streep"),
        SECTIEMENU("sectie_streep", "sectie_hint_kleur"),
        ZENDERLIJST("speler_paneel_hint_kleur"),
        POSTERS("filter_hint_strook_kleur");

        final String[] legenda;

        Kleurlaag(String... legenda) {
            this.legenda = legenda;
        }
    }

    /** De actie heeft in deze kleurlaag geen ingang. */
    static final int GEEN_INGANG = -1;

    /** Waar in een kleurlaag de actie intrapt, of GEEN_INGANG. */
    static int ingang(Kleurlaag laag, Actie actie) {
        // KIJKEN and RIJ give every action an entry; SECTIEMENU and POSTERS give one to a single
        // action each, and ZENDERLIJST to all but GIDS.
        switch (laag) {
            case KIJKEN:
                return 6;
            case RIJ:
                return 4;
            case SECTIEMENU:
                return actie == Actie.GIDS ? 7 : GEEN_INGANG;
            case ZENDERLIJST:
                return actie == Actie.GIDS ? GEEN_INGANG : 2;
            case POSTERS:
                return actie == Actie.ZOEKEN ? 9 : GEEN_INGANG;
        }
        return GEEN_INGANG;
    }

    /** De vaste bestemmingen; de gids alleen als die er is. */
    static List<Actie> boven(boolean metGids) {
        // The order FILMS, SERIES, GIDS, ZOEKEN follows red, green, yellow, blue in kleur and
        // vanToets; without the guide the list has three entries.
        List<Actie> boven = new ArrayList<>();
        boven.add(Actie.FILMS);
        boven.add(Actie.SERIES);
        if (metGids) {
            boven.add(Actie.GIDS);
        }
        boven.add(Actie.ZOEKEN);
        return Collections.unmodifiableList(boven);
    }

    /** Alleen de keuzes waarvoor er werkelijk iets te kiezen is. */
    static List<Actie> onder(boolean metFavoriet, int geluiden, int ondertitels, int kwaliteiten) {
        // One subtitle option is enough to show subtitles, but audio and quality need at least
        // two. BEELD and DETAILS are always added, so the list is never empty: onder(false, 1, 0,
        // 1) gives [BEELD, DETAILS].
        List<Actie> onder = new ArrayList<>();
        if (ondertitels > 0) {
            onder.add(Actie.ONDERTITELING);
        }
        if (geluiden > 1) {
            onder.add(Actie.GELUID);
        }
        if (kwaliteiten > 1) {
            onder.add(Actie.KWALITEIT);
        }
        if (metFavoriet) {
            onder.add(Actie.FAVORIET);
        }
        onder.add(Actie.BEELD);
        if (metFavoriet) {
            onder.add(Actie.VOLUME);
        }
        onder.add(Actie.DETAILS);
        return Collections.unmodifiableList(onder);
    }

    /**
     * DETAILS counts as a destination, and every action not named here, such as FAVORIET, BEELD
     * and VOLUME, falls to WISSEL.
     */
    static Soort soort(Actie actie) {
        switch (actie) {
            case FILMS:
            case SERIES:
            case GIDS:
            case ZOEKEN:
            case DETAILS:
                return Soort.BESTEMMING;
            case ONDERTITELING:
            case GELUID:
            case KWALITEIT:
                return Soort.LIJST;
            default:
                return Soort.WISSEL;
        }
    }

    static boolean metWeergave(Actie actie) {
        return actie == Actie.ONDERTITELING;
    }

    /** De kleurtoets van een actie, alleen als kleurtoetsen gelden. */
    static Kleur kleur(Actie actie, boolean gekozenWeergave) {
        // Only the four top destinations ever get a colour, and none does unless the display is
        // chosen.
        if (!gekozenWeergave) {
            return Kleur.GEEN;
        }
        switch (actie) {
            case FILMS:
                return Kleur.ROOD;
            case SERIES:
                return Kleur.GROEN;
            case GIDS:
                return Kleur.GEEL;
            case ZOEKEN:
                return Kleur.BLAUW;
            default:
                return Kleur.GEEN;
        }
    }

    /** De kleur van de rode, groene, gele en blauwe toetsen van de afstandsbediening. */
    static int kleurVan(Kleur kleur) {
        switch (kleur) {
            case ROOD:
                return R.color.toets_rood;
            case GROEN:
                return R.color.toets_groen;
            case GEEL:
                return R.color.toets_geel;
            default:
                return R.color.toets_blauw;
        }
    }

    /** De naam van de toets. */
    static int toetsnaam(Kleur kleur) {
        switch (kleur) {
            case ROOD:
                return R.string.toets_rood;
            case GROEN:
                return R.string.toets_groen;
            case GEEL:
                return R.string.toets_geel;
            default:
                return R.string.toets_blauw;
        }
    }

    /** De actie achter een kleurtoets van de afstandsbediening, of null. */
    static Actie vanToets(int toetscode, boolean metGids) {
        // Yellow gives null without the guide, just like any key that is not a colour key, so
        // callers must handle null.
        switch (toetscode) {
            case KeyEvent.KEYCODE_PROG_RED:
                return Actie.FILMS;
            case KeyEvent.KEYCODE_PROG_GREEN:
                return Actie.SERIES;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                return metGids ? Actie.GIDS : null;
            case KeyEvent.KEYCODE_PROG_BLUE:
                return Actie.ZOEKEN;
            default:
                return null;
        }
    }

    static int hint(Actie actie) {
        return soort(actie) == Soort.WISSEL ? R.string.actierij_hint_wisselen : R.string.actierij_hint;
    }

    /** De index binnen de extra regels, of -1 als de positie daarbuiten valt. */
    static int extraRegel(int geraakt, int basis, int aantalExtras) {
        // With basis 3 and aantalExtras 2, geraakt 3 gives 0, 4 gives 1, and 2 or 5 give -1.
        int regel = geraakt - basis;
        return geraakt < 0 || regel < 0 || regel >= aantalExtras ? -1 : regel;
    }

    /** Rood, groen, geel of blauw. */
    static boolean isKleurtoets(int toetscode) {
        // Yellow counts here even when vanToets gives null for it because there is no guide.
        return toetscode == KeyEvent.KEYCODE_PROG_RED
                || toetscode == KeyEvent.KEYCODE_PROG_GREEN
                || toetscode == KeyEvent.KEYCODE_PROG_YELLOW
                || toetscode == KeyEvent.KEYCODE_PROG_BLUE;
    }
}
