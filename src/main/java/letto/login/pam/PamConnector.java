package letto.login.pam;

/** Checks a user's password at a directory server. */
public interface PamConnector {

    AuthenticationResult checkPassword(String user, String password);
}
