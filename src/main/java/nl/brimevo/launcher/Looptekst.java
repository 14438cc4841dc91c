package nl.brimevo.launcher;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Tekst op één regel die bij selectie één ronde als marquee loopt en daarna weer
 * met een beletselteken eindigt.
 */
public class Looptekst extends TextView {

    /** Loopsnelheid in dp per seconde. */
    private static final float DP_PER_SECONDE = 30f;

    private static final long WACHT_MS = 1200L;

    /** Hoe vaak de marquee rondloopt. */
    static final int RONDES = 1;

    private final Runnable naDeRonde = new Runnable() {
        @Override
        public void run() { setEllipsize(TextUtils.TruncateAt.END); }
    };

    public Looptekst(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setMarqueeRepeatLimit(RONDES);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public Looptekst(Context context) { this(context, null); }

    @Override
    public void setSelected(boolean selected) {
        // Removing any pending reset first leaves at most one scheduled at a time.
        removeCallbacks(naDeRonde);
        // The ellipsize mode is set before super.setSelected, so the selection change already sees
        // marquee mode.
        setEllipsize(selected ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
        super.setSelected(selected);
        if (selected) planDeRonde();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int added) {
        super.onTextChanged(text, start, before, added);
        // naDeRonde is nog null als de superconstructor al tekst zet.
        if (naDeRonde != null && isSelected()) {
            removeCallbacks(naDeRonde);
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
            planDeRonde();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isSelected() && getEllipsize() == TextUtils.TruncateAt.MARQUEE) {
            // Andere breedte: de ronde opnieuw plannen.
            removeCallbacks(naDeRonde);
            planDeRonde();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(naDeRonde);
        super.onDetachedFromWindow();
    }

    /** Zet na de duur van één ronde het beletselteken terug, als de tekst niet past. */
    private void planDeRonde() {
        float beschikbaar = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (beschikbaar <= 0) return; // nog geen breedte
        float breed = Layout.getDesiredWidth(getText(), getPaint());
        // When the text fits, no reset is scheduled and the marquee mode stays until deselection.
        if (breed <= beschikbaar) return; // past, dus niets te bewegen

        // The speed in px per ms is 30 * density / 1000. At density 2 that is 0.06 px/ms. With a
        // text width of 600 and a visible width of 300: (600 + 100) / 0.06 ≈ 11666, plus 1800,
        // gives 13466 ms.
        long duur = (long) ((breed + beschikbaar / 3f)
                / (DP_PER_SECONDE * getResources().getDisplayMetrics().density / 1000f)) + 1800L;
        postDelayed(naDeRonde, duur);
    }
}
