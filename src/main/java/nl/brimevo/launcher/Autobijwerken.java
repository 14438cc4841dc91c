/*
 * Decides whether a prepared update may be installed silently. waaromNiet returns a reason text
 * when it must not, and null when it may or when there is nothing to decide. stil turns that into
 * yes only when the preference is on and an update is ready. doelVolstaat checks a target SDK
 * against a per-device-level minimum.
 */
package nl.brimevo.launcher;

final class Autobijwerken {

    private Autobijwerken() {
    }

    static boolean stil(boolean voorkeur, boolean mag, Bijwerken.Klaar klaar, int geprobeerd) {
        return waaromNiet(voorkeur, mag, klaar, geprobeerd) == null
                && voorkeur && klaar != null;
    }

    static String waaromNiet(boolean voorkeur, boolean mag, Bijwerken.Klaar klaar, int geprobeerd) {
        if (!voorkeur || klaar == null) {
            return null;
        }
        if (!mag) {
            return "stil mag niet op dit toestel";
        }
        if (klaar.bestand == null) {
            return "geen bestand klaar";
        }
        // A stored attempt equal to this versiecode blocks a second silent try for the same
        // version.
        if (geprobeerd == klaar.versiecode) {
            return "al automatisch geprobeerd voor deze versie";
        }
        return null;
    }

    // Onbekende SDK-niveaus volstaan nooit.
    static boolean doelVolstaat(int sdk, int doelSdk) {
        int minimum;
        switch (sdk) {
            case 31, 32 -> minimum = 29;
            case 33 -> minimum = 30;
            case 34 -> minimum = 31;
            case 35 -> minimum = 33;
            case 36 -> minimum = 34;
            case 37 -> minimum = 35;
            default -> {
                return false;
            }
        }
        return doelSdk >= minimum;
    }
}
