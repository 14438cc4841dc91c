/*
 * Draws a filled circle centred in the bounds, its diameter a fraction of the shorter side, then
 * fits an optional inner drawable into a square around the same centre; alpha and colour filter go
 * to both the circle and the inner drawable.
 */
package nl.brimevo.launcher;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Een pictogram in een gekleurd rondje. */
public class RondPictogram extends Drawable
{
	/** Straal van het pictogram als deel van de straal van het rondje. */
	private static final float BINNENIN = 0.62F;
	/**
	 * Default fraction of the shorter side used as the circle's diameter.
	 */
	private static final float RONDJE	= 0.7F;

	private final Drawable	inhoud;
	private final float		deel;
	private final Paint		vlak = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RondPictogram(Drawable inhoud, int kleur, float deel)
	{
		this.inhoud	= inhoud;
		this.deel	= deel;

		vlak.setStyle(Paint.Style.FILL);
		vlak.setColor(kleur);
	}

	public RondPictogram(Drawable inhoud, int kleur)
	{
		this(inhoud, kleur, RONDJE);
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect b = getBounds();
		float cx = b.exactCenterX();
		float cy = b.exactCenterY();
		// Example: 100×80 bounds with deel 0.7 give r = 80 × 0.7 / 2 = 28.
		float r  = Math.min(b.width(), b.height()) * deel / 2;

		canvas.drawCircle(cx, cy, r, vlak);

		if (inhoud == null)
			return;

		// With r = 28, h = round(17.36) = 17, so the inner drawable gets a 34-pixel square.
		int h = Math.round(r * BINNENIN);

		inhoud.setBounds(Math.round(cx) - h, Math.round(cy) - h,
						 Math.round(cx) + h, Math.round(cy) + h);
		inhoud.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha)
	{
		vlak.setAlpha(alpha);

		if (inhoud != null)
			inhoud.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		vlak.setColorFilter(cf);

		if (inhoud != null)
			inhoud.setColorFilter(cf);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
