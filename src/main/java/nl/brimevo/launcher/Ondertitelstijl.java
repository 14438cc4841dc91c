package nl.brimevo.launcher;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import androidx.media3.common.text.Cue;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import java.util.List;

/**
 * Hoe de ondertitels eruitzien: grootte en stijl, zoals gekozen in de voorkeuren, toegepast op een
 * {@link SubtitleView}.
 */
final class Ondertitelstijl {

    /** De voorkeur-sleutel voor de grootte. */
    static final String SLEUTEL_GROOTTE = "ondertitel_grootte";
    /** De voorkeur-sleutel voor de stijl. */
    static final String SLEUTEL_STIJL = "ondertitel_stijl";

    /** De standaard grootte (zie {@link #factor}). */
    static final String STANDAARD = "";
    static final String KLEIN = "klein";
    static final String GROOT = "groot";
    static final String HEEL_GROOT = "heelgroot";
    /** Alle geldige grootten, van klein naar groot. */
    static final String[] GROOTTES = {KLEIN, STANDAARD, GROOT, HEEL_GROOT};

    /** De standaard stijl: die van het toestel en de stijlen uit de ondertitels zelf. */
    static final String NORMAAL = "";
    /** Witte letters op een zwart vlak. */
    static final String WIT_OP_ZWART = "zwart";
    /** Witte letters met een zwarte schaduw. */
    static final String SCHADUW = "schaduw";
    /** Gele letters op een zwart vlak. */
    static final String GEEL_OP_ZWART = "geel";
    /** Alle geldige stijlen. */
    static final String[] STIJLEN = {NORMAAL, WIT_OP_ZWART, SCHADUW, GEEL_OP_ZWART};

    /** De vrije onderrand: welk deel van de hoogte vrij blijft onder de ondertitels. */
    static final float ONDERRAND = 0.08f;
    /** Geen rand om de letters. */
    static final int RAND_GEEN = 0;
    /** Een schaduw om de letters. */
    static final int RAND_SCHADUW = 2;
    /** Het geel dat we bij {@link #GEEL_OP_ZWART} gebruiken. */
    static final int GEEL = -256;

    private Ondertitelstijl() {
    }

    /** @return de gekozen grootte. Onbekend/leeg wordt {@link #STANDAARD}. */
    static String grootte(Context context) {
        return bekend(Voorkeur.tekst(context, SLEUTEL_GROOTTE, STANDAARD), GROOTTES);
    }

    /** @return de gekozen stijl. Onbekend/leeg wordt {@link #NORMAAL}. */
    static String stijl(Context context) {
        return bekend(Voorkeur.tekst(context, SLEUTEL_STIJL, NORMAAL), STIJLEN);
    }

    /** @return de namen van de grootten, in dezelfde volgorde als {@link #GROOTTES}. */
    static String[] labelsGrootte(Context context) {
        return new String[]{
                context.getString(R.string.instel_ondertitel_klein),
                context.getString(R.string.instel_ondertitel_normaal),
                context.getString(R.string.instel_ondertitel_groot),
                context.getString(R.string.instel_ondertitel_heel_groot)};
    }

    /** @return de namen van de stijlen, in dezelfde volgorde als {@link #STIJLEN}. */
    static String[] labelsStijl(Context context) {
        return new String[]{
                context.getString(R.string.instel_ondertitel_standaard),
                context.getString(R.string.instel_ondertitel_wit_op_zwart),
                context.getString(R.string.instel_ondertitel_schaduw),
                context.getString(R.string.instel_ondertitel_geel_op_zwart)};
    }

    /** @return @p waarde als die in @p opties voorkomt, zo niet de standaard (leeg). */
    static String bekend(String waarde, String[] opties) {
        for (String o : opties) {
            if (o.equals(waarde)) {
                return o;
            }
        }
        // STANDAARD is the fallback for both lists. It is a valid style only because NORMAAL holds
        // the same value. A null waarde also falls back here.
        return STANDAARD;
    }

    /** De factor op de standaard tekstgrootte (1.0 = standaard). */
    static float factor(String grootte) {
        // grootte must not be null, because a switch on a null String throws. Unknown values get
        // 1.0.
        switch (grootte) {
            case KLEIN:
                return 0.8f;
            case GROOT:
                return 1.3f;
            case HEEL_GROOT:
                return 1.6f;
            default:
                return 1.0f;
        }
    }

    /**
     * De kleuren voor @p stijl: letters, achtergrond, randsoort en randkleur; {@code null} voor de
     * standaard stijl.
     */
    static int[] kleuren(String stijl) {
        // stijl must not be null. The order is the one zet passes on: text colour, background,
        // edge type, edge colour. zet fills in the window colour itself.
        switch (stijl) {
            case WIT_OP_ZWART:
                return new int[]{Color.WHITE, Color.BLACK, RAND_GEEN, Color.TRANSPARENT};
            case SCHADUW:
                return new int[]{Color.WHITE, Color.TRANSPARENT, RAND_SCHADUW, Color.BLACK};
            case GEEL_OP_ZWART:
                return new int[]{GEEL, Color.BLACK, RAND_GEEN, Color.TRANSPARENT};
            default:
                return null;
        }
    }

    /** Toont @p cues in de ondertitel-laag. */
    static void toon(View ondertitel, List<Cue> cues) {
        if (ondertitel instanceof SubtitleView) {
            ((SubtitleView) ondertitel).setCues(cues);
        }
    }

    /**
     * Stelt de vrije onderrand van de ondertitels in, alleen als die gewijzigd is.
     */
    static void onderrand(View ondertitel, float onderrand) {
        if (!(ondertitel instanceof SubtitleView)
                || Float.valueOf(onderrand).equals(ondertitel.getTag(R.id.ondertitel_vlak))) {
            return;
        }
        ondertitel.setTag(R.id.ondertitel_vlak, onderrand);
        ((SubtitleView) ondertitel).setBottomPaddingFraction(onderrand);
    }

    /** De laatst toegepaste grootte en stijl. */
    private static String laatst;

    /**
     * Zet grootte en stijl op de ondertitel-laag. Komt de aanroep van het dashboard en is er sinds
     * de vorige keer niets veranderd, dan gebeurt er niets.
     */
    static void zet(View ondertitel, Context context, String aanroeper) {
        if (!(ondertitel instanceof SubtitleView)) {
            return;
        }
        SubtitleView laag = (SubtitleView) ondertitel;
        String grootte = grootte(context);
        String stijl = stijl(context);
        int[] kleur = kleuren(stijl);
        String stand = grootte + "|" + stijl;
        // Only dashboard calls are skipped when nothing changed, and other callers always reapply.
        // laatst is static, so one value is shared by every subtitle view.
        if ("dashboard".equals(aanroeper) && stand.equals(laatst)) {
            return;
        }
        laatst = stand;
        if (kleur == null) {
            // De standaard stijl: die van het toestel, met de stijlen uit de ondertitels zelf.
            laag.setUserDefaultStyle();
            laag.setApplyEmbeddedStyles(true);
        } else {
            laag.setStyle(new CaptionStyleCompat(kleur[0], kleur[1],
                    Color.TRANSPARENT, kleur[2], kleur[3], null));
            // Embedded styles are off, so the cues' own colours cannot override the chosen ones.
            laag.setApplyEmbeddedStyles(false);
        }
        // De lettergrootte bepalen we zelf, niet de ondertitels.
        laag.setApplyEmbeddedFontSizes(false);
        // Example: "groot" gives the library's default fraction × 1.3.
        laag.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * factor(grootte));
        Log.i("player", "ondertitel: grootte=" + (grootte.isEmpty() ? "normaal" : grootte)
                + " stijl=" + (stijl.isEmpty() ? "standaard" : stijl) + " (" + aanroeper + ")");
    }

    /** De zichtbaarheid: zichtbaar alleen als @p speelt waar is en @p verborgen niet. */
    static int zichtbaarheid(boolean speelt, boolean verborgen) {
        // GONE rather than INVISIBLE, so the hidden layer takes no layout space.
        return (speelt && !verborgen) ? View.VISIBLE : View.GONE;
    }
}
