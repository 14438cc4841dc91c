package nl.brimevo.launcher;

import android.net.Uri;
import android.util.Log;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Houdt een MPEG-TS-stroom doorlopend: geeft de onderliggende bron geen bytes meer, dan
 * heropenen wij haar zelf en gooien het herhaalde stuk weg tot de PCR voorbij de laatst
 * doorgegeven klok is.
 */
public final class Doorlopend implements DataSource {

    /** Wat dit laagje mag doen. */
    public interface Mag {
        /** Mag de klok van de doorgegeven pakketten hersteld worden? */
        default boolean klokHerstellen() {
            // Off unless a Mag overrides it, and open() also requires hervatten() before it
            // creates a Klokherstel.
            return false;
        }

        /** Mag de bron heropend worden als ze geen bytes meer geeft? */
        boolean hervatten();
    }

    private final DataSource bron;
    private final Mag mag;
    private final Klok klok;
    private final Klokherstel.Melder melder;

    /** De opener die dit laagje maakte, om mee te tellen wie er nu leest. */
    private volatile Fabriek fabriek;

    /** Het klokherstel, of {@code null} als dat niet mag. */
    private volatile Klokherstel herstel;

    /** Het laatst geopende verzoek, om mee te heropenen. */
    private DataSpec laatste;

    /** De bron is geopend en nog niet gesloten. */
    private boolean staatOpen;

    /** Hoe vaak we na elkaar heropenen zonder dat er genoeg bytes kwamen. */
    private static final int LEEG_ACHTER_ELKAAR = 3;

    static final int PAKKET = 188;
    /**
     * 564 bytes (three packets). Only once this many bytes lie in the block without an alignment
     * is the stream passed through as non-TS; fewer bytes wait for the next read.
     */
    static final int OORDEEL_NA = 3 * PAKKET;
    private static final int PAKKETTEN_PER_RONDE = 64;
    /**
     * 60 s at 90 kHz (5,400,000 / 90,000). This is how far behind the discard clock a repeated
     * part may start before discarding is abandoned.
     */
    private static final long WEGGOOIEN_HOOGSTENS = 5_400_000L;
    /**
     * 600 s at 90 kHz. A clock jump larger than this in either direction ends discarding at once.
     */
    private static final long SPRONG_TE_GROOT = 54_000_000L;
    /**
     * 100 packets (18,800 / 188). After this many bytes since a reopen, the counter of empty
     * reopens is cleared.
     */
    private static final long GENOEG_NA_HEROPENEN = 18_800L;
    static final byte SYNC = 0x47;
    /** PCR draait op 90 kHz. */
    static final long PCR_PER_SECONDE = 90_000L;

    /**
     * 12,032 bytes (64 packets). uit has the same size because verwerk copies at most one block
     * into it.
     */
    private final byte[] blok = new byte[PAKKETTEN_PER_RONDE * PAKKET];
    private final byte[] uit = new byte[PAKKETTEN_PER_RONDE * PAKKET];
    private int inBlok;
    private int klaarVan;
    private int klaarTot;

    /** Laatst doorgestroomde klok, in 90 kHz-eenheden. */
    private long laatstePcr = -1;
    /** {@code true} zolang wij bytes van het herhaalde stuk wegwerpen. */
    private boolean gooitWeg;
    /** De klok waarvanaf wij weggooien, in 90 kHz-eenheden. */
    private long weggooienVanaf;
    /** Pakketten weggegooid sinds de laatste heropening. */
    private int weggegooidOpDeNaad;
    /** De eerste klok na de heropening. */
    private long eersteKlokNaHeropenen = -1;
    /** Of tijdens het weggooien de klok van {@link #weggooienVanaf} terugkwam. */
    private boolean gelijkeKlokGezien;
    /** Weggegooide pakketten na die gelijke klok. */
    private int naGelijkeKlok;
    /** Pakketten sinds de laatste doorgegeven klok. */
    private int naLaatsteKlok;
    /** {@link #naLaatsteKlok} op het moment van heropenen. */
    private int naLaatsteKlokOud;

    // Wat er niet meer klopte op de naad, alleen om het te melden: wij kunnen het niet
    // herstellen.
    /** Bytes die bij het heropenen nog in het blok lagen. */
    private int halfPakketOpDeNaad;
    /** Hoe ver de eerste klok na heropenen van de weggooiklok lag, in ms. */
    private long naadKlokMs;
    private int naadPakketten = -1;
    private int naadDubbel = -1;
    private int naadVerloren = -1;
    private boolean alsTsHerkend;

    // -- uitlezingen voor de Telgat-melding -----------------------------------------------

    /** Houdt de telgaten in de stroom bij. */
    private Telgaten telgaten = new Telgaten();
    /** Wanneer wij zijn heropend, voor de duur straks. */
    private long heropendOp = -1;

    private int hervat;
    private int legeHeropeningen;
    private long sindsHeropening;
    // Gezet als het heropenen is opgegeven.
    private boolean gafOp;

    Klokherstel herstel() {
        return herstel;
    }

    Telgaten telgaten() {
        return telgaten;
    }

    private static long nuMs() {
        return System.nanoTime() / 1_000_000;
    }

    /** Of {@link #gafOp} gezet is. */
    boolean gafOp() {
        return gafOp;
    }

    /** Opent de onderliggende bron en meldt een timeout aan de klok. */
    private long openOnder(DataSpec spec) throws IOException {
        try {
            return bron.open(spec);
        } catch (IOException e) {
            // Only a timeout somewhere in the cause chain counts as no answer; the exception is
            // rethrown either way.
            if (klok != null && isTijdOm(e)) {
                klok.geenAntwoord();
            }
            throw e;
        }
    }

    /** Leest uit de onderliggende bron en houdt bij wie leest en hoe lang dat duurt. */
    private int leesOnder(byte[] buffer, int afset, int lengte) throws IOException {
        long start = System.nanoTime();
        Fabriek fabriek = this.fabriek;
        if (fabriek != null) {
            // Registered for the length of the call so Fabriek.leestAlMs can see a read that
            // hangs. The local copy makes put and remove hit the same map.
            fabriek.lezend.put(this, start);
        }
        try {
            return bron.read(buffer, afset, lengte);
        } finally {
            // Removed in finally, so a read that throws does not stay listed as reading.
            if (fabriek != null) {
                fabriek.lezend.remove(this);
            }
            if (klok != null) {
                klok.leesduur(sinds(start));
            }
        }
    }

    private static long sinds(long start) {
        return (System.nanoTime() - start) / 1_000_000;
    }

    /** Zit er een {@link SocketTimeoutException} in de keten van oorzaken? */
    static boolean isTijdOm(Throwable wat) {
        for (Throwable t = wat; t != null; t = t.getCause()) {
            if (t instanceof SocketTimeoutException) {
                return true;
            }
        }
        return false;
    }

    /**
     * klok and melder may be null; klok is checked before every call.
     */
    public Doorlopend(DataSource bron, Mag mag, Klok klok, Klokherstel.Melder melder) {
        this.bron = bron;
        this.mag = mag;
        this.klok = klok;
        this.melder = melder;
    }

    public Doorlopend(DataSource bron, Mag mag) {
        this(bron, mag, null, null);
    }

    /**
     * @param klok mag {@code null} zijn — dan houdt niemand bij hoe vaak het antwoord
     *             uitbleef.
     */
    public Doorlopend(DataSource bron, Mag mag, Klok klok) {
        this(bron, mag, klok, null);
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        this.laatste = spec;
        this.staatOpen = true;
        // The stream state restarts here, including a new Klokherstel below. legeHeropeningen and
        // the seam figures are kept.
        inBlok = 0;
        klaarVan = 0;
        klaarTot = 0;
        laatstePcr = -1;
        gooitWeg = false;
        hervat = 0;
        sindsHeropening = 0;
        gafOp = false;
        telgaten = new Telgaten();
        heropendOp = -1;
        alsTsHerkend = false;
        // Klokherstel alleen als ook hervatten mag.
        herstel = mag.hervatten() && mag.klokHerstellen() ? new Klokherstel(melder) : null;
        return openOnder(spec);
    }

    @Override
    public int read(byte[] buffer, int afset, int lengte) throws IOException {
        while (true) {
            // Output prepared by verwerk is handed out first, possibly over several calls, before
            // anything new is read.
            if (klaarVan < klaarTot) {
                int stuk = Math.min(lengte, klaarTot - klaarVan);
                System.arraycopy(uit, klaarVan, buffer, afset, stuk);
                klaarVan += stuk;
                return stuk;
            }
            // Without resuming, bytes bypass the block entirely, so there is no alignment, no
            // discarding and no clock restoration.
            if (!mag.hervatten()) {
                // Zonder hervatten lezen wij gewoon door.
                return leesOnder(buffer, afset, lengte);
            }
            // A full block would make the read ask for zero bytes, so start over at 0 and drop
            // what lay there.
            if (inBlok >= blok.length) {
                inBlok = 0;
            }
            int aantal = leesOnder(blok, inBlok, blok.length - inBlok);

            if (aantal == -1) {
                // Geen TS herkend: geef wat er nog in het blok ligt ongewijzigd door.
                if (!alsTsHerkend && inBlok > 0) {
                    System.arraycopy(blok, 0, uit, 0, inBlok);
                    klaarVan = 0;
                    klaarTot = inBlok;
                    inBlok = 0;
                    continue;
                }
                // Gives up after 3 reopens in a row that each brought fewer than 18,800 bytes, or
                // as soon as a reopen fails.
                if (staatOpen && mag.hervatten()) {
                    // Zelf heropenen, zolang dat niet te vaak na elkaar leeg bleef.
                    if (legeHeropeningen < LEEG_ACHTER_ELKAAR && heropen()) {
                        continue;
                    }
                    gafOp = true;
                }
                // Also returned after close, because staatOpen is then false and no reopen is
                // tried.
                return -1;
            }

            sindsHeropening += aantal;
            if (sindsHeropening >= GENOEG_NA_HEROPENEN) {
                // Genoeg bytes na de heropening: de teller begint opnieuw.
                legeHeropeningen = 0;
            }
            inBlok += aantal;
            verwerk();
        }
    }

    private void verwerk() {
        klaarVan = 0;
        klaarTot = 0;

        // Bytes before the first aligned sync byte are skipped and never delivered.
        int begin = uitlijnen();
        if (begin < 0) {
            // Geen TS-uitlijning: wacht op genoeg bytes en geef ze dan ongewijzigd door.
            if (inBlok < OORDEEL_NA) {
                return;
            }
            System.arraycopy(blok, 0, uit, 0, inBlok);
            klaarTot = inBlok;
            inBlok = 0;
            return;
        }
        alsTsHerkend = true;

        int i = begin;
        // Whether this chunk delivers anything. It turns true partway through the chunk when
        // discarding ends.
        boolean kopieren = !gooitWeg;
        while (i + PAKKET <= inBlok) {
            long pcr = pcrUit(blok, i);
            if (pcr >= 0) {
                if (gooitWeg && eersteKlokNaHeropenen < 0) eersteKlokNaHeropenen = pcr;
                // The packet with the first clock past the last delivered one is the first to go
                // out again; earlier packets in this chunk stay discarded.
                if (gooitWeg && voorbij(pcr)) {
                    gooitWeg = false;
                    meldNaad(pcr);
                    begin = i; // vanhier kopiëren we het nieuwe verhaal weer
                    kopieren = true;
                }
                // laatstePcr only follows delivered packets, so while discarding it still equals
                // weggooienVanaf.
                if (!gooitWeg) {
                    laatstePcr = pcr;
                }
            }

            // Kept for the seam report: naGelijkeKlok counts the discarded packets after the
            // discard clock turned up again.
            if (gooitWeg) {
                weggegooidOpDeNaad++;
                if (gelijkeKlokGezien) {
                    naGelijkeKlok++;
                } else if (pcr >= 0 && pcr == weggooienVanaf) {
                    gelijkeKlokGezien = true;
                }
            } else {
                // Packets since the last clock that went out. It is saved at reopen to separate
                // repeated packets from new ones.
                naLaatsteKlok = pcr >= 0 ? 0 : naLaatsteKlok + 1;
            }
            if (!gooitWeg) {
                // Continuity is only checked on packets that look aligned: a sync byte here and
                // one a packet further on, or the block ends before that.
                if (blok[i] == SYNC && (i + 2 * PAKKET > inBlok || blok[i + PAKKET] == SYNC)
                        && telgaten.pakket(blok, i) > 0) {
                    Kijkcijfers.TOESTEL.telgat(telgaten.naad(nuMs()));
                }
            }
            i += PAKKET;
        }
        meldTelgat();
        if (kopieren && i > begin) {
            // Clock restoration sees exactly the delivered range, before it is copied to uit.
            herstelKlok(begin, i);
            System.arraycopy(blok, begin, uit, 0, i - begin);
            klaarTot = i - begin;
        }

        // An incomplete trailing packet (under 188 bytes) moves to the front, to be completed by
        // the next read.
        int over = inBlok - i;
        if (over > 0) {
            System.arraycopy(blok, i, blok, 0, over);
        }
        inBlok = over;
    }

    /** Meldt een open telgat in het spelerlog. */
    private void meldTelgat() {
        int openSpoor = telgaten.openSpoor();
        if (openSpoor >= 0) {
            Klokherstel herstel = this.herstel;
            long nu = nuMs();
            String soort = herstel == null ? null : herstel.soortNaam(openSpoor);
            String melding = telgaten.melding(nu, soort, heropendOp < 0 ? -1 : nu - heropendOp);
            if (melding != null) {
                Spelerlog.i(melding);
            }
        }
    }

    private void herstelKlok(int begin, int eind) {
        Klokherstel herstel = this.herstel;
        if (herstel == null) {
            return;
        }
        int plek = begin;
        while (plek + PAKKET <= eind) {
            boolean volgtSync = plek + 2 * PAKKET > inBlok || blok[plek + PAKKET] == SYNC;
            if (blok[plek] == SYNC && volgtSync) {
                herstel.pakket(blok, plek);
            }
            plek += PAKKET;
        }
    }

    /** Is {@code pcr} voorbij de laatst doorgegeven klok, zodat het weggooien kan stoppen? */
    private boolean voorbij(long pcr) {
        // No clock delivered yet means there is nothing to compare against, so discarding ends at
        // once.
        if (laatstePcr < 0) {
            return true;
        }
        long sprong = pcr - laatstePcr;
        if (sprong > SPRONG_TE_GROOT || sprong < -SPRONG_TE_GROOT) {
            // Te ver gesprongen: waarschijnlijk geen doorlopende stroom meer.
            Log.w("player", "stroom: de klok sprong te ver, weggooien gestopt");
            return true;
        }
        // Hoogstens een minuut terug van waar het weggooien begon; verder terug gaat de rest door.
        if (weggooienVanaf < 0 || pcr >= weggooienVanaf - WEGGOOIEN_HOOGSTENS) {
            return sprong > 0;
        }
        Log.w("player", "stroom: meer dan een minuut overlap, de rest gaat door");
        return true;
    }

    /**
     * De eerste plek in het blok met een sync-byte, gevolgd door nog een sync-byte een pakket
     * verder (of het einde van het blok), of {@code -1}.
     */
    private int uitlijnen() {
        for (int afset = 0; afset + PAKKET <= inBlok; afset++) {
            if (blok[afset] == SYNC && (afset + 2 * PAKKET > inBlok || blok[afset + PAKKET] == SYNC)) {
                return afset;
            }
        }
        return -1;
    }

    /** PCR uit een TS-pakket, in 90 kHz, of {@code -1} als dit pakket geen klok draagt. */
    static long pcrUit(byte[] pakket, int afset) {
        // Adaptation field control 2 or 3 means an adaptation field is present; other packets
        // carry no PCR.
        int adaptatie = (pakket[afset + 3] & 0x30) >> 4;
        if (adaptatie != 2 && adaptatie != 3) {
            return -1;
        }
        // Byte 4 is the adaptation field length, which must hold the flags plus 6 PCR bytes. Bit
        // 0x10 of byte 5 is the PCR flag.
        if ((pakket[afset + 4] & 0xff) >= 7 && (pakket[afset + 5] & 0x10) != 0) {
            // The 33-bit PCR base comes from bytes 6 to 9 and the top bit of byte 10. The 27 MHz
            // extension is ignored, so the value is in 90 kHz units.
            long basis = (long) (pakket[afset + 6] & 0xff) << 25
                    | (long) (pakket[afset + 7] & 0xff) << 17
                    | (long) (pakket[afset + 8] & 0xff) << 9
                    | (long) (pakket[afset + 9] & 0xff) << 1;
            return (long) (pakket[afset + 10] & 0x80) >> 7 | basis;
        }
        return -1;
    }

    private void meldNaad(long pcr) {
        // Hoe ver de eerste klok na heropenen van de plek van het weggooien lag.
        long afstand = eersteKlokNaHeropenen >= 0 && weggooienVanaf >= 0
                ? eersteKlokNaHeropenen - weggooienVanaf : 0;
        naadPakketten = weggegooidOpDeNaad;
        // 90,000 ticks give 1000 ms. Positive means the new connection started ahead of the
        // discard clock; negative means it repeated earlier data.
        naadKlokMs    = 1000 * afstand / PCR_PER_SECONDE;
        if (gelijkeKlokGezien) {
            // Example: 10 packets were discarded after the repeated clock, and 4 had already gone
            // out after it before the reopen. That gives 6 new packets lost and the rest
            // duplicates.
            naadVerloren = Math.max(0, naGelijkeKlok - naLaatsteKlokOud);
            naadDubbel = weggegooidOpDeNaad - naadVerloren;
        } else if (afstand > 0) {
            naadVerloren = naadPakketten;
            naadDubbel = 0;
        } else {
            // -1: without the repeated clock, duplicates and new packets cannot be told apart.
            naadVerloren = -1;
            naadDubbel = -1;
        }
        Log.i("player", "stroom: overlap eruit, klok weer bij " + (pcr / PCR_PER_SECONDE)
                + " s; " + weggegooidOpDeNaad + " pakketten weg (" + weggegooidOpDeNaad * (long) PAKKET + " bytes)"
                + (naadVerloren < 0 ? ", dubbel en nieuw niet te scheiden"
                        : ": " + naadDubbel + " dubbel en " + naadVerloren + " nieuw, dus verloren")
                + "; " + halfPakketOpDeNaad + " bytes van het halve pakket"
                + "; de nieuwe verbinding begon " + Math.abs(naadKlokMs) + " ms "
                + (afstand > 0 ? "verder (geen overlap)" : "terug (overlap)"));
    }

    /** Pakketten weggegooid op de laatste naad. */
    long naadPakketten() {
        return naadPakketten;
    }

    int naadDubbel() {
        return naadDubbel;
    }

    int naadVerloren() {
        return naadVerloren;
    }

    long naadKlokMs() {
        return naadKlokMs;
    }

    /** Sluit de bron en opent haar opnieuw met het laatste verzoek. */
    private boolean heropen() {
        try {
            bron.close();
        } catch (IOException weinig) {
            // Een fout bij het sluiten doet er niet toe.
        }
        try {
            openOnder(laatste);
        } catch (IOException mislukt) {
            Log.w("player", "stroom: heropenen mislukt: " + mislukt);
            // A failed open makes read set gafOp and return -1.
            return false;
        }
        hervat++;
        legeHeropeningen++;
        sindsHeropening = 0;
        heropendOp = nuMs();
        telgaten.heropend(heropendOp);
        // The partial packet left in the block is only counted here; inBlok = 0 below drops it.
        halfPakketOpDeNaad = inBlok;
        weggegooidOpDeNaad = 0;
        eersteKlokNaHeropenen = -1;
        naLaatsteKlokOud = naLaatsteKlok;
        naLaatsteKlok = 0;
        gelijkeKlokGezien = false;
        naGelijkeKlok = 0;
        inBlok = 0;
        klaarVan = 0;
        klaarTot = 0;
        // Alleen weggooien als er al een klok bekend is.
        gooitWeg = laatstePcr >= 0;
        // The discard clock stays fixed until the next reopen, and voorbij measures against it.
        weggooienVanaf = laatstePcr;
        Log.i("player", "stroom: hervat (" + hervat + ") vanaf klok "
                + (laatstePcr < 0 ? "onbekend" : (laatstePcr / PCR_PER_SECONDE) + " s"));
        return true;
    }

    @Override public void addTransferListener(TransferListener listener) {
        bron.addTransferListener(listener);
    }
    @Override public Uri getUri() {
        return bron.getUri();
    }
    @Override public Map<String, List<String>> getResponseHeaders() {
        return bron.getResponseHeaders();
    }
    @Override public void close() throws IOException {
        // Cleared before closing, so a later end of stream is not answered with a reopen.
        staatOpen = false;
        bron.close();
    }

    /** Krijgt te horen wanneer een antwoord uitbleef en hoe lang het lezen duurde. */
    public interface Klok {
        /** Het openen liep vast op een timeout. */
        void geenAntwoord();
        /** Hoe lang een leesopdracht duurde, in ms. */
        void leesduur(long ms);
    }

    /** Maakt {@link Doorlopend}-bronnen en houdt bij welke daarvan nu lezen. */
    public static final class Fabriek implements DataSource.Factory {
        private final DataSource.Factory onder;
        private final Mag mag;
        private final Klok klok;
        private final Klokherstel.Melder melder;

        /** Wat er nu leest, en sinds wanneer. */
        final ConcurrentHashMap<Doorlopend, Long> lezend = new ConcurrentHashMap<>();
        /** De laatst gebouwde bron. */
        private volatile Doorlopend laatste;

        public Fabriek(DataSource.Factory onder, Mag mag) {
            this(onder, mag, null);
        }

        public Fabriek(DataSource.Factory onder, Mag mag, Klok klok) {
            this(onder, mag, klok, null);
        }

        public Fabriek(DataSource.Factory onder, Mag mag, Klok klok, Klokherstel.Melder melder) {
            this.onder = onder;
            this.mag = mag;
            this.klok = klok;
            this.melder = melder;
        }

        @Override
        public DataSource createDataSource() {
            Doorlopend doorlopend = new Doorlopend(onder.createDataSource(), mag, klok, melder);
            // Set after construction, so every source from this factory reports its reads to
            // lezend.
            doorlopend.fabriek = this;
            laatste = doorlopend;
            return doorlopend;
        }

        /** Hoe lang de langste lopende leesopdracht al duurt, in ms — {@code 0} als er niets leest. */
        long leestAlMs() {
            long nu = System.nanoTime();
            long langste = 0;
            // Values are System.nanoTime at the start of a read. A read that returns is removed,
            // so only reads still in progress age.
            for (long sinds : lezend.values()) {
                langste = Math.max(langste, (nu - sinds) / 1_000_000);
            }
            return langste;
        }

        /** Het klokherstel van de laatst gebouwde bron. */
        Klokherstel herstel() {
            return laatste == null ? null : laatste.herstel();
        }

        /** Gaf de laatst gebouwde bron het heropenen op? */
        boolean gafOp() {
            Doorlopend laatste = this.laatste;
            return laatste != null && laatste.gafOp();
        }
    }
}
