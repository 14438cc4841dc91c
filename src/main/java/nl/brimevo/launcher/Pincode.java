package nl.brimevo.launcher;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * De pincode: vier vakjes, een titel, een hint en een foutmelding. Het invoeren gebeurt met de
 * afstandsbediening, of met de knopjes op het scherm als die aan staan.
 * <p>
 * Omhoog en omlaag verzetten het cijfer in het actieve vakje, links en rechts verschuiven het actieve
 * vakje. Een cijfertoets zet meteen een cijfer en schuift door. OK of Enter bevestigt, wissen haalt een
 * cijfer weg, terug sluit het kader.
 * <p>
 * Alleen het actieve vakje toont zijn cijfer; de andere gevulde vakjes tonen een bolletje, zodat wie
 * meekijkt de pincode niet ziet.
 */
public class Pincode {

    /** Vier cijfers, dat is een pincode. */
    public static final int LENGTE = 4;

    /**
     * Wie het resultaat van de pincode ontvangt.
     */
    public interface Kant {
        /**
         * De pincode is goed, of er is een nieuwe gekozen.
         *
         * @param pin de ingevoerde pincode, voor wie hem meteen wil gebruiken.
         */
        void naPincode(String pin);

        /** Afgebroken met de terugtoets. */
        void naAfbreken();
    }

    private final View wortel;
    private final Context context;
    private final TextView titel;
    private final TextView hint;
    private final TextView fout;
    /**
     * Index i is box pin_(i+1) and the same position in cijfers and gevuld.
     */
    private final TextView[] vakjes = new TextView[LENGTE];

    private final Kant kant;
    /** De cijfers, van links naar rechts. */
    private final int[] cijfers = new int[LENGTE];
    /** Welke vakjes al een cijfer bevatten. */
    private final boolean[] gevuld = new boolean[LENGTE];
    /** Welk vakje het focus heeft, 0..LENGTE-1. */
    private int plek;
    /** De pincode tegen wie we invoeren, of leeg als we er een instellen. */
    private String tegen = "";

    public Pincode(View wortel, Kant kant) {
        this.wortel = wortel;
        this.context = wortel.getContext();
        this.kant = kant;
        this.titel = wortel.findViewById(R.id.pin_titel);
        this.hint = wortel.findViewById(R.id.pin_hint);
        this.fout = wortel.findViewById(R.id.pin_fout);
        this.vakjes[0] = wortel.findViewById(R.id.pin_1);
        this.vakjes[1] = wortel.findViewById(R.id.pin_2);
        this.vakjes[2] = wortel.findViewById(R.id.pin_3);
        this.vakjes[3] = wortel.findViewById(R.id.pin_4);
        zetToetsenbord();
    }

    /**
     * Het knopjestoetsenbord verschijnt alleen als {@code pin_toetsenbord} waar is; de tikken gaan dan
     * als toetsen door {@link #toets(int)}. Anders blijft alleen de afstandsbediening over.
     */
    private void zetToetsenbord() {
        // With pin_toetsenbord false the key panel is GONE and takes no space.
        View toetsen = wortel.findViewById(R.id.pin_toetsen);
        if (!context.getResources().getBoolean(R.bool.pin_toetsenbord)) {
            toetsen.setVisibility(View.GONE);
            return;
        }
        toetsen.setVisibility(View.VISIBLE);
        int[] toets = {R.id.pin_toets_0, R.id.pin_toets_1, R.id.pin_toets_2, R.id.pin_toets_3,
                R.id.pin_toets_4, R.id.pin_toets_5, R.id.pin_toets_6, R.id.pin_toets_7, R.id.pin_toets_8,
                R.id.pin_toets_9};
        for (int i = 0; i < toets.length; i++) {
            // A per-iteration copy, because the lambda needs an effectively final value.
            int cijfer = i;
            // Een tik voelt net als een druk op de afstand.
            wortel.findViewById(toets[i]).setOnClickListener(v -> {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                // KEYCODE_0 to KEYCODE_9 are consecutive, so 3 gives KEYCODE_3.
                toets(KeyEvent.KEYCODE_0 + cijfer);
            });
        }
        Toetsen.zet((TextView) wortel.findViewById(R.id.pin_toets_wis), R.string.pin_toets_wis);
        Toetsen.zet((TextView) wortel.findViewById(R.id.pin_toets_ok), R.string.pin_toets_ok);
        wortel.findViewById(R.id.pin_toets_wis).setOnClickListener(
                v -> {
                    v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                    toets(KeyEvent.KEYCODE_DEL);
                });
        wortel.findViewById(R.id.pin_toets_ok).setOnClickListener(
                v -> {
                    // HapticFeedbackConstants.CONFIRM exists only from API 30; older versions get
                    // the normal tap.
                    if (android.os.Build.VERSION.SDK_INT >= 30) v.performHapticFeedback(
                            android.view.HapticFeedbackConstants.CONFIRM);
                    else v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                    // OK on screen takes the same path as the centre key of the remote.
                    toets(KeyEvent.KEYCODE_DPAD_CENTER);
                });
    }

    public boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    /**
     * Het kader verbergen.
     */
    public void weg() {
        wortel.setVisibility(View.GONE);
    }

    /** Vraagt de pincode voor {@code doel} en controleert tegen {@code pin}. */
    public void vraag(String doel, String pin) {
        // An empty pin makes any complete code pass, as with nieuw().
        tegen = pin;
        titel.setText(context.getString(R.string.pin_vraag, doel));
        open();
    }

    /**
     * Vraagt de huidige pincode en controleert tegen {@code pin}.
     */
    public void huidige(String pin) {
        tegen = pin;
        titel.setText(R.string.pin_huidig);
        open();
    }

    /**
     * Laat een nieuwe pincode kiezen.
     */
    public void nieuw() {
        tegen = "";
        titel.setText(R.string.pin_nieuw);
        open();
    }

    /**
     * Het kader open, schoon, met het eerste vakje met focus.
     */
    private void open() {
        // Reset, so nothing from an earlier attempt stays in the boxes.
        for (int i = 0; i < cijfers.length; i++) {
            cijfers[i] = 0;
            gevuld[i] = false;
        }
        plek = 0;
        rood(false);
        Toetsen.zet(hint, R.string.pin_hint);
        fout.setVisibility(View.INVISIBLE);
        teken();
        wortel.setVisibility(View.VISIBLE);
        // Focus on the frame, so remote keys reach it.
        wortel.requestFocus();
    }

    /**
     * Verwerkt een toets zolang het kader open is.
     *
     * @return of de toets verwerkt is; {@code false} als het kader dicht is of bij de terugtoets.
     */
    public boolean toets(int knop) {
        // When closed, false lets the caller handle the key as usual.
        if (!staatOpen()) return false;
        if (knop >= KeyEvent.KEYCODE_0 && knop <= KeyEvent.KEYCODE_9) {
            rood(false);
            cijfers[plek] = knop - KeyEvent.KEYCODE_0;
            gevuld[plek] = true;
            // On the last box the position stays put, so another digit overwrites that last digit.
            if (plek < cijfers.length - 1) plek++;
            teken();
            return true;
        }
        switch (knop) {
            case KeyEvent.KEYCODE_BACK:
                // Not handled here. Closing and naAfbreken go through terug().
                return false;
            case KeyEvent.KEYCODE_DPAD_UP:
                // An empty box starts at 0. A filled one counts up and wraps 9 to 0.
                cijfers[plek] = gevuld[plek]
                        ? (cijfers[plek] + 1) % 10 : 0;
                gevuld[plek] = true;
                teken();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Adding 9 modulo 10 steps one down without going negative: 0 becomes 9. An empty
                // box starts at 0.
                cijfers[plek] = gevuld[plek] ? (cijfers[plek] + 9) % 10 : 0;
                gevuld[plek] = true;
                teken();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Wraps around: from box 3 to box 0.
                plek = (plek + 1) % cijfers.length;
                teken();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Adding the length before the modulo keeps it non-negative: from 0 to 3.
                plek = (plek + cijfers.length - 1) % cijfers.length;
                teken();
                return true;
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_FORWARD_DEL:
                wis();
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                klaar();
                return true;
            default:
                // Returns true, so other keys never reach views behind the frame.
                return true; // een kader slikt al het andere
        }
    }

    /**
     * De terugtoets, voor het kader.
     *
     * @return of wij de toets verwerkt hebben.
     */
    public boolean terug() {
        if (!staatOpen()) return false;
        weg();
        kant.naAfbreken();
        return true;
    }

    /**
     * Het actuele cijfer weg; is het actieve vakje al leeg, dan eerst een stap terug.
     */
    private void wis() {
        rood(false);
        // On an empty box, except the first, step back first. After four digits the first wis
        // clears box 3, the next one box 2.
        if (!gevuld[plek] && plek > 0) plek--;
        cijfers[plek] = 0;
        gevuld[plek] = false;
        teken();
    }

    /**
     * Bevestigen: alle vakjes moeten gevuld zijn, en als er een pincode is moet die kloppen.
     */
    private void klaar() {
        // Any empty box shows the incomplete message; the entered digits stay.
        for (boolean b : gevuld) {
            if (!b) {
                fout.setText(R.string.pin_onvolledig);
                fout.setVisibility(View.VISIBLE);
                return;
            }
        }
        String pin = ingevoerd();
        // Hide before the callback, so a callback that reopens the frame through vraag, huidige or
        // nieuw is not hidden again afterwards.
        if (tegen.isEmpty() || pin.equals(tegen)) {
            weg();
            kant.naPincode(pin);
            return;
        }
        // Fout: melding, rode cijfers en een lange trilstoot.
        fout.setText(R.string.pin_fout);
        fout.setVisibility(View.VISIBLE);
        // The digits stay and turn red. The next digit key or wis restores the colour.
        rood(true);
        trilLang();
    }

    /** De cijfers rood maken, of weer de gewone kleur. */
    private void rood(boolean aan) {
        int kleur = context.getColor(aan ? R.color.pin_fout : R.color.tekst);
        for (TextView v : vakjes) v.setTextColor(kleur);
    }

    /**
     * Een lange trilstoot bij een foute pincode, als het apparaat kan trillen.
     */
    private void trilLang() {
        Vibrator trilmotor;
        // VibratorManager exists only from API 31; older versions use VIBRATOR_SERVICE.
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager beheer = (VibratorManager) context
                    .getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            trilmotor = beheer == null ? null : beheer.getDefaultVibrator();
        } else {
            trilmotor = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (trilmotor != null && trilmotor.hasVibrator()) {
            // Without a vibrator nothing happens; the red digits and the message remain.
            trilmotor.vibrate(VibrationEffect.createOneShot(FOUT_TRIL_MS,
                    VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    /** Hoe lang de trilstoot bij een foute pincode duurt. */
    private static final long FOUT_TRIL_MS = 400L;

    /** Het ingevoerde, als tekst van cijfertekens. */
    private String ingevoerd() {
        StringBuilder s = new StringBuilder(cijfers.length);
        // Digits 0..9 become the characters '0'..'9', so {1,2,3,4} gives "1234".
        for (int c : cijfers) s.append((char) ('0' + c));
        return s.toString();
    }

    /**
     * De cijfers tekenen. Wat al een cijfer had, krijgt een bolletje, behalve het actieve dat z'n cijfer
     * houdt; wie meekijkt over de schouder ziet niet wat de pincode is.
     */
    private void teken() {
        for (int i = 0; i < vakjes.length; i++) {
            String wat;
            if (!gevuld[i]) wat = "";
            else if (i == plek) wat = String.valueOf((char) ('0' + cijfers[i]));
            else wat = context.getString(R.string.pin_bolletje);
            vakjes[i].setText(wat);
            vakjes[i].setSelected(i == plek);
            // Only the active box gets the focused background.
            vakjes[i].setBackground(Vormen.kaart(context, i == plek));
        }
    }
}
