package melnoRa.neu;

import at.letto.category.dto.CategoryDTO;
import at.letto.category.dto.CategoryTreeDto;
import at.letto.database.service.LoadSaveCategoryServiceJSF;

import daten.database.Category;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** Builds the category tree of a user from the category service and finds the category of a node. */
public class TreeService {

    private final EntityManager em;
    private final UserTransaction utx;
    private final LoadSaveCategoryServiceJSF categoryService;

    public TreeService(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
        this.categoryService = new LoadSaveCategoryServiceJSF(em, utx, null);
    }

    public LoadSaveCategoryServiceJSF getCategoryService() {
        return categoryService;
    }

    /** The root node (without data) holding the top categories, each with its sub-categories in their order. */
    public CategoryTreeNode buildTree(int idUser) {
        List<CategoryDTO> rows = categoryService.getTreeCategories(idUser);
        Map<Integer, CategoryTreeNode> nodes = new HashMap<>();
        for (CategoryDTO c : rows) nodes.put(c.getId(), new CategoryTreeNode((CategoryTreeDto) c));
        CategoryTreeNode root = new CategoryTreeNode(null);
        for (CategoryDTO c : rows) {
            CategoryTreeNode parent = c.getIdParent() == null ? null : nodes.get(c.getIdParent());
            (parent == null ? root : parent).getChildren().add(nodes.get(c.getId()));
        }
        return root;
    }

    public Category getCategory(CategoryTreeNode node) {
        if (node == null || node.getCategory() == null) return null;
        // Read in one transaction, so the parent's list holds this same instance (moves look it up by indexOf).
        try {
            utx.begin();
            Category c = em.find(Category.class, node.getCategory().getId());
            if (c != null && c.getParent() != null) c.getParent().getCategories().size();
            utx.commit();
            return c;
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) {}
            return null;
        }
    }
}
