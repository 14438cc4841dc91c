package nl.brimevo.launcher;

import android.content.Context;

/**
 * Waar de speler mee begint: het menu of het beeld.
 */
public final class Start {

    /** De voorkeurssleutel voor de startstand. */
    static final String SLEUTEL = "speler_start";

    public static final String MENU = "menu";
    public static final String BEELD = "beeld";

    private Start() { }

    /**
     * De gekozen startstand. Alles behalve "menu" geldt als "beeld".
     */
    public static String stand(Context context) {
        // When nothing is stored the default is "beeld". Any other stored value also counts as
        // "beeld".
        return MENU.equals(Voorkeur.tekst(context, SLEUTEL, BEELD)) ? MENU : BEELD;
    }

    /** Of de speler met het menu begint. */
    public static boolean beginMetMenu(Context context) {
        return MENU.equals(stand(context));
    }
}
