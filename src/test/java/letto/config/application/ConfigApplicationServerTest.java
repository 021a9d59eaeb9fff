/*
 * Runs ConfigApplication against local HTTP servers the test starts itself: the school-licence
 * update, and the LTI service with its watchdog and command execution. Each server is stopped in
 * finally, so a failed assertion does not leave its port bound. The bean comes from
 * ConfigApplicationTest.bean with the test database injected.
 */
package letto.config.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.letto.TestDatabase;
import at.letto.lettoserver.licenseservice.impl.BaseLizenzCheck;
import at.letto.tools.service.ConfigService;
import com.sun.net.httpserver.HttpServer;
import javax.persistence.EntityManager;
import org.junit.jupiter.api.Test;
import standin.LizenzserverStandIn;
import standin.LtiServiceStandIn;

/** The admin page's jobs on the outside servers (A3, A4, A5) through configGlobal, against the stand-ins. */
class ConfigApplicationServerTest {

    private final EntityManager em = TestDatabase.createEntityManager();

    @Test
    void schoolLicencesAreRefusedAndNoneIsStored() throws Exception {
        // The licence server listens on port 8083 before the bean is built, rather than on a port
        // picked by the system.
        HttpServer server = LizenzserverStandIn.start(8083);
        try {
            ConfigApplication c = ConfigApplicationTest.bean(em);
            c.set("lizenzAutomatic", true, false, false, "Automatisches Lizenzupdate für ganzen Server", false, null, true);
            // The lizenz rows are counted before the refused update, so the second count proves
            // that nothing was written.
            Object lizenzen = em.createQuery("SELECT COUNT(c) FROM GlobalConfig c WHERE c.name = 'lizenz'").getSingleResult();
            assertEquals("Schullizenzen können nicht vom Lizenzserver geladen werden!", c.aktualisiereSchullizenzen(new BaseLizenzCheck("ein-key")));
            assertEquals(lizenzen, em.createQuery("SELECT COUNT(c) FROM GlobalConfig c WHERE c.name = 'lizenz'").getSingleResult());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void ltiServiceWatchdogAndCommand() throws Exception {
        // Port 0 lets the system pick a free port; the LTI server is set up for rest key key-a,
        // which the bean is given below.
        HttpServer lti = LtiServiceStandIn.start(0, "key-a");
        HttpServer program = LizenzserverStandIn.start(0);
        try {
            ConfigApplication c = ConfigApplicationTest.bean(em);
            // configService is static, so this assignment stays in place for any later code in the
            // same JVM; executeLti reads its command from it.
            ConfigApplication.configService = new ConfigService("/opt/letto");
            c.setLtiRestKey("key-a");
            c.setLtiPort(lti.getAddress().getPort());
            c.setLtiPublicKey("PUB");
            c.startLtiService();
            assertTrue(c.getLtiService().ping());
            c.setLtiLoginUrl("http://localhost:8280/letto/loginLti.jsf");
            assertEquals("http://localhost:8280/letto/loginLti.jsf", c.getLtiLoginUrl());

            String url = "http://localhost:" + program.getAddress().getPort() + "/lettolicense/api/ping";
            // The watchdog is pointed at the ping URL of the second server, which answers, so it
            // starts and the LTI service reports it active.
            c.startWatchdog(30, url);
            assertTrue(c.isWatchdogStarted());
            assertTrue(c.getLtiService().isLettoWatchdogActive());
            c.stopWatchdog();
            assertFalse(c.isWatchdogStarted());
            assertFalse(c.getLtiService().isLettoWatchdogActive());
            // a URL without an answer is not stored
            c.startWatchdog(30, "http://localhost:1/");
            assertFalse(c.isWatchdogStarted());
            // After the failed start the watchdog info still shows the earlier URL.
            assertTrue(c.getWatchdogInfo().contains(url));

            ConfigApplication.configService.setCmd("ls /");
            // The command reaches the service but is reported as not executed, with the command
            // text at the end of the message.
            assertTrue(c.executeLti().endsWith("nicht ausgeführt: ls /"));
            c.stopLtiService(); // without a service the command is refused with a message
            assertEquals("LTI-Service ist nicht gestartet!", c.executeLti());

            // a wrong rest key: the service refuses, the bean reports the failed ping
            c.setLtiRestKey("falsch");
            // With a mismatched rest key the service still starts, but its ping fails and the
            // bean's message reports that.
            c.startLtiService();
            assertFalse(c.getLtiService().ping());
            assertTrue(c.getMsg().contains("Ping war nicht erfolgreich!"));
        } finally {
            lti.stop(0);
            program.stop(0);
        }
    }
}
