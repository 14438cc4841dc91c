package nl.brimevo.launcher;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;

/**
 * De decoderkeuze: de videodecoder van het toestel of de softwaredecoder, en de
 * tijdelijke uitwijking naar software voor een stream.
 */

final class Decoderkeuze {

    /** Waar de stand bewaard staat. */
    static final String SLEUTEL = "decoder";
    /** Waar de stand van de codecwachtrij bewaard staat. */
    static final String WACHTRIJ = "decoderwachtrij";

    /** De decoder van het toestel zelf. */
    static final String TOESTEL = "toestel";

    /** De softwaredecoder. */
    static final String SOFTWARE = "software";

    private Decoderkeuze() {}

    /** Wat nu geldt: software tijdens een uitwijking, anders de bewaarde stand. */
    static String stand(Context context) {
        // An uitwijking for any stream forces software here for every caller until
        // vergeetUitwijking clears it.
        if (!uitgewekenVoor.isEmpty()) return SOFTWARE;
        String bewaard = Voorkeur.tekst(context, SLEUTEL, standaard(context));
        // Any stored value other than "software" means the toestel decoder.
        return SOFTWARE.equals(bewaard) ? SOFTWARE : TOESTEL;
    }

    /** De standaardstand van dit toestel, uit de resources. */
    private static String standaard(Context context) {
        return context.getResources().getBoolean(R.bool.decoder_software_standaard) ? SOFTWARE : TOESTEL;
    }

    /** De stream waarvoor naar software is uitgeweken, of leeg. */
    private static volatile String uitgewekenVoor = "";

    /**
     * Wijk voor deze stream uit naar software. Niet als er geen softwaredecoder
     * is, of als er voor deze stream al is uitgeweken.
     */
    static boolean wijkUit(String voor) {
        // The same stream is refused a second time, so each stream gets at most one uitwijking in
        // a row.
        if (voor == null || voor.isEmpty() || uitgewekenVoor.equals(voor)) return false;
        // Without a software decoder, nothing is recorded and the stand stays as it was.
        if (!Softwaredecoder.aanwezig()) return false;
        uitgewekenVoor = voor;
        return true;
    }

    /** Of er voor deze stream is uitgeweken. */
    static boolean isUitgeweken(String voor) {
        return !uitgewekenVoor.isEmpty() && uitgewekenVoor.equals(voor);
    }

    /** Of er nu een uitwijking geldt. */
    static boolean uitgeweken() {
        return !uitgewekenVoor.isEmpty();
    }

    /** Vergeet de uitwijking, tenzij ze voor deze stream geldt. */
    static void vergeetUitwijking(String behouden) {
        // A null or different behouden clears the uitwijking. Only the stream it was made for
        // keeps it.
        if (uitgewekenVoor.isEmpty() || uitgewekenVoor.equals(behouden)) return;
        uitgewekenVoor = "";
    }

    /** De renderersfabriek, met zo nodig de asynchrone codecwachtrij. */
    static RenderersFactory fabriek(Context context, Geluidsniveau geluidsniveau) {
        RenderersFactory fabriek = kaleFabriek(context, geluidsniveau);
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Only a stored "uit" turns the queue off. Any other value, including empty, leaves it on
        // for API 23 to 30.
        boolean wachtrij = wachtrijAan(sdk, Voorkeur.tekst(context, WACHTRIJ, ""));
        // Forcing is only possible on a DefaultRenderersFactory. Any other factory returned for
        // software keeps media3's own choice.
        if (wachtrij && fabriek instanceof DefaultRenderersFactory)
            ((DefaultRenderersFactory) fabriek).forceEnableMediaCodecAsynchronousQueueing();
        Log.i("player", "decoders: wachtrij " + (wachtrij ? "asynchroon" : "zoals media3 kiest")
                + ", " + "Android-API " + sdk);
        return fabriek;
    }

    /** Of de asynchrone codecwachtrij aan moet: op API 23 tot en met 30, tenzij de stand "uit" is. */
    static boolean wachtrijAan(int sdk, String stand) {
        return sdk >= 23 && sdk <= 30 && !"uit".equals(stand);
    }

    /**
     * De fabriek zonder wachtrijkeuze: die van de softwaredecoder, of anders die
     * van media3 met eigen geluid en videorenderers.
     */
    private static RenderersFactory kaleFabriek(Context context, Geluidsniveau geluidsniveau) {
        // This stand includes an active uitwijking, so during one the software flag passed below
        // is true.
        String stand = stand(context);
        try {
            RenderersFactory software = Softwaredecoder.fabriek(
                    context, SOFTWARE.equals(stand), geluidsniveau);
            // A null factory means the software path does not apply, and the media3 factory below
            // is used instead.
            if (software != null) {
                Log.i("player", "decoders: stand " + stand + ", " + Softwaredecoder.verslag());
                return software;
            }
            Log.i("player", "decoders: stand " + stand + ", " + Softwaredecoder.verslag());
        } catch (Throwable t) {
            Log.w("player", "decoders: de uitbreiding laadt niet, alleen die van het toestel", t);
        }
        return new DefaultRenderersFactory(context) {
            // The fallback still routes audio through Geluidsniveau's sink.
            @Override protected AudioSink buildAudioSink(Context context, boolean floatUitvoer, boolean afspeelParameters) {
                return Geluidsniveau.sink(context, floatUitvoer, afspeelParameters, geluidsniveau);
            }

            // Laat Videorenderer de gebouwde videorenderers vervangen.
            @Override protected void buildVideoRenderers(
                    Context context, int uitbreidingsModus, MediaCodecSelector selector,
                    boolean decoderTerugval, Handler handler, VideoRendererEventListener listener,
                    long toegestaneVertraging, ArrayList<Renderer> uit) {
                // super fills uit first, and Videorenderer.vervang then works on that filled list,
                // so this order must stay.
                super.buildVideoRenderers(context, uitbreidingsModus, selector, decoderTerugval,
                        handler, listener, toegestaneVertraging, uit);
                Videorenderer.vervang(uit, context, getCodecAdapterFactory(), selector, decoderTerugval,
                        handler, listener, toegestaneVertraging);
            }
        };
    }
}
