/*
 * Shows a panel that explains the touch gestures, built from inflated rows with a drawn icon, a
 * name and a description, and ends with two choices: "don't show again" and "close". toon rebuilds
 * both lists, marks the panel as seen in the preference, then makes the root visible and focused.
 * toets moves the cursor between the two choices or runs the highlighted one through doen, which
 * either toggles the stored flag or hands closing to the dicht callback. One preference key
 * records both that the panel was shown and whether it should stay away, and hoortVanzelf reads
 * it.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Het venster dat de gebaren uitlegt: per regel een getekend teken, een naam en wat het
 * doet, met daaronder de keuzes "niet meer tonen" en "sluiten".
 */
final class Gebarenvenster {

    /**
     * toon always sets this key to true and doen toggles it, so hoortVanzelf opens the panel by
     * itself again only after the user switches the flag off.
     */
    static final String GEZIEN = "gebaren_gezien";

    /**
     * These are the only two cursor positions, so moving up or down just flips between them.
     */
    private static final int NIET_MEER = 0;
    private static final int SLUITEN = 1;

    private final View wortel;
    private final LinearLayout regels, keuzes;
    private final Runnable dicht;
    private final Context context;
    /**
     * toon resets this to SLUITEN, so each opening starts with close highlighted.
     */
    private int cursor = SLUITEN;
    private boolean nietMeer;

    Gebarenvenster(View wortel, Runnable dicht) {
        this.wortel = wortel;
        this.context = wortel.getContext();
        this.regels = wortel.findViewById(R.id.gebaren_regels);
        this.keuzes = wortel.findViewById(R.id.gebaren_keuzes);
        this.dicht = dicht;

        wortel.setBackground(Vormen.venster(context));
    }

    /**
     * Gaat het venster vanzelf open? Alleen als de balken verborgen worden en het nog niet
     * gezien is.
     */
    static boolean hoortVanzelf(Context context) {
        // Both conditions must hold: the resource flag for hiding the bars must be set, and the
        // stored key must still be false.
        if (!context.getResources().getBoolean(R.bool.balken_verbergen)) return false;
        return !Voorkeur.aan(context, GEZIEN, false);
    }

    boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    void toon() {
        cursor = SLUITEN;
        // This is read before toon writes true below, so it reflects the stored value from before
        // this opening.
        nietMeer = Voorkeur.aan(context, GEZIEN, false);

        vulRegels();
        vulKeuzes();

        /* Eenmaal getoond geldt als gezien, ook als het op verzoek openging. */
        Voorkeur.zet(context, GEZIEN, true);

        wortel.setVisibility(View.VISIBLE);
        wortel.requestFocus();
    }

    void weg() {
        wortel.setVisibility(View.GONE);
    }

    private void vulRegels() {
        // Clearing first keeps repeated openings from stacking duplicate rows.
        regels.removeAllViews();
        regel(Gebaarteken.TIK, R.string.gebaren_tik, R.string.gebaren_tik_wat);
        regel(Gebaarteken.ONDER, R.string.gebaren_omhoog, R.string.gebaren_omhoog_wat);
        regel(Gebaarteken.BOVEN, R.string.gebaren_omlaag, R.string.gebaren_omlaag_wat);
        // The three hold gestures share the same icon and differ only in their texts.
        regel(Gebaarteken.VAST, R.string.gebaren_vast_beeld, R.string.gebaren_vast_beeld_wat);
        regel(Gebaarteken.VAST, R.string.gebaren_vast_zender, R.string.gebaren_vast_zender_wat);
        regel(Gebaarteken.VAST, R.string.gebaren_vast_tegel, R.string.gebaren_vast_tegel_wat);

        /* Het randgebaar alleen uitleggen als Android zelf geen terug-gebaar biedt. */
        if (!Randsleep.androidBiedtTerugGebaar(context)) {
            regel(Gebaarteken.ZIJ, R.string.gebaren_rand, R.string.gebaren_rand_wat);
        }
    }

    private void regel(int soort, int naam, int wat) {
        // The parent is passed only for layout parameters; attachToRoot is false because the row
        // is added explicitly at the end.
        View rij = LayoutInflater.from(context).inflate(R.layout.instel_regel, regels, false);

        TextView kop = rij.findViewById(R.id.instel_naam);
        float dichtheid = context.getResources().getDisplayMetrics().density;
        // 22 dp in pixels: at density 2.0 the icon is a 44 px square.
        int grootte = (int) (22 * dichtheid);

        Drawable teken = new Gebaarteken(soort, dichtheid);
        // Compound drawables take their size from these bounds, so an icon without them would not
        // show.
        teken.setBounds(0, 0, grootte, grootte);

        kop.setText(naam);
        // The relative variant puts the icon on the start side: left in left-to-right layouts,
        // right in right-to-left ones.
        kop.setCompoundDrawablesRelative(teken, null, null, null);
        kop.setCompoundDrawablePadding((int) (10 * dichtheid));

        ((TextView) rij.findViewById(R.id.instel_waarde)).setText(wat);
        regels.addView(rij);
    }

    private void vulKeuzes() {
        // The rows are rebuilt because the highlight and the value text are fixed when a row is
        // created.
        keuzes.removeAllViews();
        keuzes.addView(keuze(NIET_MEER, context.getString(R.string.gebaren_niet_meer),
                nietMeer ? context.getString(R.string.gebaren_niet_meer_aan) : ""));
        keuzes.addView(keuze(SLUITEN, context.getString(R.string.gebaren_sluiten), ""));
    }

    private View keuze(int welke, String naam, String waarde) {
        View rij = LayoutInflater.from(context).inflate(R.layout.instel_regel, keuzes, false);

        ((TextView) rij.findViewById(R.id.instel_naam)).setText(naam);
        ((TextView) rij.findViewById(R.id.instel_waarde)).setText(waarde);

        // The activated state marks the row under the cursor.
        rij.setActivated(cursor == welke);
        rij.setForeground(Vormen.knop(context));
        // A tap moves the cursor to this row first, so touch and remote keys both go through doen.
        rij.setOnClickListener(v -> {
            cursor = welke;
            doen();
        });
        return rij;
    }

    /** Toets van de afstandsbediening. {@code true} = afgehandeld. */
    boolean toets(int code) {
        // When the panel is closed the key is not handled and returns false.
        if (!staatOpen()) return false;

        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cursor = (cursor == NIET_MEER) ? SLUITEN : NIET_MEER;
                vulKeuzes();
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                doen();
                return true;

            default:
                return true; // Een openstaand venster vangt alle toetsen op.
        }
    }

    private void doen() {
        if (cursor == NIET_MEER) {
            nietMeer = !nietMeer;
            // Turning the flag off writes false, so hoortVanzelf can open the panel by itself
            // again.
            Voorkeur.zet(context, GEZIEN, nietMeer);
            vulKeuzes();
            return;
        }
        // Only the callback runs here, so hiding the panel is up to the callback.
        dicht.run();
    }

    /**
     * Een getekend teken bij een gebaar: cirkels voor tikken en vasthouden, een pijl vanaf
     * een rand voor vegen.
     */
    private static final class Gebaarteken extends Drawable {

        /** Tikken. */
        static final int TIK = 0;

        /** Vegen vanaf de onderrand. */
        static final int ONDER = 1;

        /** Vegen vanaf de bovenrand. */
        static final int BOVEN = 2;

        /** Vegen vanaf de linkerrand. */
        static final int ZIJ = 3;

        /** Vasthouden. */
        static final int VAST = 4;

        /**
         * One of the five constants above; any value that is not VAST, TIK or ZIJ is drawn as a
         * top-edge swipe.
         */
        private final int soort;
        private final Paint verf = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float dichtheid;

        Gebaarteken(int soort, float dichtheid) {
            this.soort = soort;
            this.dichtheid = dichtheid;
            verf.setColor(Color.WHITE);
            verf.setStrokeCap(Paint.Cap.ROUND);
            verf.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas c) {
            Rect r = getBounds();
            // Stroke width is 1.8 dp, so it scales with the screen density just as the icon size
            // does.
            float lijn = 1.8f * dichtheid;
            float m = r.exactCenterX();
            float h = r.exactCenterY();

            verf.setStrokeWidth(lijn);

            // A filled dot with two fading rings; in a 44 px square the radii are about 6.2, 12.3
            // and 18.5 px.
            if (soort == Gebaarteken.VAST) {
                verf.setStyle(Paint.Style.FILL);
                c.drawCircle(m, h, r.width() * 0.14f, verf);
                verf.setStyle(Paint.Style.STROKE);
                verf.setAlpha(200);
                c.drawCircle(m, h, r.width() * 0.28f, verf);
                verf.setAlpha(110);
                c.drawCircle(m, h, r.width() * 0.42f, verf);
                // The Paint is reused for every draw, so alpha is restored before returning.
                verf.setAlpha(255);
                return;
            }

            if (soort == Gebaarteken.TIK) {
                verf.setStyle(Paint.Style.FILL);
                c.drawCircle(m, h, r.width() * 0.16f, verf);
                verf.setStyle(Paint.Style.STROKE);
                verf.setAlpha(150);
                c.drawCircle(m, h, r.width() * 0.34f, verf);
                verf.setAlpha(255);
                return;
            }

            // All sizes are fractions of the width: in 44 px the margin is 6.16, the shaft 17.6
            // and each head stroke 5.72 px in both directions.
            verf.setStyle(Paint.Style.STROKE);
            float marge = r.width() * 0.14f;
            float pijlLengte = r.width() * 0.4f;
            float kop = r.width() * 0.13f;

            /* Linkerrand met een pijl naar rechts. */
            if (soort == Gebaarteken.ZIJ) {
                verf.setAlpha(150);
                c.drawLine(r.left + marge, r.top + marge, r.left + marge, r.bottom - marge, verf);
                verf.setAlpha(255);
                c.drawLine(r.left + marge, h, r.left + marge + pijlLengte, h, verf);
                c.drawLine(r.left + marge + pijlLengte, h, r.left + marge + pijlLengte - kop, h - kop, verf);
                c.drawLine(r.left + marge + pijlLengte, h, r.left + marge + pijlLengte - kop, h + kop, verf);
                return;
            }

            // For ONDER the edge sits at the bottom and the tip lies pijlLengte above it. The head
            // strokes end below the tip, which makes the arrow point up. Any other value draws the
            // edge at the top with the arrow pointing down.
            boolean omlaag = soort == Gebaarteken.ONDER;
            float wand = omlaag ? r.bottom - marge : r.top + marge;
            // With 44 px the bottom edge is at y 37.84 and the tip at 20.24.
            float kruis = omlaag ? wand - pijlLengte : wand + pijlLengte;

            verf.setAlpha(150);
            c.drawLine(r.left + marge, wand, r.right - marge, wand, verf);
            verf.setAlpha(255);
            c.drawLine(m, wand, m, kruis, verf);
            c.drawLine(m, kruis, m - kop, omlaag ? kruis + kop : kruis - kop, verf);
            c.drawLine(m, kruis, m + kop, omlaag ? kruis + kop : kruis - kop, verf);
        }

        /**
         * Alpha requests are ignored; the drawable sets its own alpha on the Paint while drawing.
         */
        @Override
        public void setAlpha(int a) {
        }

        @Override
        public void setColorFilter(ColorFilter f) {
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT fits because the lines and circles cover only part of the bounds.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
