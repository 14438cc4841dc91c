package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Zoeken: van de toetsen op de afstandsbediening tot de uitslag, het zendervenster en het beeld. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ZoekSchermTest {

    @Test
    public void hetSectiemenuDeBovensteRijEnBlauwOpenenHetZoekenDatVanafDrieTekensZoekt() throws Exception {
        try (Toestel t = start(true)) {
            // Sectiemenu › Zoeken, boven de eerste regel.
            t.druk("DPAD_UP", "DPAD_CENTER");
            assertTrue(t.zichtbaar(R.id.zoek_vlak));
            typ(t, "sp");
            assertTrue(t.teksten().contains("sp_"));
            assertTrue(t.teksten().contains("Typ minstens drie letters"));
            typ(t, "o");
            Toestel.wachtTot(() -> t.teksten().contains("Sport 1"));
            assertTrue(t.teksten().contains("Zenders"));
            // Films en series komen uit de catalogus van de bron.
            t.druk("DEL", "DEL", "DEL");
            assertTrue(t.teksten().contains("Typ minstens drie letters"));
            typ(t, "sta");
            Toestel.wachtTot(() -> t.teksten().contains("Stadslicht"));
            assertTrue(t.teksten().containsAll(java.util.List.of("Films", "Het Laatste Station", "Series")));
            assertFalse(t.teksten().contains("Sport 1"));

            t.druk("BACK");
            assertFalse(t.zichtbaar(R.id.zoek_vlak));
            assertTrue(t.zichtbaar(R.id.sectie_vlak));
            // Naar het beeld; daar opent blauw het zoeken, leeg.
            t.druk("DPAD_RIGHT", "PROG_BLUE");
            assertTrue(t.zichtbaar(R.id.zoek_vlak));
            assertTrue(t.teksten().contains("_"));
            t.druk("BACK");
            assertFalse(t.zichtbaar(R.id.zoek_vlak));
            // De bovenste rij: Films, Series, Gids, Zoeken.
            t.druk("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
            assertTrue(t.zichtbaar(R.id.zoek_vlak));
        }
    }

    @Test
    public void verborgenGroepenBlijvenUitDeUitslag() throws Exception {
        try (Toestel t = new Toestel()) {
            t.metBron();
            Voorkeur.zet(t.app, Groepkeuze.SLEUTEL_VERBORGEN, new JSONArray().put("DE | Allgemein"));
            start(t);
            t.druk("PROG_BLUE");
            // Das Erste en wat zijn gids heeft blijven weg; een andere groep niet.
            typ(t, "erste");
            Toestel.wachtTot(() -> t.teksten().contains("Niets gevonden"));
            t.druk("DEL", "DEL", "DEL", "DEL", "DEL");
            typ(t, "spo");
            Toestel.wachtTot(() -> t.teksten().contains("Sport 1"));
        }
    }

    @Test
    public void alleenInSeriesVanuitHetRasterMetBlauwOfDeStrook() throws Exception {
        try (Toestel t = start(true)) {
            t.koppel("zoek-raster");
            // Live tv, Radio, Films, Series.
            t.druk("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
            assertTrue(t.zichtbaar(R.id.tegel_vlak));
            t.druk("PROG_BLUE");
            assertTrue(t.teksten().contains("Zoeken in series"));
            typ(t, "sta");
            Toestel.wachtTot(() -> t.teksten().contains("Stadslicht"));
            assertFalse(t.teksten().contains("Het Laatste Station"));
            // Terug zet de cursor weer in het raster.
            t.druk("BACK");
            assertFalse(t.zichtbaar(R.id.zoek_vlak));
            assertTrue(t.speler.findViewById(R.id.tegel_raster).hasFocus());

            // Omhoog naar de strook, waar de cursor op Zoeken landt.
            t.druk("DPAD_UP", "DPAD_CENTER");
            assertTrue(t.teksten().contains("Zoeken in series"));
            // Een persoon geeft dan alleen zijn series.
            typ(t, "jan");
            Toestel.wachtTot(() -> t.teksten().contains("Pieter Jansen"));
            kies(t, "Pieter Jansen");
            Toestel.wachtTot(() -> t.teksten().contains("Series met Pieter Jansen"));
            assertTrue(t.teksten().contains("De Polder"));
            assertFalse(t.teksten().contains("Films met Pieter Jansen"));
            t.druk("BACK", "BACK", "BACK");
            assertFalse(t.zichtbaar(R.id.zoek_vlak));
            assertEquals(Filterindeling.Knop.ZOEKEN, t.speler.getWindow().getDecorView().findFocus().getTag());
        }
    }

    @Test
    public void eenZenderUitDeUitslagWordtFavorietEnSpeelt() throws Exception {
        try (Toestel t = start(false)) {
            t.druk("PROG_BLUE");
            // Het toetsenraster op het scherm typt; de pijlen gaan naar de uitslag.
            for (String letter : new String[] {"s", "p", "o"}) kies(t, letter);
            Toestel.wachtTot(() -> t.teksten().contains("Sport 1"));
            kies(t, "Sport 1");
            assertTrue(t.zichtbaar(R.id.zender_vlak));
            assertTrue(t.teksten().containsAll(java.util.List.of("Kijken", "Aan favorieten toevoegen")));
            t.druk("DPAD_RIGHT", "DPAD_CENTER");
            assertTrue(t.teksten().contains("Uit favorieten halen"));
            assertEquals(1, Voorkeur.lijst(t.app, "zender_favorieten").size());
            t.druk("DPAD_LEFT", "DPAD_CENTER");
            assertFalse(t.zichtbaar(R.id.zender_vlak));
            assertFalse(t.zichtbaar(R.id.zoek_vlak));
            assertEquals("Sport 1", tekst(t, R.id.balk_naam));
        }
    }

    @Test
    public void eenProgrammaUitDeGidsZetZijnZenderAanEnTerugGeeftDeUitslag() throws Exception {
        try (Toestel t = start(false)) {
            Toestel.wachtTot(() -> !tekst(t, R.id.balk_straks).isEmpty());
            assertEquals("NPO 1", tekst(t, R.id.balk_naam));
            String titel = tekst(t, R.id.balk_straks);
            String onder = tekst(t, R.id.balk_straks_tijd).substring(0, 5) + " · NPO 1";
            t.druk("CHANNEL_UP");
            assertEquals("NPO 2", tekst(t, R.id.balk_naam));

            t.druk("PROG_BLUE");
            typ(t, titel.split("[^\\p{L}]")[0]);
            Toestel.wachtTot(() -> t.teksten().contains(onder));
            kies(t, onder);
            assertFalse(t.zichtbaar(R.id.zoek_vlak));
            assertEquals("NPO 1", tekst(t, R.id.balk_naam));
            // Terug: eerst de balk weg, dan de uitslag weer.
            t.druk("BACK", "BACK");
            assertTrue(t.zichtbaar(R.id.zoek_vlak));
            assertTrue(t.teksten().contains(titel));
        }
    }

    /** Start met de bron van de stub, het sectiemenu voorop als gevraagd, en wacht tot het opstartscherm weg is. */
    static Toestel start(boolean metMenu) throws Exception {
        Toestel t = new Toestel();
        t.metBron();
        if (metMenu) Voorkeur.zet(t.app, Start.SLEUTEL, Start.MENU);
        return start(t);
    }

    private static Toestel start(Toestel t) throws Exception {
        // media3 keeps the decoders it found for the whole run; a test before this one without the
        // Toestel's decoders would leave it none, and then no first picture takes the start screen away.
        MediaCodecUtil.clearDecoderInfoCache();
        t.start();
        Toestel.wachtTot(() -> !t.zichtbaar(R.id.opstart_vlak));
        return t;
    }

    /** Typt letters en cijfers op een toetsenbord aan de tv. */
    static void typ(Toestel t, String tekst) throws InterruptedException {
        for (char teken : tekst.toUpperCase(Locale.ROOT).toCharArray()) t.druk(String.valueOf(teken));
    }

    /** Drukt de pijlen, zoals de kijker, tot de cursor op de toets of tegel in het zoeken met deze tekst staat; dan OK. */
    static void kies(Toestel t, String tekst) throws InterruptedException {
        View daar = vind(t.speler.findViewById(R.id.zoek_vlak), tekst);
        assertNotNull(tekst, daar);
        while (!daar.isFocusable()) daar = (View) daar.getParent();
        for (int i = 0; i < 20 && !daar.isFocused(); i++) {
            int[] hier = new int[2], doel = new int[2];
            t.speler.getWindow().getDecorView().findFocus().getLocationOnScreen(hier);
            daar.getLocationOnScreen(doel);
            t.druk(doel[0] > hier[0] ? "DPAD_RIGHT" : doel[0] < hier[0] ? "DPAD_LEFT"
                    : doel[1] > hier[1] ? "DPAD_DOWN" : "DPAD_UP");
        }
        assertTrue(tekst, daar.isFocused());
        t.druk("DPAD_CENTER");
    }

    private static View vind(View view, String tekst) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(tekst)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View gevonden = vind(((ViewGroup) view).getChildAt(i), tekst);
            if (gevonden != null) return gevonden;
        }
        return null;
    }

    private static String tekst(Toestel t, int id) {
        return ((TextView) t.speler.findViewById(id)).getText().toString();
    }
}
