package nl.brimevo.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Welke weg een update inschuift: stil of met bevestiging.
 */
final class Installatieweg {
    private Installatieweg() {
    }

    static interface Uitslag {
        /** Meldt hoe de installatie afliep. */
        void na(Installatieuitslag.Soort soort);
    }

    /** Mag deze weg stil werken — heeft dit proces toestemming zijn eigen update te installeren? */
    static boolean magStil(Context context) {
        // Silent installing needs Android 12 (S) or newer; a null context also means not silent.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        try {
            // Both the target SDK check and the install permission must hold; any exception here
            // falls back to not silent.
            if (Autobijwerken.doelVolstaat(Build.VERSION.SDK_INT, context.getApplicationInfo().targetSdkVersion)
                    && context.getPackageManager().canRequestPackageInstalls()) {
                return true;
            }
        } catch (Exception e) {
            // geen toestemming vast te stellen: niet stil
        }
        return false;
    }

    /** Start de installatie van {@code apk} en roept {@code uitslag} terug met de afloop. */
    static boolean start(Activity activity, File apk, boolean stil, Uitslag uitslag) {
        return Installateur.start(activity, apk, stil, uitslag);
    }

    static boolean zelf() {
        return true;
    }
}
