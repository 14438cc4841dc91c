package nl.brimevo.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Het scherm tijdens het opstarten: merk, fase, voortgang van de lijst en een melding na een update.
 */
public class Opstartscherm {

    /**
     * The main looper makes every posted callback run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View wortel;
    private final Context context;
    private final TextView fase;
    private final TextView update;
    private final Voortgang balk;
    /**
     * 0 means no known total: the bar is hidden and vordering does nothing.
     */
    private int verwacht;
    /**
     * Wall-clock ms. 0 means no hold.
     */
    private long vasthoudenTot;
    /** Zolang dit staat, laat {@link #fase(int)} de storingstekst staan. */
    private boolean geenVerbinding;

    /** Na zoveel ms verschijnt de fase-tekst. */
    private static final long UITLEG_NA_MS = 2500L;

    /** Zo lang blijft het scherm staan na een update-melding. */
    private static final long VASTHOUDEN_MS = 6_000L;

    private final Runnable verbergen = new Runnable() {
        @Override public void run() {
            nuWeg();
        }
    };

    private final Runnable uitleg = new Runnable() {
        @Override public void run() {
            // The screen may already be gone when this fires.
            if (staatOpen()) fase.setVisibility(View.VISIBLE);
        }
    };

    public Opstartscherm(View wortel) {
        this.wortel = wortel;
        context = wortel.getContext();
        fase = wortel.findViewById(R.id.opstart_fase);
        update = wortel.findViewById(R.id.opstart_update);
        balk = wortel.findViewById(R.id.opstart_balk);

        TextView merk = wortel.findViewById(R.id.opstart_merk);
        Merknaam.zet(merk);
        Partnermerk.toon(merk, wortel.findViewById(R.id.opstart_logo_in_plaats),
                wortel.findViewById(R.id.opstart_partnerlogo),
                context.getResources().getDimensionPixelSize(R.dimen.speler_partnerlogo_opstart));

        fase.setText(R.string.opstart_openen);
        // The phase text is made visible after 2500 ms.
        handler.postDelayed(uitleg, UITLEG_NA_MS);
    }

    public boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    public void fase(int tekst) {
        // While the no-network text is up, phase updates are ignored so they don't overwrite it.
        if (!staatOpen() || geenVerbinding) return;
        fase.setText(tekst);
    }

    /** Toont de storing bij geen netwerk, tot de lijst weer binnenkomt. */
    public void geenVerbinding() {
        if (!staatOpen()) return;
        geenVerbinding = true;
        // The text is shown right away, so the delayed reveal is no longer needed.
        handler.removeCallbacks(uitleg);
        fase.setText(R.string.storing_geen_net_titel);
        fase.setVisibility(View.VISIBLE);
        Toetsen.zet(update, R.string.storing_hint);
        update.setVisibility(View.VISIBLE);
    }

    /** De lijst wordt opgehaald; met een verwacht aantal zenders verschijnt de voortgangsbalk. */
    public void haaltLijst(int zenders) {
        if (!staatOpen()) return;
        // Fetching again ends the no-network state, so fase() works again.
        geenVerbinding = false;
        // A negative count is treated as 0, which hides the bar.
        verwacht = Math.max(0, zenders);
        fase.setText(R.string.opstart_lijst);
        handler.removeCallbacks(uitleg);
        fase.setVisibility(View.VISIBLE);
        balk.setVisibility(verwacht > 0 ? View.VISIBLE : View.GONE);
        balk.zet(0f);
    }

    public void vordering(int klaar) {
        // The verwacht > 0 check also prevents dividing by zero on the next lines.
        if (!staatOpen() || verwacht <= 0) return;
        geenVerbinding = false;
        // For example, 250 of 1000 gives 0.25.
        balk.zet((float)klaar / verwacht);
        // The plural form is chosen by the total, not by the number done.
        fase.setText(context.getResources().getQuantityString(R.plurals.opstart_lijst_van, verwacht,
                Sectiemenu.opgemaakt(context, klaar), Sectiemenu.opgemaakt(context, verwacht)));
    }

    /** Meldt de nieuwe versie en houdt het scherm daarna {@link #VASTHOUDEN_MS} vast. */
    public void updateKlaar(String versie) {
        if (!staatOpen()) return;
        Toetsen.zet(update, R.string.opstart_update, versie);
        update.setVisibility(View.VISIBLE);
        // Based on the wall clock, so a clock change moves the end of the hold.
        vasthoudenTot = System.currentTimeMillis() + VASTHOUDEN_MS;
    }

    public void weg() {
        // For example, a hold ending at T+6000 with weg at T+2000 posts a hide after 4000 ms.
        long tot = vasthoudenTot - System.currentTimeMillis();
        if (tot > 0) {
            // Removing first means repeated weg calls leave only one pending hide.
            handler.removeCallbacks(verbergen);
            handler.postDelayed(verbergen, tot);
        } else {
            nuWeg();
        }
    }

    public void nuWeg() {
        // Clearing the hold makes a later weg or houdtVast see none.
        vasthoudenTot = 0L;
        handler.removeCallbacks(uitleg);
        handler.removeCallbacks(verbergen);
        wortel.setVisibility(View.GONE);
    }

    /** Of het scherm nog openblijft voor een update-melding. */
    public boolean houdtVast() {
        return staatOpen() && vasthoudenTot > System.currentTimeMillis();
    }
}
