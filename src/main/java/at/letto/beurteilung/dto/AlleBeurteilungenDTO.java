/*
 * Holds a teacher-class's grade book in memory and keeps its parts consistent. The keyed maps of
 * pupils and class-wide columns are the source, kbList is the shown subset of top-level columns,
 * and each cell links back to its column object. setBeurteilung and both remove methods change the
 * pupil row and the column's cell list together, then call recalcSum when the scheme's isCalcNote
 * is set. tabelle flattens the current state into string rows that print and exportToString both
 * render, so the row order is the map's insertion order or that of the last sort.
 */
package at.letto.beurteilung.dto;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import at.letto.beuteilungsschema.dto.BeurteilungsartDTO;
import at.letto.beuteilungsschema.dto.BeurteilungsconfigDTO;
import at.letto.dto.enums.Semestrierung;
import at.letto.kompetenzen.dto.DeskriptorDTO;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintMode;
import lombok.Getter;
import lombok.Setter;

/** The grade book of a teacher-class: pupils with their results, the shown tests and class-wide columns, and the sums. */
@Getter
@Setter
public class AlleBeurteilungenDTO {

    /** What the cells show. */
    public enum DisplayMode { Note, Prozent, NoteUndProzent }

    private KlassenInfoDTO klassenInfoDTO;
    private boolean global;
    private Semestrierung selSemester;
    private BeurteilungsconfigDTO schema;
    /** Shown tests by art (or folder). */
    private Map<String, List<TestDTO>> tests = new LinkedHashMap<>();
    private List<String> testModes = new ArrayList<>();
    private Map<Integer, StudentDto> studentsHash = new LinkedHashMap<>();
    private Map<Integer, KlassenBeurteilungDTO> klassenBeurteilungen = new LinkedHashMap<>();
    /** The shown class-wide columns. */
    private List<KlassenBeurteilungDTO> kbList = new ArrayList<>();
    /**
     * Minimum count of individual columns; setBeurteilung only raises it to the longest individual
     * list of a pupil and never lowers it.
     */
    private int individalSpalten = 3;
    /**
     * Read by isGlobalSummeMode and by defineGewichtungLehrer, which only then also reweights the
     * "Summe" columns.
     */
    private boolean summeGlobal = false;
    private String pathUserPhotos;
    private String schuelerPhoto;
    /** The test arts chosen to be shown (may hold "FolderSort"). */
    private List<String> angezeigteTestModes = new ArrayList<>();
    private String anzeigeConfig;
    private DisplayMode anzeige = DisplayMode.Note;
    private List<DeskriptorDTO> deskriptoren = new ArrayList<>();

    public AlleBeurteilungenDTO(KlassenInfoDTO klassenInfo, boolean global, Semestrierung sem, BeurteilungsconfigDTO schema, String anzeigeConf) {
        this.klassenInfoDTO = klassenInfo;
        this.global = global;
        this.selSemester = sem;
        this.schema = schema;
        // Accepts both the bracketed list form and the plain form setAnzeigeConfig writes: "[Test,
        // Schularbeit]" and "Test,Schularbeit" both give Test and Schularbeit. Empty entries are
        // dropped, and null gives no modes.
        this.anzeigeConfig = anzeigeConf == null ? "" : anzeigeConf;
        Arrays.stream(anzeigeConfig.replaceAll("^\\[", "").replaceAll("\\]$", "").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).forEach(angezeigteTestModes::add);
    }

    public void setStudentsHash(Map<Integer, StudentDto> studentsHash) {
        // Copied into a LinkedHashMap so the given row order is kept and sort can replace the map
        // without touching the caller's map; the pupil objects themselves are shared.
        this.studentsHash = new LinkedHashMap<>(studentsHash);
    }

    public void setKlassenBeurteilungen(Map<Integer, KlassenBeurteilungDTO> klassenBeurteilungen) {
        this.klassenBeurteilungen = new LinkedHashMap<>(klassenBeurteilungen);
    }

    public boolean isGlobalSummeMode() {
        return summeGlobal;
    }

    /** The shown columns again from the real class-wide assessments, in date order. */
    public void loadKlassenBeurteilungsList() {
        // Only columns with neither a parent object nor a parent id are top-level, so sub-columns
        // are never shown on their own. Dates sort ascending with undated columns last, and the
        // stable sort keeps map order among equal dates.
        kbList = klassenBeurteilungen.values().stream().filter(kb -> kb.getParent() == null && kb.getIdParent() == 0)
                .sorted(Comparator.comparing(KlassenBeurteilungDTO::getDatum, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
    }

    /**
     * A cell counts toward the sums only with a grade that is set, not empty and not excused with
     * a leading "*".
     */
    private static boolean zaehlt(BeurteilungDTO b) {
        return b != null && b.getNote() != null && !b.getNote().isEmpty() && !b.getNote().startsWith("*");
    }

    /**
     * The result of every pupil: per teacher the weighted mean of his tests (punkteIst/punkteSoll,
     * weight of the test), class-wide cells (weight of the column) and individual assessments
     * (weight 1); the whole result is the mean of the teachers' results with a result, weighted by
     * the teachers' shares, and its grade in the scale of the scheme's first art.
     */
    public void recalcSum() {
        // Without class info there are no teachers, so every pupil gets an empty result. The scale
        // is the scheme's first art; without one no grade symbols are set.
        List<LehrerInfoDTO> lehrer = klassenInfoDTO == null ? new ArrayList<>() : klassenInfoDTO.getUnterrichtendeLehrer();
        BeurteilungsartDTO skala = schema == null || schema.getBeurteilungsarten().isEmpty() ? null : schema.getBeurteilungsarten().get(0);
        for (StudentDto s : studentsHash.values()) {
            // Per teacher idLk: [0] is the sum of share times weight, [1] the sum of weights;
            // entries for an idLk that belongs to no teacher are never read.
            Map<Integer, double[]> summen = new HashMap<>();
            for (TestversuchDTO v : s.getTestErgebnisse().values()) {
                Double anteil = v.getAnteil();
                if (v.getTest() != null && anteil != null) add(summen, v.getIdLk(), anteil, v.getTest().getGewicht());
            }
            for (KlassenBeurteilungDTO kb : klassenBeurteilungen.values()) {
                BeurteilungDTO b = s.getKlassenBeurteilungen().get(kb.getId());
                // Cells store percent 0..100, hence the division. The identity check skips cells
                // that still point at a replaced column object.
                if (zaehlt(b) && b.getKlassenbeurteilung() == kb) add(summen, kb.getIdLk(), b.getProzent() / 100, kb.getGewichtung());
            }
            for (BeurteilungDTO b : s.getIndivBeurteilungen())
                if (zaehlt(b)) add(summen, b.getIdLk(), b.getProzent() / 100, b.getGewicht());
            // Example: teacher A (share 2) has a test at 0.8 with weight 1 and a cell at 60 % with
            // weight 2, giving (0.8 + 1.2) / 3 = 0.667. Teacher B (share 1) has 0.5. The whole is
            // (0.667·2 + 0.5·1) / 3 = 0.611, which goes to the scale as 61.1.
            double sum = 0, gew = 0;
            for (LehrerInfoDTO l : lehrer) {
                double[] x = summen.get(l.getIdLk());
                ErgebnisDTO e = new ErgebnisDTO();
                // A teacher with no counted weight still gets an entry with share 0, but adds
                // nothing to sum or gew.
                if (x != null && x[1] > 0) {
                    e.setProzent(x[0] / x[1]);
                    sum += e.getProzent() * l.getGewichtung();
                    gew += l.getGewichtung();
                }
                if (skala != null) e.setNote(skala.getSymbol(e.getProzent() * 100));
                s.getErgebnisseNachLehrern().put(l.getIdLk(), e);
            }
            ErgebnisDTO erg = new ErgebnisDTO();
            // When no teacher has results, the pupil gets an empty result: share 0 and grade "".
            if (gew > 0) {
                erg.setProzent(sum / gew);
                if (skala != null) erg.setNote(skala.getSymbol(erg.getProzent() * 100));
            }
            s.setErgebnis(erg);
        }
    }

    private static void add(Map<Integer, double[]> summen, int idLk, double wert, double gewicht) {
        double[] x = summen.computeIfAbsent(idLk, k -> new double[2]);
        x[0] += wert * gewicht;
        x[1] += gewicht;
    }

    /**
     * Changes only the stored shares; the sums stay stale until recalcSum runs. Needs
     * klassenInfoDTO. In global sum mode, the matching "Summe" columns are those whose id equals
     * the teacher's idLk.
     */
    public void defineGewichtungLehrer(int idLk, double gewicht) {
        klassenInfoDTO.getUnterrichtendeLehrer().stream().filter(l -> l.getIdLk() == idLk).forEach(l -> l.setGewichtung(gewicht));
        if (summeGlobal)
            kbList.stream().filter(kb -> kb.getId() == idLk && "Summe".equals(kb.getBeurteilungsart())).forEach(kb -> kb.setGewichtung(gewicht));
    }

    /** The new weight of a test on every copy of it. */
    public void setTestGewichtung(TestDTO t) {
        // A test with the same id may sit under several arts and in each pupil's attempt, so every
        // copy gets the weight. No sums are recalculated here.
        tests.values().forEach(l -> l.stream().filter(x -> x.getIdTest() == t.getIdTest()).forEach(x -> x.setGewicht(t.getGewicht())));
        studentsHash.values().forEach(s -> s.getTestErgebnisse().values().stream()
                .filter(v -> v.getTest() != null && v.getTest().getIdTest() == t.getIdTest())
                .forEach(v -> v.getTest().setGewicht(t.getGewicht())));
    }

    /** Inserts or replaces a class-wide column; its cells take its weight. */
    public void addKlassenbeurteilung(KlassenBeurteilungDTO kb) {
        KlassenBeurteilungDTO alt = klassenBeurteilungen.put(kb.getId(), kb);
        // A replacing object takes over the cells the old one had collected, dropping whatever
        // cells it brought with it.
        if (alt != null && alt != kb) {
            kb.getBeurteilungen().clear();
            kb.getBeurteilungen().addAll(alt.getBeurteilungen());
        }
        if (kb.getParent() == null && kb.getIdParent() == 0) {
            // Keeps the old column's place in the shown list. For a new id, indexOf(null) finds
            // nothing, so the column is appended unless already present.
            int i = kbList.indexOf(alt);
            if (i >= 0) kbList.set(i, kb);
            else if (!kbList.contains(kb)) kbList.add(kb);
        }
        // Relinks each pupil's cell for this id to the new object, so recalcSum's identity check
        // accepts it, and adds cells the column did not list.
        for (StudentDto s : studentsHash.values()) {
            BeurteilungDTO b = s.getKlassenBeurteilungen().get(kb.getId());
            if (b != null) {
                b.setKlassenbeurteilung(kb);
                if (!kb.getBeurteilungen().contains(b)) kb.getBeurteilungen().add(b);
            }
        }
        // Cells always carry their column's weight; a changed gewichtung reaches them only through
        // this call or setBeurteilung.
        kb.getBeurteilungen().forEach(b -> b.setGewicht(kb.getGewichtung()));
    }

    public void setKlassenBeurteilung(KlassenBeurteilungDTO kb) {
        addKlassenbeurteilung(kb);
    }

    /** Puts a saved assessment back into its pupil's row and updates the sums. */
    public void setBeurteilung(BeurteilungDTO b) {
        StudentDto s = studentsHash.get(b.getIdUser());
        if (s == null) return;
        // An id above 0 marks a cell of a class-wide column; 0 marks an individual assessment.
        if (b.getIdKlassenbeurteilung() > 0) {
            KlassenBeurteilungDTO kb = klassenBeurteilungen.get(b.getIdKlassenbeurteilung());
            BeurteilungDTO alt = s.getKlassenBeurteilungen().put(b.getIdKlassenbeurteilung(), b);
            if (kb != null) {
                // The replaced cell (or null when new) leaves the column's list before the new one
                // is added, so the column holds one cell per pupil.
                kb.getBeurteilungen().remove(alt);
                kb.getBeurteilungen().add(b);
                b.setKlassenbeurteilung(kb);
                b.setGewicht(kb.getGewichtung());
            }
        } else {
            List<BeurteilungDTO> l = s.getIndivBeurteilungen();
            int i = 0;
            while (i < l.size() && !(l.get(i) == b || (b.getId() > 0 && l.get(i).getId() == b.getId()))) i++;
            if (i < l.size()) l.set(i, b);
            else l.add(b);
            individalSpalten = Math.max(individalSpalten, l.size());
        }
        if (schema != null && schema.isCalcNote()) recalcSum();
    }

    public void remove(BeurteilungDTO b) {
        StudentDto s = studentsHash.get(b.getIdUser());
        if (s == null) return;
        if (b.getIdKlassenbeurteilung() > 0) {
            s.getKlassenBeurteilungen().remove(b.getIdKlassenbeurteilung());
            KlassenBeurteilungDTO kb = klassenBeurteilungen.get(b.getIdKlassenbeurteilung());
            if (kb != null) kb.getBeurteilungen().removeIf(x -> x == b || x.getId() == b.getId());
        } else {
            // Unsaved individual assessments (id 0) are removed only by identity.
            s.getIndivBeurteilungen().removeIf(x -> x == b || (b.getId() > 0 && x.getId() == b.getId()));
        }
        if (schema != null && schema.isCalcNote()) recalcSum();
    }

    public void remove(KlassenBeurteilungDTO kb) {
        klassenBeurteilungen.remove(kb.getId());
        kbList.removeIf(x -> x == kb || x.getId() == kb.getId());
        // Drops this column's cell from every pupil row, so no later sum reads it.
        studentsHash.values().forEach(s -> s.getKlassenBeurteilungen().remove(kb.getId()));
        if (schema != null && schema.isCalcNote()) recalcSum();
    }

    public void setNote(NoteDTO n) {
        StudentDto s = studentsHash.get(n.getIdUser());
        if (s == null) return;
        // Only Wintersemester selects the winter grade; any other value, null included, sets the
        // summer grade.
        if (n.getSemestrierung() == Semestrierung.Wintersemester) s.setNoteWS(n);
        else s.setNoteSS(n);
    }

    public void sortByName() {
        // Missing names sort first, case is ignored, and the first name breaks ties.
        sort(Comparator.comparing((StudentDto s) -> s.getNachname(), Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
                .thenComparing(s -> s.getVorname(), Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
    }

    public void sortByGroup() {
        sort(Comparator.comparing((StudentDto s) -> s.getGruppenName(), Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
                .thenComparing(s -> s.getNachname(), Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
                .thenComparing(s -> s.getVorname(), Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
    }

    private void sort(Comparator<StudentDto> c) {
        Map<Integer, StudentDto> m = new LinkedHashMap<>();
        // Rebuilds the map in sorted order keyed by pupil id, because its insertion order is the
        // row order of tabelle, print and exportToString.
        studentsHash.values().stream().sorted(c).forEach(s -> m.put(s.getId(), s));
        studentsHash = m;
    }

    public void setSchuelerFotos(String pathUserPhotos, String schuelerPhoto) {
        this.pathUserPhotos = pathUserPhotos;
        this.schuelerPhoto = schuelerPhoto;
    }

    /** The chosen test arts as the stored text, e.g. "Test,Schularbeit,FolderSort". */
    public void setAnzeigeConfig() {
        anzeigeConfig = String.join(",", angezeigteTestModes);
    }

    /** The rows of the grade book: name, tests, class-wide columns, individual grades, result and semester grade. */
    private List<List<String>> tabelle() {
        // Test columns follow the map's art order, then each art's list order; kbList must be
        // loaded for its columns to appear.
        List<TestDTO> alleTests = tests.values().stream().flatMap(List::stream).collect(Collectors.toList());
        List<List<String>> rows = new ArrayList<>();
        List<String> kopf = new ArrayList<>(Arrays.asList("Nachname", "Vorname"));
        alleTests.forEach(t -> kopf.add(t.getName()));
        kbList.forEach(kb -> kopf.add(kb.getName()));
        kopf.addAll(Arrays.asList("Individuell", "Ergebnis", "Note"));
        rows.add(kopf);
        for (StudentDto s : studentsHash.values()) {
            List<String> r = new ArrayList<>(Arrays.asList(s.getNachname(), s.getVorname()));
            for (TestDTO t : alleTests) {
                TestversuchDTO v = s.getTestErgebnisse().get(t.getIdTest());
                // Shares print as percent with one decimal in the default locale, e.g. 0.756 gives
                // "75.6%". A missing attempt or share leaves the cell empty.
                r.add(v == null || v.getAnteil() == null ? "" : String.format("%.1f%%", v.getAnteil() * 100));
            }
            for (KlassenBeurteilungDTO kb : kbList) {
                BeurteilungDTO b = s.getKlassenBeurteilungen().get(kb.getId());
                r.add(b == null || b.getNote() == null ? "" : b.getNote());
            }
            // All individual grades of a pupil share one cell, separated by blanks.
            r.add(s.getIndivBeurteilungen().stream().map(BeurteilungDTO::getNote).filter(n -> n != null).collect(Collectors.joining(" ")));
            r.add(s.getErgebnis() == null ? "" : String.format("%.1f%%", s.getErgebnis().getProzent() * 100));
            NoteDTO n = selSemester == Semestrierung.Wintersemester ? s.getNoteWS() : s.getNoteSS();
            r.add(n == null || n.getNote() == null ? "" : n.getNote());
            rows.add(r);
        }
        return rows;
    }

    /** The grade book as a PDF table; returns the path of the PDF. */
    public String print() {
        List<List<String>> rows = tabelle();
        StringBuilder sb = new StringBuilder("\\section*{" + Tex.stringToTex(klassenInfoDTO.getKlasse() + " " + klassenInfoDTO.getGegenstand(), false) + "}\n");
        // One left-aligned column per header cell; every row of tabelle has as many cells as the
        // header.
        sb.append("{\\tiny\\begin{tabular}{|").append("l|".repeat(rows.get(0).size())).append("}\\hline\n");
        for (List<String> r : rows)
            sb.append(r.stream().map(x -> Tex.stringToTex(x, false)).collect(Collectors.joining(" & "))).append("\\\\ \\hline\n");
        sb.append("\\end{tabular}}\n");
        // Returns whatever Tex.generatePDF gives. The content function ignores its argument and
        // always yields the built table.
        return Tex.generatePDF(c -> sb.toString(), "Noten-" + klassenInfoDTO.getKlasse(),
                new TexPrintMode(Tex.PRINTMODE.PRINTFRAGE, null, false, false, false), null, null);
    }

    /** The grade book as CSV (";" separated); characters the encoding cannot hold become "?". */
    public String exportToString(Charset encoding) {
        // Semicolons inside cells become commas so each cell stays one field. Null cells become
        // empty, and every row ends with CRLF, the last one included.
        String csv = tabelle().stream().map(r -> r.stream().map(x -> x == null ? "" : x.replace(";", ",")).collect(Collectors.joining(";")))
                .collect(Collectors.joining("\r\n")) + "\r\n";
        // Encoding and decoding again replaces characters the charset cannot map, so the text
        // matches what a file in that encoding would hold.
        return new String(csv.getBytes(encoding), encoding);
    }
}
