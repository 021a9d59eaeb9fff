/*
 * Persistent curriculum entry for a subject, identified by curriculum, year and semester, and
 * linked many-to-many to competences and descriptors through two named join tables that this side
 * owns.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/** A content of the curriculum (lehrplan) of a subject for a school level (jahrgang) and semester. */
@Entity
@Getter
@Setter
public class Lehrinhalt implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Lob
    private String lehrinhalt = "";

    private int jahrgang;

    private int semester;

    @Column(length = 100)
    private String lehrplan = "";

    @ManyToOne
    private Gegenstand gegenstand;

    /**
     * Owning side: changes to this list, not to Kompetenz.lehrinhalte, are what write rows of
     * LEHRINHALT_KOMPETENZ.
     */
    @ManyToMany
    @JoinTable(name = "LEHRINHALT_KOMPETENZ")
    private List<Kompetenz> kompetenzen = new ArrayList<>();

    @ManyToMany
    @JoinTable(name = "LEHRINHALT_DESKRIPTOR")
    private List<Deskriptor> deskriptoren = new ArrayList<>();
}
