package nl.brimevo.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Zet codes als {@code {ok}}, {@code {terug}} of {@code {rood}} in een tekst om:
 * op het scherm in getekende toetsen, pictogrammen en kleurblokjes, en voor de
 * schermlezer in gewone woorden.
 */
public final class Toetsen {
	// Straal van de twee boogjes, als aandeel van de hoogte.
	private static final float BOOG_KLEIN = 0.26f, BOOG_GROOT = 0.46f;
	/**
	 * This is used by both Toetsdop and OpDeBasislijn as extra width for the arcs.
	 */
	private static final float BOOG_BREED = 0.56f;                      // extra breedte voor de boogjes, als aandeel van de hoogte

	/** Codes die als getekende toetsdop met een woord erin verschijnen. */
	private static final String[] DOPPEN      = {"{ok_lang}", "{ok}", "{ch_min}"};
	/** De woorden voor de schermlezer; op de dop van {ok_lang} staat het woord van {ok}. */
	private static final int[]        DOPWOORDEN  = {R.string.toets_ok_lang, R.string.toets_ok, R.string.toets_ch_min};
	/**
	 * DOPPEN, DOPWOORDEN and DOPBOOGJES are matched by index and must keep the same length and
	 * order.
	 */
	private static final boolean[]    DOPBOOGJES  = {true, false, false};

	/** Codes die als pictogram verschijnen, met hun woorden en pictogrammen. */
	private static final String[] MERKEN      = {"{omhoog_lang}", "{terug_lang}", "{terug}", "{links}", "{rechts}", "{omhoog}", "{omlaag}", "{spoel_terug}", "{spoel_vooruit}", "{pauze}", "{wissen}", "{vink}", "{wegval}"};
	/**
	 * WOORDEN, PICTOGRAMMEN and BOOGJES are matched to MERKEN by index. Only index 1,
	 * {terug_lang}, gets arcs.
	 */
	private static final int[]    WOORDEN     = {R.string.toets_omhoog_lang, R.string.toets_terug_lang, R.string.toets_terug, R.string.toets_links, R.string.toets_rechts, R.string.toets_omhoog, R.string.toets_omlaag, R.string.toets_spoel_terug, R.string.toets_spoel_vooruit, R.string.toets_pauze, R.string.toets_wissen, R.string.toets_vink, R.string.merk_wegval};
	private static final int[]    PICTOGRAMMEN = {R.drawable.toets_omhoog_vast, R.drawable.toets_terug, R.drawable.toets_terug, R.drawable.toets_links, R.drawable.toets_rechts, R.drawable.toets_omhoog, R.drawable.toets_omlaag, R.drawable.actie_spoel_terug, R.drawable.actie_spoel_vooruit, R.drawable.actie_pauze, R.drawable.actie_backspace, R.drawable.actie_vink, R.drawable.actie_wegval};

	/** De vier kleurtoetsen. */
	private static final String[] KLEURMERKEN = {"{rood}", "{groen}", "{geel}", "{blauw}"};
	private static final int[]    KLEURWOORDEN = {R.string.toets_rood, R.string.toets_groen, R.string.toets_geel, R.string.toets_blauw};
	private static final int[]    KLEUREN      = {R.color.toets_rood, R.color.toets_groen, R.color.toets_geel, R.color.toets_blauw};

	/** Welke pictogrammen boogjes erachter krijgen (lang indrukken). */
	private static final boolean[]    BOOGJES     = {false, true, false, false, false, false, false, false, false, false, false, false, false};

	private Toetsen() {}

	/** Zet een tekst uit de bronnen, met in plaats van elke code daarin het
	 *  bijpassende plaatje, en met woorden als beschrijving. */
	public static void zet(TextView label, int bron, Object... argumenten) {
		// Without arguments the resource is not formatted, so a literal % in the text is never
		// read as a format specifier.
		zet(label, argumenten.length == 0 ? label.getContext().getString(bron)
		                                  : label.getContext().getString(bron, argumenten));
	}

	/** Zet de tekst met pictogrammen in beeld en met woorden als beschrijving voor de schermlezer. */
	public static void zet(TextView label, CharSequence tekst) {
		String bericht = tekst == null ? "" : tekst.toString();
		// Both conversions start from the same original text: pictograms for the screen, words for
		// the content description.
		label.setText(Merknaam.metTiviMerk(label.getContext(), metPictogrammen(label, bericht)));
		label.setContentDescription(metWoorden(label.getContext(), bericht));
	}

	/** Als {@link #zet(TextView, int, Object...)}, maar schuift de tekst een
	 *  daling omlaag. */
	public static void zetOpEenToets(TextView label, int bron) {
		zet(label, bron);
		// The descent is added to the current top padding, so calling this twice shifts the text
		// twice.
		float daling = label.getPaint().getFontMetrics().descent;
		label.setPadding(label.getPaddingLeft(), label.getPaddingTop() + Math.round(daling),
		                 label.getPaddingRight(), label.getPaddingBottom());
	}

	/** Vervangt elke code door het bijbehorende woord. */
	static String metWoorden(Context ctx, String bericht) {
		// Text without '{' comes back unchanged, and null comes back as "".
		if (bericht == null || bericht.indexOf('{') < 0) return bericht == null ? "" : bericht;
		for (int i = 0; i < DOPPEN.length; i++) bericht = metWoord(bericht, DOPPEN[i],
				ctx.getString(DOPWOORDEN[i]));
		for (int i = 0; i < MERKEN.length; i++) bericht = metWoord(bericht, MERKEN[i],
				ctx.getString(WOORDEN[i]));
		for (int i = 0; i < KLEURMERKEN.length; i++) bericht = metWoord(bericht, KLEURMERKEN[i],
				ctx.getString(KLEURWOORDEN[i]));
		return bericht;
	}

	static String metWoord(String bericht, String merk, String woord) {
		// Staat het woord al achter de code, dan komt het er niet dubbel te staan.
		Pattern naast = Pattern.compile(
				Pattern.quote(merk) + "\\s+" + Pattern.quote(woord)
				+ "(?![\\p{L}\\p{N}])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		// With word W, "{ok} w" collapses to "W". "{ok} Wx" does not match, because a letter
		// follows, and becomes "W Wx".
		Matcher gevonden = naast.matcher(bericht);
		// The pattern replacement must come first. The plain replace would otherwise remove the
		// codes it looks for.
		return gevonden.replaceAll(Matcher.quoteReplacement(woord))
		               .replace(merk, woord);
	}

	static CharSequence metPictogrammen(TextView label, String bericht) {
		if (bericht == null || bericht.indexOf('{') < 0) return bericht == null ? "" : bericht;
		Context ctx = label.getContext();
		// Every pictogram is a square whose side is the rounded text size.
		int hoogte = Math.round(label.getTextSize());
		SpannableStringBuilder uitvoer = new SpannableStringBuilder(bericht);
		int kleur = label.getCurrentTextColor();
		for (int i = 0; i < DOPPEN.length; i++) {
			String code = DOPPEN[i];
			// The {ok_lang} cap shows the word of {ok}. Only its description and arcs differ.
			String woord = ctx.getString(DOPWOORDEN[i] == R.string.toets_ok_lang ? R.string.toets_ok : DOPWOORDEN[i]);
			// The search restarts from the beginning after each replacement because positions
			// shift. It ends because each code shrinks to a single character.
			for (int pos; (pos = uitvoer.toString().indexOf(code)) >= 0;) {
				// A single space is the placeholder the span replaces, and the span covers exactly
				// that character.
				uitvoer.replace(pos, pos + code.length(), " ");
				uitvoer.setSpan(new Toetsdop(woord, DOPBOOGJES[i], kleur), pos, pos + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		for (int i = 0; i < MERKEN.length; i++) {
			String code = MERKEN[i];
			for (int pos; (pos = uitvoer.toString().indexOf(code)) >= 0;) {
				Drawable plaatje = ctx.getDrawable(PICTOGRAMMEN[i]);
				// Without a drawable the code is simply removed, so no raw braces are left on
				// screen.
				if (plaatje == null) { uitvoer.delete(pos, pos + code.length()); continue; }
				plaatje.setBounds(0, 0, hoogte, hoogte);
				uitvoer.replace(pos, pos + code.length(), " ");
				uitvoer.setSpan(new OpDeBasislijn(plaatje, BOOGJES[i], kleur), pos, pos + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		for (int i = 0; i < KLEURMERKEN.length; i++) {
			String code = KLEURMERKEN[i];
			for (int pos; (pos = uitvoer.toString().indexOf(code)) >= 0;) {
				int eind = pos + code.length();
				// Een spatie erna wordt vast, zodat het blokje niet los van zijn woord afbreekt.
				if (eind < uitvoer.length() && uitvoer.charAt(eind) == ' ') uitvoer.replace(eind, eind + 1, "\u00A0");
				// The trailing space is handled first, while eind still points just past the code.
				uitvoer.replace(pos, eind, "\uFFFC");
				uitvoer.setSpan(new Kleurmerk(ctx.getColor(KLEUREN[i])), pos, pos + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return uitvoer;
	}

	/** Een omlijnde toets met een woord erin, eventueel met boogjes erachter. */
	private static final class Toetsdop extends ReplacementSpan {

		// Verhoudingen ten opzichte van de tekstgrootte.
		private static final float LETTER = 0.5416667f, ZIJRAND = 0.14583333f, LIJN = 0.0625f, HOEK = 0.20833333f, HOOG = 0.75f, NA = 0.125f;

		private final String   woord;
		private final boolean  boogjes;
		private final int      kleur;

		Toetsdop(String woord, boolean boogjes, int kleur) {
			this.woord   = woord;
			this.boogjes = boogjes;
			this.kleur   = kleur;
		}

		private float maat(Paint verf) { return verf.getTextSize(); }

		private float breedte(Paint verf) {
			float m = maat(verf);
			// The width is side margin, word, side margin, gap, optional arcs and gap. At text
			// size 48 that is 7 + word + 7 + 6 (+ 20.16) + 6.
			return ZIJRAND * m + letterverf(verf).measureText(woord) + ZIJRAND * m + NA * m
					+ (boogjes ? HOOG * m * BOOG_BREED : 0) + NA * m;
		}

		private Paint letterverf(Paint verf) {
			Paint klein = new Paint(verf);
			klein.setTextSize(LETTER * maat(verf));
			klein.setTypeface(Typeface.DEFAULT_BOLD);
			return klein;
		}

		@Override public int getSize(Paint verf, CharSequence tekst, int a, int b, Paint.FontMetricsInt metriek) {
			return Math.round(breedte(verf));
		}

		@Override public void draw(Canvas veld, CharSequence tekst, int a, int b, float x, int bovenkant, int basis, int onderkant, Paint verf) {
			float m = maat(verf);
			float lijn = LIJN * m;
			// Insetting by half the stroke width keeps the outline inside the reserved space. The
			// right edge is set once the word is measured.
			RectF lijst = new RectF(x + lijn / 2, basis - HOOG * m + lijn / 2, 0, basis - lijn / 2);
			Paint klein = letterverf(verf);
			klein.setColor(kleur);
			lijst.right = lijst.left + ZIJRAND * m + klein.measureText(woord) + ZIJRAND * m + lijn;

			Paint lijnverf = new Paint(Paint.ANTI_ALIAS_FLAG);
			lijnverf.setStyle(Paint.Style.STROKE);
			lijnverf.setStrokeWidth(lijn);
			lijnverf.setColor(kleur);
			veld.drawRoundRect(lijst, HOEK * m, HOEK * m, lijnverf);

			Paint.FontMetrics maatstaf = klein.getFontMetrics();
			// Ascent is negative, so this baseline puts the middle of the letters on the frame's
			// vertical centre.
			float letterBasis = lijst.centerY() - (maatstaf.ascent + maatstaf.descent) / 2;
			klein.setTextAlign(Paint.Align.CENTER);
			veld.drawText(woord, lijst.centerX(), letterBasis, klein);

			if (!boogjes) return;
			// The arcs start one stroke width right of the frame, at its vertical centre, sized
			// from the frame height.
			boogjes(veld, lijst.right + lijn, lijst.centerY(), m * HOOG, lijn, kleur);
		}
	}

	/** Tekent twee boogjes rond (middenX, middenY), naar rechts open. */
	private static void boogjes(Canvas veld, float middenX, float middenY, float hoogte, float lijn, int kleur) {
		Paint lijnverf = new Paint(Paint.ANTI_ALIAS_FLAG);
		lijnverf.setStyle(Paint.Style.STROKE);
		lijnverf.setStrokeWidth(lijn);
		lijnverf.setColor(kleur);
		lijnverf.setStrokeCap(Paint.Cap.ROUND);
		for (float straal : new float[]{BOOG_KLEIN, BOOG_GROOT}) {
			float s = straal * hoogte;
			// A 110-degree sweep centred on the positive x-axis, from -55 to +55 degrees.
			veld.drawArc(new RectF(middenX - s, middenY - s, middenX + s, middenY + s),
					-55, 110, false, lijnverf);
		}
	}

	/** Een pictogram op de basislijn, iets omlaag geschoven, eventueel met boogjes erachter. */
	private static final class OpDeBasislijn extends ImageSpan {

		private static final float ONDERRAND = 0.125f;

		private final boolean boogjes;
		private final int     kleur;

		OpDeBasislijn(Drawable plaatje, boolean boogjes, int kleur) {
			super(plaatje, DynamicDrawableSpan.ALIGN_BASELINE);
			this.boogjes = boogjes;
			this.kleur   = kleur;
		}

		private int ruimte(Drawable plaatje) {
			// The extra width follows the icon height. For a 48 px icon that is 27 px.
			return Math.round(BOOG_BREED * plaatje.getBounds().height());
		}

		@Override public int getSize(Paint verf, CharSequence tekst, int a, int b, Paint.FontMetricsInt metriek) {
			int eerste = super.getSize(verf, tekst, a, b, metriek);
			return boogjes ? eerste + ruimte(getDrawable()) : eerste;
		}

		@Override public void draw(Canvas veld, CharSequence tekst, int a, int b, float x, int bovenkant, int basis, int onderkant, Paint verf) {
			Drawable plaatje = getDrawable();
			float hoogte = plaatje.getBounds().height();
			// The icon moves down an eighth of its height, so 6 px at 48 px. restore undoes this
			// before the arcs are drawn.
			int   omlaag  = (int) (ONDERRAND * hoogte);

			veld.save();
			veld.translate(0, omlaag);
			super.draw(veld, tekst, a, b, x, bovenkant, basis, onderkant, verf);
			veld.restore();

			if (!boogjes) return;

			// Afstand tot het pictogram en lijndikte van de boogjes.
			float ruimte = hoogte / 12;
			// The arcs are centred on the middle of the shifted icon, a hoogte/12 gap right of it,
			// and drawn with that same stroke width.
			boogjes(veld, x + plaatje.getBounds().width() + ruimte, basis + omlaag - hoogte / 2,
					hoogte * 2 / 3, ruimte, kleur);
		}
	}

	/** Een afgerond kleurblokje ter grootte van een letter. */
	private static final class Kleurmerk extends ReplacementSpan {

		// Verhoudingen ten opzichte van de tekstgrootte.
		private static final float BREED = 0.6666667f, MIDDEN = 0.375f, HOOG = 0.25f;

		private final Paint vulling = new Paint(Paint.ANTI_ALIAS_FLAG);

		Kleurmerk(int kleur) { vulling.setColor(kleur); }

		@Override public int getSize(Paint verf, CharSequence tekst, int a, int b, Paint.FontMetricsInt metriek) {
			// One text size wide. At 48 the block is 32 wide from x+8, 12 high, and centred 18
			// above the baseline.
			return Math.round(verf.getTextSize());
		}

		@Override public void draw(Canvas veld, CharSequence tekst, int a, int b, float x, int bovenkant, int basis, int onderkant, Paint verf) {
			float m = verf.getTextSize();
			float breed = BREED * m;
			float links = x + (m - breed) / 2;            // gecentreerd op de breedte van een gewone letter
			float middenY = (basis - m * MIDDEN);         // het midden van het blokje, boven de basislijn
			RectF vlek = new RectF(links, middenY - HOOG * m / 2, links + breed, middenY + HOOG * m / 2);
			veld.drawRoundRect(vlek, HOOG * m / 2, HOOG * m / 2, vulling);
		}
	}
}
