package nl.brimevo.launcher;

import android.content.Context;

/**
 * De regel in de instellingen die naar het privacybeleid leidt: een info-regel met het adres en een
 * actie, met het id "privacy".
 */
final class Privacyregel {

    private Privacyregel() {}

    /**
     * Label instel_over_privacy, the address as info text, prive as action, and the id "privacy".
     */
    static Instelregel regel(Context a, Runnable prive) {
        return Instelregel.infoActie(a.getString(R.string.instel_over_privacy),
                a.getString(R.string.privacy_adres), prive).metId("privacy");
    }
}
