/*
 * Builds and supervises one ExoPlayer that plays either a continuous live stream or a finite
 * video, and keeps live playback going through stalls, load errors, decoder failures and streams
 * that end. Everything is driven by the player callbacks registered in the constructor. BUFFERING
 * arms a watchdog on the main-thread handler, errors go to the playlist fallback, then decoder
 * recovery, then the backoff path (opnieuw posts herstel, which calls zet), and READY clears all
 * failure state. The public selection methods reset the shared per-session fields in nieuweKeuze
 * before zet loads the media, and the Kijker receives every visible change. After laatLos the
 * player is released and every entry point returns early.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LivePlaybackSpeedControl;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * De speler: bouwt de ExoPlayer, houdt de verbinding in de gaten en komt
 * terug na haperingen, klemmen en omgevallen decoders.
 */
public class Stroom {

    /** Wie naar de speler kijkt en hoort wat er gebeurt. */
    public interface Kijker {
        /**
         * Called from onIsPlayingChanged with the player's isPlaying value, and once more with
         * false from laatLos if the player was still playing at release.
         */
        void spelenGewisseld(boolean speelt);
        /**
         * Called from opnieuw with the 1-based reconnect attempt number and the delay in
         * milliseconds before herstel runs, taken from pauzeNa.
         */
        void hapert(int poging, long overMs);
        /**
         * Receives laatsteFout, the errorCode of the last PlaybackException that reached the
         * generic path, or 0 if none has been recorded since the last selection.
         */
        void opgegeven(int fout);
        /**
         * Called just before a restart that keeps the last frame on screen: a stuck-frame or clamp
         * restart, or a decoder recovery.
         */
        void herstelt();
        /**
         * Receives the sample MIME type of the first audio track that cannot be decoded, and only
         * when no audio track in the current set is supported.
         */
        void geenGeluid(String mime);
        /**
         * Called when the current track set has at least one audio group and no video group.
         */
        void geenBeeld();
        void sporenGewisseld();
        /**
         * Receives the cue list of every CueGroup; an empty list is passed to clear subtitles on
         * each load, stop and release.
         */
        void ondertitel(List<Cue> tekst);
        /**
         * Only used for finite videos; a continuous stream that reaches STATE_ENDED goes to
         * opnieuwNaEinde instead.
         */
        void afgelopen();
        /**
         * Called on every onVideoSizeChanged, so callers can re-read beeldmaat().
         */
        void beeldmaatGewisseld();
        /** De speler laadt en wacht op data. */
        void bezig();
        /** De speler moet opnieuw gebouwd worden, met een andere decoderkeuze. */
        void bouwOpnieuwOp();
        /**
         * Called on every transition to STATE_READY, after all failure counters have been cleared.
         */
        void speelt();
    }

    /**
     * The delay after a seek before the timing report is logged; any measurement still at -1 by
     * then prints as "meer dan 10 s".
     */
    private static final long SPRONG_MELDEN_NA_MS = 10_000L;

    /** Zoveel haperingen binnen het venster en de speler zit vast. */
    static final int HAMER_GRENS = 20;
    /** In welk venster. */
    static final long HAMER_VENSTER_MS = 30_000L;
    /** Hoe lang zonder voortgang voordat de wachthond ingrijpt. */
    static final long VASTHANG_MS = 15_000L;

    /** Zoveel laadfouten per taak wacht de wachthond op het herkansen van media3. */
    static final int  MEDIA3_POGINGEN     = 7;
    static final long NA_LEESTIJD_MS = 1_000L;
    /** De leestijd van de verbinding. */
    static final int  LEES_MS        = 20_000;
    /**
     * Slack used twice in wachtNog: a read counts as the current stall when it began no more than
     * this before the stall, and the wait runs this long past the read timeout.
     */
    static final long LEES_SPELING_MS = 1_000L;
    /**
     * Connect timeout given to the HTTP data source, next to the LEES_MS read timeout.
     */
    static final int  VERBIND_MS     = 8_000;
    /** Eerste wachttijd voordat we opnieuw verbinden. */
    static final long EERSTE_PAUZE_MS = 1_000L;
    /**
     * Cap for pauzeNa; the doubling reaches it on attempt 5, where 16 s is cut back to 15 s.
     */
    static final long MAX_PAUZE_MS = 15_000L;
    /** Na zo lang sinds het opgeven komt de terugkomklok langzamer. */
    static final long TERUGKOMEN_MS     = 30L * 60_000L;
    /** Na zo lang sinds het opgeven houdt het terugkomen op. */
    static final long TERUGKOMEN_GRENS_MS = 3L * 60L * 60_000L;
    /**
     * Fixed pause between single attempts once TERUGKOMEN_MS has passed since giving up.
     */
    static final long TERUGKOM_LANGZAAM_MS = 5L * 60_000L;
    /**
     * Cap for the doubling pause of terugkomPauze; the fifth tick would be 160 s and becomes 120
     * s.
     */
    static final long TERUGKOM_PAUZE_MAX_MS = 2L * 60_000L;
    /** Standaard: na zo lang zonder beeld geeft het opnieuw verbinden het op. */
    static final long OPGEVEN_NA_MS = 60_000L;

    /**
     * Seeks are clamped to the duration minus this margin, so a seek never lands exactly on the
     * end and ends the video.
     */
    private static final long EINDMARGE_MS = 1000L;

    /**
     * A continuous stream that reaches STATE_ENDED after at least this much play since READY
     * counts as truncated and is reloaded at once.
     */
    private static final long AFKAPPEN_PAS_NA_MS = 2000L;

    /**
     * Size of the ring buffer of segment load ratios; only the most recent 200 segments feed the
     * median in laden().
     */
    private static final int SEGMENTEN = 200;

    /**
     * Caption MIME types that aangenomen hides from the track lists while a playlist plays.
     */
    private static final String CEA608 = "application/cea-608";
    private static final String CEA708 = "application/cea-708";

    /**
     * Hoe lang de wachthond nog wacht. Nul betekent dat de verbinding hangt
     * en de wachthond ingrijpt. Een verse laadfout die media3 nog herkanst
     * krijgt voorrang, net als een aanbieder die nog binnen de leestijd zwijgt.
     */
    static long wachtNog(long ms, long laatsteFoutMs, int pogingen, long leestAlMs,
                         long stillMs) {
        // Remaining wait granted to a fresh load error. With a fault at 10 s, now at 14 s and 3
        // attempts, this gives 15 000 - 4 000 = 11 000 ms.
        long vers = 0;
        // Zero means no fault since the last READY or load; once a task has failed more than
        // MEDIA3_POGINGEN times, the fault earns no extra time.
        if (laatsteFoutMs > 0 && pogingen <= MEDIA3_POGINGEN) {
            long sinds = ms - laatsteFoutMs;
            // A negative difference is ignored, as is a fault already older than the stall
            // timeout.
            if (sinds >= 0L && sinds < VASTHANG_MS) {
                vers = VASTHANG_MS - sinds;
            }
        }
        // Remaining wait granted to a read that is still inside the read timeout.
        long lees = 0;
        // The read must have started no more than LEES_SPELING_MS before the stall did. Example:
        // read 12 000 ms old, stall 12 500 ms old, so 12 000 >= 11 500 and < 20 000.
        if (leestAlMs > 0
                && leestAlMs >= stillMs - LEES_SPELING_MS
                && leestAlMs < LEES_MS) {
            // In that example, 20 000 + 1 000 - 12 000 = 9 000 ms, which lets the read time out on
            // its own before the watchdog acts.
            lees = LEES_MS + LEES_SPELING_MS - leestAlMs;
        }
        // The longer of the two grants wins; zero from both means the watchdog intervenes now.
        return Math.max(vers, lees);
    }

    /**
     * A second decoder failure no more than this long after the previous one triggers the switch
     * to another decoder in decoderweg.
     */
    static final long DECODER_VENSTER_MS = 30_000L;

    /**
     * Application context, kept so the instance does not hold an activity.
     */
    private final Context context;
    /**
     * Main-looper handler on which every Runnable here runs; each post is preceded by
     * removeCallbacks so at most one copy of each is pending.
     */
    private final Handler hoofd = new Handler(Looper.getMainLooper());
    private final Geluidsniveau geluid = new Geluidsniveau();
    /**
     * One-shot values set by geluidVoor and consumed by the next nieuweKeuze, then cleared; NaN
     * means no value was given.
     */
    private String volgendeZender = "";
    private double volgendZaadje = Double.NaN;
    /**
     * Set to null by laatLos and never rebuilt; a new decoder choice needs a new Stroom.
     */
    private ExoPlayer speler;
    private String adres = "";
    /**
     * Reconnect attempt counter fed to pauzeNa; reset on READY, on a new selection and before each
     * attempt from outside.
     */
    private int pogingen = 0;
    /**
     * One-way flag: once set by laatLos it is never cleared, and callbacks and posted Runnables
     * check it before touching the player.
     */
    private boolean losgelaten = false;
    /** Na hoe lang het opnieuw verbinden het opgeeft. */
    private long opgevenNaMs = OPGEVEN_NA_MS;
    /**
     * Transfer listener on the HTTP source; supplies throughput, response and silence figures for
     * logs and doorvoer().
     */
    private final Doorvoermeter meter = new Doorvoermeter();
    /**
     * Allocator handed to the load control, so its allocated bytes show how much media is held in
     * memory.
     */
    private final DefaultAllocator buffermeter = Buffer.nieuweTeller();
    private final Kijker kijker;
    /**
     * Read once in the constructor and used both for the live speed control in bouw and for the
     * live configuration of every MediaItem in zet.
     */
    private final String achterstand;
    /** Of deze speler gebouwd werd terwijl er uitgeweken was naar een andere decoder. */
    private final boolean naUitwijking;
    /**
     * Created in bouw; the watchdog asks it how long a read has been open, opnieuwNaEinde whether
     * it gave up, and the clamp log where each track has loaded to.
     */
    private Doorlopend.Fabriek doorlopendeBron;
    /**
     * Wall-clock start of the current run of failures, 0 when none; set at the first opnieuw and
     * cleared on READY or on giving up.
     */
    private long hapertSinds = 0;
    /**
     * Wall-clock start and count of the current stall-counting window used by hamertNu.
     */
    private long hamerSinds = 0;
    private int hamerTeller = 0;
    /** Eerste van de snelle decoderfout, zie {@link #moetUitwijken}. */
    private long decoderFoutSinds = 0;
    /**
     * Error code and HTTP status of the last error that reached the generic reconnect path,
     * exposed through the getters for display.
     */
    private int laatsteFout = 0;
    private int laatsteHttp = 0;
    /**
     * Stalls counted since the current selection began; reset by nieuweKeuze.
     */
    private int haperingen = 0;
    /**
     * Audio clock discontinuities in this session and the largest one in ms, reported in the log
     * and in the running session line.
     */
    private int geluidsklokSprongen = 0;
    private long geluidsklokMaxMs = 0;
    /**
     * Channel name used in log lines, taken from volgendeNaam at each new selection, "-" when none
     * was given.
     */
    private String naamNu = "-";
    private String volgendeNaam = "";
    /**
     * Set by a user seek and cleared on READY, so the rebuffering after a seek is not counted as a
     * stall.
     */
    private boolean naSprong = false;
    /** Na een herstel begint media3 opnieuw te bufferen, dat is geen hapering. */
    private boolean naHerstart = false;
    /**
     * Ring buffer of load time per segment in per mille of segment duration; segmenten keeps
     * growing, so its value modulo SEGMENTEN is the next slot.
     */
    private final int[] segmentLaden = new int[SEGMENTEN];
    private int segmenten = 0;
    private int segmentLadenMax = 0;
    /**
     * Volatile because the Doorlopend.Mag answers handed to the data source factory read it,
     * together with playlist and klokherstel.
     */
    private volatile boolean doorlopend = true;
    /** Of de bron in een lus speelt, en of het eerste beeld daarvan al gemeld is. */
    private boolean lus = false;
    /**
     * Reset by nieuweKeuze and decoderweg so the first-frame callbacks fire again.
     */
    private boolean lusBeeldGemeld = false;

    private volatile boolean playlist = false;
    private volatile boolean klokherstel = true;

    /**
     * Wall-clock time of the last clamp; a new clamp within HAMER_VENSTER_MS of it goes through
     * the backoff path.
     */
    private long vorigeKlemOp = 0;

    /**
     * Elapsed-realtime time of the most recent load error, 0 after READY and at each load, so the
     * watchdog only grants time to a fault from the current stall.
     */
    private long laatsteLaadfout = 0;
    /** Vanaf hier staan we stil omdat er niets binnenkomt. */
    private long stilSinds = 0;
    /** Welke laadtaak er het laatst fout ging, om de pogingen per taak te tellen. */
    private long laadfoutTaak = -1;
    /**
     * Failure count of the load task in laadfoutTaak; starts again at 1 when a different task
     * fails.
     */
    private int laadfoutPoging = 0;

    /**
     * Either "live" or "film", the category under which every Kijkcijfers figure for this session
     * is recorded.
     */
    private String soortNu = "live";
    private final Beeldtempo tempo = new Beeldtempo();
    private final Herkansbeleid herkansbeleid = new Herkansbeleid();
    private final Beeldwacht beeldwacht = new Beeldwacht();

    /**
     * The attached view, used only to toggle keep-content-on-reset; null before koppel and after
     * release.
     */
    private PlayerView beeld;

    /**
     * Whether the current selection has rendered a frame; this decides if giving up is reported as
     * a break-off or a failure to start.
     */
    private boolean beeldGehad;
    /**
     * Elapsed-realtime start of the current selection, used for time to first frame and to drop
     * audio sink errors from before it.
     */
    private long startOp;
    /**
     * Start position for the next load; only zetVideo sets a non-zero value, and a restart
     * replaces it with herstelVanaf's result.
     */
    private long beginVanafMs;
    /**
     * Set from the "beeldwacht" preference at each selection; "uit" turns off the stuck-frame
     * check.
     */
    private boolean bewaakBeeld = true;
    /**
     * Runs once a second while a continuous stream plays, to catch video that stops rendering
     * while audio continues. When a guard fails it returns without reposting, and
     * onIsPlayingChanged starts a fresh tick.
     */
    private final Runnable beeldtik = new Runnable() {
        @Override public void run() {
            // Stops ticking after release, for finite videos, when paused or stalled, or when the
            // check is switched off.
            if (losgelaten || speler == null || !doorlopend
                    || !speler.isPlaying() || !bewaakBeeld) return;
            // In de tunnelmodus tellen de decodertellers niet betrouwbaar.
            if (tunneling) return;
            DecoderCounters k = speler.getVideoDecoderCounters();
            if (k == null) return;
            // The counters are refreshed from the renderer before they are read.
            k.ensureUpdated();
            long now = android.os.SystemClock.elapsedRealtime();
            long pos = speler.getCurrentPosition();
            // The check compares rendered and queued buffer counts and the playback position over
            // time.
            if (beeldwacht.stil(now, k.renderedOutputBufferCount,
                    k.queuedInputBufferCount, pos)) {
                String was = String.format(java.util.Locale.ROOT,
                        "beeld: stond %.1f s stil terwijl het geluid doorliep"
                        + " (ingevoerd +%d, naar sleutelbeeld %d)",
                        beeldwacht.stilSinds(now) / 1000.0,
                        beeldwacht.ingevoerdErbij(k.queuedInputBufferCount),
                        k.droppedToKeyframeCount);
                // The decision is taken before reset, so the history it keys on the address is
                // kept while the stall measurement starts over.
                Beeldwacht.Besluit besluit = beeldwacht.besluit(adres, now);
                beeldwacht.reset();
                Kijkcijfers.TOESTEL.bevroren(soortNu);
                if (besluit == Beeldwacht.Besluit.INGRIJPEN) {
                    Log.w("player", was + ", opnieuw verbinden");
                    // No repost here; the restart brings a new onIsPlayingChanged, which starts
                    // the tick again.
                    herstartStil();
                    return;
                }
                // Any other decision only logs the stall and keeps ticking.
                if (besluit == Beeldwacht.Besluit.GEREMD_MELDEN) {
                    Log.w("player", was + ", maar de wacht greep al 3"
                            + " keer in binnen tien minuten"
                            + " op deze zender en houdt zich nu stil");
                }
            }
            // Repost only while everything still plays and nothing was done.
            hoofd.postDelayed(this, 1000L);
        }
    };
    /**
     * Milliseconds from the last seek to the first frame, audio advance and non-empty cue; -1
     * means not yet seen.
     */
    private long beeldNaSprong = -1;
    private long geluidNaSprong = -1;
    private long tekstNaSprong = -1;

    /**
     * Decided in bouw; in tunneling mode frame metadata and decoder counters are not used for the
     * stuck-frame check or the frame rate.
     */
    private boolean tunneling;

    /**
     * Fires VASTHANG_MS after a continuous load or stall starts. While wachtNog still grants time
     * it reposts itself for exactly that remainder, otherwise it starts the backoff path.
     */
    private final Runnable wachthond = new Runnable() {
        @Override public void run() {
            long ms = SystemClock.elapsedRealtime();
            // Zero when no read is open, which cancels the read grant in wachtNog.
            long lees = doorlopendeBron == null ? 0
                    : doorlopendeBron.leestAlMs();
            long nog = wachtNog(ms, laatsteLaadfout, laadfoutPoging, lees,
                    ms - stilSinds);
            if (nog > 0) {
                // Repeats the read test from wachtNog only to choose the log wording; both must
                // stay in step.
                boolean leestNog = lees > 0 && lees >= ms - stilSinds - LEES_SPELING_MS
                        && lees < LEES_MS;
                Log.i("player", "stroom: "
                        + (leestNog ? "de aanbieder zwijgt " + (lees / 1000)
                                + " s, de leestijd loopt nog"
                           : "media3 herstelt een laadfout van "
                                + ((ms - laatsteLaadfout) / 1000) + " s geleden")
                        + ", de wachthond wacht nog " + ((nog + 999L) / 1000) + " s");
                hoofd.postDelayed(this, nog);
                return;
            }
            Log.w("player", "stroom: vijftien seconden geen voortgang, opnieuw verbinden");
            // Reached only when neither a fresh fault nor a pending read justifies waiting.
            opnieuw();
        }
    };

    /**
     * Posted by opnieuw after the backoff pause; reloads the same address as a restart, not as a
     * new selection.
     */
    private final Runnable herstel = new Runnable() {
        @Override public void run() {
            // An empty address means stopEnLeeg ran in the meantime.
            if (!losgelaten && !adres.isEmpty()) {
                zet(adres, false, false);
            }
        }
    };

    /**
     * Builds the player right away and registers the listener that drives all state changes.
     */
    public Stroom(Context c, Kijker ks) {
        kijker = ks;
        context = c.getApplicationContext();
        // The setting is read once, so the speed control and live configuration stay the same for
        // the life of this player.
        achterstand = Achterstand.stand(c);
        Achterstand.ruimOp(context);
        // Records whether this player is built while the decoder fallback is active, so
        // nieuweKeuze can ask for a rebuild once it lapses.
        naUitwijking = Decoderkeuze.uitgeweken();
        speler = bouw(c);
        Kijkcijfers.TOESTEL.laad(context);
        Spelerlog.TOESTEL.laad(context);
        speler.addListener(new Player.Listener() {
            @Override public void onCues(CueGroup t) {
                ks.ondertitel(t.cues);
            }
            @Override public void onVideoSizeChanged(VideoSize s) {
                ks.beeldmaatGewisseld();
            }
            // Records time to first frame once per selection, since beeldGehad is only cleared by
            // nieuweKeuze.
            @Override public void onRenderedFirstFrame() {
                if (!beeldGehad) {
                    beeldGehad = true;
                    long sinds = SystemClock.elapsedRealtime() - startOp;
                    Kijkcijfers.TOESTEL.eersteBeeld(soortNu, sinds);
                }
            }
            @Override public void onIsPlayingChanged(boolean is) {
                // Removes any pending tick so only one beeldtik chain runs.
                hoofd.removeCallbacks(beeldtik);
                ks.spelenGewisseld(is);
                // Hoe lang er echt gekeken is, niet hoe lang de stroom draaide.
                if (is) {
                    // Watch time runs on elapsedRealtime from here until the next false, when
                    // sluitKijktijd reports the span.
                    speelVan = SystemClock.elapsedRealtime();
                } else {
                    sluitKijktijd();
                }
                // The stuck-frame tick only runs for continuous streams, with its history cleared
                // first.
                if (is && doorlopend) {
                    beeldwacht.reset();
                    hoofd.postDelayed(beeldtik, 1000L);
                }
            }
            @Override public void onPlayerError(PlaybackException fout) {
                // Behind the live window: jump to the default (live) position and prepare again
                // without counting an attempt, keeping the last frame and not counting the
                // rebuffering as a stall.
                if (doorlopend && fout.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    Log.i("player", "stroom: achter het venster, naar de voorkant");
                    naHerstart = true;
                    behoudBeeld(true);
                    speler.seekToDefaultPosition();
                    speler.prepare();
                    return;
                }
                // Order matters: the playlist fallback, then decoder recovery, and only what both
                // decline reaches the logged backoff path.
                if (valTerug(fout)) return;
                if (isDecoderfout(fout.errorCode) && decoderweg(fout)) return;
                Spelerlog.w("stroom: fout " + fout.getErrorCodeName(), fout);
                laatsteFout = fout.errorCode;
                // Zero when no HTTP status is in the cause chain.
                laatsteHttp = httpCode(fout);
                opnieuw();
            }
            @Override public void onTracksChanged(Tracks sporen) {
                // Builds one log line with every track's type, MIME type and support and selection
                // state.
                StringBuilder regel = new StringBuilder();
                for (Tracks.Group g : sporen.getGroups()) {
                    for (int i = 0; i < g.length; i++) {
                        Format f = g.getTrackFormat(i);
                        regel.append(regel.length() == 0 ? "" : ", ")
                                .append(soortnaam(g.getType()))
                                .append(' ').append(f.sampleMimeType)
                                .append(g.isTrackSupported(i) ? "" : " NIET-ONDERSTEUND")
                                .append(g.isTrackSelected(i) ? " GEKOZEN" : "");
                    }
                }
                Log.i("player", "stroom: sporen "
                        + (regel.length() == 0 ? "geen" : regel.toString()));
                // Geluidssporen die er wel zijn, maar geen die dit toestel kan spelen.
                boolean geluidKan = false;
                // The first unsupported audio MIME type is kept, and it is reported only if no
                // audio track is supported at all.
                String geluidMime = null;
                for (Tracks.Group g : sporen.getGroups()) {
                    if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
                    for (int i = 0; i < g.length; i++) {
                        if (g.isTrackSupported(i)) geluidKan = true;
                        else if (geluidMime == null) {
                            geluidMime = g.getTrackFormat(i).sampleMimeType;
                        }
                    }
                }
                if (!geluidKan && geluidMime != null) {
                    ks.geenGeluid(geluidMime);
                }
                // Wel geluid maar geen beeld.
                boolean beeldSpoor = false, geluidSpoor = false;
                // Only group types are checked, so a video group with no supported track still
                // counts as video.
                for (Tracks.Group g : sporen.getGroups()) {
                    if (g.getType() == C.TRACK_TYPE_VIDEO) beeldSpoor = true;
                    else if (g.getType() == C.TRACK_TYPE_AUDIO) geluidSpoor = true;
                }
                if (geluidSpoor && !beeldSpoor) ks.geenBeeld();
                ks.sporenGewisseld();
            }
            @Override public void onPlaybackStateChanged(int toestand) {
                if (toestand == Player.STATE_BUFFERING) {
                    // Rebuffering is counted only after the first READY of this selection and not
                    // after a seek or restart.
                    if (telAlsHapering(speeldeAl, naSprong, naHerstart)) {
                        haperingen++;
                        // Only the first stall of a run sets the start; sluitHapering on READY
                        // reports the whole duration.
                        if (haperVan == 0) haperVan = SystemClock.elapsedRealtime();
                        long s = (System.currentTimeMillis() - speeltSinds) / 1000;
                        Spelerlog.i("buffer: hapering " + haperingen + " na " + s + " s kijken, " + buffervulling());
                        // When hamertNu has started a restart, the watchdog and the bezig
                        // notification are skipped, because that path arms its own.
                        if (doorlopend && hamertNu()) return;
                    }
                    ks.bezig();
                    // The watchdog is re-armed at every buffering start, and stilSinds marks the
                    // stall start that wachtNog compares reads against.
                    hoofd.removeCallbacks(wachthond);
                    if (doorlopend) {
                        stilSinds = SystemClock.elapsedRealtime();
                        hoofd.postDelayed(wachthond, VASTHANG_MS);
                    }
                } else if (toestand == Player.STATE_READY) {
                    // A READY after giving up, reached through single attempts, is logged with the
                    // time since giving up and recorded as recovered.
                    if (opgegevenOp > 0 && terugkomTikken > 0) {
                        Spelerlog.i("herstel: bron terug na "
                                + ((SystemClock.elapsedRealtime() - opgegevenOp) / 1000)
                                + " s, " + terugkomTikken + " pogingen");
                        Kijkcijfers.TOESTEL.hersteld(soortNu);
                    }
                    // Clears the give-up state, so the next failure starts a fresh run of
                    // reconnects.
                    terugkomPoging = false;
                    opgegevenOp = 0;
                    terugkomTikken = 0;
                    sluitHapering();
                    sluitUitval();
                    naSprong = false;
                    naHerstart = false;
                    // Clears load-fault state, so a later stall does not earn watchdog time from
                    // an old fault.
                    laatsteLaadfout = 0;
                    laadfoutPoging = 0;
                    // From now on a reset may blank the view again.
                    behoudBeeld(false);
                    hoofd.removeCallbacks(herstel);
                    // First READY of this selection: the session start is fixed and the running
                    // session line is published.
                    if (!speeldeAl) {
                        speeldeAl = true;
                        speeltSinds = System.currentTimeMillis();
                        zetLopend();
                    }
                    // Set at the first READY after each zet, since zet resets it; opnieuwNaEinde
                    // measures play time from it.
                    if (speeltSindsMs == 0) speeltSindsMs = System.currentTimeMillis();
                    hoofd.removeCallbacks(wachthond);
                    hapertSinds = 0;
                    // With pogingen at 0, the next failure waits EERSTE_PAUZE_MS again.
                    pogingen = 0;
                    ks.speelt();
                } else if (toestand == Player.STATE_ENDED) {
                    // A finite video ended normally; the watchdog is cancelled and the Kijker is
                    // told.
                    if (!doorlopend) {
                        Log.i("player", "stroom: de video is afgelopen");
                        hoofd.removeCallbacks(wachthond);
                        ks.afgelopen();
                        return;
                    }
                    // Een doorlopende stroom die eindigt is afgekapt of weggevallen.
                    opnieuwNaEinde();
                }
            }
        });
    }

    /**
     * Assembles the data sources, extractors, track selector, load control and listeners for a new
     * ExoPlayer; it also sets tunneling and doorlopendeBron as side effects.
     */
    private ExoPlayer bouw(Context context) {
        // HTTP source with the meter as transfer listener, fixed timeouts and redirects allowed
        // between http and https.
        DefaultHttpDataSource.Factory httpBron = new DefaultHttpDataSource.Factory()
                .setTransferListener(meter)
                        .setUserAgent("TVplus/1.0")
                .setConnectTimeoutMs(VERBIND_MS)
                .setReadTimeoutMs(LEES_MS)
                .setAllowCrossProtocolRedirects(true);
        String buf = Buffer.stand(context);
        Log.i("player", "buffer: stand " + Buffer.logregel(buf));
        Log.i("player", "achterstand: " + Achterstand.logregel(achterstand));

        // The Mag answers read the volatile fields at call time, so a later selection changes the
        // behaviour of this already built source.
        doorlopendeBron = new Doorlopend.Fabriek(httpBron, new Doorlopend.Mag() {
            @Override public boolean hervatten() {
                return doorlopend && !playlist;
            }
            @Override public boolean klokHerstellen() {
                return doorlopend && !playlist && klokherstel;
            }
        }, meter, new Klokherstel.Melder() {
            // Converts ticks to seconds at 90 000 per second for the log line.
            @Override public void sprong(String toegang, long ticks, boolean gemarkeerd) {
                Log.i("player", String.format(Locale.ROOT,
                        "stroom: klok sprong %.1f s op %s%s, hersteld",
                        ticks / 90_000.0, toegang, gemarkeerd ? " (gemarkeerd)" : ""));
            }
        });

        DefaultTrackSelector kiezer = new DefaultTrackSelector(context);
        // When tunneling is on, the track selector asks for it; otherwise the log shows whether
        // the device supports it.
        tunneling = Tunneling.aan(context);
        if (tunneling) {
            kiezer.setParameters(
                    kiezer.buildUponParameters().setTunnelingEnabled(true));
            Log.i("player", "tunneling: AAN");
        } else {
            Log.i("player", "tunneling: uit, dit toestel "
                    + (Tunneling.kan() ? "kan het wel" : "KAN HET NIET"));
        }

        // Accepts non-IDR keyframes in transport streams, both for plain streams and for HLS
        // segments.
        DefaultExtractorsFactory uitpakkers = new DefaultExtractorsFactory()
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
        // The second argument exposes CEA-608 captions even when the playlist does not declare
        // them; aangenomen keeps those out of the track lists.
        DefaultHlsExtractorFactory ts = new DefaultHlsExtractorFactory(
                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true);
        HlsMediaSource.Factory hls = new HlsMediaSource.Factory(doorlopendeBron).setExtractorFactory(ts);
        // Both factories share doorlopendeBron, so plain streams and playlists go through the same
        // data source.
        Bronkeuze bronnen = new Bronkeuze(new DefaultMediaSourceFactory(doorlopendeBron, uitpakkers), hls);

        // WAKE_MODE_NETWORK keeps the device awake for network playback; the load control gets the
        // allocator so its usage can be reported.
        ExoPlayer.Builder b = new ExoPlayer.Builder(context, Decoderkeuze.fabriek(context, geluid))
                .setLoadControl(Buffer.regelaar(buf, buffermeter))
                .setTrackSelector(kiezer)
                .setPriority(C.PRIORITY_PLAYBACK)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .setMediaSourceFactory(bronnen.setLoadErrorHandlingPolicy(herkansbeleid));
        // Zonder leanback (telefoon, tablet) luistert de speler naar de audiofocus.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            // The true argument makes the player handle audio focus itself.
            b.setAudioAttributes(AudioAttributes.DEFAULT, true);
        }
        LivePlaybackSpeedControl regelaar =
                Achterstand.regelaar(this.achterstand);
        // Without a controller from Achterstand the builder's default live speed control is used.
        if (regelaar != null) {
            b.setLivePlaybackSpeedControl(regelaar);
        }
        ExoPlayer voorlopig = b.build();
        // Each rendered frame's presentation time feeds tempo, which beeldtempo uses when the
        // format gives no frame rate.
        voorlopig.setVideoFrameMetadataListener(
                (tijdUs, vrijgaveNs, formaat, mediaFormaat) -> tempo.beeld(tijdUs));

        voorlopig.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onLoadCompleted(EventTime eventTime, LoadEventInfo laadinfo, MediaLoadData loadData) {
                // Hoe snel elk mediasegment binnenkomt, afgezet tegen zijn duur.
                if (loadData.dataType != C.DATA_TYPE_MEDIA) return;
                // Only media segments count; manifests and other data types are skipped.
                segmentGeladen(laadinfo.loadDurationMs, loadData.mediaStartTimeMs, loadData.mediaEndTimeMs);
            }
            @Override public void onRenderedFirstFrame(EventTime eventTime, Object uitvoer, long renderMs) {
                // sindsSprong records only the first event after a seek.
                beeldNaSprong = sindsSprong(beeldNaSprong);
            }
            @Override public void onAudioPositionAdvancing(EventTime eventTime, long beginMs) {
                geluidNaSprong = sindsSprong(geluidNaSprong);
            }
            @Override public void onCues(EventTime eventTime, CueGroup tekst) {
                if (!tekst.cues.isEmpty()) {
                    tekstNaSprong = sindsSprong(tekstNaSprong);
                }
            }
            @Override public void onAudioSinkError(EventTime eventTime, Exception fout) {
                // Only discontinuity errors are counted, and only those from the current
                // selection, judged by startOp.
                if (!losgelaten && eventTime.realtimeMs >= startOp && fout instanceof AudioSink.UnexpectedDiscontinuityException) {
                    geluidsklokSprong((AudioSink.UnexpectedDiscontinuityException) fout);
                }
            }
            @Override public void onLoadError(EventTime eventTime, LoadEventInfo laadinfo, MediaLoadData laddata,
                                              IOException ladfout, boolean afgebroken) {
                if (losgelaten) return;
                // Stamped before the per-task count, so wachtNog sees the most recent failure even
                // for a new task.
                laatsteLaadfout = SystemClock.elapsedRealtime();
                // Per taak bijhouden, anders telden we het herstel van de vorige
                // soms als eerste poging.
                if (laadinfo.loadTaskId != laadfoutTaak) {
                    // A different task starts its own count, so one task's retries do not add to
                    // another's.
                    laadfoutTaak = laadinfo.loadTaskId;
                    laadfoutPoging = 0;
                }
                laadfoutPoging++;

                Log.w("player", "laden: fout " + laadfoutPoging
                        + " bij " + ladingsoort(laddata.dataType)
                        + ", " + foutsoort(ladfout)
                        + (afgebroken ? ", media3 herkanst later of niet"
                                   : ", media3 herkanst"));
            }
        });
        return voorlopig;
    }

    /** De HTTP-statuscode in de foutketen, of nul als er geen was. */
    static int httpCode(Throwable fout) {
        // Walks the whole cause chain and returns the status of the first invalid-response
        // exception; a null argument returns 0.
        for (Throwable t = fout; t != null; t = t.getCause()) {
            if (t instanceof HttpDataSource.InvalidResponseCodeException) {
                return ((HttpDataSource.InvalidResponseCodeException) t).responseCode;
            }
        }
        return 0;
    }

    /**
     * Gives "HTTP nnn" when a status is in the chain, otherwise the simple class name of the
     * deepest cause. For example, an IOException wrapping a SocketTimeoutException gives
     * "SocketTimeoutException".
     */
    static String foutsoort(Throwable fout) {
        int http = httpCode(fout);
        if (http != 0) return "HTTP " + http;
        Throwable t = fout;
        while (t != null && t.getCause() != null && t.getCause() != t) t = t.getCause();
        return t == null ? "onbekend" : t.getClass().getSimpleName();
    }

    /**
     * One log line with forward buffer, throughput, allocated buffer, live position and Java heap
     * use in MB.
     */
    private String buffervulling() {
        Runtime rt = Runtime.getRuntime();
        long java = rt.totalMemory() - rt.freeMemory();
        if (speler == null) {
            return "buffer onbekend, geheugen " + java / 1048576 + " van "
                    + rt.maxMemory() / 1048576 + " MB";
        }
        // Throughput keeps one decimal: 12 345 678 bit/s becomes 123 by integer division, then
        // 12.3 Mbit/s.
        return "buffer " + speler.getTotalBufferedDuration() / 1000 + " s vooruit"
                + ", " + (meter.bitsPerSeconde() / 100_000 / 10.0) + " Mbit/s"
                + ", " + buffermeter.getTotalBytesAllocated() / 1048576 + " MB buffer"
                + ", " + waarDeSpelerZit()
                + ", geheugen " + java / 1048576 + " van "
                + rt.maxMemory() / 1048576 + " MB";
    }

    /** Hoe ver achter live, hoe ver van de rand van het venster, en de segmentduur. */
    private String waarDeSpelerZit() {
        StringBuilder s = new StringBuilder("achter ");
        long achter = speler.getCurrentLiveOffset();
        // TIME_UNSET, which finite media gives, is printed as "-".
        if (achter == C.TIME_UNSET) s.append("-");
        else s.append(achter / 1000).append(" s");
        long rand = rand();
        s.append(", rand ").append(rand < 0 ? "-" : (rand / 1000) + " s");
        s.append(", segment ");
        Object manifest = speler.getCurrentManifest();
        if (manifest instanceof HlsManifest) {
            // Target duration in whole seconds, with three times that value shown as the norm;
            // stelStilteIn uses the same factor.
            long doelduur = ((HlsManifest) manifest).mediaPlaylist.targetDurationUs / 1000000;
            s.append(doelduur).append(" s (norm ").append(doelduur * 3).append(")");
        } else {
            s.append("-");
        }
        return s.toString();
    }

    // Niet voor VOD, want daar is isLive onwaar.
    private long rand() {
        // Returns -1 when there is no HLS manifest, no timeline, no known duration or no live
        // window.
        if (!(speler.getCurrentManifest() instanceof HlsManifest)) return -1;
        Timeline tijdlijn = speler.getCurrentTimeline();
        if (tijdlijn.isEmpty()) return -1;
        Timeline.Window venster = tijdlijn.getWindow(
                speler.getCurrentMediaItemIndex(), new Timeline.Window());
        long duur = venster.getDurationMs();
        if (duur == C.TIME_UNSET || !venster.isLive()) return -1;
        // Distance from the playback position to the window end, never negative.
        return Math.max(0, duur - speler.getCurrentPosition());
    }

    public String verslag() {
        // Seconds since the first READY, 0 before that.
        long s = speeltSinds == 0 ? 0
                : (System.currentTimeMillis() - speeltSinds) / 1000;
        return haperingen + " haperingen in " + s + " s, " + buffervulling();
    }

    /**
     * Logs the session summary and then closes and stores the figures through tel.
     */
    private void schrijfVerslag() {
        Log.i("player", "buffer: " + verslag());
        Log.i("player", "laden: " + laden());
        Log.i("player", "beelden: " + beelden());
        if (geluidsklokSprongen > 0) {
            Log.i("player", "geluidsklok: " + geluidsklokSprongen
                    + " sprongen op " + naamNu + ", grootste " + geluidsklokMaxMs + " ms");
        }
        tel();
    }

    /** De naam van de volgende zender, voor het log. */
    public void naamVoorHetLog(String naam) {
        // Null becomes "", which nieuweKeuze shows as "-".
        volgendeNaam = naam == null ? "" : naam;
    }

    private void geluidsklokSprong(AudioSink.UnexpectedDiscontinuityException fout) {
        // Actual minus expected presentation time in ms; positive means audio jumped ahead.
        long delta = (fout.actualPresentationTimeUs - fout.expectedPresentationTimeUs) / 1000;
        geluidsklokSprongen++;
        geluidsklokMaxMs = Math.max(geluidsklokMaxMs, Math.abs(delta));
        Kijkcijfers.TOESTEL.geluidsklok(soortNu);
        // Alleen de eerste, tiende, honderdste enzovoort loggen.
        if (machtVanTien(geluidsklokSprongen)) {
            // Thanks to machtVanTien only jumps 1, 10, 100 and so on are logged, so a flood of
            // jumps cannot fill the log.
            Log.i("player", "geluidsklok: sprong " + geluidsklokSprongen
                    + ", " + Math.abs(delta) + " ms " + (delta >= 0 ? "vooruit" : "terug")
                    + ", op " + naamNu);
        }
        // Republishes the running session line with the new jump count.
        zetLopend();
    }

    /**
     * Strips trailing zeros and checks that 1 remains: 100 gives 1 and true, 20 gives 2 and false,
     * 0 and negatives give false.
     */
    static boolean machtVanTien(int n) {
        if (n <= 0) return false;
        while (n % 10 == 0) n /= 10;
        return n == 1;
    }

    private void zetLopend() {
        // Nothing is published before the first READY, because speeltSinds is not set until then.
        if (!speeldeAl) return;
        Instant instant = Instant.ofEpochMilli(speeltSinds);
        // Start time is shown in the device's local time zone as hours and minutes.
        LocalTime tijd = instant.atZone(ZoneId.systemDefault()).toLocalTime();
        lopendGezet = String.format(Locale.ROOT,
                "stroom: sessie loopt op %s sinds %02d:%02d",
                        naamNu, tijd.getHour(), tijd.getMinute())
                + (geluidsklokSprongen > 0
                        ? ", geluidsklok " + geluidsklokSprongen + " sprongen"
                                + " (grootste " + geluidsklokMaxMs + " ms)"
                        : "");
        // lopendGezet keeps the exact string published last, because lopendWeg withdraws that same
        // string.
        Kijkcijfers.TOESTEL.lopend(lopendGezet);
    }

    private void lopendWeg() {
        // Does nothing when no line was published, so it can be called on every reset.
        if (lopendGezet != null) {
            Kijkcijfers.TOESTEL.lopendWeg(lopendGezet);
            lopendGezet = null;
        }
    }

    private String lopendGezet;

    /**
     * The three close methods report a span only when one is open and then zero its start, so
     * repeated calls report nothing twice.
     */
    private void sluitKijktijd() {
        if (speelVan > 0) {
            Kijkcijfers.TOESTEL.kijk(soortNu, SystemClock.elapsedRealtime() - speelVan);
            speelVan = 0;
        }
    }

    private void sluitHapering() {
        if (haperVan > 0) {
            Kijkcijfers.TOESTEL.hapering(soortNu, SystemClock.elapsedRealtime() - haperVan);
            haperVan = 0;
        }
    }

    private void sluitUitval() {
        if (uitvalVan > 0) {
            Kijkcijfers.TOESTEL.uitval(soortNu, SystemClock.elapsedRealtime() - uitvalVan);
            uitvalVan = 0;
        }
    }

    /**
     * Closes every open span, reports the decoder's rendered and dropped frame counts, and stores
     * the figures without forcing a save.
     */
    private void tel() {
        sluitKijktijd();
        sluitHapering();
        sluitUitval();
        DecoderCounters k = speler == null ? null : speler.getVideoDecoderCounters();
        if (k != null) {
            k.ensureUpdated();
            Kijkcijfers.TOESTEL.beelden(soortNu, k.renderedOutputBufferCount,
                    k.droppedBufferCount, tunneling);
        }
        Kijkcijfers.TOESTEL.bewaarAlsNodig(context, false);
        Spelerlog.TOESTEL.bewaarAlsNodig(false);
    }

    /**
     * Summarises HTTP response times and the segment load ratios kept in the ring buffer.
     */
    private String laden() {
        StringBuilder s = new StringBuilder()
                .append("antwoord max ").append(meter.antwoordMaxMs()).append(" ms (n ")
                .append(meter.antwoorden()).append(", zonder antwoord ")
                .append(meter.zonderAntwoord()).append("), stilte max ")
                .append(meter.stilteMaxMs()).append(" ms, segment ");
        // With more than 200 segments only the last 200 values are still in the buffer, and all of
        // them are used.
        int n = Math.min(segmenten, SEGMENTEN);
        if (n == 0) return s.append("-").toString();
        int[] kopie = Arrays.copyOf(segmentLaden, n);
        Arrays.sort(kopie);
        // For an even count, kopie[n / 2] is the upper of the two middle values; per mille divided
        // by 10 gives whole percent, so 456 prints as 45%.
        return s.append("mediaan ").append(kopie[n / 2] / 10)
                .append("% max ").append(segmentLadenMax / 10)
                .append("% (n ").append(segmenten).append(")").toString();
    }

    private String beelden() {
        DecoderCounters k = speler == null ? null : speler.getVideoDecoderCounters();
        if (k == null) return "-";
        k.ensureUpdated();
        return "getoond " + k.renderedOutputBufferCount
                + ", weggegooid " + k.droppedBufferCount
                + ", overgeslagen " + k.skippedOutputBufferCount
                + ", langste reeks " + k.maxConsecutiveDroppedBufferCount;
    }

    private static String soortnaam(int soort) {
        if (soort == C.TRACK_TYPE_VIDEO) return "beeld";
        if (soort == C.TRACK_TYPE_AUDIO) return "geluid";
        if (soort == C.TRACK_TYPE_TEXT) return "tekst";
        return "soort " + soort;
    }

    /** Laadtijd als promillage van de duur van het segment. */
    private void segmentGeladen(long gedaanMs, long vanMs, long totMs) {
        if (vanMs == C.TIME_UNSET || totMs == C.TIME_UNSET || totMs <= vanMs) return;
        // Capped at Integer.MAX_VALUE before the cast, so a tiny segment with a long load cannot
        // overflow.
        int promille = (int) Math.min(Integer.MAX_VALUE, gedaanMs * 1_000L / (totMs - vanMs));
        segmentLaden[segmenten % SEGMENTEN] = promille;
        segmenten++;
        segmentLadenMax = Math.max(segmentLadenMax, promille);
    }

    private String ladingsoort(int datatype) {
        // The wording follows the current mode: manifest, playlist segment, continuous stream or
        // video.
        if (datatype == C.DATA_TYPE_MANIFEST) return "de playlist";
        if (playlist) return "een segment";
        if (doorlopend) return "de stroom";
        return "de video";
    }

    /**
     * Display aspect ratio including pixel aspect; 1920 x 1080 with ratio 1 gives 1.78, and 0 when
     * released or the size is not known yet.
     */
    public float beeldmaat() {
        if (losgelaten || speler == null) return 0f;
        VideoSize vs = speler.getVideoSize();
        if (vs.width <= 0 || vs.height <= 0) return 0f;
        float px = vs.pixelWidthHeightRatio > 0f ? vs.pixelWidthHeightRatio : 1f;
        return vs.width * px / vs.height;
    }

    public ExoPlayer speler() {
        return speler;
    }

    public float beeldtempo() {
        if (speler == null) return 0f;
        Format f = speler.getVideoFormat();
        // The nominal rate from the format comes first, snapped to a known rate within the given
        // tolerance.
        if (f != null && f.frameRate > 0) {
            float nominaal = Beeldtempo.vastklikken(f.frameRate, Beeldtempo.GEWOON, 0.005f);
            if (nominaal > 0) return nominaal;
        }
        // Without tunneling, the rate is measured from frame timestamps.
        if (!tunneling) {
            return tempo.gemeten();
        }
        // In de tunnelmodus komen er geen beeldtijden binnen, dan tellen we.
        DecoderCounters k = speler.getVideoDecoderCounters();
        if (k == null) return 0f;
        k.ensureUpdated();
        // In tunneling mode the rate is counted from rendered buffers over elapsed time.
        return tempo.geteld(k.renderedOutputBufferCount,
                SystemClock.elapsedRealtime());
    }

    /** Als de app zelf de verversing van het scherm regelt, laat de speler het na. */
    public void verversingVanDeApp(boolean aan) {
        // When the app sets the display rate itself, the player must not try; otherwise it may
        // switch only when seamless.
        if (speler != null) {
            speler.setVideoChangeFrameRateStrategy(aan
                    ? C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
                    : C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS);
        }
    }

    public void koppel(PlayerView view) {
        // After release beeld stays null, so behoudBeeld does nothing on a view that may outlive
        // the player.
        beeld = speler == null ? null : view;
        view.setKeepContentOnPlayerReset(false);
        view.setPlayer(speler);
    }

    private void behoudBeeld(boolean aan) {
        // True keeps the last frame on screen while the player reloads, for restarts; false lets a
        // reset blank the view.
        if (beeld != null) beeld.setKeepContentOnPlayerReset(aan);
    }

    /**
     * Every call adds another listener. Outside a loop the action runs on every first frame,
     * including after restarts; in a loop it runs once until lusBeeldGemeld is cleared.
     */
    public void bijEersteBeeld(final Runnable wat) {
        if (speler == null) return;
        speler.addListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() {
                // In een lus komt het eerste beeld bij elke herhaling opnieuw.
                if (!lus || !lusBeeldGemeld) {
                    lusBeeldGemeld = true;
                    // The silence thresholds are set from the playlist before the action runs, so
                    // the action already sees them.
                    stelStilteIn();
                    wat.run();
                }
            }
        });
    }

    /** Het meetvenster en de stiltegrens naar de segmentduur van de playlist. */
    private void stelStilteIn() {
        // Only playlists change the meter; a plain stream keeps its defaults.
        if (speler == null || !playlist) return;
        Object manifest = speler.getCurrentManifest();
        if (!(manifest instanceof HlsManifest)) return;
        // A 6 s target duration gives a 6 000 ms window and an 18 000 ms silence limit.
        long ms = ((HlsManifest) manifest).mediaPlaylist.targetDurationUs / 1000;
        if (ms <= 0) return;
        meter.zetVenster(ms);
        meter.zetStilteNa(ms * 3);
    }

    public long doorvoer() {
        return meter.bitsPerSeconde();
    }

    public int vastgehoudenMb() {
        // Allocated bytes in whole MiB, rounded down.
        return (int) (buffermeter.getTotalBytesAllocated() / (1024 * 1024));
    }

    public int haperingen() {
        return haperingen;
    }

    public Format beeldformaat() {
        return speler == null ? null : speler.getVideoFormat();
    }

    public int laatsteFout() { return laatsteFout; }
    public int laatsteHttp() { return laatsteHttp; }

    public void zetGeenHerkansOp404(boolean geenOp404) {
        // Read by Herkansbeleid at every load error, so it applies to loads already running.
        herkansbeleid.geenOp404 = geenOp404;
    }

    public void zetOpgevenNa(long ms) {
        // Zero or negative restores the 60 s default.
        opgevenNaMs = ms <= 0 ? OPGEVEN_NA_MS : ms;
    }

    public void geluidVoor(String zender, double zaadje) {
        volgendeZender = zender == null ? "" : zender;
        volgendZaadje = zaadje;
    }

    public double geleerdeGeluidscorrectie() {
        return geluid.geleerd();
    }

    public double geluidscorrectieInBeeld() {
        // NaN signals that no correction is active right now.
        return geluid.werkt() ? geluid.geleerd() : Double.NaN;
    }

    Geluidsniveau geluidsniveau() {
        return geluid;
    }

    public boolean geluidLangs() {
        return geluid.langsDeSchakel();
    }

    public boolean geluidWerkt() {
        return geluid.werkt();
    }

    public void zetGeluidAan(boolean aan) {
        geluid.zetAan(aan);
    }

    public void zet(String adres) {
        // Live selections always start at the default position.
        beginVanafMs = 0;
        nieuweKeuze(adres, true);
    }

    public void zetVideo(String adres) {
        zetVideo(adres, 0);
    }

    public void zetVideo(String adres, long vanafMs) {
        // Negative start positions become 0, which zet treats as no start position.
        beginVanafMs = Math.max(0, vanafMs);
        nieuweKeuze(adres, false);
    }

    public boolean speeltDemo() {
        return Demobron.isDemo(context, adres);
    }

    public boolean speelt() {
        return speler != null && speler.getPlayWhenReady();
    }
    public void pauzeerOfSpeel() { zetSpelen(!speelt()); }
    public void zetSpelen(boolean aan) {
        // Only finite videos can be paused or resumed here; calls for a continuous stream are
        // ignored.
        if (speler != null && !doorlopend) speler.setPlayWhenReady(aan);
    }

    /** Alleen een video met een bekende duur is te spoelen, een doorlopende stroom niet. */
    public boolean spoelbaar() {
        // Requires a finite video whose duration is known and positive.
        return speler != null && !doorlopend
                && speler.getDuration() != C.TIME_UNSET && speler.getDuration() > 0;
    }
    public long positie() { return speler == null ? 0 : Math.max(0, speler.getCurrentPosition()); }
    public long duur() { return spoelbaar() ? speler.getDuration() : 0; }

    public void spoel(long ms) {
        if (!spoelbaar()) {
            return;
        }

        long duur = speler.getDuration();
        long van = speler.getCurrentPosition();
        // Nooit helemaal naar het einde.
        long naar = Math.max(0, Math.min(van + ms, duur - EINDMARGE_MS));
        // Set before the seek, so the buffering that follows is not counted as a stall.
        naSprong = true;
        speler.seekTo(naar);
        sprongBegint(van, naar);
    }

    private int sprongen;
    private long gesprongenOp;
    private boolean pauzeBijSprong;
    private final Runnable meldSprong = this::meldSprong;

    /** Meet na een sprong hoe lang beeld, geluid en ondertitel op zich laten wachten. */
    private void sprongBegint(long van, long naar) {
        // Live streams and seeks that do not move are not measured. A new seek within the report
        // delay restarts the measurement but keeps adding to the count.
        if (!doorlopend && van != naar) {
            sprongen++;
            pauzeBijSprong = !speler.getPlayWhenReady();
            gesprongenOp = SystemClock.elapsedRealtime();
            beeldNaSprong = -1;
            geluidNaSprong = -1;
            tekstNaSprong = -1;
            hoofd.removeCallbacks(meldSprong);
            // Any pending report is dropped first, so only the latest seek is reported.
            hoofd.postDelayed(meldSprong, SPRONG_MELDEN_NA_MS);
        }
    }

    private long sindsSprong(long vasthouden) {
        // Keeps a value already measured; with no seek pending, -1 stays -1.
        if (gesprongenOp == 0 || vasthouden >= 0) return vasthouden;
        return SystemClock.elapsedRealtime() - gesprongenOp;
    }

    private void meldSprong() {
        // Nothing is reported when the seek was already forgotten or the player is gone.
        if (gesprongenOp == 0 || losgelaten || speler == null) return;
        boolean tekst = false;
        // The subtitle time is reported only when a text group is selected, otherwise "uit".
        for (Tracks.Group g : speler.getCurrentTracks().getGroups()) {
            if (g.getType() == C.TRACK_TYPE_TEXT && g.isSelected()) tekst = true;
        }
        Log.i("player", "stroom: na spoelen (" + sprongen
                + (sprongen == 1 ? " sprong" : " sprongen")
                + pauzeStand(pauzeBijSprong, !speler.getPlayWhenReady())
                + ") beeld na " + duurNaSprong(beeldNaSprong)
                + ", geluid na " + duurNaSprong(geluidNaSprong)
                + ", ondertitel " + (tekst ? "na " + duurNaSprong(tekstNaSprong) : "uit"));
        vergeetSprong();
    }

    private void vergeetSprong() {
        // Cancels the pending report and clears the seek state, so late events after a stop or new
        // selection are not attributed to it.
        hoofd.removeCallbacks(meldSprong);
        gesprongenOp = 0;
        sprongen = 0;
    }

    static String pauzeStand(boolean bij, boolean nu) {
        // Paused at the seek and paused now; paused at the seek and playing now; playing at the
        // seek and paused now; playing both times gives "".
        if (bij && nu) return ", in pauze";
        if (bij) return ", in pauze gespoeld en daarna gespeeld";
        if (nu) return ", na de sprong gepauzeerd";
        return "";
    }

    static String duurNaSprong(long ms) {
        // -1 means the event did not arrive before the report.
        return ms < 0 ? "meer dan " + (SPRONG_MELDEN_NA_MS / 1000) + " s" : ms + " ms";
    }

    public void spoelNaar(long positieMs) {
        if (!spoelbaar()) return;
        long duur = speler.getDuration();
        long van = speler.getCurrentPosition();
        // Absolute target, clamped like spoel between 0 and the end margin.
        long naar = Math.max(0, Math.min(positieMs, duur - EINDMARGE_MS));
        naSprong = true;
        speler.seekTo(naar);
        sprongBegint(van, naar);
    }

    /** De speelbare sporen van deze soort, zonder de ingebedde CEA-ondertitels van een playlist. */
    public List<Spoor> sporen(int soort) {
        // Each entry keeps its group index and its index within that group, so kiesSpoor can build
        // an override; names are numbered by position in the list.
        List<Spoor> lijst = new ArrayList<>();
        if (speler == null) return lijst;
        List<Tracks.Group> groepen = speler.getCurrentTracks().getGroups();
        for (int gi = 0; gi < groepen.size(); gi++) {
            Tracks.Group g = groepen.get(gi);
            if (g.getType() != soort) continue;
            for (int i = 0; i < g.length; i++) {
                // Unsupported tracks and playlist CEA captions are left out.
                if (g.isTrackSupported(i) && !aangenomen(g.getTrackFormat(i))) {
                    lijst.add(new Spoor(spoornaam(g.getTrackFormat(i), lijst.size()), gi, i));
                }
            }
        }
        return lijst;
    }

    /** Het nummer van het gekozen spoor in {@link #sporen(int)}, of -1. */
    public int spoorNu(int soort) {
        // Skips exactly the tracks sporen skips, so the number returned matches an index in that
        // list.
        if (speler == null) return -1;
        int nummer = 0;
        List<Tracks.Group> groepen = speler.getCurrentTracks().getGroups();
        for (int gi = 0; gi < groepen.size(); gi++) {
            Tracks.Group g = groepen.get(gi);
            if (g.getType() != soort) continue;
            for (int i = 0; i < g.length; i++) {
                if (!g.isTrackSupported(i) || aangenomen(g.getTrackFormat(i))) continue;
                if (g.isTrackSelected(i)) return nummer;
                nummer++;
            }
        }
        return -1;
    }

    /** Kiest een spoor uit {@link #sporen(int)}; een negatieve keuze zet de soort uit. */
    public void kiesSpoor(int soort, int keuze) {
        if (speler == null) return;
        // Clears earlier overrides of this type; a negative choice disables the type, any other
        // choice enables it.
        TrackSelectionParameters.Builder b =
                speler.getTrackSelectionParameters().buildUpon()
                        .clearOverridesOfType(soort)
                        .setTrackTypeDisabled(soort, keuze < 0);
        if (keuze >= 0) {
            List<Spoor> alle = sporen(soort);
            // An index past the end leaves the type enabled with no override, so the selector
            // chooses by itself.
            if (keuze < alle.size()) {
                Spoor s = alle.get(keuze);
                // Groups are read again here; the stored indices refer to the tracks as they were
                // when sporen ran.
                Tracks.Group g = speler.getCurrentTracks().getGroups().get(s.groep);
                b.addOverride(new TrackSelectionOverride(g.getMediaTrackGroup(), s.inGroep));
            }
        }
        speler.setTrackSelectionParameters(b.build());
    }

    private boolean aangenomen(Format f) {
        // Only hides captions while a playlist plays; for other sources they stay selectable.
        return playlist && f.sampleMimeType != null
                && (CEA608.equals(f.sampleMimeType)
                || CEA708.equals(f.sampleMimeType));
    }

    private String spoornaam(Format f, int volgnummer) {
        // Without a usable language, the label is used, then the 1-based position in the list.
        if (f.language == null || f.language.isEmpty() || C.LANGUAGE_UNDETERMINED.equals(f.language)) {
            if (f.label != null && !f.label.isEmpty()) return f.label;
            return String.valueOf(volgnummer + 1);
        }
        Locale taal = Taal.getoond(context);
        String naam = new Locale(f.language).getDisplayLanguage(taal);
        // When the locale has no name for the code, it gives the code back, and the raw code is
        // returned.
        if (!naam.isEmpty() && !naam.equalsIgnoreCase(f.language)) {
            // The first letter is capitalised in the display locale; for example "en" shown in
            // English gives "English".
            return naam.substring(0, 1).toUpperCase(taal) + naam.substring(1);
        }
        return f.language;
    }

    public void pauzeer() {
        // Cancels the watchdog and any pending reconnect, so a paused stream is not reloaded while
        // it waits.
        hoofd.removeCallbacks(wachthond);
        hoofd.removeCallbacks(herstel);
        if (speler != null) speler.pause();
    }

    /**
     * Stops and empties the player but keeps it for the next selection; clearing adres makes
     * pending posts and restarts do nothing.
     */
    public void stopEnLeeg() {
        if (losgelaten || speler == null) return;
        vergeetSprong();
        // The session summary is written only if something played.
        if (speeldeAl) schrijfVerslag();
        hoofd.removeCallbacks(wachthond);
        hoofd.removeCallbacks(herstel);
        speeldeAl = false;
        speeltSinds = 0;
        lopendWeg();
        adres = "";
        terugvalAdres = "";
        behoudBeeld(false);
        speler.stop();
        speler.clearMediaItems();
        kijker.ondertitel(Collections.emptyList());
    }

    public void laatLos() {
        // Runs only once. Notifications and figures are closed before losgelaten is set, and the
        // saves pass true.
        if (losgelaten) return;
        if (speler.isPlaying()) kijker.spelenGewisseld(false);
        kijker.ondertitel(Collections.emptyList());
        if (speeldeAl) schrijfVerslag();
        lopendWeg();
        sluitKijktijd();
        sluitHapering();
        sluitUitval();
        Kijkcijfers.TOESTEL.bewaarAlsNodig(context, true);
        Spelerlog.TOESTEL.bewaarAlsNodig(true);
        losgelaten = true;
        hoofd.removeCallbacks(wachthond);
        hoofd.removeCallbacks(herstel);
        vergeetSprong();
        // The field is cleared before release, so callbacks during release see no player.
        ExoPlayer p = speler;
        speler = null;
        beeld = null;
        p.release();
    }

    public boolean isLosgelaten() {
        return losgelaten;
    }

    public boolean draagtIets() {
        return !losgelaten && speler != null && !adres.isEmpty();
    }

    private void nieuweKeuze(String adres, boolean doorlopend) {
        // A selection the licence check refuses leaves the current playback untouched.
        if (!Afspeelpoort.magBeginnen(context, adres)) {
            Log.i("player", "stroom: niet begonnen, de licentie laat het niet toe");
            return;
        }
        // The summary of the previous session is written before its state is reset.
        if (speeldeAl) schrijfVerslag();
        // Een demolus speelt als video, in herhaling.
        boolean demolus = doorlopend && Demobron.isLus(context, adres);
        if (demolus) doorlopend = false;
        sluitKijktijd();
        sluitHapering();
        sluitUitval();
        vergeetSprong();
        soortNu = doorlopend ? "live" : "film";
        startOp = SystemClock.elapsedRealtime();
        beeldGehad = false;
        terugkomPoging = false;
        opgegevenOp = 0;
        terugkomTikken = 0;
        Kijkcijfers.TOESTEL.start(soortNu);
        terugvalAdres = "";
        if (doorlopend) {
            // A continuous address may be rewritten into its playlist form, and a fallback address
            // is looked up for valTerug.
            String vorm = Adresvorm.stand(context, adres);
            String omgezet = Adresvorm.omgezet(adres, vorm);
            terugvalAdres = Adresvorm.terugvalVoor(context, adres);
            if (!omgezet.equals(adres)) {
                Log.i("player", "stroom: vorm " + vorm + ", playlist in plaats van stroom");
                adres = omgezet;
            }
        }
        // Both preferences are read again at each selection; only "uit" disables them.
        klokherstel = !"uit".equals(Voorkeur.tekst(context, "klokherstel", ""));
        bewaakBeeld = !"uit".equals(Voorkeur.tekst(context, "beeldwacht", ""));
        beeldwacht.reset();
        // Decided after any rewrite, so a rewritten playlist address counts as a playlist.
        playlist = doorlopend && Adresvorm.isPlaylist(adres);
        haperingen = 0;
        geluidsklokSprongen = 0;
        geluidsklokMaxMs = 0;
        naamNu = volgendeNaam.isEmpty() ? "-" : volgendeNaam;
        volgendeNaam = "";
        naSprong = false;
        naHerstart = false;
        vorigeKlemOp = 0;
        speeldeAl = false;
        speeltSinds = 0;
        lopendWeg();
        segmenten = 0;
        segmentLadenMax = 0;
        this.doorlopend = doorlopend;
        lus = demolus;
        lusBeeldGemeld = false;
        this.adres = adres;
        pogingen = 0;
        hapertSinds = 0;
        hamerSinds = 0;
        hamerTeller = 0;
        laatsteFout = 0;
        laatsteHttp = 0;
        decoderFoutSinds = 0;
        // Clears the fallback for this address first. If this player was built on the fallback and
        // it has now lapsed, the Kijker is asked to rebuild and nothing is loaded here.
        Decoderkeuze.vergeetUitwijking(adres);
        if (doorlopend && naUitwijking && !Decoderkeuze.uitgeweken()) {
            Log.i("player", "decoders: de uitwijking is vervallen, terug naar het toestel");
            kijker.bouwOpnieuwOp();
            return;
        }

        geluid.zetAan(Geluidgelijk.aan(context));
        // Finite videos get NaN instead of the one-shot value.
        geluid.volgende(doorlopend, volgendeZender, doorlopend ? volgendZaadje : Double.NaN);
        volgendeZender = "";
        volgendZaadje = Double.NaN;

        // Restarts the throughput meter, then performs a clean load.
        meter.begin();
        zet(adres, true, false);
    }

    /**
     * Zet het adres in de speler. Schoon is een nieuwe keuze, anders een
     * herstel op hetzelfde adres; behouden houdt het laatste beeld staan.
     */
    private void zet(String adres, boolean schoon, boolean behouden) {
        if (!schoon) {
            // Only restarts call houdVast; a clean load skips it.
            geluid.houdVast();
        }
        // Zeroed so the next READY sets a fresh start for the truncation check.
        speeltSindsMs = 0;
        hoofd.removeCallbacks(herstel);
        hoofd.removeCallbacks(wachthond);
        // A new load starts without a load fault, so the watchdog gives no grace from the previous
        // attempt.
        laatsteLaadfout = 0;

        if (schoon) {
            tempo.wis();
            kijker.bezig();
        }

        // A selection can arrive after laatLos; it is logged and dropped.
        if (speler == null) {
            Log.i("player", "stroom: adres kwam binnen nadat hij losgelaten was, overgeslagen");
            return;
        }

        // Een herstel van een video gaat verder waar hij was.
        if (!schoon) {
            beginVanafMs = herstelVanaf(doorlopend, beginVanafMs, speler.getCurrentPosition());
        }
        long begin_ms = beginVanafMs;

        // Live items get the configuration from Achterstand when it supplies one; otherwise a
        // plain item is built from the address.
        MediaItem.LiveConfiguration liveInstelling = doorlopend
                ? Achterstand.configuratie(achterstand) : null;
        MediaItem bestand = liveInstelling == null
                ? MediaItem.fromUri(adres)
                : new MediaItem.Builder().setUri(adres).setLiveConfiguration(liveInstelling).build();
        // Restarts mark the coming buffering as not a stall.
        naHerstart = !schoon;
        behoudBeeld(behouden);
        kijker.ondertitel(Collections.emptyList());
        // A start position is passed only when positive.
        if (begin_ms > 0) speler.setMediaItem(bestand, begin_ms);
        else speler.setMediaItem(bestand);
        // Only the demo loop repeats.
        speler.setRepeatMode(lus ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        speler.prepare();
        speler.play();
        // Each continuous load arms the watchdog from now.
        if (doorlopend) {
            hoofd.removeCallbacks(wachthond);
            stilSinds = SystemClock.elapsedRealtime();
            hoofd.postDelayed(wachthond, VASTHANG_MS);
        }
    }

    /**
     * Waar een herstel begint: een doorlopende stroom aan de voorkant, een video waar hij was, en
     * een video die nog nergens was waar hij zou beginnen.
     */
    static long herstelVanaf(boolean doorlopend, long beginVanafMs, long positieMs) {
        if (doorlopend) return 0;
        return positieMs > 0 ? positieMs : beginVanafMs;
    }

    /**
     * Een doorlopende stroom eindigde. Na een tijd spelen is dat een afkapping
     * en verbinden we meteen opnieuw, anders gaat het via de gewone weg.
     */
    private void opnieuwNaEinde() {
        // Both pending posts are cleared first, so only one reconnect path runs.
        hoofd.removeCallbacks(wachthond);
        hoofd.removeCallbacks(herstel);
        if (losgelaten || adres.isEmpty()) return;
        // When the source reports that the connection did not come back, the backoff path takes
        // over.
        if (doorlopendeBron != null && doorlopendeBron.gafOp()) {
            Log.w("player", "stroom: de verbinding kwam na het einde niet terug, met een pauze opnieuw");
            opnieuw();
            return;
        }
        long nu = System.currentTimeMillis();
        long gespeeld = nu - speeltSindsMs;
        // Example: READY 5 000 ms ago is a truncation, reloaded at once with the frame kept; 500
        // ms, or no READY since the load (speeltSindsMs 0), goes through opnieuw.
        if (speeltSindsMs != 0 && gespeeld >= AFKAPPEN_PAS_NA_MS) {
            afgekapt++;
            Log.i("player", "stroom: afgekapt na " + gespeeld + " ms, meteen opnieuw (" + afgekapt + ")");
            zet(adres, false, true);
            return;
        }
        Log.w("player", "stroom: de zender hield op na " + gespeeld + " ms, dat is geen afkapping");
        opnieuw();
    }

    private long speeltSindsMs;
    /**
     * Running count of truncations, shown only in the log.
     */
    private int afgekapt;

    /** Of dit een enkele poging van de terugkomklok is. */
    private boolean terugkomPoging;
    /** Wanneer het opnieuw verbinden het opgaf, nul als het speelt. */
    private long opgegevenOp;
    /**
     * Number of single attempts since giving up; reset on READY and at each new selection.
     */
    private int terugkomTikken;

    public void probeerOpnieuw() {
        // With true passed, the check only requires a live player and an address.
        if (!hernemtNaTerug(true, losgelaten, adres)) return;
        Log.i("player", "stroom: het netwerk is terug, opnieuw opzetten");
        // Resets the backoff before the restart, so a failure afterwards starts at the first
        // pause.
        pogingen = 0;
        hapertSinds = 0;
        zet(adres, false, false);
    }

    /**
     * Fallback playlist address for this session; emptied once used, on stop, and at each new
     * selection.
     */
    private String terugvalAdres = "";

    /** Eén poging van de terugkomklok; lukt die niet, dan geeft hij meteen op. */
    public void probeerEenKeer() {
        if (!hernemtNaTerug(true, losgelaten, adres)) return;
        // Marks the attempt, so opnieuw gives up on its first failure instead of starting a
        // backoff run.
        terugkomPoging = true;
        terugkomTikken++;
        pogingen = 0;
        hapertSinds = 0;
        zet(adres, false, false);
    }

    /** De pauze van de terugkomklok: verdubbelt per tik, tot een plafond. */
    static long terugkomPauze(int tikken) {
        // 1 gives 10 s, 2 gives 20 s, 3 gives 40 s, 4 gives 80 s, and 5 gives 160 s, capped to 120
        // s; the shift is capped at 10 so large tick counts cannot overflow.
        if (tikken <= 1) return 10_000L;
        long wacht = 10_000L << Math.min(tikken - 1, 10);
        return Math.min(wacht, TERUGKOM_PAUZE_MAX_MS);
    }

    static long terugkomPauze(int tikken, long sindsOpgegeven) {
        // From 30 minutes after giving up, every pause is 5 minutes whatever the tick count.
        if (sindsOpgegeven >= TERUGKOMEN_MS) return TERUGKOM_LANGZAAM_MS;
        return terugkomPauze(tikken);
    }

    public long opgegevenOp() {
        return opgegevenOp;
    }

    static boolean hernemtNaTerug(boolean terugkomPoging, boolean losgelaten, String adres) {
        // Null and empty addresses both count as nothing to resume.
        return terugkomPoging && !losgelaten && adres != null && !adres.isEmpty();
    }

    /** Opnieuw verbinden met een oplopende pauze, of opgeven als het te lang duurt. */
    private void opnieuw() {
        // Both posts are cleared so at most one reconnect is pending.
        hoofd.removeCallbacks(wachthond);
        hoofd.removeCallbacks(herstel);
        if (losgelaten || adres.isEmpty()) return;
        long nu = System.currentTimeMillis();
        // The first failure of a run fixes its start; later calls keep it until READY or giving
        // up.
        if (hapertSinds == 0) hapertSinds = nu;
        // With the default 60 s limit, attempts wait 1, 2, 4, 8 and then 15 s until 60 s have
        // passed since the first failure.
        if (terugkomPoging || moetOpgeven(hapertSinds, nu, opgevenNaMs)) {
            Log.i("player", "stroom: opgegeven na " + (nu - hapertSinds) + " ms, fout "
                    + laatsteFout + (terugkomPoging ? " (terugkomklok, tik "
                        + terugkomTikken + ")" : ""));
            hapertSinds = 0;
            behoudBeeld(false);
            sluitHapering();
            // A failed single attempt only reports; the original give-up time and outage keep
            // running.
            if (terugkomPoging) {
                terugkomPoging = false;
                kijker.opgegeven(laatsteFout);
                return;
            }
            // Only the first give-up is stamped, so single attempts measure from it.
            if (opgegevenOp == 0) opgegevenOp = SystemClock.elapsedRealtime();
            // After a frame has been shown, giving up counts as a break-off and opens an outage
            // span; otherwise it counts as a failed start.
            if (beeldGehad) {
                Kijkcijfers.TOESTEL.afgebroken(soortNu);
                if (uitvalVan == 0) uitvalVan = SystemClock.elapsedRealtime();
            } else {
                Kijkcijfers.TOESTEL.mislukt(soortNu);
            }
            kijker.opgegeven(laatsteFout);
            return;
        }
        // Pre-increment: the first attempt is number 1 and waits EERSTE_PAUZE_MS.
        long pauze = pauzeNa(++pogingen);
        Log.i("player", "stroom: poging " + pogingen + " over " + pauze + " ms");
        hoofd.postDelayed(herstel, pauze);
        kijker.hapert(pogingen, pauze);
    }

    /** Meteen opnieuw verbinden, zonder pauze en met het laatste beeld nog in beeld. */
    private void herstartStil() {
        // Skips the backoff entirely and does not touch pogingen or hapertSinds.
        hoofd.removeCallbacks(wachthond);
        hoofd.removeCallbacks(herstel);
        if (losgelaten || adres.isEmpty()) return;
        kijker.herstelt();
        zet(adres, false, true);
    }

    /**
     * Is de kale stroom onleesbaar voordat hij ooit speelde, dan de rest van
     * de sessie het terugvaladres als playlist.
     */
    private boolean valTerug(PlaybackException fout) {
        // Applies only to a live stream that is not already a playlist, has never reached READY
        // and has a fallback address.
        if (!doorlopend || playlist || speeldeAl || terugvalAdres.isEmpty()) return false;
        if (!Adresvorm.isVormfout(fout) || losgelaten) return false;
        Log.w("player", "stroom: de kale stroom is onleesbaar (" + fout.getErrorCodeName()
                + "), " + Adresvorm.host(adres) + " de rest van deze sessie als playlist");
        // Records the fallback, then switches this session to the playlist address with a clean
        // load.
        Adresvorm.valtTerug(adres);
        adres = terugvalAdres;
        terugvalAdres = "";
        playlist = true;
        zet(adres, true, false);
        return true;
    }

    /**
     * Een decoder die omviel. De eerste keer direct opnieuw; valt hij binnen
     * het venster opnieuw om, dan uitwijken naar de eigen decoder.
     */
    private boolean decoderweg(PlaybackException fout) {
        // Declines when the player is gone, so onPlayerError goes on to the generic path.
        if (speler == null || losgelaten) return false;
        long nu = System.currentTimeMillis();
        String welke = decoderverslag(fout);
        // Example: a failure at t is recovered in place; another at t + 12 s switches decoders;
        // one at t + 40 s counts as a first failure again.
        if (moetUitwijken(decoderFoutSinds, nu)) {
            long sinds = nu - decoderFoutSinds;
            // The time is updated even when no fallback exists, so the window always starts at the
            // latest failure.
            decoderFoutSinds = nu;
            // With no fallback available, false sends the error down the generic reconnect path.
            if (!Decoderkeuze.wijkUit(adres)) {
                Log.w("player", "stroom: decoder " + welke + " viel opnieuw om en er is geen uitwijk,"
                        + " verder op de gewone weg");
                return false;
            }
            Log.w("player", "stroom: decoder " + welke + " viel opnieuw om na " + sinds
                    + " ms, verder op de softwaredecoder (tunneling kan daar niet)");
            Spelerlog.i("herstel: uitgeweken naar de eigen decoder, fout " + fout.errorCode);
            Kijkcijfers.TOESTEL.uitgeweken(soortNu);
            kijker.herstelt();
            // The new decoder choice needs a new player, so the Kijker is asked to rebuild.
            kijker.bouwOpnieuwOp();
            return true;
        }
        decoderFoutSinds = nu;
        Log.w("player", "stroom: decoder " + welke
                + " viel om, direct opnieuw zonder wachten en zonder melding");
        kijker.herstelt();
        naHerstart = true;
        // Lets the first-frame callbacks fire again for a loop.
        lusBeeldGemeld = false;
        behoudBeeld(true);
        // prepare without a new media item retries the same item in place.
        speler.prepare();
        return true;
    }

    /** Naam en eigenschappen van de decoder die omviel, uit de foutketen. */
    private static String decoderverslag(PlaybackException fout) {
        // Collects codec name, hardware or software, instance limit, diagnostics and the codec
        // error from the whole cause chain into one line.
        StringBuilder deel = new StringBuilder();
        String naam = null;
        Throwable t = fout.getCause();
        while (t != null) {
            if (t instanceof MediaCodecDecoderException) {
                MediaCodecDecoderException m = (MediaCodecDecoderException) t;
                if (m.codecInfo != null) {
                    naam = m.codecInfo.name;
                    int tegelijk = m.codecInfo.getMaxSupportedInstances();
                    deel.append(m.codecInfo.hardwareAccelerated ? " hardware" : " software");
                    // -1 means the limit is unknown, and it is left out.
                    if (tegelijk != MediaCodecInfo.MAX_SUPPORTED_INSTANCES_UNKNOWN) deel.append(", hoogstens ").append(tegelijk).append(" tegelijk");
                }
                if (m.diagnosticInfo != null && !m.diagnosticInfo.isEmpty()) {
                    deel.append(", diagnose ").append(m.diagnosticInfo);
                }
            }
            if (t instanceof android.media.MediaCodec.CodecException) {
                android.media.MediaCodec.CodecException m = (android.media.MediaCodec.CodecException) t;
                // Only codes 1100 and 1101 get a description, as the labels in the code show.
                deel.append(", fout ").append(m.getErrorCode())
                        .append(m.getErrorCode() == 1100 ? " (geen plek meer)"
                                : m.getErrorCode() == 1101 ? " (afgepakt door een andere app)" : "")
                        .append(m.isRecoverable() ? ", herstelbaar" : ", NIET herstelbaar")
                        .append(m.isTransient() ? ", tijdelijk" : "");
            }
            t = t.getCause();
        }
        return (naam == null ? "onbekend" : naam)
                + (deel.length() == 0 ? "" : " (" + deel.toString().trim() + ")");
    }

    static boolean isDecoderfout(int code) {
        // These four error codes count as decoder failures and go to decoderweg.
        return code == PlaybackException.ERROR_CODE_DECODING_FAILED
                || code == PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED
                || code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || code == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED;
    }

    /**
     * Wall-clock time of the first READY of the session; 0 before it.
     */
    private long speeltSinds;
    private boolean speeldeAl;
    /**
     * Elapsed-realtime start of the open stall, watch and outage spans; 0 when closed.
     */
    private long haperVan;
    private long speelVan;
    private long uitvalVan;

    static boolean moetLosrukken(int teller, long eersteMs, long nu) {
        // A missing window start never triggers; 20 stalls within 30 s of the window start do.
        if (eersteMs <= 0) return false;
        return teller >= HAMER_GRENS && nu - eersteMs <= HAMER_VENSTER_MS;
    }

    static boolean moetOpgeven(long sinds, long nu, long grensMs) {
        // No failure run in progress means never give up.
        if (sinds <= 0) return false;
        return nu - sinds >= grensMs;
    }

    static boolean moetUitwijken(long sinds, long nu) {
        // No earlier decoder failure means no switch.
        if (sinds <= 0) return false;
        return nu - sinds <= DECODER_VENSTER_MS;
    }

    static boolean telAlsHapering(boolean speeldeAl, boolean naSprong, boolean naHerstart) {
        // Stalls count only after READY and not after a seek or restart.
        return speeldeAl && !naSprong && !naHerstart;
    }

    /** Kwam de klem binnen het venster terug, dan helpt stil herstarten niet. */
    static boolean klemOpDeGewoneWeg(long klemOp, long nu) {
        // Example: clamps at 0 and 25 000 ms take the normal path; at 0 and 40 000 ms the second
        // one is a silent restart.
        return klemOp > 0 && nu - klemOp <= HAMER_VENSTER_MS;
    }

    static boolean terugkomenGaatDoor(long sindsOpgegeven, int fout) {
        // Single attempts continue for up to three hours after giving up, except when the last
        // error code is 2004; a negative time stops them.
        return sindsOpgegeven >= 0 && sindsOpgegeven < TERUGKOMEN_GRENS_MS && fout != PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
    }

    /** Pauze voor de volgende poging: 1, 2, 4, 8 ... tot hoogstens 15 s. */
    static long pauzeNa(int poging) {
        // 1, 2, 4, 8, then 16 capped to 15 s; the shift is capped at 20 so large attempt numbers
        // cannot overflow.
        if (poging <= 1) return EERSTE_PAUZE_MS;
        return Math.min(EERSTE_PAUZE_MS << Math.min(poging - 1, 20), MAX_PAUZE_MS);
    }

    /** Telt de haperingen; te veel binnen het venster en de speler zit vast. */
    private boolean hamertNu() {
        long nu = System.currentTimeMillis();
        // A window older than HAMER_VENSTER_MS starts over at this stall.
        if (hamerSinds == 0 || nu - hamerSinds > HAMER_VENSTER_MS) {
            hamerSinds = nu;
            hamerTeller = 0;
        }
        int aantal = ++hamerTeller;
        // Returns false until the 20th stall within the window; then the counters are reset and a
        // restart starts.
        if (!moetLosrukken(aantal, hamerSinds, nu)) return false;
        Log.w("player", "stroom: " + aantal + " haperingen in " + (nu - hamerSinds)
                + " ms, vastgeklemd, opnieuw verbinden");
        Log.i("player", "klem: " + geladenPerSpoor());
        Kijkcijfers.TOESTEL.klem(soortNu);
        hamerSinds = 0;
        hamerTeller = 0;
        long vorige = vorigeKlemOp;
        vorigeKlemOp = nu;
        // A clamp soon after the previous one means silent restarts are not helping, so the
        // backoff path is used instead.
        if (klemOpDeGewoneWeg(vorige, nu)) {
            Log.w("player", "stroom: de klem kwam " + (nu - vorige)
                    + " ms na de vorige terug, de gewone weg");
            opnieuw();
            return true;
        }
        herstartStil();
        return true;
    }

    private String geladenPerSpoor() {
        // Positions come from the clock recovery; without it, or without a player, a fixed text is
        // returned.
        Klokherstel k = doorlopendeBron == null ? null : doorlopendeBron.herstel();
        if (k == null || speler == null) {
            return "geladen per spoor onbekend, de klok wordt niet gelezen";
        }
        long pos = speler.getCurrentPosition();
        // Indexes 1 and 2 are labelled video and audio here, and each is shown relative to the
        // playback position.
        return "geladen tot beeld " + voorbij(k.geladenTot(Klokherstel.BEELD), pos)
                + ", geluid " + voorbij(k.geladenTot(Klokherstel.GELUID), pos)
                + " voorbij de speelpositie";
    }

    private static String voorbij(long ts, long pos) {
        // Negative inputs print "-"; otherwise a signed value with one decimal, so 12 300 against
        // 10 000 gives "+2.3 s".
        if (ts < 0 || pos < 0) return "-";
        return String.format(Locale.ROOT, "%+.1f s", (ts - pos) / 1000.0);
    }

    /**
     * A selectable track: its display name plus group and in-group indices into the current
     * Tracks, valid only while those tracks are unchanged.
     */
    public static final class Spoor {
        public final String naam;
        final int groep;
        final int inGroep;

        Spoor(String naam, int groep, int inGroep) {
            this.naam = naam;
            this.groep = groep;
            this.inGroep = inGroep;
        }
    }

    /** Herkanst zoals media3, behalve op een 404 als dat uitgezet is. */
    static final class Herkansbeleid extends DefaultLoadErrorHandlingPolicy {
        volatile boolean geenOp404 = false;

        @Override public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo info) {
            if (geenOp404 && httpCode(info.exception) == 404) {
                return C.TIME_UNSET;
            }
            return super.getRetryDelayMsFor(info);
        }
    }

    /** Playlists naar de HLS-fabriek, al het andere naar de gewone. */
    static final class Bronkeuze implements MediaSource.Factory
    {
        private final MediaSource.Factory gewoon;
        private final MediaSource.Factory playlists;

        Bronkeuze(MediaSource.Factory gewoon, MediaSource.Factory playlists) {
            this.gewoon = gewoon;
            this.playlists = playlists;
        }

        @Override public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drm) {
            gewoon.setDrmSessionManagerProvider(drm);
            playlists.setDrmSessionManagerProvider(drm);
            return this;
        }

        @Override public MediaSource.Factory setLoadErrorHandlingPolicy(
                LoadErrorHandlingPolicy beleid) {
            gewoon.setLoadErrorHandlingPolicy(beleid);
            playlists.setLoadErrorHandlingPolicy(beleid);
            return this;
        }

        @Override public int[] getSupportedTypes() {
            // Supported types come from the default factory only.
            return gewoon.getSupportedTypes();
        }

        @Override public MediaSource createMediaSource(MediaItem item) {
            return (isPlaylist(item) ? playlists : gewoon).createMediaSource(item);
        }

        static boolean isPlaylist(MediaItem item) {
            // Items without a local configuration are never treated as playlists; otherwise the
            // decision uses the URI and MIME type as media3 infers them.
            if (item.localConfiguration == null) return false;
            return Util.inferContentTypeForUriAndMimeType(item.localConfiguration.uri,
                    item.localConfiguration.mimeType) == C.CONTENT_TYPE_HLS;
        }
    }
}
