package nl.brimevo.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * De koppelkaart: een titel, uitleg, een QR-code, een leesbare code of site, een
 * controlecode en een hint.
 */
class Koppelscherm {

    private final View wortel;
    private final Context context;
    private final TextView titel;
    private final View let;
    private final TextView uitleg;
    private final TextView code;
    private final TextView hint;
    private final ImageView qr;

    /** De inhoud waarvoor «qr» getekend is, en de maat waarop. */
    private String getekendVoor = null;
    private int getekendOp = 0;

    /** Of er een bron getoond wordt in plaats van de koppeling, en of die een code heeft. */
    private boolean alsBron = false;
    private boolean heeftCode = true;

    /** Extra tekst onder de hint bij het koppelen, of 0. */
    private int aanwijzing = 0;

    /** De oorspronkelijke letterafstand van de code; een site wordt zonder afstand getoond. */
    private final float codeAfstand;

    private final TextView controlecode;

    /** De site die in plaats van de code getoond wordt, of null. */
    private String site;

    Koppelscherm(View wortel) {
        this.wortel = wortel;
        context = wortel.getContext();
        titel = wortel.findViewById(R.id.koppelen_titel);
        let = wortel.findViewById(R.id.koppelen_let);
        uitleg = wortel.findViewById(R.id.koppelen_uitleg);
        qr = wortel.findViewById(R.id.koppelen_qr);
        code = wortel.findViewById(R.id.koppelen_code);
        codeAfstand = code.getLetterSpacing();
        controlecode = wortel.findViewById(R.id.koppelen_controlecode);
        hint = wortel.findViewById(R.id.koppelen_hint);

        wortel.setBackground(Vormen.venster(context));

        // Opnieuw tekenen als de maat van de QR-code verandert.
        qr.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight,
                                      oldBottom) -> {
            // Only a size change redraws. A move at the same size keeps the current bitmap.
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
            hertekenQr();
        });
    }

    void metAanwijzing(int aanwijzing) {
        this.aanwijzing = aanwijzing;
    }

    private void zetHint(int resId) {
        // The extra text is only added when pairing, never when a source is shown.
        String aanwijzingTekst = aanwijzing != 0 && !alsBron
                ? context.getString(aanwijzing) : "";
        if (aanwijzingTekst.isEmpty()) {
            Toetsen.zet(hint, resId);
        } else {
            Toetsen.zet(hint, context.getString(resId) + "\n" + aanwijzingTekst);
        }
    }

    /** De maat van de QR-code, of de standaardmaat zolang die nog niet ingedeeld is. */
    private int qrMaat() {
        int maat = Math.min(qr.getWidth(), qr.getHeight());
        // Before layout the width and height are 0. The standard size lets the first drawing
        // happen, and the layout listener redraws at the real size.
        return maat > 0 ? maat : context.getResources().getDimensionPixelSize(
                R.dimen.koppelen_qr_maat);
    }

    private void hertekenQr() {
        // Empty content means the QR code is hidden, so there is nothing to redraw.
        if (getekendVoor != null && !getekendVoor.isEmpty()) zetQr(getekendVoor);
    }

    boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    void zetLet(boolean zichtbaar) {
        if (let != null) {
            let.setVisibility(zichtbaar ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Toont de koppeling met code, QR-inhoud en controlecode.
     */
    void toon(String koppelCode, String qrInhoud, String controle) {
        alsBron = false;
        zetLet(false);
        // zetSite must run before zetControlecode, which decides the code's visibility from site
        // and heeftCode.
        zetSite(null);
        heeftCode = true;
        titel.setText(R.string.koppelen_titel);
        uitleg.setText(Merknaam.metTiviMerk(context, context.getString(R.string.koppelen_uitleg)));
        code.setText(context.getString(R.string.koppelen_code, koppelCode));
        zetQr(qrInhoud);
        zetControlecode(controle);
        wortel.setVisibility(View.VISIBLE);
    }

    /**
     * Toont een bron; zonder code wordt ook geen QR-code getekend.
     */
    void toonBron(int titelRes, int uitlegRes, String bronCode, String qrInhoud, String controle,
                  String bronNaam) {
        alsBron = true;
        zetLet(false);
        heeftCode = bronCode != null && !bronCode.isEmpty();
        zetSite(null);
        String titelTekst = bronNaam != null && !bronNaam.isEmpty()
                ? context.getString(titelRes, bronNaam) : context.getString(titelRes);
        titel.setText(Merknaam.metTiviMerk(context, titelTekst));
        uitleg.setText(Merknaam.metTiviMerk(context, context.getString(uitlegRes)));
        if (heeftCode) {
            code.setText(context.getString(R.string.bron_code, bronCode));
        }
        // zetQr runs before zetControlecode because the hint depends on whether the QR code is
        // visible.
        zetQr(heeftCode ? qrInhoud : "");
        zetControlecode(controle);
        wortel.setVisibility(View.VISIBLE);
    }

    void toonBron(int titelRes, int uitlegRes, String bronCode, String qrInhoud,
            String controle) {
        toonBron(titelRes, uitlegRes, bronCode, qrInhoud, controle, "");
    }

    /**
     * Toont een licentiemelding met de site in plaats van een code.
     */
    void toonLicentie(int titelRes, int uitlegRes, String site) {
        // The empty code makes heeftCode false. zetControlecode is called again after zetSite,
        // because the call inside toonBron still saw no site and hid the code.
        toonBron(titelRes, uitlegRes, "", "", "");
        zetLet(true);
        zetSite(site);
        zetControlecode("");
    }

    private void zetSite(String site) {
        this.site = site == null || site.isEmpty() ? null : site;
        // Without a site the original letter spacing of the code is restored.
        code.setLetterSpacing(this.site != null ? 0f : codeAfstand);
        if (this.site != null) code.setText(this.site);
    }

    /**
     * Een controlecode vervangt de code of site en krijgt een eigen hint.
     */
    private void zetControlecode(String controle) {
        boolean zichtbaar = controle != null && !controle.isEmpty();
        controlecode.setVisibility(zichtbaar ? View.VISIBLE : View.GONE);
        // The code is hidden when a control code is shown, or when there is neither a code nor a
        // site.
        code.setVisibility(!zichtbaar && (heeftCode || site != null) ? View.VISIBLE : View.GONE);
        if (zichtbaar) {
            controlecode.setText(context.getString(R.string.koppelen_controlecode, controle));
            zetHint(hintVoor(true, qr.getVisibility() == View.VISIBLE, alsBron, heeftCode));
        } else {
            zetHint(hintVoor(
                    false, qr.getVisibility() == View.VISIBLE, alsBron, heeftCode));
        }
    }

    /**
     * De hint bij de getoonde onderdelen.
     */
    static int hintVoor(boolean controle, boolean qrZichtbaar, boolean bron, boolean heeftCode) {
        // Without a code this hint wins, even over the control-code hint.
        if (!heeftCode) return R.string.bron_hint_zonder_code;
        if (controle) return R.string.koppelen_controle_hint;
        if (bron) return qrZichtbaar ? R.string.bron_hint : R.string.bron_hint_zonder_qr;
        return qrZichtbaar ? R.string.koppelen_hint : R.string.koppelen_hint_zonder_qr;
    }

    void weg() {
        wortel.setVisibility(View.GONE);
    }

    /**
     * Tekent de QR-code op de huidige maat, tenzij die al voor deze inhoud en maat getekend is.
     * Lege inhoud verbergt de QR-code.
     */
    private void zetQr(String inhoud) {
        int maat = qrMaat();
        // Skips drawing for the same content and size. getekendVoor is also updated for empty
        // content or a failed bitmap, so those are not retried at the same size.
        if (inhoud.equals(getekendVoor) && maat == getekendOp) return;
        getekendVoor = inhoud;
        getekendOp = maat;
        Bitmap bitmap = inhoud.isEmpty() ? null : QrCode.maak(inhoud, maat);
        if (bitmap == null) {
            qr.setImageDrawable(null);
            qr.setVisibility(View.GONE);
            // The hint depends on QR visibility. Inside toon and toonBron, zetControlecode sets it
            // again afterwards.
            zetHint(hintNu());
            return;
        }
        qr.setImageBitmap(bitmap);
        qr.setContentDescription(inhoud);
        qr.setVisibility(View.VISIBLE);
        zetHint(hintNu());
        tikOpent(inhoud);
    }

    private int hintNu() {
        return hintVoor(
                controlecode.getVisibility() == View.VISIBLE,
                qr.getVisibility() == View.VISIBLE, alsBron, heeftCode);
    }

    /**
     * Een tik op de QR-code opent het adres in een andere app.
     */
    private void tikOpent(final String adres) {
        // Not focusable, so D-pad focus never lands on it and the tap works only by touch.
        qr.setFocusable(false);
        qr.setOnClickListener(v -> {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(adres))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(browser);
            } catch (ActivityNotFoundException e) {
                Log.i("player", "koppelscherm: geen app die een adres kan openen", e);
            }
        });
    }
}
