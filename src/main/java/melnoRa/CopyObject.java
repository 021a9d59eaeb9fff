package melnoRa;

import java.io.Serializable;

/** The clipboard of the editor: the copied or cut item (question, category, test question or activity) and where it came from. */
public class CopyObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object object;
    private final boolean cut;
    private final Object from;

    public CopyObject(Object object, boolean cut, Object from) {
        this.object = object;
        this.cut = cut;
        this.from = from;
    }

    public Object getObject() {
        return object;
    }

    public boolean isCut() {
        return cut;
    }

    public Object getFrom() {
        return from;
    }
}
