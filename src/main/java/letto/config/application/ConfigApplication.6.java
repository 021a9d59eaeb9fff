package letto.config.application;
import at.letto.dto.enums.ConfigTyp;
import at.letto.lti.service.LTIservice;
import daten.database.BeurteilungsartGlobal;
import daten.database.Category;
import daten.database.GlobalConfig;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.User;
import java.io.Serializable;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;
import letto.Log;

/**
 * Application-scoped, so one instance and its selected school, admin and config are shared by
 * every session that resolves configGlobal.
 */
@Named("configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable {

    private String version;

    private Log log;    //logging Bean

    @PersistenceContext
    private EntityManager em;

    @Resource
    private UserTransaction utx;

    private String key = "";
    private GlobalConfig selConf;
    private String insKey;

    private List<Schule> schulen = new ArrayList<>();     // zu administrierende schulen
    private Schule selSchule;                                 // derzeit zu behandelnde Schule
    private User adminSelSchule;                              // Admin der Schule die gerade behandelt wird
    private List<SchulTyp> schultypen;
    private Vector<Double> cpuTimeCurrent = new Vector<Double>();

    private List<BeurteilungsartGlobal> onlineTests;

    private OperatingSystemMXBean osBean;
    /**
     * Static, so all instances share this field and the static setter replaces it for each of
     * them.
     */
    private static java.lang.reflect.Method sytemCPU;

    /**
     * Static and set only through the static setter, unlike the injected em field, which belongs
     * to this instance.
     */
    private static EntityManager entityManager;

    private int count = 0;

    private String applicationName = "";
    private String schulImage = "";
    private boolean tempPasswort;
    private boolean watchdogStarted;
    private boolean automaticLicence = false;
    private String revNr;
    String msg = "";
    LTIservice ltiService = null;


    public ConfigTyp[] getConfigTypes()
    {
        // Enum values() returns a fresh array on each call, so callers may modify the result
        // without affecting later calls.
        return ConfigTyp.values();
    }

    // Renumbers the children of every category whose children share an order index
    public void correctCategoryOrder() {
        // A parent is listed when two or more of its children share a categories_ORDER value.
        String sql = "select distinct c.idParent from category c group by c.idParent, c.categories_ORDER having count(*) > 1";
        List<?> res = em.createNativeQuery(sql).getResultList();
        List<Integer> idParents = new ArrayList<>();
        // Assumes the native query returns idParent as Integer; any other numeric type fails this
        // cast.
        for (Object id : res) idParents.add((Integer)id);
        // Returning early skips the second query when there is nothing to renumber, so it never
        // runs with an empty id list.
        if (idParents.size() == 0) return;
        sql = "select c from Category c where c.id in :ids";
        List<Category> cats = em.createQuery(sql, Category.class).setParameter("ids", idParents).getResultList();
        for (Category c : cats) {
            try {
                // Each parent gets its own transaction, so a failure rolls back only that parent's
                // renumbering and the loop moves on.
                utx.begin();
                // Children are renumbered from zero in the order the list holds them, so orders 0,
                // 1, 1, 2 become 0, 1, 2, 3.
                int i = 0;
                for (Category child : c.getCategories()) {
                    // This is native SQL, so the loaded Category objects keep their old order
                    // values until they are reloaded.
                    sql = "update category set categories_ORDER = " + i++ + " where id=" + child.getId();
                    em.createNativeQuery(sql).executeUpdate();
                }
                utx.commit();
            } catch (Exception e) {
                // A failing rollback is ignored so that the original exception still gets printed.
                try {utx.rollback();} catch (Exception e1) {}
                e.printStackTrace();
            }
        }
    }


    //Getter und Setter


    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Log getLog() {
        return log;
    }

    public void setLog(Log log) {
        this.log = log;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public GlobalConfig getSelConf() {
        return selConf;
    }

    public void setSelConf(GlobalConfig selConf) {
        this.selConf = selConf;
    }

    public String getInsKey() {
        return insKey;
    }

    public void setInsKey(String insKey) {
        this.insKey = insKey;
    }

    public List<Schule> getSchulen() {
        return schulen;
    }

    public void setSchulen(List<Schule> schulen) {
        this.schulen = schulen;
    }

    public Schule getSelSchule() {
        return selSchule;
    }

    public void setSelSchule(Schule selSchule) {
        this.selSchule = selSchule;
    }

    public User getAdminSelSchule() {
        return adminSelSchule;
    }

    public void setAdminSelSchule(User adminSelSchule) {
        this.adminSelSchule = adminSelSchule;
    }

    public void setSchultypen(List<SchulTyp> schultypen) {
        this.schultypen = schultypen;
    }

    public Vector<Double> getCpuTimeCurrent() {
        return cpuTimeCurrent;
    }

    public void setCpuTimeCurrent(Vector<Double> cpuTimeCurrent) {
        this.cpuTimeCurrent = cpuTimeCurrent;
    }

    public List<BeurteilungsartGlobal> getOnlineTests() {
        return onlineTests;
    }

    public void setOnlineTests(List<BeurteilungsartGlobal> onlineTests) {
        this.onlineTests = onlineTests;
    }

    public OperatingSystemMXBean getOsBean() {
        return osBean;
    }

    public void setOsBean(OperatingSystemMXBean osBean) {
        this.osBean = osBean;
    }

    public static Method getSytemCPU() {
        return sytemCPU;
    }

    public static void setSytemCPU(Method sytemCPU) {
        ConfigApplication.sytemCPU = sytemCPU;
    }

    public static EntityManager getEntityManager() {
        return entityManager;
    }

    public static void setEntityManager(EntityManager entityManager) {
        ConfigApplication.entityManager = entityManager;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getSchulImage() {
        return schulImage;
    }

    public void setSchulImage(String schulImage) {
        this.schulImage = schulImage;
    }



    public boolean isTempPasswort() {
        return tempPasswort;
    }

    public void setTempPasswort(boolean tempPasswort) {
        this.tempPasswort = tempPasswort;
    }

    public boolean isWatchdogStarted() {
        return watchdogStarted;
    }

    public boolean isAutomaticLicence() {
        return automaticLicence;
    }

    public void setAutomaticLicence(boolean automaticLicence) {
        this.automaticLicence = automaticLicence;
    }

    public String getRevNr() {
        return revNr;
    }

    public String getMsg() {
        return msg;
    }

    public LTIservice getLtiService() {
        return ltiService;
    }
}
