package letto.xml;

import java.util.Vector;

/** An object that appends its XML export, line by line, to a list of fragments. */
public interface XMLsaveable {

    void toXML(Vector<String> xml, int tabs, XMLconfig conf);

}
