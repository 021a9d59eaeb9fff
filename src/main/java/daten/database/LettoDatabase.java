package daten.database;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * EntityManager of the persistence unit "letto" for code that runs outside a CDI bean.
 * With the system property letto.db.url set (and letto.db.user, letto.db.password) the unit is
 * opened with its own connection to that database, otherwise with the unit's data source.
 */
public class LettoDatabase {

    private static EntityManagerFactory emf;

    private LettoDatabase() {
    }

    public static synchronized EntityManager em() throws SQLException {
        try {
            if (emf == null || !emf.isOpen()) {
                Map<String, String> p = new HashMap<>();
                String url = System.getProperty("letto.db.url");
                if (url != null && !url.isEmpty()) {
                    p.put("javax.persistence.transactionType", "RESOURCE_LOCAL");
                    p.put("javax.persistence.jtaDataSource", "");
                    p.put("javax.persistence.jdbc.driver", "org.mariadb.jdbc.Driver");
                    p.put("javax.persistence.jdbc.url", url);
                    p.put("javax.persistence.jdbc.user", System.getProperty("letto.db.user", "root"));
                    p.put("javax.persistence.jdbc.password", System.getProperty("letto.db.password", ""));
                }
                emf = Persistence.createEntityManagerFactory("letto", p);
            }
            return emf.createEntityManager();
        } catch (RuntimeException e) {
            throw new SQLException(SQLException.NO_DATABASE);
        }
    }
}
