/*
 * Turns a select's value into its index among the values of the component's f:selectItems children
 * and back. Both directions rebuild that list on each call, so it must have the same order when
 * the page is rendered and when it is submitted.
 */
package jsf.beurteilung.jsfApi;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.component.UISelectItems;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

/** Converter of the pages' choices of objects: an object is sent as its position in the list of its f:selectItems. */
@FacesConverter("listenConverter")
public class ListenConverter implements Converter<Object> {

    /**
     * Collects, in child order, the values of each UISelectItems child whose value is Iterable.
     * Other children are skipped.
     */
    private static List<Object> items(UIComponent c) {
        List<Object> l = new ArrayList<>();
        for (UIComponent k : c.getChildren())
            if (k instanceof UISelectItems && ((UISelectItems) k).getValue() instanceof Iterable)
                for (Object o : (Iterable<?>) ((UISelectItems) k).getValue()) l.add(o);
        return l;
    }

    @Override
    public Object getAsObject(FacesContext fc, UIComponent c, String s) {
        if (s == null || s.isEmpty()) return null;
        List<Object> l = items(c);
        // A non-numeric string throws NumberFormatException. An index past the end gives null,
        // e.g. "3" with three items.
        int i = Integer.parseInt(s);
        return i < l.size() ? l.get(i) : null;
    }

    @Override
    public String getAsString(FacesContext fc, UIComponent c, Object o) {
        if (o == null) return "";
        // indexOf compares with equals, so the first equal item's index is sent.
        int i = items(c).indexOf(o);
        return i < 0 ? "" : String.valueOf(i);
    }
}
