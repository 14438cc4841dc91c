package nl.brimevo.launcher;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * De vormen (achtergronden, randen en focusvelden) die in de launcher getekend worden.
 */
final class Vormen {

    private Vormen() {
    }

    /**
     * Het focusveld, in de accentkleur geverfd als er een gekozen is.
     */
    static Drawable cursor(Context context) {
        Drawable vlak = context.getDrawable(R.drawable.speler_cursor);
        // An accent of 0 means none is chosen, so the theme drawable comes back untinted. A null
        // drawable is returned as null.
        int kleur = Accent.rand(context);
        if (kleur != 0 && vlak != null) {
            // getDrawable returns drawables that share state with others from the same resource;
            // mutate keeps the tint on this instance only.
            vlak = vlak.mutate();
            vlak.setTint(kleur);
        }
        return vlak;
    }

    /**
     * Verft de focusoverlay van elke lijst onder deze wortel in de eigen
     * accentkleur. Zonder accentkleur blijft de standaard staan.
     */
    static void kleurDeCursors(View wortel) {
        // Without an accent the tree is not walked at all, so every list keeps the selector it
        // already has.
        if (Accent.rand(wortel.getContext()) == 0) {
            return;
        }
        kleurDeLijsten(wortel);
    }

    /**
     * Depth-first walk of the whole tree. A list is also a ViewGroup, so its current item views
     * are visited too. Each list gets its own fresh cursor drawable, never a shared one.
     */
    private static void kleurDeLijsten(View weergave) {
        if (weergave instanceof AbsListView) {
            AbsListView lijst = (AbsListView) weergave;
            lijst.setSelector(cursor(weergave.getContext()));
        }
        if (weergave instanceof ViewGroup) {
            ViewGroup groep = (ViewGroup) weergave;
            for (int i = 0; i < groep.getChildCount(); i++) {
                kleurDeLijsten(groep.getChildAt(i));
            }
        }
    }

    /**
     * De knopvorm van de spelerknoppen.
     */
    static Drawable knop(Context context) {
        return knopvorm(context, R.drawable.speler_knop);
    }

    /**
     * Een knopvorm uit {@code tekening}; met een accentkleur krijgen de gefocuste,
     * geactiveerde en ingedrukte toestand die kleur, de rust de rustrandkleur.
     */
    static Drawable knopvorm(Context context, int tekening) {
        Drawable vlak = context.getDrawable(tekening);
        int kleur = Accent.rand(context);
        if (kleur != 0 && vlak != null) {
            vlak = vlak.mutate();
            // ColorStateList takes the first state set that matches, so the empty set must stay
            // last as the resting fallback. A view that is both focused and pressed matches the
            // first entry, but all three entries have the same colour.
            vlak.setTintList(new ColorStateList(
                    new int[][]{
                            {android.R.attr.state_focused},
                            {android.R.attr.state_activated},
                            {android.R.attr.state_pressed},
                            new int[0]
                    },
                    new int[]{kleur, kleur, kleur,
                            context.getColor(R.color.rand_rust)}));
        }
        return vlak;
    }

    /**
     * Een zwart veil. Een procent van 0 is volstrekt doorzichtig, 100 volstrekt
     * dicht; waarden daarbuiten worden begrensd.
     */
    static Drawable sluier(int procent) {
        procent = Math.max(0, Math.min(100, procent));
        // Integer arithmetic rounds down: 50 gives 127 and 100 gives 255.
        int alfa = procent * 255 / 100;
        // Only the alpha byte is set, so RGB stays 0 (black). 255 << 24 becomes a negative int,
        // which is the usual ARGB form.
        return new ColorDrawable(alfa << 24);
    }

    /** Het ronde venster: een niet-gekozen kaart. */
    static GradientDrawable venster(Context context) {
        return kaart(context, false);
    }

    /** Een ronde stip met een dunne rand in de beeldkleur. */
    static GradientDrawable stip(Context context, int kleur) {
        GradientDrawable stip = new GradientDrawable();
        stip.setShape(GradientDrawable.OVAL);
        stip.setColor(kleur);
        stip.setStroke(context.getResources().getDimensionPixelSize(R.dimen.kaart_rand),
                context.getColor(R.color.beeld));
        return stip;
    }

    /**
     * Een ronde stip op de vaste vierkante maat van een accentstaal.
     */
    static GradientDrawable staal(Context context, int kleur) {
        GradientDrawable stip = stip(context, kleur);
        int maat = maat(context, R.dimen.accent_staal);
        // Intrinsic size and bounds are both set, so the swatch is square at accent_staal size
        // either way.
        stip.setSize(maat, maat);
        stip.setBounds(0, 0, maat, maat);
        return stip;
    }

    /** Een streepje met volronde uiteinden. */
    static GradientDrawable streep(int kleur, int breedte) {
        GradientDrawable streep = new GradientDrawable();
        streep.setShape(GradientDrawable.RECTANGLE);
        streep.setColor(kleur);
        // The radius is half the given width. streepOnder passes its thickness here, so the short
        // ends become full semicircles: thickness 4 gives radius 2.
        streep.setCornerRadius(breedte / 2f);
        return streep;
    }

    /**
     * Een streep, horizontaal gecentreerd onderaan de vorm.
     */
    static Drawable streepOnder(int kleur, int dikte, int breedte) {
        LayerDrawable laag = new LayerDrawable(new Drawable[]{streep(kleur, dikte)});
        laag.setLayerGravity(0, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // Layer 0 is fixed at breedte by dikte. The gravity above keeps it centred at the bottom
        // of whatever bounds the layer drawable gets.
        laag.setLayerSize(0, breedte, dikte);
        return laag;
    }

    /**
     * De rand en hoeken van een kaart zonder vlak; wat niet gekozen is krijgt
     * een doorzichtige rand.
     */
    static GradientDrawable rand(Context context, boolean gekozen) {
        return rand(context, gekozen, R.color.doorzichtig);
    }

    /**
     * De rand en hoeken van een kaart zonder vlak; wat niet gekozen is krijgt
     * de rustrandkleur.
     */
    static GradientDrawable kaartrand(Context context, boolean gekozen) {
        return rand(context, gekozen, R.color.rand_rust);
    }

    /** De gedeelde vormtekening van {@link #rand} en {@link #kaartrand}. */
    private static GradientDrawable rand(Context context, boolean gekozen, int rust) {
        GradientDrawable vorm = new GradientDrawable();
        // The fill is transparent so only the stroke is visible.
        vorm.setColor(context.getColor(R.color.doorzichtig));
        vorm.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.kaart_hoek));
        // rust is a colour resource id, not a colour. It is used only when gekozen is false.
        vorm.setStroke(context.getResources().getDimensionPixelSize(R.dimen.kaart_rand),
                gekozen ? context.getColor(R.color.rand_focus) : context.getColor(rust));
        return vorm;
    }

    /**
     * Een ronde aan/uit-schakelaar: een sleuf met een ronde bal, links als hij uit
     * staat en rechts als hij aan staat.
     */
    static Drawable schakelaar(Context context, boolean aan) {
        int hoogte = maat(context, R.dimen.schakelaar_hoog);
        int marge = maat(context, R.dimen.schakelaar_rand);
        // The ball leaves marge above and below: hoogte 24 and marge 3 give a diameter of 18.
        int doorsnee = hoogte - marge * 2;
        int rand = maat(context, R.dimen.kaart_rand);

        // De sleuf waarin de bal schuift.
        GradientDrawable sleuf = new GradientDrawable();
        sleuf.setColor(context.getColor(aan ? R.color.stip_live : R.color.pictogram_vlak));
        // Half the height as radius makes both ends of the slot semicircular.
        sleuf.setCornerRadius(hoogte / 2f);
        sleuf.setStroke(rand, context.getColor(aan ? R.color.stip_live : R.color.rand_rust));

        // De bal.
        GradientDrawable bal = new GradientDrawable();
        bal.setShape(GradientDrawable.OVAL);
        bal.setColor(context.getColor(aan ? R.color.stekker_nummer : R.color.tekst_zacht));

        // Layer order is drawing order, so the ball (index 1) is painted over the slot.
        LayerDrawable lagen = new LayerDrawable(new Drawable[]{sleuf, bal});
        lagen.setLayerSize(1, doorsnee, doorsnee);
        // START and END follow the layout direction, so in right-to-left layouts the on position
        // is on the left.
        lagen.setLayerGravity(1, Gravity.CENTER_VERTICAL | (aan
                ? Gravity.END : Gravity.START));
        // The insets keep the ball marge away from whichever end of the slot it rests against.
        lagen.setLayerInsetStart(1, marge);
        lagen.setLayerInsetEnd(1, marge);
        return lagen;
    }

    private static int maat(Context context, int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    /**
     * Een ronde tegel zonder contour, in de opgegeven vlakkleur.
     */
    static GradientDrawable tegelvlak(Context context, int vlak) {
        GradientDrawable vorm = new GradientDrawable();
        vorm.setColor(vlak);
        vorm.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.kaart_hoek));
        return vorm;
    }

    /**
     * De achtergrond van een groepsregel: geactiveerd en geselecteerd het kaartvlak,
     * alleen geactiveerd het kaartvlak met aan de beginkant een accentbalk, anders
     * doorzichtig.
     */
    static StateListDrawable open(Context context) {
        StateListDrawable toestanden = new StateListDrawable();

        int rust = context.getColor(R.color.kaart);
        LayerDrawable tabblad = new LayerDrawable(new Drawable[]{
                tegelvlak(context, rust),
                tegelvlak(context, Accent.open(context))});
        // Layer 1 is the accent bar: groep_balk wide, full height, at the start edge, drawn over
        // the card surface.
        tabblad.setLayerWidth(1, maat(context, R.dimen.groep_balk));
        tabblad.setLayerGravity(1, Gravity.START | Gravity.FILL_VERTICAL);

        // StateListDrawable uses the first matching entry. Activated plus selected must therefore
        // come before activated alone, and the empty set must come last.
        toestanden.addState(new int[]{android.R.attr.state_activated,
                android.R.attr.state_selected}, tegelvlak(context, rust));
        toestanden.addState(new int[]{android.R.attr.state_activated}, tabblad);
        toestanden.addState(new int[0], tegelvlak(context,
                context.getColor(R.color.doorzichtig)));
        return toestanden;
    }

    /**
     * Zet de groepsregel-achtergrond achter {@code rij} en geeft hem terug.
     */
    static <T extends View> T alsGroepregel(T rij) {
        rij.setBackground(open(rij.getContext()));
        return rij;
    }

    /**
     * Het vlak en de rand van een kaart.
     *
     * @param gekozen Of de cursor op deze kaart staat
     */
    static GradientDrawable kaart(Context context, boolean gekozen) {
        GradientDrawable vorm = new GradientDrawable();
        vorm.setColor(context.getColor(R.color.kaart));
        vorm.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.kaart_hoek));
        // Wat gekozen is krijgt de accentkleur, als die er is; anders de kleur uit het thema.
        int kleur = 0;
        // The accent is consulted only for a chosen card. A value of 0 falls back to rand_focus;
        // an unchosen card always gets rand_rust.
        if (gekozen) {
            kleur = Accent.rand(context);
        }
        int dikte = context.getResources().getDimensionPixelSize(R.dimen.kaart_rand);
        vorm.setStroke(dikte, kleur != 0 ? kleur : context.getColor(
                gekozen ? R.color.rand_focus : R.color.rand_rust));
        return vorm;
    }
}
