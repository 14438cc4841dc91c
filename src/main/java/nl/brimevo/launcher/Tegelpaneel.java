package nl.brimevo.launcher;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tegels in een raster, met links een kolom met groepen (Verder, Kijklijst, Nieuw, Alle en de eigen groepen)
 * en boven het raster een filterstrook voor sorteren en zoeken.
 */
public class Tegelpaneel {
  /** Het soort groep dat gekozen is. */
  public enum Welke { GROEP, ALLES, NIEUW, KIJKLIJST, VERDER }

  /** Wat het paneel toont. */
  public interface Inhoud {
    List<String> groepen();
    List<? extends Tegel> tegels(String groep, Welke welke, Catalogus.Volgorde volgorde);
    /** De rangschikkingen waaruit de gebruiker kiest, bij deze groep. */
    List<Catalogus.Volgorde> volgordes(String groep, Welke welke);
    /** De soort, voor het bewaren van de volgorde. */
    int soort();
    int nieuwe();
    int opDeLijst();
    int verder();
  }

  /** Wat het paneel aan de buitenkant overlaat. */
  public interface Kant {
    void naTegel(Tegel tegel);
    void naTegelLang(Tegel tegel);
    /** Haal een tegel uit Verder. */
    void naUitVerder(Tegel tegel);
    /** De groep Nieuw is geopend. */
    void naNieuwGezien();
    void naSluiten();
    void naZoeken();
    /** Die groep hangt achter een pincode; na de vraag volgt naDeVraag. */
    void vraagPincode(String groep, Runnable naDeVraag);
    boolean magZien(String groep);
    Overgangen.Wereld wereld();
  }

  private static final String VOLGORDE_BESTAND = "filterstrook";

  private final View wortel;
  private final Context context;
  private final Kant kant;
  private final ListView groepenLijst;
  private final GridView raster;
  private final TextView groepNaam;
  private final TextView hint;
  private final Filterstrook strook;
  private Catalogus.Volgorde volgorde = Catalogus.Volgorde.AANBIEDER;
  private Inhoud inhoud = LEEG;
  private List<? extends Tegel> zichtbaar = new ArrayList<>();
  private final List<String> groepen = new ArrayList<>();
  private final int posterPx;
  private int hintTekst = R.string.film_hint;
  private int rasterHint = R.string.film_hint;
  private int groep;
  private int nieuwe;
  private int opDeLijst;
  private int verder;
  /** Waar de cursor stond voordat de blauwe knop werd gebruikt. */
  private View cursorVoorBlauw;

  public Tegelpaneel(View wortel, final Kant kant) {
    this.wortel = wortel;
    this.context = wortel.getContext();
    this.kant = kant;
    groepenLijst = wortel.findViewById(R.id.tegel_groepen);
    raster = wortel.findViewById(R.id.tegel_raster);
    groepNaam = wortel.findViewById(R.id.tegel_groep);
    hint = wortel.findViewById(R.id.tegel_hint);
    Toetsen.zet(hint, hintTekst);
    posterPx = context.getResources().getDimensionPixelSize(R.dimen.speler_tegel_poster);

    strook = new Filterstrook(wortel, new Filterstrook.Kant() {
      // Save, refill, and start again at the first tile, since positions change with the order.
      @Override public void naVolgorde(Catalogus.Volgorde nieuwe) { volgorde = nieuwe; bewaarVolgorde(); vulRaster(); raster.setSelection(0); }
      @Override public void naZoeken() { kant.naZoeken(); }
      @Override public void naarRaster() { naarRasterOfKolom(); }
      @Override public void naarKolom() { Cursor.naar(groepenLijst); }
      // Zonder eigen aanwijzing weer de hint van het raster.
      @Override public void naAanwijzing(int tekstId) { Toetsen.zet(hint, tekstId == 0 ? rasterHint : tekstId); }
    });

    // Up from the top of the column leads back to the column, so the cursor can't leave it upward.
    groepenLijst.setNextFocusUpId(R.id.tegel_groepen);
    groepenLijst.setNextFocusRightId(R.id.tegel_raster);
    groepenLijst.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    groepenLijst.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> ouder, View aanzicht, int positie, long id) { kiesGroep(positie); }
      @Override public void onNothingSelected(AdapterView<?> ouder) { }
    });
    // Kiezen opent het raster; hangt de groep achter een pincode, dan eerst de vraag.
    groepenLijst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> ouder, View aanzicht, int positie, long id) {
        kiesGroep(positie);
        // Out of range the group name is empty.
        final String groep = positie >= 0 && positie < groepen.size() ? groepen.get(positie) : "";
        if (kant.magZien(groep)) raster.requestFocus();
        else kant.vraagPincode(groep, new Runnable() {
          // Fill again after the question, because the grid was filled while the group was still
          // locked.
          @Override public void run() { vulRaster(); raster.requestFocus(); }
        });
      }
    });
    raster.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> ouder, View aanzicht, int positie, long id) {
        if (positie >= 0 && positie < zichtbaar.size()) kant.naTegel(zichtbaar.get(positie));
      }
    });
    raster.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override public boolean onItemLongClick(AdapterView<?> ouder, View aanzicht, int positie, long id) {
        // Outside the tiles, return false so the press is not consumed.
        if (positie < 0 || positie >= zichtbaar.size()) return false;
        // In Verder a long press removes the tile instead of passing it on.
        if (welkeNu() == Welke.VERDER) { haalUitVerder(zichtbaar.get(positie), positie); return true; }
        kant.naTegelLang(zichtbaar.get(positie));
        // De tegel kan veranderd zijn; opnieuw tekenen.
        ((BaseAdapter) raster.getAdapter()).notifyDataSetChanged();
        return true;
      }
    });
  }

  /**
   * INVISIBLE, as set by schuil, still counts as open.
   */
  public boolean staatOpen() { return wortel.getVisibility() != View.GONE; }
  /** Zichtbaar, niet alleen open. */
  public boolean inBeeld() { return wortel.getVisibility() == View.VISIBLE; }

  public void toon(Inhoud nieuw, int hintId) {
    hintTekst = hintId;
    // Without content, only the Alle row shows, over an empty grid.
    inhoud = nieuw == null ? LEEG : nieuw;
    // Back to the first row; which kind that is depends on which counts are above 0.
    groep = 0;
    // Read after inhoud is set, because the key depends on its soort.
    volgorde = bewaardeVolgorde();
    hint.setVisibility(View.VISIBLE);
    vulGroepen();
    wortel.setVisibility(View.VISIBLE);
    raster.requestFocus();
    raster.setSelection(0);
  }

  public void weg() {
    strook.weg();
    wortel.setVisibility(View.GONE);
  }

  /** De tegels van het raster. */
  private class Tegels extends BaseAdapter {
    @Override public int getCount() { return zichtbaar.size(); }
    @Override public Tegel getItem(int positie) { return zichtbaar.get(positie); }
    @Override public long getItemId(int positie) { return positie; }
    @Override public View getView(int positie, View aanzicht, ViewGroup ouder) {
      // Recycled views are reused; vulTegel sets every part both ways, so nothing of the previous
      // tile remains.
      if (aanzicht == null) aanzicht = LayoutInflater.from(context).inflate(R.layout.speler_tegel, ouder, false);
      vulTegel(aanzicht, zichtbaar.get(positie), posterPx);
      return aanzicht;
    }
  }

  /** De groepen in de kolom. */
  private final class Groepen extends BaseAdapter {
    @Override public int getCount() { return groepen.size(); }
    @Override public String getItem(int positie) { return groepen.get(positie); }
    @Override public long getItemId(int positie) { return positie; }
    @Override public View getView(int positie, View aanzicht, ViewGroup ouder) {
      TextView rij = (TextView) (aanzicht == null
          ? Vormen.alsGroepregel(LayoutInflater.from(context).inflate(R.layout.speler_zender, ouder, false))
          : aanzicht);
      rij.setText(groepen.get(positie));
      return rij;
    }
  }

  public void schuil() { wortel.setVisibility(View.INVISIBLE); }

  /** Tekent de tegels van het raster opnieuw. */
  public void herteken() {
    if (raster.getAdapter() instanceof BaseAdapter) ((BaseAdapter) raster.getAdapter()).notifyDataSetChanged();
  }

  /** Toont of verbergt de hint. */
  public void hintTonen(boolean tonen) { hint.setVisibility(tonen ? View.VISIBLE : View.INVISIBLE); }

  public void weerTonen() {
    wortel.setVisibility(View.VISIBLE);
    raster.requestFocus();
  }

  /** Een film is net gestopt. In Verder kloppen telling en raster dan niet meer:
   *  even verversen, en terug op de film waar je stond.
   */
  public void weerTonenNaAfloop(Film film) {
    if (welkeNu() == Welke.VERDER) {
      verder = inhoud.verder();
      // Relabel before vulRaster, because welkeNu matches the row against the new count.
      groepen.set(groep, context.getString(R.string.tegel_verder, verder));
      // Is Verder leeg, dan naar Alle.
      if (verder == 0) {
        int alles = groepen.indexOf(context.getString(R.string.tegel_alle));
        if (alles >= 0) groep = alles;
      }
      ((BaseAdapter) groepenLijst.getAdapter()).notifyDataSetChanged();
      groepenLijst.setItemChecked(groep, true);
      vulRaster();
      // A film that isn't found gives -1, so the first tile is selected.
      raster.setSelection(Math.max(0, plekVan(film)));
    }
    weerTonen();
  }

  /** Waar de film nu in het raster staat, of -1. */
  private int plekVan(Film film) {
    if (film == null || zichtbaar == null) return -1;
    for (int i = 0; i < zichtbaar.size(); i++) {
      Tegel t = zichtbaar.get(i);
      // Matched on sleutel; tiles that aren't films never match.
      if (t instanceof Film && film.sleutel.equals(((Film) t).sleutel)) return i;
    }
    return -1;
  }

  /** Terug uit het zoeken, met de cursor op de zoekknop. */
  public void weerTonenOpZoeken() {
    weerTonen();
    strook.neemCursor(Filterindeling.Knop.ZOEKEN);
  }

  /** De soort van de huidige inhoud. */
  public int soort() { return inhoud.soort(); }

  public boolean toets(int code) {
    // A closed panel takes no keys.
    if (!staatOpen()) return false;
    // Links vanuit het raster gaat naar de groepenkolom.
    if (code == KeyEvent.KEYCODE_DPAD_LEFT && raster.hasFocus()) {
      Cursor.naar(groepenLijst);
      return true;
    }
    // Omhoog vanuit het raster mag de strook de cursor pakken.
    if (code == KeyEvent.KEYCODE_DPAD_UP && raster.hasFocus()) {
      // The strip decides; false lets the key go on to the grid.
      return strook.pakVanOnder(raster.getSelectedView());
    }
    return false;
  }

  /** Onthoudt waar de cursor stond voor de blauwe knop; met een open lijst de sorteerknop. */
  public void onthoudCursor() {
    cursorVoorBlauw = strook.lijstOpen() ? strook.knop(Filterindeling.Knop.SORTEREN) : wortel.findFocus();
  }

  public void weerTonenWaarJeWas() {
    View plek = cursorVoorBlauw;
    cursorVoorBlauw = null;
    weerTonen();
    // Het raster heeft de cursor al na weerTonen.
    if (plek == groepenLijst) Cursor.naar(groepenLijst);
    else if (plek != null && plek != raster && plek.isAttachedToWindow() && plek.isShown()) plek.requestFocus();
  }

  /** Zet de kleurtoetsen van de strook aan of uit. */
  public void zetKleurtoetsen(boolean vooraan) { strook.zetKleurtoetsen(vooraan); }

  public boolean terug() {
    if (!staatOpen()) return false;
    // Eerst een open lijst sluiten, dan de strook verlaten, dan naar de kolom, en anders het paneel sluiten.
    if (strook.lijstOpen()) {
      // Back is consumed even when the transition doesn't lead to the strip and the list stays
      // open.
      if ("tegelpaneel.strook".equals(Overgangen.naar("tegelpaneel.keuzelijst", kant.wereld()))) strook.sluitLijst();
      return true;
    }
    // Likewise the strip keeps the cursor unless the transition leads to the grid.
    if (strook.heeftCursor()) { if ("tegelpaneel.raster".equals(Overgangen.naar("tegelpaneel.strook", kant.wereld()))) naarRasterOfKolom(); return true; }
    if (raster.hasFocus()) { Cursor.naar(groepenLijst); return true; }
    kant.naSluiten();
    return true;
  }

  private void naarRasterOfKolom() {
    // Is het raster leeg, dan val terug op de kolom, dan zit je nooit vast.
    if (!raster.requestFocus()) Cursor.naar(groepenLijst);
  }

  private void vulGroepen() {
    groepen.clear();
    nieuwe = inhoud.nieuwe();
    opDeLijst = inhoud.opDeLijst();
    verder = inhoud.verder();
    // Fixed rows appear only with a count above 0, in this order. For example, verder 0, opDeLijst
    // 2 and nieuwe 0 give Kijklijst at 0, Alle at 1 and the own groups from 2.
    if (verder > 0) groepen.add(context.getString(R.string.tegel_verder, verder));
    if (opDeLijst > 0) groepen.add(context.getString(R.string.tegel_kijklijst, opDeLijst));
    if (nieuwe > 0) groepen.add(context.getString(R.string.tegel_nieuw, nieuwe));
    groepen.add(context.getString(R.string.tegel_alle));
    groepen.addAll(Volwassen.ordenen(new ArrayList<>(inhoud.groepen()), Volwassen.stand(context)));
    // Alle is always added, so there is at least one row and groep stays a valid index.
    groep = Math.min(groep, groepen.size() - 1);
    groepenLijst.setAdapter(new Groepen());
    groepenLijst.setItemChecked(groep, true);
    vulRaster();
  }

  private void kiesGroep(int positie) {
    // Selecting the current row again does nothing, so the grid and its cursor are not reset.
    if (positie < 0 || positie >= groepen.size() || positie == groep) return;
    groep = positie;
    groepenLijst.setItemChecked(groep, true);
    vulRaster();
    raster.setSelection(0);
  }

  private Welke welkeNu() {
    String naam = groepen.isEmpty() ? "" : groepen.get(groep);
    // The kind of group is found by comparing its row text with the label built from the current
    // count, so a count and its row must always change together. An own group with exactly that
    // text counts as that kind too.
    if (naam.equals(context.getString(R.string.tegel_verder, verder))) return Welke.VERDER;
    if (opDeLijst > 0 && naam.equals(context.getString(R.string.tegel_kijklijst, opDeLijst))) return Welke.KIJKLIJST;
    if (nieuwe > 0 && naam.equals(context.getString(R.string.tegel_nieuw, nieuwe))) return Welke.NIEUW;
    if (naam.equals(context.getString(R.string.tegel_alle))) return Welke.ALLES;
    return Welke.GROEP;
  }

  /** Haal een tegel uit Verder en blijf op dezelfde plek in het raster. */
  private void haalUitVerder(Tegel tegel, int positie) {
    kant.naUitVerder(tegel);
    verder = inhoud.verder();
    // Row and count change together, so welkeNu still recognises Verder when vulRaster runs.
    groepen.set(groep, context.getString(R.string.tegel_verder, verder));
    ((BaseAdapter) groepenLijst.getAdapter()).notifyDataSetChanged();
    vulRaster();
    // Stay at the same spot, clamped to the new end: position 5 of now 5 tiles gives 4, and an
    // empty grid gives 0.
    raster.setSelection(Math.max(0, Math.min(positie, zichtbaar.size() - 1)));
  }

  private void vulRaster() {
    // Emptied first, so a locked group ends up with no tiles.
    zichtbaar = new ArrayList<>();
    String naam = groepen.isEmpty() ? "" : groepen.get(groep);
    Welke welke = welkeNu();
    final boolean nieuw = welke == Welke.NIEUW;
    final boolean kijklijstOfVerder = welke == Welke.KIJKLIJST || welke == Welke.VERDER;
    // Every fill of Nieuw reports it as seen, including a refill after a new order.
    if (nieuw) kant.naNieuwGezien();
    // A locked group shows its name and the pincode hint over an empty grid; zichtbaar is empty,
    // so clicks on it do nothing.
    if (!kant.magZien(naam)) {
      groepNaam.setText(naam);
      Toetsen.zet(hint, rasterHint = R.string.speler_paneel_pincode);
      raster.setAdapter(new Tegels());
      strook.toon(null, null, Catalogus.Volgorde.AANBIEDER);
      return;
    }
    // In Verder een eigen hint, voor series of films.
    if (welke == Welke.VERDER) {
      int id = hintTekst == R.string.serie_hint ? R.string.serie_verder_hint : R.string.film_verder_hint;
      Toetsen.zet(hint, rasterHint = id);
    }
    else Toetsen.zet(hint, rasterHint = hintTekst);
    List<Catalogus.Volgorde> volgordes = inhoud.volgordes(naam, welke);
    // An order the group doesn't offer falls back to AANBIEDER only here; the field keeps it for
    // groups that do offer it.
    Catalogus.Volgorde gekozen = volgordes.contains(volgorde) ? volgorde : Catalogus.Volgorde.AANBIEDER;
    zichtbaar = inhoud.tegels(naam, welke, gekozen);
    strook.toon(Filterindeling.knoppen(true, volgordes), volgordes, gekozen);
    // Bij Nieuw, Kijklijst en Verder staat het aantal al in de groepsnaam.
    groepNaam.setText(nieuw || kijklijstOfVerder ? naam
        : context.getString(R.string.tegel_groep_telling, naam, Sectiemenu.opgemaakt(context, zichtbaar.size())));
    raster.setAdapter(new Tegels());
  }

  /** Vult een tegel met naam, cover, merkjes en voortgang. */
  static void vulTegel(View tegel, Tegel deel, int posterPx) {
    Context context = tegel.getContext();
    TextView naam = tegel.findViewById(R.id.tegel_naam);
    TextView plek = tegel.findViewById(R.id.tegel_plaatshouder);
    ImageView beeld = tegel.findViewById(R.id.tegel_cover);
    naam.setText(deel.onder(context));
    plek.setText(deel.naam());
    tegel.findViewById(R.id.tegel_nieuw).setVisibility(deel.nieuw() ? View.VISIBLE : View.GONE);
    Voortgang balk = tegel.findViewById(R.id.tegel_voortgang);
    ImageView stand = tegel.findViewById(R.id.tegel_stand);
    float p = deel instanceof Film ? ((Film) deel).deel : 0f;
    balk.setVisibility(p > 0f ? View.VISIBLE : View.GONE);
    if (p > 0f) balk.zet(p);
    if (deel instanceof Serie) Standmerkje.zetSerie(stand, (Serie) deel);
    else Standmerkje.zet(stand, deel instanceof Film ? (Film) deel : null);
    Kenmerken.vul(tegel.findViewById(R.id.tegel_kenmerken), deel.merkjes(), 3);
    Logos.toon(beeld, plek, deel.cover(), posterPx);
  }

  private Catalogus.Volgorde bewaardeVolgorde() {
    // One key per soort; soort 2, for example, reads "volgorde_2". An unknown stored name makes
    // valueOf throw, which gives AANBIEDER.
    try { return Catalogus.Volgorde.valueOf(context.getSharedPreferences(VOLGORDE_BESTAND, Context.MODE_PRIVATE)
        .getString("volgorde_" + inhoud.soort(), Catalogus.Volgorde.AANBIEDER.name())); }
    catch (Exception e) { return Catalogus.Volgorde.AANBIEDER; }
  }
  /**
   * apply writes in the background; the field already holds the new order.
   */
  private void bewaarVolgorde() { context.getSharedPreferences(VOLGORDE_BESTAND, Context.MODE_PRIVATE).edit().putString("volgorde_" + inhoud.soort(), volgorde.name()).apply(); }

  /** Een inhoud zonder tegels. */
  private static final Inhoud LEEG = new Inhoud() {
    // Soort 0 shares its stored order with any real content of soort 0.
    @Override public int soort() { return 0; }
    @Override public List<String> groepen() { return new ArrayList<>(); }
    @Override public List<? extends Tegel> tegels(String groep, Welke welke, Catalogus.Volgorde volgorde) { return new ArrayList<>(); }
    // AANBIEDER is the only order, so the strip offers just that one.
    @Override public List<Catalogus.Volgorde> volgordes(String groep, Welke welke) { return Collections.singletonList(Catalogus.Volgorde.AANBIEDER); }
    @Override public int nieuwe() { return 0; }
    @Override public int opDeLijst() { return 0; }
    @Override public int verder() { return 0; }
  };
}
