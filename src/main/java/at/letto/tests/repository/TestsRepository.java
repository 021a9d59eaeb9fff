/*
 * Runs JPQL queries and its own save transactions for tests and test attempts (TestVersuch), using
 * the EntityManager and UserTransaction passed to the base Repository. Several queries find, for a
 * teacher-class assignment (idLk) or a set of tests, the test–student pairs that still have no
 * attempt, by joining Activity to LehrerKlasse through a.idLk and excluding users with an existing
 * attempt in a NOT IN subquery. Other queries count the questions of an attempt, split into
 * grouped and ungrouped questions. saveTestVersuch and saveTest each begin, commit and on failure
 * roll back their own transaction and return null instead of throwing.
 */
package at.letto.tests.repository;

import at.letto.repositories.Repository;
import at.letto.tests.dto.CreateEmptyTestVersuchDTO;
import at.letto.tests.dto.SelectEmptyTestsDTO;

import daten.database.Test;
import daten.database.TestVersuch;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;

public class TestsRepository extends Repository {


    public TestsRepository(EntityManager em, UserTransaction utx) {
        super(em, utx);
    }

    /**
     * Returns each attempt id once, if at least one of its answers has a timestamp strictly
     * between searchStart and searchEnd and the attempt's test belongs to an activity of idLk.
     * Both bounds are exclusive, so an answer stamped exactly at searchStart is not found.
     */
    public List<Integer> findTestVersucheInTimePeriod(Date searchStart, Date searchEnd, int idLk){
        String sql =
                "select distinct v.id" +" from TestAntwort ta join ta.testDetail td join td.testVersuch v join v.test t join t.activity a"+
                        " where ta.timestamp > :start and ta.timestamp < :stop and a.idLk = :idLk";
        return em.createQuery(sql,Integer.class)
                .setParameter("start",searchStart)
                .setParameter("stop",searchEnd)
                .setParameter("idLk",idLk)
                .getResultList();
    }

    /*
    sucht alle Paare aus Test und Schüler, für die noch kein TestVersuch angelegt wurde
    und deren Modus das Anlegen von Testversuchen vorsieht
     */
    public List<CreateEmptyTestVersuchDTO> findStudentsForCreateVersuch(Date date, int idLk){
        // Activity and LehrerKlasse are cross-joined and tied together only by lk.id = a.idLk.
        // Each student of the class then pairs with each test of that class whose testDatum is
        // before date and whose mode has testversuchAnlegen set. The subquery drops pairs where
        // the user already has an attempt for that test, and distinct collapses repeated rows, for
        // example when the same test is reached through two activities.
        String sql = "select distinct new at.letto.tests.dto.CreateEmptyTestVersuchDTO(t.id, u.id) "+
        " from Activity a join a.test t , LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk "+
        " join t.mode m join sk.user u "+
        " where t.testDatum < :date "+
        " and lk.id = a.idLk " +
        " and lk.id =  :idLk" +
        " and m.testversuchAnlegen=true and u.id NOT IN ("+
        "   select v.user.id from TestVersuch v where v.test = t and v.user = u " +
        ")";
        return em.createQuery(sql, CreateEmptyTestVersuchDTO.class)
                .setParameter("date", date)
                .setParameter("idLk", idLk)
                .getResultList();
    }

    /*
    sucht alle Schüler der angegebenen Tests, für die noch kein TestVersuch angelegt wurde
     */
    public List<CreateEmptyTestVersuchDTO> findStudentsForCreateVersuch(Set<Integer> idTests){
        // Unlike the date variant, this one has no date, mode or idLk filter. It pairs every
        // student of every class assigned to an activity of the given tests, again leaving out
        // users who already have an attempt for that test.
        String sql = "select distinct new at.letto.tests.dto.CreateEmptyTestVersuchDTO(t.id, u.id) "+
                " from Activity a join a.test t , LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk "+
                " join t.mode m join sk.user u "+
                " where t.id in :idTests " +
                " and lk.id = a.idLk" +
                " and u.id NOT IN ("+
                "   select v.user.id from TestVersuch v where v.test = t and v.user = u " +
                ")";
        return em.createQuery(sql, CreateEmptyTestVersuchDTO.class)
                .setParameter("idTests", idTests)
                .getResultList();
    }

    public List<SelectEmptyTestsDTO> findTestsForCreateVersuch(Date date, int idLk, List<Integer> beurteilungsart){
        // Gives one row per activity and test (group by a, t), with count(sk) as the number of
        // class students who still have no attempt. For example, a class of 25 with 3 existing
        // attempts yields 22. The literal false goes into the DTO constructor's fourth argument.
        // Only tests whose assessment type id is in the beurteilungsart list are kept. A test
        // reached through two activities yields two rows.
        String sql = "select distinct new at.letto.tests.dto.SelectEmptyTestsDTO(t.id, a.name, count(sk), false, t.beurteilungsart.beurteilungsart.name) "+
                " from Activity a join a.test t , LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk "+
                " join t.beurteilungsart ba join sk.user u "+
                " where t.testDatum < :date "+
                " and lk.id = a.idLk " +
                " and lk.id =  :idLk" +
                " and ba.beurteilungsart.id in :beurteilungsart and u.id NOT IN ("+
                "   select v.user.id from TestVersuch v where v.test = t and v.user = u " +
                ")" +
                "group by a, t";
        return em.createQuery(sql, SelectEmptyTestsDTO.class)
                .setParameter("date", date)
                .setParameter("idLk", idLk)
                .setParameter("beurteilungsart", beurteilungsart)
                .getResultList();
    }

    /**
     * The entity is persisted in its own transaction, and the same instance is returned after
     * commit. On any exception a rollback is tried, errors from the rollback itself are ignored,
     * the error is reported through Msg, and null is returned. A caller therefore has to check for
     * null rather than catch.
     */
    public TestVersuch saveTestVersuch(TestVersuch testVersuch) {
        try {
            utx.begin();
            em.persist(testVersuch);
            utx.commit();
            return testVersuch;
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
            e.printStackTrace();
            return null;
        }
    }

    /**
     * getSingleResult throws when no row matches, and the catch turns this and any other exception
     * into an empty Optional.
     */
    public Optional<Test> findTestById(int id){
        try {
            String sql = "select b from Test b where b.id = :id";
            return Optional.of(em.createQuery(sql, Test.class).setParameter("id", id).getSingleResult());
        }catch (Exception e){
            return Optional.empty();
        }
    }

    /**
     * getResultStream().findFirst() yields an empty Optional for an unknown id without going
     * through an exception.
     */
    public Optional<TestVersuch> findTestVersuchById ( int id ){
        String sql = "select v from TestVersuch v where v.id = :id";
        return em.createQuery(sql,TestVersuch.class)
                .setParameter("id",id)
                .getResultStream()
                .findFirst();
    }

    /**
     * Loads all attempts for the ids in one query. Because there is no order by, the result need
     * not follow the order of idVersuche.
     */
    public List<TestVersuch> findTestVersucheById (List<Integer> idVersuche){
        String sql = "select v from TestVersuch v where v.id in :idVersuche";
        return em.createQuery(sql,TestVersuch.class)
                .setParameter("idVersuche",idVersuche)
                .getResultList();
    }

    /**
     * An id above 0 counts as already stored, so the test is merged and the managed copy returned
     * by merge replaces the argument. Otherwise it is persisted as new. On a caught failure the
     * rollback is attempted and null is returned, which changeGewichtungTest treats as "not
     * saved".
     */
    public Test saveTest ( Test test ){
            try {
                utx.begin();
                if (test.getId() > 0)
                    test = em.merge(test);
                else
                    em.persist(test);
                utx.commit();
                return test;
            } catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException | PersistenceException e) {
                try {
                    utx.rollback();
                } catch (IllegalStateException | SecurityException | SystemException e1) {
                    e1.printStackTrace();
                }
                Msg.err(e.getMessage(), "Fehler");
                e.printStackTrace();
                return null;
            }
    }

    /**
     * Anzahl Fragen in den Gruppen (in Frage enthalten)
     */
    public List<Integer> getAnzahlFragenInGruppen(int idTestVersuch) {
        // group by gr.id returns each question group reached from the attempt's questions only
        // once, with its anzahl. So three questions in one group with anzahl 2 add 2, not 6.
        // Questions without a group drop out of the inner join and are counted by
        // getAnzahlFragenOhneGruppen.
        String sql = "select gr.anzahl" +
                " from TestVersuch v join v.gruppe g " +
                " join g.testFragen f" +
                " join f.gruppeVonFragen gr" +
                " where v.id = :idTestVersuch " +
                " group by gr.id ";
        return em.createQuery(sql,Integer.class)
                .setParameter("idTestVersuch", idTestVersuch)
                .getResultList();
    }


    public long getAnzahlFragenOhneGruppen(int idTestVersuch) {
        // The left join keeps questions that have no question group, and gr.id is null then
        // selects exactly those.
        String sql = "select count(f)" +
                        " from TestVersuch v join v.gruppe g" +
                        "     join g.testFragen f left join f.gruppeVonFragen gr" +
                        "     where gr.id is null and v.id = :idTestVersuch ";
        return em.createQuery(sql,Long.class)
                .setParameter("idTestVersuch", idTestVersuch)
                .getSingleResult();
    }

    /**
     * The inner joins only produce a row when the detail exists and its question has a testGruppe,
     * so the count is 0 otherwise.
     */
    public long checkTestDetailInTest(int idTestDetail){
        String sql = "select count(td)" +
                " from TestDetail td join td.frage f join f.testGruppe g"+
                " where td.id =:idTestDetail";
        return em.createQuery(sql,Long.class)
                .setParameter("idTestDetail",idTestDetail)
                .getSingleResult();
    }
}
