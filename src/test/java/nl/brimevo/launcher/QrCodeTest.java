/*
 * Checks that QrCode.maak draws a bitmap that a ZXing reader decodes back to the same address, and
 * that a size too small for the code gives null instead of an image.
 */
package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The QR bitmap reads back as the text it was made from; a code that does not fit gives null. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

    @Test
    public void deBitmapLeestTerugAlsDeTekst() throws Exception {
        String adres = "http://127.0.0.1:8080/koppel?code=AB12-cd34";
        Bitmap beeld = QrCode.maak(adres, 240);
        assertEquals(240, beeld.getWidth());
        int[] punten = new int[240 * 240];
        beeld.getPixels(punten, 0, 240, 0, 0, 240, 240);
        // The drawn pixels go through ZXing's luminance source and hybrid binarizer, so the check
        // decodes the image itself rather than comparing it to a stored one.
        BinaryBitmap gelezen = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, punten)));
        assertEquals(adres, new QRCodeReader().decode(gelezen).getText());

        // Twenty pixels per side cannot hold this address, so maak returns null.
        assertNull(QrCode.maak(adres, 20));
    }
}
