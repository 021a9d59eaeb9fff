package at.letto.database.service;

import lombok.Getter;
import lombok.Setter;

/**
 * Result of a category service call: success with a value (e.g. the new category's id or a
 * position), or failure with an error message.
 */
@Getter
@Setter
public class CategoryServiceInfo {

    private boolean success = false;
    private int value = 0;
    private String errMsg = "";

    public CategoryServiceInfo() {
    }

    public CategoryServiceInfo(int value) {
        this.success = true;
        this.value = value;
    }

    public CategoryServiceInfo(String errMsg) {
        this.success = false;
        this.errMsg = errMsg;
    }
}
