package letto;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import daten.database.Test;

/** The test a user works on or views in the session. */
@Named
@SessionScoped
public class TestHandler implements Serializable {

    private static final long serialVersionUID = 1L;

    private Test test;

    public void clearTest() {
        test = null;
    }
}
