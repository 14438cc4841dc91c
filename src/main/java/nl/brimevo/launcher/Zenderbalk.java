package nl.brimevo.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.Format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Beheert de zenderbalk in beeld: zender, klok, gids of videostand en
 * techniek. Na een opgegeven aantal seconden verbergt de balk zichzelf.
 */
public class Zenderbalk {

    /** Bron van de geluidsstand die de balk als merkje toont. */
    public interface Geluidsbron {

        boolean werkt();

        boolean langs();

        /** De correctie, of NaN zolang die niet bekend is. */
        double correctie();
    }

    /** Stand van het afspelen op dit moment. */
    public interface Stand {

        /** Speelt het nu, of staat het op pauze? */
        boolean speelt();

        /** Tijdspunt van het afspelen, in milliseconden. */
        long positie();

        /** Duur in milliseconden; 0 of minder als die onbekend is. */
        long duur();
    }

    /** Waar het slepen over de voortgang heen spoelt. */
    public interface Sleepkant {

        /** Spoelt naar deze positie, in milliseconden. */
        void spoelNaar(long positieMs);
    }

    /** Wat er als video speelt, in plaats van een uitzending uit de gids. */
    public static final class Video {

        final long positieMs;
        final long duurMs;
        final boolean speelt;
        final boolean aflevering;
        final boolean programma;

        /**
         * Without an explicit value, programma is false.
         */
        public Video(long positieMs, long duurMs, boolean speelt, boolean aflevering) {
            this(positieMs, duurMs, speelt, aflevering, false);
        }

        public Video(long positieMs, long duurMs, boolean speelt, boolean aflevering,
                boolean programma) {
            this.positieMs = positieMs;
            this.duurMs = duurMs;
            this.speelt = speelt;
            this.aflevering = aflevering;
            this.programma = programma;
        }
    }

    private final View wortel;
    private final Context context;
    private final SimpleDateFormat klokvorm;

    private final TextView groep;
    private final TextView klok;
    private final TextView naam;
    private final TextView kwaliteit;
    private final ImageView geluidMerk;
    private Geluidsbron geluid;
    private boolean geluidInBeeld;
    private final ImageView logo;
    private final TextView initialen;

    private final View gidsdeel;
    private final TextView nuLabel;
    private final CharSequence nuLabelTekst;
    private final TextView nu;
    private final TextView nuTijd;
    private final TextView straks;
    private final View straksLabel;
    private final TextView straksTijd;
    private final Voortgang voortgang;

    private final TextView techniek;

    private final View keuzehint;
    private final TextView hintOmhoog;
    private final TextView hintOmlaag;
    private final boolean metHints;
    private int onderwerp;

    /**
     * Hiding and ticking run on the main thread, where the views may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable verbergen = new Runnable() {

        @Override
        public void run() {
            wortel.setVisibility(View.GONE);
            // Hiding also stops the tick, so the clock and progress do not update while the bar is
            // out of view; only toon starts it again.
            handler.removeCallbacks(tik);
        }
    };
    private final Runnable tik = new Runnable() {

        @Override
        public void run() {
            long nu = System.currentTimeMillis();
            klok.setText(klokvorm.format(new Date(nu)));
            if (loopt != null) voortgang.zet(deelVan(loopt, nu));
            if (video != null && stand != null && !sleeptNu) {
                // Stand has no episode or programme flag, so the new Video takes those over from
                // the previous one. Only position, duration and playing come fresh from stand.
                video = new Video(stand.positie(), stand.duur(), stand.speelt(),
                        video.aflevering, video.programma);
                vulVideo(video);
            }
            vulGeluid();
            // Waits until the next whole second, so the clock turns over on the second. For
            // example, at a time ending in 250 ms the next tick comes 750 ms later.
            handler.postDelayed(this, 1000L - nu % 1000L);
        }
    };

    private Sleepkant sleepkant;
    private Video video;
    private Stand stand;
    /** True zolang de voortgang gesleept wordt. */
    private boolean sleeptNu;
    private Gids.Uitzending loopt;
    private boolean vasthouden;
    /** Seconden tot het verbergen, om dat na slepen of loslaten te hervatten. */
    private int laatsteSeconden = 0;
    /** True tijdens toonBladeren. */
    private boolean bladert;

    public Zenderbalk(View wortel) {
        this.wortel = wortel;
        context = wortel.getContext();
        klokvorm = new SimpleDateFormat("HH:mm", Taal.getoond(context));

        groep = wortel.findViewById(R.id.balk_groep);
        klok = wortel.findViewById(R.id.balk_klok);
        naam = wortel.findViewById(R.id.balk_naam);
        kwaliteit = wortel.findViewById(R.id.balk_kwaliteit);
        geluidMerk = wortel.findViewById(R.id.balk_geluid);
        logo = wortel.findViewById(R.id.balk_logo);
        initialen = wortel.findViewById(R.id.balk_initialen);

        gidsdeel = wortel.findViewById(R.id.balk_gids);
        nuLabel = wortel.findViewById(R.id.balk_nu_label);
        nuLabelTekst = nuLabel.getText();
        nu = wortel.findViewById(R.id.balk_nu);
        nuTijd = wortel.findViewById(R.id.balk_nu_tijd);
        straks = wortel.findViewById(R.id.balk_straks);
        straksLabel = wortel.findViewById(R.id.balk_straks_label);
        straksTijd = wortel.findViewById(R.id.balk_straks_tijd);
        voortgang = wortel.findViewById(R.id.balk_voortgang);

        techniek = wortel.findViewById(R.id.balk_techniek);

        keuzehint = wortel.findViewById(R.id.balk_keuzehint);
        hintOmhoog = wortel.findViewById(R.id.balk_hint_omhoog);
        hintOmlaag = wortel.findViewById(R.id.balk_hint_omlaag);
        metHints = context.getResources().getBoolean(R.bool.balk_keuzehint);
        if (metHints) {
            Toetsen.zet(hintOmhoog, R.string.balk_hint_omhoog);
            // Sets the default downward hint right away, before any toon.
            zetOnderwerp(null);
        }
    }

    /** Koppelt de bron waar het geluid vandaan komt. */
    public void zetGeluid(Geluidsbron geluid) {
        this.geluid = geluid;
    }

    /** Toont de balk voor deze zender. Laat {@code seconden} hem na die tijd weer verbergen. */
    public void toon(Zender zender, String zenderNaam, Profiel profiel, Gids.Uitzending nu,
            Gids.Uitzending straks, Format format, long doorvoer, boolean techniekTonen,
            int seconden) {
        toon(zender, zenderNaam, profiel, nu, straks, format, doorvoer, techniekTonen, seconden, null,
                null);
    }

    /** Toont de balk voor {@code zender} tijdens het bladeren langs zenders. */
    public void toonBladeren(Zender zender, String zenderNaam, Profiel profiel, Gids.Uitzending nu,
            Gids.Uitzending straks, int seconden) {
        bladert = true;
        try {
            // The finally always resets bladert, even if toon throws, so later calls do not keep
            // showing the browse texts.
            toon(zender, zenderNaam, profiel, nu, straks, null, 0L, false, seconden);
        } finally {
            bladert = false;
        }
    }

    /**
     * Toont de balk; met een video staat de speelstand in het gidsdeel in
     * plaats van de uitzendingen.
     */
    public void toon(Zender zender, String zenderNaam, Profiel profiel, Gids.Uitzending nu,
            Gids.Uitzending straks, Format format, long doorvoer, boolean techniekTonen,
            int seconden, Video video, Stand stand) {
        this.video = video;
        this.stand = stand;
        sleeptNu = false;
        long nuMs = System.currentTimeMillis();

        groep.setText(zender.groep);
        klok.setText(klokvorm.format(new Date(nuMs)));

        // Het beeldmerk uit het formaat gaat voor de kwaliteit uit de naam.
        String basis = Zenders.zonderKwaliteit(zenderNaam, profiel);
        String label = Beeldmerk.van(context, format);
        // Without a badge from the format, the quality from the channel name is used.
        if (label.isEmpty()) label = Zenders.kwaliteit(zenderNaam, profiel);
        naam.setText(basis);
        // While browsing, the quality field shows the choose text instead.
        if (bladert) {
            kwaliteit.setText(R.string.balk_kiezen);
            kwaliteit.setVisibility(View.VISIBLE);
        } else {
            kwaliteit.setText(label);
            kwaliteit.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // The sound badge only shows for a normal channel view, not while browsing or playing a
        // video. The tick respects this through vulGeluid.
        geluidInBeeld = !bladert && video == null;
        vulGeluid();
        initialen.setText(Zender.initialen(zender.naam, profiel));
        Logos.toonZender(logo, initialen, zender.logo,
                Logos.terugval(context, Zenders.logosleutel(zender.naam, profiel)),
                context.getResources().getDimensionPixelSize(R.dimen.speler_balk_logo));

        // Stays null with a video, so the tick never overwrites the video progress with a
        // broadcast fraction.
        loopt = (video == null) ? nu : null;
        if (video == null) vulGids(zender, nu, straks, nuMs);
        else vulVideo(video);
        vulTechniek(format, doorvoer, techniekTonen);
        zetOnderwerp(video);
        zetKeuzehint();

        wortel.setVisibility(View.VISIBLE);
        handler.removeCallbacks(verbergen);
        // Stored even while held or when zero or less, so laatLos and the end of a drag can
        // restart the same delay. Zero or less keeps the bar in view until weg.
        laatsteSeconden = seconden;
        // While held, no hide is scheduled; laatLos schedules it later.
        if (seconden > 0 && !vasthouden) {
            handler.postDelayed(verbergen, seconden * 1000L);
        }
        handler.removeCallbacks(tik);
        // Aligned to the whole second in the same way as the tick itself. Removing the tick just
        // before keeps repeated calls from running several tick loops side by side.
        handler.postDelayed(tik, 1000L - nuMs % 1000L);
    }

    /** Toont het geluidsmerkje als de geluidsbron een bekende correctie heeft. */
    private void vulGeluid() {
        Geluidsbron geluid = this.geluid;
        // The badge stays hidden without a source, outside a normal view, or while the correction
        // is still NaN.
        if (geluid == null || !geluidInBeeld || !geluid.werkt()
                || geluid.langs() || Double.isNaN(geluid.correctie())) {
            geluidMerk.setVisibility(View.GONE);
            return;
        }
        boolean bijgesteld = Luidheid.merkbaar(geluid.correctie());
        geluidMerk.setImageResource(bijgesteld
                ? R.drawable.actie_volume_gelijk : R.drawable.actie_volume_neutraal);
        // Resource 0 removes the background, so only an adjusted volume gets the badge frame.
        geluidMerk.setBackgroundResource(bijgesteld ? R.drawable.speler_merkje : 0);
        geluidMerk.setContentDescription(context.getString(bijgesteld
                ? R.string.balk_volume_bijgesteld : R.string.balk_volume_neutraal));
        geluidMerk.setVisibility(View.VISIBLE);
    }

    /** Koppelt de bestemming van het slepen. */
    public void sleepNaar(Sleepkant sleepkant) {
        this.sleepkant = sleepkant;
    }

    /** True als de balk nu zichtbaar is. */
    public boolean inBeeld() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    /** True als het schermpunt binnen de balk valt. */
    public boolean raakt(float x, float y) {
        // A hidden bar is never hit. The edges count as inside, in screen coordinates.
        if (!inBeeld()) return false;
        int[] plek = new int[2];
        wortel.getLocationOnScreen(plek);
        return x >= plek[0] && x <= plek[0] + wortel.getWidth()
                && y >= plek[1] && y <= plek[1] + wortel.getHeight();
    }

    /** Verbergt de balk meteen. */
    public void weg() {
        handler.removeCallbacks(verbergen);
        handler.removeCallbacks(tik);
        wortel.setVisibility(View.GONE);
        // Clears holding, so the next toon starts its hide timer again.
        vasthouden = false;
    }

    /** Houdt de balk in beeld tot {@link #laatLos()}. */
    public void houdVast() {
        vasthouden = true;
        handler.removeCallbacks(verbergen);
        zetKeuzehint();
    }

    /** Laat de balk weer na zijn eigen tijd verdwijnen. */
    public void laatLos() {
        if (!vasthouden) return;
        vasthouden = false;
        zetKeuzehint();
        // Once the bar is hidden, releasing does not schedule a hide; the next toon does that.
        if (!staatAan()) return;
        if (laatsteSeconden > 0) {
            handler.removeCallbacks(verbergen);
            handler.postDelayed(verbergen, laatsteSeconden * 1000L);
        }
    }

    private void zetOnderwerp(Video video) {
        if (!metHints) return;
        // De hint voor omlaag volgt wat er speelt.
        int nieuw = video == null ? R.string.balk_hint_omlaag
                : video.aflevering ? R.string.balk_hint_omlaag_aflevering
                : video.programma ? R.string.balk_hint_omlaag_programma
                : R.string.balk_hint_omlaag_film;
        // Sets the text only when the resource changes. onderwerp starts at 0, which is never a
        // resource id, so the first call always sets it.
        if (nieuw != onderwerp) {
            onderwerp = nieuw;
            Toetsen.zet(hintOmlaag, nieuw);
        }
    }

    /** Toont de keuzehint, behalve tijdens het bladeren of vasthouden. */
    private void zetKeuzehint() {
        if (!metHints) return;
        // INVISIBLE keeps the hint's space in the layout, so the bar does not change height.
        keuzehint.setVisibility(bladert || vasthouden ? View.INVISIBLE : View.VISIBLE);
    }

    /** Laat de hintpijl in de gekozen richting heen en terug bewegen. */
    public void beweeg(boolean omhoog) {
        // No movement when hints are off, or when the hint is hidden while browsing or held.
        if (!metHints || keuzehint.getVisibility() != View.VISIBLE) return;
        TextView pijl = omhoog ? hintOmhoog : hintOmlaag;
        float stap = context.getResources().getDimension(R.dimen.speler_balk_pijl_stap);
        // The way out and the way back each take half of the configured time, with integer
        // division.
        long helft = context.getResources().getInteger(R.integer.balk_pijl_beweegt) / 2;
        // Stops a running movement and returns the arrow to rest, so quick repeated presses each
        // start from the same place.
        pijl.animate().cancel();
        pijl.setTranslationY(0f);
        pijl.animate()
                .translationY(omhoog ? -stap : stap)
                .setDuration(helft)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        pijl.animate().translationY(0f).setDuration(helft);
                    }
                });
    }

    /** True als de balk momenteel in beeld is. */
    public boolean staatAan() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    /**
     * Vult het gidsdeel met de speelstand van een video: met een bekende duur
     * een voortgangsbalk, die te slepen is als er een sleepkant is; anders
     * alleen de positie.
     */
    private void vulVideo(Video video) {
        nuLabel.setText(video.speelt ? R.string.balk_speelt : R.string.balk_pauze);
        nu.setText("");
        // Progress only appears with a known duration, for example 30000 of 120000 ms gives 0.25.
        // Without one there is no dragging either.
        if (video.duurMs > 0) {
            nuTijd.setText(context.getString(R.string.balk_tijdvak,
                    duurvorm(video.positieMs), duurvorm(video.duurMs)));
            ruimteAls(true, voortgang);
            voortgang.zet((float) video.positieMs / video.duurMs);
            zetSlepen(video.duurMs);
        } else {
            nuTijd.setText(duurvorm(video.positieMs));
            ruimteAls(false, voortgang);
            voortgang.teSlepen(null);
        }
        straksLabel.setVisibility(View.INVISIBLE);
        straksTijd.setText("");
        Toetsen.zet(straks, R.string.balk_video_hint, 10);
        straks.setVisibility(View.VISIBLE);
    }

    /** Koppelt de voortgang aan de sleepkant: slepen toont de tijd, loslaten spoelt. */
    private void zetSlepen(long duurMs) {
        if (sleepkant == null) {
            voortgang.teSlepen(null);
            return;
        }
        voortgang.teSlepen(new Voortgang.Sleep() {

            @Override
            public void sleept(float deel) {
                // Tijdens het slepen mag de balk niet verdwijnen.
                sleeptNu = true;
                handler.removeCallbacks(verbergen);
                nuTijd.setText(context.getString(R.string.balk_tijdvak,
                        duurvorm((long) (deel * duurMs)), duurvorm(duurMs)));
            }

            @Override
            public void losgelaten(float deel) {
                // The fraction scales to a position, for example 0.5 of 600000 ms seeks to 300000
                // ms.
                sleeptNu = false;
                sleepkant.spoelNaar((long) (deel * duurMs));
                // Na het spoelen verdwijnt de balk weer na zijn eigen tijd.
                if (laatsteSeconden > 0 && !vasthouden) {
                    handler.postDelayed(verbergen, laatsteSeconden * 1000L);
                }
            }
        });
    }

    static String duurvorm(long ms) {
        return duurvorm(ms, false);
    }

    /** Een duur als m:ss, of als u:mm:ss zodra er uren zijn of {@code altijdMetUren}. */
    static String duurvorm(long ms, boolean altijdMetUren) {
        // A negative time counts as 0. For example 65000 ms gives 1:05 and 3725000 ms gives
        // 1:02:05. Locale.ROOT keeps the digits the same in every language.
        long seconden = Math.max(0, ms) / 1000;
        long uren = seconden / 3600;
        long minuten = seconden % 3600 / 60;
        long seconde = seconden % 60;
        if (uren > 0 || altijdMetUren) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", uren, minuten, seconde);
        }
        return String.format(Locale.ROOT, "%d:%02d", minuten, seconde);
    }

    private void vulGids(Zender zender, Gids.Uitzending nu, Gids.Uitzending straks, long nuMs) {
        // Alleen live-zenders hebben een gids.
        boolean tv = "live".equals(zender.soort);
        nuLabel.setText(nuLabelTekst);
        voortgang.teSlepen(null);
        if (!tv) {
            this.nu.setText("");
            nuTijd.setText(R.string.speler_balk_leeg);
            ruimteAls(false, voortgang);
            // For non-live channels the upcoming rows keep their space but are not shown.
            ruimteAls(false, this.straks, straksTijd, straksLabel);
            return;
        }

        // Demokanalen zonder gids krijgen een eigen vermelding.
        String demo = nu == null ? Demobron.vermelding(context, zender.adres) : "";
        if (!demo.isEmpty()) {
            this.nu.setText(demo);
            nuTijd.setText(R.string.speler_balk_leeg);
            ruimteAls(false, voortgang);
        } else if (nu == null) {
            this.nu.setText(R.string.speler_balk_geen_gids);
            nuTijd.setText(R.string.speler_balk_leeg);
            ruimteAls(false, voortgang);
        } else {
            this.nu.setText(nu.titel);
            nuTijd.setText(tijdvak(nu));
            ruimteAls(true, voortgang);
            voortgang.zet(deelVan(nu, nuMs));
        }

        ruimteAls(straks != null, this.straks, straksTijd, straksLabel);
        if (straks != null) {
            this.straks.setText(straks.titel);
            straksTijd.setText(tijdvak(straks));
        }
    }

    /** Toont de regels, of houdt hun plaats vrij zonder ze te tonen. */
    private static void ruimteAls(boolean ja, View... regels) {
        for (View regel : regels) {
            regel.setVisibility(ja ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Hoever de uitzending op tijdstip {@code nu} verstreken is. */
    static float deelVan(Gids.Uitzending uitzending, long nu) {
        // A length of zero or less gives 0 instead of dividing by zero. The result is not clamped:
        // start 1000, stop 5000 and nu 2000 give 0.25; before the start it is negative, after the
        // stop it is above 1.
        long lengte = uitzending.stop - uitzending.start;
        if (lengte <= 0) return 0f;
        return (float) (nu - uitzending.start) / lengte;
    }

    private String tijdvak(Gids.Uitzending uitzending) {
        return context.getString(R.string.speler_balk_tijdvak,
                klokvorm.format(new Date(uitzending.start)),
                klokvorm.format(new Date(uitzending.stop)));
    }

    private void vulTechniek(Format f, long doorvoer, boolean techniekTonen) {
        // Tijdens het bladeren staat hier de bladerhint.
        if (bladert) {
            Toetsen.zet(techniek, R.string.balk_blader_hint);
            techniek.setVisibility(View.VISIBLE);
            return;
        }
        if (!techniekTonen) {
            techniek.setVisibility(View.GONE);
            return;
        }

        StringBuilder delen = new StringBuilder();
        // Media3 marks unknown sizes and frame rates with negative values, so only positive values
        // are shown.
        if (f != null && f.width > 0 && f.height > 0) {
            voegToe(delen, context.getString(R.string.speler_balk_formaat, f.width, f.height));
        }
        if (f != null && f.frameRate > 0) {
            voegToe(delen, context.getString(R.string.speler_balk_beelden,
                    getal(Taal.getoond(context), f.frameRate)));
        }
        if (f != null && f.codecs != null && !codecnaam(f.codecs).isEmpty()) {
            voegToe(delen, codecnaam(f.codecs));
        }
        if (doorvoer > 0) {
            voegToe(delen, context.getString(R.string.speler_balk_doorvoer,
                    getal(Taal.getoond(context), doorvoer / 1_000_000f)));
        }

        techniek.setText(delen.toString());
        // An empty row stays INVISIBLE and keeps its place; only with techniekTonen off does it
        // leave the layout.
        techniek.setVisibility(delen.length() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void voegToe(StringBuilder delen, String deel) {
        // The separator only goes between parts, never in front of the first one.
        if (delen.length() > 0) delen.append(context.getString(R.string.speler_balk_scheiding));
        delen.append(deel);
    }

    /** Een vrijwel heel getal zonder decimalen, anders met één decimaal. */
    static String getal(Locale taal, float waarde) {
        long afgerond = Math.round(waarde);
        // Within 0.05 of a whole number it is shown without decimals: 29.97 gives "30" and 25.0
        // gives "25". 12.5 keeps one decimal, with the decimal separator of the shown language.
        if (Math.abs(waarde - afgerond) < 0.05f) return String.valueOf(afgerond);
        return String.format(taal, "%.1f", waarde);
    }

    /** Vertaalt de eerste codec uit de lijst naar een leesbare naam. */
    static String codecnaam(String codecs) {
        // Only the first codec of the list counts. For example "avc1.64001f,mp4a.40.2" gives
        // H.264, and an unknown code gives an empty string.
        String code = codecs.split(",")[0].trim().toLowerCase(Locale.ROOT);
        if (code.startsWith("avc")) return "H.264";
        if (code.startsWith("hvc") || code.startsWith("hev")) return "H.265";
        if (code.startsWith("av01")) return "AV1";
        if (code.startsWith("vp9") || code.startsWith("vp09")) return "VP9";
        if (code.startsWith("mp4v") || code.startsWith("mpeg")) return "MPEG";
        return "";
    }
}
