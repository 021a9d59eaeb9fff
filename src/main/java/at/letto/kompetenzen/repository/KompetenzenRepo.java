/*
 * Runs read-only JPQL queries through the injected EntityManager and turns test attempts, answers,
 * grade records and curriculum entities into DTO rows or entities for competence evaluation. Each
 * query method builds its query string, binds named parameters and returns the result list, so
 * callers combine the rows themselves. Several methods return an empty list at once when an id
 * collection is empty, without running a query. Single-id lookups map any exception to an empty
 * Optional.
 */
package at.letto.kompetenzen.repository;

import at.letto.dto.PairIntInt;
import at.letto.dto.enums.Level;
import at.letto.kompetenzen.dto.BeurtLettoTest;
import at.letto.kompetenzen.dto.DeskriptorDTO;
import at.letto.kompetenzen.dto.KompetenzAuswertungsDTO;
import at.letto.kompetenzen.dto.KompetenzDTO;
import at.letto.kompetenzen.dto.LehrinhaltDTO;
import at.letto.kompetenzen.dto.QuestionKompetenzenInfoDTO;
import at.letto.kompetenzen.dto.TestDetailInfoDto;

import daten.database.Deskriptor;
import daten.database.Kompetenz;
import daten.database.Lehrinhalt;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.transaction.UserTransaction;

public class KompetenzenRepo {

    /**
     * All queries are created on this EntityManager, and none of the shown methods begins, commits
     * or rolls back a transaction.
     */
    private final EntityManager em;
    private final UserTransaction utx;

    public KompetenzenRepo(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
    }

    /**
     * Returns an empty list when either id collection is empty, so no query with an empty IN list
     * is run. Each row sums soll and ist over the answer parts of one user, Lehrinhalt,
     * descriptor, test mode, competence and level. For example, parts with soll 2 and 3 and ist 1
     * and 3 in one group give soll 5 and ist 4. Because the descriptor join is a left join, a
     * Lehrinhalt with no descriptor still gives a row with a null descriptor id. A Lehrinhalt with
     * two descriptors gives two rows with the same sums.
     */
    public List<KompetenzAuswertungsDTO> findKomp(List<Integer> idAnswers, Set<Integer> idVersuche, int schulstufe, int idLk, Integer idUser) {
        if (idAnswers.isEmpty() || idVersuche.isEmpty()) return new ArrayList<>();
        String sql = "select new at.letto.kompetenzen.dto.KompetenzAuswertungsDTO(k.id, k.kompetenz, u.id, sum(tas.soll), sum(tas.ist), l.id, l.lehrinhalt, d.id, t.mode.name, ks.level) ";
        sql += "from TestVersuch v join v.user u join v.testDetails td join v.test t join td.frage f join f.question q join q.subQuestions sq join sq.kompetenzenLink ks join ks.kompetenz k join k.lehrinhalte l left join l.deskriptoren d ";
        // TestAntwort is joined by condition rather than by association. The tas.parent = a
        // condition in the WHERE clause ties the answer parts to their answer, a.testDetail = td
        // ties the answer to its test detail, and the name match ties them to the sub-question.
        sql += ", TestAntwort a join a.antwortenSubquestions tas ";
        // A LIKE with no wildcard acts as equality, so an answer part counts only for the
        // sub-question of the same name, unless the name contains % or _. Only attempts flagged
        // usedForKatalog are counted.
        sql += "where v.usedForKatalog=true and v.id in :idVersuche and tas.subQuest like sq.name and a.id in :idAnswers and tas.parent = a and a.testDetail = td ";
        // The schulstufe argument is compared with the Lehrinhalt's jahrgang, so only contents of
        // that grade appear.
        sql += "and l.jahrgang = :jahrgang ";
        // Rows come sorted by competence, then by the user's last and first name, then by level,
        // so each competence's rows stay together.
        sql += "group by u, l, d, t.mode, k, ks.level order by k, u.nachname, u.vorname, ks.level";
        return em.createQuery(sql, KompetenzAuswertungsDTO.class)
                .setParameter("idAnswers", idAnswers)
                .setParameter("idVersuche", idVersuche)
                .setParameter("jahrgang", schulstufe)
                .getResultList();
    }

    /**
     * Covers every attempt in activities of the given teacher class. For each test detail it
     * counts only answers stamped with the latest timestamp, so earlier resubmissions are ignored.
     * If two answers share that latest timestamp, both are summed. The grouping matches the other
     * findKomp overload, but this result has no ORDER BY, so row order is up to the database.
     */
    public List<KompetenzAuswertungsDTO> findKomp(int idLk) {
        String sql = "select new at.letto.kompetenzen.dto.KompetenzAuswertungsDTO(\n";
        sql += "k.id, k.kompetenz, v.user.id, sum(tas.soll), sum(tas.ist), l.id, l.lehrinhalt, d.id, t.mode.name, ks.level) \n";
        sql += "from TestAntwort a join a.antwortenSubquestions tas join a.testDetail td join td.testVersuch v join v.test t join t.activity act \n";
        sql += "join td.frage f join f.question q join q.subQuestions sq \n";
        sql += "join sq.kompetenzenLink ks join ks.kompetenz k join k.lehrinhalte l \n";
        sql += "left join l.deskriptoren d \n";
        sql += "where v.usedForKatalog=true and tas.subQuest like sq.name and act.idLk = :idLk\n";
        sql += "and a.timestamp in \n";
        sql += "(select max(ta.timestamp) from TestAntwort ta where ta.testDetail = td) \n";
        sql += "group by v.user.id, l, d, t.mode, k, ks.level \n";
        return em.createQuery(sql, KompetenzAuswertungsDTO.class)
                .setParameter("idLk", idLk)
                .getResultList();
    }

    /**
     * Lists the competences of the Lehrinhalte in subjects taught to the class, keeping only
     * contents whose jahrgang equals the class's schulstufe and whose curriculum equals the
     * class's. There is one row per competence and descriptor pair, with a null descriptor id when
     * the Lehrinhalt has none.
     */
    public List<KompetenzDTO> findThemen(int idLk) {
        String sql = "select new at.letto.kompetenzen.dto.KompetenzDTO(k.id, k.kompetenz, li.id, d.id) from Lehrinhalt li join li.kompetenzen k join li.gegenstand g join g.lehrerKlasses lk join lk.klasse kl left join li.deskriptoren d";
        sql += " where lk.id = :idLk and lk.klasse.schulstufe = li.jahrgang and kl.lehrplan = li.lehrplan ";
        return em.createQuery(sql, KompetenzDTO.class)
                .setParameter("idLk", idLk)
                .getResultList();
    }

    /**
     * Same rows as the overload above, limited to Lehrinhalte of the given semester.
     */
    public List<KompetenzDTO> findThemen(int idLk, int sem) {
        String sql = "select new at.letto.kompetenzen.dto.KompetenzDTO(k.id, k.kompetenz, li.id, d.id) from Lehrinhalt li join li.kompetenzen k join li.gegenstand g join g.lehrerKlasses lk join lk.klasse kl left join li.deskriptoren d";
        sql += " where lk.klasse.schulstufe = li.jahrgang and kl.lehrplan = li.lehrplan and li.semester = :semester and lk.id = :idLk ";
        return em.createQuery(sql, KompetenzDTO.class)
                .setParameter("idLk", idLk)
                .setParameter("semester", sem)
                .getResultList();
    }

    /**
     * Returns (user id, Lehrinhalt id) pairs from the grade records of the teacher class that list
     * a Lehrinhalt as negative. Only contents whose jahrgang equals the class's schulstufe are
     * kept.
     */
    public List<PairIntInt> findNegativeLehrinhalte(int idLk) {
        String sql = "select new at.letto.dto.PairIntInt(n.user.id, li.id) from Note n join n.negativerLehrinhalt li join n.lehrerKlasse lk where lk.id = :idLk and lk.klasse.schulstufe = li.jahrgang ";
        return em.createQuery(sql, PairIntInt.class)
                .setParameter("idLk", idLk)
                .getResultList();
    }

    /**
     * Same as above, limited to Lehrinhalte of the given semester.
     */
    public List<PairIntInt> findNegativeLehrinhalte(int idLk, int sem) {
        String sql = "select new at.letto.dto.PairIntInt(n.user.id, li.id) from Note n join n.negativerLehrinhalt li join n.lehrerKlasse lk where li.semester = :semester and lk.id = :idLk and lk.klasse.schulstufe = li.jahrgang ";
        return em.createQuery(sql, PairIntInt.class)
                .setParameter("idLk", idLk)
                .setParameter("semester", sem)
                .getResultList();
    }

    /**
     * Same as the class-wide variant, limited to one user's grade records.
     */
    public List<PairIntInt> findNegativeLehrinhalteUser(int idLk, int idUser) {
        String sql = "select new at.letto.dto.PairIntInt(n.user.id, li.id) "+
                "from Note n join n.negativerLehrinhalt li  join n.lehrerKlasse lk where lk.id = :idLk and lk.klasse.schulstufe = li.jahrgang and n.user.id = :idUser";
        return em.createQuery(sql, PairIntInt.class)
                .setParameter("idLk", idLk)
                .setParameter("idUser", idUser)
                .getResultList();
    }

    /**
     * Adds both the semester and the user filter.
     */
    public List<PairIntInt> findNegativeLehrinhalteUser(int idLk, int idUser, int sem) {
        String sql = "select new at.letto.dto.PairIntInt(n.user.id, li.id) "+
                "from Note n join n.negativerLehrinhalt li  join n.lehrerKlasse lk where li.semester = :semester and lk.id = :idLk and lk.klasse.schulstufe = li.jahrgang and n.user.id = :idUser";
        return em.createQuery(sql, PairIntInt.class)
                .setParameter("idLk", idLk)
                .setParameter("semester", sem)
                .setParameter("idUser", idUser)
                .getResultList();
    }

    /**
     * Returns (user id, descriptor id) pairs from the class's grade records that list a descriptor
     * as negative, where the descriptor's jahrgang equals the class's schulstufe.
     */
    public List<PairIntInt> findNegativeDeskriptoren(int idLk) {
        String sql = "select new at.letto.dto.PairIntInt(n.user.id, d.id) from Note n join n.negativeDeskriptoren d " +
                " join n.lehrerKlasse lk where lk.id = :idLk and lk.klasse.schulstufe = d.jahrgang ";
        return em.createQuery(sql, PairIntInt.class)
                .setParameter("idLk", idLk)
                .getResultList();
    }

    /**
     * Same as above, limited to descriptors of the given semester.
     */
    public List<PairIntInt> findNegativeDeskriptoren(int idLk, int sem) {
        String sql = "select new at.letto.dto.PairIntInt(n.user.id, d.id) from Note n join n.negativeDeskriptoren d " +
                " join n.lehrerKlasse lk where d.semester = :semester and lk.id = :idLk and lk.klasse.schulstufe = d.jahrgang ";
        return em.createQuery(sql, PairIntInt.class)
                .setParameter("idLk", idLk)
                .setParameter("semester", sem)
                .getResultList();
    }

    /**
     * Same as the class-wide descriptor variant, limited to one user.
     */
    public List<PairIntInt> findNegativeDeskriptorenUser(int idLk, int idUser) {
        String sql = "select new at.letto.dto.PairIntInt(n.user.id, d.id) from Note n join n.negativeDeskriptoren d " +
                " join n.lehrerKlasse lk where lk.id = :idLk and lk.klasse.schulstufe = d.jahrgang and n.user.id = :idUser";
        return em.createQuery(sql, PairIntInt.class)
                .setParameter("idLk", idLk)
                .setParameter("idUser", idUser)
                .getResultList();
    }

    /**
     * Adds both the semester and the user filter to the negative-descriptor pairs.
     */
    public List<PairIntInt> findNegativeDeskriptorenUser(int idLk, int idUser, int sem) {
        String sql = "select new at.letto.dto.PairIntInt(n.user.id, d.id) from Note n join n.negativeDeskriptoren d " +
                " join n.lehrerKlasse lk where d.semester = :semester and lk.id = :idLk and lk.klasse.schulstufe = d.jahrgang and n.user.id = :idUser";
        return em.createQuery(sql, PairIntInt.class)
                .setParameter("idLk", idLk)
                .setParameter("semester", sem)
                .setParameter("idUser", idUser)
                .getResultList();
    }

    /**
     * Returns an empty list for a null or empty id list. Because of the left join, it gives one
     * row per Lehrinhalt and descriptor pair, and a single row with a null descriptor id for a
     * Lehrinhalt without descriptors.
     */
    public List<LehrinhaltDTO> findLehrinhalte(List<Integer> ids) {
        if (ids == null || ids.isEmpty()) return new ArrayList<>();
        String sql = "select new at.letto.kompetenzen.dto.LehrinhaltDTO(li.id, li.lehrinhalt, d.id) from Lehrinhalt li left join li.deskriptoren d where li.id in :ids";
        return em.createQuery(sql, LehrinhaltDTO.class)
                .setParameter("ids", ids)
                .getResultList();
    }

    /**
     * Returns an empty list for a null or empty id list. Otherwise it gives one id and text row
     * per descriptor found, and ids with no match are left out.
     */
    public List<DeskriptorDTO> findDeskriptoren(List<Integer> ids) {
        if (ids == null || ids.isEmpty()) return new ArrayList<>();
        String sql = "select new at.letto.kompetenzen.dto.DeskriptorDTO(d.id, d.deskriptor) from Deskriptor d where d.id in :ids";
        return em.createQuery(sql, DeskriptorDTO.class)
                .setParameter("ids", ids)
                .getResultList();
    }

    /**
     * Returns managed Deskriptor entities rather than DTOs, and the id list is bound as given.
     */
    public List<Deskriptor> findDeskriptorenEntity(List<Integer> ids) {
        String sql = "select d from Deskriptor d where d.id in :ids";
        return em.createQuery(sql, Deskriptor.class)
                .setParameter("ids", ids)
                .getResultList();
    }

    /**
     * Returns managed Lehrinhalt entities for the given ids, and the id list is bound as given.
     */
    public List<Lehrinhalt> findLehrinhalteEntity(List<Integer> ids) {
        String sql = "select l from Lehrinhalt l where l.id in :ids";
        return em.createQuery(sql, Lehrinhalt.class)
                .setParameter("ids", ids)
                .getResultList();
    }

    /**
     * Lists the descriptors of the given semester in subjects taught to the class, limited to the
     * class's schulstufe.
     */
    public List<DeskriptorDTO> findDeskriptoren(int idLk, int sem) {
        String sql = "select new at.letto.kompetenzen.dto.DeskriptorDTO(d.id, d.deskriptor) from Deskriptor d " +
                "join d.gegenstand g join g.lehrerKlasses lk  where d.semester = :semester and lk.id = :idLk and lk.klasse.schulstufe = d.jahrgang";
        return em.createQuery(sql, DeskriptorDTO.class)
                .setParameter("idLk", idLk)
                .setParameter("semester", sem)
                .getResultList();
    }

    /**
     * Returns one row per attempt of the user in activities of the teacher class, with the
     * activity name, finished flag, achieved and possible points, and test mode name.
     */
    public List<BeurtLettoTest> findBeurtLettoTest(int idUser, int idLk) {
        String sql = "select new at.letto.kompetenzen.dto.BeurtLettoTest(act.name, v.id, v.finished, v.punkteIst, v.punkteSoll, mode.name)" +
                "from TestVersuch v join v.test t join t.mode mode join t.activity act join act.lehrerKlasse lk join v.user u " +
                "where u.id = :idUser and lk.id = :idLk order by u.nachname, u.vorname ";
        return em.createQuery(sql, BeurtLettoTest.class)
                .setParameter("idLk", idLk)
                .setParameter("idUser", idUser)
                .getResultList();
    }

    /**
     * Returns an empty list for an empty set. The left join keeps test details that have no answer
     * yet: their answer id and answer points are null. Otherwise only the answer with the latest
     * timestamp for that detail is returned, next to the question's points.
     */
    public List<TestDetailInfoDto> findTestDetails(Set<Integer> idVersuche) {
        if (idVersuche.size() == 0) return new ArrayList<>();
        String sql = "select new at.letto.kompetenzen.dto.TestDetailInfoDto(d.id, v.id, v.user.id, v.test.id, a.points, f.points, a.id) "+
                "from TestVersuch v join v.testDetails d join d.frage f join f.question q left join d.testAntworten a "+
                "where (a.id is null or a.timestamp = (select max(a1.timestamp) from TestAntwort a1 where a.testDetail = a1.testDetail)) and v.id in :idVersuche ";
        return em.createQuery(sql, TestDetailInfoDto.class)
                .setParameter("idVersuche", idVersuche)
                .getResultList();
    }

    /**
     * Any exception, including the one thrown when no row has this id, gives an empty Optional.
     */
    public Optional<Lehrinhalt> findLehrinhalt(int id) {
        try {
            String sql = "select l from Lehrinhalt l where l.id = :id";
            return Optional.of(em.createQuery(sql, Lehrinhalt.class)
                    .setParameter("id", id)
                    .getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Same lookup pattern as findLehrinhalt: a missing id or any query error gives an empty
     * Optional.
     */
    public Optional<Deskriptor> findDeskriptor(int id) {
        try {
            String sql = "select l from Deskriptor l where l.id = :id";
            return Optional.of(em.createQuery(sql, Deskriptor.class)
                    .setParameter("id", id)
                    .getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Same lookup pattern for a competence: any exception gives an empty Optional.
     */
    public Optional<Kompetenz> findKompetenz(int id) {
        try {
            String sql = "select l from Kompetenz l where l.id = :id";
            return Optional.of(em.createQuery(sql, Kompetenz.class)
                    .setParameter("id", id)
                    .getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Returns an empty list for an empty id list, without running a query.
     */
    public List<Kompetenz> findKompetenzen(List<Integer> ids) {
        if (ids.size() == 0) return new ArrayList<>();
        String sql = "select l from Kompetenz l where l.id in :ids";
        return em.createQuery(sql, Kompetenz.class)
                .setParameter("ids", ids)
                .getResultList();
    }

    /**
     * Builds the query from the filters that are not null. The join to the competence's
     * Lehrinhalte is added only when idLehrinhalt is given. Without that filter, each competence
     * row therefore is not repeated once per Lehrinhalt.
     */
    public List<QuestionKompetenzenInfoDTO> loadDetailedQuestionInfo(int idUser, int idLk, Integer idKompetenz, Integer idLehrinhalt, Integer idMode, Level level) {
        String sql = "select new at.letto.kompetenzen.dto.QuestionKompetenzenInfoDTO(q.name, q.id, act.name, k.kompetenz, td.id, sum(tas.soll), sum(tas.ist) ) ";
        sql += "from TestVersuch v join v.testDetails td join td.frage f join f.question q join q.subQuestions sq join sq.kompetenzenLink ks ";
        sql += "join ks.kompetenz k join v.test t join t.activity act " + (idLehrinhalt != null ? "join k.lehrinhalte l " : "");
        // Only the latest answer per test detail is used. Because the WHERE clause tests
        // a.timestamp and tas.subQuest, rows of test details without an answer do not pass, even
        // though the joins are left joins.
        sql += "left join td.testAntworten a left join a.antwortenSubquestions tas where a.timestamp = (select max(a1.timestamp) from TestAntwort a1 where a.testDetail = a1.testDetail) ";
        sql += "and act.idLk = :idLk and v.user.id = :idUser and tas.subQuest like sq.name ";
        if (level != null) sql += "and ks.level =:level  ";
        if (idMode != null) sql += "and t.mode.id =:idMode ";
        if (idKompetenz != null) sql += "and k.id =:idKompetenz ";
        if (idLehrinhalt != null) sql += "and l.id =:idLehrinhalt ";
        // One row per question, activity, competence and test detail, with soll and ist summed
        // over the matching answer parts. For example, two parts with soll 1 and 2 and ist 1 and 0
        // give soll 3 and ist 1.
        sql += "group by q, act, k, td";
        TypedQuery query = em.createQuery(sql, QuestionKompetenzenInfoDTO.class)
                .setParameter("idUser", idUser)
                .setParameter("idLk", idLk);
        // Each parameter is bound only when its clause was appended above, because binding a name
        // that does not occur in the query throws IllegalArgumentException. These conditions must
        // stay in step with the string conditions.
        if (level != null) query.setParameter("level", level);
        if (idMode != null) query.setParameter("idMode", idMode);
        if (idKompetenz != null) query.setParameter("idKompetenz", idKompetenz);
        if (idLehrinhalt != null) query.setParameter("idLehrinhalt", idLehrinhalt);
        return query.getResultList();
    }

}
