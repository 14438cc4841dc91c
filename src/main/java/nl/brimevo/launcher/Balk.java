/*
 * Drives the player's top bar: a clock label, a status dot coloured per connection state, a
 * channel name, and a Melding for captions and hints. All timing runs on a main-thread Handler.
 * LIVE shows the header and then fades it after BANDEN_ZICHTBAAR, while other states keep it
 * visible. uit stops the clock and hides the header, and stop drops every pending callback.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

class Balk {

    static final int VERBINDEN = 0;

    static final int LIVE = 1;

    static final int WEG = 2;

    private static final long BANDEN_ZICHTBAAR = 4000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final SimpleDateFormat klokvorm;

    private final TextView tijd;

    private final View kop;

    private final Melding melding;

    private final Context context;

    private final TextView naam;

    private final View stip;

    private int laatste = VERBINDEN;

    /**
     * The delay aims the next tick at the next whole second: at x.250 s it waits 750 ms, so the
     * shown seconds do not drift.
     */
    private final Runnable tik = new Runnable() {
        @Override
        public void run() {
            tijd.setText(klokvorm.format(new Date()));
            handler.postDelayed(this, 1000 - System.currentTimeMillis() % 1000);
        }
    };

    private final Runnable verbergen = new Runnable() {
        @Override
        public void run() {
            zet(kop, false);
        }
    };

    Balk(View balk) {
        context = balk.getContext();
        klokvorm = new SimpleDateFormat(context.getString(R.string.vorm_datum_klok),
                Taal.getoond(context));
        kop = balk.findViewById(R.id.kop);
        stip = balk.findViewById(R.id.stip);
        naam = balk.findViewById(R.id.kop_naam);
        tijd = balk.findViewById(R.id.kop_tijd);
        melding = new Melding(balk);
        status(VERBINDEN);
    }

    void naam(String tekst) {
        naam.setText(tekst);
    }

    /**
     * While LIVE the caption is shown briefly; in other states it stays. The current state is
     * passed to Melding either way.
     */
    void onderschrift(String tekst) {
        if (laatste == LIVE) {
            melding.kort(tekst, laatste);
        } else {
            melding.blijvend(tekst, laatste);
        }
    }

    /**
     * Removing a pending tick first keeps repeated startKlok calls from starting parallel tick
     * chains.
     */
    void startKlok() {
        handler.removeCallbacks(tik);
        tik.run();
    }

    void status(int status) {
        laatste = status;
        if (status == LIVE) {
            wakker();
        } else {
            blijf();
        }
        int kleur = status == LIVE ? R.color.stip_live
                : status == WEG ? R.color.stip_weg : R.color.stip_verbinden;
        stip.setBackground(Vormen.stip(context, context.getColor(kleur)));
    }

    /**
     * Cancelling the pending fade restarts the timer, so every call gives a full 4000 ms from now.
     */
    void wakker() {
        handler.removeCallbacks(verbergen);
        zet(kop, true);
        melding.wakker();

        handler.postDelayed(verbergen, BANDEN_ZICHTBAAR);
    }

    void hint(String tekst) {
        melding.kort(tekst, laatste);
    }

    void hint(String tekst, int duur) {
        melding.kort(tekst, laatste, duur);
    }

    void hintWeg() {
        melding.weg();
    }

    void meldingBodem(int marge) {
        melding.bodem(marge);
    }

    void blijf() {
        handler.removeCallbacks(verbergen);
        zet(kop, true);
    }

    void uit() {
        handler.removeCallbacks(verbergen);
        handler.removeCallbacks(tik);
        // zet never changes visibility, only alpha, so later wakker or blijf calls do not bring
        // the header back after this.
        kop.setVisibility(View.GONE);
        melding.weg();
    }

    void stop() {
        handler.removeCallbacksAndMessages(null);
        melding.stop();
    }

    /**
     * Fades alpha to 1 or 0 over the duration in R.integer.venster_af. A null view is ignored.
     */
    private void zet(View bron, boolean zichtbaar) {
        if (bron == null) {
            return;
        }
        float alfa = zichtbaar ? 1f : 0f;
        int duur = context.getResources().getInteger(R.integer.venster_af);

        bron.animate().alpha(alfa).setDuration(duur).start();
    }
}
