package nl.brimevo.launcher;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.util.IdentityHashMap;

/**
 * Meet de aanvoer over het netwerk in bits per seconde, hoe lang de server over een antwoord
 * doet en hoe lang het lezen stil lag.
 */
public class Doorvoermeter implements TransferListener, Doorlopend.Klok {

    private static final long VENSTER_MS = 2000;

    /** Lengte van het meetvenster in ms. */
    private volatile long vensterMs = VENSTER_MS;
    private long vensterBegon;
    private long laatsteByte;
    private long bytesInVenster;
    private long laatsteBps;
    private volatile long stilteNaMs = 4000;
    // Per bron het moment van openen, op identiteit.
    private final IdentityHashMap<Object, Long> geopend = new IdentityHashMap<>();
    private long antwoordMaxMs;
    private int antwoorden;
    private int zonderAntwoord;
    private long stilteMaxMs;

    /** De laatste meting, of {@code 0} als er langer dan {@link #stilteNaMs} niets binnenkwam. */
    public synchronized long bitsPerSeconde() {
        // True when more than stilteNaMs has passed since the last byte arrived. laatsteByte 0
        // means nothing has been measured since begin().
        if (laatsteByte > 0 && System.currentTimeMillis() - laatsteByte > stilteNaMs) {
            return 0;
        }
        return laatsteBps;
    }

    /** Na hoeveel ms zonder bytes de meting op nul valt; minstens 4000. */
    public void zetStilteNa(long ms) {
        this.stilteNaMs = Math.max(4000, ms);
    }

    /** Lengte van het meetvenster in ms; minstens 2000. */
    public void zetVenster(long ms) {
        this.vensterMs = Math.max(VENSTER_MS, ms);
    }

    // -- hoe snel de server het verzoek aanneemt -------------------------------------------

    public synchronized long antwoordMaxMs() {
        return antwoordMaxMs;
    }

    public synchronized int antwoorden() {
        return antwoorden;
    }

    public synchronized int zonderAntwoord() {
        return zonderAntwoord;
    }

    public synchronized long stilteMaxMs() {
        return stilteMaxMs;
    }

    synchronized void opent(Object bron, long nu) {
        geopend.put(bron, nu);
    }

    synchronized void antwoordt(Object bron, long nu) {
        Long open = geopend.remove(bron);
        // Only counted when the opening was seen after the last begin().
        if (open != null) {
            antwoordMaxMs = Math.max(antwoordMaxMs, nu - open);
            antwoorden++;
        }
    }

    private static long nu() {
        return System.nanoTime() / 1_000_000;
    }

    // -- Doorlopend.Klok --

    @Override
    public synchronized void geenAntwoord() {
        zonderAntwoord++;
    }

    @Override
    public synchronized void leesduur(long ms) {
        stilteMaxMs = Math.max(stilteMaxMs, ms);
    }

    /** Zet alle metingen terug op nul. */
    public synchronized void begin() {
        vensterBegon = 0;
        laatsteByte = 0;
        bytesInVenster = 0;
        laatsteBps = 0;
        geopend.clear();
        antwoordMaxMs = 0;
        antwoorden = 0;
        zonderAntwoord = 0;
        stilteMaxMs = 0;
    }

    @Override
    public synchronized void onBytesTransferred(DataSource bron, DataSpec spec, boolean naarApparaat, int aantal) {
        // Only transfers with naarApparaat set are measured.
        if (!naarApparaat) return;
        long nu = System.currentTimeMillis();
        laatsteByte = nu;
        // The window starts at the first such byte after begin().
        if (vensterBegon == 0) {
            vensterBegon = nu;
            bytesInVenster = 0;
        }
        bytesInVenster += aantal;
        long verstreken = nu - vensterBegon;
        if (verstreken >= vensterMs) {
            // Example: 500,000 bytes over 2000 ms give 500,000 × 8000 / 2000 = 2,000,000 bits per
            // second.
            laatsteBps = bytesInVenster * 8000L / verstreken;
            vensterBegon = nu;
            bytesInVenster = 0;
        }
    }

    @Override public void onTransferInitializing(DataSource bron, DataSpec spec, boolean naarApparaat) {
        if (naarApparaat) {
            opent(bron, nu());
        }
    }

    @Override public void onTransferStart(DataSource bron, DataSpec spec, boolean naarApparaat) {
        if (naarApparaat) {
            // Response time is the gap between initialising and starting a transfer of the same
            // source instance.
            antwoordt(bron, nu());
        }
    }

    @Override public void onTransferEnd(DataSource bron, DataSpec spec, boolean naarApparaat) {}
}
