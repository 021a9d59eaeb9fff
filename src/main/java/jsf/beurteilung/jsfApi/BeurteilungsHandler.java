/*
 * Session-scoped JSF bean behind the assessment pages of one teacher class (Lehrerklasse): it
 * loads the class's grading schema, all assessments and the curriculum competences, and then lets
 * the teacher edit individual and class-wide assessments, term grades, weights and online tests.
 * setLehrerKlasse, usually reached through showBeurteilungen, fills alleBeurteilungen and
 * beurteilungsConfigDTO, and most other actions dereference these two fields, so it has to run
 * first. Edits are staged in the fields beurteilung, klassenBeurteilung, selBeurteilungsart and
 * selBewertung, which the page binds to. Saving goes through beurteilungsService, and the returned
 * DTO is written back into alleBeurteilungen so the table shows the stored state without a full
 * reload. Dialog saves refresh the page parts whose client ids ajaxListener collected in
 * updTableElement.
 */
package jsf.beurteilung.jsfApi;

import at.letto.beurteilung.dto.ActivityBeurteilungDTO;
import at.letto.beurteilung.dto.AlleBeurteilungenDTO;
import at.letto.beurteilung.dto.BeurteilungDTO;
import at.letto.beurteilung.dto.KlassenBeurteilungDTO;
import at.letto.beurteilung.dto.KlassenInfoDTO;
import at.letto.beurteilung.dto.KompetenzBeurteilungsDTO;
import at.letto.beurteilung.dto.NoteDTO;
import at.letto.beurteilung.dto.StudentDto;
import at.letto.beurteilung.dto.SubBeurteilung;
import at.letto.beurteilung.dto.TestDTO;
import at.letto.beurteilung.dto.TestversuchDTO;
import at.letto.beurteilung.service.BeurteilungConfigServiceDatabase;
import at.letto.beurteilung.service.BeurteilungService;
import at.letto.beurteilung.service.BeurteilungServiceDatabase;
import at.letto.beuteilungsschema.dto.BeurteilungsartDTO;
import at.letto.beuteilungsschema.dto.BeurteilungsconfigDTO;
import at.letto.beuteilungsschema.dto.BewertungDTO;
import at.letto.dto.ObjAndMsg;
import at.letto.dto.enums.Level;
import at.letto.dto.enums.Semestrierung;
import at.letto.kompetenzen.dto.DeskriptorDTO;
import at.letto.kompetenzen.dto.KompetenzDTO;
import at.letto.kompetenzen.service.KompetenzenService;
import at.letto.kompetenzen.service.KompetenzenServiceDatabase;
import at.letto.tests.dto.SelectEmptyTestsDTO;
import at.letto.tests.service.TestsService;
import at.letto.tests.service.TestsServiceDatabase;

import daten.database.BeurteilungsartGlobal;
import daten.database.LehrerKlasse;

import java.io.ByteArrayInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.event.AjaxBehaviorEvent;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.TestHandler;
import letto.Tools;
import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.login.UserAgentProcessor;
import letto.moodle;
import letto.xml.XMLconfig;
import letto.xml.XMLfile;

import melnoRa.dialoge.ConfigBean;
import melnoRa.dialoge.CreateTest;

import org.primefaces.PrimeFaces;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

/**
 * Exposed to EL as "beurteilung" and kept for the HTTP session, so the loaded class, the
 * selections and a half-edited assessment survive between requests of one user.
 */
@Named("beurteilung")
@SessionScoped
public class BeurteilungsHandler implements Serializable {

    /**
     * The four service fields are not injected; init builds them from the container's
     * EntityManager and UserTransaction.
     */
    private BeurteilungService beurteilungsService;

    private TestsServiceDatabase testsServiceDatabase;

    private TestsService testsService;

    private BeurteilungConfigServiceDatabase beurteilungsConfigService;

    private static final long serialVersionUID = -1444874597706660327L;
    /**
     * Container-managed persistence context, handed together with utx to every service this bean
     * constructs, including the ones created per call further down.
     */
    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;

    @Inject
    private ConfigBean conf;
    @Inject
    private ConfigApplication confApplication;
    @Inject
    private moodle m;
    @Inject
    private Login login;
    @Inject
    private TestHandler testHandler;
    @Inject
    private UserAgentProcessor ua;

    @Inject
    private ConfigApplication configApplication;

    /**
     * Null until setLehrerKlasse has run; holds the students, their assessments, class assessments
     * and class info of the loaded class.
     */
    private AlleBeurteilungenDTO alleBeurteilungen = null;

    private StudentDto userSum;


    /**
     * Semester currently shown; showBeurteilungen stores the request here and setLehrerKlasse
     * replaces it with the adapted value.
     */
    private Semestrierung selSemester;
    /**
     * Id of the loaded teacher class, reused by semester switches, searches, exports and reloads.
     */
    private int idLk;
    /**
     * User id of the class's own teacher, taken from the list of teaching teachers; the rights
     * checks and the Fremdlehrer data compare against it.
     */
    private int idKlassenLehrer;


    /**
     * Assessment currently open in the form or dialog; save, delete and cancel set it back to
     * null.
     */
    private BeurteilungDTO beurteilung;

    /**
     * Flat list of all competences of the curriculum descriptors, rebuilt on every load; the
     * competence pickers and the lookup in loadKlassenBeurteilung read from it.
     */
    private List<KompetenzDTO> kompetenzen = new ArrayList<>();
    /**
     * Selection state of the edit form: chosen Beurteilungsart and Bewertung, chosen competences
     * and their common level.
     */
    private BeurteilungsartDTO selBeurteilungsart;
    private BewertungDTO selBewertung;
    private List<KompetenzDTO> selectedKompetenzen;
    private Level selectedLevel;

    /**
     * Key into the students hash that getSelectedUser resolves.
     */
    private int idSelectedUser;

    // User
    private boolean mobile; // indicates a smartPhone

    /**
     * Grading schema of the loaded class; supplies the Beurteilungsarten, their Bewertungen and
     * the calcNote flag.
     */
    private BeurteilungsconfigDTO beurteilungsConfigDTO;
    private boolean groupEdit;
    private boolean gewichtungsInput = false;

    // Klassenbeurteilungen
    private KlassenBeurteilungDTO klassenBeurteilung;
    /**
     * Bewertungen offered for the selected Beurteilungsart in the class assessment dialog; an
     * empty list when the art cannot be resolved.
     */
    private List<BewertungDTO> userdefinedBewertungen;

    /**
     * Date of the last load; insertNotwendigeSchuelerVersuche reloads with it.
     */
    private Date datum;

    /**
     * Both ends of the test search range start at the time the bean is created.
     */
    private Date searchStart = new Date();
    private Date searchEnd = new Date();
    /**
     * Ids of test attempts found by searchTests; getSearchedClass highlights them.
     */
    private List<Integer> foundTestVersuchIDs = new ArrayList<>();

    /**
     * Comma-separated client ids refreshed after a dialog save; ajaxListener sets it, the save
     * methods split it on ",".
     */
    private String updTableElement = "";

    /**
     * Resolves the student whose id is in idSelectedUser; showKompetenzenUserDetail,
     * addKlassenbeurteilung and saveNote set that id before the page calls this.
     */
    public StudentDto getSelectedUser() {
        return alleBeurteilungen.getStudentsHash().get(idSelectedUser);
    }


    /**
     * Runs once after injection, when em and utx are available for the service constructors.
     */
    @PostConstruct
    public void init() {
        mobile = ua.isMobile();
        beurteilungsService = new BeurteilungService(em, utx);
        beurteilungsConfigService = new BeurteilungConfigServiceDatabase(em, utx);

        testsServiceDatabase = new TestsServiceDatabase(em, utx);
        testsService = new TestsService(em, utx);
    }


    // ---------------------------------------------------
    // LOAD
    // ---------------------------------------------------

    /**
     * Laden aller Beurteilungen
     *
     * @param idLk um welche Lehrerklasse handekt
     */
    public void setLehrerKlasse(int idLk, Date datum, boolean global) {
        // Logs elapsed time as a timing marker for the load.
        Tools.logTimeDiff("Start Katalog: ", false);
        this.idLk = idLk;
        // The schema is loaded first because loadBeurteilungen needs it to interpret the stored
        // assessments.
        beurteilungsConfigDTO = beurteilungsConfigService.loadSchemaByLehrerKlasse(idLk);
        KlassenInfoDTO klassenInfo = beurteilungsService.findKlassenInfo(idLk);
        // The requested semester is adapted to the class info before loading, and the adapted
        // value replaces selSemester.
        selSemester = BeurteilungService.adaptSemestrierung(selSemester, klassenInfo);
        // The display configuration under "angezeigteBeurteilungen" is the same key saveConfig
        // writes, so the user's column choices are applied on each load.
        alleBeurteilungen = beurteilungsService.loadBeurteilungen(idLk, global, selSemester, (String) conf.get("angezeigteBeurteilungen"), beurteilungsConfigDTO, klassenInfo);
        // Gives the DTO the photo directory and the photo setting from the configuration so the
        // table can show student pictures.
        alleBeurteilungen.setSchuelerFotos((String) conf.get("pathUserPhotos"), (String) conf.get("schuelerPhoto"));
        KlassenInfoDTO k = alleBeurteilungen.getKlassenInfoDTO();
        // Picks the teaching-teacher entry whose lehrer equals the class's lehrer and takes its
        // user id; if none matches, idKlassenLehrer keeps the value of the previous load (0 on the
        // first one).
        k.getUnterrichtendeLehrer().stream().filter(l -> l.getLehrer().equals(k.getLehrer())).
                map(l -> l.getIduser()).findFirst().ifPresent(id -> {
            idKlassenLehrer = id;
        });
        this.datum = datum;
        this.global = global;
        Tools.logTimeDiff("AlleBeurteilungen laden Start: ", false);
        // Rebuilt from scratch so competences of a previously loaded class do not remain.
        kompetenzen = new ArrayList<>();
        KompetenzenService kompetenzenService = new KompetenzenService(em, utx);
        // Descriptors are loaded for the semester stored in alleBeurteilungen, which may differ
        // from the requested one.
        List<DeskriptorDTO> deskriptoren = kompetenzenService.loadLehrplanDeskriptoren(idLk, alleBeurteilungen.getSelSemester());
        // Competences of every Lehrinhalt of every descriptor are appended without removing
        // duplicates, so a competence shared by two Lehrinhalte appears twice.
        deskriptoren.forEach(d -> d.getLehrinhalte().forEach(l -> {
            kompetenzen.addAll(l.getKompetenzen());
        }));
        // The list is always sorted by name after a load; a group sort has to be requested again.
        sort("Name");
    }

    /**
     * Toggles between the two halves of the year: Wintersemester leads to Sommersemester, and
     * every other value, including GanzesJahr, leads to Wintersemester.
     */
    public void changeSemester() {
        showBeurteilungen(idLk, selSemester.equals(Semestrierung.Wintersemester) ? Semestrierung.Sommersemester : Semestrierung.Wintersemester, global);
    }

    /**
     * Reloads the current class for the whole year, keeping the global flag.
     */
    public void changeGanzesJahr() {
        showBeurteilungen(idLk, Semestrierung.GanzesJahr, global);
    }

    public void setSemesterAnzeige(Semestrierung semester) {
        showBeurteilungen(idLk, semester, global);
    }

    /**
     * Starts a new individual assessment for student u and opens the form.
     */
    public void addBeurteilungIndivid(StudentDto u) {
        beurteilung = new BeurteilungDTO();
        // With at least one Beurteilungsart in the schema, the first one's name and label are
        // written into the new DTO; the selection fields are cleared below, so the form starts
        // with no art selected.
        if (beurteilungsConfigDTO.getBeurteilungsarten().size() > 0) {
            selBeurteilungsArt(beurteilungsConfigDTO.getBeurteilungsarten().get(0));
        }
        selectedLevel = Level.Grundlagen;
        // Created on first use and cleared afterwards, so the list instance bound to the page
        // stays the same.
        if (selectedKompetenzen == null) selectedKompetenzen = new ArrayList<>();
        selectedKompetenzen.clear();
        beurteilung.setIdUser(u.getId());
        beurteilung.setIdLk(idLk);
        beurteilung.setDatum(new Date());
        // A new assessment starts at 0 percent, with an empty note and weight 1.
        beurteilung.setProzent(0.);
        beurteilung.setNote("");
        beurteilung.setGewicht(1.);
        alleBeurteilungen.getKlassenInfoDTO().getIdLk();
        // Records the logged-in user as author together with the class teacher's id and the user's
        // full name.
        beurteilung.setFremdlehrer(login.getUser().getId(),idKlassenLehrer, login.getUser().getFullName());
        selBewertung = null;
        selBeurteilungsart = null;
        m.setViewName("beurteilung/neueBeurteilung", "beurteilung", "addBeurteilungIndivid", u);
    }

    /**
     * The service decides from the assessment, the class teacher and the logged-in user whether
     * editing is allowed.
     */
    private boolean checkRights(BeurteilungDTO b) {
        return beurteilungsService.checkRights(b, idKlassenLehrer, login.getIdUser());
    }

    /**
     * Opens an existing individual assessment for editing, but only if the rights check passes;
     * otherwise an error is shown and nothing changes.
     */
    public void showBeurteilungIndivid(BeurteilungDTO b) {
        if (!checkRights(b)) {
            Msg.err("Sie haben hier keine Rechte zum Ändern der Beurteilung eines Kollegen", "");
            return;
        }
        // The art is resolved through the schema from the assessment itself, and the Bewertung
        // from its note symbol.
        selBeurteilungsart = getBeurteilungsConfigDTO().getBeurteilungsart(b);
        selBewertung = selBeurteilungsart.getBewertung(b.getNote());
        // Selects those competences whose idThema equals the idKompetenz of one of the
        // assessment's competence links.
        selectedKompetenzen = kompetenzen.stream().
                filter(k -> b.getKompetenzen().stream().
                        anyMatch(ko -> ko.getIdKompetenz() == k.getIdThema())).collect(Collectors.toList());
        // The form keeps a single level, so the level of the last link wins; with no links the
        // previous selectedLevel stays.
        b.getKompetenzen().forEach(kl -> selectedLevel = kl.getLevel());
        userdefinedBewertungen = selBeurteilungsart.getBewertungen();
        beurteilung = b;
        m.setViewName("beurteilung/neueBeurteilung", "beurteilung", "showBeurteilungIndivid", b);
    }

    /**
     * Stores which table part must be refreshed after a dialog save: the client id of the parent
     * of the component that fired the event.
     */
    public void ajaxListener(final AjaxBehaviorEvent event) {
        updTableElement = event.getComponent().getParent().getClientId();
        // With calcNote the sum cell has to be refreshed too: the last three id segments are
        // dropped and ":ergSumme" is appended. Example: "f:t:2:c:x" gives
        // "f:t:2:c:x,f:t:ergSumme". The id needs at least three colon-separated segments.
        if (beurteilungsConfigDTO.isCalcNote()) {
            List<String> x = new Vector<>(Arrays.asList(updTableElement.split(":")));
            for (int i = 0; i < 3; i++) {
                x.remove(x.size()-1);
            }
            StringJoiner sj = new StringJoiner(":");
            for (String s:x) {
                sj.add(s);
            }
            updTableElement = updTableElement + "," + sj.toString() + ":ergSumme";
        }
    }

    /**
     * Variant used by the page; it opens the dialog afterwards.
     */
    public void addKlassenbeurteilung(KlassenBeurteilungDTO kbDto, StudentDto uDto, BeurteilungDTO bDto) {
        addKlassenbeurteilung(kbDto,uDto,bDto,true);
    }

    /**
     * Prepares the entry of student u in class assessment kb for editing; showDialog false lets
     * saveKlassenBeurteilung reuse it for bulk import.
     */
    public void addKlassenbeurteilung(KlassenBeurteilungDTO kb, StudentDto u, BeurteilungDTO b, boolean showDialog) {
        try {
            // Allowed when the service rights check passes or when b's Fremdlehrer equals the
            // logged-in user.
            if (!checkRights(b) && (b.getFremdLehrer()==null || !b.getFremdLehrer().equals(login.getUser()))) {
                Msg.err("Sie haben hier keine Rechte zum Ändern der Beurteilung eines Kollegen", "");
                return;
            }
            BeurteilungsartDTO ba = beurteilungsConfigDTO.getBeurteilungsart(kb);
            // Creates b if it is null, or refreshes it against the current schema.
            b = createKlassenbeurteilung(kb, u.getId(), b, ba);

            idSelectedUser = u.getId();
            beurteilung = b;
            klassenBeurteilung = kb;
            // The logged-in user becomes the recorded author of this entry.
            beurteilung.setFremdlehrer(login.getIdUser(), idKlassenLehrer,login.getNameUser());
            selBewertung = null;
            selBeurteilungsart = beurteilungsConfigDTO.getBeurteilungsart(kb);
            if (selBeurteilungsart != null) {
                userdefinedBewertungen = selBeurteilungsart.getBewertungen();
                // The Bewertung whose symbol equals the stored note is preselected; with no match
                // selBewertung stays null and saveBeurteilungButtonInput refuses to save until one
                // is chosen.
                for(BewertungDTO bew : userdefinedBewertungen) {
                    if (bew.getSymbol().equals(b.getNote())) {
                        selBewertung = bew;
                        break;
                    }
                }
                b.setBeurteilungsart(selBeurteilungsart);
            } else {
                userdefinedBewertungen = new ArrayList<>();
            }
            // "addBeurt" is the same dialog that the save methods hide.
            if (showDialog) PrimeFaces.current().executeScript("openDialog('addBeurt');");
        } catch (Exception e) {
        }
    }

    /**
     * Fills b, or a new DTO if b is null, as the entry of student idUser in class assessment kb,
     * with kb's ids and today's date, and aligns its sub-assessments with the art's sub-assessment
     * list.
     */
    public static BeurteilungDTO createKlassenbeurteilung(KlassenBeurteilungDTO kb, int idUser, BeurteilungDTO b, BeurteilungsartDTO ba) {
        if (b==null) b = new BeurteilungDTO();
        b.setIdKlassenbeurteilung(kb.getId());
        b.setIdLk(kb.getIdLk());
        b.setIdUser(idUser);
        b.setDatum(new Date());
        int anzSub = 0;

        // The art's sub-assessment spec is one string whose entries are separated by ";" or ",";
        // only the whole string is trimmed. Example: "A;B, C" becomes "A,B, C" and splits into
        // "A", "B" and " C", so anzSub is 3.
        if (!ba.getSubBeurteilungen().isEmpty()) {
            int i = 0;
            String subText = ba.getSubBeurteilungen().replaceAll(";", ",").trim();
            String det[] = subText.split(",");
            anzSub = det.length;
            for (String sub:det) {
                SubBeurteilung s = new SubBeurteilung(sub);
                BeurteilungDTO subBeurt;
                // SubBeurteilungen im Dto anlegen, bzw. wiederverwenden und mit Beurteilungsschema und ID synchronisieren
                if (b.getSubBeurteilungen().size()>i) {
                    subBeurt = b.getSubBeurteilungen().get(i);

                } else {
                    subBeurt = new BeurteilungDTO();
                    subBeurt.setIdKlassenbeurteilung(0);
                    subBeurt.setParent(b);
                    b.getSubBeurteilungen().add(subBeurt);
                }
                subBeurt.setBeurteilungsart(ba);
                // The question text is the entry's name with its factor to one decimal, formatted
                // in the default locale; a factor of 2 shows as "(2.0)".
                subBeurt.setFragetext(String.format("%s (%2.1f)",s.getName(), s.getFaktor()));
                subBeurt.setGewicht(s.getFaktor());
                // The online test of the i-th sub class assessment is copied by position; if kb
                // has fewer subs, the exception is caught and the sub keeps its previous activity.
                try {
                    subBeurt.setIdActivity(kb.getSubKlassenbeurteilungen().get(i).getIdActivity());
                    subBeurt.setActivityName(kb.getSubKlassenbeurteilungen().get(i).getActivityName());
                } catch(Exception e) {}
                i++;
            }
        }

        // Nun noch Subtests löschen, die nicht mehr da sind, wenn sie keine Werte enthalten
        Iterator<BeurteilungDTO> iter = b.getSubBeurteilungen().iterator();
        int i = 0;
        while (iter.hasNext()) {
            BeurteilungDTO s = iter.next();
            if (i>=anzSub) {
                if (s.getNote()==null || s.getNote().isEmpty()) {
                    iter.remove();
                }
            }
            i++;
        }

        // Kompetenzen
        b.getKompetenzen().clear();
        if (kb.getIdKompetenz()>0) {
            KompetenzBeurteilungsDTO link = new KompetenzBeurteilungsDTO(b.getId(),kb.getIdKompetenz(),kb.getKompetenzen(),kb.getLevel());
            b.getKompetenzen().add(link);
        }
        return b;
    }

    /**
     * Lets the service interpret the typed input against the assessment's art; a failure message
     * is shown as an error.
     */
    public void changeBeurt(BeurteilungDTO b, String inp) {
        BeurteilungsartDTO ba = beurteilungsConfigDTO.getBeurteilungsart(b);
        ObjAndMsg<BeurteilungDTO> ret = beurteilungsService.changeBeurt(b, inp, ba);
        if (!ret.msg.isOk()) Msg.err(ret.msg.getText(), "");
    }


    /**
     * Saves the dialog entry with the chosen Bewertung's symbol as note and input and its
     * percentage; without a chosen Bewertung nothing is saved.
     */
    public void saveBeurteilungButtonInput() {
        BeurteilungDTO b = beurteilung;
        if (selBewertung==null) {
            Msg.err("Keine Bewertung gesetzt!", "Speichern der Beurteilung nicht möglich");
            return;
        }
        b.setNote(selBewertung.getSymbol());
        b.setProzent(selBewertung.getProzent());
        b.setInput(selBewertung.getSymbol());
        save(b, beurteilungsConfigDTO);

        // Refreshes the client ids collected by ajaxListener, then closes the dialog.
        String [] upd = updTableElement.split(",");
        PrimeFaces.current().ajax().update(Arrays.asList(upd));
        PrimeFaces.current().executeScript("PF('addBeurt').hide();");

    }

    /**
     * Persists b and replaces the in-memory copy in alleBeurteilungen with the returned object,
     * after marking it against the schema and flagging whether its date fits the shown semester.
     */
    private void save(BeurteilungDTO b, BeurteilungsconfigDTO schema) {
        BeurteilungDTO bRet = beurteilungsService.save(b, schema);
        if (bRet!=null) bRet.mark(schema);
        boolean dateOK = alleBeurteilungen.getKlassenInfoDTO().fitsDate(b.getDatum(), selSemester);
        bRet.setDateOK(dateOK);

        alleBeurteilungen.setBeurteilung(bRet);
    }

    /**
     * Saves a class-assessment entry as it is, without taking over selBewertung, and refreshes
     * like the button save.
     */
    public void saveBeurteilungKB(BeurteilungDTO b) {
        save(b,beurteilungsConfigDTO);

        String [] upd = updTableElement.split(",");
        PrimeFaces.current().ajax().update(Arrays.asList(upd));
        PrimeFaces.current().executeScript("PF('addBeurt').hide();");
    }

    /**
     * Validates and saves the open individual assessment, then returns to the list; a failed check
     * shows a warning and keeps the form open.
     */
    public String saveBeurtIndivid() {
        // The date first has to lie inside the class's validity range.
        if (!alleBeurteilungen.getKlassenInfoDTO().fitsDate(beurteilung.getDatum())) {
            Msg.warn("Beurteilungsdatum liegt nicht im Gültigkeitsbereich dieser Klasse","Achtung: Abbruch");
            return "";
        }
        // Only for classes graded over the whole year, the date is also checked against that
        // Semestrierung.
        Semestrierung sem = alleBeurteilungen.getKlassenInfoDTO().getSemestrierung();
        if (sem!=null && sem.equals(Semestrierung.GanzesJahr)) {
            if (!alleBeurteilungen.getKlassenInfoDTO().fitsDate(beurteilung.getDatum(),sem)) {
                Msg.warn("Beurteilungsdatum liegt nicht im Gültigkeitsbereich dieses Semesters","Achtung: Abbruch");
                return "";
            }
        }
        // The Beurteilungsart string must be set and non-empty.
        if (beurteilung.getBeurteilungsart()==null || beurteilung.getBeurteilungsart().isEmpty()) {
            Msg.warn("Art der Beurteilung muss gesetzt sein!","Achtung: Abbruch");
            return "";
        }
        // Falls keine Note vorhanden ist, aber Prozent > 0 ==> rausfinden, welche Note passt
        if ((beurteilung.getNote()==null || beurteilung.getNote().isEmpty()) && beurteilung.getProzent()>0.) {
            BewertungDTO bew = beurteilungsConfigDTO.getBeurteilungsart(beurteilung).getBewertung(beurteilung.getProzent().doubleValue());
            if (bew==null) {
                Msg.warn("Note konnte nicht aus den Prozentwerten ermittelt werden!","Achtung: Abbruch");
                return "";
            }
            beurteilung.setNote(bew.getSymbol());
        }

        // Competence links are rebuilt from the selection, all with the one selected level.
        beurteilung.getKompetenzen().clear();
        for(KompetenzDTO k : selectedKompetenzen) {
            KompetenzBeurteilungsDTO link = new KompetenzBeurteilungsDTO(beurteilung.getId(), k.getIdThema(), k.getThema(),selectedLevel);
            beurteilung.getKompetenzen().add(link);
        }

        save(beurteilung,beurteilungsConfigDTO);
        m.setViewNameNoStackBack("beurteilung/beurteilungen");
        beurteilung = null;
        return "";
    }

    /**
     * Deletes the open assessment in the database and from the in-memory data, then returns to the
     * list.
     */
    public String deleteBeurtIndivid() {
        beurteilungsService.delBeurteilung(beurteilung);
        alleBeurteilungen.remove(beurteilung); // dadurch sind Frontend und DB synchron !!
        beurteilung = null;
        m.setViewNameNoStackBack("beurteilung/beurteilungen");
        return "";
    }

    /**
     * Deletes the open class-assessment entry, but only if it is one of the student's
     * class-assessment entries; the list search uses equals.
     */
    public void delBeurt() {
        BeurteilungDTO bDto = beurteilung;
        Integer idUser = bDto.getIdUser();
        List<BeurteilungDTO> beurteilungen = alleBeurteilungen.getStudentsHash().get(idUser).getKlassenBeurteilungen().values().stream().collect(Collectors.toList());
        int pos = beurteilungen.indexOf(bDto);
        if (pos < 0) return;
        beurteilungsService.delBeurteilung(bDto);

        // The slot of this class assessment is set to null rather than removed, so the student's
        // map keeps the key with no entry.
        Map<Integer, BeurteilungDTO> kbHash = alleBeurteilungen.getStudentsHash().get(idUser).getKlassenBeurteilungen();
        kbHash.put(bDto.getIdKlassenbeurteilung(),null);
    }

    /**
     * Drops the edits by forgetting the open assessment and returns to the list.
     */
    public String abbruchBeurtIndivid() {
        beurteilung = null;
        m.setViewNameNoStackBack("beurteilung/beurteilungen");
        return "";
    }


    /**
     * Starts a new class assessment dated today for the loaded class, recording the logged-in user
     * and the class teacher, with no art selected.
     */
    public void neueKlassenbeurteilung() {
        klassenBeurteilung = new KlassenBeurteilungDTO();
        klassenBeurteilung.setDatum(new Date());
        klassenBeurteilung.setIdLk(idLk);
        klassenBeurteilung.setFremdlehrer(login.getUser().getId(),idKlassenLehrer);
        selBeurteilungsart = null;
        m.setViewName("beurteilung/klassenbeurteilung", "form_breadcrumbs,navigation_test", "NONE-beurteilung", "neueKlassenbeurteilung", null);
    }

    /**
     * The name is mandatory. importNoten is split on ";", "," and any whitespace, and token i goes
     * to student i in the iteration order of the students hash. Surplus tokens are ignored. A run
     * of separators counts as one. Example: "1, 2" gives "1" and "2".
     */
    public void saveKlassenBeurteilung() {
        if (klassenBeurteilung.getName() == null || klassenBeurteilung.getName().trim().isEmpty()) {
            Msg.warn("Ein Name für die klassenweise Beurteilung ist notwendig!", "");
            return;
        }
        // Read before saving, because klassenBeurteilung is replaced by the object save returns.
        String importNoten = klassenBeurteilung.getImportNoten();

        // The selected art is applied without an error message, then the class assessment is saved
        // and added to the in-memory data before any entry is imported for it.
        setBeurteilungsartKlassenBeurteilung(selBeurteilungsart, false);
        klassenBeurteilung = beurteilungsService.save(klassenBeurteilung, beurteilungsConfigDTO);
        alleBeurteilungen.addKlassenbeurteilung(klassenBeurteilung);
        if (!importNoten.isEmpty()) {
            List<StudentDto> schueler = new ArrayList<>(alleBeurteilungen.getStudentsHash().values());
            int i = 0;
            // The input is trimmed first so leading separators do not produce an empty first
            // token. Example: " 1;2 3" yields "1", "2" and "3" for the first three students.
            for(String n : importNoten.trim().split("[;,\\s]+")) {
                if (schueler.size()>i) {
                    // For each token the entry is prepared without a dialog, the token is
                    // interpreted by changeBeurt and the result is saved.
                    addKlassenbeurteilung(klassenBeurteilung, schueler.get(i), null, false);
                    changeBeurt(beurteilung, n);
                    save(beurteilung,beurteilungsConfigDTO);
                }
                i++;
            }
        }
        // Clears the edit state left behind by the import.
        beurteilung=null;
        m.backToOldView(true);
    }


    /**
     * Gewicht der Beurteilungen eines Lehrers setzen
     *
     * @param idLk     Lehrer
     * @param gewicht  neues Gewicht
     */
    public void changeGewichtungLehrer(int idLk, double gewicht) {
        // Passes the id and the new weight to the service, which updates the data in
        // alleBeurteilungen.
        beurteilungsService.changeLehrerGewicht(idLk, gewicht, alleBeurteilungen);
    }

    /**
     * In global sum mode the weight belongs to the class assessment's teacher class; otherwise to
     * the class assessment. changeGewichtungOnlyKB differs only in the boolean passed to the
     * service.
     */
    public void changeGewichtungKB(KlassenBeurteilungDTO kbDto) {
        if (alleBeurteilungen.isGlobalSummeMode()) {
            beurteilungsService.changeLehrerGewicht(kbDto.getIdLk(), kbDto.getGewichtung(), alleBeurteilungen);
        } else {
            beurteilungsService.changeKlassenbeurteilungsGewicht(kbDto, alleBeurteilungen, true);
        }
    }

    public void changeGewichtungOnlyKB(KlassenBeurteilungDTO kbDto) {
        beurteilungsService.changeKlassenbeurteilungsGewicht(kbDto, alleBeurteilungen, false);
    }

    /**
     * The table is refreshed only when the service reports true; the Only variant passes false as
     * the third argument.
     */
    public void changeGewichtungTest(TestDTO t) {
        if (testsService.changeGewichtungTest(t, alleBeurteilungen, true)) {
            PrimeFaces.current().ajax().update(new String[]{"beurteilungTable"});
        }
    }

    public void changeGewichtungTestOnly(TestDTO t) {
        if (testsService.changeGewichtungTest(t, alleBeurteilungen, false)) {
            PrimeFaces.current().ajax().update(new String[]{"beurteilungTable"});
        }
    }


    /**
     * The service returns a non-empty message when deleting is not allowed; that message is shown
     * and nothing is deleted.
     */
    public void delKlassenBeurteilung() {
        String msg = beurteilungsService.checkRightsDelete(klassenBeurteilung, idKlassenLehrer, login.getIdUser());
        if (!msg.isEmpty()) {
            Msg.warn(msg, "");
            return;
        }

        // Only a stored class assessment (id above 0) is deleted; an unsaved one is simply left by
        // going back.
        if (klassenBeurteilung.getId() > 0) {
            beurteilungsService.delKlassenBeurteilung(klassenBeurteilung);
            alleBeurteilungen.remove(klassenBeurteilung); // dadurch sind Frontend und DB synchron !!
        }
        m.backToOldView();
    }

    public NoteDTO saveNote(NoteDTO n) {
        return saveNote(n, false);
    }

    /**
     * Saves a term grade; for any grade other than "5" the student's negative descriptor and
     * Lehrinhalt flags and descriptor visibility are all set to false in place, keeping their
     * keys.
     */
    public NoteDTO saveNote(NoteDTO n, boolean showDeskriptoren) {
        StudentDto s = alleBeurteilungen.getStudentsHash().get(n.getIdUser());
        if (!n.getNote().equals("5")) {
            s.getNegativeDeskriptoren().keySet().forEach(dId -> s.getNegativeDeskriptoren().put(dId, false));
            s.getDeskriptorVisible().keySet().forEach(dId -> s.getDeskriptorVisible().put(dId, false));
            s.getNegativeLehrinhalte().keySet().forEach(dId -> s.getNegativeLehrinhalte().put(dId, false));
        }
        // The student's flag maps are attached to the note so the service stores them with it.
        n.setNegativeDeskriptoren(s.getNegativeDeskriptoren());
        n.setNegativeLehrinhalte(s.getNegativeLehrinhalte());
        // The service result replaces n and is written into alleBeurteilungen.
        n = beurteilungsService.saveNote(n);
        alleBeurteilungen.setNote(n);
        // For a "5" with showDeskriptoren, the student's details are loaded and the dialog for
        // choosing negative Lehrinhalte opens.
        if (showDeskriptoren && n.getNote().equals("5")) {
            showKompetenzenUserDetail(n.getIdUser());
            idSelectedUser = n.getIdUser();
            PrimeFaces.current().ajax().update(new String[]{"negativeLehrinhalte"});
            PrimeFaces.current().executeScript("openDialog('negativeLehrinhalte');");
        }
        return n;
    }


    /**
     * Stores the student's group name for the loaded teacher class.
     */
    public void saveSchuelerGruppe(StudentDto student) {
        beurteilungsService.setUserGruppe(student, alleBeurteilungen.getKlassenInfoDTO().getIdLk(), student.getGruppenName());
    }


    /**
     * Takes the current display choices and stores them per user under the key setLehrerKlasse
     * reads, then reloads the view.
     */
    public void saveConfig() {
        alleBeurteilungen.setAnzeigeConfig();
        conf.set("angezeigteBeurteilungen", alleBeurteilungen.getAnzeigeConfig(), login.getUser());
        m.reloadView();
    }

    /**
     * Unknown criteria are ignored and leave the order unchanged.
     */
    public void sort(String criteria) {
        switch (criteria) {
            case "Name" -> alleBeurteilungen.sortByName();
            case "Gruppe" -> alleBeurteilungen.sortByGroup();
        }
    }

    /**
     * Finds test attempts of the loaded class within searchStart and searchEnd.
     */
    public void searchTests() {
        foundTestVersuchIDs = testsServiceDatabase.findTestVersucheInTimePeriod(searchStart, searchEnd, idLk);
    }

    /**
     * Returns the CSS class "searchFound" for attempts hit by the last search, and "" for ids of 0
     * or below and when no result exists.
     */
    public String getSearchedClass(int idTestversuch) {
        if (foundTestVersuchIDs == null) return "";
        if (idTestversuch <= 0) return "";
        if (foundTestVersuchIDs.contains(idTestversuch)) return "searchFound";
        return "";
    }

    public void setBeurteilungsartKlassenBeurteilung(BeurteilungsartDTO ba) {
        setBeurteilungsartKlassenBeurteilung(ba,true);
    }

    /**
     * Beurteilungsart der aktuellen Klassenbeurteilung setzen.
     * Eine Fehlermeldung wird nur angezeigt, wenn sendMsg gesetzt ist.
     * @param ba gewählte BeurteilungsArt
     */
    public void setBeurteilungsartKlassenBeurteilung(BeurteilungsartDTO ba, boolean sendMsg) {
        // Does nothing when there is no class assessment or no art; a message returned by the DTO
        // is shown only when sendMsg is set.
        if (klassenBeurteilung == null || ba == null) return;
        String msg = klassenBeurteilung.setBeurteilungsart(ba);
        if (!msg.isEmpty() && sendMsg) Msg.err(msg,"");
    }

    /**
     * Both sum-mode actions hand the loaded data to the service, which recalculates or resets it.
     */
    public void calcSummenModus() {
        beurteilungsService.calcSummenModus(alleBeurteilungen);
    }
    public void deactivateSummenModus() {
        beurteilungsService.deactivateSummenModus(alleBeurteilungen);
    }

    /**
     * Opens a class assessment for editing; its competence DTO is taken from kompetenzen by
     * idThema, and with no match it stays unchanged.
     */
    public void loadKlassenBeurteilung(KlassenBeurteilungDTO kbDto) {
        if (kbDto.getIdKompetenz() > 0) {
            kompetenzen.stream().filter(
                    k -> k.getIdThema() == kbDto.getIdKompetenz()).findFirst().ifPresent(
                    komp -> kbDto.setKompetenzDTO(komp));
        }
        klassenBeurteilung = kbDto;
        // The art is resolved from the schema, applied without a message and also stored as the
        // form selection.
        setBeurteilungsartKlassenBeurteilung(beurteilungsConfigDTO.getBeurteilungsart(kbDto),false);
        selBeurteilungsart = beurteilungsConfigDTO.getBeurteilungsart(kbDto);
        m.setViewName("beurteilung/klassenbeurteilung", "form_breadcrumbs,navigation_test", "beurteilung", "loadKlassenBeurteilung", new Object[]{kbDto});
    }

    /**
     * Shortcut for the non-global view.
     */
    public String showBerteilungen(int idLk, Semestrierung semester) {
        return showBeurteilungen(idLk, semester, false);
    }

    /**
     * Clears the current activity and test state, stores the semester and loads the class with
     * today's date before switching to the list view.
     */
    public String showBeurteilungen(Integer idLk, Semestrierung semester, Boolean global) {
        this.global = global;
        m.setActivity(null);
        testHandler.setA(null);
        testHandler.clearTestVersuch();
        this.selSemester = semester;
        setLehrerKlasse(idLk, new Date(), global);
        if (global) {
            m.setViewName("beurteilung/beurteilungen", "navigation_test, main", "beurteilung", "showBeurteilungen", new Object[]{idLk, selSemester, global});
        } else {
            m.setViewName("beurteilung/beurteilungen", "navigation_test, main", "beurteilung", "showBeurteilungen", new Object[]{idLk, selSemester, global});
        }
        return "";
    }

    public String addQuestion() {
        return "";
    }

    /**
     * Toggles the test handler's show mode between 1 and 2; any other value becomes 1.
     */
    public void switchShowMode() {
        if (testHandler.getShowMode() == 1) testHandler.setShowMode(2);
        else testHandler.setShowMode(1);
    }

    /**
     * Shows results only when an online test is linked to the open assessment.
     */
    public String showResults() {
        if (beurteilung.getIdActivity() > 0) m.showTestResults(beurteilung.getIdActivity());
        return "";
    }

    /**
     * Does nothing for null; otherwise shows the results of the attempt's test.
     */
    public void showErgebnisseTest(TestversuchDTO v) {
        if (v==null)
            return;
        m.showTestResultsFromTest(v.getIdTest());
    }

    /**
     * Changes the art of the open assessment and aligns its sub-assessments with the new art's
     * spec.
     */
    public void changeArt() {
        boolean online = false;
        for(BeurteilungDTO sub : beurteilung.getSubBeurteilungen()) {
            if (sub.getIdActivity()>0) {
                online = true;
                break;
            }
        }
        // If a sub has an online test the change is refused and the selection is reset to the
        // assessment's current art.
        if (online) {
            Msg.err("Für eine Teilbeurteilung ist ein Online-Test definiert.",
                    "Um die Beurteilungsart zu ändern, müssen Sie zuerst diesen Online-Test löschen");
            selBeurteilungsart = beurteilungsConfigDTO.getBeurteilungsart(beurteilung);
            return;
        }

        if (selBeurteilungsart == null) return;
        beurteilung.setBeurteilungsart(selBeurteilungsart);
        // The Bewertung is looked up again from the current note within the new art.
        selBewertung = selBeurteilungsart.getBewertung(beurteilung.getNote()); // Bewertung gleich setzen
        int i = 0;
        int anzSub = 0;
        // An empty spec removes all subs; anzSub stays 0 and the cleanup loop below has nothing
        // left to do.
        if (selBeurteilungsart.getSubBeurteilungen().isEmpty()) {
            beurteilung.getSubBeurteilungen().clear();
        } else {
            i = 0;
            String subText = selBeurteilungsart.getSubBeurteilungen().replaceAll(";", ",").trim();
            String det[] = subText.split(",");
            anzSub = det.length;
            for (String sub: det) {
                SubBeurteilung s = new SubBeurteilung(sub);
                BeurteilungDTO subBeurt;
                // SubBeurteilungen im Dto anlegen, bzw. wiederverwenden und mit Beurteilungsschema und ID synchronisieren
                if (beurteilung.getSubBeurteilungen().size() > i) {
                    subBeurt = beurteilung.getSubBeurteilungen().get(i);
                } else {
                    // A "*" in a new entry allows tests for that sub and is removed from its
                    // label; "Praxis*" gives label "Praxis" and testAllowed true. The
                    // SubBeurteilung was parsed before the star is removed, and reused subs keep
                    // their old label and flag.
                    boolean testsOK = sub.contains("*");
                    sub = sub.replaceAll("\\*","");
                    subBeurt = new BeurteilungDTO();
                    subBeurt.setIdKlassenbeurteilung(0);
                    subBeurt.setParent(beurteilung);
                    subBeurt.setBezeichnerBeurteilungsart(sub);
                    subBeurt.setTestAllowed(testsOK);
                    beurteilung.getSubBeurteilungen().add(subBeurt);
                }
                subBeurt.setBeurteilungsart(selBeurteilungsart);
                subBeurt.setFragetext(String.format("%s (%2.1f)",s.getName(), s.getFaktor()));
                subBeurt.setGewicht(s.getFaktor());
                i++;
            }
        }

        // Nun noch Subtests löschen, die nicht mehr da sind, wenn sie keine Werte enthalten
        Iterator<BeurteilungDTO> iter = beurteilung.getSubBeurteilungen().iterator();
        i=0;
        while (iter.hasNext()) {
            BeurteilungDTO s = iter.next();
            if (i>=anzSub) {
                if (s.getNote()==null || s.getNote().isEmpty()) {
                    iter.remove();
                }
            }
            i++;
        }
    }

    /**
     * Reloads the class, non-global, using the open assessment's date.
     */
    public void changeDatum() {
        setLehrerKlasse(idLk, beurteilung.getDatum(), false);
    }

    /**
     * Copies percentage, symbol and art of the chosen Bewertung into the open assessment; without
     * a choice nothing changes.
     */
    public void changeBewertung() {
        if (selBewertung == null) return;
        beurteilung.setProzent(selBewertung.getProzent());
        beurteilung.setNote(selBewertung.getSymbol());
        beurteilung.setBeurteilungsart(selBewertung.getBeurteilungsart());
    }

    /**
     * Only prints the current selection to standard output.
     */
    public void changeKompetenz() {
        System.out.println(selectedKompetenzen.toString());
    }

    public void showKompetenzenUser(int idUser) {
        showKompetenzenUserDetail(idUser);
        m.setViewName("beurteilung/beurteilungenUser", "beurteilung", "showKompetenzenUser", idUser);
    }


    /**
     * The service loads the student's test data into alleBeurteilungen; passing null instead loads
     * it for all students, as showKompetenzenAllUsers does.
     */
    public void showKompetenzenUserDetail(int idUser) {
        idSelectedUser = idUser; // damit getSelectedUser() funktioniert
        KompetenzenService kompetenzService = new KompetenzenService(em, utx);
        kompetenzService.loadLettoTests(alleBeurteilungen, idUser);
    }

    public void showKompetenzenAllUsers() {
        KompetenzenService kompetenzService = new KompetenzenService(em, utx);
        kompetenzService.loadLettoTests(alleBeurteilungen, null);
        m.setViewName("beurteilung/beurteilungenAllUsers", "beurteilung", "showKompetenzenAllUsers", (Object[]) null);
    }

    // -------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------

    public void showTestErg(int idTestversuch) {
        m.showTestResultsFromTestVersuch(idTestversuch);
    }

    /**
     * Maps a percentage to a colored cell: below 0 gives " --- ", above 85 a green double check,
     * above 65 a yellow check, anything else a red mark. Example: exactly 85 is yellow and exactly
     * 65 is red, since both bounds are strict.
     */
    public String erg(double proz) {
        if (proz < 0) return " --- ";
        if (proz > 85) return "<table width='100%' height='25pt' border='0'><tr><td style='border: 0px;text-align:center;background-color:lightgreen;' width='100%' > <b>&check; &check;</b>  </td></tr></table>";
        if (proz > 65) return "<table width='100%' height='25pt' border='0'><tr><td style='border: 0px;text-align:center;background-color:lightyellow;' width='100%' > <b>&check;</b> </td></tr></table>";
        return "<table width='100%' height='25pt' border='0'><tr><td style='border: 0px;text-align:center;background-color:#FFDDDD;' width='100%' > <b>&yen;</b> </td></tr></table>";
    }

    /**
     * At most one decimal place, so 66.666 shows as "66.7" and 50.0 as "50".
     */
    private DecimalFormat df = new DecimalFormat("#.#");

    /**
     * Builds a bar whose width is proz percent of a 100px cell, green above 50 and red otherwise;
     * the label uses df while the width uses the raw value, so 72.44 gives width 72.44% and label
     * "72.4%". A negative value gives " --- ".
     */
    public String balken(double proz) {
        if (proz < 0) return " --- ";
        String col = proz > 50 ? "lightgreen" : "#EEAAAA";
        String html = "<table width='100%' height='25pt' color='black'><tr><td style='text-align:left; width:100%'><div style='width: " + proz + "%;background-color: " + col + "'>" + proz + "%</div></td></tr></table>";
        html = "<table width='100px'><tr><td style='width:100%;'><div style='padding-top:5px;height:25px;width:" + proz + "%;background-color: " + col + "'><span style='margin-left:6px;'>" + df.format(proz) + "%</span></div></td></tr></table>";
        return html;
    }

    /**
     * Writes the art's name and label into the open assessment, which must already exist.
     */
    public void selBeurteilungsArt(BeurteilungsartDTO ba) {
        beurteilung.setBeurteilungsart(ba.getName());
        beurteilung.setBezeichnerBeurteilungsart(ba.getBezeichnung());
    }

    public void switchGoupEdit() {
        groupEdit = !groupEdit;
    }

    /**
     * True when no art is selected or the schema contains the selected one (by equals); false
     * otherwise, including when the lookup throws.
     */
    public boolean isBeurteilungsartAvailable() {
        if (selBeurteilungsart==null) return true;
        try {
            if (!beurteilungsConfigDTO.getBeurteilungsarten().contains(selBeurteilungsart)) return false;
            return true;
        } catch(Exception e) {}
        return false;
    }

    private StreamedContent userImage;
    private StreamedContent userImage1;

    /**
     * Loads the student's photo into userImage as JPEG content; on an IOException the stack trace
     * is printed and the previous image stays.
     */
    public void loadUserImage(StudentDto u) {
        try {
            Path p = getImage(u);
            // read into memory: the picture is sent after this stream is closed
            InputStream dbStream = new ByteArrayInputStream(Files.readAllBytes(p));
            setUserImage(new DefaultStreamedContent(dbStream, "image/jpeg"));
            dbStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public boolean hasPhoto(StudentDto u) {
        return getImage(u)!=null;
    }

    /**
     * Looks for "<pathUserPhotos>/<sokratesID>.jpg", adding the slash if missing; "/photos" and id
     * "123" give "/photos/123.jpg". Returns null when the file does not exist.
     */
    public Path getImage(StudentDto u) {
        String photoPath = (String) conf.get("pathUserPhotos");
        if (!photoPath.endsWith("/")) photoPath = photoPath + "/";
        File f = new File(photoPath + u.getSokratesID() + ".jpg");
        return f.exists() ? f.toPath() : null;
    }

    public void toggleGewichtungsInput() {
        gewichtungsInput = !gewichtungsInput;
    }

    /**
     * Null while no schema is loaded.
     */
    public List<BeurteilungsartDTO> getBeurteilungsarten() {
        return beurteilungsConfigDTO != null ? beurteilungsConfigDTO.getBeurteilungsarten() : null;
    }
    public Level[] getLevels() {
        return Level.values();
    }

    /**
     * The display mode travels to the page as the enum constant's name; setAnzeige converts it
     * back with valueOf, which throws for an unknown name.
     */
    public String getAnzeige() {
        return alleBeurteilungen.getAnzeige() == null ? null : alleBeurteilungen.getAnzeige().name();
    }

    public void setAnzeige(String status) {
        alleBeurteilungen.setAnzeige(AlleBeurteilungenDTO.DisplayMode.valueOf(status));
    }

    /**
     * Collects the names of the schema's online Beurteilungsarten first, then appends test modes
     * from the loaded data not already listed.
     */
    public List<String> getTypes() {
        List<String> erg = beurteilungsConfigDTO.getBeurteilungsartHash().values().stream().
                filter(ba -> ba.getBeurteilungsart() != null && ba.getBeurteilungsart().isOnline()).
                map(ba -> ba.getBeurteilungsart().getName()).collect(Collectors.toList());
        alleBeurteilungen.getTestModes().forEach(ba -> {
            if (!erg.contains(ba)) erg.add(ba);
        });
        return erg;
    }

    public AlleBeurteilungenDTO.DisplayMode [] getDisplayModes() {
        return AlleBeurteilungenDTO.DisplayMode.values();
    }

    /**
     * One column on mobile devices, two otherwise.
     */
    public int getSpalten() {
        return mobile ? 1 : 2;
    }

    public BeurteilungsartDTO getBeurteilungsart() {
        return beurteilungsConfigDTO.getBeurteilungsart(beurteilung);
    }

    /**
     * Online test configurations that create test attempts; filled on first use and kept for the
     * session.
     */
    private List<BeurteilungsartGlobal> searchModes;

    /**
     * Lists tests of the class with missing student attempts and opens the selection dialog. A
     * test is preselected when fewer attempts are missing than there are students: with 25
     * students, 3 missing is preselected and 25 missing is not.
     */
    public void selectTestsWithEmptyVersuchen() {
        if (searchModes==null) {
            searchModes = confApplication.getOnlineTests().stream().filter(c->c.isTestversuchAnlegen()).collect(Collectors.toList());
        }

        createEmptyVersuche = testsServiceDatabase.selectTestsForCreateVersuche(idLk,new Date(),searchModes.stream().map(c->c.getId()).collect(Collectors.toList()));
        int anz = alleBeurteilungen.getStudentsHash().size();
        createEmptyVersuche.forEach(ev->{
            if (ev.getAnzMissing()<anz) ev.setSel(true);
        });
        PrimeFaces.current().executeScript("PF('createMissingVersuche').show();");
    }
    /**
     * Creates the missing attempts for the selected tests, then reloads the class with the stored
     * date and global flag and refreshes the form.
     */
    public void insertNotwendigeSchuelerVersuche() {
        if (createEmptyVersuche==null) return;
        Set<Integer> ids = createEmptyVersuche.stream().filter(ev->ev.isSel()).map(ev->ev.getIdTest()).collect(Collectors.toSet());
        testsServiceDatabase.insertNotwendigeSchuelerVersuche(ids);
        setLehrerKlasse(idLk, datum, global);
        PrimeFaces.current().ajax().update(new String [] {"form_beurteilungen"});
    }

    /**
     * Persists the flag the page already set in the student's map; the note used is the winter
     * note for Wintersemester and the summer note for every other semester.
     */
    public void changeNegativDeskriptor(int idUser, int idDeskr) {
        StudentDto s = alleBeurteilungen.getStudentsHash().get(idUser);
        if (s == null) return;
        NoteDTO note = alleBeurteilungen.getSelSemester() == Semestrierung.Wintersemester ? s.getNoteWS() : s.getNoteSS();
        boolean set = s.getNegativeDeskriptoren().get(idDeskr);
        KompetenzenServiceDatabase kompetenzenService = new KompetenzenServiceDatabase(em, utx);
        kompetenzenService.changeNegativerDeskriptor(note.getId(), idDeskr, set);
    }

    /**
     * Persists the Lehrinhalt flag, then updates every descriptor group in the loaded data that
     * contains this Lehrinhalt.
     */
    public void changeNegativLehrinhalt(int idUser, int idLehrinhalt) {
        StudentDto s = alleBeurteilungen.getStudentsHash().get(idUser);
        if (s == null) return;
        NoteDTO note = alleBeurteilungen.getSelSemester() == Semestrierung.Wintersemester ? s.getNoteWS() : s.getNoteSS();
        boolean set = s.getNegativeLehrinhalte().get(idLehrinhalt);
        KompetenzenServiceDatabase kompetenzenService = new KompetenzenServiceDatabase(em, utx);
        kompetenzenService.changeNegativerLehrinhalt(note, idLehrinhalt, set);
        alleBeurteilungen.getDeskriptoren().stream().
                filter(d -> d.getLehrinhalte().stream().anyMatch(l -> l.getIdLehrinhalt() == idLehrinhalt)).
                forEach(d -> {
                    // Selecting shows all descriptors of the group; a group with exactly one
                    // descriptor gets it marked negative and stored right away.
                    if (set) {   // Lehrinhalt gewählt
                        d.getDeskriptoren().forEach(dx -> s.getDeskriptorVisible().put(dx.getIdDeskriptor(), true));
                        if (d.getDeskriptoren().size() == 1) {
                            int idDeskr = d.getDeskriptoren().get(0).getIdDeskriptor();
                            s.getNegativeDeskriptoren().put(idDeskr, true);
                            changeNegativDeskriptor(s.getId(), idDeskr);
                        }
                    } else { // Lehrinhalt abgewählt ==> Deskriptor ausblenden, wenn nicht auch ein enderer Lehrinhalt mit diesem Deskriptor gewählt ist
                        // Deselecting hides and clears the group's descriptors only if none of its
                        // Lehrinhalte is still flagged, and stores each descriptor as not
                        // negative.
                        if (d.getLehrinhalte().stream().noneMatch(l -> s.getNegativeLehrinhalte().get(l.getIdLehrinhalt()))) {
                            d.getDeskriptoren().forEach(dx -> {
                                s.getDeskriptorVisible().put(dx.getIdDeskriptor(), false);
                                s.getNegativeDeskriptoren().put(dx.getIdDeskriptor(), false);
                                kompetenzenService.changeNegativerDeskriptor(note.getId(), dx.getIdDeskriptor(), false);
                            });
                        }
                    }
                }
        );
    }


    /**
     * Null-safe lookup of the class assessment an entry belongs to.
     */
    public KlassenBeurteilungDTO getKb(BeurteilungDTO b) {
        if (b == null || alleBeurteilungen==null || alleBeurteilungen.getKlassenBeurteilungen()==null) return null;
        return alleBeurteilungen.getKlassenBeurteilungen().get(b.getIdKlassenbeurteilung());
    }

    /**
     * Null-safe lookup of the student an assessment belongs to.
     */
    public StudentDto getUser(BeurteilungDTO b) {
        if (b == null || alleBeurteilungen==null || alleBeurteilungen.getStudentsHash()==null) return null;
        return alleBeurteilungen.getStudentsHash().get(b.getIdUser());
    }

    /**
     * Saves b first so it has an id to attach the new online test to; the test's id, visibility
     * and name are copied onto the object returned by save.
     */
    public void createtest(BeurteilungDTO b) {
        CreateTest ct = (CreateTest)moodle.findBean("createtest");
        ct.setBeurteilungsMode(true);
        b = beurteilungsService.save(b, beurteilungsConfigDTO);
        ActivityBeurteilungDTO ret = ct.createTestBeurt(b.getId());
        b.setIdActivity(ret.getIdActivity());
        b.setActVisisible(ret.isVisible());
        b.setActivityName(ret.getActivityName());
    }
    /**
     * Links an activity to the open assessment; without one nothing happens.
     */
    public void setActivity(int idActivity, String name) {
        if (beurteilung != null) {
            beurteilung.setIdActivity(idActivity);
            beurteilung.setActivityName(name);
        }
    }

    /**
     * Re-reads the open class assessment by id with the loaded schema, replacing the local copy.
     */
    public void reloadKlassenbeurteilung() {
        if (klassenBeurteilung==null) return;
        klassenBeurteilung = beurteilungsService.findKlassenBeurteilung(klassenBeurteilung.getId(), alleBeurteilungen.getSchema());
    }

    /**
     * Works only for a sub class assessment: the parent is saved and put into the loaded data, and
     * the test is created for the saved sub whose name equals b's name; with no name match no test
     * is created.
     */
    public void createtestKb(KlassenBeurteilungDTO b) {
        if (b.getParent()==null) return;
        CreateTest ct = (CreateTest)moodle.findBean("createtest");
        ct.setBeurteilungsMode(true);
        klassenBeurteilung = beurteilungsService.save(b.getParent(), beurteilungsConfigDTO);
        alleBeurteilungen.setKlassenBeurteilung(klassenBeurteilung);
        // Lokales Objekt b suchen
        klassenBeurteilung.getSubKlassenbeurteilungen().stream()
                .filter(sub->sub.getName().equals(b.getName())).findFirst()
                .ifPresent(sub->ct.createTestKB(sub.getId()));
    }

    /**
     * Opens the linked activity for editing; the overload below does the same for class
     * assessments.
     */
    public void changetest(BeurteilungDTO b) {
        CreateTest ct = (CreateTest)moodle.findBean("createtest");
        ct.changeActivityById(b.getIdActivity(),true);
    }

    public void changetest(KlassenBeurteilungDTO b) {
        CreateTest ct = (CreateTest)moodle.findBean("createtest");
        ct.changeActivityById(b.getIdActivity(),true);
    }
    /**
     * Toggles visibility only when an activity is linked and records the new state on b; otherwise
     * returns false.
     */
    public boolean changeTestVisible(BeurteilungDTO b) {
        if (b.getIdActivity()>0) {
            boolean visible = m.changeVisibilityById(b.getIdActivity());
            b.setActVisisible(visible);
            return visible;
        }
        return false;
    }


    /**
     * Lets the service remove the online test of a sub class assessment using the schema.
     */
    public void deleteTestSubKb(KlassenBeurteilungDTO b) {
        beurteilungsService.delOnlineTest(b, beurteilungsConfigDTO);
    }

    public boolean changeTestVisible(KlassenBeurteilungDTO b) {
        if (b.getIdActivity()>0) {
            boolean visible = m.changeVisibilityById(b.getIdActivity());
            b.setActVisisible(visible);
            return visible;
        }
        return false;
    }
    public void showTestResuts(BeurteilungDTO b) {
        if (b.getIdActivity()>0) {
            m.showTestResults(b.getIdActivity());
        }
    }
    /**
     * Removes the online test and puts the returned assessment into the loaded data.
     */
    public void delOnlineTest(BeurteilungDTO b) {
        b = new BeurteilungServiceDatabase(em, utx).delOnlineTest(b);
        alleBeurteilungen.setBeurteilung(b);
    }
    public void selectActivity(BeurteilungDTO b) {
        if (b.getIdActivity()>0) {
            m.selectActivityById(b.getIdActivity(),true);
        }
    }

    /**
     * Exports the loaded teacher class as LETTO XML: a header, the class's own XML and the closing
     * tag.
     */
    public void exportXML() {
        Vector<String> xml = new Vector<>();
        String DatabaseInfo = "sql";
        xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<letto mode=\"" + XMLfile.FILEVERSION.LETTO_XML_V1 +"\" databaseinfo=\"" + DatabaseInfo + "\">\n");
        LehrerKlasse lk = LehrerKlasse.find(idLk,em);
        lk.toXML(xml, 1, new XMLconfig());
        xml.add("</letto>\n");
        // A copy is written under /opt/letto, named after the class, in the writer's default
        // UTF-8; write errors are ignored and the download below still happens.
        Path path = Paths.get("/opt/letto/" + alleBeurteilungen.getKlassenInfoDTO().getKlasse() + ".lto");
        try (BufferedWriter writer = Files.newBufferedWriter(path)) {
            for(String s : xml) writer.write(s);
            writer.close();
        } catch (Exception e) {
        }
        String outXML = "";
        // The same parts are joined and offered for download as "lehrerklasse.lto".
        for(String s : xml) outXML += s;
        Tools.downloadString(outXML,"lehrerklasse.lto", Tools.ExportTyp.xml);
    }

    /**
     * The loaded data renders a file and returns its name, which is sent as PDF.
     */
    public void printKatalog() {
        String filename = alleBeurteilungen.print();
        Tools.downloadPDF(filename);
    }
    /**
     * The CSV is built and downloaded with the same encoding.
     */
    public void exportKatalog(Charset encoding) {
        String csv = alleBeurteilungen.exportToString(encoding);
        Tools.downloadString(csv,"noten.csv", Tools.ExportTyp.txt,encoding);
    }








  //-----------------------------------------------------------------------------
  //  GET/SET
  //-----------------------------------------------------------------------------

    public BeurteilungService getBeurteilungsService() {
        return beurteilungsService;
    }

    public void setBeurteilungsService(BeurteilungService beurteilungsService) {
        this.beurteilungsService = beurteilungsService;
    }

    public TestsServiceDatabase getTestsServiceDatabase() {
        return testsServiceDatabase;
    }

    public void setTestsServiceDatabase(TestsServiceDatabase testsServiceDatabase) {
        this.testsServiceDatabase = testsServiceDatabase;
    }

    public TestsService getTestsService() {
        return testsService;
    }

    public void setTestsService(TestsService testsService) {
        this.testsService = testsService;
    }

    public BeurteilungConfigServiceDatabase getBeurteilungsConfigService() {
        return beurteilungsConfigService;
    }

    public void setBeurteilungsConfigService(BeurteilungConfigServiceDatabase beurteilungsConfigService) {
        this.beurteilungsConfigService = beurteilungsConfigService;
    }

    public EntityManager getEm() {
        return em;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public UserTransaction getUtx() {
        return utx;
    }

    public void setUtx(UserTransaction utx) {
        this.utx = utx;
    }

    public ConfigBean getConf() {
        return conf;
    }

    public void setConf(ConfigBean conf) {
        this.conf = conf;
    }

    public ConfigApplication getConfApplication() {
        return confApplication;
    }

    public void setConfApplication(ConfigApplication confApplication) {
        this.confApplication = confApplication;
    }

    public moodle getM() {
        return m;
    }

    public void setM(moodle m) {
        this.m = m;
    }

    public Login getLogin() {
        return login;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public TestHandler getTestHandler() {
        return testHandler;
    }

    public void setTestHandler(TestHandler testHandler) {
        this.testHandler = testHandler;
    }

    public UserAgentProcessor getUa() {
        return ua;
    }

    public void setUa(UserAgentProcessor ua) {
        this.ua = ua;
    }

    public ConfigApplication getConfigApplication() {
        return configApplication;
    }

    public void setConfigApplication(ConfigApplication configApplication) {
        this.configApplication = configApplication;
    }

    /**
     * Replacing this object changes what every action and page binding works on.
     */
    public AlleBeurteilungenDTO getAlleBeurteilungen() {
        return alleBeurteilungen;
    }

    public void setAlleBeurteilungen(AlleBeurteilungenDTO alleBeurteilungen) {
        this.alleBeurteilungen = alleBeurteilungen;
    }

    public StudentDto getUserSum() {
        return userSum;
    }

    public void setUserSum(StudentDto userSum) {
        this.userSum = userSum;
    }

    public Semestrierung getSelSemester() {
        return selSemester;
    }

    public void setSelSemester(Semestrierung selSemester) {
        this.selSemester = selSemester;
    }

    public int getIdLk() {
        return idLk;
    }

    public void setIdLk(int idLk) {
        this.idLk = idLk;
    }

    public int getIdKlassenLehrer() {
        return idKlassenLehrer;
    }

    public void setIdKlassenLehrer(int idKlassenLehrer) {
        this.idKlassenLehrer = idKlassenLehrer;
    }

    public BeurteilungDTO getBeurteilung() {
        return beurteilung;
    }

    public void setBeurteilung(BeurteilungDTO beurteilung) {
        this.beurteilung = beurteilung;
    }

    public List<KompetenzDTO> getKompetenzen() {
        return kompetenzen;
    }

    public void setKompetenzen(List<KompetenzDTO> kompetenzen) {
        this.kompetenzen = kompetenzen;
    }

    public BeurteilungsartDTO getSelBeurteilungsart() {
        return selBeurteilungsart;
    }

    public void setSelBeurteilungsart(BeurteilungsartDTO selBeurteilungsart) {
        this.selBeurteilungsart = selBeurteilungsart;
    }

    public BewertungDTO getSelBewertung() {
        return selBewertung;
    }

    public void setSelBewertung(BewertungDTO selBewertung) {
        this.selBewertung = selBewertung;
    }

    public List<KompetenzDTO> getSelectedKompetenzen() {
        return selectedKompetenzen;
    }

    public void setSelectedKompetenzen(List<KompetenzDTO> selectedKompetenzen) {
        this.selectedKompetenzen = selectedKompetenzen;
    }

    public Level getSelectedLevel() {
        return selectedLevel;
    }

    public void setSelectedLevel(Level selectedLevel) {
        this.selectedLevel = selectedLevel;
    }

    public int getIdSelectedUser() {
        return idSelectedUser;
    }

    public void setIdSelectedUser(int idSelectedUser) {
        this.idSelectedUser = idSelectedUser;
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }

    /**
     * Replacing the schema affects all art and Bewertung lookups until the next load.
     */
    public BeurteilungsconfigDTO getBeurteilungsConfigDTO() {
        return beurteilungsConfigDTO;
    }

    public void setBeurteilungsConfigDTO(BeurteilungsconfigDTO beurteilungsConfigDTO) {
        this.beurteilungsConfigDTO = beurteilungsConfigDTO;
    }

    public boolean isGroupEdit() {
        return groupEdit;
    }

    public void setGroupEdit(boolean groupEdit) {
        this.groupEdit = groupEdit;
    }

    public boolean isGewichtungsInput() {
        return gewichtungsInput;
    }

    public void setGewichtungsInput(boolean gewichtungsInput) {
        this.gewichtungsInput = gewichtungsInput;
    }

    public KlassenBeurteilungDTO getKlassenBeurteilung() {
        return klassenBeurteilung;
    }

    public void setKlassenBeurteilung(KlassenBeurteilungDTO klassenBeurteilung) {
        this.klassenBeurteilung = klassenBeurteilung;
    }

    public List<BewertungDTO> getUserdefinedBewertungen() {
        return userdefinedBewertungen;
    }

    public void setUserdefinedBewertungen(List<BewertungDTO> userdefinedBewertungen) {
        this.userdefinedBewertungen = userdefinedBewertungen;
    }

    public Date getDatum() {
        return datum;
    }

    public void setDatum(Date datum) {
        this.datum = datum;
    }

    public Date getSearchStart() {
        return searchStart;
    }

    public void setSearchStart(Date searchStart) {
        this.searchStart = searchStart;
    }

    public Date getSearchEnd() {
        return searchEnd;
    }

    public void setSearchEnd(Date searchEnd) {
        this.searchEnd = searchEnd;
    }

    public List<Integer> getFoundTestVersuchIDs() {
        return foundTestVersuchIDs;
    }

    public void setFoundTestVersuchIDs(List<Integer> foundTestVersuchIDs) {
        this.foundTestVersuchIDs = foundTestVersuchIDs;
    }

    /**
     * Expected as comma-separated client ids, the format the save methods split.
     */
    public String getUpdTableElement() {
        return updTableElement;
    }

    public void setUpdTableElement(String updTableElement) {
        this.updTableElement = updTableElement;
    }

    public DecimalFormat getDf() {
        return df;
    }

    public void setDf(DecimalFormat df) {
        this.df = df;
    }

    public StreamedContent getUserImage() {
        return userImage;
    }

    public void setUserImage(StreamedContent userImage) {
        this.userImage = userImage;
    }

    public StreamedContent getUserImage1() {
        return userImage1;
    }

    public void setUserImage1(StreamedContent userImage1) {
        this.userImage1 = userImage1;
    }

    public List<BeurteilungsartGlobal> getSearchModes() {
        return searchModes;
    }

    public void setSearchModes(List<BeurteilungsartGlobal> searchModes) {
        this.searchModes = searchModes;
    }

    /**
     * Null until a load or view switch sets it; showBeurteilungen and
     * insertNotwendigeSchuelerVersuche pass it on.
     */
    private Boolean global;

    public Boolean getGlobal() {
        return global;
    }

    public void setGlobal(Boolean global) {
        this.global = global;
    }

    HashMap<Integer, String> testNoten = new HashMap<>();

    public HashMap<Integer, String> getTestNoten() {
        return testNoten;
    }

    public void setTestNoten(HashMap<Integer, String> testNoten) {
        this.testNoten = testNoten;
    }

    /**
     * Filled by selectTestsWithEmptyVersuchen; the dialog edits the sel flags that
     * insertNotwendigeSchuelerVersuche reads.
     */
    private List<SelectEmptyTestsDTO> createEmptyVersuche;

    public List<SelectEmptyTestsDTO> getCreateEmptyVersuche() {
        return createEmptyVersuche;
    }

    public void setCreateEmptyVersuche(List<SelectEmptyTestsDTO> createEmptyVersuche) {
        this.createEmptyVersuche = createEmptyVersuche;
    }
}
