/*
 * Carries one question category: its id, name, optional parent id, global and private flags, a
 * competence text and an optional school id. Lombok adds getters, setters and an empty
 * constructor.
 */
package at.letto.category.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Daten einer Fragenkategorie. */
@Getter
@Setter
@NoArgsConstructor
public class CategoryDTO {
    private int id;
    private String name;
    private Integer idParent;
    private boolean globalCategory;
    private boolean privateCategory;
    private String kompetenz;
    private Integer idSchool;

    /**
     * Copies the seven values as given; parent and school may be null.
     */
    public CategoryDTO(int id, String name, Integer idParent, boolean globalCategory, boolean privateCategory,
                       String kompetenz, Integer idSchool) {
        this.id = id;
        this.name = name;
        this.idParent = idParent;
        this.globalCategory = globalCategory;
        this.privateCategory = privateCategory;
        this.kompetenz = kompetenz;
        this.idSchool = idSchool;
    }
}
