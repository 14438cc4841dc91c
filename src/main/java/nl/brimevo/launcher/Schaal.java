package nl.brimevo.launcher;

import android.content.Context;
import android.content.res.Configuration;

/**
 * De schaal van de schil, als percentage van de dichtheid van het scherm.
 */
public final class Schaal
{
	static final String SLEUTEL = "ui_schaal";

	/** De kleinste toegestane schaal. */
	public static final int COMPACT	= 78;

	public static final int NORMAAL	= 88;
	public static final int RUIM	= 100;

	/** De grootste toegestane schaal. */
	public static final int GROOT	= 125;

	private Schaal() {}

	public static int procent(Context ctx)
	{
		int voorkeur = Voorkeur.getal(ctx, SLEUTEL, standaard(ctx));

		// Stored values are clamped to 78–125, so an out-of-range preference cannot reach the
		// density.
		return Math.max(COMPACT, Math.min(GROOT, voorkeur));
	}

	/** De schaal zonder voorkeur: groot of normaal, volgens de resources. */
	private static int standaard(Context ctx)
	{
		boolean groot = ctx.getResources().getBoolean(R.bool.schaal_groot_standaard);

		return groot ? GROOT : NORMAAL;
	}

	/**
	 * Een context waarvan de dpi met de gekozen schaal is vermenigvuldigd.
	 */
	public static Context metSchaal(Context ctx)
	{
		int procent = procent(ctx);

		if (procent == 100)
			return ctx;

		// A copy of the configuration, so the context's own configuration is left as it is.
		Configuration config = new Configuration(ctx.getResources().getConfiguration());

		// Integer arithmetic: 420 dpi at 88 gives 369. The floor of 1 keeps the density positive.
		config.densityDpi = Math.max(1, ctx.getResources().getDisplayMetrics().densityDpi * procent / 100);

		return ctx.createConfigurationContext(config);
	}
}
