/*
 * Persistent record of one plugin with its name, path, class path and status, all of which can be
 * read at once through the named query LoadedPlugin.findAll.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

import lombok.Getter;
import lombok.Setter;

/** A question plugin loaded from a JAR at start-up: its name, the JAR and the plugin class. */
@Entity
@Getter
@Setter
@NamedQuery(name = "LoadedPlugin.findAll", query = "SELECT p FROM LoadedPlugin p")
public class LoadedPlugin implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum PluginStatus { geladen, Fehler }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    private String name;

    private String fullPath;

    private String classpath;

    /**
     * Stored as the constant's name, so the column holds geladen or Fehler as text, and reordering
     * the enum keeps stored rows valid.
     */
    @Enumerated(EnumType.STRING)
    private PluginStatus status;
}
