package melnoRa.neu;

import at.letto.category.dto.CategoryTreeDto;

import org.primefaces.model.DefaultTreeNode;

/** A node of the category tree; its data is the category's row of the category service. */
public class CategoryTreeNode extends DefaultTreeNode {

    private static final long serialVersionUID = 1L;

    public CategoryTreeNode(CategoryTreeDto data) {
        super("kategorie", data, null);
    }

    public CategoryTreeDto getCategory() {
        return (CategoryTreeDto) getData();
    }
}
