/*
 * Builds the rows of a source-choice screen, and the settings row that names the source in use,
 * from a Zenders object's playlists plus subscription and fetch-state data. The static rijen step
 * decides which rows exist and which one is marked in use: an "alle" row when there are two or
 * more sources, one row per non-demo source, and an optional demo row last. schermregels turns
 * those rows into localized Bronscherm.Regel entries, and inGebruik resolves the same in-use
 * choice through inGebruikId, so both views agree. Subscription text and facts come from
 * abonnementTekst and abonnementFeiten, using the held Context.
 */
package nl.brimevo.launcher;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Bronregels {

    /** Soort: 0 = alle lijsten, 1 = eigen lijst, 2 = demo. */
    static final class Rij {
        final int soort;
        final String id;
        final boolean inGebruik;
        Rij(int soort, String id, boolean inGebruik) {
            this.soort = soort;
            this.id = id;
            this.inGebruik = inGebruik;
        }
    }
    /**
     * Warning levels for a list row, chosen by waarschuwingVan; any value other than GEWOON sets
     * the row's warning flag.
     */
    static final int GEWOON = 0, GEEN_ZENDERS = 1, VERLOPEN = 2;

    /**
     * Row order is fixed: optional "alle" row, then non-demo ids in input order, then the demo
     * row. For example, ids [a, b] with keuze "b" and no demo ids give alle(false), a(false),
     * b(true).
     */
    static List<Rij> rijen(List<String> bronIds, String keuze, Set<String> demoIds,
                           boolean heeftDemo) {
        List<Rij> rijen = new ArrayList<>();
        // Demo ids count toward this size, so one own list plus one demo source still gets an
        // "alle" row.
        boolean meerdere = bronIds.size() >= 2;
        if (meerdere) {
            rijen.add(new Rij(Bronscherm.ALLE, "alle", "alle".equals(keuze)));
        }
        String demoId = "";
        for (String id : bronIds) {
            // Demo ids get no list row; the last one seen becomes the demo row's id.
            if (demoIds.contains(id)) { demoId = id; continue; }
            // With a single source, that row counts as in use whatever keuze holds.
            rijen.add(new Rij(Bronscherm.LIJST, id, !meerdere || id.equals(keuze)));
        }
        if (heeftDemo) {
            // The demo row is added even when no demo id was found; its id is then empty and it is
            // never in use.
            rijen.add(new Rij(Bronscherm.DEMO, demoId,
                    !demoId.isEmpty() && demoId.equals(keuze)));
        }
        return rijen;
    }

    /**
     * Returns the id of the first in-use row. If none is in use and there are no own lists, it
     * returns the demo row's id, which may be empty; otherwise it returns "". Example: only demo
     * id d with keuze "x" gives d.
     */
    static String inGebruikId(List<String> bronIds, String keuze, Set<String> demoIds) {
        String demoId = "";
        // heeftDemo is forced true so a demo row always exists to fall back on.
        for (Rij rij : rijen(bronIds, keuze, demoIds, true)) {
            if (rij.inGebruik) return rij.id;
            if (rij.soort == Bronscherm.DEMO) demoId = rij.id;
        }
        return eigenLijsten(bronIds, demoIds) == 0 ? demoId : "";
    }

    static int eigenLijsten(List<String> bronIds, Set<String> demoIds) {
        int aantal = 0;
        for (String id : bronIds) if (!demoIds.contains(id)) aantal++;
        return aantal;
    }

    private final Context context;

    Bronregels(Context context) { this.context = context; }

    /**
     * Returns an empty list when zenders is null; list rows whose id no longer matches a source
     * are skipped.
     */
    List<Bronscherm.Regel> schermregels(Zenders zenders,
                                        Map<String, Abonnement> abonnementen,
                                        Set<String> bronproefZelfs) {
        List<Bronscherm.Regel> regels = new ArrayList<>();
        if (zenders == null) return regels;
        List<Afspeellijst> bronnen = zenders.alleBronnen();
        boolean heeftDemo = !Demobron.adres(context).isEmpty();
        Map<String, Bronproef.Ophaalstand> standen = Bronproef.ophaalstanden(context);
        List<String> bronIds = idsVan(bronnen);
        int eigen = eigenLijsten(bronIds, zenders.demoIds());
        // True when any source is a demo, which selects the "alle" subtitle variant that mentions
        // it.
        boolean metDemo = eigen < bronIds.size();
        for (Rij rij : rijen(bronIds, zenders.keuze(), zenders.demoIds(), heeftDemo)) {
            if (rij.soort == Bronscherm.ALLE) {
                regels.add(new Bronscherm.Regel(Bronscherm.ALLE, rij.id,
                        context.getString(R.string.instel_afspeellijst_alle),
                        context.getResources().getQuantityString(
                                metDemo ? R.plurals.bronscherm_alle_onder_demo
                                         : R.plurals.bronscherm_alle_onder,
                                eigen, eigen),
                        false, "", "", rij.inGebruik, new ArrayList<>(), ""));
            } else if (rij.soort == Bronscherm.DEMO) {
                boolean aan = Demobron.staatAan(context,
                        zenders.gekoppeld(), zenders.heeftDemo());
                regels.add(new Bronscherm.Regel(Bronscherm.DEMO, rij.id,
                        context.getString(R.string.demo_naam),
                        context.getString(R.string.bronscherm_demo_onder),
                        false, "", context.getString(aan ? R.string.instel_aan
                                                         : R.string.instel_uit),
                        rij.inGebruik, new ArrayList<>(), ""));
            } else {
                Afspeellijst bron = bronMet(bronnen, rij.id);
                if (bron == null) continue;
                Abonnement abonnement = abonnementen.get(rij.id);
                boolean bekend = abonnement != null && abonnement.bekend();
                Bronproef.Ophaalstand stand = standen.get(rij.id);
                boolean mislukt = stand != null && stand.mislukt();
                boolean bronproef = bronproefZelfs != null && bronproefZelfs.contains(rij.id);
                // A source that is in bronproefZelfs wins over a failed fetch.
                int waarschuwing = waarschuwingVan(mislukt, bronproef);
                String onder;
                if (waarschuwing == GEEN_ZENDERS) {
                    // stand is non-null here, because GEEN_ZENDERS requires mislukt, which
                    // requires a stand.
                    onder = context.getString(Ophaalfout.label(stand.oorzaak));
                    // A failure that is not "no channels" is wrapped in the "not updated" text
                    // around the cause label.
                    if (!stand.geenZenders()) {
                        onder = context.getString(R.string.bronscherm_niet_bijgewerkt, onder);
                    }
                } else if (waarschuwing == VERLOPEN || bekend) {
                    onder = abonnementTekst(abonnement);
                } else {
                    onder = "";
                }
                // Facts are only built for a known subscription; abonnementFeiten dereferences its
                // argument.
                List<String[]> feiten = bekend
                        ? abonnementFeiten(abonnement) : new ArrayList<>();
                boolean alleSlot = zenders.isAfgeschermd(rij.id);
                String slot = context.getString(R.string.bronscherm_afgeschermd);
                // The combined text is formatted on every call, but onderMetSlot only uses it for
                // a shielded row without a warning and with a non-empty subtitle.
                String beschrijving = onderMetSlot(onder, waarschuwing != GEWOON, alleSlot, slot,
                        context.getString(R.string.bronscherm_onder_afgeschermd, onder, slot));
                regels.add(new Bronscherm.Regel(Bronscherm.LIJST, rij.id,
                        bronnaam(context, bron), beschrijving, waarschuwing != GEWOON,
                        bron.host(), "", rij.inGebruik, feiten, kort(feiten), alleSlot));
            }
        }
        return regels;
    }

    /**
     * A warning subtitle is never replaced by the lock text. Example: onder "" and afgeschermd
     * true without a warning gives alleenSlot, while onder "tot 1 mei" gives metSlot.
     */
    static String onderMetSlot(String onder, boolean waarschuwing, boolean afgeschermd,
                               String alleenSlot, String metSlot) {
        if (!afgeschermd || waarschuwing) return onder;
        return onder.isEmpty() ? alleenSlot : metSlot;
    }

    Instelregel inGebruik(Zenders zenders, Runnable actie) {
        // Stays as the "none" text when there are no sources, or when the resolved id matches no
        // source and is neither "alle" nor a demo id.
        String bron = context.getString(R.string.instel_afspeellijsten_geen);
        if (zenders != null && !zenders.alleBronnen().isEmpty()) {
            List<Afspeellijst> bronnen = zenders.alleBronnen();
            String id = inGebruikId(idsVan(bronnen), zenders.keuze(), zenders.demoIds());
            Afspeellijst gekozen = bronMet(bronnen, id);
            if ("alle".equals(id)) {
                bron = context.getString(R.string.instel_afspeellijst_alle);
            } else if (zenders.demoIds().contains(id)) {
                bron = context.getString(R.string.demo_naam);
            } else if (gekozen != null) {
                bron = bronnaam(context, gekozen);
            }
        }
        return Instelregel.infoActie(context.getString(R.string.instel_afspeellijsten_in_gebruik),
                                     bron, actie).metId("in-gebruik");
    }

    /**
     * Joins the value part (index 1) of each fact with " · "; an empty list gives "".
     */
    static String kort(List<String[]> feiten) {
        StringBuilder kort = new StringBuilder();
        for (String[] feit : feiten) {
            if (kort.length() > 0) kort.append(" · ");
            kort.append(feit[1]);
        }
        return kort.toString();
    }

    /**
     * A nameless source falls back to a text built from its kind name and id.
     */
    static String bronnaam(Context context, Afspeellijst bron) {
        if (bron == null) return "";
        String naam = bron.naam();
        return naam.isEmpty() ? context.getString(R.string.instel_bron_zonder_naam,
                                                  bron.soortnaam(), bron.id())
                              : naam;
    }

    /**
     * Unlike the other methods, this reads bronnen(), not alleBronnen(); when keuze is not "alle"
     * that list must be non-empty, or get(0) throws IndexOutOfBoundsException.
     */
    String gekozenBronnaam(Zenders zenders) {
        List<Afspeellijst> bronnen = zenders.bronnen();
        return "alle".equals(zenders.keuze())
                ? context.getString(R.string.instel_afspeellijst_alle)
                : bronnaam(context, bronnen.get(0));
    }

    /**
     * Requires a non-null subscription. The first fact is always present; the connection count and
     * trial facts follow only when they apply.
     */
    List<String[]> abonnementFeiten(Abonnement abonnement) {
        List<String[]> feiten = new ArrayList<>();
        long nu = System.currentTimeMillis();
        String wanneer = abonnementTekst(abonnement);
        if (abonnement.verlooptOoit() && !abonnement.verlopen(nu)) {
            // The remaining day count is cast to int and passed both to choose the plural and as
            // an argument.
            int dagen = (int) abonnement.dagenTot(nu);
            wanneer = context.getResources().getQuantityString(R.plurals.abonnement_met_dagen,
                    dagen, wanneer, dagen);
        }
        feiten.add(new String[] {context.getString(R.string.instel_over_abonnement), wanneer});
        if (abonnement.maxVerbindingen() > 0) {
            int aantal = abonnement.maxVerbindingen();
            feiten.add(new String[] {
                    context.getString(R.string.abonnement_schermen),
                    context.getResources().getQuantityString(R.plurals.abonnement_schermen_aantal,
                            aantal, aantal)});
        }
        if (abonnement.proef()) {
            feiten.add(new String[] {context.getString(R.string.abonnement_soort),
                    context.getString(R.string.abonnement_proef)});
        }
        return feiten;
    }

    /**
     * Checked in order: unknown, never expires, then expired or still running at the current time,
     * with the date formatted in the language the app shows.
     */
    String abonnementTekst(Abonnement abonnement) {
        if (abonnement == null || !abonnement.bekend()) {
            return context.getString(R.string.instel_over_onbekend);
        }
        if (!abonnement.verlooptOoit()) return context.getString(R.string.instel_over_geen);
        String datum = new SimpleDateFormat(context.getString(R.string.vorm_datum_kort),
                Taal.getoond(context)).format(new Date(abonnement.verlooptOp()));
        return abonnement.verlopen(System.currentTimeMillis())
                ? context.getString(R.string.instel_over_verlopen_op, datum)
                : context.getString(R.string.instel_over_loopt_tot, datum);
    }

    private static List<String> idsVan(List<Afspeellijst> lijsten) {
        List<String> ids = new ArrayList<>();
        for (Afspeellijst lijst : lijsten) ids.add(lijst.id());
        return ids;
    }

    /**
     * Linear search that returns the first source with that id, or null when none matches.
     */
    private static Afspeellijst bronMet(List<Afspeellijst> bronnen, String id) {
        for (Afspeellijst bron : bronnen) if (bron.id().equals(id)) return bron;
        return null;
    }

    /**
     * Examples: (true, false) gives GEEN_ZENDERS; (false, true) or (true, true) gives VERLOPEN;
     * (false, false) gives GEWOON.
     */
    static int waarschuwingVan(boolean mislukt, boolean bronproefZelfs) {
        return bronproefZelfs ? VERLOPEN : (mislukt ? GEEN_ZENDERS : GEWOON);
    }
}
