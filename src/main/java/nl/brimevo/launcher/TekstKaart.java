package nl.brimevo.launcher;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Een naam op gekleurde grond. Is er een pictogram, dan staat het boven de naam.
 */
public class TekstKaart extends Drawable {

  /** Tekstgrootte als deel van de hoogte. */
  static final float NAAM = 0.17f;

  /** Pictogramhoogte als deel van de hoogte. */
  static final float PICTOGRAM = 0.34f;

  private final String naam;
  private final int kleur;
  private final Drawable pictogram;
  private final Paint vlak = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final TextPaint tekst = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private Rect vorige;

  public TekstKaart(String naam, int kleur, Drawable pictogram) {
    // Null becomes empty; an empty name draws only the ground and the picture.
    this.naam = naam == null ? "" : naam;
    this.kleur = kleur;
    this.pictogram = pictogram;
    tekst.setColor(0xFFFFFFFF);
    tekst.setTextAlign(Paint.Align.CENTER);
  }

  /** De kleur lichter of donkerder gemaakt met de factor. */
  private static int schakeer(int kleur, float factor) {
    // A factor above 1 lightens and below 1 darkens, each channel capped at 255: 240 × 1.12 =
    // 268.8 gives 255, and 200 × 0.82 gives 164. The result is always fully opaque.
    return Color.rgb(
        Math.min(255, Math.round(Color.red(kleur) * factor)),
        Math.min(255, Math.round(Color.green(kleur) * factor)),
        Math.min(255, Math.round(Color.blue(kleur) * factor)));
  }

  private void bereidVoor(Rect grens) {
    // Shader and shadow depend only on the bounds, so they are rebuilt only when the bounds
    // change; a copy is kept to compare against.
    if (grens.equals(vorige)) return;
    vorige = new Rect(grens);
    // Lighter at the top left, darker at the bottom right.
    vlak.setShader(new LinearGradient(grens.left, grens.top, grens.right, grens.bottom,
        schakeer(kleur, 1.12f), schakeer(kleur, 0.82f), Shader.TileMode.CLAMP));
    // Een zachte schaduw onder de tekst.
    tekst.setShadowLayer(grens.height() * 0.04f, 0f, grens.height() * 0.015f, Color.argb(140, 0, 0, 0));
  }

  @Override
  public void draw(Canvas scherm) {
    Rect grens = getBounds();
    if (grens.isEmpty()) return;
    bereidVoor(grens);
    scherm.drawRect(grens, vlak);

    float hoogtePictogram = pictogram == null ? 0f : grens.height() * PICTOGRAM;
    String naamTekst = naam;
    float hoogteNaam = 0f, grootte = 0f, lucht = 0f;
    Paint.FontMetrics mat = null;
    if (!naamTekst.isEmpty()) {
      grootte = grens.height() * NAAM;
      tekst.setTextSize(grootte);
      // Verkleinen tot het past, maar niet kleiner dan 8; past het dan nog niet, dan afkappen.
      while (tekst.measureText(naam) > grens.width() * 0.84f && grootte > 8f) {
        grootte -= 1f;
        tekst.setTextSize(grootte);
      }
      mat = tekst.getFontMetrics();
      // Same width limit as the loop.
      naamTekst = TextUtils.ellipsize(naam, tekst, grens.width() * 0.84f, TextUtils.TruncateAt.END).toString();
      hoogteNaam = mat.descent - mat.ascent;
      // Het pictogram en de naam samen in het midden, met een beetje lucht ertussen.
      if (hoogtePictogram > 0f) lucht = grens.height() * 0.07f;
    }
    // y is the top of the picture, the gap and the name stacked together and centred as one block.
    float y = grens.exactCenterY() - (hoogtePictogram + lucht + hoogteNaam) / 2f;
    if (pictogram != null) {
      float links = grens.exactCenterX() - hoogtePictogram / 2f;
      pictogram.setBounds(Math.round(links), Math.round(y),
          Math.round(grens.exactCenterX() + hoogtePictogram / 2f), Math.round(y + hoogtePictogram));
      pictogram.draw(scherm);
    }
    // Ascent is negative, so subtracting it puts the baseline just below the top of the name's
    // box.
    if (mat != null) scherm.drawText(naamTekst, grens.exactCenterX(), y + hoogtePictogram + lucht - mat.ascent, tekst);
  }

  @Override public void setAlpha(int alfa) { vlak.setAlpha(alfa); tekst.setAlpha(alfa); }
  @Override public void setColorFilter(ColorFilter filter) { vlak.setColorFilter(filter); tekst.setColorFilter(filter); }
  @Override public int getOpacity() { return vlak.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT; }
}
