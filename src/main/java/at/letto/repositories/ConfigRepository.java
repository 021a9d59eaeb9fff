/*
 * Data access for global and per-user configuration entries and for clearing test results by
 * school year. The save methods insert or merge inside the UserTransaction and return null after a
 * rollback. The test and activity delete methods each run one JPQL bulk statement in their own
 * transaction; on failure they roll back, print the stack trace and do not rethrow. Bulk deletes
 * bypass entity cascades, so where foreign keys link the tables, a purge runs children first:
 * answer subquestions, answers, test details, attempts, activities, and the school year last.
 */
package at.letto.repositories;

import daten.database.ConfigUser;
import daten.database.GlobalConfig;
import daten.database.Schuljahr;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/**
 * em and utx come from Repository; the constructor hands both to super.
 */
public class ConfigRepository extends Repository{

    public ConfigRepository(EntityManager em, UserTransaction utx) {
        super(em,utx);
    }

    /**
     * Persists when the id is 0 and merges otherwise. Merge yields a managed copy rather than the
     * argument, so callers must use the returned object; null means the transaction was rolled
     * back.
     */
    public GlobalConfig save(GlobalConfig globalConfig) {
        try {
            utx.begin();
            if (globalConfig.getId()==0) {
                em.persist(globalConfig);
            } else {
                globalConfig = em.merge(globalConfig);

            }
            utx.commit();
            return globalConfig;
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e2) {}
            return null;
        }
    }

    /** Inserts a user's entry when its id is 0, otherwise merges it; null after a rollback. */
    public ConfigUser save(ConfigUser configUser) {
        try {
            utx.begin();
            if (configUser.getId()==0) em.persist(configUser);
            else configUser = em.merge(configUser);
            utx.commit();
            return configUser;
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e2) {}
            return null;
        }
    }

    /**
     * The delete matches by id alone, so the other fields of the object passed in play no part.
     */
    public void delete(GlobalConfig globalConfig) {
        execUpdateQuery(
          em.createQuery("delete from GlobalConfig c where c.id = :id").setParameter("id", globalConfig.getId())
        );
    }

    public void deleteUserConf(long confId) {
        execUpdateQuery(
            em.createQuery("delete from ConfigUser c where c.id = :id").setParameter("id", confId));
    }

    public List<GlobalConfig> findAllGlobalConfig(int idSchule) {
        // The left join keeps entries without a school alongside those of school idSchule, ordered
        // by school name descending.
        String sql ="SELECT g FROM GlobalConfig g left join g.schule s where s is null or s.id = :idSchule order by s.name desc ";
        return em.createQuery(sql, GlobalConfig.class).setParameter("idSchule", idSchule).getResultList();
    }

    public List<GlobalConfig> findGlobalConfigByName(String name, Integer idSchule) {
        // The name goes to LIKE, so a pattern with % may be passed; entries without a school match
        // for any idSchule.
        String sql = "SELECT g FROM GlobalConfig g where (g.schule is null or g.schule.id = :idSchule) and g.name like :name";
        return em.createQuery(sql, GlobalConfig.class)
            .setParameter("name", name)
            .setParameter("idSchule", idSchule)
            .getResultList();
    }

    public Optional<ConfigUser> findUserConfig(String name, int idUser) {
        String sql = "SELECT c FROM ConfigUser c where c.user.id = :idUser and c.name like :name";
        // LIKE can match several rows; only the first row returned is kept, and no match gives an
        // empty Optional.
        return em.createQuery(sql, ConfigUser.class)
                .setParameter("idUser", idUser)
                .setParameter("name", name)
                .getResultStream().findFirst();
    }

    public List<ConfigUser> findAllUserConfig(int idUser) {
        String sql = "SELECT c FROM ConfigUser c where c.user.id = :idUser";
        return em.createQuery(sql, ConfigUser.class)
                .setParameter("idUser", idUser)
                .getResultList();
    }


    /**
     * liefert die IDs aller Testantworten, die nicht die letzte Antwort ihres Testdetails sind
     */
    public List<Integer> findIdTestAnswerForDelete() {
        // For each test detail, the inner query collects the answers whose timestamp equals that
        // detail's latest one, and every other answer id is returned. For a detail with answers at
        // t1 < t2 < t3, the ids at t1 and t2 come back; two answers sharing the latest timestamp
        // are both kept. Answers not reached through the attempt, detail and question joins also
        // fall outside the inner set and are returned.
        String sql = "select distinct ans.id from TestAntwort ans where ans.id not in " +
                "(select distinct a.id from TestVersuch v " +
                "join v.testDetails d join d.frage f join d.testAntworten a where a.timestamp = (select max(a1.timestamp) from TestAntwort a1 where a.testDetail = a1.testDetail)) ";
        return em.createQuery(sql, Integer.class).getResultList();
    }

    public List<Integer> findIdTestVersuche(int idSchuljahr) {
        // The comma starts a theta join: an attempt counts when its test's activity points through
        // idLk to a teacher-class of a class in school year idSchuljahr.
        String sql = "select distinct v.id from TestVersuch v join v.test t join t.activity act, Schuljahr sj join sj.klasses k join k.lehrerKlasses lk " +
                "where lk.id = act.idLk and sj.id = :idSchuljahr ";
        return em.createQuery(sql, Integer.class).setParameter("idSchuljahr", idSchuljahr).getResultList();
    }

    public List<Integer> findIdTestAnswerForDelete(List<Integer> idVersuche) {
        // Unlike the overload without parameters, this one compares with < max and is limited to
        // the given attempts; answers tied at the latest timestamp are all kept.
        String sql = "select distinct a.id from TestVersuch v " +
                "join v.testDetails d join d.frage f join d.testAntworten a where v.id in :idVersuche and a.timestamp < (select max(a1.timestamp) from TestAntwort a1 where a.testDetail = a1.testDetail) ";
        return em.createQuery(sql, Integer.class).setParameter("idVersuche", idVersuche).getResultList();
    }

    public void deleteTestAnswers(List<Integer> idAnswers) {
        try {
            utx.begin();
            // Runs one statement over the whole id list; where a foreign key links them,
            // subquestions whose parent is one of these answers have to be removed first.
            em.createQuery("delete from TestAntwort a where a.id in :ids").setParameter("ids", idAnswers).executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {
            }
            e.printStackTrace();
        }
    }

    public void deleteAllTestAnswerSubquestions(List<Integer> idVersuche) {
        try {
            utx.begin();
            // Reaches the answers through attempt and detail, then removes every subquestion whose
            // parent is one of them, for the given attempt ids.
            em.createQuery("delete from TestAnswerSubQuestion a where a.parent.id in (select t.id from TestVersuch v join v.testDetails td join td.testAntworten t where v.id in :id)").setParameter("id", idVersuche).executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {
            }
            e.printStackTrace();
        }
    }

    public void deleteTestAnswerSubquestions(List<Integer> id) {
        try {
            utx.begin();
            // This list holds answer ids, not attempt ids; they are matched against each
            // subquestion's parent.
            em.createQuery("delete from TestAnswerSubQuestion a where a.parent.id in :id").setParameter("id", id).executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {
            }
            e.printStackTrace();
        }
    }

    public void delAllTestAnswers(List<Integer> idVersuche) {
        // An empty list returns before any transaction starts, so nothing is deleted.
        if (idVersuche.size()==0) return;
        // Answers are reached through an inner join on the detail's question, so answers of
        // details without a question stay in place.
        String sql = "delete from TestAntwort ta where ta.id in (select distinct a.id from TestVersuch v join v.testDetails d join d.frage f join d.testAntworten a where v.id in :idVersuche)";
        try {
            utx.begin();
            em.createQuery(sql).setParameter("idVersuche", idVersuche).executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {
            }
            e.printStackTrace();
        }
    }

    public void delAllTestAnswersSubquestion(List<Integer> idVersuche) {
        if (idVersuche.size()==0) return;
        // Subquestions are found through each answer's antwortenSubquestions collection, for
        // answers of the given attempts whose detail has a question.
        String sql = "delete from TestAnswerSubQuestion  tasq where tasq.id in (select distinct tas.id from TestVersuch v join v.testDetails d join d.frage f join d.testAntworten a join a.antwortenSubquestions tas where v.id in :idVersuche)";
        try {
            utx.begin();
            em.createQuery(sql).setParameter("idVersuche", idVersuche).executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {
            }
            e.printStackTrace();
        }
    }

    public void deleteAllTestAnswersSubquestion() {
        try {
            utx.begin();
            // Clears the whole table whatever the school year; run it before deleteAllTestAnswers
            // when subquestions reference answers.
            em.createQuery("delete from TestAnswerSubQuestion a").executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {
            }
            e.printStackTrace();
        }
    }

    public void deleteAllTestAnswers() {
        try {
            utx.begin();
            em.createQuery("delete from TestAntwort a").executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {
            }
            e.printStackTrace();
        }
    }

    public void deleteTestDetails(List<Integer> idTestversuche) {
        if (idTestversuche.size()==0) return;
        // Details are matched by attempt id; bulk delete does not cascade to their answers, so
        // those have to be gone first where a foreign key exists.
        String sql = "delete from TestDetail d where d.testVersuch.id in :idTestversuche";
        try {
            utx.begin();
            em.createQuery(sql).setParameter("idTestversuche", idTestversuche).executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {
            }
            e.printStackTrace();
        }
    }

    public void deleteTestVersuche(List<Integer> idTestversuche) {
        if (idTestversuche.size()==0) return;
        // Attempts come last among the test tables, after their details, for the same reason.
        String sql = "delete from TestVersuch v where v.id in :idTestversuche";
        try {
            utx.begin();
            em.createQuery(sql).setParameter("idTestversuche", idTestversuche).executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {
            }
            e.printStackTrace();
        }
    }

    public void deleteAllTestDetails() {
        String sql = "delete from TestDetail d";
        try {
            utx.begin();
            em.createQuery(sql).executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {
            }
            e.printStackTrace();
        }
    }

    public void deleteAllTestVersuche() {
        String sql = "delete from TestVersuch v";
        try {
            utx.begin();
            em.createQuery(sql).executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {
            }
            e.printStackTrace();
        }
    }



    public void deleteActivities(int idSchuljahr) {
        // Picks activities linked through idLk to a teacher-class of a class in the school year,
        // the same link findIdTestVersuche uses, and deletes them in one statement.
        String sql = "delete from Activity a where a.id in (select distinct act.id from Activity act, Schuljahr sj join sj.klasses k join k.lehrerKlasses lk where lk.id = act.idLk and sj.id = :idSchuljahr)";
        try {
            utx.begin();
            em.createQuery(sql).setParameter("idSchuljahr", idSchuljahr).executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {
            }
            e.printStackTrace();
        }
    }

    public void deleteAllActivities() {
        String sql = "delete from Activity a";
        try {
            utx.begin();
            em.createQuery(sql).executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {
            }
            e.printStackTrace();
        }
    }

    public Optional<Schuljahr> findSchuljahrById(int idSchuljahr) {
        String sql = "select sj from Schuljahr sj where sj.id = :idSchuljahr";
        // getResultStream().findFirst() gives an empty Optional for an unknown id, where
        // getSingleResult would throw.
        return em.createQuery(sql, Schuljahr.class).setParameter("idSchuljahr", idSchuljahr).getResultStream().findFirst();
    }

    public void removeSchuljahr(int idSchuljahr) {
        try {
            utx.begin();
            // The lookup runs inside the transaction, so the entity is managed when em.remove
            // needs it; remove rejects detached entities. An unknown id commits with no change.
            findSchuljahrById(idSchuljahr).ifPresent(
                    sj -> em.remove(sj)
            );
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e2) {
            }
            e.printStackTrace();
        }
    }

}
