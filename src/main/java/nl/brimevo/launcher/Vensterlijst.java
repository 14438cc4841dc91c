package nl.brimevo.launcher;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Een lijst tegels die in vensters uit de catalogus gehaald worden.
 *
 * Alleen het venster rond de laatst gevraagde plek wordt bewaard; de grootte
 * van de lijst is vooraf geteld.
 */
final class Vensterlijst extends AbstractList<Tegel> {

    /**
     * Windows start at multiples of this length.
     */
    private static final int VENSTER_LENGTE = 60;

    private final Catalogus catalogus;
    private final int soort;
    private final String waar;
    private final String[] waarden;
    private final String ordening;
    /**
     * The size is fixed when built; later catalogue changes do not alter it.
     */
    private final int aantal;

    /** Hoe lang het tellen duurde; alleen bij het eerste venster gemeld, daarna -1. */
    private long telMs;

    private List<Tegel> venster = new ArrayList<>();
    private int vensterVan = -1;

    Vensterlijst(Catalogus catalogus, int soort, String waar, String[] waarden, String ordening,
                 int aantal, long telMs) {
        this.catalogus = catalogus;
        this.soort = soort;
        this.waar = waar;
        this.waarden = waarden;
        this.ordening = ordening;
        this.aantal = Math.max(0, aantal);
        this.telMs = telMs;
    }

    @Override
    public int size() {
        return aantal;
    }

    /**
     * De tegel op deze plek; haalt zo nodig het venster eromheen.
     */
    @Override
    public Tegel get(int plek) {
        if (plek < 0 || plek >= aantal) {
            throw new IndexOutOfBoundsException("plek " + plek + " van " + aantal);
        }
        // Only one window is held; moving back and forth between windows fetches each one again.
        if (vensterVan < 0 || plek < vensterVan || plek >= vensterVan + venster.size()) {
            haal(plek);
        }
        int binnen = plek - vensterVan;
        if (binnen >= 0 && binnen < venster.size()) return venster.get(binnen);
        // Een lege tegel als het venster de plek niet bevat.
        return soort == Catalogus.FILM
                ? new Film("", "", 0, "", "")
                : new Serie("", "", "", "");
    }

    private void haal(int plek) {
        // Place 125 gives a window starting at 120 that covers 120 to 179.
        int van = (plek / VENSTER_LENGTE) * VENSTER_LENGTE;
        long begin = System.nanoTime();
        venster = catalogus.venster(soort, waar, waarden, ordening, van, VENSTER_LENGTE);
        vensterVan = van;
        long nuMs = (System.nanoTime() - begin) / 1_000_000;
        Catalogus.meldVenster(soort, aantal, telMs, nuMs, van);
        // The counting time is reported with the first window only.
        telMs = -1;
    }
}
