/*
 * Feeds both a channel name and a query through Zoekvorm.vanZender and expects a substring match;
 * the cases cover punctuation, ß, the dotless ı, accents and a near-miss number.
 */
package nl.brimevo.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** De vorm waarin het zoeken namen en titels vergelijkt: tekens, hoofdletters en accenten tellen niet. */
public class ZoekvormTest {

    @Test
    public void spatiesTekensHoofdlettersEnAccentenTellenNiet() {
        assertTrue(vindt("NL: NPO 1 HD", "npo 1"));
        assertTrue(vindt("Koffie & Koek", "koffie koek"));
        assertTrue(vindt("TR: Kanal D Yıldız", "YILDIZ"));
        assertTrue(vindt("DE: Straße der Lieder", "strasse"));
        assertTrue(vindt("FR: Télé Été", "tele ete"));
        assertFalse(vindt("NL: NPO 2 HD", "npo 1"));
    }

    private static boolean vindt(String naam, String gezocht) {
        // A hit means the normalised query is a substring of the normalised name, since both sides
        // go through the same normalisation.
        return Zoekvorm.vanZender(naam).contains(Zoekvorm.vanZender(gezocht));
    }
}
