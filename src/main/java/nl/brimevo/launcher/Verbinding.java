package nl.brimevo.launcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Weet het systeem dat er geen internet is?
 *
 * Alleen de systeemstand zelf wordt gelezen, er is geen ping of zo. Een toestel zonder
 * verbindingsbeheerder draait gewoon door.
 */
public final class Verbinding {

    /**
     * Only static methods; not meant to be instantiated.
     */
    private Verbinding() {}

    /** Is er nu geen internet? Niet op te vragen telt niet als geen internet. */
    public static boolean geenNetwerk(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a connectivity service the device counts as online, so nothing gets stopped
            // on devices that lack one.
            if (cm == null) return false;
            Network n = cm.getActiveNetwork();
            // No active network at all counts as offline.
            if (n == null) return true;
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            // Online needs only the internet capability, not validation. Missing capabilities
            // count as offline.
            return c == null || !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException onbekend) {
            Log.w("player", "verbinding: niet op te vragen", onbekend);
            // A query that throws counts as online, the same as a missing service.
            return false;
        }
    }

    /**
     * Luister of het netwerk verdwijnt en terugkomt.
     *
     * Op het standaardnetwerk telt het verdwijnen of het kwijtraken van internet als verlies,
     * en het beschikbaar komen of gevalideerd raken als herstel. Daarnaast wordt geluisterd
     * naar netwerken met internet die geen VPN zijn.
     *
     * Het luisteren moet {@link #stop} opruimen, en geeft niets terug als het niet gaat.
     *
     * @param bijVerlies uit te voeren bij het verlies van internet
     * @param bijHerstel uit te voeren bij de terugkeer, mag {@code null} zijn
     * @return token voor {@link #stop}, of {@code null}
     */
    public static Object luister(Context context, Runnable bijVerlies, Runnable bijHerstel) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            // Both callbacks only post to the main looper, so bijVerlies and bijHerstel always run
            // on the main thread.
            final Handler hoofd = new Handler(Looper.getMainLooper());

            ConnectivityManager.NetworkCallback standaard = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    meldHerstel(hoofd, bijHerstel);
                }
                @Override public void onLost(Network network) {
                    // Both callbacks can report the same change, so bijVerlies and bijHerstel may
                    // each run more than once in a row.
                    hoofd.post(bijVerlies);
                }
                @Override public void onCapabilitiesChanged(Network network,
                                                            NetworkCapabilities c) {
                    // Internet without validation reports neither loss nor recovery. It waits for
                    // a later change.
                    if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        hoofd.post(bijVerlies);
                    } else if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        meldHerstel(hoofd, bijHerstel);
                    }
                }
            };
            cm.registerDefaultNetworkCallback(standaard);

            // Netwerken met internet die geen VPN zijn
            ConnectivityManager.NetworkCallback echte = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    meldHerstel(hoofd, bijHerstel);
                }
                @Override public void onLost(Network network) {
                    // Losing any single non-VPN internet network reports a loss, even if another
                    // one is still up.
                    hoofd.post(bijVerlies);
                }
            };
            try {
                NetworkRequest eis = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build();
                cm.registerNetworkCallback(eis, echte);
            } catch (RuntimeException geen) {
                // Zonder dit registreren blijft alleen het standaardnetwerk over: niet stuk
                Log.w("player", "verbinding: luisteren naar de echte netwerken lukt niet", geen);
                // A null slot in the token is skipped by stop.
                echte = null;
            }
            // stop recognises the token by this array type, so both must change together.
            return new ConnectivityManager.NetworkCallback[] { standaard, echte };
        } catch (RuntimeException onbekend) {
            Log.w("player", "verbinding: luisteren lukt niet", onbekend);
            // The default callback was not registered, so there is nothing for stop to clean up.
            return null;
        }
    }

    /**
     * bijHerstel is optional; bijVerlies is always posted.
     */
    private static void meldHerstel(Handler hoofd, Runnable bijHerstel) {
        if (bijHerstel != null) hoofd.post(bijHerstel);
    }

    /**
     * Ignores null or unknown tokens. A failed unregister is logged and does not prevent the other
     * callback from being unregistered.
     */
    public static void stop(Context context, Object token) {
        if (!(token instanceof ConnectivityManager.NetworkCallback[])) return;
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        for (ConnectivityManager.NetworkCallback c : (ConnectivityManager.NetworkCallback[]) token) {
            if (c == null) continue;
            try {
                cm.unregisterNetworkCallback(c);
            } catch (RuntimeException onbekend) {
                Log.w("player", "verbinding: stoppen met luisteren lukt niet", onbekend);
            }
        }
    }
}
