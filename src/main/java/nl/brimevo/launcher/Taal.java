package nl.brimevo.launcher;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

/**
 * De gekozen taal van het scherm.
 */
public final class Taal {
	static final String SLEUTEL = "ui_taal";
	public static final String NEDERLANDS = "nl";
	public static final String TURKS = "tr";
	public static final String ENGELS = "en";
	/** Volgen: de taal van het toestel. */
	public static final String VOLGEN = "systeem";

	/** De talen die er zijn. */
	public static final String[] TALEN = { NEDERLANDS, TURKS, ENGELS };

	private Taal() {}

	/** De gevraagde taal (een code uit TALEN, of volgen). Onbekend telt als volgen. */
	public static String gekozen(Context context) {
		// A stored code that is not in TALEN, or an old value, is treated as following the device.
		String code = Voorkeur.tekst(context, SLEUTEL, VOLGEN);
		for (String taal : TALEN) if (taal.equals(code)) return code;
		return VOLGEN;
	}

	/** Wat we daadwerkelijk tonen: de gekozen taal, of bij volgen de eerste taal van het toestel
	 * die in TALEN staat; anders Nederlands. */
	public static Locale getoond(Context context) {
		String gekozen = gekozen(context);
		// Only a language code is used, with no region.
		if (!VOLGEN.equals(gekozen)) return new Locale(gekozen);
		LocaleList systeem = context.getResources().getConfiguration().getLocales();
		// Device languages are tried in their own order; for example, a device set to de then tr
		// shows Turkish.
		for (int i = 0; i < systeem.size(); i++) {
			String taal = systeem.get(i).getLanguage();
			for (String onze : TALEN) if (onze.equals(taal)) return new Locale(taal);
		}
		return new Locale(NEDERLANDS);
	}

	/** Een context met de gekozen taal; bij volgen de context zelf. */
	public static Context metTaal(Context context) {
		String gekozen = gekozen(context);
		// Following the device returns the same context, with no new configuration built.
		if (VOLGEN.equals(gekozen)) return context;
		Locale lokaal = new Locale(gekozen);
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocales(new LocaleList(lokaal));
		return context.createConfigurationContext(config);
	}
}
