package nl.brimevo.launcher;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * Waarom het ophalen van een lijst mislukte, en welke teksten daarbij horen.
 */
final class Ophaalfout {

    enum Oorzaak {
        GEEN_NET,
        ONVINDBAAR,
        BEVEILIGING,
        DRUK,
        GEWEIGERD,
        GEEN_LIJST
    }

    /** Een HTTP-antwoord met een foutcode. */
    static final class Code extends Exception {
        final int code;
        Code(int code) {
            super("code " + code);
            this.code = code;
        }
    }

    private Ophaalfout() {}

    /** De oorzaak bij een HTTP-foutcode. */
    static Oorzaak uitCode(int code) {
        // 429 falls through to default together with every code not listed.
        switch (code) {
            case 401: case 403: case 407:
                return Oorzaak.GEWEIGERD;
            case 429:
            default:
                // 429 and 5xx mean busy. Any other code, such as 404, means no list.
                if (code == 429 || code >= 500) return Oorzaak.DRUK;
                return Oorzaak.GEEN_LIJST;
        }
    }

    /**
     * De oorzaak van een fout, gezocht langs de hele keten van oorzaken.
     *
     * @param geenNet er was geen netwerk; dat gaat voor alles
     */
    static Oorzaak uit(Throwable fout, boolean geenNet) {
        if (geenNet) return Oorzaak.GEEN_NET;
        // The outermost error is checked first, and the first match wins. A Code wrapping an
        // SSLException is judged by its code.
        for (Throwable schakel = fout; schakel != null; schakel = schakel.getCause()) {
            if (schakel instanceof Code) return uitCode(((Code) schakel).code);
            if (schakel instanceof XtreamLijst.Onbruikbaar) {
                XtreamLijst.Onbruikbaar onbruikbaar = (XtreamLijst.Onbruikbaar) schakel;
                // A code goes before the refused flag. If neither is set, the search continues
                // down the chain.
                if (onbruikbaar.code > 0) return uitCode(onbruikbaar.code);
                if (onbruikbaar.geweigerd) return Oorzaak.GEWEIGERD;
            }
            if (schakel instanceof UnknownHostException) return Oorzaak.ONVINDBAAR;
            if (schakel instanceof SSLException) return Oorzaak.BEVEILIGING;
            if (schakel instanceof SocketTimeoutException || schakel instanceof ConnectException) {
                return Oorzaak.DRUK;
            }
        }
        // Also the result when fout is null or nothing in the chain is recognised.
        return Oorzaak.GEEN_LIJST;
    }

    /** GEWEIGERD blijft staan; anders telt de tweede, en zonder tweede is er geen oorzaak. */
    static Oorzaak vanTwee(Oorzaak eerste, Oorzaak tweede) {
        // Without a second cause the result is null, even if the first was GEWEIGERD.
        if (tweede == null) return null;
        if (eerste == Oorzaak.GEWEIGERD) return Oorzaak.GEWEIGERD;
        return tweede;
    }

    /** De naam van een oorzaak in kleine letters, of "" zonder oorzaak. */
    static String woord(Oorzaak oorzaak) {
        // For example, GEEN_NET becomes "geen_net". uitWoord turns it back.
        return oorzaak == null ? "" : oorzaak.name().toLowerCase(Locale.ROOT);
    }

    static Oorzaak uitWoord(String woord) {
        // Empty or unknown words give null, just like having no cause.
        if (woord == null || woord.isEmpty()) return null;
        for (Oorzaak oorzaak : Oorzaak.values()) {
            if (woord(oorzaak).equals(woord)) return oorzaak;
        }
        return null;
    }

    /** De uitleg bij een oorzaak. */
    static int uitleg(Oorzaak oorzaak) {
        // No cause and GEEN_LIJST share the same explanation.
        if (oorzaak == null) return R.string.bron_leeg_uitleg;
        switch (oorzaak) {
            case GEEN_NET: return R.string.speler_geen_net;
            case ONVINDBAAR: return R.string.ophaal_uitleg_onvindbaar;
            case BEVEILIGING: return R.string.ophaal_uitleg_beveiliging;
            case DRUK: return R.string.ophaal_uitleg_druk;
            case GEWEIGERD: return R.string.ophaal_uitleg_geweigerd;
            default: return R.string.bron_leeg_uitleg;
        }
    }

    /** Het korte label bij een oorzaak. */
    static int label(Oorzaak oorzaak) {
        // No cause gets its own label, unlike GEEN_LIJST.
        if (oorzaak == null) return R.string.bronscherm_geen_zenders;
        switch (oorzaak) {
            case GEEN_NET: return R.string.ophaal_label_geen_net;
            case ONVINDBAAR: return R.string.ophaal_label_onvindbaar;
            case BEVEILIGING: return R.string.ophaal_label_beveiliging;
            case DRUK: return R.string.ophaal_label_druk;
            case GEWEIGERD: return R.string.ophaal_label_geweigerd;
            default: return R.string.ophaal_label_geen_lijst;
        }
    }

    /** Eén ophaalpoging: de oorzaak, of er iets bewaard is, en wanneer. */
    static final class Ronde {
        final Oorzaak oorzaak;
        final boolean bewaard;
        final long wanneer;

        Ronde(Oorzaak oorzaak, boolean bewaard, long wanneer) {
            this.oorzaak = oorzaak;
            this.bewaard = bewaard;
            this.wanneer = wanneer;
        }
    }
}
