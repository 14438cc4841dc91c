package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/** Onthoudt wanneer dit toestel het dashboard voor het laatst gehoord heeft. */
final class Dashboardcontact {

    static final String BESTAND = "dashboardcontact.json";
	
    static final long ELK_UUR = 3_600_000L;
	
    private static long contact = -1;
    private static boolean gelezen;

    private Dashboardcontact() {}

    /** Dit toestel heeft zojuist het dashboard gehoord; hoogstens eens per uur naar het bestand. */
    static synchronized void gehoord(Context context) {
        leesEenmaal(context);
        long nu = Serverklok.nu();
        // The in-memory contact only moves when it is written. contact() can therefore lag up to
        // an hour behind the last gehoord().
        if (!moetSchrijven(contact, nu)) return;
        contact = nu;
        try {
            JSONObject obj = new JSONObject();
            obj.put("contact", contact);
            Opslag.schrijfHeel(new File(Opslag.dir(context), BESTAND), obj + "\n");
        } catch (Exception e) {
            Log.w("player", "dashboardcontact: niet te schrijven (" + e.getClass().getSimpleName() + ")");
        }
    }

    /** Wanneer dit toestel het dashboard voor het laatst gehoord heeft, of -1 als nooit. */
    static synchronized long contact(Context context) {
        leesEenmaal(context);
        return contact;
    }

    /** Lees het bestand een enkele keer: daarna geldt wat in het geheugen staat. */
    private static void leesEenmaal(Context context) {
        if (gelezen) return;
        // The flag is set before reading, so a missing or unreadable file is not tried again and
        // contact stays -1.
        gelezen = true;
        File bestand = new File(Opslag.dir(context), BESTAND);
        if (!bestand.exists()) return;
        try (FileInputStream stroom = new FileInputStream(bestand)) {
            // At most 4096 bytes are read in one read call. Math.max below turns the -1 of an
            // empty file into an empty string.
            byte[] buffer = new byte[(int) Math.min(bestand.length(), 4096)];
            int gelezenBytes = stroom.read(buffer);
            JSONObject obj = new JSONObject(new String(buffer, 0, Math.max(0, gelezenBytes), "UTF-8"));
            contact = obj.optLong("contact", -1);
        } catch (Exception e) {
            Log.w("player", "dashboardcontact: onleesbaar (" + e.getClass().getSimpleName() + ")");
        }
    }

    /** Of een nieuwe opslag nodig is: nog nooit contact, een later bewaard contact, of een uur of langer oud. */
    static boolean moetSchrijven(long vorigeContact, long nu) {
        // A stored contact later than now forces a write. Otherwise, with vorige 10,000,000 and nu
        // 13,600,000, the 3,600,000 ms gap is just enough.
        return vorigeContact < 0 || nu < vorigeContact || nu - vorigeContact >= ELK_UUR;
    }
}
