package nl.brimevo.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Veeggebaren vanaf de rand van de wortel.
 *
 *   - Omhoog vanaf de onderkant				=> het keuzemenu.
 *   - Naar binnen vanaf de linker- of rechterrand	=> terug (alleen als Android
 *													zelf geen terugveeg biedt).
 *
 * Tijdens het vegen tekent een pil op de rand hoe ver het gebaar is.
 */
final class Randsleep
{
	/**
	 * Callbacks the edge gestures report to; beeldVrij is consulted at touch-down only, so a
	 * bottom swipe already under way is not stopped by a later change.
	 */
	interface Kant
	{
		/** Mag er vanaf de onderkant geveegd worden? */
		boolean beeldVrij();

		/** Omhoog vanaf de onderkant, voorbij de drempel: het keuzemenu. */
		void keuzemenu();

		/** Vanaf de zijrand naar binnen, voorbij de drempel: terug. */
		void terug();
	}

	/** Breedte van de zijranden waarop een veeg mag beginnen. */
	private static final int	ZIJRAND_DP	= 24;
	/** Afstand die een veeg moet afleggen om te tellen. */
	private static final int	DREMPEL_DP	= 56;
	/** Het deel van de hoogte onderaan waarop een veeg omhoog mag beginnen. */
	private static final float	ONDERSTE_DEEL = 0.25F;

	private static final int	GEEN	= 0;
	private static final int	LINKS	= 1;
	private static final int	RECHTS	= 2;
	private static final int	ONDER	= 3;

	private final View		wortel;
	private final Kant		kant;
	private final boolean	terugranden;
	private final Pil		pil;
	private final float		zijrandPx, drempelPx, speling;

	private int				vanaf		= GEEN;
	private float			startX, startY;
	private boolean			bezig;
	private boolean			getikt;

	private Randsleep(View wortel, Kant kant, boolean terugranden)
	{
		this.wortel		= wortel;
		this.kant		= kant;
		this.terugranden = terugranden;

		float dichtheid = wortel.getResources().getDisplayMetrics().density;

		zijrandPx	= ZIJRAND_DP * dichtheid;
		drempelPx	= DREMPEL_DP * dichtheid;
		speling		= ViewConfiguration.get(wortel.getContext()).getScaledTouchSlop();

		pil = new Pil(dichtheid);
	}

	/**
	 * Haakt de randgebaren op de wortel, of geeft null als de balken niet
	 * verborgen worden.
	 */
	static Randsleep opWortel(View wortel, Kant kant)
	{
		Context ctx = wortel.getContext();

		if (!ctx.getResources().getBoolean(R.bool.balken_verbergen))
			return null;

		// Side edges are armed only when the system has no back swipe of its own, so the two
		// gestures never compete for the same edge.
		Randsleep randsleep = new Randsleep(wortel, kant, !androidBiedtTerugGebaar(ctx));
		// The pill lives in the root's overlay, so it draws above the children without being part
		// of the layout.
		wortel.getOverlay().add(randsleep.pil);

		return randsleep;
	}

	/**
	 * Staat Android op gebarennavigatie? Dan biedt het zelf al een terugveeg
	 * vanaf de zijranden.
	 */
	static boolean androidBiedtTerugGebaar(Context ctx)
	{
		// A missing setting counts as gesture navigation, which leaves the side edges off.
		final int NAVIGATIE_GEBAAR = 2;
		return Settings.Secure.getInt(ctx.getContentResolver(), "navigation_mode", NAVIGATIE_GEBAAR) == NAVIGATIE_GEBAAR;
	}

	/** Geeft true zolang een randgebaar de aanraking overneemt. */
	boolean onderschep(MotionEvent e)
	{
		switch (e.getActionMasked()) {
			// Down always returns false so children still receive the press; the edge is decided
			// here once and kept for the whole gesture.
			case MotionEvent.ACTION_DOWN:
				startX	= e.getX();
				startY	= e.getY();
				vanaf	= randVan(startX, startY);
				bezig	= false;
				getikt	= false;
				return false;

			case MotionEvent.ACTION_MOVE: {
				if (vanaf == GEEN)
					return false;

				float route = afstand(e);

				if (!bezig) {
					// Until the finger passes the touch slop and moves mostly away from the edge,
					// the gesture stays with the children.
					if (route < speling || !overwegendJuisteRichting(e))
						return false;
					bezig = true;

					/* Vanaf nu is het gebaar van ons: de rest krijgt een annulering. */
					stuurAnnulering(e);
				}

				float voortgang = Math.min(1, route / drempelPx);

				// Haptic feedback fires once on crossing the threshold; falling back below re-arms
				// it, so crossing again ticks again.
				if (voortgang >= 1 && !getikt) {
					getikt = true;
					wortel.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				}
				else if (voortgang < 1) {
					getikt = false;
				}

				// Bounds are refreshed on every move so the pill follows the root's current size.
				pil.setBounds(0, 0, wortel.getWidth(), wortel.getHeight());

				/* Onderaan volgt de pil de vinger in x, aan de zijkant in y. */
				pil.zet(vanaf, vanaf == ONDER ? e.getX() : e.getY(), voortgang);

				return true;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!bezig) {
					vanaf = GEEN;
					return false;
				}

				// Distance is measured on the final event, so ending back below the threshold
				// cancels the action even after the tick.
				boolean genoeg		= afstand(e) >= drempelPx;
				boolean losgelaten	= e.getActionMasked() == MotionEvent.ACTION_UP;
				int		rand = vanaf;

				// State is cleared before the callback runs, so the callback sees no gesture in
				// progress.
				pil.wis();
				vanaf	= GEEN;
				bezig	= false;
				getikt	= false;

				// A cancel or a short swipe still returns true: once taken over, the release never
				// reaches the children.
				if (!genoeg || !losgelaten)
					return true;

				if (rand == ONDER)
					kant.keuzemenu();
				else
					kant.terug();

				return true;
		}

		return bezig;
	}

	private int randVan(float x, float y)
	{
		// Side edges win over the bottom area in the corners. The bottom area is the lowest
		// quarter: with a height of 1080, y must be at least 810.
		if (terugranden && x <= zijrandPx)
			return LINKS;

		if (terugranden && x >= wortel.getWidth() - zijrandPx)
			return RECHTS;

		if (y >= wortel.getHeight() * (1 - ONDERSTE_DEEL))
			return kant.beeldVrij() ? ONDER : GEEN;

		return GEEN;
	}

	private float afstand(MotionEvent e)
	{
		switch (vanaf) {
			// Only movement away from the edge counts, clamped to 0. The default covers the right
			// edge: starting at x 1000 and moving to 950 gives 50.
			case ONDER:		return Math.max(0, startY - e.getY());
			case LINKS:		return Math.max(0, e.getX() - startX);
			default:		return Math.max(0, startX - e.getX());
		}
	}

	private boolean overwegendJuisteRichting(MotionEvent e)
	{
		float dwars = vanaf == ONDER ? Math.abs(e.getX() - startX) : Math.abs(e.getY() - startY);
		// The swipe must travel further away from the edge than across it.
		return afstand(e) > dwars;
	}

	/** Laat de views onder de wortel weten dat hun aanraking vervalt. */
	private void stuurAnnulering(MotionEvent e)
	{
		MotionEvent annulering = MotionEvent.obtain(e);

		annulering.setAction(MotionEvent.ACTION_CANCEL);
		wortel.dispatchTouchEvent(annulering);
		annulering.recycle();
	}

	/**
	 * Een halve pil op de rand die meegroeit met de veeg; voorbij CHEVRON_VANAF
	 * verschijnt er een witte pijlpunt in.
	 */
	private static final class Pil extends Drawable
	{
		private static final int	LANG_DP		= 96;
		private static final int	DIK_DP		= 44;
		/** Vanaf dit deel van de veeg verschijnt de pijlpunt. */
		private static final float	CHEVRON_VANAF = 0.45F;

		private final Paint	verf = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float	dichtheid;

		private int			rand = GEEN;
		private float		langs;
		private float		deel;

		Pil(float dichtheid)
		{
			this.dichtheid = dichtheid;
		}

		void zet(int vanaf, float op, float voortgang)
		{
			rand	= vanaf;
			langs	= op;
			deel	= voortgang;
			invalidateSelf();
		}

		void wis()
		{
			rand = GEEN;
			invalidateSelf();
		}

		@Override
		public void draw(Canvas canvas)
		{
			if (rand == GEEN)
				return;

			Rect  b	 = getBounds();
			// Thickness grows from 4 dp to 44 dp at full progress; alpha below grows from 110 to
			// 200.
			float dik = (4 + 40 * deel) * dichtheid;
			float half = LANG_DP * dichtheid / 2;
			// The corner radius doubles as the overhang past the edge, so the edge-side corners
			// fall outside the bounds and only half a pill shows.
			float straal = Math.min(dik, half);

			verf.setStyle(Paint.Style.FILL);
			// The paint is shared with the chevron stroke, so style and colour are set again on
			// each draw. Alpha is set after the colour, because setColor replaces it.
			verf.setColor(0xff000000);
			verf.setAlpha((int) (110 + 90 * deel));

			float begin = langs - half;
			float eind = langs + half;

			switch (rand) {
				case ONDER:
					canvas.drawRoundRect(begin, b.bottom - dik, eind, b.bottom + straal, straal, straal, verf);
					break;
				case LINKS:
					canvas.drawRoundRect(b.left - straal, begin, b.left + dik, eind, straal, straal, verf);
					break;
				case RECHTS: //falls through
				default:
					canvas.drawRoundRect(b.right - dik, begin, b.right + straal, eind, straal, straal, verf);
					break;
			}

			if (deel < CHEVRON_VANAF)
				return;

			/* De pijlpunt wordt zichtbaar naarmate de veeg de drempel nadert. */
			float dekking = Math.min(1, (deel - CHEVRON_VANAF) / (1 - CHEVRON_VANAF) * 1.6F);

			float spanwijdte	= 7 * dichtheid;
			float haal			= spanwijdte * 0.7F;

			verf.setStyle(Paint.Style.STROKE);
			verf.setStrokeCap(Paint.Cap.ROUND);
			verf.setStrokeJoin(Paint.Join.ROUND);
			verf.setStrokeWidth(2.5F * dichtheid);
			verf.setColor(0xffffffff);
			verf.setAlpha((int) (255 * dekking));

			if (rand == ONDER) {
				/* Een pijlpunt omhoog. */
				float punt = b.bottom - dik * 0.55F;
				canvas.drawLine(langs - spanwijdte, punt + haal, langs, punt - haal, verf);
				canvas.drawLine(langs, punt - haal, langs + spanwijdte, punt + haal, verf);
				return;
			}

			// On the side edges the chevron's tip points toward the edge.
			float midden	= (rand == LINKS) ? b.left + dik * 0.55F : b.right - dik * 0.55F;
			float spits		= (rand == LINKS) ? midden - haal : midden + haal;

			canvas.drawLine(midden, langs - spanwijdte, spits, langs, verf);
			canvas.drawLine(spits, langs, midden, langs + spanwijdte, verf);
		}

		@Override
		public void setAlpha(int alpha)
		{
		}

		@Override
		public void setColorFilter(ColorFilter cf)
		{
		}

		@Override
		public int getOpacity()
		{
			return PixelFormat.TRANSLUCENT;
		}
	}
}
