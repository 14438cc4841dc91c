package nl.brimevo.launcher;

/**
 * Een cursor die rondgaat over een lijst tegels.
 *
 * Los van de TextView, zodat het rondje ("na de laatste weer de eerste")
 * zonder Android te testen is. Een lege lijst geeft geen modulo-nul.
 */
class Bladeren {

    /** Teruggave van stap wanneer er niets te bladeren is. */
    static final int GEEN = -1;

    private int cursor = GEEN;
    private int stappen;

    /** Hoeveel stappen er sinds de laatste stop zijn gezet. */
    int stappen() { return stappen; }

    /** Staat de cursor ergens? */
    boolean aan() { return cursor != GEEN; }

    /** De huidige plek, of GEEN. */
    int cursor() { return cursor; }

    /** Parkeer de cursor; de volgende stap begint dan vanuit de ankerplek. */
    void stop() { cursor = GEEN; stappen = 0; }

    /**
     * Draai de cursor n posities vooruit (of achteruit, bij negatief aantal)
     * over een lijst van aantal tegels, met wrap. Levert de nieuwe index op,
     * of GEEN als de lijst leeg is.
     */
    int stap(int verschil, int ankerplek, int tegels) {
        // An empty list also resets the step count.
        if (tegels <= 0) { stop(); return GEEN; }
        // Vanuit stilstand zonder anker: vooruit begint bij de eerste,
        // achteruit bij de laatste.
        int van;
        if (aan()) {
            van = cursor;
        } else if (ankerplek >= 0) {
            van = ankerplek;
        } else {
            // With no cursor and no anchor, a forward step of 1 from -1 lands on 0, and a backward
            // step of 1 from 0 wraps to the last tile.
            van = verschil > 0 ? -1 : 0;
        }
        // Dubbel %: Java's % volgt het teken van het deeltal (-1 % 6 == -1).
        cursor = (((van + verschil) % tegels) + tegels) % tegels;
        stappen++;
        return cursor;
    }

    /** De lijst is veranderd; de oude cursor geldt niet meer. */
    void lijstVeranderde() { stop(); }
    
}
