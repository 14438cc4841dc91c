package nl.brimevo.launcher;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Een video-uitvoer die beelden met dezelfde tijdstempel als het vorige beeld een halve
 * stap later laat vallen.
 */
final class Videorenderer extends MediaCodecVideoRenderer {

    /** Grotere afstanden tussen tijdstempels tellen niet als stap. */
    private static final long LANGSTE_STAP_US = 100_000L;

    /**
     * Long.MIN_VALUE means no previous frame, both at the start and after each seek.
     */
    private long vorigePts = Long.MIN_VALUE;
    /**
     * One frame at 25fps. It stays in use until two consecutive timestamps within LANGSTE_STAP_US
     * give a different step.
     */
    private long stapUs = 40_000L;   // 25fps tot bewezen anders
    private boolean gemeld;

    private Videorenderer(Builder builder) {
        super(builder);
    }

    /** Vervangt de ingebouwde video-uitvoer door de onze. */
    static void vervang(ArrayList<Renderer> renderers, android.content.Context context,
                        MediaCodecAdapter.Factory codecs, MediaCodecSelector selector,
                        boolean decoderFallback, Handler eventHandler,
                        VideoRendererEventListener listener, long joiningTijdLimietMs) {
        for (int ix = 0; ix < renderers.size(); ix++) {
            // An exact class match leaves subclasses alone, so calling this twice does not replace
            // a Videorenderer again.
            if (renderers.get(ix).getClass() != MediaCodecVideoRenderer.class) continue;
            renderers.set(ix, new Videorenderer(new Builder(context)
                    .setCodecAdapterFactory(codecs)
                    .setMediaCodecSelector(selector)
                    .setAllowedJoiningTimeMs(joiningTijdLimietMs)
                    .setEnableDecoderFallback(decoderFallback)
                    .setEventHandler(eventHandler)
                    .setEventListener(listener)
                    .setMaxDroppedFramesToNotify(50)));
        }
    }

    /** Schuift een beeld met de tijdstempel van het vorige een halve stap op, en meldt dat één keer. */
    @Override
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs,
                                          MediaCodecAdapter codec, ByteBuffer buffer, int bufferIndex,
                                          int bufferFlags, int sampleCount, long bufferPresentationTimeUs,
                                          boolean isDecodeOnly, boolean isLastBuffer, Format format)
            throws ExoPlaybackException {
        // Example: step 40000 and previous 1_000_000, so a buffer at 1_000_000 goes out at
        // 1_020_000.
        long uitgang = tijdstempel(bufferPresentationTimeUs, vorigePts, stapUs);
        // gemeld is never reset, so this logs at most once per renderer.
        if (uitgang != bufferPresentationTimeUs && !gemeld) {
            gemeld = true;
            // Half the step in ms: 40000 / 2000 = 20.
            Log.i("player", "beeld: de decoder geeft twee beelden dezelfde tijdstempel, "
                    + "het tweede " + (stapUs / 2000) + " ms later");
        }
        return super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer,
                bufferIndex, bufferFlags, sampleCount, uitgang, isDecodeOnly, isLastBuffer,
                format);
    }

    @Override
    protected void onProcessedOutputBuffer(long presentationTimeUs) {
        super.onProcessedOutputBuffer(presentationTimeUs);
        // Dit is de stap die telt voor het volgende dubbele beeld
        stapUs = stap(presentationTimeUs, vorigePts, stapUs);
        vorigePts = presentationTimeUs;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining, boolean relativeToDefaultPosition)
            throws ExoPlaybackException {
        super.onPositionReset(positionUs, joining, relativeToDefaultPosition);
        // A frame after a seek must not count as a duplicate of one from before it. The learned
        // step is kept.
        vorigePts = Long.MIN_VALUE;
    }

    /**
     * De afstand tot de vorige tijdstempel, als die positief is en niet groter dan
     * {@link #LANGSTE_STAP_US}; anders blijft de vorige stap staan.
     */
    static long stap(long presentationTimeUs, long vorigePts, long vorigeStap) {
        if (vorigePts == Long.MIN_VALUE) return vorigeStap;
        long stap = presentationTimeUs - vorigePts;
        // Example: 1_033_367 - 1_000_000 = 33_367 is taken. A gap of 200_000 (skipped frames),
        // zero or a negative gap keeps the old step.
        return stap > 0 && stap <= LANGSTE_STAP_US ? stap : vorigeStap;
    }

    /** Een tijdstempel gelijk aan de vorige komt een halve stap later; andere blijven zoals ze zijn. */
    static long tijdstempel(long bufferPtsUs, long vorigePtsUs, long stapUs) {
        // Only the directly preceding processed timestamp counts. The stapUs > 0 check keeps a
        // zero step from changing anything.
        if (vorigePtsUs != Long.MIN_VALUE && bufferPtsUs == vorigePtsUs && stapUs > 0) {
            return bufferPtsUs + stapUs / 2;
        }
        return bufferPtsUs;
    }
}
