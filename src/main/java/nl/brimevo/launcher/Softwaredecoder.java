package nl.brimevo.launcher;

import android.content.Context;

import androidx.media3.exoplayer.RenderersFactory;

/**
 * Staat voor de uitbreiding van media3 met een eigen videodecoder in software. Geen pakket dat deze
 * build krijgt levert die uitbreiding, dus ze is er niet: {@link #aanwezig} is false en
 * {@link #fabriek} geeft null, waarna {@link Decoderkeuze} de decoder van het toestel neemt en geen
 * uitwijking toestaat.
 */
final class Softwaredecoder {

    private Softwaredecoder() {}

    /** Of de uitbreiding er is. */
    static boolean aanwezig() {
        return false;
    }

    /** De fabriek van de uitbreiding, of null als de softwareweg niet geldt; zonder uitbreiding altijd null. */
    static RenderersFactory fabriek(Context context, boolean software, Geluidsniveau geluidsniveau) {
        return null;
    }

    /** Eén regel voor het log over de uitbreiding. */
    static String verslag() {
        return "softwaredecoder: de uitbreiding ontbreekt, alleen die van het toestel";
    }
}
