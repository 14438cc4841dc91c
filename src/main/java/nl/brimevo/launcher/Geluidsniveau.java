package nl.brimevo.launcher;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Audioprocessor die het geluidsniveau van 16-bit PCM tijdens het afspelen meet en
 * corrigeert via {@link Luidheid}, en per zender de geleerde correctie bijhoudt.
 */
final class Geluidsniveau extends BaseAudioProcessor {

    /** Na hoeveel seconden verwerkt geluid de kosten worden gelogd. */
    static final int KOST_S = 300;

    /**
     * These fields are volatile because they may be set or read from a thread other than the one
     * calling queueInput.
     */
    private volatile boolean aan = true;

    /** Of het om live-uitzending gaat; alleen dan wordt er gecorrigeerd. */
    private volatile boolean live = true;

    /** De correctie die de meter tot nu toe geleerd heeft, of NaN. */
    private volatile double geleerd = Double.NaN;

    /**
     * Not volatile: only queueInput and onFlush touch it.
     */
    private boolean geleerdGelogd;

    private volatile boolean onthoudenGemeld;

    /** De correctie waarmee de meter begint; NaN als er niets onthouden is. */
    private volatile double zaadje = Double.NaN;

    private volatile String zender = "";

    /* Laatste meetwaarden, leesbaar vanaf andere threads. */
    private volatile double nuDb;
    private volatile double gemetenNu = Double.NaN;
    private volatile int begrensdNu;

    /**
     * Time of the last volgende call. Before any call this is 0, so msSindsZap counts from boot.
     */
    private volatile long volgendeOpMs;

    private Luidheid luidheid;
    private int samplefrequentie;
    private int kanalen;

    /** Werkbuffer met samples, hergebruikt tussen aanroepen. */
    private short[] werk = new short[0];

    /* Rekentijd van de verwerking, opgeteld tot de volgende logregel. */
    private long kostNs;
    private long kostFrames;

    /** Langste verwerkingstijd van één buffer sinds de vorige logregel. */
    private long meesteNs;

    private volatile boolean pcmGezien;

    /** Een audiosink waarin deze processor het geluid verwerkt. */
    static AudioSink sink(Context context, boolean floatUitvoer, boolean afspeelParameters,
                          Geluidsniveau geluidsniveau) {
        return new DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(floatUitvoer)
                .setEnableAudioOutputPlaybackParameters(afspeelParameters)
                .setAudioProcessors(new AudioProcessor[]{geluidsniveau})
                .build();
    }

    boolean staatAan() {
        return aan;
    }

    boolean isLive() {
        return live;
    }

    boolean pcmGezien() {
        return pcmGezien;
    }

    /** Milliseconden sinds de laatste zenderwissel. */
    long msSindsZap() {
        return SystemClock.elapsedRealtime() - volgendeOpMs;
    }

    /** De huidige correctie in dB. */
    double nuDb() {
        return nuDb;
    }

    /** De gemeten luidheid in LUFS, of NaN. */
    double gemetenLufs() {
        return gemetenNu;
    }

    int begrensd() {
        return begrensdNu;
    }

    /**
     * Staat het aan voor live geluid, maar is er ruim twee seconden na het wisselen nog geen
     * PCM langsgekomen?
     */
    boolean langsDeSchakel() {
        return aan && live && !pcmGezien && msSindsZap() > 2000;
    }

    boolean werkt() {
        return aan && live;
    }

    void zetAan(boolean on) {
        aan = on;
    }

    /** Nieuwe zender: meetwaarden wissen en de onthouden correctie als startpunt nemen. */
    void volgende(boolean live, String naam, double correctieDb) {
        this.live = live;
        zender = naam == null ? "" : naam;

        // Non-live audio gets no stored starting correction.
        zaadje = live ? correctieDb : Double.NaN;
        // Cleared so that houdVast cannot carry over the previous channel's learned value.
        geleerd = Double.NaN;
        onthoudenGemeld = false;
        pcmGezien = false;
        nuDb = 0;
        gemetenNu = Double.NaN;
        begrensdNu = 0;

        volgendeOpMs = SystemClock.elapsedRealtime();
    }

    /** Neemt bij live geluid de geleerde correctie over als startpunt. */
    void houdVast() {
        // The volatile field is read once, so the NaN check and the assignment see the same value.
        double geleerd = this.geleerd;
        if (!Double.isNaN(geleerd) && live) zaadje = geleerd;
    }

    double geleerd() {
        return geleerd;
    }

    @Override
    protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat invoerindeling) throws AudioProcessor.UnhandledAudioFormatException {
        // Samples are read as shorts below, so any encoding other than 16-bit PCM is rejected.
        if (invoerindeling.encoding != C.ENCODING_PCM_16BIT) {
            throw new AudioProcessor.UnhandledAudioFormatException(invoerindeling);
        }
        Log.i("player", "geluidsniveau: actief, " + invoerindeling.channelCount
                + " kanalen, " + invoerindeling.sampleRate + " Hz");
        // The output format is the same as the input format.
        return invoerindeling;
    }

    @Override
    public void queueInput(ByteBuffer invoer) {
        int bytes = invoer.remaining();
        if (bytes == 0) return;

        // The output buffer is sized to all input bytes, including a trailing partial frame.
        ByteBuffer uit = replaceOutputBuffer(bytes);

        /* Zonder meter gaat het geluid ongewijzigd door. */
        if (luidheid == null) {
            // With no meter (no flush yet, or zero rate or channels) the bytes are copied through
            // unchanged.
            uit.put(invoer);
            ((java.nio.Buffer) uit).flip();
            return;
        }

        long begin = System.nanoTime();

        // For example, 4,096 bytes of stereo give 1,024 frames and 2,048 samples. With 4,097
        // bytes, the extra byte is left over.
        int frames = bytes / (2 * kanalen);
        int samples = frames * kanalen;
        // The work buffer only grows. onReset releases it.
        if (werk.length < samples) werk = new short[samples];

        // slice() leaves invoer's position alone, so it is advanced by hand below.
        invoer.slice().order(ByteOrder.nativeOrder()).asShortBuffer().get(werk, 0, samples);
        // Applied on every buffer, so zetAan and volgende take effect without waiting for a flush.
        luidheid.zetAan(aan && live);
        luidheid.verwerk(werk, frames);
        // Writing through a short view does not move uit's position, hence the explicit position
        // call.
        uit.order(ByteOrder.nativeOrder()).asShortBuffer().put(werk, 0, samples);

        int verwerkt = samples * 2;
        ((java.nio.Buffer) uit).position(verwerkt);
        ((java.nio.Buffer) invoer).position(invoer.position() + verwerkt);

        /* Bytes die geen volledig frame vormen gaan ongewijzigd mee. */
        if (invoer.hasRemaining()) uit.put(invoer);
        ((java.nio.Buffer) uit).flip();

        long kost = System.nanoTime() - begin;

        pcmGezien = true;
        nuDb = luidheid.huidigeDb();
        gemetenNu = luidheid.gemetenLufs();
        begrensdNu = luidheid.begrensd();
        meldWatGeleerdIs();

        telKost(kost, frames);
    }

    /** Neemt de geleerde correctie over en logt die één keer zodra er een meting is. */
    private void meldWatGeleerdIs() {
        double correctie = luidheid.geleerdeCorrectie();
        geleerd = correctie;

        if (!geleerdGelogd && !Double.isNaN(correctie) && !Double.isNaN(luidheid.gemetenLufs())) {
            geleerdGelogd = true;
            Log.i("player", String.format(Locale.ROOT, "geluidsniveau: %s gemeten %.1f LUFS, correctie %+.1f dB",
                    zender, luidheid.gemetenLufs(), correctie));
        }
    }

    private void telKost(long kost, int frames) {
        kostNs += kost;
        kostFrames += frames;
        meesteNs = Math.max(meesteNs, kost);

        // For 48,000 Hz this logs every 14,400,000 frames. The long cast keeps the product from
        // overflowing an int.
        if (samplefrequentie <= 0 || kostFrames < (long) samplefrequentie * KOST_S) return;

        // Microseconds of work per second of audio. For example, 3e9 ns over 300 s of audio gives
        // 10,000 µs.
        Log.i("player", String.format(Locale.ROOT,
                "geluidsniveau: kost %d µs per seconde geluid, hoogstens %d µs per buffer, %s, nu %+.1f dB",
                Math.round(kostNs / 1e3 / ((double) kostFrames / samplefrequentie)),
                meesteNs / 1000,
                aan && live ? "aan" : "uit",
                luidheid.huidigeDb()));

        kostNs = 0;
        kostFrames = 0;
        meesteNs = 0;
    }

    @Override
    protected void onFlush() {
        /* Alleen een nieuwe meter bij een ander formaat. */
        if (luidheid == null
                || samplefrequentie != inputAudioFormat.sampleRate
                || kanalen != inputAudioFormat.channelCount) {
            samplefrequentie = inputAudioFormat.sampleRate;
            kanalen = inputAudioFormat.channelCount;
            // Zero rate or zero channels leaves no meter, which also keeps kanalen from dividing
            // bytes by zero.
            luidheid = (samplefrequentie > 0 && kanalen > 0)
                    ? new Luidheid(samplefrequentie, kanalen) : null;
        }
        if (luidheid != null) {
            // The volatile seed is read once so opnieuw and the log use the same value.
            double zaad = zaadje;
            luidheid.zetAan(aan && live);
            luidheid.opnieuw(zaad);

            /* Een onthouden correctie hoeft niet opnieuw als geleerd gelogd te worden. */
            geleerdGelogd = !Double.isNaN(zaad);
            geleerd = Double.NaN;

            // Logged at most once per volgende call, even if flushes repeat.
            if (!Double.isNaN(zaad) && aan && live && !onthoudenGemeld) {
                onthoudenGemeld = true;
                Log.i("player", String.format(Locale.ROOT, "geluidsniveau: %s onthouden, correctie %+.1f dB",
                        zender, zaad));
            }
        }
    }

    @Override
    protected void onReset() {
        // The next onFlush builds a new meter.
        luidheid = null;
        samplefrequentie = 0;
        kanalen = 0;
        werk = new short[0];
    }
}
