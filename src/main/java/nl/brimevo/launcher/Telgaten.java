package nl.brimevo.launcher;

import java.util.Arrays;

/**
 * Houdt per spoor (PID) van een transportstroom de continuïteitsteller bij.
 * Elk pakket draagt een teller van 0-15; slaat die teller pakketten over,
 * dan is er een gat. De gaten worden geteld en gebundeld gemeld.
 *
 * Na een heropening van de stroom sluiten de eerste pakketten per spoor
 * niet meer aan op de vorige; zulke gaten worden als "naad" aangemerkt,
 * de rest als "onderweg".
 */
final class Telgaten {
    /**
     * A PID is 13 bits wide, so this table has one entry for each possible track.
     */
    private static final int SPOREN = 8192;
    private static final int NULSPOOR = 0x1FFF;
    private static final int EERSTE_SPOOR = 32; // sporen onder 32 dragen tabellen

    /** Minimale tijd tussen twee meldingen. */
    static final long BUNDEL_MS = 10_000;

    private final int[] vorige = new int[SPOREN];
    private int gaten;
    private int kwijt;
    private int openGaten;
    private int openKwijt;
    private int openSpoor = -1;
    private boolean openGemarkeerd;
    private boolean meerSporen;
    private long gemeldOp = Long.MIN_VALUE;

    /** Zo lang na een heropening telt een gat nog als naad. */
    static final long ACHTERVANG_MS = 60_000;

    /** Sporen waarvan sinds de laatste heropening nog geen pakket is gezien. */
    private final boolean[] naadOpen = new boolean[SPOREN];
    private long heropendOp = Long.MIN_VALUE;
    private boolean laatsteOpNaad;

    Telgaten() {
        // -1 means no counter has been seen on that track yet; the first packet only seeds it and
        // never counts as a gap.
        Arrays.fill(vorige, -1);
    }

    /**
     * Telt een pakket door; geeft het aantal ontbrekende pakketten terug.
     *
     * Herhalingen tellen niet, en pakketten zonder payload houden de teller
     * stil.
     */
    int pakket(byte[] pakket, int tsBegin) {
        // The PID is the low 5 bits of byte 1 followed by all of byte 2.
        int pid = (pakket[tsBegin + 1] & 0x1F) << 8 | (pakket[tsBegin + 2] & 0xFF);
        // These are bits 5-4 of byte 3: bit 0 of the result means a payload is present, bit 1
        // means an adaptation field is present.
        int adaptatie = (pakket[tsBegin + 3] >> 4) & 3;
        if (pid == NULSPOOR || pid < EERSTE_SPOOR) return 0;   // nulspoor en tabelsporen
        if ((adaptatie & 1) == 0) return 0;       // geen payload
        int teller = pakket[tsBegin + 3] & 0x0F;
        int vorige = this.vorige[pid];
        this.vorige[pid] = teller;
        // The seam flag is read and cleared for every packet with payload, gap or not, so only the
        // first packet after a reopen can fall on the seam.
        boolean naad = naadOpen[pid];
        naadOpen[pid] = false;
        // An equal counter is a repeated packet, and the previous value plus one, modulo 16, is
        // the normal next value.
        if (vorige < 0 || teller == vorige || teller == ((vorige + 1) & 0x0F)) return 0;
        // Subtraction binds tighter than &, so the difference wraps modulo 16: previous 14 and
        // counter 2 gives (2 - 14 - 1) & 15 = 3 missing packets (15, 0 and 1).
        int mist = teller - vorige - 1 & 0x0F;
        laatsteOpNaad = naad;
        gaten++;
        kwijt += mist;
        // A gap on a different track than the previous unreported gap switches the report to "more
        // tracks".
        if (openSpoor >= 0 && openSpoor != pid) meerSporen = true;
        openSpoor = pid;
        openGaten++;
        openKwijt += mist;
        openGemarkeerd |= gemarkeerd(pakket, tsBegin, adaptatie);
        return mist;
    }

    /**
     * De stroom is op {@code nu} heropend: elk spoor staat vanaf nu open
     * voor een naad tot er weer een pakket op langskomt.
     */
    void heropend(long nu) {
        Arrays.fill(naadOpen, true);
        heropendOp = nu;
    }

    /**
     * Valt het laatst getelde gat op de naad van een recente heropening?
     */
    boolean naad(long nu) {
        // Long.MIN_VALUE means never reopened; it is tested first because nu - Long.MIN_VALUE
        // would overflow.
        boolean naad = laatsteOpNaad && heropendOp != Long.MIN_VALUE && nu - heropendOp <= ACHTERVANG_MS;
        laatsteOpNaad = false; // een gat wordt maar één keer ingedeeld
        // Every call sorts one gap as seam or en route, so call this once after each gap that
        // pakket reports.
        if (naad) openNaad++; else openOnderweg++;
        return naad;
    }

    private int openNaad;
    private int openOnderweg;

    /** Adaptatieveld aanwezig en niet leeg, met de discontinuïteitsvlag gezet. */
    private static boolean gemarkeerd(byte[] pakket, int tsBegin, int adaptatie) {
        if ((adaptatie & 2) == 0) return false;
        int veld = pakket[tsBegin + 4] & 0xFF;
        // A zero-length adaptation field has no flag byte; 0x80 in the flag byte is the
        // discontinuity indicator.
        return veld > 0 && (pakket[tsBegin + 5] & 0x80) != 0;
    }

    /**
     * De samenvatting van de open gaten, of null als er niets te melden is
     * of de vorige melding minder dan {@link #BUNDEL_MS} geleden was.
     */
    String melding(long nu, String quality, long sindsHeropening) {
        if (openGaten == 0) return null;
        // While gemeldOp is still Long.MIN_VALUE, the first report always goes out.
        if (gemeldOp != Long.MIN_VALUE && nu - gemeldOp < BUNDEL_MS) return null;
        StringBuilder bericht = new StringBuilder("stroom: telgat");
        if (openGaten > 1) bericht.append(" x").append(openGaten);
        bericht.append(meerSporen ? " op meer sporen, laatst " : " op spoor ").append(openSpoor);
        if (quality != null) bericht.append(" (").append(quality).append(')');
        bericht.append(", ").append(openKwijt).append(openKwijt == 1 ? " pakket" : " pakketten").append(" kwijt");
        if (openGemarkeerd) bericht.append(", gemarkeerd");
        if (openNaad > 0 && openOnderweg > 0) bericht.append(", ").append(openNaad)
            .append(" naad en ").append(openOnderweg).append(" onderweg");
        else if (openNaad > 0) bericht.append(", naad");
        else if (openOnderweg > 0) bericht.append(", onderweg");
        bericht.append(sindsHeropening < 0 ? ", zonder heropening" : ", " + sindsHeropening / 1000 + " s na heropening");
        bericht.append(" (").append(gaten).append(" sinds openen)");
        // Only the unreported counters are reset; gaten and kwijt keep counting from the moment
        // the stream was opened.
        gemeldOp = nu;
        openGaten = 0;
        openKwijt = 0;
        openSpoor = -1;
        openGemarkeerd = false;
        meerSporen = false;
        openNaad = 0;
        openOnderweg = 0;
        return bericht.toString();
    }

    /** Het spoor van het laatste nog niet gemelde gat, of -1. */
    int openSpoor() {
        return openSpoor;
    }

    int gaten() {
        return gaten;
    }

    int kwijt() {
        return kwijt;
    }
}
