package at.letto.database.service;

import java.util.List;

import at.letto.category.dto.CategoryDTO;
import at.letto.user.dto.UserDto;
import daten.database.Category;
import daten.database.User;

/** Loading, saving and restructuring the category tree of the questions. */
public interface LoadSaveCategoryService {

    CategoryServiceInfo loadCategory(int id);

    CategoryServiceInfo loadCategoryQuestions(int id);

    CategoryServiceInfo saveCategory(CategoryDTO dto);

    /** Number of ancestors of the category. */
    int getParentCount(Category c);

    /** All categories with question count, competence and the rights of the user, ordered by parent and position. */
    List<CategoryDTO> getTreeCategories(int idUser);

    /** Moves category idCopy from idFrom below idTo at position pos. */
    boolean moveCategory(int idTo, int idFrom, int idCopy, int pos, User u);

    /** Renames a category; null on success. */
    CategoryServiceInfo saveCategoryName(int idCat, String name);

    /** Removes the questions of the category and its subcategories. */
    void delAllQuestions(int idCat);

    CategoryServiceInfo deleteCategory(int idCat, boolean force, UserDto u);
}
