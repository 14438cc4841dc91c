package nl.brimevo.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Een kleine melding in een pil, met een gekleurde stip, een optioneel icoon
 * en een tekst. Hij verdwijnt vanzelf of blijft staan tot hij weg moet.
 */
class Melding {

    /** Hoe lang het duurt voor de pil vanzelf verdwijnt, ms. */
    static final long KORT = 4000;

    private final Context context;
    private final View pil;
    private final View stip;
    private final ImageView icoon;
    private final TextView tekst;

    /**
     * The handler runs on the main looper, so the timed hide runs on the UI thread that owns these
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This is one shared Runnable, so removeCallbacks(verbergen) cancels exactly the pending
     * auto-hide and nothing else.
     */
    private final Runnable verbergen = new Runnable() { @Override public void run() { weg(); } };

    /**
     * Telt elke keer dat de pil getoond of verborgen wordt, zodat een oude
     * verberganimatie een intussen getoonde melding niet wegzet.
     */
    private int getoond = 0;

    /** Telt elke nieuwe of verdwenen melding. */
    private int generatie = 0;

    /** Of er nu een tikactie op de pil staat. */
    private boolean tikt = false;

    /**
     * Any of the views may be missing under wortel. Most methods then return early, but generatie
     * still counts.
     */
    Melding(View wortel) {
        context = wortel.getContext();
        pil = wortel.findViewById(R.id.melding_kort);
        stip = wortel.findViewById(R.id.melding_kort_stip);
        icoon = wortel.findViewById(R.id.melding_kort_icoon);
        tekst = wortel.findViewById(R.id.melding_kort_tekst);
        if (pil != null) {
            pil.setBackground(Vormen.venster(context));
            pil.setClipToOutline(true);
        }
    }

    /** Houdt een melding staan tot weg() wordt aangeroepen. */
    void blijvend(String bericht, int soort) {
        blijvend(bericht, soort, 0);
    }

    /** Houdt een melding staan tot weg() wordt aangeroepen. */
    void blijvend(String bericht, int soort, int iconRes) {
        zet(bericht, soort, iconRes);
        // Cancels a hide left over from an earlier short message, which would otherwise remove
        // this lasting one after KORT ms.
        handler.removeCallbacks(verbergen);
    }

    /** Een melding met een draaiende ring die blijft staan. */
    void bezig(String bericht, int soort) {
        zet(bericht, soort, R.drawable.actie_bezig);
        handler.removeCallbacks(verbergen);
        // Geen kleurstip bij een draaiende ring.
        if (stip != null) stip.setVisibility(View.GONE);
        // Started after zet, because zet clears any running animation on the icon.
        draai();
    }

    private void draai() {
        if (icoon == null) return;
        // Draait om het midden van het icoon.
        android.view.animation.RotateAnimation a = new android.view.animation.RotateAnimation(
                0.0f, 360.0f,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
        a.setDuration(context.getResources().getInteger(R.integer.bezig_rondje));
        a.setInterpolator(new android.view.animation.LinearInterpolator());
        a.setRepeatCount(android.view.animation.Animation.INFINITE);
        icoon.startAnimation(a);
    }

    /** Toont een melding die na KORT ms vanzelf verdwijnt. */
    void kort(String bericht, int soort) {
        kort(bericht, soort, 0);
    }

    void kort(String bericht, int soort, int iconRes) {
        zet(bericht, soort, iconRes);
        // Restarts the timer, so each new short message gets the full KORT ms rather than what was
        // left of the previous one.
        handler.removeCallbacks(verbergen);
        handler.postDelayed(verbergen, KORT);
    }

    /** Kort en zonder stip: een aanwijzing is geen status. */
    void aanwijzing(String bericht, int iconRes) {
        // Soort 0 only picks the connecting colour, and the dot is hidden right after anyway.
        kort(bericht, 0, iconRes);
        if (stip != null) stip.setVisibility(View.GONE);
    }

    /** Zet de ondermarge op de veilige rand plus {@code boven} pixels. */
    void bodem(int boven) {
        if (pil == null) return;
        // The pill's layout params must be margin params, as this cast requires.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) pil.getLayoutParams();
        // For example, boven 24 with a safe edge of 48 px gives a bottomMargin of 72.
        lp.bottomMargin = context.getResources()
                .getDimensionPixelSize(R.dimen.veilige_rand_y) + boven;
        pil.setLayoutParams(lp);
    }

    /**
     * Schuift de pil onder een bezette strook van {@code bezet} pixels, of
     * terug naar de veilige rand als er niets bezet is. De layout wordt
     * alleen gezet als de marge echt verandert.
     */
    void boven(int bezet) {
        if (pil == null) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                pil.getLayoutParams();
        Resources r = context.getResources();
        int regel = r.getDimensionPixelSize(R.dimen.speler_regel_ruimte);
        int bodem = r.getDimensionPixelSize(R.dimen.veilige_rand_y);
        // For example, bezet 120 and regel 16 give a topMargin of 136. A bezet of 0 or below falls
        // back to the safe edge.
        int stand = bezet > 0 ? bezet + regel : bodem;
        // Skipping an unchanged margin avoids requesting a new layout on every call.
        if (lp.topMargin == stand) return;
        lp.topMargin = stand;
        pil.setLayoutParams(lp);
    }

    /** Toont de laatste melding opnieuw, als er tekst is, en laat hem na KORT ms weer gaan. */
    void wakker() {
        // Empty text means no message was ever set, so there is nothing to show again.
        if (pil == null || tekst.getText().length() == 0) return;
        // Bumping getoond makes a fade-out still running from weg() leave the pill visible when it
        // ends.
        getoond++;
        pil.setVisibility(View.VISIBLE);
        pil.animate().alpha(1f)
                .setDuration(context.getResources().getInteger(R.integer.venster_op))
                .start();
        handler.removeCallbacks(verbergen);
        handler.postDelayed(verbergen, KORT);
    }

    /** Het volgnummer van de huidige melding. */
    int generatie() { return generatie; }

    /** Zet een actie op een tik op de pil, of haalt die weg bij null. */
    void bijTik(Runnable actie) {
        if (pil == null) return;
        // setOnClickListener makes the view clickable by itself, so only the removal path has to
        // reset clickable.
        tikt = actie != null;
        if (actie == null) {
            pil.setOnClickListener(null);
            pil.setClickable(false);
        } else {
            pil.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { actie.run(); }
            });
        }
    }

    /** Laat de melding nu weg, zonder wacht op de timer. */
    void weg() {
        // Counted before the null check, so callers comparing generatie() see the dismissal even
        // without a pill.
        generatie++;
        if (pil == null) return;
        // Een tikactie hoort bij de melding die nu verdwijnt.
        if (tikt) bijTik(null);
        if (icoon != null) icoon.clearAnimation();
        // The end action hides the pill only if no zet or wakker bumped getoond during the fade.
        final int deze = ++getoond;
        pil.animate().alpha(0f).setDuration(context.getResources()
                .getInteger(R.integer.venster_af)).withEndAction(new Runnable() {
            @Override public void run() {
                // Alleen verbergen als er intussen niets nieuws getoond is.
                if (getoond == deze) pil.setVisibility(View.GONE);
            }
        }).start();
    }

    /** Haalt alle wachtende callbacks weg. */
    void stop() {
        // This also drops a pending auto-hide, so a short message then stays until weg() is
        // called.
        handler.removeCallbacksAndMessages(null);
    }

    private void zet(String bericht, int soort, int iconRes) {
        // A caller that saved generatie() can tell from a changed value that its message was
        // replaced.
        generatie++;
        if (pil == null) return;
        if (tikt) bijTik(null);

        // Zet alles van een vorige melding terug.
        icoon.clearAnimation();
        stip.setVisibility(View.VISIBLE);

        if (iconRes == 0) {
            icoon.setVisibility(View.GONE);
        } else {
            icoon.setImageResource(iconRes);
            icoon.setVisibility(View.VISIBLE);
        }

        Toetsen.zet(tekst, bericht);
        stip.setBackground(Vormen.stip(context, context.getColor(kleurVoor(soort))));

        // Stops a running fade before forcing full alpha; the getoond bump below turns that fade's
        // end action into a no-op.
        pil.animate().cancel();
        getoond++;
        pil.setAlpha(1f);
        pil.setVisibility(View.VISIBLE);
    }

    /** De kleur van de stip: 1 is live, 2 is weg, de rest is verbinden. */
    static int kleurVoor(int soort) {
        // Any soort other than 1 or 2, including 0 and negative values, gets the connecting
        // colour.
        if (soort == 1) return R.color.stip_live;
        if (soort == 2) return R.color.stip_weg;
        return R.color.stip_verbinden;
    }
}
