/*
 * Resolves configuration values for the logged-in user, layering the user's own ConfigUser entries
 * over school-level GlobalConfig entries. init loads the user's rows into conf and builds edit
 * with one row per editable global key, pre-filled from the global text and then replaced by the
 * user's row where one exists. get searches conf, then edit, then the global config, and turns the
 * stored text into a typed value by its ConfigTyp. set does the reverse. With no user it writes
 * the global entry. Otherwise it refuses non-editable keys, drops the user's entry when the value
 * equals the global text, or persists it in a JTA transaction and updates both maps. The typed
 * getters and setters wrap single keys.
 */
package melnoRa.dialoge;

import at.letto.dto.enums.ConfigTyp;

import daten.database.ConfigData;
import daten.database.ConfigUser;
import daten.database.GlobalConfig;
import daten.database.Schule;
import daten.database.User;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;

import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;

//JSF version
@Named("configuser")
@SessionScoped
public class ConfigBean implements Serializable {
    private static final long serialVersionUID = -1L;

    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;

    /**
     * conf holds only the user's persisted entries. edit holds the table rows, each either the
     * user's entry or an unsaved copy of the global value (id 0).
     */
    LinkedHashMap<String,ConfigUser> conf,edit;

    @Inject
    private ConfigApplication confGlobal;

    @Inject
    private Login login;

    @PostConstruct
    public void init()
    {
        conf=new LinkedHashMap<String,ConfigUser>();
        // Clears the shared entity cache so the query reads current database rows instead of
        // cached entities.
        em.getEntityManagerFactory().getCache().evictAll();
        List<ConfigUser> res=em.createNamedQuery("ConfigUser.find", ConfigUser.class)
                .setParameter("user", login.getUser()).getResultList();
        for(ConfigUser cfg:res)
            conf.put(cfg.getName(), cfg);

        edit=new LinkedHashMap<String,ConfigUser>();

        // Only editable global keys get a row. User entries for other keys stay in conf only.
        for(String key:confGlobal.getKeys())
        {
            GlobalConfig g=confGlobal.get(key, login.getSchule());
            if(g.isEditable())
            {
                ConfigUser confUser=new ConfigUser();
                confUser.setName(g.getName());
                confUser.setText(g.getText());
                confUser.setTyp(g.getTyp());
                confUser.setUser(login.getUser());
                edit.put(key, confUser);
            }
        }
        // Swaps the pre-filled copies for the user's persisted entries, but only for keys that
        // already have a row.
        for(String key:conf.keySet())
            if(edit.containsKey(key))
                edit.put(key, conf.get(key));
    }

    public String getHelp(String key){
        GlobalConfig glob = confGlobal.get(key, login.getSchule());
        return glob != null ? glob.getHelp() : "";
    }

    /**
     * Row data is the key, since the table iterates getKeys. The edited text is passed on with its
     * own type, and with no help text or school.
     */
    public void onEdit(CellEditEvent event){
        String key = (String) ((DataTable) event.getComponent()).getRowData();
        ConfigUser c = edit.get(key);
        set(c.getName(), c.getText(), c.getTyp() ,c.getUser(), null, null);
    }

    /**
     * Sorts a copy, so edit keeps its insertion order.
     */
    public List<String> getKeys(){
        List<String>l=new ArrayList<String>(edit.keySet());
        Collections.sort(l);
        return l;
    }

    /**
     * "UTF8" maps to UTF-8, while "ISO" and any other text map to ISO-8859-1. The key must resolve
     * to a non-null text.
     */
    public Charset getCharset() {
        String enc = (String) get("exportFormat");
        switch (enc) {
            case "UTF8" : return StandardCharsets.UTF_8;
            case "ISO"  : return StandardCharsets.ISO_8859_1;
            default :     return StandardCharsets.ISO_8859_1;
        }
    }


    /**
     * Reads the global text for the given school, ignoring user entries; returns "" when no entry
     * exists.
     */
    public String get(String key, Schule schule){
        GlobalConfig x = confGlobal.get(key, schule);
        return x != null ? x.getText() : "";
    }


    /**
     * Order: the user's entry, then the table row, then the global entry. A null type counts as
     * TEXT. Traces: INT "12" gives 12, while INT "12.5" fails to parse and gives null; BOOLEAN "0"
     * or "" gives false, while any other text, even "false", gives true. An unknown key or a null
     * text gives null.
     */
    public Object get(String key){
        ConfigData conf = this.conf.get(key);
        if(conf == null) conf = edit.get(key);
        if(conf == null) conf = confGlobal.get(key, login.getSchule());
        if(conf != null && conf.getText() != null) {
            Object ret = null;
            ConfigTyp typ = conf.getTyp();
            if (typ == null) typ = ConfigTyp.TEXT;
            switch (typ) {
                case DOUBLE :
                    try { ret = Double.parseDouble(conf.getText());
                    } catch (Exception e){}
                    break;
                case INT :
                    try { ret = Integer.parseInt(conf.getText());
                    } catch (Exception e){}
                    break;
                case IMG:
                case TEXT:
                    ret = conf.getText();
                    break;
                case BOOLEAN:
                    ret = !conf.getText().equals("0") && !conf.getText().isEmpty();
                    break;
            }
            return ret;
        }
        return null;
    }

    public void set(String key,Object obj, User user){
        set(key, obj, user,null);
    }
    public void set(String key,Object obj, User user,String help){
        set(key, obj, user, help, null);
    }
    /**
     * Returns early when the resolved value already equals obj, e.g. Boolean true against a stored
     * "1". Only Double, Integer, String and Boolean get a type; a Double of 2 is stored as "2.0",
     * a Boolean as "1" or "0". Null or other classes pass null data and type on.
     */
    public void set(String key,Object obj, User user,String help, Schule schule){
        if(get(key) != null && get(key).equals(obj)) return;
        ConfigTyp typ = null;
        String data = null;
        if (obj != null) {
            switch (obj.getClass().getSimpleName()) {
                case "Double" :
                    typ = ConfigTyp.DOUBLE;
                    data = Double.toString((double)obj);
                    break;
                case "Integer" :
                    typ = ConfigTyp.INT;
                    data = Integer.toString((int)obj);
                    break;
                case "String" :
                    typ = ConfigTyp.TEXT;
                    data = (String) obj;
                    break;
                case "Boolean" :
                    typ = ConfigTyp.BOOLEAN;
                    data = (boolean)obj ? "1" : "0";
                    break;
            }
        }
        set(key, data, typ, user, help, schule);
    }

    /**
     * With a null user the global entry is written. An existing entry changes only the fields
     * whose arguments are non-null, while a new entry is always created non-editable.
     */
    public void set(String key, String data, ConfigTyp typ, User user, String help, Schule schule){
        // Spezialfall User == null : persitent in globalConfig abspeichern
        if (user == null) {
            GlobalConfig toSave = confGlobal.get(key, schule);
            if (toSave  != null ) {
                if (data != null) toSave.setText(data);
                if (help != null) toSave.setHelp(help);
                if (schule != null) toSave.setSchule(schule);
            } else {
                toSave = new GlobalConfig();
                toSave.setText(data);
                toSave.setTyp(typ);
                toSave.setName(key);
                toSave.setEditable(false);
                toSave.setSchule(schule);
                if (help != null) toSave.setHelp(help);
            }
            confGlobal.save(toSave);
            return;
        }
        /** special case */
        GlobalConfig check = confGlobal.get(key, login.getSchule());
        // Users may not override keys whose global entry is not editable.
        if(check != null && !check.isEditable()){
            Msg.err("Dieser Konfigurations-Eintrag darf von ihnen nicht verändert werden!", key);
            return;
        }
        // When the user has an entry and the new text equals the global text, that entry is
        // deleted so the value falls back to global. Example: global "SI", user "cgs", new "SI"
        // leads to a delete.
        if  (check != null &&  conf.get(key)  != null) {
            if (Objects.equals(check.getText(), data)) {
                deleteLocalConfig(key);
                return;
            }
        }
        /** save */
        ConfigUser toSave = conf.get(key);
        // An existing entry keeps its stored type; only its text changes.
        if(toSave != null) {
            toSave.setText(data);
        }
        else {
            toSave = new ConfigUser();
            toSave.setText(data);
            toSave.setTyp(typ);
            toSave.setName(key);
            toSave.setUser(user); }
        try {
            utx.begin();
            // Id 0 marks an entity never persisted. merge returns the managed copy, and that copy
            // is what both maps then hold.
            if(toSave.getId()==0)
                em.persist(toSave);
            else
                toSave = em.merge(toSave);
            utx.commit();
            // The maps are updated only after a successful commit.
            conf.put(toSave.getName(), toSave);
            edit.put(toSave.getName(), toSave);

        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    /**
     * The stored entity comes from an earlier transaction, so it is merged first, because remove
     * needs a managed instance. Only conf is updated, and only after the commit.
     */
    public void deleteLocalConfig(String key) {
        ConfigUser del = conf.get(key);
        if (del == null) return;
        try {
            utx.begin();
            del = em.merge(del);
            em.remove(del);
            utx.commit();
            conf.remove(key);

        } catch (Exception ex) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e) {}
            Msg.err(ex.getMessage(), ex.getStackTrace().toString());
            ex.printStackTrace();
        }
    }

    /**
     * A missing key or null value gives false. The key must resolve to a Boolean, which means
     * BOOLEAN type.
     */
    public boolean isMaximaForSave() {
        Boolean erg = (Boolean) get("maximaForSave");
        return (erg != null) ? erg.booleanValue() : false;
    }
    public void setMaximaForSave(boolean val) {
        set("maximaForSave", val, login.getUser());
    }
    public boolean isAllowEmptyQuest() {
        Boolean erg = (Boolean) get("allowEmptyQuest");
        return (erg != null) ? erg.booleanValue() : false;
    }
    public void setAllowEmptyQuest(boolean val) {
        set("allowEmptyQuest", val, login.getUser());
    }
    public boolean isShowWarningEmptyQuest() {
        Boolean erg = (Boolean) get("showWarningEmptyQuest");
        return (erg != null) ? erg.booleanValue() : false;
    }
    public void setShowWarningEmptyQuest(boolean val) {
        set("showWarningEmptyQuest", val, login.getUser());
    }
    public boolean isEinheitenKorr() {
        Boolean erg = (Boolean) get("einheitenKorr");
        return (erg != null) ? erg.booleanValue() : false;
    }
    public void setEinheitenKorr(boolean val) {
        set("einheitenKorr", val, login.getUser());
    }
    public boolean isUse_max_rathsimp() {
        Boolean erg = (Boolean) get("use_max_rathsimp");
        return (erg != null) ? erg.booleanValue() : false;
    }
    public void setUse_max_rathsimp(boolean val) {
        set("use_max_rathsimp", val, login.getUser());
    }
    public String getEinheiten() {
        String erg = (String) get("einheiten");
        return (erg != null) ? erg : "";
    }
    public void setEinheiten(String val) {
        set("einheiten", val, login.getUser());
    }

    /**
     * Gives 0 when the key is missing or its text does not parse as an int.
     */
    public int getQuestChangeTestSolved() {
        Integer erg = (Integer) get("questChangeTestSolved");
        return (erg != null) ? erg.intValue() : 0;
    }
    public void setQuestChangeTestSolved(int val) {
        set("questChangeTestSolved", val, login.getUser());
    }


    public String getDocInitParameter() {
        String erg = (String) get("DocInit");
        return (erg != null) ? erg : "";
    }
    public void setDocInitParameter(String val) {
        set("DocInit", val, login.getUser());
    }

    public String getDocInitTestParameter() {
        String erg = (String) get("DocInitTest");
        return (erg != null) ? erg : "";
    }

    public void setDocInitTestParameter(String val) {
        set("DocInitTest", val, login.getUser());
    }

    public String getDocEndParameter() {
        String erg = (String) get("DocEnd");
        return (erg != null) ? erg : "";
    }

    public void setDocEndParameter(String val) {
        set("DocEnd", val, login.getUser());
    }

    public String getDocInitQuestionParameter() {
        String erg = (String) get("DocInitQuestion");
        return (erg != null) ? erg : "";
    }

    public void setDocInitQuestionParameter(String val) {
        set("DocInitQuestion", val, login.getUser());
    }

    public String getDocStartParameter() {
        String erg = (String) get("DocStart");
        return (erg != null) ? erg : "";
    }

    public void setDocStartParameter(String val) {
        set("DocStart", val, login.getUser());
    }

    public String getDocStartQuestionParameter() {
        String erg = (String) get("DocStartQuestion");
        return (erg != null) ? erg : "";
    }

    public void setDocStartQuestionParameter(String val) {
        set("DocStartQuestion", val, login.getUser());
    }

    public String getDocStartTestParameter() {
        String erg = (String) get("DocStartTest");
        return (erg != null) ? erg : "";
    }

    public void setDocStartTestParameter(String val) {
        set("DocStartTest", val, login.getUser());
    }

    public String getAngezeigteBeurteilungenParameter() {
        String erg = (String) get("angezeigteBeurteilungen");
        return (erg != null) ? erg : "";
    }

    public void setAngezeigteBeurteilungenParameter(String val) {
        set("angezeigteBeurteilungen", val, login.getUser());
    }

    /**
     * Reads the same key as isMaximaForSave as text, e.g. Boolean true gives "true". The setter
     * passes a String, so a new user entry gets TEXT type.
     */
    public String getMaximaForSaveParameter() {
        Object erg = get("maximaForSave");
        return (erg != null) ? erg.toString() : "";
    }

    public void setMaximaForSaveParameter(String val) {
        set("maximaForSave", val, login.getUser());
    }

    /**
     * Unboxes the value directly, so the key must resolve to a Boolean.
     */
    public boolean getShowQuestionCountParameter() {
        return (Boolean) get("showQuestionCount");
    }

    public void setShowQuestionCountParameter(boolean val) {
        set("showQuestionCount", val, login.getUser());
    }

    public String getTexParameter() {
        String erg = (String) get("texParameter");
        return (erg != null) ? erg : "";
    }

    public void setTexParameter(String val) {
        set("texParameter", val, login.getUser());
    }

    public String getMaxReserved() {
        String erg = (String) get("maxReserved");
        return (erg != null) ? erg : "";
    }

    public void setMaxReserved(String val) {
        set("maxReserved", val, login.getUser());
    }

    public LinkedHashMap<String,ConfigUser> getEdit() {
        return edit;
    }
    public void setEdit(LinkedHashMap<String,ConfigUser> edit) {
        this.edit = edit;
    }


    public String getJavascriptFilesystemPath() {
        String erg = (String) get("javascriptFilesystemPath");
        return (erg != null) ? erg : "";
    }

    /**
     * Passing a null user stores the path in the global config with no school, not as a user
     * setting.
     */
    public void setJavascriptFilesystemPath(String val) {
        set("javascriptFilesystemPath", val, null);
    }
    public String getJavascriptWebPath() {
        String erg = (String) get("javascriptWebPath");
        return (erg != null) ? erg : "";
    }

    public void setJavascriptWebPath(String val) {
        set("javascriptWebPath", val, null);
    }

    public String getImageFilesystemPath() {
        String erg = (String) get("pathImages");
        return (erg != null) ? erg : "";
    }

    public void setImageFilesystemPath(String val) {
        set("pathImages", val, null);
    }

    public String getImageWebPath() {
        String erg = (String) get("webPathImages");
        return (erg != null) ? erg : "";
    }

    public void setImageWebPath(String val) {
        set("webPathImages", val, null);
    }

    /**
     * Appends "photos/" to the image web path without a separator, e.g. "/img/" becomes
     * "/img/photos/"; an empty or missing path gives "photos/" or "" respectively.
     */
    public String getPhotoWebPath() {
        String erg = (String) get("webPathImages");
        return (erg != null) ? erg + "photos/" : "";
    }


    public String getPhotosFilesystemPath() {
        String erg = (String) get("pathUserPhotos");
        return (erg != null) ? erg : "";
    }

    public void setPhotosFilesystemPath(String val) {
        set("pathUserPhotos", val, null);
    }

}
