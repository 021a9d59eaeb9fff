package daten.database;

import javax.persistence.EntityManager;
import java.util.concurrent.ConcurrentHashMap;
import at.letto.dto.enums.ConfigTyp;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/** A configuration entry, server-wide (schule null) or of a school. */
@Entity
@Getter
@Setter
public class GlobalConfig implements ConfigData, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(length = 200)
    private String name = "";

    @Lob
    private String text = "";

    @ManyToOne
    private Schule schule;

    private ConfigTyp typ = ConfigTyp.TEXT;

    @Lob
    private String help = "";

    /** May the value be changed by a user (personal setting)? */
    private boolean editable;

    private boolean visible;

    /** A school may not override the server-wide entry. */
    private boolean disableSchoolEdit;

    public GlobalConfig() {
    }

    public GlobalConfig(String name, String text) {
        this.name = name;
        this.text = text;
    }

    /** Copy of the entry with the same id (unsaved once the caller sets id 0). */
    @Override
    public GlobalConfig clone() {
        GlobalConfig c = new GlobalConfig(name, text);
        c.id = id;
        c.schule = schule;
        c.typ = typ;
        c.help = help;
        c.editable = editable;
        c.visible = visible;
        c.disableSchoolEdit = disableSchoolEdit;
        return c;
    }

    /** All entries: key -1 the server-wide ones, else the school id; every school has a map, if empty. */
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> load(EntityManager em) {
        ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> ret = new ConcurrentHashMap<>();
        ret.put(-1, new ConcurrentHashMap<>());
        for (Schule s : em.createNamedQuery("Schule.findAll", Schule.class).getResultList())
            ret.put(s.getId(), new ConcurrentHashMap<>());
        for (GlobalConfig c : em.createQuery("SELECT c FROM GlobalConfig c", GlobalConfig.class).getResultList())
            ret.computeIfAbsent(c.schule == null ? -1 : c.schule.getId(), k -> new ConcurrentHashMap<>()).put(c.name, c);
        return ret;
    }
}
