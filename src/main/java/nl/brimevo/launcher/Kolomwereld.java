package nl.brimevo.launcher;

/**
 * De werelden van de spelerkolom: live, radio en terugkijken.
 */
enum Kolomwereld {

    LIVE(true, false, Zenderkolom.Begin.LOPEND, 0, 0),

    RADIO(true, false, Zenderkolom.Begin.LOPEND, 8, 0),

    TERUG(false, true, Zenderkolom.Begin.LAATST_TERUG, 3, R.string.sectie_terugkijken);

    final boolean voorbeeld;

    final boolean gidsVanzelf;

    /** Waar de gids in deze wereld begint. */
    final Zenderkolom.Begin gidsBegin;

    final int sectie;

    /** Tekst voor de kop, of 0 voor de standaardkop. */
    final int naam;

    Kolomwereld(boolean voorbeeld, boolean gidsVanzelf, Zenderkolom.Begin gidsBegin,
                int sectie, int naam) {
        this.voorbeeld = voorbeeld;
        this.gidsVanzelf = gidsVanzelf;
        this.gidsBegin = gidsBegin;
        this.sectie = sectie;
        this.naam = naam;
    }

    /** De eigen kop van de wereld, anders de kop voor categorieën. */
    int kop() {
        // A world without its own heading text (naam 0) uses the categories heading.
        return naam != 0 ? naam : R.string.speler_kop_categorieen;
    }

    /** Radio gaat voor; terugkijken blijft alleen zolang het nog kan. */
    static Kolomwereld volgens(Kolomwereld nu, boolean radio, boolean terugkijken) {
        // Radio wins even when the world is TERUG. TERUG is only kept here, never entered;
        // otherwise the result is LIVE.
        if (radio) return RADIO;
        if (nu == TERUG && terugkijken) return TERUG;
        return LIVE;
    }

}
