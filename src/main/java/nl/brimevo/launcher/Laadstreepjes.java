package nl.brimevo.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drie golvende streepjes als laadaanduiding. Elk streepje gaat op en neer en wordt daarbij
 * feller en zachter; de golf duurt GOLF_MS en loopt door zolang de view zichtbaar is.
 */
public class Laadstreepjes extends View {

	private static final long GOLF_MS = 1200;
	/** Hoeveel de dekking en de hoogte meegolven. */
	private static final float SPRONG = 0.55F;
	/** De laagste dekking van een streepje. */
	private static final float ZACHTST = 0.45F;
	private static final float BREED = 3;
	private static final float RUIMTE = 0.77F;

	private final Paint verf = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF vlak = new RectF();
	private long begin;

	public Laadstreepjes(Context context) {
		this(context, null);
	}

	public Laadstreepjes(Context context, AttributeSet attrs) {
		super(context, attrs);
		verf.setColor(context.getColor(R.color.tekst));
		begin = System.currentTimeMillis();
	}

	@Override
	protected void onMeasure(int breedteMeting, int hoogteMeting) {
		float streep = getResources().getDimensionPixelSize(R.dimen.speler_opstart_streep);
		// The height leaves room for the wave. With streep 10 px, 15.5 rounds to 16 px, and the
		// width becomes 10 * 10.54 = 105 px.
		int hoogte = Math.round((1 + SPRONG) * streep);
		// drie streepjes met twee tussenruimtes
		setMeasuredDimension(resolveSize(Math.round(streep * (3 * BREED + 2 * RUIMTE)), breedteMeting),
				resolveSize(hoogte, hoogteMeting));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float streep = getResources().getDimensionPixelSize(R.dimen.speler_opstart_streep);
		float dikte = BREED * streep, ruimte = RUIMTE * streep;
		float straal = 0.5F * streep;
		// Phase within the wave, from 0 to 1. For example, 300 ms after begin gives 0.25.
		float positie = ((System.currentTimeMillis() - begin) % GOLF_MS) / (float) GOLF_MS;
		/** Drie streepjes op dezelfde afstand, elk een derde golf verschoven. */
		for (int i = 0; i < 3; i++) {
			// golf runs from 0 to 1. The i/3 offset puts the three streepjes 120 degrees apart on
			// the wave.
			float golf = (float) ((Math.sin((float) ((i / 3F + positie) * 2F * Math.PI)) + 1.0) / 2.0);
			float links = i * (dikte + ruimte);
			// At golf 1 a streepje touches the top of the view; at golf 0 it rests on the bottom.
			float boven = (getHeight() - streep) * (1 - golf);
			vlak.set(links, boven, links + dikte, boven + streep);
			// Opacity runs from 0.45 * 255 = 114 at the low point of the wave to 255 at the top.
			verf.setAlpha((int) ((ZACHTST + SPRONG * golf) * 255));
			canvas.drawRoundRect(vlak, straal, straal, verf);
		}
		// The next frame is only requested while visible. Once hidden, the loop stops, and
		// onVisibilityChanged starts it again.
		if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == VISIBLE) {
			/** De golf begint opnieuw. */
			begin = System.currentTimeMillis();
			postInvalidateOnAnimation();
		}
	}
}
