package letto.login.pam;

import java.io.Serializable;

/** Result of one attempt to check a password at a directory server: what was tried (info), the answer (msg) and the outcome. */
public class AuthenticationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum RESULT { OK, PASSWORD_FAIL, SERVER_NOT_FOUND }

    public String info = "";
    public String msg = "";
    public RESULT result = RESULT.PASSWORD_FAIL;

    public boolean ok() {
        return result == RESULT.OK;
    }

    @Override
    public String toString() {
        return info + " -> " + result + ": " + msg;
    }
}
