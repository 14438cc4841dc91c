package nl.brimevo.launcher;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/** De QR-code van een tekst als vierkante bitmap: zwarte modules op wit, met een stille rand. */
final class QrCode {

    /** De stille rand rond de code, in modules. */
    private static final int RAND = 4;

    private QrCode() {}

    /** Een bitmap van {@code maat} bij {@code maat} pixels, of null als de code er niet in past. */
    static Bitmap maak(String tekst, int maat) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            ByteMatrix modules = Encoder.encode(tekst, ErrorCorrectionLevel.M, hints).getMatrix();
            int kant = modules.getWidth();
            // Whole pixels per module keep every module the same size; what is left over widens
            // the border.
            int module = maat / (kant + 2 * RAND);
            if (module < 1) return null;
            int begin = (maat - kant * module) / 2;
            int[] punten = new int[maat * maat];
            Arrays.fill(punten, Color.WHITE);
            for (int y = 0; y < kant; y++) {
                for (int x = 0; x < kant; x++) {
                    if (modules.get(x, y) != 1) continue;
                    for (int rij = 0; rij < module; rij++) {
                        int van = (begin + y * module + rij) * maat + begin + x * module;
                        Arrays.fill(punten, van, van + module, Color.BLACK);
                    }
                }
            }
            return Bitmap.createBitmap(punten, maat, maat, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            // WriterException for a text too long for any QR version.
            Log.w("player", "qr: niet te maken (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }
}
