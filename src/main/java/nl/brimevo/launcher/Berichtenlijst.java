package nl.brimevo.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lijst van verstuurde berichten met hun stand en antwoorden, en ernaast een QR-code naar het
 * webadres. Vult meteen met de bewaarde lijst en werkt die bij zodra de verse lijst binnen is.
 */
class Berichtenlijst {

	/** De kant die de gegevens levert. `bewaard` en `haal` worden buiten de hoofdthread aangeroepen. */
	interface Kant {
		/** De bewaarde lijst, of null. */
		JSONArray bewaard();

		/** De actuele lijst, of null als ophalen mislukte. */
		JSONArray haal();

		/** Antwoorden met deze ids zijn getoond. */
		void naGetoond(Set<Integer> ids);

		/** De verse lijst bleek leeg. */
		void naLeeg();

		/** Het webadres voor de QR-code, of "". */
		String adres();
	}

	private final Handler hoofd = new Handler(Looper.getMainLooper());

	private final Context context;
	private final View wortel, wacht, streepjes, inhoud, qrRij;
	private final ImageView qr;
	private final TextView qrUitleg;
	private final TextView kop, stand, tekst, mislukt;
	private final ListView lijst;
	private final Kant kant;
	private int opening;
	/** Voor welk adres de QR-code getekend is. */
	private String getekendVoor;
	private final List<Regel> regels = new ArrayList<>();
	private final Adapter adapter = new Adapter();

	Berichtenlijst(View wortel, Kant kant) {
		this.wortel = wortel;
		context = wortel.getContext();
		this.kant = kant;
		lijst = wortel.findViewById(R.id.berichten_lijst);
		wacht = wortel.findViewById(R.id.berichten_wacht);
		streepjes = wortel.findViewById(R.id.berichten_streepjes);
		mislukt = wortel.findViewById(R.id.berichten_mislukt);
		inhoud = wortel.findViewById(R.id.berichten_inhoud);
		kop = wortel.findViewById(R.id.berichten_kop);
		stand = wortel.findViewById(R.id.berichten_stand);
		tekst = wortel.findViewById(R.id.berichten_tekst);
		qrRij = wortel.findViewById(R.id.berichten_qr_rij);
		qr = wortel.findViewById(R.id.berichten_qr);
		qrUitleg = wortel.findViewById(R.id.berichten_qr_uitleg);

		Toetsen.zet((TextView)wortel.findViewById(R.id.berichten_hint), R.string.berichten_hint);

		lijst.setAdapter(adapter);
		lijst.setChoiceMode(ListView.CHOICE_MODE_NONE);
		// Wijzen naar een regel toont de inhoud al, net als klikken.
		lijst.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> ouder, View weergave, int pos, long id) { toonInhoud(pos); }
			@Override public void onNothingSelected(AdapterView<?> ouder) { }
		});
		lijst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> ouder, View weergave, int pos, long id) { toonInhoud(pos); }
		});
	}

	boolean staatOpen() { return wortel.getVisibility() == View.VISIBLE; }

	void weg() {
		wortel.setVisibility(View.GONE);
		// Invalidates work still running for this opening.
		opening++;
	}

	void toon() {
		// Each opening gets its own number. Results of an earlier opening, or results arriving
		// after weg(), are dropped in post().
		final int deze = ++opening;
		regels.clear();
		adapter.notifyDataSetChanged();
		inhoud.setVisibility(View.INVISIBLE);
		mislukt.setVisibility(View.GONE);
		streepjes.setVisibility(View.VISIBLE);
		wacht.setVisibility(View.VISIBLE);
		wortel.setVisibility(View.VISIBLE);
		wacht.requestFocus();
		// De QR-code alleen opnieuw tekenen als het adres veranderd is.
		final String adres = kant.adres();
		// getekendVoor starts as null, so the first opening always draws. adres must not be null.
		final boolean tekenen = !adres.equals(getekendVoor);
		final int maat = context.getResources().getDimensionPixelSize(R.dimen.speler_berichten_qr);
		// Eerst de QR-code en de bewaarde lijst tonen, daarna de verse lijst.
		new Thread(new Runnable() {
			@Override public void run() {
				// Drawing happens off the main thread. An empty adres gives no bitmap.
				final Bitmap getekend = tekenen && !adres.isEmpty() ? QrCode.maak(adres, maat) : null;
				final JSONArray bewaard = kant.bewaard();
				// The saved list is posted before haal() so it is visible while the fresh list
				// loads.
				post(deze, new Runnable() { @Override public void run() {
					if (tekenen) zetQr(adres, getekend);
					if (bewaard != null) vul(ontleed(bewaard), false);
				} });
				final JSONArray vers = kant.haal();
				post(deze, new Runnable() { @Override public void run() {
					// A failed fetch passes null. vul then shows the error only if nothing is
					// listed yet.
					vul(vers == null ? null : ontleed(vers), true);
				} });
			}
		}, "berichtenlijst").start();
	}

	/** Voert `werk` op de hoofdthread uit, alleen als deze opening nog open staat. */
	private void post(final int deze, final Runnable werk) {
		hoofd.post(new Runnable() { @Override public void run() {
			// Both checks are needed: the number catches a newer opening, the visibility catches
			// weg() without a new opening.
			if (deze != opening || !staatOpen()) return;
			werk.run();
		} });
	}

	/** Vult de lijst; null betekent dat ophalen mislukte. `vers`: dit is de lijst van haal(). */
	private void vul(List<Regel> nieuw, boolean vers) {
		if (nieuw == null) {
			if (regels.isEmpty()) {
				streepjes.setVisibility(View.GONE);
				mislukt.setText(R.string.berichten_mislukt);
				mislukt.setVisibility(View.VISIBLE);
			}
			return;
		}
		// An empty saved list changes nothing. Only an empty fresh list clears the screen and
		// calls naLeeg.
		if (nieuw.isEmpty()) {
			if (vers) {
				regels.clear();
				adapter.notifyDataSetChanged();
				inhoud.setVisibility(View.INVISIBLE);
				streepjes.setVisibility(View.GONE);
				mislukt.setText(R.string.berichten_leeg);
				mislukt.setVisibility(View.VISIBLE);
				wacht.setVisibility(View.VISIBLE);
				wacht.requestFocus();
				kant.naLeeg();
			}
			return;
		}
		// Bij bijwerken blijft de gekozen regel staan; bij de eerste vulling bovenaan.
		boolean eerste = regels.isEmpty();
		// Focus and selection are read before the list is replaced, since notifyDataSetChanged can
		// reset them.
		boolean onderCursor = lijst.hasFocus();
		int gekozen = lijst.getSelectedItemPosition();
		regels.clear();
		regels.addAll(nieuw);
		adapter.notifyDataSetChanged();
		streepjes.setVisibility(View.GONE);
		mislukt.setVisibility(View.GONE);
		wacht.setVisibility(View.GONE);
		// The selection is clamped to the new length. Example: with row 5 selected and 3 new rows,
		// row 2 stays selected.
		int bleef = eerste || gekozen < 0 ? 0 : Math.min(gekozen, regels.size() - 1);
		lijst.setSelection(bleef);
		if (eerste || onderCursor) lijst.requestFocus();
		toonInhoud(bleef);
	}

	/** Vangt alle toetsen zolang de lijst open is, behalve volume en terug. */
	boolean toets(int toets) {
		// Returning true consumes the key, so nothing behind the open list reacts. Volume and back
		// still pass through.
		if (!staatOpen()) return false;
		switch (toets) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
			case KeyEvent.KEYCODE_BACK:
				return false;
			default:
				return true;
		}
	}

	/** Toont de hele opmerking rechts, met de antwoorden eronder in omgekeerde volgorde. */
	private void toonInhoud(int positie) {
		if (positie < 0 || positie >= regels.size()) return;
		Regel regel = regels.get(positie);
		Locale taal = Taal.getoond(context);
		String wanneer = datum(regel.wanneer, taal);
		String standtekst = standwoord(regel.stand);
		kop.setText(Merknaam.metTiviMerk(context, soortwoord(regel.soort)));
		// Een melding toont datum en stand samen; een los bericht de datum, of anders de stand.
		stand.setText(LOS.equals(regel.soort) || wanneer.isEmpty()
			? wanneer.isEmpty() ? standtekst : wanneer
			: standtekst.isEmpty()
			? context.getString(R.string.berichten_gemeld_kaal, wanneer)
			: context.getString(R.string.berichten_gemeld, wanneer, standtekst));
		SpannableStringBuilder berichttekst = new SpannableStringBuilder(Tvberichten.afgekapt(regel.tekst, MELDING_TEKENS));
		int zacht = this.context.getColor(R.color.tekst_zacht);
		// Scale for the answer header: hint text size divided by normal text size.
		float schaal = this.context.getResources().getDimension(R.dimen.speler_hint_tekst)
			/ this.context.getResources().getDimension(R.dimen.speler_regel_tekst);
		// The last answer in the list is shown first.
		for (int i = regel.antwoorden.size() - 1; i >= 0; i--) {
			Antwoord antwoord = regel.antwoorden.get(i);
			if (berichttekst.length() > 0) berichttekst.append("\n\n");
			int mark = berichttekst.length();
			berichttekst.append(this.context.getString(R.string.berichten_antwoord, datum(antwoord.wanneer, taal)));
			// De kop van een antwoord klein en in de zachte kleur.
			berichttekst.setSpan(new ForegroundColorSpan(zacht), mark, berichttekst.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			berichttekst.setSpan(new RelativeSizeSpan(schaal), mark, berichttekst.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			berichttekst.append("\n").append(antwoord.tekst);
			// Bij het eerst getoonde antwoord een testverzoek als de melding op een test wacht.
			if (i == regel.antwoorden.size() - 1 && antwoord.test && WACHT_OP_TEST.equals(regel.stand))
				berichttekst.append("\n\n").append(context.getString(R.string.melden_bericht_test));
		}
		tekst.setText(Merknaam.metTiviMerk(context, berichttekst));
		// Zoveel regels als in de hoogte passen, zodra die bekend is.
		tekst.post(new Runnable() {
			@Override public void run() {
				int regelh = tekst.getLineHeight();
				if (regelh > 0 && tekst.getHeight() > 0)
					tekst.setMaxLines(Math.max(1, tekst.getHeight() / regelh));
			}
		});
		inhoud.setVisibility(View.VISIBLE);
		Set<Integer> getoond = new HashSet<>();
		for (Antwoord antwoord : regel.antwoorden)
			if (antwoord.id > 0) getoond.add(antwoord.id);
		if (!getoond.isEmpty()) kant.naGetoond(getoond);
	}

	/** Toont de QR-code naar het adres; zonder code alleen de uitleg, zonder adres de hele rij weg. */
	private void zetQr(String adres, Bitmap code) {
		getekendVoor = adres;
		if (code == null) {
			qr.setImageDrawable(null); qr.setVisibility(View.GONE);
			// A non-empty adres without a code means drawing gave nothing; the explanation still
			// shows the adres.
			qrRij.setVisibility(adres.isEmpty() ? View.GONE : View.VISIBLE);
			qrUitleg.setText(adres.isEmpty() ? "" : context.getString(R.string.berichten_qr_uitleg, zonderProtocol(adres)));
			return;
		}
		qr.setImageBitmap(code); qr.setContentDescription(adres); qr.setVisibility(View.VISIBLE);
		qrUitleg.setText(context.getString(R.string.berichten_qr_uitleg, zonderProtocol(adres)));
		qrRij.setVisibility(View.VISIBLE);
		// The click listener is set only when there is a code.
		tikOpent(adres);
	}

	/** Een tik op de QR-code opent het adres; focus krijgt hij niet. */
	private void tikOpent(final String adres) {
		// Not focusable, so D-pad focus stays in the list.
		qr.setFocusable(false);
		qr.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View weergave) {
			// NEW_TASK is needed because the context is not necessarily an activity. Without an
			// app for the adres, the tap only logs.
			try { context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adres)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
			catch (ActivityNotFoundException onbekend) { Log.i("player", "berichten: geen app die een adres kan openen"); }
		} });
	}

	private static String zonderProtocol(String adres) { return adres.replaceFirst("^https?://", ""); }

	private String soortwoord(String soort) {
		if ("bug".equals(soort)) return context.getString(R.string.berichten_soort_bug);
		if ("wens".equals(soort)) return context.getString(R.string.berichten_soort_wens);
		return context.getString(R.string.berichten_soort_bericht);
	}

	/** "" voor een niet-herkende stand. */
	private String standwoord(String stand) {
		int bron = standbron(stand);
		return bron == 0 ? "" : context.getString(bron);
	}

	/** De tekstbron bij een stand, 0 als die onbekend is. */
	static int standbron(String stand) {
		// stand must not be null; ontleed fills in "" when it is missing.
		switch (stand) {
			case "nieuw": return R.string.berichten_stand_nieuw;
			case "in_behandeling": return R.string.berichten_stand_in_behandeling;
			case WACHT_OP_TEST: return R.string.berichten_stand_wacht_op_test;
			case "gebouwd": return R.string.berichten_stand_gebouwd;
			case "verholpen": return R.string.berichten_stand_verholpen;
			case "overwogen": return R.string.berichten_stand_overwogen;
			case "afgewezen": return R.string.berichten_stand_afgewezen;
			case "vervalt": return R.string.berichten_stand_vervalt;
			case "gepland": return R.string.berichten_stand_gepland;
			default: return 0;
		}
	}

	/** Dag en maand in de lokale tijdzone, "" als het tijdstip niet te lezen is. */
	static String datum(String wanneer, Locale taal) {
		// Any parse failure, including an empty or null string, gives "".
		try {
			return OffsetDateTime.parse(wanneer).atZoneSameInstant(ZoneId.systemDefault())
				.format(DateTimeFormatter.ofPattern("d MMMM", taal));
		} catch (Exception geen_datum) {
			return "";
		}
	}

	/**
	 * Zet de JSON-lijst om in regels. Antwoorden zonder tekst vallen weg, en regels zonder
	 * eigen tekst en zonder antwoorden ook.
	 */
	static List<Regel> ontleed(JSONArray lijst) {
		List<Regel> regels = new ArrayList<>();
		for (int i = 0; lijst != null && i < lijst.length(); i++) {
			JSONObject ruw = lijst.optJSONObject(i);
			if (ruw == null) continue;
			List<Antwoord> antwoorden = new ArrayList<>();
			JSONArray updates = ruw.optJSONArray("updates");
			for (int j = 0; updates != null && j < updates.length(); j++) {
				JSONObject u = updates.optJSONObject(j);
				// A null update counts as empty text and is skipped, so u is never used when null.
				String tekst = u == null ? "" : u.optString("tekst", "").trim();
				if (tekst.isEmpty()) continue;
				antwoorden.add(new Antwoord(u.optInt("id", 0), tekst, u.optString("wanneer", ""),
					u.optBoolean("test", false)));
			}
			String tekst = ruw.optString("tekst", "").trim();
			// A regel with only answers is kept; its name then comes from the soort.
			if (tekst.isEmpty() && antwoorden.isEmpty()) continue;
			regels.add(new Regel(ruw.optString("soort", ""), ruw.optString("stand", ""),
				ruw.optString("wanneer", ""), tekst, Collections.unmodifiableList(antwoorden)));
		}
		return regels;
	}

	/** Zoveel tekens van de eigen tekst worden getoond. */
	static final int MELDING_TEKENS = 200;

	/** De soort van een los bericht. */
	static final String LOS = "bericht";

	/** De stand van een melding die op een test wacht. */
	static final String WACHT_OP_TEST = "wacht_op_test";

	/** Een antwoord op een bericht. */
	static final class Antwoord {
		final int id;
		final String tekst, wanneer;
		/** Of het antwoord om een test vraagt. */
		final boolean test;

		Antwoord(int id, String tekst, String wanneer) { this(id, tekst, wanneer, false); }

		Antwoord(int id, String tekst, String wanneer, boolean test) {
			this.id = id;
			this.tekst = tekst;
			this.wanneer = wanneer;
			this.test = test;
		}
	}

	/** Een bericht met zijn antwoorden. */
	static final class Regel {
		final String soort, stand, wanneer, tekst;
		final List<Antwoord> antwoorden;

		Regel(String soort, String stand, String wanneer, String tekst, List<Antwoord> antwoorden) {
			this.soort = soort;
			this.stand = stand;
			this.wanneer = wanneer;
			this.tekst = tekst;
			this.antwoorden = antwoorden;
		}

		/** De eerste regel van de tekst. */
		String eersteRegel() {
			String schoon = tekst.trim();
			int eind = schoon.indexOf('\n');
			// Empty text gives "", which the adapter replaces with the soort word.
			return (eind < 0 ? schoon : schoon.substring(0, eind)).trim();
		}
	}

	private class Adapter extends BaseAdapter {
		@Override public int getCount() { return regels.size(); }
		@Override public Regel getItem(int positie) { return regels.get(positie); }
		/**
		 * The id is the position, so it changes when the list is refilled.
		 */
		@Override public long getItemId(int positie) { return positie; }

		@Override public View getView(int positie, View oud, ViewGroup ouder) {
			// Recycled rows are reused; both texts are set every time.
			if (oud == null) oud = LayoutInflater.from(context).inflate(R.layout.instel_regel, ouder, false);
			Regel regel = regels.get(positie);

			// Als naam de eerste regel van de tekst, of anders de soort.
			String naam = regel.eersteRegel();
			((TextView)oud.findViewById(R.id.instel_naam)).setText(Merknaam.metTiviMerk(context,
				naam.isEmpty() ? soortwoord(regel.soort) : naam));
			// Without a stand, the date is shown in its place.
			String waarde = regel.stand.isEmpty()
				? datum(regel.wanneer, Taal.getoond(context))
				: standwoord(regel.stand);
			((TextView)oud.findViewById(R.id.instel_waarde)).setText(waarde);
			return oud;
		}
	}
}
