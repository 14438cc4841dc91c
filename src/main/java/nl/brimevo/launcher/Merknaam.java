package nl.brimevo.launcher;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * De speler-merknaam op het scherm. Heet de speler (instelling "speler_naam") "TiVi+", dan wordt
 * het TiVi+-woordmerk getekend; anders het oude merk: de letters "TV" met een zelf getekend plusje,
 * in de merkkleur.
 */
public final class Merknaam {

    static final String TIVI = "TiVi+";

    /** De letters vóór het plusje van het oude merk. */
    private static final String LETTERS = "TV";

    // De maten van het oude plusje, als deel van de hoofdletterhoogte: de grootte van het plusje,
    // de lucht links ervan en hoe ver het boven de hoofdletters uitsteekt. ARM is de dikte van een
    // balk als deel van het plusje.
    private static final float PLUS = 0.554f;
    private static final float ARM = 0.327f;
    private static final float GAT = 0.059f;
    private static final float BOVEN = 0.109f;

    /** De duur van één puls van het woordmerk. */
    private static final long PULS_MS = 650L;

    private Merknaam() {
    }

    /** Zet de speler-merknaam in @p veld, zonder naam erachter. Zie {@link #zet(TextView, CharSequence)}. */
    public static void zet(TextView veld) {
        zet(veld, "");
    }

    /**
     * Zet de speler-merknaam in @p veld, met @p naam erachter als die niet leeg is.
     *
     * <ul>
     * <li>heet de speler {@code "TiVi+"} &mdash; het TiVi+-woordmerk, in de merkkleur.
     * <li>anders &mdash; het oude merk {@code TV+}, zie {@link #zetOudMerk(TextView, CharSequence)}.
     * </ul>
     *
     * De {@code contentDescription} krijgt de tekst als gewone letters, voor een scherm-lezer.
     */
    public static void zet(TextView veld, CharSequence naam) {
        // Exact, case-sensitive match on the name setting. Any other name, including an empty one,
        // falls through to the old mark.
        if (TIVI.equals(veld.getContext().getString(R.string.speler_naam))) {
            SpannableStringBuilder tekst = new SpannableStringBuilder(TIVI);
            if (naam != null && naam.length() > 0) {
                tekst.append(' ').append(naam);
            }
            // Every "TiVi+" in the text becomes the wordmark, so a name that itself contains
            // "TiVi+" is drawn as the mark too.
            veld.setText(metTiviMerk(veld.getContext(), tekst));
            // Replacement spans draw pictures instead of the letters, so the description carries
            // the readable text for screen readers.
            veld.setContentDescription(tekst.toString());
            return;
        }
        zetOudMerk(veld, naam);
    }

    /** Het oude merk: "TV" met een getekend plusje erachter (+ naam). */
    public static void zetOudMerk(TextView veld, CharSequence naam) {
        // The space after the letters is only a placeholder: the Plus span replaces that one
        // character, so the field shows "TV", the plus, then any name.
        SpannableStringBuilder tekst = new SpannableStringBuilder(LETTERS + " ");
        // Exclusive at both ends, so the name appended below does not widen the span.
        tekst.setSpan(new Plus(Accent.merk(veld.getContext())), LETTERS.length(), LETTERS.length() + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String beschrijving = LETTERS + "+";
        if (naam != null && naam.length() > 0) {
            tekst.append(" ").append(naam);
            beschrijving += " " + naam;
        }
        veld.setText(tekst);
        veld.setContentDescription(beschrijving);
    }

    /** Vervangt elke "TiVi+" in @p tekst door het woordmerk. */
    static CharSequence metTiviMerk(Context context, CharSequence tekst) {
        // A null text gives an empty one instead of failing in the caller's setText.
        if (tekst == null) {
            return "";
        }
        String t = tekst.toString();
        int x = t.indexOf(TIVI);
        if (x < 0) {
            // With no match the input comes back as it was, keeping any spans it already had.
            return tekst;
        }
        SpannableStringBuilder uit = new SpannableStringBuilder(tekst);
        int kleur = Accent.merk(context);
        // The search runs on a plain copy while the spans go on uit. Each search resumes after the
        // previous match, so matches never overlap.
        while (x >= 0) {
            uit.setSpan(new Woordmerk(
                    AppCompatResources.getDrawable(context, R.drawable.tiviplus_woordmerk_letters),
                    AppCompatResources.getDrawable(context, R.drawable.tiviplus_woordmerk_plus),
                    kleur), x, x + TIVI.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            x = t.indexOf(TIVI, x + TIVI.length());
        }
        return uit;
    }

    /**
     * Laat het plusje van het woordmerk in @p veld kort naar wit opvlammen en iets groeien, en
     * weer terugzakken, in {@link #PULS_MS}. Staat er geen woordmerk in het veld, dan gebeurt er niets.
     */
    public static void puls(final TextView veld) {
        CharSequence tekst = veld.getText();
        if (!(tekst instanceof Spanned)) {
            return;
        }
        // Every wordmark in the field pulses together, driven by the same animator.
        final Woordmerk[] merken =
                ((Spanned) tekst).getSpans(0, tekst.length(), Woordmerk.class);
        if (merken.length == 0) {
            return;
        }
        // Runs from 0 to 1 and back to 0, so the last frame leaves puls at 0 and the plus at its
        // normal colour and size.
        ValueAnimator rimpel = ValueAnimator.ofFloat(0f, 1f, 0f);
        rimpel.setDuration(PULS_MS);
        rimpel.setInterpolator(new AccelerateDecelerateInterpolator());
        rimpel.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float p = (Float) a.getAnimatedValue();
                for (Woordmerk merk : merken) {
                    merk.puls = p;
                }
                // Only the span fields change, not the text, so the new frame shows only after a
                // redraw.
                veld.invalidate();
            }
        });
        rimpel.start();
    }

    /**
     * De hoogte van het woordmerk in pixels, voor wie iets naast de naam even hoog wil maken.
     */
    static int woordmerkHoogtePx(TextView veld) {
        Rect vak = new Rect();
        veld.getPaint().getTextBounds("T", 0, 1, vak);
        // Same height as Woordmerk.draw computes, provided the span draws with this field's paint.
        // Example: a T 40 px high gives round(40 × 1.1741425) = 47.
        return Math.round(vak.height() * Woordmerk.HOOGTE);
    }

    /** Het plusje van het oude merk: twee haakse balken in de merkkleur. */
    private static final class Plus extends ReplacementSpan {

        /**
         * Reused on every measure and draw, so no new Rect is made per frame.
         */
        private final Rect vak = new Rect();
        private final Paint verf = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int kleur;

        Plus(int kleur) {
            this.kleur = kleur;
        }

        /** De hoogte van de hoofdletters "TV". */
        private float hoofdletterhoogte(Paint paint) {
            paint.getTextBounds(LETTERS, 0, LETTERS.length(), vak);
            return vak.height();
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The width is the plus and the gap on its left, with no gap on the right. Example:
            // capitals 100 px high give round(100 × 0.613) = 61 px. The line height is left to the
            // text itself.
            return Math.round(hoofdletterhoogte(paint) * (PLUS + GAT));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                int bottom, Paint paint) {
            float hoogte = hoofdletterhoogte(paint);
            float blok = hoogte * PLUS;
            float dik = blok * ARM;
            // Measured up from baseline y, the plus starts a BOVEN fraction above the top of the
            // capitals. Example at 100 px: blok 55.4, bars 18.1 thick, top at y − 110.9.
            float bovenkant = y - hoogte - BOVEN * hoogte;
            float links = x + GAT * hoogte;

            verf.setColor(kleur);
            verf.setStyle(Paint.Style.FILL);
            // Twee balken, haaks door het midden.
            canvas.drawRect(links, bovenkant + (blok - dik) / 2f,
                    links + blok, bovenkant + (blok + dik) / 2f, verf);
            canvas.drawRect(links + (blok - dik) / 2f, bovenkant,
                    links + (blok + dik) / 2f, bovenkant + blok, verf);
        }
    }

    /**
     * Het woordmerk <em>TiVi+</em>: de letters uit {@code tiviplus_woordmerk_letters} en het plusje
     * uit {@code tiviplus_woordmerk_plus}, dat in de merkkleur getint wordt.
     */
    private static final class Woordmerk extends ReplacementSpan {

        /** De hoogte van het woordmerk als deel van de letterhoogte. */
        private static final float HOOGTE = 1.1741425f;
        /** De lucht links en rechts van het woordmerk, als deel van de letterhoogte. */
        private static final float LUCHT = 0.08f;
        /** Hoe ver het woordmerk onder de grondlijn zakt, als deel van de letterhoogte. */
        private static final float ONDER = 0.0f;
        /** Het midden van het plusje, als deel van breedte en hoogte van het woordmerk. */
        private static final float PLUS_X = 0.90664274f;
        private static final float PLUS_Y = 0.23707865f;
        /** Hoeveel het plusje op het hoogst van de puls groeit. */
        private static final float PULS_GROEI = 0.12f;
        /** Hoeveel wit er op het hoogst van de puls door de kleur gemengd wordt. */
        private static final float PULS_LICHT = 0.35f;
        /** De verhouding breedte/hoogte van het woordmerk. */
        private static final float VORM = 2.5033708f;

        private final Drawable letters;
        private final Drawable plus;
        private final int kleur;
        /** De stand van de puls: 0 = uit, 1 = op z'n hoogst. */
        float puls;
        private final Rect vak = new Rect();

        Woordmerk(Drawable letters, Drawable plus, int kleur) {
            this.letters = letters;
            // Mutated so that setTint in draw changes only this span's plus, not other users of
            // the same drawable.
            this.plus = plus == null ? null : plus.mutate();
            this.kleur = kleur;
        }

        /** De hoogte van een hoofdletter T. */
        private float letterhoogte(Paint paint) {
            paint.getTextBounds("T", 0, 1, vak);
            return vak.height();
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            float hoogte = letterhoogte(paint);
            // De regelhoogte blijft die van de gewone tekst.
            if (fm != null) {
                // The wordmark is taller than a capital, but it reports the paint's own metrics,
                // so the line does not grow.
                Paint.FontMetricsInt m = paint.getFontMetricsInt();
                fm.ascent = m.ascent;
                fm.descent = m.descent;
                fm.top = m.top;
                fm.bottom = m.bottom;
            }
            // The mark's width plus air on both sides. Example: a T 100 px high gives 117.41 ×
            // 2.5034 ≈ 293.9, plus 16 of air, so 310.
            return Math.round(hoogte * HOOGTE * VORM + 2 * hoogte * LUCHT);
        }

        /** Mengt @p a deel wit door @p kleur. */
        private static int mengMetWit(int kleur, float a) {
            // Moves each channel a fraction a toward 255, and the result is always opaque.
            // Example: a = 0.35 turns a channel of 200 into round(200 + 55 × 0.35) = 219.
            return Color.rgb(
                    Math.round(Color.red(kleur) + (255 - Color.red(kleur)) * a),
                    Math.round(Color.green(kleur) + (255 - Color.green(kleur)) * a),
                    Math.round(Color.blue(kleur) + (255 - Color.blue(kleur)) * a));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                int bottom, Paint paint) {
            // Without both drawables nothing is drawn, but getSize still reserves the width, so an
            // empty gap remains.
            if (letters == null || plus == null) {
                return;
            }
            float hoogte = letterhoogte(paint);
            float merkhoogte = hoogte * HOOGTE;
            int links = Math.round(x + LUCHT * hoogte);
            int onder = Math.round(y + ONDER * hoogte);
            int rechts = Math.round(links + VORM * merkhoogte);
            int boven = Math.round(onder - merkhoogte);
            letters.setBounds(links, boven, rechts, onder);
            letters.draw(canvas);
            // The plus gets the same box as the letters, and PLUS_X and PLUS_Y locate its centre
            // within that box.
            plus.setBounds(links, boven, rechts, onder);
            // At puls 0 the tint is exactly kleur, so the plus returns to its own colour once the
            // pulse ends. At the peak it is 35% white.
            plus.setTint(puls > 0 ? mengMetWit(kleur, PULS_LICHT * puls) : kleur);
            if (puls > 0) {
                // At the peak the plus is 12% larger. The save and restore keep the scale from
                // reaching anything drawn after it.
                float groei = 1 + puls * PULS_GROEI;
                // Schaal rond het midden van het plusje, zodat het op z'n plek groeit.
                canvas.save();
                canvas.scale(groei, groei,
                        links + (rechts - links) * PLUS_X,
                        boven + (onder - boven) * PLUS_Y);
                plus.draw(canvas);
                canvas.restore();
            } else {
                plus.draw(canvas);
            }
        }
    }
}
