/*
 * Shows or hides a zap overlay under one root view, according to a saved setting. The constructor
 * looks up the dash, brand-box and wordmark views once; toon reads the setting through stand and
 * shows the root with its dashes, and the brand box only for "merk". A null root makes every
 * method do nothing.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

final class Zapbeeld {

    static final String SLEUTEL = "zap_beeld";
    static final String UIT = "zwart";
    static final String MET_MERK = "merk";
    static final String ALLEEN_BEWEGING = "";

    private final View wortel;
    private final View streepjes;
    private final View merk;
    private final TextView woordmerk;

    Zapbeeld(View wortel) {
        this.wortel = wortel;
        streepjes = wortel == null ? null : wortel.findViewById(R.id.zap_streepjes);
        merk = wortel == null ? null : wortel.findViewById(R.id.zap_merk_vak);
        woordmerk = wortel == null ? null : wortel.findViewById(R.id.zap_merk);
        if (woordmerk != null) {
            Merknaam.zet(woordmerk);
            zetMerk();
        }
    }

    /** Toont het partnermerk in het woordmerk of in het logo ervoor in de plaats. */
    void zetMerk() {
        // woordmerk can only be non-null when wortel is, so the lookup on wortel here never runs
        // on null.
        if (woordmerk != null) Partnermerk.toon(woordmerk, wortel.findViewById(R.id.zap_logo_in_plaats), null, 0);
    }

    static String stand(Context context) {
        String waarde = Voorkeur.tekst(context, SLEUTEL, "");
        // Any stored value other than "merk" or "zwart", including a missing one, becomes
        // ALLEEN_BEWEGING.
        return MET_MERK.equals(waarde) || UIT.equals(waarde) ? waarde : ALLEEN_BEWEGING;
    }

    void toon(Context context) {
        if (wortel == null) return;
        String waarde = stand(context);
        if (UIT.equals(waarde)) {
            weg();
            return;
        }
        // The brand box is hidden for motion-only, while the dashes are shown in both visible
        // modes.
        if (merk != null) merk.setVisibility(MET_MERK.equals(waarde) ? View.VISIBLE : View.GONE);
        if (streepjes != null) streepjes.setVisibility(View.VISIBLE);
        wortel.setVisibility(View.VISIBLE);
    }

    void weg() {
        if (wortel != null) wortel.setVisibility(View.GONE);
    }
}
