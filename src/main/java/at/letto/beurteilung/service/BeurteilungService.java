/*
 * Builds the grading table for one teacher-class assignment and handles the edits made in it. The
 * constructor creates four database-backed helpers from the same EntityManager and
 * UserTransaction. loadBeurteilungen collects the class's tests, test attempts, students, groups,
 * gradings, sub-gradings, class gradings and semester marks. It links all of them to the students
 * held in an AlleBeurteilungenDTO, then computes sums and sorts the students. changeBeurt reads a
 * typed grade or percentage into a BeurteilungDTO and recalculates the parent through recalc. The
 * save, delete and weight-change methods pass work to BeurteilungServiceDatabase and then update
 * the in-memory table object.
 */
package at.letto.beurteilung.service;

import at.letto.beurteilung.dto.AlleBeurteilungenDTO;
import at.letto.beurteilung.dto.BeurteilungDTO;
import at.letto.beurteilung.dto.KlassenBeurteilungDTO;
import at.letto.beurteilung.dto.KlassenInfoDTO;
import at.letto.beurteilung.dto.KompetenzBeurteilungsDTO;
import at.letto.beurteilung.dto.LehrerInfoDTO;
import at.letto.beurteilung.dto.NoteDTO;
import at.letto.beurteilung.dto.StudentDto;
import at.letto.beurteilung.dto.StudentGroupDto;
import at.letto.beurteilung.dto.TestDTO;
import at.letto.beurteilung.dto.TestDtoDateComparator;
import at.letto.beurteilung.dto.TestversuchDTO;
import at.letto.beurteilung.repository.BeurteilungsRepository;
import at.letto.beuteilungsschema.dto.BeurteilungsartDTO;
import at.letto.beuteilungsschema.dto.BeurteilungsconfigDTO;
import at.letto.dto.Msg;
import at.letto.dto.MsgType;
import at.letto.dto.ObjAndMsg;
import at.letto.dto.PairIntString;
import at.letto.dto.enums.Semestrierung;

import daten.database.Gegenstand;
import daten.database.SchuelerGruppe;
import daten.database.SchuelerKlasse;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import letto.Tools;
import letto.config.service.ConfigServiceDatabase;

// Dieser Service stellt die Methoden zur Verfügung die direkt mit Datenbankzugriffen verbunden sind
public class BeurteilungService {

    /**
     * All four helpers get the same EntityManager and UserTransaction in the constructor, so their
     * reads and writes go through one entity manager.
     */
    private final BeurteilungsRepository beurteilungsRepository;
    private final BeurteilungConfigServiceDatabase beurteilungsConfigService;
    private final BeurteilungServiceDatabase beurteilungsServiceDatabase;
    private final ConfigServiceDatabase configService;

    public BeurteilungService(EntityManager em, UserTransaction utx) {
        configService = new ConfigServiceDatabase(em, utx);
        beurteilungsConfigService = new BeurteilungConfigServiceDatabase(em, utx);
        beurteilungsRepository = new BeurteilungsRepository(em, utx);
        beurteilungsServiceDatabase = new BeurteilungServiceDatabase(em, utx);
    }

    /**
     * Grade input: an optional leading plus, a digit 1 to 5, and then either a dash with a second
     * digit 1 to 5 or just a trailing dash, with spaces allowed around the dash. So "2", "+3",
     * "2-" and "2 - 3" match, while "6" and "2-6" do not.
     */
    private static Pattern inpNote = Pattern.compile("^\\+?[1-5]((\\s*\\-\\s*[1-5])|(\\s*\\-))?$");
    /**
     * Percent input: digits with an optional fractional part and an optional trailing percent
     * sign, and group 1 holds the number alone. "87.5%" gives "87.5", while "87,5" and ".5" do not
     * match.
     */
    private static Pattern inpProzent = Pattern.compile("^((\\d+)(\\.\\d+)?)%?$");

    public BeurteilungDTO save(BeurteilungDTO beurteilungDTO, BeurteilungsconfigDTO schema) {
        return beurteilungsServiceDatabase.saveBeurteilung(beurteilungDTO, schema);
    }

    public KlassenBeurteilungDTO save(KlassenBeurteilungDTO kbDTO, BeurteilungsconfigDTO schema) {
        return beurteilungsServiceDatabase.saveKlassenBeurteilung(kbDTO, schema);
    }

    /**
     * Untersucht einen Beurteilungsattributblock und überprüft ob die angegebenen Erzwingungsattribute ausreichend erfüllt sind
     */
    public void setMissingBewertung(BeurteilungDTO b, BeurteilungsconfigDTO beurtConf) {
        // With no sub-gradings there is nothing to check. The list itself must not be null.
        if (b.getSubBeurteilungen().size() <= 0) {
            return;
        }
        // The grading type is looked up from the config for this grading, and its sub-grading spec
        // is a comma-separated string.
        BeurteilungsartDTO ba = beurteilungsConfigService.getBeurteilungsart(beurtConf, b);
        if (ba.getSubBeurteilungen() == null || ba.getSubBeurteilungen().isEmpty()) {
            return;
        }
        // Entry i of the spec belongs to the sub-grading at index i of b, so the matching is done
        // by position only.
        String[] subBew = ba.getSubBeurteilungen().split(",");
        int i = 0;
        for (String bew : subBew) {
            // An entry with '!' at its start or end is required. For the spec "SA!,MA" only index
            // 0 is checked.
            if (bew.trim().startsWith("!") || bew.trim().endsWith("!")) {
                // If b has fewer sub-gradings than the spec has entries, the missing positions are
                // skipped and not flagged.
                if (b.getSubBeurteilungen().size() > i) {
                    // The first failing required entry sets a flag and ends the check, so later
                    // entries are not looked at. The flags are only ever set to true here, never
                    // cleared.
                    if (b.getSubBeurteilungen().get(i).getNote() == null) {
                        b.setFehlendeUnterbeurteilung(true);
                        return;
                    }
                    // A '*' grade marks the grading as forced and stops the scan. Any required
                    // entries after it stay unchecked.
                    if (b.getSubBeurteilungen().get(i).getNote().startsWith("*")) {
                        b.setForced(true);
                        return;
                    }
                    // A required sub-grading below 50 percent counts as missing. 49.9 is flagged
                    // and 50.0 passes.
                    if (b.getSubBeurteilungen().get(i).getProzent() < 50.0) {
                        b.setFehlendeUnterbeurteilung(true);
                        return;
                    }
                }
            }
            // The index moves forward for every entry, required or not, so it stays aligned with
            // the sub-grading list.
            i++;
        }
    }

    /**
     * Neuberechnung einer Note
     */
    public BeurteilungDTO recalc(BeurteilungDTO b, BeurteilungsconfigDTO conf) {
        // The result is the weighted mean of the sub-gradings' percentages. For subs of 80% weight
        // 2, 50% weight 1 and "*", sum = 160 + 50 = 210 and anz = 3, which gives 70%.
        double sum = 0;
        double anz = 0;
        for (BeurteilungDTO sub : b.getSubBeurteilungen()) {
            String note = sub.getNote();
            // Null, empty and '*' grades add neither weight nor percentage, so they drop out of
            // the mean entirely.
            if (note != null && !note.startsWith("*") && !note.isEmpty()) {
                anz += sub.getGewicht();
                sum += sub.getProzent() * sub.getGewicht();
            }
        }
        // If nothing counted, or the weights add up to zero or less, b keeps its previous grade,
        // percentage and input.
        if (anz > 0) {
            b.setProzent(sum / anz);
            BeurteilungsartDTO ba = beurteilungsConfigService.getBeurteilungsart(conf, b);
            // The grade symbol comes from the percentage band of b's own grading type.
            b.setNote(ba.getSymbol(b.getProzent()));
            // String.format uses the default locale, so 70 percent becomes "70.0%" or "70,0%"
            // depending on it.
            b.setInput(String.format("%2.1f", b.getProzent()) + "%");
        }
        return b;
    }

    /**
     * Erkenne die neue Note oder Prozent und trage das Ergebnis in die Beurteilung ein
     */
    public ObjAndMsg<BeurteilungDTO> changeBeurt(BeurteilungDTO b, String inp, BeurteilungsartDTO ba) {
        // The config from the grading type is used only to recalculate the parent.
        BeurteilungsconfigDTO conf = ba.getBeurteilungsConfig();

        Matcher m;
        // Null input is matched as the empty string so the matcher does not fail, and it ends up
        // in the clear-grade branch at the bottom.
        m = inpNote.matcher(inp == null ? "" : inp);
        // The grade pattern is tried first. Input "3" matches both patterns and is taken as grade
        // 3, not as 3 percent.
        if (m.matches()) {
            // The grading type turns the grade text into a percentage. A null result means this
            // type cannot resolve it, and b is left unchanged.
            Double p = ba.getProz(inp);
            if (p == null)
                return new ObjAndMsg<BeurteilungDTO>(null, "Diese Noteneingabe konnte nicht korrekt aufgelöst werden!", MsgType.ERROR);
            // The raw input, for example "2-", is stored as the grade.
            b.setNote(inp);
            b.setProzent(p);
            // With a parent, the parent's mean is recomputed and the parent is returned instead of
            // b, so the caller gets the changed aggregate.
            if (b.getParent() != null) {
                recalc(b.getParent(), conf);
                return new ObjAndMsg<BeurteilungDTO>(b.getParent(), "", MsgType.OK);
            }
            return new ObjAndMsg<BeurteilungDTO>(b, "", MsgType.OK);
        }
        m = inpProzent.matcher(inp == null ? "" : inp);
        if (m.matches()) {
            // Group 1 drops the percent sign, so "75%" gives 75.0.
            Double proz = Double.parseDouble(m.group(1));
            String symb = ba.getSymbol(proz);
            // An empty symbol means no grade band covers this percentage, and the error is
            // returned before b is changed.
            if (symb.equals(""))
                return new ObjAndMsg<BeurteilungDTO>(null, "Für diese Prozenteingabe konnte keine Note gefunden werden!", MsgType.ERROR);
            b.setNote(symb);
            b.setProzent(proz);
            if (b.getParent() != null) {
                recalc(b.getParent(), conf);
                return new ObjAndMsg<BeurteilungDTO>(b.getParent(), "", MsgType.OK);
            }
            return new ObjAndMsg<BeurteilungDTO>(b, "", MsgType.OK);
        }
        // Input that is not empty but fits neither pattern is accepted only if it starts with '*'.
        if (inp != null && !inp.isEmpty()) {
            // A '*' entry is stored as "*" with 0 percent. recalc skips '*' grades, so this entry
            // leaves the parent's mean.
            if (inp.startsWith("*")) {
                b.setNote("*");
                b.setProzent(0);
                if (b.getParent() != null) {
                    recalc(b.getParent(), conf);
                    return new ObjAndMsg<BeurteilungDTO>(b.getParent(), "", MsgType.OK);
                }
                return new ObjAndMsg<BeurteilungDTO>(b, "", MsgType.OK);
            }
            // On error the returned object is null and b keeps its old values.
            return new ObjAndMsg<BeurteilungDTO>(null, "Falsche Noten- oder Prozenteingabe", MsgType.ERROR);
        }
        // Empty input clears the grade. A null grade is also left out of the parent's mean.
        b.setNote(null);
        b.setProzent(0.0);
        if (b.getParent() != null) {
            recalc(b.getParent(), conf);
            return new ObjAndMsg<BeurteilungDTO>(b.getParent(), "", MsgType.OK);
        }
        return new ObjAndMsg<BeurteilungDTO>(b, "", MsgType.OK);
    }

    /**
     * Diese Methode lädt alle Beurteilungsdaten aus der Datenbank
     *
     * @param idLk id der Lehrerklasse
     * @param global Flag ob das Ergebnis nach Lehrern oder global
     * @param sem Semestrierung
     * @param anzeigeConf welche Testmodis angezeigt werden sollen
     * @param schema Beurteilungsschema
     * @return Infobau für die Beurteilungstable
     */
    public AlleBeurteilungenDTO loadBeurteilungen(int idLk, boolean global, Semestrierung sem, String anzeigeConf, BeurteilungsconfigDTO schema) {
        // Loads the class info, including its teachers and their color classes, and then passes it
        // to the overload below.
        KlassenInfoDTO klassenInfo = findKlassenInfo(idLk);
        return loadBeurteilungen( idLk, global, sem, anzeigeConf, schema, klassenInfo);
    }

    /**
     * This overload lets a caller reuse class info it already has, because that info supplies the
     * semester date and the date filter used below.
     */
    public AlleBeurteilungenDTO loadBeurteilungen(int idLk, boolean global, Semestrierung sem, String anzeigeConf, BeurteilungsconfigDTO schema, KlassenInfoDTO klassenInfo) {
        // The logTimeDiff calls mark the time of each loading stage.
        Tools.logTimeDiff( "Start LoadBeurteilungen ");

        // The result object is created first, and the steps below fill it in.
        AlleBeurteilungenDTO alleBeurteilungen = new AlleBeurteilungenDTO(klassenInfo, global, sem, schema, anzeigeConf);

        //setze den gesuchten Lehrer mit id lehrerId
        Integer lehrerId = beurteilungsRepository.findLehrerID(idLk).orElse(null);
        alleBeurteilungen.setSchema(schema);

        // filtert die Tests die in der Klasse dieses Lehrers sind
        Map<Integer, String> testPathes = getFolders(idLk, klassenInfo.getSemester(), sem, global);

        // map mit allen Tests füllen
        Map<Integer, TestDTO> testMap = testPathes.isEmpty() ? new HashMap<Integer, TestDTO>() :
                beurteilungsRepository.findTests(testPathes.keySet())
                        .stream()
                        .collect(Collectors.toMap(TestDTO::getIdTest, t -> t));
        // Every loaded test is stamped with this teacher-class id.
        testMap.values().forEach(t->t.setIdLk(idLk));

        // welche Beurteilungsarten sind in der Testmap vorhanden
        Set<String> testarten = testMap.values().stream().map(t->t.getBeurteilungsart()).collect(Collectors.toSet());
        // After removeAll, only the grading types that the schema does not know yet remain.
        testarten.removeAll(schema.getBeurteilungsartHash().keySet());
        // Beurteilungsarten die nicht bekannt sind nachladen
        testarten.forEach(ta -> {
            // Unknown types are loaded globally. If the result is null the type is skipped, and
            // its tests stay without a schema entry.
            BeurteilungsartDTO x = beurteilungsConfigService.loadGlobalBeurteilungsart(ta);
            if (x != null) {
                // This changes the caller's schema object. The contains check keeps the type list
                // free of duplicates.
                schema.getBeurteilungsartHash().put(ta, x);
                if (!schema.getBeurteilungsarten().contains(x))  schema.getBeurteilungsarten().add(x);
            }
        });

        // filtert die Tests und sammelt die Nachschreibetests
        Map<Integer, Integer> mainTests = new HashMap<>();
        // Tests are grouped by idGruppe. In each group of two or more, the first id (in the
        // iteration order of the test map values) is the main test, and the others are make-up
        // tests mapped to it. For example [12, 17, 20] gives 17→12 and 20→12.
        testMap.values().stream()
                .collect(Collectors.groupingBy(TestDTO::getIdGruppe, Collectors.mapping(TestDTO::getIdTest, Collectors.<Integer>toList())))
                .values().stream()
                .filter(l -> l.size() > 1)
                .forEach(g -> {
                    int mainTest = g.get(0);
                    for (int j = 1; j < g.size(); j++) {
                        mainTests.put(g.get(j), mainTest);
                    }
                });

        // Sollpunkte der Tests sichern
        if (!testPathes.isEmpty()) {
            // Target points are copied onto the tests. Point entries for ids missing from testMap
            // are ignored.
            Map<Integer, Double> points = beurteilungsRepository.loadTestPoints(testPathes.keySet());
            points.keySet().forEach(id -> {
                if (testMap.containsKey(id)) {
                    testMap.get(id).setPunkteSoll(points.get(id));
                }
            });
        }
        Tools.logTimeDiff( "Tests geladen: ");

        //sucht alle Testversuche
        List<TestversuchDTO> testversuche = testPathes.isEmpty() ? new ArrayList<>() : beurteilungsRepository.findTestVersuche(testPathes.keySet());
        // Each attempt is stamped with this teacher-class id, like the tests above.
        testversuche.stream().forEach(v -> { v.setIdLk(idLk); });
        Tools.logTimeDiff( "Testversuche geladen: ");

        // Suche alle Studenten und stelle die id-hashMap zusammen
        List<StudentDto> students = beurteilungsRepository.findStudents(idLk);
        // Collectors.toMap throws IllegalStateException on a duplicate key, so student ids must be
        // unique.
        Map<Integer, StudentDto> studentHash = students.stream().collect(Collectors.toMap(s -> s.getId(), s -> s));

        // Suche alle Studentengruppen und ordne die Gruppe (Gruppenname) den Schülern zu
        List<StudentGroupDto> groupDtos = beurteilungsRepository.findStudentGroups(idLk);
        // Group records of users who are not in the student list are ignored. If a student has
        // several group records, the last one wins.
        groupDtos.forEach(g -> {
            if (studentHash.containsKey(g.getIdUser())) {
                StudentDto student = studentHash.get(g.getIdUser());
                student.setGruppenName(g.getGruppenName());
                student.setGruppenId(g.getId());
            }
        });
        Tools.logTimeDiff( "Studenten geladen: ");

        // die Testversuche entsprechend den Schüler zuordnen
        testversuche.forEach(v -> {
            // Attempts by users who are not students of this class are dropped.
            if (studentHash.get(v.getIdUser()) != null) {
                StudentDto s = studentHash.get(v.getIdUser());
                // An attempt at a make-up test is redirected to its main test, so results end up
                // keyed by the main test id.
                if (mainTests.containsKey(v.getIdTest()))
                    v.setIdMainTest(mainTests.get(v.getIdTest()));
                else
                    v.setIdMainTest(v.getIdTest());

                // The attempt gets the main test's object, not the make-up test's.
                TestDTO t = testMap.get(v.getIdMainTest());
                if (t != null)
                    v.setTest(t);

                // The grade of the attempt is computed with the schema, which now also holds the
                // types loaded above.
                v.setNote(v.getNoteTestVersuch(schema));
                // Results are keyed by the main test. If a student has both an original and a
                // make-up attempt, the one that comes later in the list overwrites the other.
                s.getTestErgebnisse().put(v.getIdMainTest(), v);
            }
        });
        Tools.logTimeDiff( "Testversuche den Studenten zugeordnet: ");

        // füge die Pfade für die Tests ein
        testMap.values().forEach(t -> t.setParentFolder(testPathes.get(t.getIdTest())));
        Tools.logTimeDiff( "Testpfade aufgebaut: ");

        // Anzeigeoptionen und Tests filtern
        String anz = anzeigeConf;
        // A null display config is treated as empty, which yields the single mode "" and so no
        // test type is selected.
        if (anz == null)
            anz = "";
        // The surrounding brackets are stripped and the rest is split on commas. "[SA, Test,
        // FolderSort]" becomes [SA, Test, FolderSort].
        anz = anz.replaceAll("^\\[","").replaceAll("\\]$","");
        List<String> showTestModes =  Arrays.asList(anz.split(",")).stream().map(m -> m.trim()).collect(Collectors.toList());
        Tools.logTimeDiff( "Anzeigemodis geladen: ");

        // The FolderSort keyword switches the grouping key from the grading type to the parent
        // folder.
        Function<TestDTO, String> collectFunction = (showTestModes.contains("FolderSort")) ? TestDTO::getParentFolder : TestDTO::getBeurteilungsart;
        // Only tests of a listed type are shown, and only if they are not make-up tests and their
        // date fits the semester. They are sorted by date before grouping, so each group's list
        // keeps that order.
        Map<String, List<TestDTO>> angezeigteTests =  testMap.values().stream()
                .filter(t -> showTestModes.contains(t.getBeurteilungsart()))
                .filter(t -> !mainTests.containsKey(t.getIdTest()))
                .filter(t -> klassenInfo.fitsDate(t.getDatum(), sem))
                .sorted(new TestDtoDateComparator())
                .collect(Collectors.groupingBy(collectFunction));

        /* Wenn die Tests nach den Verzeichnissen sortiert werden sollen */
        if (showTestModes.contains("FolderSort")) {
            // A LinkedHashMap keeps the folder order in which the class's activities are returned.
            Map<String, List<TestDTO>> sortedTests = new LinkedHashMap<>();
            // The map is copied into an effectively final variable so the lambda can use it. It is
            // the same map object, so removals also shrink angezeigteTests.
            Map<String, List<TestDTO>> finalAngezeigteTests = angezeigteTests;
            beurteilungsRepository.findActivitiesInKlasse(idLk).forEach(o -> {
                // Each matched folder is removed, so only unmatched tests remain afterwards. Its
                // label is reduced to the last path segment, so "root/Klasse/Tests" becomes
                // "Tests".
                List<TestDTO> x = finalAngezeigteTests.remove(o);
                if (x != null && x.size() > 0)
                    sortedTests.put(o.replaceAll(".*\\/([^\\/]*$)", "$1"), x);
            });
            // Tests whose folder is not among the activities are gathered under the key "main",
            // after all the named folders.
            if (angezeigteTests.size() > 0)
                sortedTests.put("main", angezeigteTests.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
            angezeigteTests = sortedTests;
        }
        Tools.logTimeDiff( "Tests gefiltert nach Anzeigeoption: ");
        alleBeurteilungen.setTests(angezeigteTests);
        // The mode list holds every grading type found among the loaded tests, not only the types
        // that are shown.
        alleBeurteilungen.setTestModes(testMap.values().stream().map(t->t.getBeurteilungsart()).collect(Collectors.toSet()).stream().collect(Collectors.toList()));

        // alle beurteilungen finden
        List<BeurteilungDTO> beurteilungen = global ? beurteilungsRepository.findGlobalByLK(idLk) : beurteilungsRepository.findByLK(idLk);
        // Grading ids must be unique, or toMap throws.
        Map<Integer, BeurteilungDTO> ids = beurteilungen.stream().collect(Collectors.toMap(b -> b.getId(), b -> b));
        // Sub-gradings are loaded by the ids of their parents.
        List<BeurteilungDTO> subBeurteilungen = beurteilungsRepository.findSubBeurteilungen(ids.keySet());
        Tools.logTimeDiff( "Beurteilungen geladen: ");

        // baue die Hirarchie der Beurteilungen zusammen
        subBeurteilungen.stream().forEach(b -> {
            // A sub-grading whose parent was not loaded is dropped. Parent and child are linked in
            // both directions.
            if (ids.get(b.getIdParent()) != null) {
                BeurteilungDTO parent = ids.get(b.getIdParent());
                parent.getSubBeurteilungen().add(b);
                b.setParent(parent);
            }
        });
        Tools.logTimeDiff( "Beurteilungen zugeordnet: ");
        // The marking step needs the hierarchy built above, because the forced sub-gradings are
        // found from the parent.
        setBeurteilungsMarkierungen(schema, ids);
        Tools.logTimeDiff( "Beurteilungen markiert: ");


        // füge die Fremdlehrer dazu
        beurteilungsRepository.findFremdLehrer(ids.keySet()).forEach(b -> {
            // The display name of the external teacher is built as surname, then first name.
            if (ids.containsKey(b.getIdBeurteilung())) {
                ids.get(b.getIdBeurteilung()).setFremdLehrer(b.getNachname() + " " + b.getVorname());
                ids.get(b.getIdBeurteilung()).setIdFremdLehrer(b.getIdUser());
            }
        });
        Tools.logTimeDiff( "Fremd-Beurteilungen geladen: ");

        // füge Kompetenzen dazu
        Map<Integer, List<KompetenzBeurteilungsDTO>> kompetenzen =  beurteilungsRepository.findKompetenzen(ids.keySet())
                .stream()
                .collect(Collectors.groupingBy(k -> k.getIdBeurteilung(), Collectors.mapping(k -> k, Collectors.<KompetenzBeurteilungsDTO>toList())));
        // Competence entries are attached per grading id, and entries for gradings not loaded here
        // are ignored.
        kompetenzen.keySet().forEach(k -> {
            if (ids.containsKey(k))
                ids.get(k).setKompetenzen(kompetenzen.get(k));
        });
        Tools.logTimeDiff( "Kompetenzen zu Beurteilungen gesucht: ");


        // alle klassenbeurteilungen finden
        List<KlassenBeurteilungDTO> kbs =  global ? beurteilungsRepository.findGlobalKlassenBeurteilungDto(idLk) : beurteilungsRepository.findKlassenBeurteilungDto(idLk);
        // Class gradings are keyed by id, so the individual gradings below can find theirs.
        Map<Integer, KlassenBeurteilungDTO> klassenbeurteilungsMap = kbs.stream().collect(Collectors.toMap(s -> s.getId(), s -> s));
        // The sub-grading query is skipped when there are no class gradings.
        if (klassenbeurteilungsMap.keySet().size() > 0) {
            beurteilungsRepository.findSubKlassenBeurteilungDto(klassenbeurteilungsMap.keySet()).forEach(sub -> {
                // Sub-gradings whose parent class grading is not in the map are dropped.
                KlassenBeurteilungDTO par = klassenbeurteilungsMap.get(sub.getIdParent());
                if (par != null) {
                    sub.setParent(par);
                    par.getSubKlassenbeurteilungen().add(sub);
                }
            });
        }

        // zuordnen der klassenbeurteilungen
        int maxAnzBeurt = 0;
        Tools.logTimeDiff( "Klassenbeurteilungen geladen: ");
        // Gradings of users who are not students of this class are skipped.
        for (BeurteilungDTO b : beurteilungen) {
            if (studentHash.get(b.getIdUser()) != null) {
                StudentDto s = studentHash.get(b.getIdUser());
                // dateOK is recorded on every grading, but only individual gradings are filtered
                // by it. Class gradings are attached whatever their date.
                boolean dateOK = klassenInfo.fitsDate(b.getDatum(), sem);
                b.setDateOK(dateOK);

                // A positive class-grading id means this grading is one student's entry in a class
                // grading.
                if (b.getIdKlassenbeurteilung() > 0) {
                    KlassenBeurteilungDTO kb = klassenbeurteilungsMap.get(b.getIdKlassenbeurteilung());
                    b.setKlassenbeurteilung(kb);
                    if (kb != null) {
                        // The entry takes its weight from the class grading. If the class grading
                        // was not loaded, the grading is only linked to null.
                        b.setGewicht(kb.getGewichtung());
                        // Each student keeps at most one entry per class grading, keyed by the
                        // class grading's id.
                        s.getKlassenBeurteilungen().put(kb.getId(), b);
                        kb.getBeurteilungen().add(b);
                    }
                } else {
                    // Es geht hier um eine individuelle Beurteilung
                    if (dateOK) {
                        // Individual gradings always weigh 1.0.
                        b.setGewicht(1.0);
                        s.getIndivBeurteilungen().add(b);
                        // This tracks the largest number of individual gradings any student has,
                        // which sets the number of table columns.
                        if (maxAnzBeurt < s.getIndivBeurteilungen().size())
                            maxAnzBeurt = s.getIndivBeurteilungen().size();
                    }
                }
            }
        }
        Tools.logTimeDiff( "Beurteilungen fertiggestellt: ");

        // hole jetzt die Sem-Noten und hänge sie bei den Studenten an
        List<NoteDTO> noten = beurteilungsRepository.findNoten(idLk);
        // Marks for users who are not students are ignored. Wintersemester fills the WS slot, and
        // every other semester value fills the SS slot.
        noten.forEach(n -> {
            if (studentHash.containsKey(n.getIdUser())) {
                StudentDto s1 = studentHash.get(n.getIdUser());
                if (n.getSemestrierung() == Semestrierung.Wintersemester)
                    s1.setNoteWS(n);
                else
                    s1.setNoteSS(n);
            }
        });
        Tools.logTimeDiff( "Noten geladen: ");

        // wenn Notenberechnung nötig ist
        if (schema.isCalcNote()) {
            // holt alle Beurteilungsgruppen
            List<String> beurteilungsgruppen = schema.getBeurteilungsarten().stream().map(ba -> ba.getBeurtGruppe()).collect(Collectors.toSet()).stream().collect(Collectors.toList());
        }

        // füge die benötigten Daten ein und berechne die Gesamtnote sofern nötig
        alleBeurteilungen.setStudentsHash(studentHash);
        alleBeurteilungen.setKlassenBeurteilungen(klassenbeurteilungsMap);
        // Builds the class-grading list from the map that was set just before, so the order of
        // these two calls matters.
        alleBeurteilungen.loadKlassenBeurteilungsList();
        // At least three individual columns are shown. A maximum of 1 gives 3, and a maximum of 5
        // gives 5.
        alleBeurteilungen.setIndividalSpalten(maxAnzBeurt < 3 ? 3 : maxAnzBeurt);
        // Sums are computed only when the schema asks for grade calculation.
        if (schema.isCalcNote()) {
            alleBeurteilungen.recalcSum();
        }
        Tools.logTimeDiff( "Noten / Prozente berechnet: ");

        // wenn das Summenmodis gewählt wurde
        if (global && schema.isSummeLehrer()) {
            // The summary mode goes through the students hash, so it has to run after
            // setStudentsHash above. It replaces the class-grading list with per-teacher sums.
            calcSummenModus(alleBeurteilungen);
        }

        // wenn es erwünscht ist die Schüler nach Gruppen zu sortieren
        if (schema.isGruppierung()) {
            // Sorting is done last, once every student is complete.
            alleBeurteilungen.sortByGroup();
        } else {
            alleBeurteilungen.sortByName();
        }

        return alleBeurteilungen;
    }

    /**
     * Änderung des Gewichts für einen bestimmten Lehrer
     *
     * @param idLk id der Lehrerklasse
     * @param gewicht das neue Gewicht
     * @param alleBeurteilungen das Beurteilungsobjekt, dass den Lehrer enthält
     */
    public void changeLehrerGewicht(int idLk, double gewicht, AlleBeurteilungenDTO alleBeurteilungen) {
        // The new weight of the teacher is stored, then applied to the in-memory object, and the
        // sums are recomputed.
        Msg msg = beurteilungsRepository.changeLehrerKlasseGewicht(idLk, gewicht);
        if (!msg.isOk()) {
        }
        alleBeurteilungen.defineGewichtungLehrer(idLk, gewicht);
        alleBeurteilungen.recalcSum();
    }

    /**
     * Die Klassenbeurteilung wurde geändert. Wenn sie in der GUI anbgezeigt werden soll, muss das Beurteilungsobjekt aktualisiert werden
     *
     * @param kb geänderte Klassenbeurteilung
     * @param alleBeurteilungen Beurteilungsobjekt das die KLbeurteilung enthält
     * @param recalc ob die Summen neu berechnet werden sollen
     */
    public void changeKlassenbeurteilungsGewicht(KlassenBeurteilungDTO kb, AlleBeurteilungenDTO alleBeurteilungen, boolean recalc) {
        // The stored weight is returned. Only when it is present is it copied back onto kb and kb
        // put into the table, so a failed update leaves the display unchanged.
        Optional<KlassenBeurteilungDTO> ret = beurteilungsServiceDatabase.changeKlassenbeurteilungsGewicht(kb.getId(), kb.getGewichtung());
        ret.ifPresent(erg-> {
            kb.setGewichtung(erg.getGewichtung());
            alleBeurteilungen.addKlassenbeurteilung(kb);
            if (recalc)
                alleBeurteilungen.recalcSum();
        });
    }

    public Msg setUserGruppe(StudentDto student, int idLk, String gruppe) {
        // If the student already has a group id, that record is used. Otherwise a record is
        // searched by teacher-class and student.
        SchuelerGruppe x = student.getGruppenId() != null ? beurteilungsRepository.findUserGruppe(student.getGruppenId()).orElse(null) : beurteilungsRepository.findUserGruppe(idLk, student.getId()).orElse(null);
        if (x == null) {
            // A new group record needs both the subject and the student's class entry. If either
            // one is missing, nothing is saved and an error is returned.
            x = new SchuelerGruppe();
            Gegenstand g = beurteilungsRepository.findGegenstand(idLk);
            SchuelerKlasse sk = beurteilungsRepository.findSchuelerKlasse(idLk, student.getId()).orElse(null);
            if (g == null || sk == null) {
                return new Msg("Zuordnung nicht speicherbar!", MsgType.ERROR);
            }
            x.setGegenstand(g);
            x.setSchuelerKlasse(sk);
        }
        // The name is set on both existing and new records before saving.
        x.setGruppenName(gruppe);

        return beurteilungsRepository.saveEntity(x).msg;
    }

    /**
     * Markiere die erzwungenen Unterbeurteilungen
     */
    private void setBeurteilungsMarkierungen(BeurteilungsconfigDTO schema, Map<Integer, BeurteilungDTO> ids) {
        // Maps each grading type whose sub-grading spec contains '!' to the names of its required
        // sub-gradings.
        Map<String, List<String>> x =
                schema.getBeurteilungsartHash().values().stream()
                        .filter(b -> b.getSubBeurteilungen() != null && b.getSubBeurteilungen().contains("!"))
                        .collect(Collectors.toMap(b -> b.getName(), b -> BeurteilungDTO.erzwungeneBeurteilung(b.getSubBeurteilungen())));
        // Every loaded grading is marked with this map, so sub-gradings must already be attached.
        ids.values().forEach(b -> b.mark( x));
    }

    /**
     * Lade das Schema
     */
    public BeurteilungsconfigDTO getSchema(int idLk) {
        return beurteilungsConfigService.loadSchemaByLehrerKlasse(idLk);
    }

    /**
     * Any exception, for example from a type name missing in the schema, gives the marker
     * "---XXX---" instead of a grade.
     */
    public String getNote(double proz, String beurteilungsart, BeurteilungsconfigDTO schema) {
        try {
            BeurteilungsartDTO x = schema.getBeurteilungsartHash().get(beurteilungsart);
            return x.getBewertung(proz).getSymbol();
        } catch (Exception e) {
            return "---XXX---";
        }
    }

    /**
     * Chooses the query by scope and semester. Only the semester-specific queries use the date d,
     * and all other semester values load every test.
     */
    public Map<Integer, String> getFolders(int idLk, Date d, Semestrierung sem, boolean global) {
        List<PairIntString> x;
        if (global) {
            switch (sem) {
                case Wintersemester:
                    x = beurteilungsRepository.findTestsGlobalFullPathWinterSemester(idLk, d);
                    break;
                case Sommersemester:
                    x = beurteilungsRepository.findTestsGlobalFullPathSommerSemester(idLk, d);
                    break;
                case GanzesJahr:
                case NichtSemestriert:
                case wechselnd:
                default:
                    x = beurteilungsRepository.findTestsGlobalWithFullPath(idLk);
                    break;
            }
        } else {
            switch (sem) {
                case Wintersemester:
                    x = beurteilungsRepository.findTestsFullPathWinterSemester(idLk, d);
                    break;
                case Sommersemester:
                    x = beurteilungsRepository.findTestsFullPathSommerSemester(idLk, d);
                    break;
                case GanzesJahr:
                case NichtSemestriert:
                case wechselnd:
                default:
                    x = beurteilungsRepository.findTestsWithFullPath(idLk);
                    break;
            }
        }
        // Maps each test id to its path without the last segment, so "Mathe/Tests/SA1" becomes
        // "Mathe/Tests". A path without a slash is kept as it is, and null becomes "". Duplicate
        // test ids make toMap throw.
        Map<Integer, String> tests = x.stream().collect(Collectors.toMap(PairIntString::getVal1, p ->
        {
            String path = p.getVal2();
            if (path !=  null && path.contains("/"))
                return path.replaceAll("/[^/]*$", "");
            return (path != null ?  path : "");
        }));
        return tests;
    }

    public KlassenInfoDTO findKlassenInfo(int idLk) {
        // Returns null if the class is not found, and then no teacher list is loaded.
        KlassenInfoDTO ki = beurteilungsRepository.findKlassenInfo(idLk).orElse(null);
        if (ki == null)
            return null;
        List<LehrerInfoDTO> l = beurteilungsRepository.findLehrerInKlasse(idLk);
        // Teachers get the color classes col0, col1, … in the order returned by the repository.
        for (int i = 0; i < l.size(); i++)
            l.get(i).setColorClass("col" + i);
        ki.setUnterrichtendeLehrer(l);
        return ki;
    }

    public KlassenBeurteilungDTO findKlassenBeurteilung(int id, BeurteilungsconfigDTO schema) {
        // The loaded class grading gets its grading type resolved from the given schema.
        KlassenBeurteilungDTO kb = beurteilungsServiceDatabase.findKlassenbeurteilung(id);
        BeurteilungsartDTO ba = schema.getBeurteilungsart(kb);
        kb.setBeurteilungsart(ba);
        return kb;
    }

    /*---------------------------------------------------------------------------------------------------*/

    public boolean checkRights(BeurteilungDTO b, int idKlassenlehrer, int idLehrer) {
        // The class teacher may change everything. A null grading is allowed. Otherwise only the
        // external teacher recorded on the grading has the right.
        if (idLehrer == idKlassenlehrer)
            return true;
        if (b == null)
            return true;
        if (b.getIdFremdLehrer() == idLehrer)
            return true;
        return false;
    }

    /**
     * Wenn es um die Frage geht ob eine Klassenbeurteilung gelöscht werden darf, dann müssen alle individuellen Beurteilungen kontrolliert werden
     */
    public String checkRightsDelete(KlassenBeurteilungDTO kb,int idKlassenlehrer, int idLehrer) {
        // An empty string means deletion is allowed, and any other text is the reason it is
        // refused.
        if (idLehrer == idKlassenlehrer)
            return "";
        if (kb == null)
            return "Klassenbeuteilung leer!";
        // A teacher other than the class teacher may delete only class gradings recorded as
        // theirs.
        if (kb.getIdFremdlehrer() != idLehrer) {
            return "Sie dürfen diese Klassenweise Beurteilung nicht löschen: Sie wurde vom Hauptverantwortlichen Lehrer angelegt";
        }
        // Every individual grading in the class grading must also pass checkRights, otherwise the
        // deletion is refused.
        if (kb.getBeurteilungen().stream().anyMatch(b -> !checkRights(b, idKlassenlehrer, idLehrer))) {
            return "Sie dürfen diese Klassenweise Beurteilung nicht löschen, weil es Beurteilungen vom Hauptverantwortlichen Lehrer gibt.";
        }
        return "";
    }

    // Löscht ein mit dem Onlinetest verbundenes Objekt
    public KlassenBeurteilungDTO delOnlineTest(KlassenBeurteilungDTO b, BeurteilungsconfigDTO schema) {
        return beurteilungsServiceDatabase.delOnlineTest( b, schema);
    }

    /**
     * user muss note.setIdSchueler bereits gesetzt sein
     */
    public NoteDTO saveNote(NoteDTO n) {
        return beurteilungsServiceDatabase.saveNote(n);
    }

    public void delKlassenBeurteilung(KlassenBeurteilungDTO kb) {
        beurteilungsServiceDatabase.delKlassenBeurteilung(kb);
    }

    public void delBeurteilung(BeurteilungDTO b) {
        beurteilungsServiceDatabase.delBeurteilung(b);
    }

    /**
     * Die Semestrierungsangaben (z.B. AktuellesSemester) auf Winter- oder Sommersemester, bzw. wenn nicht semestriert wird, auf Ganzes Jahr adaptieren
     * @param sem die zu adaptierende Semestrierung
     * @param klassenInfoDTO Klassendaten mit mit der Info ob die Klasse noteSS und noteWS hat
     * @return ermittelte Semestrierung
     */
    public static Semestrierung adaptSemestrierung(Semestrierung sem, KlassenInfoDTO klassenInfoDTO) {
        // Winter and summer stay as they are. GanzesJahr, NichtSemestriert and wechselnd all
        // become the whole year.
        switch (sem) {
            case Wintersemester:
                return Semestrierung.Wintersemester;
            case Sommersemester:
                return Semestrierung.Sommersemester;
            case GanzesJahr:
            case NichtSemestriert:
            case wechselnd:
                return Semestrierung.GanzesJahr;
            // The current semester is decided by comparing today with the class's semester date:
            // after it means summer, otherwise winter, unless the class has no semesters.
            case AktuellesSemester:
                // Wenn die Klasse nicht semestriert ist wird das ganze Jahr bewertet
                if (klassenInfoDTO.getSemestrierung() == Semestrierung.NichtSemestriert)
                    return Semestrierung.GanzesJahr;
                return (new Date()).after(klassenInfoDTO.getSemester()) ? Semestrierung.Sommersemester : Semestrierung.Wintersemester;
        }

        // Reached only for a value the switch does not list. A null sem makes the enum switch
        // throw NullPointerException.
        return null; // darf nicht vorkommen
    }

    /**
     * Shows at most two decimals with the default locale separator: 87.456 gives "87.46" and 80.0
     * gives "80".
     */
    private static DecimalFormat dec = new DecimalFormat("#.##");

    public void deactivateSummenModus(AlleBeurteilungenDTO alleBeurteilungen) {
        // Rebuilds the list from the class-grading map, which undoes the list set by
        // calcSummenModus.
        alleBeurteilungen.loadKlassenBeurteilungsList();
        alleBeurteilungen.setSummeGlobal(false);
    }

    /**
     * Berechnet die verschiedenen Lehreranteile
     */
    public void calcSummenModus(AlleBeurteilungenDTO alleBeurteilungen) {
        KlassenInfoDTO klassenInfo = alleBeurteilungen.getKlassenInfoDTO();
        // One synthetic class grading of type "Summe" is created for each teaching teacher.
        List<KlassenBeurteilungDTO> kbList = new Vector<>();
        klassenInfo.getUnterrichtendeLehrer().forEach(l -> {
            KlassenBeurteilungDTO kb = new KlassenBeurteilungDTO();
            kb.setIdLk(l.getIdLk());
            // The teacher's teacher-class id also serves as the grading id, so students' entries
            // are keyed per teacher.
            kb.setId(l.getIdLk());
            kb.setName("\u2211 " + l.getLehrer());
            kb.setGewichtung(l.getGewichtung());
            kb.setBeurteilungsart("Summe");
            alleBeurteilungen.getStudentsHash().values().forEach(s -> {
                BeurteilungDTO b = new BeurteilungDTO();
                // The per-teacher result is multiplied by 100 to give a percentage. 0.734 becomes
                // 73.4 and is shown as "73.4%".
                b.setProzent(s.getErgebnisseNachLehrern().get(l.getIdLk()).getProzent() * 100);
                b.setIdUser(s.getId());
                b.setIdLk(l.getIdLk());
                b.setNote(dec.format(b.getProzent()) + "%");
                b.setId(1);
                b.setDateOK(true);
                b.setFehlendeUnterbeurteilung(false);
                kb.getBeurteilungen().add(b);
                b.setKlassenbeurteilung(kb);
                b.setIdKlassenbeurteilung(kb.getId());
                s.getKlassenBeurteilungen().put(kb.getId(), b);
            });
            kbList.add(kb);
        });
        // The per-teacher sums replace the displayed class gradings, and the global-sum flag is
        // set.
        alleBeurteilungen.setKbList(kbList);
        alleBeurteilungen.setSummeGlobal(true);
    }
}
