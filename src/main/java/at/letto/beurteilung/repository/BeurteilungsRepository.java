/*
 * Loads and changes grading records through JPA for one LehrerKlasse (one teacher, class and
 * subject) or for a whole school year. Most reads are JPQL constructor queries that build DTOs
 * directly, keyed by a LehrerKlasse id. The "Global" variants widen that scope to every
 * LehrerKlasse of the same class and subject. Single-entity lookups turn any query exception into
 * an empty Optional. Writes run inside the shared UserTransaction with begin, work, commit, and
 * they roll back on failure, so errors come back as Msg or ObjAndMsg with MsgType.ERROR instead of
 * being thrown.
 */
package at.letto.beurteilung.repository;

import at.letto.IdEntity;
import at.letto.beurteilung.dto.BeurteilungDTO;
import at.letto.beurteilung.dto.FremdLehrerDTO;
import at.letto.beurteilung.dto.KlassenBeurteilungDTO;
import at.letto.beurteilung.dto.KlassenInfoDTO;
import at.letto.beurteilung.dto.KompetenzBeurteilungsDTO;
import at.letto.beurteilung.dto.LehrerInfoDTO;
import at.letto.beurteilung.dto.NoteDTO;
import at.letto.beurteilung.dto.StudentDto;
import at.letto.beurteilung.dto.StudentGroupDto;
import at.letto.beurteilung.dto.TestDTO;
import at.letto.beurteilung.dto.TestversuchDTO;
import at.letto.dto.Msg;
import at.letto.dto.MsgType;
import at.letto.dto.ObjAndMsg;
import at.letto.dto.PairIntString;
import at.letto.repositories.Repository;

import daten.database.Activity;
import daten.database.Beurteilung;
import daten.database.Gegenstand;
import daten.database.KlassenBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.Note;
import daten.database.SchuelerGruppe;
import daten.database.SchuelerKlasse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class BeurteilungsRepository extends Repository {
    /**
     * The inherited fields em and utx, set here, serve every method below; write methods use utx
     * to manage their own transactions.
     */
    public BeurteilungsRepository(EntityManager em, UserTransaction utx) {
        super(em, utx);
    }

    public Optional<Beurteilung> findBeurteilung(int id) {
        try {
            String sql = "select b from Beurteilung b where b.id = :id";
            // getSingleResult throws when no row or more than one row matches, and the catch turns
            // both cases into an empty Optional.
            return Optional.of(em.createQuery(sql, Beurteilung.class).setParameter("id", id).getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public Optional<KlassenBeurteilung> findKlassenBeurteilung(int id) {
        try {
            String sql = "select b from KlassenBeurteilung b where b.id = :id";
            // Cache leeren, damit die aktuellen Daten aus der Datenbank geladen werden
            em.getEntityManagerFactory().getCache().evictAll();
            return Optional.of(em.createQuery(sql, KlassenBeurteilung.class).setParameter("id", id).getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Eine Entity loeschen
     *
     * @param entity zu loeschende Entity
     * @return Rueckmeldung mit der geloeschten Entity
     */
    public <T> ObjAndMsg<T> deleteEntity(T entity) {
        try {
            utx.begin();
            // remove only accepts a managed instance, so a detached entity is merged first; the
            // merged copy is what gets removed and returned.
            entity = em.merge(entity);
            em.remove(entity);
            utx.commit();
            return new ObjAndMsg<T>(entity, "", MsgType.OK);
        } catch(NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
            // Rollback failures are only printed, so the returned message always carries the
            // original exception.
            try { utx.rollback(); } catch(IllegalStateException | SecurityException | SystemException e1) { e1.printStackTrace(); }
            e.printStackTrace();
            return new ObjAndMsg<T>(entity, e.getMessage(), MsgType.ERROR);
        }
    }

    public Optional<Integer> findLehrerID(int idLk) {
        try {
            // The id is read through the LehrerKlasse's user relation; a missing LehrerKlasse or
            // user ends in the catch and gives an empty Optional.
            String sql = "select lk.user.id from LehrerKlasse lk where lk.id = :idLk";
            return Optional.of(em.createQuery(sql, Integer.class).setParameter("idLk", idLk).getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Liefert alle Beurteilungen einer Klasse in einem Gegenstand bei einem Lehrer
     * @param idLk
     * @return
     */
    public List<BeurteilungDTO> findByLK(int idLk) {
        // The left joins keep ratings that have no KlassenBeurteilung or activity, with null kb.id
        // and act fields. The path b.beurteilungsartGlobal.name is an implicit inner join, so
        // ratings without a global Beurteilungsart are left out.
        String sql = "select new at.letto.beurteilung.dto.BeurteilungDTO(b.id, b.lehrerKlasse.id, b.user.id, kb.id,b.beurteilungsartGlobal.name, b.bezeichnerBeurteilungsart, b.datum, b.note, b.prozent, b.gewicht, b.fragetext, b.input, act.id, act.name, act.visible) " +
                     "FROM Beurteilung b " +
                     "left join b.klassenBeurteilung kb " +
                     "left join b.activity act " +
                     "where b.lehrerKlasse.id = :idLk";
        return em.createQuery(sql, BeurteilungDTO.class).setParameter("idLk", idLk).getResultList();
    }

    /**
     * Liefert alle Beurteilungen gegenstandsGLOBAL  (in Vergleichsklassen) einer Klasse
     * @param idLk
     * @return
     */
    public List<BeurteilungDTO> findGlobalByLK(int idLk) {
        String sql = "select new at.letto.beurteilung.dto.BeurteilungDTO(b.id, b.lehrerKlasse.id, b.user.id, kb.id,b.beurteilungsartGlobal.name, b.bezeichnerBeurteilungsart, b.datum, b.note, b.prozent, b.gewicht, b.fragetext, b.input, act.id, act.name, act.visible) " +
                     "FROM Beurteilung b " +
                     "left join b.klassenBeurteilung kb " +
                     "left join b.activity act " +
                     "where b.lehrerKlasse.id in " +
                     "(select x.id from LehrerKlasse lk join lk.klasse k join k.lehrerKlasses x where lk.gegenstand = x.gegenstand and lk.id=:idLk ) ";
        return em.createQuery(sql, BeurteilungDTO.class).setParameter("idLk", idLk).getResultList();
    }

    /**
     * Liefert Beurteilungen die Kind einer anderen Beurteilung sind
     * @param ids
     * @return
     */
    public List<BeurteilungDTO> findSubBeurteilungen(Set<Integer> ids) {
        // An IN clause with an empty collection parameter is not portable JPQL, so empty input
        // returns an empty list without querying.
        if(ids.size()==0) return new ArrayList<>();
        // This uses the shorter BeurteilungDTO constructor, which carries the parent id instead of
        // LehrerKlasse, user and KlassenBeurteilung ids.
        String sql = "select new at.letto.beurteilung.dto.BeurteilungDTO(b.id, b.parent.id, b.beurteilungsartGlobal.name, b.bezeichnerBeurteilungsart, b.datum, b.note, b.prozent, b.gewicht, b.fragetext, b.input, act.id, act.name, act.visible) " +
                     "FROM Beurteilung b "+
                     "left join b.activity act "+
                     "where b.parent.id in :ids";
        return em.createQuery(sql, BeurteilungDTO.class).setParameter("ids", ids).getResultList();
    }

    /**
     * Liefert: Fremdlehrer der Beurteilungen
     * @param ids
     * @return
     */
    public List<FremdLehrerDTO> findFremdLehrer(Set<Integer> ids) {
        if(ids.size()==0) return new ArrayList<>();
        // The inner join drops ratings without a Fremdlehrer; a rating with several Fremdlehrer
        // yields one row per teacher.
        String sql = "select new at.letto.beurteilung.dto.FremdLehrerDTO(b.id, fl.id, fl.nachname, fl.vorname ) " +
                     "FROM Beurteilung b join b.fremdLehrer fl where b.id in :ids";
        return em.createQuery(sql, FremdLehrerDTO.class).setParameter("ids", ids).getResultList();
    }

    /**
     * Liefert: Kompetenzen einer Beurteilung
     * @param ids
     * @return
     */
    public List<KompetenzBeurteilungsDTO> findKompetenzen(Set<Integer> ids) {
        if(ids.size()==0) return new ArrayList<>();
        // distinct collapses identical rating, competence and level rows that the two joins can
        // produce more than once.
        String sql = "select distinct new at.letto.beurteilung.dto.KompetenzBeurteilungsDTO(b.id, k.id, k.kompetenz, kl.level) " +
                     "FROM Beurteilung b join b.kompetenzenLink kl join kl.kompetenz k where b.id in :ids";
        return em.createQuery(sql, KompetenzBeurteilungsDTO.class).setParameter("ids", ids).getResultList();
    }

    /**
     * Liefert alle Klassenbeurteilungen einer Klasse in einem Gegenstand bei einem Lehrer
     * @param idLk
     * @return
     */
    public List<KlassenBeurteilungDTO> findKlassenBeurteilungDto(int idLk) {
        // The left joins on activity, Fremdlehrer and selected competence keep
        // KlassenBeurteilungen that lack them, with null ids in the DTO.
        String sql = "select new at.letto.beurteilung.dto.KlassenBeurteilungDTO(b.id, b.lehrerKlasse.id, b.name, b.aufgabenstellung, b.beurteilungsartGlobal.name, b.bezeichnerBeurteilungsart, b.gewicht, b.datum, k.id, b.selectedLevel, b.showDateBeurteilung, b.testAllowed, fl.id, act.id, act.name, act.visible) " +
                     "FROM KlassenBeurteilung b "+
                     "left join b.activity act " +
                     "left join b.fremdLehrer fl " +
                     "left join b.selKompetenz k " +
                     "where b.lehrerKlasse.id = :idLk";
        return em.createQuery(sql, KlassenBeurteilungDTO.class).setParameter("idLk", idLk).getResultList();
    }

    /**
     * Unlike findKlassenBeurteilung, this does not evict the cache and takes the first row without
     * throwing when none or several exist.
     */
    public Optional<KlassenBeurteilung> findKlassenbeurteilung(int id) {
        String sql = "select b FROM KlassenBeurteilung b where b.id = :id";
        return em.createQuery(sql, KlassenBeurteilung.class).setParameter("id", id).getResultStream().findFirst();
    }

    /**
     * Liefert Klassenbeurteilungen die Kind einer anderen Klassenbeurteilung sind
     * @param idsParents
     * @return
     */
    public List<KlassenBeurteilungDTO> findSubKlassenBeurteilungDto(Set<Integer> idsParents) {
        // The shorter KlassenBeurteilungDTO constructor carries only parent id, name, weight, test
        // flag and activity data, which is enough for child entries.
        String sql = "select new at.letto.beurteilung.dto.KlassenBeurteilungDTO(b.id, b.parent.id, b.name, b.gewicht, b.testAllowed, act.id, act.name, act.visible) "+
                     "FROM KlassenBeurteilung b " +
                     "left join b.activity act " +
                     "where b.parent.id in :idsParent";
        return em.createQuery(sql, KlassenBeurteilungDTO.class).setParameter("idsParent", idsParents).getResultList();
    }

    /**
     * Liefert alle Klassenbeurteilungen gegenstandsGLOBAL (in Vergleichsklassen) einer Klasse
     * @param idLk
     * @return
     */
    public List<KlassenBeurteilungDTO> findGlobalKlassenBeurteilungDto(int idLk) {
        String sql = "select new at.letto.beurteilung.dto.KlassenBeurteilungDTO(b.id, b.lehrerKlasse.id, b.name, b.aufgabenstellung, b.beurteilungsartGlobal.name, b.bezeichnerBeurteilungsart, b.gewicht, b.datum, k.id, b.selectedLevel, b.showDateBeurteilung, b.testAllowed, fl.id, act.id, act.name, act.visible) " +
                     "FROM KlassenBeurteilung b " +
                     "left join b.activity act " +
                     "left join b.fremdLehrer fl " +
                     "left join b.selKompetenz k " +
                     "where b.lehrerKlasse.id in " +
                     "(select x.id from LehrerKlasse lk join lk.klasse k join k.lehrerKlasses x where lk.gegenstand = x.gegenstand and lk.id=:idLk ) ";
        return em.createQuery(sql, KlassenBeurteilungDTO.class).setParameter("idLk", idLk).getResultList();
    }

    /**
     * Liefert alle Beurteilungen einer Klasse
     * @param idKlasse
     * @return
     */
    public List<BeurteilungDTO> findByKlasse(int idKlasse) {
        // This covers every LehrerKlasse of the class, whatever the subject. The path
        // b.klassenBeurteilung.id is an inner join, so only ratings linked to a KlassenBeurteilung
        // appear, unlike findByLK.
        String sql = "select new at.letto.beurteilung.dto.BeurteilungDTO(b.id, lk.id, b.user.id, b.klassenBeurteilung.id,b.beurteilungsartGlobal.name, b.bezeichnerBeurteilungsart, b.datum, b.note, b.prozent, b.gewicht, b.fragetext, b.input, act.id, act.name, act.visible) "+
                     "FROM Beurteilung b join b.lehrerKlasse lk join lk.klasse k left join b.activity act where k.id = :idKlasse";
        return em.createQuery(sql, BeurteilungDTO.class).setParameter("idKlasse", idKlasse).getResultList();
    }

    /**
     * Eine Aufgabe holen
     * @param id
     * @return
     */
    public Optional<Activity> findActivityById(int id) {
        try {
            String sql = "select a from Activity a where a.id = :id";
            return Optional.of(em.createQuery(sql, Activity.class).setParameter("id", id).getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Alle Test ohne Alle bezeichner
     * @param idLk
     * @return
     */
    public List<PairIntString> findTestsWithFullPath(int idLk) {
        // Each pair holds a test id and the path of the activity that owns it, limited to
        // activities stored under this LehrerKlasse id.
        String sql = "select new at.letto.dto.PairIntString(t.id, a.path) from Activity a join a.test t where a.idLk = :idLk";
        return em.createQuery(sql, PairIntString.class).setParameter("idLk", idLk).getResultList();
    }

    /**
     * Alle Test in allen Klassen des Gegenstandes ohne Alle bezeichner
     * @param idLk
     * @return
     */
    public List<PairIntString> findTestsGlobalWithFullPath(int idLk) {
        // The scope widens to all LehrerKlassen of the same class and subject through the same
        // subquery as the global rating queries.
        String sql = "select new at.letto.dto.PairIntString(t.id, a.path) from Activity a join a.test t where a.idLk in (select x.id from LehrerKlasse lk join lk.klasse k join k.lehrerKlasses x where lk.gegenstand = x.gegenstand and lk.id=:idLk ) ";
        return em.createQuery(sql, PairIntString.class).setParameter("idLk", idLk).getResultList();
    }

    /**
     * Alle Test ohne Alle bezeichner
     * @param idLk und Semester
     * @return
     */
    public List<PairIntString> findTestsFullPathWinterSemester(int idLk, Date semester) {
        // The date is an inclusive upper bound. Example: with a boundary of 1 Feb, a test on 31
        // Jan or 1 Feb is returned, and one on 2 Feb is not.
        String sql = "select new at.letto.dto.PairIntString(t.id, a.path) from Activity a join a.test t where a.idLk = :idLk and t.testDatum <= :semester";
        return em.createQuery(sql, PairIntString.class).setParameter("idLk", idLk).setParameter("semester",semester).getResultList();
    }

    /**
     * Alle Test in allen Klassen des Gegenstandes ohne Alle bezeichner
     * @param idLk und Semester
     * @return
     */
    public List<PairIntString> findTestsGlobalFullPathWinterSemester(int idLk, Date semester) {
        // This is the global scope combined with the same inclusive upper date bound as
        // findTestsFullPathWinterSemester.
        String sql = "select new at.letto.dto.PairIntString(t.id, a.path) from Activity a join a.test t where a.idLk in (select x.id from LehrerKlasse lk join lk.klasse k join k.lehrerKlasses x where lk.gegenstand = x.gegenstand and lk.id=:idLk )  and t.testDatum <= :semester";
        return em.createQuery(sql, PairIntString.class).setParameter("idLk", idLk).setParameter("semester",semester).getResultList();
    }

    /**
     * Alle Test ohne Alle bezeichner
     * @param idLk und Semester
     * @return
     */
    public List<PairIntString> findTestsFullPathSommerSemester(int idLk, Date semester) {
        // The date is an inclusive lower bound, so a test dated exactly on the boundary appears in
        // both the winter and the summer result.
        String sql = "select new at.letto.dto.PairIntString(t.id, a.path) from Activity a join a.test t where a.idLk = :idLk and t.testDatum >= :semester";
        return em.createQuery(sql, PairIntString.class).setParameter("idLk", idLk).setParameter("semester",semester).getResultList();
    }

    /**
     * Alle Test in allen Klassen des Gegenstandes ohne Alle bezeichner
     * @param idLk und Semester
     * @return
     */
    public List<PairIntString> findTestsGlobalFullPathSommerSemester(int idLk, Date semester) {
        // This is the global scope combined with the same inclusive lower date bound as
        // findTestsFullPathSommerSemester.
        String sql = "select new at.letto.dto.PairIntString(t.id, a.path) from Activity a join a.test t where a.idLk in (select x.id from LehrerKlasse lk join lk.klasse k join k.lehrerKlasses x where lk.gegenstand = x.gegenstand and lk.id=:idLk )  and t.testDatum >= :semester";
        return em.createQuery(sql, PairIntString.class).setParameter("idLk", idLk).setParameter("semester",semester).getResultList();
    }


    /**
     * Liefert alle Tests des Lehrers mit Id und TestVersuchen
     * @param idTests
     * @return
     */
    public List<TestversuchDTO> findTestVersuche(Set<Integer> idTests) {
        // Only attempts flagged usedForKatalog are returned. The left joins let tests without a
        // Beurteilungsart through with a null global name, while t.mode.id is an inner path join.
        String sql = "select new at.letto.beurteilung.dto.TestversuchDTO(v.id, v.user.id, t.id, v.finished, t.testDatum, v.punkteIst, v.punkteSoll, v.startdatum, t.gewichtung, a.name, a.path, t.mode.id, glob.name) "+
                "from Activity a join a.test t join t.testVersuche v left join t.beurteilungsart ba left join ba.beurteilungsart glob " +
                "where v.usedForKatalog = true and t.id in :idTests";
        return em.createQuery(sql, TestversuchDTO.class).setParameter("idTests", idTests).getResultList();
    }

    /**
     * Liefert alle Test
     * @param idTests
     * @return
     */
    public List<TestDTO> findTests(Set<Integer> idTests) {
        // The constant 0 fills the third DTO argument. The left join on gruppierung keeps
        // ungrouped tests with null group fields, and distinct removes repeated rows.
        String sql = "select distinct new at.letto.beurteilung.dto.TestDTO(t.id, a.id, 0, t.gewichtung, t.punkte, a.name, a.path, t.mode.name, glob.name, t.testDatum, g.id, g.gruppenModus) "+
                "from Activity a join a.test t left join t.gruppierung g left join t.beurteilungsart ba left join ba.beurteilungsart glob " +
                "where t.id in :idAct";
        return em.createQuery(sql, TestDTO.class).setParameter("idAct", idTests).getResultList();
    }

    /**
     * Liefert die Gruppierungen und deren Tests (nur Gruppierungen mit mehr als einem Test)
     * @param idTests
     * @return
     */
    public Map<Integer, List<Integer>> findTestGroups(Set<Integer>idTests){
        // Empty input returns an empty map, because an empty IN parameter would be passed to the
        // query otherwise.
        if(idTests.size()==0) return new HashMap<>();
        // The subquery counts the joined rows per group, which is the given tests in the group
        // times all of its tests. Example: group 7 holds tests 1 and 2, and ids are {1}; 1×2=2>1,
        // so group 7 qualifies. The outer query then lists all tests of qualifying groups, not
        // only the given ones, giving {7:[1,2]}.
        String sql = "select t.gruppierung.id, t.id from Test t "+
                "where t.gruppierung.id in (select g.id from Test t join t.gruppierung g join g.tests tg " +
                                            "where t.id in :idAct group by g " +
                                            "having count(g)>1) ";
        // Each Object[] row is grouped by its group id, and the test ids of that group are
        // collected into a list.
        return em.createQuery(sql, Object[].class).setParameter("idAct", idTests).getResultStream()
                .collect(Collectors.groupingBy(x->(int)x[0],
                         Collectors.mapping(y->(int)y[1],  Collectors.toList())));
    }

    /**
     * Liefert Erreichbare Test-Punkte
     * @param idTests
     * @return
     */
    public Map<Integer, Double> loadTestPoints(Set<Integer> idTests) {
        // Points are summed per test group and keyed by test id.
        String sql = "select distinct t.id, sum(tf.points) from Test t " +
                     "join t.testGruppe g join g.testFragen tf "+
                     "where t.id in :idAct group by g ";
        // Collectors.toMap throws IllegalStateException on a duplicate key, which happens if one
        // test id comes back in more than one group row.
        return em.createQuery(sql, Object[].class).setParameter("idAct", idTests).getResultStream()
                .collect(Collectors.toMap(x->(int)x[0], x->(double)x[1]));
    }

    /**
     * Liefert alle Noten
     * @param idLk
     * @return
     */
    public List<NoteDTO> findNoten(int idLk) {
        // The result holds one DTO per stored Note of this LehrerKlasse, with semester and warning
        // flag as stored.
        String sql = "SELECT new at.letto.beurteilung.dto.NoteDTO(n.id, lk.id, n.user.id, n.note, n.mahnung, n.semester) "+
                     "FROM Note n join n.lehrerKlasse lk where lk.id=:idLk";
        return em.createQuery(sql, NoteDTO.class).setParameter("idLk", idLk).getResultList();
    }

    /**
     * Eine Note holen
     * @param idNote
     * @return
     */
    public Optional<Note> findNote(int idNote) {
        String sql = "select n from Note n where n.id =  :idNote";
        try {
            // When no Note matches, getSingleResult throws, and the catch maps that to an empty
            // Optional.
            return Optional.of(em.createQuery(sql, Note.class).setParameter("idNote", idNote).getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Liste aller Schüler in einer Klasse/Gegenstand Kombination
     * @param idLk
     * @return
     */
    public List<StudentDto> findStudents(int idLk) {
        // Students come from the class's SchuelerKlasse links. The constant 0 and empty string
        // fill the last two DTO fields, and distinct drops duplicate students. The inner join on
        // lk.gegenstand requires the LehrerKlasse to have a subject.
        String sql = "SELECT distinct new at.letto.beurteilung.dto.StudentDto(s.id, lk.id, s.nachname, s.vorname, s.name, s.sokratesID, 0, '') " +
                     "FROM LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk join sk.user s join lk.gegenstand g where lk.id= :idLk";
        return em.createQuery(sql, StudentDto.class).setParameter("idLk", idLk).getResultList();
    }

    /**
     * Liste der Schuelergruppen innerhalb der Lehrklasse
     * @param idLk
     * @return
     */
    public List<StudentGroupDto> findStudentGroups(int idLk) {
        // Only groups whose subject matches the LehrerKlasse's subject are kept, and a student in
        // several such groups yields several entries.
        String sql = "SELECT new at.letto.beurteilung.dto.StudentGroupDto(sg.id, sk.user.id, sg.gruppenName) "+
                     "FROM LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk join sk.schuelerGruppen sg join lk.gegenstand g "+
                     "where sg.gegenstand = g and lk.id= :idLk";
        return em.createQuery(sql, StudentGroupDto.class).setParameter("idLk", idLk).getResultList();
    }

    public Optional<KlassenInfoDTO> findKlassenInfo(int idLk) {
        // The join through department and school to the global configs needs a config named
        // 'lizenz'. If there is none, or more than one row matches, getSingleResult throws and an
        // empty Optional is returned.
        String sql = "select new at.letto.beurteilung.dto.KlassenInfoDTO(lk.id, k.name, k.jahrgang, g.name, u.vorname, u.nachname, sj.name, sj.von, sj.bis, sj.semester, k.semester, c.text) "+
                "from LehrerKlasse lk join lk.klasse k join k.schuljahr sj join lk.gegenstand g join lk.user u join k.abteilung a join a.schule s join s.globalConfigs c " +
                "where lk.id = :idLk and c.name like 'lizenz' ";
        try {
            return Optional.of(em.createQuery(sql, KlassenInfoDTO.class).setParameter("idLk", idLk).getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Liefert die Lehrer der Klasse
     */
    public List<LehrerInfoDTO> findLehrerInKlasse(int idLk) {
        // The result lists every LehrerKlasse of the same class and subject, the given one
        // included, with its weighting.
        String sql = "SELECT new at.letto.beurteilung.dto.LehrerInfoDTO(l.user.id, l.id, l.user.nachname, l.user.vorname, l.gewichtung) "+
                "FROM LehrerKlasse lk join lk.klasse k join k.lehrerKlasses l where l.gegenstand = lk.gegenstand and lk.id= :idLk";
        return em.createQuery(sql, LehrerInfoDTO.class).setParameter("idLk", idLk).getResultList();
    }

    public Optional<SchuelerGruppe> findUserGruppe(int idLk, int idUser) {
        // Groups are reached through the LehrerKlasse's subject and the user, not through the
        // LehrerKlasse's class; when several match, findFirst picks one with no defined order.
        String sql = "select sg from LehrerKlasse lk join lk.gegenstand g join g.schuelerGruppen sg join sg.schuelerKlasse sk join sk.user u where u.id =:idUser and lk.id = :idLk ";
        return em.createQuery(sql,SchuelerGruppe.class).setParameter("idUser",idUser).setParameter("idLk", idLk).getResultStream().findFirst();
    }

    public Optional<SchuelerGruppe> findUserGruppe(int id) {
        String sql = "select sg from SchuelerGruppe sg where sg.id= :id ";
        return em.createQuery(sql,SchuelerGruppe.class).setParameter("id",id).getResultStream().findFirst();
    }

    public Gegenstand findGegenstand(int idLk) {
        String sql = "select g from LehrerKlasse lk join lk.gegenstand g where lk.id = :idLk ";
        // This returns null instead of an empty Optional when the LehrerKlasse is missing, so
        // callers must check for null.
        return em.createQuery(sql,Gegenstand.class).setParameter("idLk", idLk).getResultStream().findFirst().orElse(null);
    }

    public Optional<SchuelerKlasse> findSchuelerKlasse(int idLk, int idUser) {
        // The SchuelerKlasse links the user to the LehrerKlasse's class; an empty Optional means
        // the user is not enrolled in that class.
        String sql = "select sk from LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk join sk.user u where lk.id = :idLk and u.id = :idUser" ;
        return em.createQuery(sql,SchuelerKlasse.class).setParameter("idLk", idLk).setParameter("idUser", idUser).getResultStream().findFirst();
    }

    /**
     * Eine Entity nur speichern
     */
    public <T extends IdEntity> ObjAndMsg<T> saveEntity(T entity){
        try {
            utx.begin();
            // An id of 0 marks a new entity to persist. Any other id is merged, and the returned
            // ObjAndMsg holds the managed copy, so callers must keep using the returned entity
            // rather than the one passed in.
            if(entity.getId()==0) {
                em.persist(entity);
            } else {
                entity = em.merge(entity);
            }
            utx.commit();
            return new ObjAndMsg<T>(entity,"", MsgType.OK);
        } catch(Exception e) {
            // Rollback errors are swallowed so the response still reports the original save
            // failure.
            try { utx.rollback(); } catch(Exception e1) { }
            return new ObjAndMsg<T>(entity,"Fehler beim Speichern der Entity: " + e.getMessage(), MsgType.ERROR);
        }
    }

    /**
     * Aendert die Gewichtung der LehrerKlasse
     */
    public Msg changeLehrerKlasseGewicht(int idLk, double gewicht){
        try {
            // The weighting is changed on the loaded object before the transaction starts; merge
            // inside the transaction then writes it.
            LehrerKlasse lk = LehrerKlasse.find(idLk, em);
            lk.setGewichtung(gewicht);
            utx.begin();
            lk = em.merge(lk);
            utx.commit();
            return new Msg("", MsgType.OK);
        } catch(Exception e) {
            return new Msg(e.getMessage(), MsgType.ERROR);
        }
    }

    /**
     * Liefert id's der Beurteilungen im Schuljahr
     */
    public List<Integer> findBeurteilungenSchuljahr(int idSchuljahr){
        // The ids are collected by following each rating through LehrerKlasse and class to the
        // class's school year, and distinct removes duplicates.
        String sql = "select distinct b.id from Beurteilung b join b.lehrerKlasse lk join lk.klasse k join k.schuljahr sj "+
                     "where b.id is not null and sj.id = :idSchuljahr";
        return em.createQuery(sql, Integer.class).setParameter("idSchuljahr", idSchuljahr).getResultList();
    }

    /**
     * Loescht alle Sub-Beurteilungen
     * @param idsParents
     */
    public Msg deleteSubBeurteilungen(List<Integer> idsParents) {
        // Empty input returns OK with an explanatory text, so callers must check the MsgType, not
        // the message, to detect failure.
        if(idsParents.size()==0) return new Msg("Keine Beurteilungen übergeben",MsgType.OK);
        try {
            utx.begin();
            // A bulk JPQL delete skips JPA cascades and does not update entities already loaded in
            // the persistence context. Rows that reference the deleted children are not removed by
            // this call.
            em.createQuery("delete from Beurteilung b where b.parent in :ids").setParameter("ids", idsParents).executeUpdate();
            utx.commit();
            return new Msg("",MsgType.OK);
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) { e1.printStackTrace(); }
            e.printStackTrace();
            return new Msg(e.getMessage(), MsgType.ERROR);
        }
    }

    /**
     * Loescht Kompetenzlinks zu Beurteilungen
     * @param idsBeurteilungen
     */
    public Msg deleteKompetenzlinks(List<Integer> idsBeurteilungen) {
        if(idsBeurteilungen.size()==0) return new Msg("Keine Beurteilungen übergeben",MsgType.OK);
        try {
            utx.begin();
            // This is a bulk delete of competence links for the given ratings; it runs in its own
            // transaction, separate from any rating deletion.
            em.createQuery("delete from KompetenzBeurteilung kb where kb.beurteilung in :ids").setParameter("ids", idsBeurteilungen).executeUpdate();
            utx.commit();
            return new Msg("",MsgType.OK);
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) { e1.printStackTrace(); }
            e.printStackTrace();
            return new Msg(e.getMessage(), MsgType.ERROR);
        }
    }

    /**
     * Loescht allle Kompetenzlinks zu Beurteilungen
     */
    public Msg deleteAllKompetenzlinks() {
        try {
            utx.begin();
            // With no where clause, this removes every KompetenzBeurteilung row in the database.
            em.createQuery("delete from KompetenzBeurteilung kb").executeUpdate();
            utx.commit();
            return new Msg("",MsgType.OK);
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) { e1.printStackTrace(); }
            e.printStackTrace();
            return new Msg(e.getMessage(), MsgType.ERROR);
        }
    }


    /**
     * Loescht die Beurteilungen mit den uebergebenen ids
     * @param ids
     */
    public Msg deleteBeurteilungen(List<Integer> ids) {
        if(ids.size()==0) return new Msg("Keine Beurteilungen übergeben",MsgType.OK);
        try {
            utx.begin();
            em.createQuery("delete from Beurteilung where id in :ids").setParameter("ids", ids).executeUpdate();
            utx.commit();
            return new Msg("",MsgType.OK);
        } catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException | PersistenceException e) {
            try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { e1.printStackTrace(); }
            e.printStackTrace();
            return new Msg(e.getMessage(), MsgType.ERROR);
        }
    }

    /**
     * Loescht allle Beurteilungen
     */
    public Msg deleteAllBeurteilungen() {
        try {
            utx.begin();
            // This deletes every Beurteilung row without a filter, as a bulk statement that
            // bypasses cascades.
            em.createQuery("delete from Beurteilung b").executeUpdate();
            utx.commit();
            return new Msg("",MsgType.OK);
        } catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException | PersistenceException e) {
            try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { e1.printStackTrace(); }
            e.printStackTrace();
            return new Msg(e.getMessage(), MsgType.ERROR);
        }
    }

    public List<String> findActivitiesInKlasse(int idLk) {
        // The path a.activityType.description is an inner join, so activities without a type are
        // excluded; like without a wildcard matches 'Folder' exactly, with case sensitivity set by
        // the database.
        String sql = "select a.path from Activity a where a.activityType.description like 'Folder' and a.idLk = :idLk";
        return em.createQuery(sql, String.class).setParameter("idLk",idLk).getResultList();
    }
}
