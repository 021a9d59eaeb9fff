/*
 * Builds the curriculum of a teacher-class and fills a grade book object with each pupil's
 * competence data, reading everything through KompetenzenRepo. loadLehrplanDeskriptoren turns the
 * flat competence list into descriptor groups holding Lehrinhalte and their competences.
 * loadLettoTests stores these groups and then resets and marks each pupil's negative descriptors
 * and Lehrinhalte. It also attaches the pupil's attempts and competence results. Every query uses
 * a semester filter: Wintersemester maps to 1, Sommersemester to 2, and any other value to no
 * filter.
 */
package at.letto.kompetenzen.service;

import at.letto.beurteilung.dto.AlleBeurteilungenDTO;
import at.letto.beurteilung.dto.StudentDto;
import at.letto.beuteilungsschema.dto.BeurteilungsartDTO;
import at.letto.beuteilungsschema.dto.BeurteilungsconfigDTO;
import at.letto.dto.PairIntInt;
import at.letto.dto.enums.Level;
import at.letto.dto.enums.Semestrierung;
import at.letto.kompetenzen.dto.DeskriptorDTO;
import at.letto.kompetenzen.dto.KompetenzDTO;
import at.letto.kompetenzen.dto.LehrinhaltDTO;
import at.letto.kompetenzen.dto.QuestionKompetenzenInfoDTO;
import at.letto.kompetenzen.repository.KompetenzenRepo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** The curriculum of a teacher-class and the competence results of its pupils. */
public class KompetenzenService {

    private final KompetenzenRepo kompetenzenRepo;

    public KompetenzenService(EntityManager em, UserTransaction utx) {
        this.kompetenzenRepo = new KompetenzenRepo(em, utx);
    }

    /** The number the curriculum stores for a semester: 1 winter, 2 summer, null for the whole year. */
    public static Integer semester(Semestrierung sem) {
        // Every other value, including null, gives null. Callers then pick the repository overload
        // without a semester argument.
        return sem == Semestrierung.Wintersemester ? Integer.valueOf(1) : sem == Semestrierung.Sommersemester ? Integer.valueOf(2) : null;
    }

    /**
     * The descriptors of the curriculum, each with the Lehrinhalte leading to it and their
     * competences; Lehrinhalte without a descriptor form a group with id 0.
     */
    public List<DeskriptorDTO> loadLehrplanDeskriptoren(int idLk, Semestrierung sem) {
        Integer s = semester(sem);
        // A null semester selects the overload without a semester, which returns the competences
        // of the whole year.
        List<KompetenzDTO> themen = s == null ? kompetenzenRepo.findThemen(idLk) : kompetenzenRepo.findThemen(idLk, s);
        Map<Integer, DeskriptorDTO> gruppen = new LinkedHashMap<>();
        Map<Integer, DeskriptorDTO> texte = new LinkedHashMap<>();
        List<Integer> idDeskr = new ArrayList<>();
        // Collects each positive descriptor id once. Id 0 marks a competence without a descriptor
        // and is not looked up.
        themen.forEach(t -> { if (t.getIdDeskriptor() > 0 && !idDeskr.contains(t.getIdDeskriptor())) idDeskr.add(t.getIdDeskriptor()); });
        // Maps descriptor id to loaded descriptor. It is used only to take the descriptor's text.
        kompetenzenRepo.findDeskriptoren(idDeskr).forEach(d -> texte.put(d.getIdDeskriptor(), d));
        for (KompetenzDTO t : themen) {
            // Creates one group per descriptor id, in first-seen order because the map is a
            // LinkedHashMap. For example, competences with descriptor ids 5, 0, 5 give groups 5
            // and 0 in that order. A descriptor without loaded text gets an empty name.
            DeskriptorDTO g = gruppen.computeIfAbsent(t.getIdDeskriptor(), id -> {
                DeskriptorDTO d = new DeskriptorDTO(id, texte.containsKey(id) ? texte.get(id).getDeskriptor() : "");
                // A real descriptor group lists itself as its only descriptor, so loadLettoTests
                // can iterate getDeskriptoren the same way for every group. Group 0 lists none, so
                // no descriptor flags are made for it.
                if (id > 0) d.getDeskriptoren().add(d);
                return d;
            });
            // A linear search by id merges competences of one Lehrinhalt within a group. A
            // Lehrinhalt whose competences carry different descriptors ends up in several groups.
            LehrinhaltDTO li = g.getLehrinhalte().stream().filter(l -> l.getIdLehrinhalt() == t.getIdLehrinhalt()).findFirst().orElse(null);
            if (li == null) {
                // The name stays empty here and is filled once all groups exist.
                li = new LehrinhaltDTO(t.getIdLehrinhalt(), "", t.getIdDeskriptor());
                g.getLehrinhalte().add(li);
            }
            // contains uses KompetenzDTO.equals, so a competence repeated in the query result is
            // added only once.
            if (!li.getKompetenzen().contains(t)) li.getKompetenzen().add(t);
        }
        List<Integer> idLi = new ArrayList<>();
        // This list may hold an id more than once when a Lehrinhalt sits in several groups.
        gruppen.values().forEach(g -> g.getLehrinhalte().forEach(l -> idLi.add(l.getIdLehrinhalt())));
        // Each loaded name is copied into every matching LehrinhaltDTO across all groups. An id
        // the repository does not return keeps its empty name.
        kompetenzenRepo.findLehrinhalte(idLi).forEach(l -> gruppen.values().forEach(g -> g.getLehrinhalte().stream()
                .filter(x -> x.getIdLehrinhalt() == l.getIdLehrinhalt()).forEach(x -> x.setLehrinhalt(l.getLehrinhalt()))));
        return new ArrayList<>(gruppen.values());
    }

    /**
     * Loads the competence data of the grade book for one pupil (idUser) or all (null): the
     * descriptor groups of the semester, each pupil's negative descriptors and Lehrinhalte (every
     * id of the curriculum present), the competence results and the pupil's attempts.
     */
    public void loadLettoTests(AlleBeurteilungenDTO alle, Integer idUser) {
        int idLk = alle.getKlassenInfoDTO().getIdLk();
        Integer sem = semester(alle.getSelSemester());
        // Stored before the loop, because the per-pupil loop reads the groups back from alle.
        alle.setDeskriptoren(loadLehrplanDeskriptoren(idLk, alle.getSelSemester()));
        // One of four queries is chosen by whether a single pupil and a semester are given. Each
        // pair holds the user id in val1 and the Lehrinhalt id in val2, as the filter below reads
        // them.
        List<PairIntInt> negLi = idUser == null ? (sem == null ? kompetenzenRepo.findNegativeLehrinhalte(idLk) : kompetenzenRepo.findNegativeLehrinhalte(idLk, sem))
                : (sem == null ? kompetenzenRepo.findNegativeLehrinhalteUser(idLk, idUser) : kompetenzenRepo.findNegativeLehrinhalteUser(idLk, idUser, sem));
        // Picks the query the same way for descriptors, with the descriptor id in val2.
        List<PairIntInt> negD = idUser == null ? (sem == null ? kompetenzenRepo.findNegativeDeskriptoren(idLk) : kompetenzenRepo.findNegativeDeskriptoren(idLk, sem))
                : (sem == null ? kompetenzenRepo.findNegativeDeskriptorenUser(idLk, idUser) : kompetenzenRepo.findNegativeDeskriptorenUser(idLk, idUser, sem));
        for (StudentDto s : alle.getStudentsHash().values()) {
            // When idUser is given, only that pupil is reset and filled; every other pupil keeps
            // its earlier data.
            if (idUser != null && s.getId() != idUser) continue;
            alle.getDeskriptoren().forEach(g -> {
                g.getDeskriptoren().forEach(d -> {
                    // Every curriculum id starts as false, so the maps hold every id; the negative
                    // pairs then overwrite with true. For example, with descriptors 5 and 7 and a
                    // pair (pupil, 7), 5 stays false and hidden while 7 becomes true and visible.
                    s.getNegativeDeskriptoren().put(d.getIdDeskriptor(), false);
                    s.getDeskriptorVisible().put(d.getIdDeskriptor(), false);
                });
                g.getLehrinhalte().forEach(l -> s.getNegativeLehrinhalte().put(l.getIdLehrinhalt(), false));
            });
            negLi.stream().filter(p -> p.getVal1() == s.getId()).forEach(p -> s.getNegativeLehrinhalte().put(p.getVal2(), true));
            negD.stream().filter(p -> p.getVal1() == s.getId()).forEach(p -> {
                s.getNegativeDeskriptoren().put(p.getVal2(), true);
                s.getDeskriptorVisible().put(p.getVal2(), true);
            });
            // The attempts are replaced, and the result list is cleared here. The refill below
            // therefore does not duplicate entries when the method runs again.
            s.setLettoTests(kompetenzenRepo.findBeurtLettoTest(s.getId(), idLk));
            s.getKompetenzAuswertung().clear();
        }
        // Loads the results of the whole teacher-class even for a single pupil. Rows of users
        // missing from studentsHash, or of other pupils when idUser is given, are dropped.
        kompetenzenRepo.findKomp(idLk).forEach(k -> {
            StudentDto s = alle.getStudentsHash().get(k.getIdUser());
            if (s != null && (idUser == null || s.getId() == idUser)) s.getKompetenzAuswertung().add(k);
        });
    }

    /** The questions of a pupil's tests in a competence; art is the test mode's name, looked up in the scheme. */
    public List<QuestionKompetenzenInfoDTO> loadQuestionInfoForKompetenz(int idUser, int idLk, Integer idKompetenz, Integer idLehrinhalt, String art,
                                                                        Level level, BeurteilungsconfigDTO schema) {
        // Stays null when art or schema is null, when the name is not in the scheme, or when its
        // entry has no Beurteilungsart. In those cases it is passed on as null.
        Integer idMode = null;
        if (art != null && schema != null) {
            BeurteilungsartDTO ba = schema.getBeurteilungsartHash().get(art);
            if (ba != null && ba.getBeurteilungsart() != null) idMode = ba.getBeurteilungsart().getId();
        }
        return kompetenzenRepo.loadDetailedQuestionInfo(idUser, idLk, idKompetenz, idLehrinhalt, idMode, level);
    }
}
