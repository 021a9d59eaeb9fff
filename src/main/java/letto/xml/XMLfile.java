package letto.xml;

/** Versions of the program's XML export files (written into the header of an export). */
public class XMLfile {

    public enum FILEVERSION {
        LETTO_XML_V1
    }

}
