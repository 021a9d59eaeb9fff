/*
 * Extends the category DTO with what a tree view needs: question count, depth in the tree, three
 * question-rights flags, and links to the child nodes and the parent node, so the tree can be
 * walked both down and up. The full constructor passes the base fields to CategoryDTO and stores
 * the remaining arguments as given.
 */
package at.letto.category.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Kategorie als Knoten im Kategoriebaum eines Benutzers, mit Fragenanzahl und Rechten. */
@Getter
@Setter
@NoArgsConstructor
public class CategoryTreeDto extends CategoryDTO {
    private int anzQuestions;
    /** Tiefe im Baum */
    private int level;
    private boolean qChange;
    private boolean qDelete;
    private boolean qInsert;
    /**
     * Starts as an empty list, so the no-argument form can take children at once. The full
     * constructor replaces it with the caller's list reference, which may be null.
     */
    private List<CategoryTreeDto> children = new ArrayList<>();
    private CategoryTreeDto parent;

    public CategoryTreeDto(int id, String name, Integer idParent, boolean globalCategory, boolean privateCategory,
                           int anzQuestions, int level, String kompetenz, boolean qChange, boolean qDelete,
                           boolean qInsert, Integer idSchool, List<CategoryTreeDto> children, CategoryTreeDto parent) {
        super(id, name, idParent, globalCategory, privateCategory, kompetenz, idSchool);
        this.anzQuestions = anzQuestions;
        this.level = level;
        this.qChange = qChange;
        this.qDelete = qDelete;
        this.qInsert = qInsert;
        this.children = children;
        this.parent = parent;
    }
}
