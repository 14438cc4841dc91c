package nl.brimevo.launcher;

/**
 * De regels van de slaaptimer, zonder een toestel om op te draaien: wanneer het beeld stopt,
 * wanneer de waarschuwing komt, hoeveel OK erbij geeft en of het stoppen moet wachten op een
 * kijker die nog bezig is. De timer geldt alleen voor deze keer; er wordt niets bewaard.
 */
final class Slaaptimer {

    /** De standen van het instelmenu in minuten; 0 is uit en staat voorop. */
    static final int[] MINUTEN = {0, 15, 30, 45, 60, 90, 120};

    /** Zo lang voor het stoppen komt de waarschuwing. */
    static final long WAARSCHUW_MS = 60_000;

    /** Zoveel tijd geeft een OK op de waarschuwing erbij. */
    static final long VERLENG_MS = 15 * 60_000;

    /** Zo kort na een toets is de kijker nog bezig. */
    static final long BEZIG_MS = 60_000;

    private Slaaptimer() {}

    /** Wanneer het beeld stopt bij deze stand, of 0 voor uit. */
    static long stopOp(int minuten, long nu) {
        return minuten <= 0 ? 0 : nu + minuten * 60_000L;
    }

    /** Wanneer de waarschuwing komt; nooit voor nu, ook niet bij een korte stand. */
    static long waarschuwOp(long stopOp, long nu) {
        return Math.max(nu, stopOp - WAARSCHUW_MS);
    }

    /** De nieuwe stoptijd na een OK, ook als de stoptijd al voorbij is terwijl er gewacht werd. */
    static long verleng(long stopOp, long nu) {
        return Math.max(stopOp, nu) + VERLENG_MS;
    }

    /** Of het stoppen moet wachten: er staat iets open, of er was net een toets. */
    static boolean moetWachten(boolean ietsStaatOpen, long laatsteToetsMs, long nu) {
        return ietsStaatOpen || nu - laatsteToetsMs < BEZIG_MS;
    }
}
