package nl.brimevo.launcher;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Stapel van geopende lagen, zodat terug steeds de vorige laag oplevert.
 */
class Terugstapel {
    static final int BEELD = 0;
    static final int SECTIES = 1;
    static final int PANEEL = 2;
    static final int INSTELMENU = 3;
    static final int RIJ_BOVEN = 4;
    static final int RIJ_ONDER = 5;
    static final int KIJKEN = 6;
    static final int SECTIES_GIDS = 7;
    static final int DIEPST = 8;
    /**
     * RASTER has the same value as DIEPST, so a comparison cannot tell the two apart.
     */
    static final int RASTER = 8;
    static final int RASTER_BLAUW = 9;
    static final int GEZICHT = 10;

    private final Deque<Integer> lagen = new ArrayDeque<>();

    private static final int MAXIMUM = 8;

    /** Een laag bovenop leggen; bij een volle stapel valt de onderste eraf. */
    void open(int laag) {
        // At most 8 layers; push adds at the top, so the layer removed here is the oldest one.
        if (lagen.size() >= MAXIMUM) lagen.removeLast();
        lagen.push(laag);
    }

    /** Haalt de bovenste laag eraf; bij een lege stapel BEELD. */
    int terug() {
        // 0 is BEELD.
        return lagen.isEmpty() ? BEELD : lagen.pop();
    }

    int bovenste() {
        return lagen.isEmpty() ? BEELD : lagen.peek();
    }

    int onderste() {
        return lagen.isEmpty() ? BEELD : lagen.peekLast();
    }

    /** De bovenste rij- of kijklaag in de stapel, anders BEELD. */
    int ingangVanDeKeten() {
        // An ArrayDeque used as a stack iterates from top to bottom, so the first match is the
        // topmost one.
        for (int laag : lagen) {
            if (laag == RIJ_BOVEN || laag == RIJ_ONDER || laag == KIJKEN) return laag;
        }
        return BEELD;
    }

    /** Ligt GEZICHT boven de eerste rij-, kijk- of paneellaag? */
    boolean gezichtInDezeKeten() {
        for (int laag : lagen) {
            if (laag == GEZICHT) return true;
            if (laag == RIJ_BOVEN || laag == RIJ_ONDER || laag == KIJKEN || laag == PANEEL) return false;
        }
        return false;
    }

    /** Is GEZICHT de bovenste laag, met PANEEL er direct onder? */
    boolean gezichtBovenDeZenderlijst() {
        // peek() returns an Integer, which is unboxed against the int constant, so this compares
        // values.
        if (lagen.size() < 2 || lagen.peek() != GEZICHT) return false;
        Iterator<Integer> kijker = lagen.iterator();
        kijker.next();
        return kijker.next() == PANEEL;
    }

    void leeg() {
        lagen.clear();
    }

    int diepte() {
        return lagen.size();
    }
}
