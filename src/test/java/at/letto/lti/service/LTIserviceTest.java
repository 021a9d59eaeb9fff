/*
 * Runs the LTIservice client against a local LTI service started on a free port with the rest key
 * "rest-key-1". A second local server only gives the watchdog a URL that answers. Both servers
 * start once for the class, so state set in one test, such as keys, platforms or the rest key,
 * carries over into the next. The launch test follows a platform launch through the redirect and
 * decodes its token with the program's RSA key.
 */
package at.letto.lti.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.letto.lti.dto.LTIconnectionDTO;
import at.letto.lti.dto.LTIplatformDTO;
import at.letto.lti.dto.LtiRsaKeyDTO;
import at.letto.tools.ENCRYPT;
import com.sun.net.httpserver.HttpServer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.LizenzserverStandIn;
import standin.LtiServiceStandIn;

/** The calls of LTIservice (jobs X2, A4, A5 and the LTI launch) against the LTI service stand-in. */
class LTIserviceTest {

    /**
     * These servers are started in start, stopped in stop, and shared by all tests.
     */
    private static HttpServer lti;
    private static HttpServer program;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into port.
        lti = LtiServiceStandIn.start(0, "rest-key-1");
        port = lti.getAddress().getPort();
        // a URL that answers, for the watchdog
        program = LizenzserverStandIn.start(0);
    }

    @AfterAll
    static void stop() {
        lti.stop(0);
        program.stop(0);
    }

    @Test
    void adminJobsRunAgainstTheService() {
        // Each call carries this rest key, and the service answers only when it matches its
        // current key.
        LTIservice s = new LTIservice("rest-key-1", port);
        assertTrue(s.ping());
        assertEquals("PUBLIC", s.setLettoPublicKey("PUBLIC"));
        assertEquals("https://host/letto/loginLti.jsf", s.setLettoServerLTIurl("https://host/letto/loginLti.jsf"));
        assertEquals("https://host/letto/loginLti.jsf", s.getLettoServerLTIurl());

        // The generated own key has kid "OWNKEY". After one more key is added the list holds two,
        // and removing the second leaves the own key first.
        LtiRsaKeyDTO own = s.generateNewLTIOwnRSAkey();
        assertEquals("OWNKEY", own.getKid());
        assertNotNull(s.setRSAkey("moodle", false, "", "PUB2"));
        assertEquals(2, s.getRSAkeys().size());
        assertTrue(s.removeRSAkey(s.getRSAkeys().get(1)));
        // Removing a key the service does not hold returns false.
        assertFalse(s.removeRSAkey(new LtiRsaKeyDTO("gibtsnicht", false, "", "")));
        assertEquals(own.getPublicKey(), s.getRSAkeys().get(0).getPublicKey());

        LTIplatformDTO pf = new LTIplatformDTO();
        pf.setIss("https://moodle.local");
        pf.setOidcEndpoint("https://moodle.local/mod/lti/auth.php");
        // The platform is stored and read back, then removed, which leaves the list empty.
        assertNotNull(s.setPlatform(pf));
        assertEquals("https://moodle.local/mod/lti/auth.php", s.getPlatforms().get(0).getOidcEndpoint());
        assertTrue(s.removePlatform(pf));
        assertTrue(s.getPlatforms().isEmpty());

        String url = "http://localhost:" + program.getAddress().getPort() + "/lettolicense/api/ping";
        // Testing the URL does not activate the watchdog; activation needs a URL that answers.
        // Port 1 has nothing listening, so both test and activation fail there.
        assertTrue(s.testLettoWatchdog(url));
        assertFalse(s.isLettoWatchdogActive());
        assertTrue(s.activateLettoWatchdog(60, url));
        assertTrue(s.isLettoWatchdogActive());
        assertTrue(s.deactivateLettoWatchdog());
        assertFalse(s.isLettoWatchdogActive());
        assertFalse(s.testLettoWatchdog("http://localhost:1/nichts"));
        assertFalse(s.activateLettoWatchdog(60, "http://localhost:1/nichts"));

        // The update answers with text saying the script was not executed with the given argument.
        String answer = s.updateLetto("123");
        assertTrue(answer.contains("nicht ausgeführt: /bin/bash /opt/letto/update.sh 123"), answer);
    }

    @Test
    void wrongRestKeyIsRefusedAndANewKeyReplacesTheOld() {
        // With a wrong key every call fails: ping is false, getters and setters give null,
        // activation gives false, and the key cannot be changed.
        LTIservice wrong = new LTIservice("falsch", port);
        assertFalse(wrong.ping());
        assertNull(wrong.setLettoPublicKey("PUBLIC"));
        assertNull(wrong.getLettoServerLTIurl());
        assertNull(wrong.getRSAkeys());
        assertNull(wrong.setRSAkey("k", false, "", ""));
        assertNull(wrong.getPlatforms());
        assertNull(wrong.callCommand("ls"));
        assertFalse(wrong.activateLettoWatchdog(60, "http://localhost:1/"));
        assertNull(wrong.setRestKey("rest-key-2"));

        LTIservice s = new LTIservice("rest-key-1", port);
        // setRestKey returns the new key, after which the old key stops working and the new one
        // works. The last call puts "rest-key-1" back, which the other tests in the class rely on.
        assertEquals("rest-key-2", s.setRestKey("rest-key-2"));
        assertFalse(s.ping());
        assertTrue(new LTIservice("rest-key-2", port).ping());
        assertEquals("rest-key-1", new LTIservice("rest-key-2", port).setRestKey("rest-key-1"));

        // Nothing serves on port 1, so the ping is false.
        assertFalse(new LTIservice("rest-key-1", 1).ping());
    }

    @Test
    void launchFromThePlatformIsDecodedWithTheProgramsPrivateKey() throws Exception {
        // A fresh key pair: its public half is registered as the program's key, so only its
        // private half decodes the token.
        KeyPair keys = ENCRYPT.generateRSAkeypair();
        LTIservice s = new LTIservice("rest-key-1", port);
        s.setLettoPublicKey(ENCRYPT.publicKeyBase64FromRSAkeypair(keys));
        s.setLettoServerLTIurl("http://localhost:8280/letto/loginLti.jsf");

        // The launch carries the user data as percent-encoded query parameters.
        HttpURLConnection c = (HttpURLConnection) URI.create("http://localhost:" + port
                + "/letto/launch?username=mmuster&vorname=Max&familienname=Muster%20Mann&email=m%40schule.at&roles=instructor&kursname=kurs:12")
                .toURL().openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        assertTrue(location.startsWith("http://localhost:8280/letto/loginLti.jsf?token="), location);
        // Splits the query of Location into its parameters, such as token and data, and
        // URL-decodes each value.
        Map<String, String> q = new HashMap<>();
        for (String kv : location.substring(location.indexOf('?') + 1).split("&"))
            q.put(kv.split("=")[0], URLDecoder.decode(kv.split("=")[1], StandardCharsets.UTF_8));

        LTIconnectionDTO dto = s.parseLTItoken(q.get("token"), q.get("data"), ENCRYPT.privateKeyBase64FromRSAkeypair(keys));
        assertEquals("mmuster", dto.getLoginData().getUsername());
        // The first and family names are joined with a blank, and the percent escapes arrive
        // decoded.
        assertEquals("Max Muster Mann", dto.getLoginData().getName());
        assertEquals("m@schule.at", dto.getLoginData().getEmail());
        assertEquals("kurs:12", dto.getLoginData().getKursname());
        assertTrue(dto.getLoginData().hasInstructorRole());

        // A private key from another pair cannot decode the token, so parseLTItoken returns null.
        String otherKey = ENCRYPT.privateKeyBase64FromRSAkeypair(ENCRYPT.generateRSAkeypair());
        assertNull(s.parseLTItoken(q.get("token"), q.get("data"), otherKey));
    }
}
