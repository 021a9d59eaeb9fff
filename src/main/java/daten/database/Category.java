/*
 * A JPA entity mapped to table category that forms a tree of question categories. Each row points
 * to its parent through column idParent, and the parent's categories list holds its children,
 * ordered by categories_ORDER. Questions are linked many-to-many in a stored order, and the users'
 * rights rows belong to the category.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import at.letto.dto.enums.Level;
import lombok.Getter;
import lombok.Setter;

/**
 * A category of the question tree: parent, ordered children (column categories_ORDER), the
 * questions in it, the competence it gives its questions and the users' rights.
 */
@Entity
@Table(name = "category")
@NamedQueries({
        // Looks up a category by its id, so the query's :id parameter must be set before it runs.
        @NamedQuery(name = "Category.find", query = "SELECT c FROM Category c WHERE c.id = :id")
})
@Getter
@Setter
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(length = 200)
    private String name = "";

    @ManyToOne
    @JoinColumn(name = "idParent")
    private Category parent;

    // The child side owns this link through parent, and the list index is written to
    // categories_ORDER, so moving a child within this list changes its stored position.
    @OneToMany(mappedBy = "parent")
    @OrderColumn(name = "categories_ORDER")
    private List<Category> categories = new ArrayList<>();

    @Column(name = "GLOBALCATEGORY")
    private boolean globalCategory = false;

    @Column(name = "PRIVATECATEGORY")
    private boolean privateCategory = false;

    /** Competence the questions of the category get (column KOMP_ID). */
    @ManyToOne
    @JoinColumn(name = "KOMP_ID")
    private Kompetenz komp;

    @Enumerated(EnumType.ORDINAL)
    private Level level;

    @Column(name = "idSchool")
    private Integer idSchool;

    @ManyToMany
    @OrderColumn
    private List<Question> questions = new ArrayList<>();

    // Rights rows are persisted and deleted with the category, and a row dropped from this list is
    // deleted.
    @OneToMany(mappedBy = "category", orphanRemoval = true, cascade = {CascadeType.ALL})
    private List<MoodleRechte> rechte = new ArrayList<>();

    @Override
    public String toString() {
        return name;
    }
}
