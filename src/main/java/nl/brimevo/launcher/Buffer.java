package nl.brimevo.launcher;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

/**
 * De bufferkeuze: hoeveel de speler vooruit laadt.
 *
 * Alle waarden in milliseconden, zoals media3 ze kent.
 */
public final class Buffer {

    /** Waar de stand bewaard staat. */
    public static final String SLEUTEL = "beeld_laden";

    /** Laag: beeld na 0,7 seconde, laden vanaf vijf tot twintig seconden vooruit. */
    public static final String KORT = "kort";

    /** Normaal: beeld na 1,5 seconde, 15 tot 50 seconden vooruit. */
    public static final String NORMAAL = "";

    /** Hoog: beeld na 3 seconden, 30 tot 60 seconden vooruit. */
    public static final String LANG = "lang";

    /** Bovengrens van de buffer in MB. */
    private static final int PLAFOND_MB = 64;
    private Buffer() {}

    /** De opgeslagen stand, of normaal als er iets onbekends staat. */
    public static String stand(Context context) {
        String stand = Voorkeur.tekst(context, SLEUTEL, NORMAAL);
        // Any unknown stored value falls back to NORMAAL, which is the empty string and also the
        // default.
        return KORT.equals(stand) || LANG.equals(stand) ? stand : NORMAAL;
    }

    /** Een nieuwe allocator voor een afspeelsessie. */
    public static DefaultAllocator nieuweTeller() {
        // The allocator uses media3's default segment size and releases its memory on reset.
        return new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
    }

    /**
     * De regelaar voor de gekozen stand.
     *
     * Per stand verschillen alleen de drempels.
     */
    public static DefaultLoadControl regelaar(String stand, DefaultAllocator teller) {
        DefaultLoadControl.Builder bouwer = new DefaultLoadControl.Builder()
                .setAllocator(teller)
                .setTargetBufferBytes(PLAFOND_MB * 1024 * 1024);
        if (KORT.equals(stand)) {
            // The arguments are min buffer, max buffer, buffer before playback starts, and buffer
            // after a rebuffer. Here that means 5 s, 20 s, 0.7 s and 1.5 s.
            return bouwer.setBufferDurationsMs(5_000, 20_000, 700, 1_500).build();
        }
        if (LANG.equals(stand)) {
            return bouwer.setBufferDurationsMs(30_000, 60_000, 3_000, 5_000).build();
        }
        return bouwer.setBufferDurationsMs(15_000, 50_000, 1_500, 3_000).build();
    }

    /** De regel voor het logboek bij deze stand. */
    public static String logregel(String stand) {
        // These texts repeat the numbers in regelaar by hand, so both must change together.
        if (KORT.equals(stand)) {
            return "kort (beeld na 0,7 s, 5 tot 20 s buffer, hoogstens " + PLAFOND_MB + " MB)";
        }
        if (LANG.equals(stand)) {
            return "lang (beeld na 3 s, 30 tot 60 s buffer, hoogstens " + PLAFOND_MB + " MB)";
        }

        return "normaal (beeld na 1,5 s, 15 tot 50 s buffer, hoogstens " + PLAFOND_MB + " MB)";
    }
}
