package nl.brimevo.launcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Klokherstel haalt sprongen uit de tijdstempels (PCR, PTS en DTS) van een MPEG-2
 * transportstroom.  Per spoor wordt een verschuiving bijgehouden die bij de tijdstempels van
 * de bron wordt opgeteld; de herstelde tijdstempels worden in de pakketten zelf teruggeschreven.
 * Bij een sprong wordt een nieuwe verschuiving gekozen die aansluit op de laatste uitvoer, en de
 * laatst gebruikte verschuivingen worden onthouden zodat andere sporen dezelfde kunnen oppakken.
 */
final class Klokherstel {
    static final int PAKKET = 188;
    static final byte SYNC = 0x47;

    static final long PER_SECONDE = 90_000;
    /** Tijdstempels zijn 33 bits breed en lopen daarna rond. */
    static final long RONDE = 1L << 33;
    /**
     * Window for a normal step in 90 kHz ticks: 45000 ticks (half a second) back and 180000 ticks
     * (two seconds) forward. A step outside it counts as a jump.
     */
    static final long TERUG = PER_SECONDE / 2;
    static final long VOORUIT = 2 * PER_SECONDE;

    /** Hoeveel verschuivingen er onthouden worden. */
    private static final int ONTHOUDEN = 4;

    /** Soorten sporen. */
    static final int BEELD = 1;
    static final int GELUID = 2;
    static final int ANDER = 3;
    private static final int KLOK = 4;

    /** De toestand van één spoor (een pid, of de PCR-klok). */
    private static final class Spoor {
        /** BEELD, GELUID, ANDER of KLOK. */
        final int soort;
        /** Verschuiving die bij de ruwe tijdstempel wordt opgeteld. */
        long verschuiving;
        /** De laatste ruwe en de laatste uitgegeven tijdstempel, -1 als er nog geen is. */
        long laatsteRauw = -1;
        long laatsteUit = -1;
        /** Ruwe tijdstempel na een nog onbevestigde sprong, -1 als er geen is. */
        long kandidaat = -1;
        /** De laatst geziene gewone stap tussen twee tijdstempels. */
        long stap;
        /** Gezet als het aanpassingsveld een discontinuïteit meldde. */
        boolean vlag;

        Spoor(int soort) {
            this.soort = soort;
        }
    }

    /** Brengt een tijdstempel terug binnen één ronde. */
    static long rond(long peil) {
        // floorMod keeps the result in 0..2^33-1 even for negative sums, e.g. rond(-1) = 2^33 - 1.
        return Math.floorMod(peil, RONDE);
    }

    /**
     * Cyclisch verschil a - b over de ronde, tussen -2^32 en 2^32.
     */
    static long verschil(long a, long b) {
        long v = Math.floorMod(a - b, RONDE);
        // Taking the shorter way round makes a wrap a small forward step: verschil(5, RONDE - 5) =
        // 10, not about -2^33.
        return v >= RONDE / 2 ? v - RONDE : v;
    }

    /**
     * Leest een PTS of DTS uit de vijf bytes vanaf at.
     */
    static long leesTijd(byte[] data, int at) {
        // The 33 bits are spread over five bytes with marker bits in between. The masks drop the
        // prefix and marker bits, so only bits 32..30, 29..15 and 14..0 remain.
        return ((long) (data[at] & 0x0e) << 29)
                | ((long) (data[at + 1] & 0xff) << 22)
                | ((long) (data[at + 2] & 0xfe) << 14)
                | ((long) (data[at + 3] & 0xff) << 7)
                | ((data[at + 4] & 0xfe) >> 1);
    }

    /** Schrijft een PTS of DTS terug, met behoud van de prefix- en markeerbits. */
    static void schrijfTijd(byte[] data, int at, long tijd) {
        // Only the timestamp bits are replaced. The prefix nibble and the marker bit of byte 0,
        // and the marker bits of bytes 2 and 4, are kept as they were.
        data[at] = (byte) ((data[at] & 0xf1) | (int) (((tijd >>> 30) & 0x07) << 1));
        data[at + 1] = (byte) (tijd >>> 22);
        data[at + 2] = (byte) ((data[at + 2] & 0x01) | (int) (((tijd >>> 15) & 0x7f) << 1));
        data[at + 3] = (byte) (tijd >>> 7);
        data[at + 4] = (byte) (((tijd & 0x7f) << 1) | (data[at + 4] & 0x01));
    }

    /** De soort bij een stream_type uit de PMT. */
    static int soortUitType(int streamType) {
        switch (streamType) {
            case 0x01: // MPEG-1-beeld
            case 0x02: // MPEG-2-beeld
            case 0x1b: // AVC/h264
            case 0x24: // HEVC/h265
                return BEELD;
            case 0x03: // MPEG-1-geluid
            case 0x04: // MPEG-2-geluid
            case 0x0f: // ADTS-AAC
            case 0x11: // LATM-AAC
            case 0x81: // AC3
            case 0x87: // E-AC3
                return GELUID;
            default:
                return ANDER;
        }
    }

    /** Krijgt een melding bij elke gevonden sprong. */
    interface Melder {
        /** Naam van het spoor, de grootte van de sprong in kloktikken en of er een discontinuïteit gemeld was. */
        void sprong(String naam, long verschil, boolean vlag);
    }

    private final Map<Integer, Integer> soortVan = new HashMap<>(); // pid -> BEELD/GELUID/ANDER
    private final Map<Integer, Spoor> sporen = new HashMap<>();
    private final Spoor klok = new Spoor(KLOK);
    /** De laatst gebruikte verschuivingen, nieuwste eerst. */
    private final List<Long> tijdbases = new ArrayList<>();
    /** De eerste en de laatste uitgegeven tijdstempels van beeld en geluid. */
    private volatile long eersteUit = -1;
    private volatile long beeldUit = -1;
    private volatile long geluidUit = -1;

    private final Melder melder;
    private int pmtPid = -1;
    private volatile int sprongen;

    Klokherstel(Melder melder) {
        this.melder = melder;
        // Without a reference, the first track falls back to offset 0 and passes its timestamps on
        // unchanged.
        tijdbases.add(0L);
    }

    int sprongen() {
        return sprongen;
    }

    /**
     * Naam van de soort van de gegeven pid, of null als die nog niet uit de PMT bekend is
     * of geen beeld of geluid is.
     */
    String soortNaam(int pid) {
        Integer soort = soortVan.get(pid);
        if (soort == null) return null;
        if (soort == BEELD) return "beeld";
        if (soort == GELUID) return "geluid";
        return null;
    }

    /**
     * Hoeveel milliseconden beeld (BEELD) of anders geluid er sinds de eerste uitgegeven
     * tijdstempel verwerkt is, of -1 als dat nog niet bekend is.
     */
    long geladenTot(int soort) {
        long tot = soort == BEELD ? beeldUit : geluidUit;
        long eerste = eersteUit;
        // Any argument other than BEELD selects audio. Example: 180000 ticks past the first output
        // gives 2000 ms.
        return tot >= 0 && eerste >= 0 ? verschil(tot, eerste) * 1000 / PER_SECONDE : -1;
    }

    /** Verwerkt één pakket van 188 bytes en herschrijft de tijdstempels erin. */
    void pakket(byte[] data, int off) {
        if (data[off] != SYNC) return;
        boolean beginPakket = (data[off + 1] & 0x40) != 0;
        int pid = ((data[off + 1] & 0x1f) << 8) | (data[off + 2] & 0xff);
        // adaptation_field_control: 0x02 means an adaptation field follows, 0x01 means a payload
        // follows.
        int besturing = (data[off + 3] >> 4) & 0x03;

        int nu = off + 4;
        boolean gat = false;
        if ((besturing & 0x02) != 0) {
            int lengte = data[nu] & 0xff;
            // The length is checked against the packet end so a corrupt length never reads past
            // it. Length 0 is a single stuffing byte with no flags.
            if (lengte > 0 && nu + 1 + lengte <= off + PAKKET) {
                gat = (data[nu + 1] & 0x80) != 0;
                // 0x80 is discontinuity_indicator and 0x10 is PCR_flag. A PCR needs the flag byte
                // plus 6 bytes, hence length >= 7.
                if ((data[nu + 1] & 0x10) != 0 && lengte >= 7) {
                    pcr(data, nu + 2, gat);
                }
            }
            nu += 1 + lengte;
        }
        // After a long adaptation field, nu can point at or past the packet end. Such a packet has
        // no payload left.
        if ((besturing & 0x01) == 0 || nu >= off + PAKKET) return;

        // Tables are parsed only from a packet that starts a section. Continuation packets of the
        // PAT or PMT are ignored.
        if (pid == 0 && beginPakket) {
            pat(data, nu, off + PAKKET);
            return;
        }
        if (pid == pmtPid && beginPakket) {
            pmt(data, nu, off + PAKKET);
            return;
        }
        Spoor spoor = spoorVan(pid);
        if (spoor == null) return;
        // The flag stays on the track until its next timestamp, because a discontinuity can be
        // marked in a packet without a PES start.
        if (gat) spoor.vlag = true;
        if (beginPakket) pes(data, nu, off + PAKKET, spoor);
    }

    /** Het spoor bij de pid, of null voor de PAT, de PMT, nulpakketten en gereserveerde pids. */
    private Spoor spoorVan(int pid) {
        // Pids below 0x20 are reserved and 0x1fff carries null packets. None of them gets a track.
        if (pid == 0 || pid == 0x1fff || pid == pmtPid || pid < 0x20) return null;
        Spoor spoor = sporen.get(pid);
        if (spoor == null) {
            Integer soort = soortVan.get(pid);
            spoor = new Spoor(soort == null ? ANDER : soort);
            sporen.put(pid, spoor);
        }
        return spoor;
    }

    private void pat(byte[] data, int nu, int grens) {
        // Skips the pointer field.
        nu += 1 + (data[nu] & 0xff); // pointerveld overslaan
        if (nu + 8 > grens) return;
        // section_length counts from after its own field (nu + 3) and includes the 4-byte CRC,
        // which is left out. Entries start after the 8-byte header. Program 0 is skipped, and only
        // the first other program's PMT pid is followed.
        int einde = Math.min(grens, nu + 3 + (((data[nu + 1] & 0x0f) << 8) | (data[nu + 2] & 0xff)) - 4);
        for (int p = nu + 8; p + 4 <= einde; p += 4) {
            int programma = ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
            if (programma != 0) {
                pmtPid = ((data[p + 2] & 0x1f) << 8) | (data[p + 3] & 0xff);
                return;
            }
        }
    }

    private void pmt(byte[] data, int nu, int grens) {
        nu += 1 + (data[nu] & 0xff);
        if (nu + 12 > grens) return;
        int einde = Math.min(grens, nu + 3 + (((data[nu + 1] & 0x0f) << 8) | (data[nu + 2] & 0xff)) - 4);
        // program_info_length. Stream entries start after it, each 5 bytes plus its own info
        // length.
        int programmaInfoLengte = ((data[nu + 10] & 0x0f) << 8) | (data[nu + 11] & 0xff);
        for (int p = nu + 12 + programmaInfoLengte; p + 5 <= einde; ) {
            int streamType = data[p] & 0xff;
            int pid = ((data[p + 1] & 0x1f) << 8) | (data[p + 2] & 0xff);
            int infoLengte = ((data[p + 3] & 0x0f) << 8) | (data[p + 4] & 0xff);
            int soort = soortUitType(streamType);
            soortVan.put(pid, soort);
            Spoor gegeven = sporen.get(pid);
            // A track created before the PMT named its type, or with another type, is dropped and
            // rebuilt with the right kind. Its offset and history are lost.
            if (gegeven != null && gegeven.soort != soort) {
                sporen.remove(pid);
            }
            p += 5 + infoLengte;
        }
    }

    private void pcr(byte[] data, int at, boolean gat) {
        // The 33-bit PCR base is the four bytes plus the top bit of the fifth. The lower seven
        // bits of that byte hold the reserved bits and the extension, which are kept when writing
        // back.
        long rauw = ((long) (data[at] & 0xff) << 25)
                | ((long) (data[at + 1] & 0xff) << 17)
                | ((long) (data[at + 2] & 0xff) << 9)
                | ((long) (data[at + 3] & 0xff) << 1)
                | ((data[at + 4] & 0x80) >> 7);
        if (gat) klok.vlag = true;
        long nieuw = tijd(klok, rauw, naam(klok));
        data[at] = (byte) (nieuw >>> 25);
        data[at + 1] = (byte) (nieuw >>> 17);
        data[at + 2] = (byte) (nieuw >>> 9);
        data[at + 3] = (byte) (nieuw >>> 1);
        data[at + 4] = (byte) (((nieuw & 1) << 7) | (data[at + 4] & 0x7f));
    }

    private void pes(byte[] data, int nu, int grens, Spoor spoor) {
        if (nu + 9 > grens) return;
        // PES start code prefix 00 00 01.
        if (data[nu] != 0x00 || data[nu + 1] != 0x00 || data[nu + 2] != 0x01) return;
        int streamId = data[nu + 3] & 0xff;
        // Only these stream ids carry the optional PES header with PTS and DTS; all others are
        // left untouched.
        boolean media = streamId == 0xbd || (streamId >= 0xc0 && streamId <= 0xef)
                || streamId == 0xfa || streamId == 0xfd;
        if (!media) return;
        // PTS_DTS_flags: 2 means PTS only, 3 means PTS and DTS. The PTS needs the five bytes up to
        // nu + 14, the DTS up to nu + 19.
        int flags = (data[nu + 7] & 0xff) >> 6;
        if ((flags & 0x02) == 0 || nu + 14 > grens) return;

        long pts = leesTijd(data, nu + 9);
        boolean dts = flags == 0x03 && nu + 19 <= grens;
        // The correction follows the DTS because decode order is the one that runs continuously.
        // The PTS is moved by the same amount.
        long tijdstempel = dts ? leesTijd(data, nu + 14) : pts;
        long nieuwDts = tijd(spoor, tijdstempel, naam(spoor));
        // De PTS houdt zijn afstand tot de DTS.
        long nieuwPts = rond(nieuwDts + verschil(pts, tijdstempel));
        schrijfTijd(data, nu + 9, nieuwPts);
        if (dts) schrijfTijd(data, nu + 14, nieuwDts);

        if (spoor.soort == BEELD || spoor.soort == GELUID) {
            // Set once, from the first audio or video timestamp. It is the basis for geladenTot.
            if (eersteUit < 0) eersteUit = nieuwDts;
            if (spoor.soort == BEELD) {
                beeldUit = nieuwDts;
            } else {
                geluidUit = nieuwDts;
            }
        }
    }

    private static String naam(Spoor spoor) {
        switch (spoor.soort) {
            case BEELD: return "beeld";
            case GELUID: return "geluid";
            case KLOK: return "klok";
            default: return "ander";
        }
    }

    /**
     * Geeft de herstelde tijdstempel voor een ruwe tijdstempel van het spoor, en kiest zo nodig
     * een nieuwe verschuiving.
     */
    private long tijd(Spoor spoor, long rauw, String naam) {
        // Each timestamp consumes the flag, so it affects only one jump decision.
        boolean gat = spoor.vlag;
        spoor.vlag = false;

        // Andere sporen volgen steeds de verschuiving die het dichtst bij beeld en geluid uitkomt.
        if (spoor.soort == ANDER) {
            // Tracks of this kind get no jump detection. They pick again on every timestamp, from
            // the remembered offsets.
            spoor.verschuiving = besteVerschuiving(rauw, referentie(), tijdbases.get(0));
            return doorlopen(spoor, rauw, -1);
        }

        // First timestamp of the track: there is no step to judge yet.
        if (spoor.laatsteUit < 0) {
            spoor.verschuiving = besteVerschuiving(rauw, referentie(), tijdbases.get(0));
            return doorlopen(spoor, rauw, -1);
        }

        long stap = verschil(rauw, spoor.laatsteRauw);
        // Example: last raw 1_000_000, now 1_003_600, step 3600. That is inside the window, so the
        // offset stays.
        if (stap >= -TERUG && stap <= VOORUIT) {
            spoor.kandidaat = -1; // gewone stap: de verschuiving blijft
            return doorlopen(spoor, rauw, stap);
        }

        // Past een andere onthouden verschuiving?
        for (long tijdbasis : tijdbases) {
            long probeer = rond(rauw + tijdbasis);
            if (tijdbasis != spoor.verschuiving && verschil(probeer, spoor.laatsteUit) >= -TERUG
                    && verschil(probeer, spoor.laatsteUit) <= VOORUIT) {
                spoor.verschuiving = tijdbasis;
                spoor.kandidaat = -1;
                return doorlopen(spoor, rauw, -1);
            }
        }

        // Bevestigt deze tijdstempel een eerder geziene sprong?
        boolean nabij = spoor.kandidaat >= 0
                && verschil(rauw, spoor.kandidaat) >= -TERUG
                && verschil(rauw, spoor.kandidaat) <= VOORUIT;
        // Een sprong zonder gemelde discontinuïteit geldt pas na bevestiging; tot dan loopt
        // de uitvoer met de laatste stap door.
        if (!nabij && !gat) {
            spoor.kandidaat = rauw;
            return spoor.laatsteUit = rond(spoor.laatsteUit + Math.max(spoor.stap, 1));
        }

        // Nieuwe verschuiving die aansluit op de laatste uitvoer.
        long nieuw = nabij ? rond(spoor.laatsteUit - spoor.kandidaat)
                : rond(spoor.laatsteUit + Math.max(spoor.stap, 1) - rauw);
        // Reported size is the raw jump from the last accepted raw timestamp.
        long sprong = verschil(nabij ? spoor.kandidaat : rauw, spoor.laatsteRauw);

        spoor.verschuiving = nieuw;
        spoor.kandidaat = -1;
        sprongen++;
        // Newest first, capped at ONTHOUDEN (4). The oldest is dropped.
        tijdbases.add(0, nieuw);
        while (tijdbases.size() > ONTHOUDEN) tijdbases.remove(tijdbases.size() - 1);
        if (melder != null) {
            melder.sprong(naam, sprong, gat);
        }
        return doorlopen(spoor, rauw, -1);
    }

    /**
     * Legt de ruwe tijdstempel vast en geeft hem met de verschuiving van het spoor terug.
     */
    private long doorlopen(Spoor spoor, long rauw, long stap) {
        // Only forward steps up to half a second become the step used to advance the output.
        // Resets pass -1 and leave it unchanged.
        if (stap > 0 && stap <= TERUG) spoor.stap = stap;
        spoor.laatsteRauw = rauw;
        spoor.laatsteUit = rond(rauw + spoor.verschuiving);
        return spoor.laatsteUit;
    }

    /**
     * De nieuwste uitgegeven tijdstempel van de beeld- en geluidsporen, of -1 als er geen is.
     */
    private long referentie() {
        long beste = -1;
        for (Spoor spoor : sporen.values()) {
            if (spoor.soort != BEELD && spoor.soort != GELUID || spoor.laatsteUit < 0) continue;
            // Compared cyclically, so a timestamp just past the wrap still counts as newest.
            if (beste < 0 || verschil(spoor.laatsteUit, beste) > 0) beste = spoor.laatsteUit;
        }
        return beste;
    }

    /**
     * De onthouden verschuiving die rauw het dichtst bij de referentie brengt, of terugval
     * zonder referentie.
     */
    private long besteVerschuiving(long rauw, long referentie, long terugval) {
        if (referentie < 0) return terugval;
        long best = Long.MAX_VALUE;
        long keuze = terugval;
        for (long tijdbasis : tijdbases) {
            // Cyclic distance, so a candidate just across the wrap counts as close.
            long afstand = Math.abs(verschil(rond(rauw + tijdbasis), referentie));
            if (afstand < best) {
                best = afstand;
                keuze = tijdbasis;
            }
        }
        return keuze;
    }
}
