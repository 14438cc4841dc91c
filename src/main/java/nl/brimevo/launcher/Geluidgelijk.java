package nl.brimevo.launcher;

import android.content.Context;

/**
 * De voorkeur of het geluidsniveau tussen zenders gelijkgetrokken wordt.
 */
final class Geluidgelijk {

    /** Voorkeurssleutel van deze instelling. */
    static final String SLEUTEL = "geluid_gelijk";

    /**
     * Only static members; never instantiated.
     */
    private Geluidgelijk() {
    }

    /** Staat het gelijktrekken aan? Standaard wel. */
    static boolean aan(Context context) {
        // Returns true while the user has never set this preference.
        return Voorkeur.aan(context, SLEUTEL, true);
    }
}
