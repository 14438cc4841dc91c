package nl.brimevo.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Scherm om een bug of een wens te melden via een QR-code, of om berichten
 * te tonen met een QR om te antwoorden.
 */
class Meldscherm {

    /**
     * In zetSoort, naSoort runs before meldadresVoor for the same soort, so the address may depend
     * on what naSoort did.
     */
    interface Kant {
        void naSoort(String soort);
        String meldadresVoor(String soort);
    }

    private static final String BERICHT = "bericht";
    static final String BUG = "bug";
    static final String WENS = "wens";

    private final View wortel;
    private final Context context;
    private final Kant kant;

    private final TextView titel;
    private final TextView uitleg;
    private final LinearLayout keuzes;
    private final ImageView qr;
    private final TextView code;
    private final TextView hint;

    /** Voor welk adres en op welke maat de QR het laatst getekend is. */
    private String getekendVoor = null;
    private int getekendOp = 0;

    /** Welke regel de cursor heeft: 0 voor bug, 1 voor wens. */
    private int cursor = 0;

    /** bug, wens of bericht; leeg is nog geen keuze. */
    private String soort = "";

    Meldscherm(View wortel, Kant kant) {
        this.wortel = wortel;
        this.context = wortel.getContext();
        this.kant = kant;

        titel = wortel.findViewById(R.id.melden_titel);
        uitleg = wortel.findViewById(R.id.melden_uitleg);
        keuzes = wortel.findViewById(R.id.melden_keuzes);
        qr = wortel.findViewById(R.id.melden_qr);
        code = wortel.findViewById(R.id.melden_code);
        hint = wortel.findViewById(R.id.melden_hint);

        wortel.setBackground(Vormen.venster(context));
        tikOpVlak();
    }

    /** De maat van het QR-vlak, of de standaardmaat als het nog niet gemeten is. */
    private int qrMaat() {
        // The shorter side keeps the square code inside the view. Before layout both sides are 0,
        // and the default dimension is used.
        int kort = Math.min(qr.getWidth(), qr.getHeight());
        return kort > 0 ? kort : context.getResources()
                .getDimensionPixelSize(R.dimen.koppelen_qr_maat);
    }

    boolean staatOpen() { return wortel.getVisibility() == View.VISIBLE; }

    /** Of het scherm open staat met berichten. */
    boolean toontBerichten() {
        return staatOpen() && BERICHT.equals(soort);
    }

    private static final String PROTOCOL = "^https?://";

    /** Verberg het scherm. */
    void weg() { wortel.setVisibility(View.GONE); }

    /** Toon het scherm met een nieuwe keuze tussen bug en wens. */
    void toon() {
        soort = "";
        cursor = 0;
        // Forgetting the last drawn address forces the next zetQr to draw afresh.
        getekendVoor = null;
        titel.setText(R.string.melden_titel);
        uitleg.setText(Merknaam.metTiviMerk(context, context.getString(R.string.melden_uitleg)));
        // Undoes the nine-line cap that toonBerichten sets.
        uitleg.setMaxLines(Integer.MAX_VALUE);
        Toetsen.zet(hint, R.string.melden_hint_kiezen);
        qr.setVisibility(View.GONE);
        code.setVisibility(View.GONE);
        keuzes.setVisibility(View.VISIBLE);
        vulKeuzes();
        wortel.setVisibility(View.VISIBLE);
        wortel.requestFocus();
    }

    /** Toon {@code berichten}, met een QR voor {@code adres} als dat er is. */
    void toonBerichten(List<Tvberichten.Bericht> berichten, String adres) {
        soort = BERICHT;
        cursor = 0;
        getekendVoor = null;
        titel.setText(R.string.melden_bericht_titel);
        uitleg.setText(Merknaam.metTiviMerk(context, Tvberichten.alsTekst(context, berichten)));
        // Hooguit negen regels; de rest wordt afgekapt.
        uitleg.setMaxLines(9);
        uitleg.setEllipsize(TextUtils.TruncateAt.END);
        keuzes.setVisibility(View.GONE);
        wortel.setVisibility(View.VISIBLE);
        wortel.requestFocus();
        // adres must not be null, because zetQr and the check below call methods on it.
        zetQr(adres);
        // Met een QR kan men antwoorden; zonder adres kan men alleen sluiten.
        if (qr.getVisibility() == View.VISIBLE) {
            Toetsen.zet(hint, R.string.melden_hint_antwoorden);
        } else if (adres.isEmpty()) {
            Toetsen.zet(hint, R.string.melden_hint_alleen_sluiten);
        }
    }

    private void vulKeuzes() {
        // Rebuilt on every cursor move, because each row reads cursor only once, when it is made.
        keuzes.removeAllViews();
        keuzes.addView(keuze(0, context.getString(R.string.melden_soort_bug)));
        keuzes.addView(keuze(1, context.getString(R.string.melden_soort_wens)));
    }

    /** Een regel die eruitziet als een instelregel. */
    private View keuze(final int welke, String naam) {
        View regel = LayoutInflater.from(context)
                .inflate(R.layout.instel_regel, keuzes, false);
        ((TextView) regel.findViewById(R.id.instel_naam)).setText(naam);
        Toetsen.zet((TextView) regel.findViewById(R.id.instel_waarde), "");
        regel.setActivated(cursor == welke);
        regel.setForeground(Vormen.cursor(context));
        regel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A tap moves the cursor first, so kies picks the tapped row.
                cursor = welke;
                kies();
            }
        });
        return regel;
    }

    /** Een tik op het vlak werkt als OK. */
    private void tikOpVlak() {
        wortel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toets(KeyEvent.KEYCODE_DPAD_CENTER); }
        });
        wortel.setClickable(true);
    }

    /** Verwerkt een toets; false als het scherm dicht is, anders wordt hij opgeslokt. */
    boolean toets(int keycode) {
        if (!staatOpen()) return false;
        // OK always reaches kies, which ignores it once a soort is set. In message mode OK
        // therefore does nothing but is still consumed.
        if (keycode == KeyEvent.KEYCODE_ENTER || keycode == KeyEvent.KEYCODE_DPAD_CENTER) {
            kies();
            return true;
        }
        // Once a choice is made, the arrows are swallowed too. Before that, the cursor stays
        // between 0 and 1.
        if (!soort.isEmpty()) return true;
        if (keycode == KeyEvent.KEYCODE_DPAD_DOWN && cursor < 1) { cursor++; vulKeuzes(); }
        if (keycode == KeyEvent.KEYCODE_DPAD_UP && cursor > 0) { cursor--; vulKeuzes(); }
        return true;
    }

    /** Kiest de regel onder de cursor, alleen als er nog niets gekozen is. */
    private void kies() {
        if (!soort.isEmpty()) return;
        zetSoort(cursor == 0 ? BUG : WENS);
    }

    private void zetSoort(String gekozen) {
        soort = gekozen;
        keuzes.setVisibility(View.GONE);
        uitleg.setText(Merknaam.metTiviMerk(context,
                context.getString(BUG.equals(gekozen) ? R.string.melden_uitleg_bug
                        : R.string.melden_uitleg_wens)));
        // Nu pas is de soort bekend, en daarmee het adres.
        kant.naSoort(gekozen);
        zetQr(kant.meldadresVoor(gekozen));
    }

    private void zetQr(String adres) {
        int maat = qrMaat();
        // The same address at the same size is not redrawn, but a view size that changes after
        // layout does trigger a redraw.
        if (adres.equals(getekendVoor) && maat == getekendOp) return;
        getekendVoor = adres;
        getekendOp = maat;

        // An empty address never gets a QR. A null bitmap from QrCode.maak takes the same path.
        Bitmap beeld = adres.isEmpty() ? null : QrCode.maak(adres, maat);

        if (beeld == null) {
            qr.setImageDrawable(null);
            qr.setVisibility(View.GONE);
            // Zonder QR toch het adres als tekst tonen.
            if (adres.isEmpty()) code.setVisibility(View.GONE);
            else {
                code.setText(adres.replaceFirst(PROTOCOL, ""));
                code.setVisibility(View.VISIBLE);
            }
            Toetsen.zet(hint, R.string.melden_hint_zonder_qr);
            return;
        }

        qr.setImageBitmap(beeld);
        qr.setContentDescription(adres);
        qr.setVisibility(View.VISIBLE);
        code.setText(adres.replaceFirst(PROTOCOL, ""));
        code.setVisibility(View.VISIBLE);
        Toetsen.zet(hint, R.string.melden_hint_scannen);
        tikOpent(adres);
    }

    /** Een tik op de QR opent het adres, als er een app voor is. */
    private void tikOpent(final String adres) {
        // The QR takes taps but never D-pad focus.
        qr.setFocusable(false);
        qr.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent naarWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(adres))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(naarWeb);
                } catch (ActivityNotFoundException e) {
                    Log.i("player", "melden: geen app die een adres kan openen", e);
                }
            }
        });
    }
}
