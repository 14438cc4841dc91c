/*
 * Turns raw touches on one view into a small set of gestures and hides the system bars. opBeeld
 * pairs a GestureDetector, which handles taps, double taps and flings, with its own long-press
 * timer, because the detector's built-in long press is switched off. Every gesture is first
 * checked against Kant.vrij(), so the receiver can block all input. The touch listener routes each
 * event through both the timer and the detector, and it turns the UP that ends a long press into a
 * CANCEL so no tap follows.
 */
package nl.brimevo.launcher;

import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

final class Aanraken {

    /**
     * Receiver of the recognised gestures; vrij() gates every gesture and the long press.
     */
    interface Kant {
        boolean vrij();
        void tik(float x, float y);
        boolean dubbelTik(boolean rechterHelft);
        void langDrukken();
        void veegVerticaal(int richting);
        void veegHorizontaal(int richting);
    }

    /**
     * Minimum fling speed, in pixels per second as GestureDetector reports it, along the dominant
     * axis.
     */
    private static final int VEEG_SNELHEID = 800;

    private Aanraken() {}

    static void opBeeld(View wortel, Kant kant) {
        GestureDetector speurder = new GestureDetector(wortel.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    // Returning true on DOWN is needed, or the detector ignores the rest of the
                    // gesture.
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // When the receiver is not free the tap is left unconsumed.
                        if (!kant.vrij()) {
                            return false;
                        }
                        wortel.performClick();
                        kant.tik(e.getRawX(), e.getRawY());
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (!kant.vrij()) {
                            return false;
                        }
                        // Uses view-local X against half the view width; tik still gets raw screen
                        // coordinates.
                        boolean rechts = e.getX() >= wortel.getWidth() / 2f;
                        // A false return means the receiver did not handle the double tap, so it
                        // is treated as a plain tap.
                        if (!kant.dubbelTik(rechts)) {
                            kant.tik(e.getRawX(), e.getRawY());
                        }
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                        if (!kant.vrij()) {
                            return false;
                        }
                        // The larger velocity component decides the axis; e.g. vx=300, vy=-1200 is
                        // a vertical swipe.
                        if (Math.abs(vy) > Math.abs(vx)) {
                            if (Math.abs(vy) < VEEG_SNELHEID) {
                                return false;
                            }
                            // Negative velocity, an upward or leftward fling, maps to direction 1
                            // and the opposite to -1.
                            kant.veegVerticaal(vy < 0 ? 1 : -1);
                            return true;
                        }
                        if (Math.abs(vx) < VEEG_SNELHEID) {
                            return false;
                        }
                        kant.veegHorizontaal(vx < 0 ? 1 : -1);
                        return true;
                    }
                });
        // Long press is timed by hand below so the timer can be cancelled by slop, a second finger
        // or vrij().
        speurder.setIsLongpressEnabled(false);
        int tikafstand = ViewConfiguration.get(wortel.getContext()).getScaledTouchSlop();
        // One-element arrays let the anonymous listeners below change these values, since captured
        // locals must be effectively final.
        float[] neer = new float[2];
        boolean[] langGedrukt = new boolean[] {false};
        Runnable vasthouden = new Runnable() {
            @Override
            public void run() {
                // If the receiver is busy when the timer fires, nothing is marked, so the later UP
                // is handled normally.
                if (!kant.vrij()) {
                    return;
                }
                langGedrukt[0] = true;
                wortel.performLongClick();
                kant.langDrukken();
            }
        };
        wortel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        langGedrukt[0] = false;
                        neer[0] = e.getX();
                        neer[1] = e.getY();
                        // Starts the hold timer on each new gesture; it is removed again on move
                        // beyond slop, UP, CANCEL or a second pointer.
                        wortel.postDelayed(vasthouden, Streaminfo.VASTHOUDEN_MS);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Movement beyond the scaled touch slop from the DOWN point means a drag,
                        // so the hold is dropped.
                        if (Math.hypot(e.getX() - neer[0], e.getY() - neer[1]) > tikafstand) {
                            wortel.removeCallbacks(vasthouden);
                        }
                        return speurder.onTouchEvent(e);
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        wortel.removeCallbacks(vasthouden);
                        // After a long press the detector gets a synthetic CANCEL instead of this
                        // event, so it reports no single tap.
                        if (langGedrukt[0]) {
                            langGedrukt[0] = false;
                            MotionEvent afbreking = MotionEvent.obtain(e);
                            afbreking.setAction(MotionEvent.ACTION_CANCEL);
                            speurder.onTouchEvent(afbreking);
                            // The copy from obtain must be recycled; the original event stays
                            // owned by the system.
                            afbreking.recycle();
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger ends any pending long press.
                        wortel.removeCallbacks(vasthouden);
                        break;
                    default:
                        break;
                }
                return speurder.onTouchEvent(e);
            }
        });
    }

    static void balkenWeg(View beeld) {
        // API 30 and up use WindowInsetsController; older versions fall back to the deprecated
        // system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController regelaar = beeld.getWindowInsetsController();
            // The controller can be null, for example before the view is attached, and then the
            // bars stay as they are.
            if (regelaar == null) {
                return;
            }
            // Hidden bars can be swiped in briefly and then hide again.
            regelaar.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            regelaar.hide(WindowInsets.Type.systemBars());
        } else {
            beeld.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
