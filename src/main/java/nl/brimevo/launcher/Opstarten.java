package nl.brimevo.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Opent de speler na het opstarten van het toestel, als dat in de voorkeuren aanstaat (standaard uit), en na een
 * automatische update als de speler toen voorop stond.
 */
public class Opstarten extends BroadcastReceiver {

    static boolean opEenTv(Context context) {
        // Leanback is the feature Android TV devices declare.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String actie = intent.getAction();
        // A handled update stops here. Any other broadcast, including an unhandled package
        // replace, falls through to the boot setting.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(actie) && naAutomatischBijwerken(context)) {
            return;
        }
        // The setting defaults to off, so nothing opens unless it was switched on.
        if (!Voorkeur.aan(context, "start_bij_boot", false)) {
            return;
        }
        if (!opEenTv(context)) {
            Log.i(Opslag.TAG, "opstarten: staat aan, maar dit is geen TV");
            return;
        }
        Intent speler = new Intent(context, SpelerActivity.class);
        // A receiver is not an Activity, so starting one needs a new task.
        speler.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.i(Opslag.TAG, "opstarten: " + actie + ", TV+ wordt gevraagd te openen");
        // Android may refuse a start from the background. The refusal is only logged.
        try {
            context.startActivity(speler);
        } catch (Exception e) {
            Log.w(Opslag.TAG, "opstarten: openen geweigerd", e);
        }
    }

    /**
     * Na een automatische update: opent TiVi+ weer als het voorop stond.
     *
     * @return true als {@code bijgewerkt.json} bij deze update hoort en de update hiermee afgehandeld is
     */
    private static boolean naAutomatischBijwerken(Context context) {
        Bijwerken.Bijgewerkt bijgewerkt = Bijwerken.bijgewerkt(context);
        if (bijgewerkt == null) return false;

        // The file only counts if it matches this app's version code and is recent enough by the
        // current time.
        if (!Bijwerken.versNaStil(bijgewerkt, Bijwerken.eigenVersiecode(context), System.currentTimeMillis())) {
            Log.i(Opslag.TAG, "opstarten: bijgewerkt.json hoort niet bij deze update (te oud, of een andere versie)");
            return false;
        }
        if (!bijgewerkt.voorop) {
            Log.i(Opslag.TAG, "opstarten: bijwerken: automatisch: bijgewerkt naar " + bijgewerkt.naarVersienaam
                    + ", niet terug geopend (TiVi+ stond niet voorop)");
            // Still true, so the boot setting is not consulted for this update.
            return true;
        }

        Log.i(Opslag.TAG, "opstarten: bijwerken: automatisch: bijgewerkt naar " + bijgewerkt.naarVersienaam
                + ", TiVi+ wordt gevraagd te openen" + (Settings.canDrawOverlays(context) ? "" : " " +
                "(zonder over andere apps tonen; Android weigert dan waarschijnlijk)"));
        try {
            context.startActivity(
                    new Intent(context, SpelerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.w(Opslag.TAG, "opstarten: bijwerken: automatisch: openen geweigerd", e);
        }
        return true;
    }
}
