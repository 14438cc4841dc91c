package nl.brimevo.launcher;

/**
 * Wat de speler bijhoudt om te bepalen of het beeld hapert en of een voorstel vervalt.
 */
final class Uitwijkstand {

    /** Hoe ver voor een stilstand een weggevallen netwerk nog meetelt. */
    static final long NETWERK_MARGE_MS = 60 * 1000;

    /**
     * State for the current channel; zap resets everything except netwerkWegOp, so a recent
     * network loss still counts after switching.
     */
    private boolean hadBeeld = false;
    private long stilSinds = 0;
    private boolean reeksAfgehandeld = false;
    /**
     * -1 means no network loss seen yet.
     */
    private long netwerkWegOp = -1;
    private boolean voorstel = false;

    // Wanneer het voorstel vervalt; 0 zolang het niet vervalt.
    private long vervaltOp = 0;

    /** Een andere zender: alles begint opnieuw. */
    void zap() {
        hadBeeld = false;
        stilSinds = 0;
        reeksAfgehandeld = false;
        voorstel = false;
        vervaltOp = 0;
    }

    /** Het beeld staat stil: onthoudt sinds wanneer, als er al beeld was. */
    void bezig(long nu) {
        // Stalls before the first picture are not recorded; expiry is paused while stalled.
        if (hadBeeld && stilSinds == 0) stilSinds = nu;
        vervaltOp = 0;
    }

    /** Het netwerk is weggevallen. */
    void netwerkWeg(long nu) {
        netwerkWegOp = nu;
    }

    /** Het internet is weggevallen. */
    void internetWeg(long nu) {
        netwerkWegOp = nu;
    }

    /** Of het beeld nu stilstaat. */
    boolean staatStil() {
        return stilSinds > 0;
    }

    /** Of er beeld is geweest en het nu niet stilstaat. */
    boolean speeltGoed() {
        return hadBeeld && stilSinds == 0;
    }

    /**
     * Bij een fout van de speler.
     *
     * @param status      de stand van de speler
     * @param netwerkfout of de fout van het netwerk komt; dan wordt nu als netwerkverlies onthouden
     * @return of de fout als hapering telt
     */
    boolean hapert(int status, boolean netwerkfout, long nu) {
        vervaltOp = 0;
        if (netwerkfout) {
            netwerkWegOp = nu;
            // Marks this stall as handled so speelt does not count it a second time.
            reeksAfgehandeld = true;
            return false;
        }
        // Only status 1 counts; other statuses leave the stall unhandled.
        if (status != 1) return false;

        reeksAfgehandeld = true;
        // Without a recorded stall, the error moment is taken as its start.
        long van = stilSinds == 0 ? nu : stilSinds;
        if (netwerkWegRond(van, nu)) return false;
        return true;
    }

    /**
     * Het beeld speelt weer.
     *
     * @return de duur van de onderbreking als die telt, anders 0
     */
    long speelt(long nu) {
        long van = stilSinds;
        boolean eerst = !hadBeeld;
        boolean reeks = reeksAfgehandeld;
        stilSinds = 0;
        reeksAfgehandeld = false;
        hadBeeld = true;
        if (voorstel) vervaltOp = nu + Uitwijken.NA_BEELD_MS;

        // Zonder eerder beeld, zonder stilstand of na een afgehandelde fout telt het niet.
        if (eerst || van == 0 || reeks) return 0;
        long duur = nu - van;
        // A stall from 10000 to 13000 lasts 3000 ms, under STILSTAND_MS, so it gives 0.
        if (!Uitwijken.onderbreekt(duur)) return 0;
        if (netwerkWegRond(van, nu)) return 0;
        return duur;
    }

    /** Er staat een voorstel. @param tonen of het vanaf nu mag vervallen */
    void voorstelGezet(boolean tonen, long nu) {
        voorstel = true;
        vervaltOp = tonen ? nu + Uitwijken.NA_BEELD_MS : 0;
    }

    boolean voorstelStaat() {
        return voorstel;
    }

    /** Wanneer het voorstel vervalt; 0 als het niet vervalt. */
    long vervaltOp() {
        return vervaltOp;
    }

    /** Of het voorstel nu mag vervallen. */
    boolean magVervallen(long nu) {
        return voorstel && vervaltOp > 0 && nu >= vervaltOp;
    }

    /**
     * Haalt het voorstel weg.
     *
     * @return of er een voorstel stond
     */
    boolean bladeren() {
        boolean was = voorstel;
        voorstelWeg();
        return was;
    }

    void voorstelWeg() {
        voorstel = false;
        vervaltOp = 0;
    }

    /**
     * Of het netwerk rond deze stilstand wegviel.
     *
     * @param van het begin van de stilstand
     * @param nu  het einde
     * @return of het netwerk tussen van - NETWERK_MARGE_MS en nu wegviel
     */
    private boolean netwerkWegRond(long van, long nu) {
        // For a stall from 100000 to 130000, a loss at 40000 or later counts; 39999 or after
        // 130000 does not.
        return netwerkWegOp >= 0 && netwerkWegOp >= van - NETWERK_MARGE_MS && netwerkWegOp <= nu;
    }
}
