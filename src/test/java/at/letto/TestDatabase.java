package at.letto;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * The main persistence unit opened in Java SE with RESOURCE_LOCAL transactions on the MariaDB test
 * database (system properties letto.db.url, letto.db.user, letto.db.password), and a UserTransaction
 * over the EntityManager's own transaction, as the services expect one from the container.
 */
public class TestDatabase {

    private static EntityManagerFactory emf;

    public static synchronized EntityManager createEntityManager() {
        if (emf == null) {
            Map<String, String> p = new HashMap<>();
            p.put("javax.persistence.transactionType", "RESOURCE_LOCAL");
            p.put("javax.persistence.jtaDataSource", "");
            p.put("javax.persistence.jdbc.driver", "org.mariadb.jdbc.Driver");
            p.put("javax.persistence.jdbc.url", System.getProperty("letto.db.url", "jdbc:mariadb://localhost:3306/letto_test"));
            p.put("javax.persistence.jdbc.user", System.getProperty("letto.db.user", "root"));
            p.put("javax.persistence.jdbc.password", System.getProperty("letto.db.password", ""));
            emf = Persistence.createEntityManagerFactory("letto", p);
        }
        return emf.createEntityManager();
    }

    public static UserTransaction transactionOf(EntityManager em) {
        return new UserTransaction() {
            private EntityTransaction tx() { return em.getTransaction(); }
            public void begin() { tx().begin(); }
            public void commit() { tx().commit(); }
            public void rollback() { if (tx().isActive()) tx().rollback(); }
            public void setRollbackOnly() { tx().setRollbackOnly(); }
            public int getStatus() { return tx().isActive() ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION; }
            public void setTransactionTimeout(int seconds) { }
        };
    }

    /** Sets a field of a bean as the container injects it (e.g. its EntityManager). */
    public static void inject(Object bean, String field, Object value) throws Exception {
        Field f = bean.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(bean, value);
    }
}
