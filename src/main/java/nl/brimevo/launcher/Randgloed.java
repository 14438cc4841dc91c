package nl.brimevo.launcher;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Randgloed: een zachte witte vlek langs de boven- of onderrand, die meteen op volle sterkte staat en
 * dan wegvaagt. Hij hangt in de overlay van de wortel en beslaat diens hele breedte.
 */
final class Randgloed {

    /** Hoe diep de gloed het scherm in loopt, in dp. */
    private static final int DIEP_DP = 96;
    /** Hoe lang het wegvagen duurt. */
    private static final int DUUR_MS = 450;

    private final View wortel;
    private final Vlek vlek;
    /**
     * The running fade, kept so a new toon can cancel it.
     */
    private ValueAnimator loop;

    private Randgloed(View wortel) {
        this.wortel = wortel;
        vlek = new Vlek(wortel.getResources().getDisplayMetrics().density);
    }

    /**
     * Maakt een randgloed en hangt de vlek in de overlay van de gegeven view.
     */
    static Randgloed opWortel(View view) {
        Randgloed randgloed = new Randgloed(view);
        // A drawable in the overlay is drawn over the view's content.
        view.getOverlay().add(randgloed.vlek);
        return randgloed;
    }

    /**
     * Laat de gloed opkomen langs de bovenrand ({@code omhoog}) of de onderrand, en weer wegvagen.
     */
    void toon(boolean omhoog) {
        // Cancel the old fade, or two animators would set the strength in turn.
        if (loop != null) loop.cancel();
        // Bounds are set on every show, not once at creation.
        vlek.setBounds(0, 0, wortel.getWidth(), wortel.getHeight()); // De maat kan intussen veranderd zijn.
        // Full strength at once; only the fading is animated.
        vlek.zet(omhoog, 1);
        loop = ValueAnimator.ofFloat(1, 0);
        loop.setDuration(DUUR_MS);
        // Versnellend: de gloed blijft eerst even staan en verdwijnt dan snel.
        loop.setInterpolator(new AccelerateInterpolator(1.6f));
        loop.addUpdateListener(animatie -> vlek.zet(omhoog, (float) animatie.getAnimatedValue()));
        loop.start();
    }

    /**
     * De vlek zelf: een verloop van wit naar doorzichtig, vanaf de gekozen rand.
     */
    private static final class Vlek extends Drawable {

        private final Paint verf = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float dichtheid;
        private boolean omhoog;
        private float sterkte;

        Vlek(float dichtheid) {
            this.dichtheid = dichtheid;
        }

        void zet(boolean omhoog, float sterkte) {
            this.omhoog = omhoog;
            this.sterkte = sterkte;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas c) {
            // Strength 0 or below draws nothing.
            if (sterkte <= 0) return;
            Rect m = getBounds();
            // 96 dp times density, so at 2.0 that is 192 px.
            float gloeidiepte = DIEP_DP * dichtheid;
            // Alpha goes up to 200 of 255 at strength 1. At 0.5 it is 100.
            int wit = Color.argb((int) (200 * sterkte), 255, 255, 255);
            float rand = omhoog ? m.top : m.bottom;
            float dieper = omhoog ? m.top + gloeidiepte : m.bottom - gloeidiepte;
            // From white at the edge to colour 0, fully transparent, at the inner end. CLAMP holds
            // the end colours beyond that.
            verf.setShader(new LinearGradient(0, rand, 0, dieper, wit, 0, Shader.TileMode.CLAMP));
            // min and max because at the bottom edge rand is greater than dieper, and the
            // rectangle needs top above bottom.
            c.drawRect(m.left, Math.min(rand, dieper), m.right, Math.max(rand, dieper), verf);
            // A new gradient is made on every draw, so the shader is cleared afterwards.
            verf.setShader(null);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }

        /**
         * Ignored: the strength alone sets the alpha.
         */
        @Override
        public void setAlpha(int a) {
        }

        @Override
        public void setColorFilter(ColorFilter f) {
        }
    }
}
