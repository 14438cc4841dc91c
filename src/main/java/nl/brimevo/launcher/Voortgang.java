/*
 * A progress bar view that draws a rounded track and a filled part for a fraction deel from 0 to
 * 1. Code outside the bar sets the fraction with zet. Once a Sleep listener is given through
 * teSlepen, a touch turns the finger's x position into a fraction, moves the bar itself through
 * zetZelf, reports sleept while dragging and losgelaten on release. Calls to zet are ignored
 * during a drag, so outside updates do not pull the bar away from the finger.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Een balk die aangeeft hoever het al is.
 *
 * Slepen kan alleen als er een [teSlepen] is gegeven; tijdens het slepen wordt [zet]
 * genegeerd.
 */
public class Voortgang extends View {

    /** Meldt het slepen over de balk. */
    public interface Sleep {
        void sleept(float deel);

        void losgelaten(float deel);
    }

    private final Paint verf = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF vak = new RectF();
    private Sleep sleep;
    private boolean sleepend = false;

    private float deel = 0;

    public Voortgang(Context context, AttributeSet kenmerken) {
        super(context, kenmerken);
    }

    public Voortgang(Context context) {
        this(context, null);
    }

    public void teSlepen(Sleep sleep) {
        this.sleep = sleep;
        // Removing the listener ends any drag still going, so zet works again.
        if (sleep == null) sleepend = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sleep == null) return false;
        // For example, x 150 on a bar 600 wide gives 0.25. A width of 0 gives 0 instead of
        // dividing by zero.
        float aandeel = getWidth() <= 0 ? 0 : event.getX() / getWidth();
        aandeel = Math.max(0, Math.min(1, aandeel));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                sleepend = true;
                // Keeps a parent from taking over the gesture while the finger drags along the
                // bar.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                zetZelf(aandeel);
                sleep.sleept(aandeel);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!sleepend) return false;
                zetZelf(aandeel);
                sleep.sleept(aandeel);
                return true;
            case MotionEvent.ACTION_UP:
                // An up without a preceding down on this bar is not handled.
                if (!sleepend) return false;
                sleepend = false;
                zetZelf(aandeel);
                performClick();
                sleep.losgelaten(aandeel);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag without calling losgelaten, so the listener gets no final
                // position.
                sleepend = false;
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Zet de stand tijdens het slepen, ook als die gelijk blijft. */
    private void zetZelf(float v) {
        deel = Math.max(0, Math.min(1, v));
        invalidate();
    }

    /** Zet de stand van buitenaf, behalve tijdens het slepen. */
    public void zet(float aandeel) {
        if (sleepend) return;
        float nieuw = Math.max(0, Math.min(1, aandeel));
        // Skips the redraw when the fraction has not changed.
        if (nieuw == deel) return;
        deel = nieuw;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas vlak) {
        float hoogte = getHeight();
        float ronding = hoogte / 2f;
        verf.setColor(getResources().getColor(R.color.speler_voortgang_leeg, null));
        vak.set(0, 0, getWidth(), hoogte);
        vlak.drawRoundRect(vak, ronding, ronding, verf);
        if (deel <= 0) return;
        // Minstens zo breed als hoog, zodat de ronde uiteinden heel blijven
        float breedte = Math.max(hoogte, getWidth() * deel);
        verf.setColor(getResources().getColor(R.color.speler_voortgang_vol, null));
        vak.set(0, 0, breedte, hoogte);
        vlak.drawRoundRect(vak, ronding, ronding, verf);
    }
}
