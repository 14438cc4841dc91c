package nl.brimevo.launcher;

import java.util.Arrays;

/**
 * Automatische luidheidsregeling naar een vast doel van −23 LUFS.
 *
 * <p>De luidheid wordt gemeten met een K-gewogen filter (ITU-R BS.1770): een
 * high-shelf rond 1,7 kHz en een hoogdoorlaat rond 38 Hz. Per stap van 100 ms
 * wordt het gewogen vermogen verzameld; vier stappen vormen een blok van
 * 400 ms, dat elke stap opnieuw wordt beoordeeld.
 *
 * <p>Zonder opgeslagen correctie wordt eerst twintig blokken (twee seconden)
 * geleerd, waarna de versterking in een sprong naar de correctie gaat. Daarna
 * schuift het gemiddelde vermogen traag mee en volgt de versterking met
 * hoogstens {@link #TRAAG_DB_PER_S} dB per seconde. Blokken onder
 * {@link #STIL_LUFS}, of meer dan {@link #RELATIEVE_POORT_LU} LU onder het
 * gemiddelde, tellen niet mee.
 *
 * <p>Een begrenzer houdt versterkte pieken onder {@link #PLAFOND} en laat
 * daarna geleidelijk weer los.
 */
final class Luidheid {

    // --- Doel & grenzen -------------------------------------------------
    /** Doelluidheid in LUFS. */
    static final double DOEL_LUFS = -23.0;
    /** Grootste toegestane correctie in dB. */
    static final double MAX_DB = 10.0;
    /** Kleinste toegestane correctie in dB. */
    static final double MIN_DB = -15.0;
    /** Snelheid van de trage bijsturing in dB per seconde. */
    static final double TRAAG_DB_PER_S = 0.5;
    /** Blokken stiller dan deze grens tellen niet mee. */
    static final double STIL_LUFS = -70.0;
    /** Blokken zoveel LU onder het gemiddelde tellen na het leren niet mee. */
    static final double RELATIEVE_POORT_LU = 10.0;

    // --- Tijden -------------------------------------------------
    /** Tijdconstante van het lopend gemiddelde in seconden. */
    static final int GEMIDDELD_S = 10;
    /** Duur van de leerfase in milliseconden. */
    static final int LEER_MS = 2000;
    /** Duur van een sprong naar een nieuw doel in milliseconden. */
    static final int SPRONG_MS = 200;

    /** Lengte van een stap in seconden (100 ms). */
    private static final double STAP_S = 0.1;
    /** Lengte van een blok in seconden (400 ms). */
    private static final double BLOK_S = 0.4;
    /** Schaalfactor van 16-bits samples naar het bereik −1..1 (1/32768). */
    private static final double SCHAAL = 1.0 / 32768.0;

    // --- Begrenzing ---------------------------------------------------
    /** Hoogste toegestane sampleamplitude na versterking. */
    private static final double PLAFOND = 29195.397;

    // --- Filters -------------------------------------------------
    private final int kanalen;
    /** Aantal frames per stap van 100 ms. */
    private final int stapFrames;
    /** BS.1770-kanaalgewichten: LFE telt niet, surround weegt zwaarder. */
    private final double[] gewicht;
    /** Coëfficiënten van de high-shelf. */
    private final double shelfB0, shelfB1, shelfB2, shelfA1, shelfA2;
    /** Terugkoppelcoëfficiënten van de hoogdoorlaat. */
    private final double hpA1, hpA2;
    /** Filtertoestand per kanaal. */
    private final double[] shelfIn1, shelfIn2, shelfOut1, shelfOut2;
    private final double[] hpIn1, hpIn2, hpOut1, hpOut2;
    /** Factor per frame waarmee de begrenzing terugveert naar 1. */
    private final double terugval;

    // --- Meting -------------------------------------------------
    /** Gemiddeld vermogen van de laatste stappen. */
    private final double[] stapVermogen = new double[BLOK_S / STAP_S < 1 ? 1 : (int) Math.round(BLOK_S / STAP_S)];
    private int stappenGevuld, stapIndex;
    private double stapSom;
    private int stapTeller;

    /** Lopend gemiddeld blokvermogen (lineair). */
    private double gemiddeldVermogen;
    /** Of de leerfase voorbij is of een opgeslagen correctie is gebruikt. */
    private boolean geleerd;
    /** Huidige correctie in dB. */
    private double huidigDb;
    /** Gewenste correctie in dB. */
    private double doelDb;
    /** Of een snelle sprong naar het doel loopt. */
    private boolean sprong;
    private double sprongPerStap;
    /** Som van het blokvermogen tijdens het leren. */
    private double leerSom;
    private int leerBlokken;

    /** Huidige lineaire versterking. */
    private double versterking = 1.0;
    /** Verandering van de versterking per frame binnen de huidige stap. */
    private double stapVersterking;

    /** Huidige begrenzingsfactor (1 = geen begrenzing). */
    private double begrenzing = 1.0;
    /** Aantal keren dat de begrenzing is ingegaan. */
    private int begrensd;

    /** Of de regeling aan staat. */
    private boolean aan = true;
    /** Laatst gemeten luidheid in LUFS; NaN zolang er nog niets gemeten is. */
    private double gemetenLufs = Double.NaN;

    /** Gewogen energie per frame van de laatste buffer. */
    private double[] energie = new double[0];

    Luidheid(int monsterSnelheid, int kanalen) {
        this.kanalen = kanalen;
        double snelheid = monsterSnelheid;
        // At 48 kHz a step is 4800 frames. The minimum of 1 keeps the step counters working at any
        // rate.
        this.stapFrames = Math.max(1, (int) Math.round(STAP_S * snelheid));

        this.gewicht = gewichten(kanalen);

        // High-shelf van de K-weging (π·1681,97 Hz, ongeveer +4 dB).
        double k = Math.tan(5284.078578647628 / snelheid);
        double vh = Math.pow(10.0, 0.19999219269866736);
        double vb = Math.pow(vh, 0.4996667741545416);
        double kq = k / 0.7071752369554196;
        double kk = k * k;
        double norm = kq + 1.0 + kk;
        double vbkq = vb * k / 0.7071752369554196;
        this.shelfB0 = (vh + vbkq + kk) / norm;
        this.shelfB1 = (kk - vh) * 2.0 / norm;
        this.shelfB2 = (vh - vbkq + kk) / norm;
        this.shelfA1 = (kk - 1.0) * 2.0 / norm;
        this.shelfA2 = (1.0 - kq + kk) / norm;

        // Hoogdoorlaat van de K-weging (π·38,14 Hz).
        double kh = Math.tan(119.8061151453059 / snelheid);
        double khq = kh / 0.5003270373238773;
        double khkh = kh * kh;
        double normHp = khq + 1.0 + khkh;
        this.hpA1 = (khkh - 1.0) * 2.0 / normHp;
        this.hpA2 = (1.0 - khq + khkh) / normHp;

        this.shelfIn1 = new double[kanalen];  this.shelfIn2 = new double[kanalen];
        this.shelfOut1 = new double[kanalen]; this.shelfOut2 = new double[kanalen];
        this.hpIn1 = new double[kanalen];     this.hpIn2 = new double[kanalen];
        this.hpOut1 = new double[kanalen];    this.hpOut2 = new double[kanalen];

        // This is a per-frame release factor above 1. Over 0.15 s of frames the limiting factor
        // can grow by 10^0.3, about double; at 48 kHz that is 7200 frames.
        this.terugval = Math.pow(10.0, 0.3 / (monsterSnelheid * 0.15));
        opnieuw(Double.NaN);
    }

    /** BS.1770-kanaalgewichten; vanaf zes kanalen telt LFE niet en wegen Ls en Rs zwaarder. */
    private static double[] gewichten(int kanalen) {
        double[] w = new double[kanalen];
        for (int k = 0; k < kanalen; k++) w[k] = 1.0;
        // The fourth interleaved channel is taken as LFE and the fifth and sixth as surrounds.
        // With fewer than six channels, every channel weighs 1.
        if (kanalen >= 6) { w[3] = 0.0; w[4] = 1.41; w[5] = 1.41; }
        return w;
    }

    /**
     * Zet de regeling terug. Met een opgeslagen correctie (niet NaN) wordt die
     * direct gebruikt; met NaN begint de leerfase opnieuw.
     */
    void opnieuw(double opgeslagenDb) {
        for (int k = 0; k < kanalen; k++) {
            shelfIn1[k] = shelfIn2[k] = shelfOut1[k] = shelfOut2[k] = 0;
            hpIn1[k] = hpIn2[k] = hpOut1[k] = hpOut2[k] = 0;
        }
        stappenGevuld = stapIndex = stapTeller = 0;
        stapSom = 0;
        leerSom = 0;
        leerBlokken = 0;
        begrenzing = 1.0;
        begrensd = 0;
        gemetenLufs = Double.NaN;

        if (!Double.isNaN(opgeslagenDb)) {
            this.geleerd = true;
            this.huidigDb = klem(opgeslagenDb);
            // The average is set to the power that would produce this correction, so a stored +5
            // dB acts as a measured -28 LUFS and the relative gate works at once.
            this.gemiddeldVermogen = vermogenVan(DOEL_LUFS - huidigDb);
        } else {
            this.geleerd = false;
            this.gemiddeldVermogen = 0.0;
            this.huidigDb = 0.0;
        }
        this.doelDb = huidigDb;
        // When the control is off, the gain starts at 0 dB but doelDb keeps the correction, so
        // switching on jumps to it.
        if (!aan) huidigDb = 0.0;
        this.versterking = dbNaarFactor(huidigDb);
        this.stapVersterking = 0.0;
        this.sprong = false;
    }

    /** Zet de regeling aan of uit; de versterking springt naar het doel of naar 0 dB. */
    void zetAan(boolean aan) {
        if (aan == this.aan) return;
        this.aan = aan;
        begintSprong(aan ? doelDb : 0.0);
    }

    /** Start een sprong naar {@code doelDb} die {@link #SPRONG_MS} duurt. */
    private void begintSprong(double doelDb) {
        this.sprong = true;
        // The step is half the distance because two 100 ms steps fit into SPRONG_MS; a 7 dB jump
        // moves 3.5 dB per step. The distance is taken from huidigDb at the moment of the call.
        this.sprongPerStap = Math.abs(doelDb - huidigDb) * STAP_S * 1000.0 / SPRONG_MS;
    }

    /** De geleerde correctie in dB, of NaN zolang er nog niets geleerd is. */
    double geleerdeCorrectie() {
        // This is the target, which the actual gain may still be moving toward.
        return geleerd ? doelDb : Double.NaN;
    }

    /** De laatst gemeten luidheid in LUFS. */
    double gemetenLufs() { return gemetenLufs; }

    /** Hoe vaak de begrenzing is ingegaan. */
    int begrensd() {
        return begrensd;
    }

    /** De huidige versterking in dB. */
    double huidigeDb() {
        // This comes from the ramping gain, so it excludes the limiter and can fall between two
        // step values.
        return 20.0 * Math.log10(versterking);
    }

    /**
     * Meet en versterkt {@code frames} frames van {@code buf} (kanalen
     * afgewisseld) ter plaatse.
     */
    void verwerk(short[] buf, int frames) {
        // With the control off, the gain at 1 and no limiting, the buffer is left untouched and
        // the filters do not run. While a jump back to 0 dB or a release is still going on, frames
        // keep being processed without measuring.
        if (!aan && versterking == 1.0 && begrenzing == 1.0) return;
        if (aan) meet(buf, frames);

        int c = 0;
        for (int f = 0; f < frames; f++) {
            if (aan) {
                stapSom += energie[f];
                // The frame's energy is added before the step closes, so a step holds exactly
                // stapFrames frames. The gain for the new step is set on the next frame, where
                // stapTeller is 0 again.
                if (stapTeller == stapFrames - 1) sluitStap();
            }
            if (stapTeller == 0) volgendeStap();

            // Alleen bij versterking boven 1 kan het plafond worden overschreden.
            versterking += stapVersterking;
            if (versterking > 1.0) {
                double pk = 0;
                for (int k = 0; k < kanalen; k++) {
                    double s = buf[c + k] * versterking;
                    if (s < 0) s = -s;
                    if (s > pk) pk = s;
                }
                // Attack is immediate: the factor drops so that this frame's loudest channel lands
                // exactly on PLAFOND. begrensd counts only the start of a limiting episode, not
                // every limited frame.
                if (pk * begrenzing > PLAFOND) {
                    if (begrenzing == 1.0) begrensd++;
                    begrenzing = PLAFOND / pk;
                } else if (begrenzing < 1.0) {
                    begrenzing = Math.min(1.0, begrenzing * terugval);
                }
            } else if (begrenzing < 1.0) {
                begrenzing = Math.min(1.0, begrenzing * terugval);
            }

            double g = versterking * begrenzing;
            if (g != 1.0) {
                for (int k = 0; k < kanalen; k++) {
                    // Afronden en afkappen op het 16-bits bereik.
                    double v = buf[c + k] * g;
                    long w = (long) (v < 0 ? v - 0.5 : v + 0.5);
                    if (w > Short.MAX_VALUE) w = Short.MAX_VALUE;
                    else if (w < Short.MIN_VALUE) w = Short.MIN_VALUE;
                    buf[c + k] = (short) w;
                }
            }
            c += kanalen;
            if (++stapTeller == stapFrames) stapTeller = 0;
        }
    }

    /** Filtert elk kanaal met de K-weging en telt de gewogen energie per frame op in {@link #energie}. */
    private void meet(short[] buf, int frames) {
        // The energy array only grows and is reused; only the first frames entries are cleared.
        double[] energiePerFrame = energie;
        if (energiePerFrame.length < frames) { energiePerFrame = new double[frames]; energie = energiePerFrame; }
        Arrays.fill(energiePerFrame, 0, frames, 0.0);
        for (int k = 0; k < kanalen; k++) {
            double w = gewicht[k];
            if (w == 0.0) continue;
            // Filter state is kept per channel across calls, so each buffer continues the previous
            // one; opnieuw clears it.
            double zi1 = shelfIn1[k], zi2 = shelfIn2[k], zo1 = shelfOut1[k], zo2 = shelfOut2[k];
            double hi1 = hpIn1[k], hi2 = hpIn2[k], ho1 = hpOut1[k], ho2 = hpOut2[k];
            for (int f = 0, p = k; f < frames; f++, p += kanalen) {
                double x = buf[p] * SCHAAL;
                double a = shelfB0 * x + shelfB1 * zi1 + shelfB2 * zi2 - shelfA1 * zo1 - shelfA2 * zo2;
                // The high-pass feed-forward part is 1, -2, 1, so only its feedback coefficients
                // are stored.
                double b = a - 2.0 * hi1 + hi2 - hpA1 * ho1 - hpA2 * ho2;
                energiePerFrame[f] += w * b * b;
                zi2 = zi1; zi1 = x; zo2 = zo1; zo1 = a;
                hi2 = hi1; hi1 = a; ho2 = ho1; ho1 = b;
            }
            shelfIn1[k] = zi1; shelfIn2[k] = zi2; shelfOut1[k] = zo1; shelfOut2[k] = zo2;
            hpIn1[k] = hi1; hpIn2[k] = hi2; hpOut1[k] = ho1; hpOut2[k] = ho2;
        }
    }

    /** Sluit een stap van 100 ms af; zodra er genoeg stappen zijn volgt een blok. */
    private void sluitStap() {
        stapVermogen[stapIndex] = stapSom / stapFrames;
        stapIndex = (stapIndex + 1) % stapVermogen.length;
        stapSom = 0;
        if (stappenGevuld < stapVermogen.length) stappenGevuld++;
        // Once the ring is full, every new step yields a block over the last four steps, so
        // consecutive blocks overlap by 300 ms.
        if (stappenGevuld == stapVermogen.length) blok();
    }

    /** Beoordeelt het laatste blok van 400 ms en past de gewenste correctie aan. */
    private void blok() {
        double som = 0;
        for (double v : stapVermogen) som += v;
        double blok = som / stapVermogen.length;

        // Stilte telt niet mee.
        if (lufsVan(blok) < STIL_LUFS) return;

        if (!geleerd) {
            leerSom += blok;
            leerBlokken++;
            // Only non-silent blocks count, so learning can take longer than two seconds of audio.
            // A measured -30 LUFS gives +7 dB; -40 LUFS is clamped to +10 dB.
            if (leerBlokken >= 20) {                // twee seconden aan blokken
                gemiddeldVermogen = leerSom / leerBlokken;
                geleerd = true;
                gemetenLufs = lufsVan(gemiddeldVermogen);
                doelDb = klem(DOEL_LUFS - gemetenLufs);
                begintSprong(doelDb);
            }
            return;
        }
        // Blokken ver onder het gemiddelde tellen niet mee.
        if (lufsVan(blok) < lufsVan(gemiddeldVermogen) - RELATIEVE_POORT_LU) return;
        // With a block every 100 ms, a weight of 0.01 gives the average a memory of about 100
        // blocks, or 10 s. doelDb changes here without a jump, so the gain follows slowly.
        gemiddeldVermogen += (blok - gemiddeldVermogen) * 0.01;
        gemetenLufs = lufsVan(gemiddeldVermogen);
        doelDb = klem(DOEL_LUFS - gemetenLufs);
    }

    /**
     * Begint een nieuwe stap van 100 ms: bepaalt de correctie aan het einde van
     * de stap en de verandering van de versterking per frame daarheen.
     */
    private void volgendeStap() {
        // Re-anchoring to the exact factor of huidigDb at each step keeps rounding error in the
        // per-frame increments from adding up across steps.
        versterking = dbNaarFactor(huidigDb);
        double doel = aan ? doelDb : 0.0;
        double verschil = doel - huidigDb;
        // Outside a jump, the gain moves 0.5 × 0.1 = 0.05 dB per step, so a 5 dB change takes 100
        // steps, or 10 s.
        double maxstap = sprong ? sprongPerStap : TRAAG_DB_PER_S * STAP_S;
        double stap = Math.abs(verschil) <= maxstap ? doel : huidigDb + Math.signum(verschil) * maxstap;
        // A jump ends only when a step lands exactly on the target; slow tracking takes over after
        // that.
        if (stap == doel) sprong = false;
        // The gain ramps linearly to the new factor over this step's frames instead of changing
        // all at once.
        stapVersterking = (dbNaarFactor(stap) - versterking) / stapFrames;
        huidigDb = stap;
    }

    private static double klem(double db) {
        return Math.max(MIN_DB, Math.min(MAX_DB, db));
    }

    /** Of een correctie, afgerond op 0,1 dB, minstens 1 dB groot is. */
    static boolean merkbaar(double db) {
        // The value is rounded to 0.1 dB first, so 0.95 dB counts as 1.0 and is noticeable while
        // 0.94 dB is not.
        return !Double.isNaN(db) && Math.round(Math.abs(db) * 10) >= 10;
    }

    /** LUFS uit een lineair vermogen. */
    static double lufsVan(double v) {
        // Zero or negative power gives -200 LUFS instead of minus infinity, which stays below
        // STIL_LUFS.
        if (v <= 0) return -200.0;
        return -0.691 + 10.0 * Math.log10(v);
    }

    /** Lineair vermogen uit LUFS; het omgekeerde van {@link #lufsVan}. */
    static double vermogenVan(double lufs) {
        return Math.pow(10.0, (lufs + 0.691) / 10.0);
    }

    /** Zet dB om in een lineaire factor. */
    static double dbNaarFactor(double db) {
        return Math.pow(10.0, db / 20.0);
    }
}
