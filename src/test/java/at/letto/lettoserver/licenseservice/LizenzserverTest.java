/*
 * Runs the licence-server client classes twice: once against a local HTTP server on port 8083 that
 * answers but refuses every request, and once with nothing listening. Server info, rest-key ping,
 * school licences and school registration must all fail and report the matching RestStatus. The
 * first test stops its server in finally, so the port is free again afterwards.
 */
package at.letto.lettoserver.licenseservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.letto.dto.RestStatus;
import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettoserver.licenseservice.impl.BaseAdminService;
import at.letto.lettoserver.licenseservice.impl.BaseLizenzCheck;
import com.sun.net.httpserver.HttpServer;
import daten.database.Schule;
import org.junit.jupiter.api.Test;
import standin.LizenzserverStandIn;

/** The calls to the licence server (jobs X1, A2's registration, A3) against its stand-in, which always refuses. */
class LizenzserverTest {

    /**
     * Builds a school with a name, contacts and an e-mail filled in, as the registration call
     * sends it.
     */
    private static Schule schule() {
        Schule schule = new Schule();
        schule.setName("HTL Testort");
        schule.setAnsprechpartner("Maier");
        schule.setDirektor("Huber");
        schule.setEmail("maier@schule.at");
        return schule;
    }

    @Test
    void licenceServerRefusesEveryCall() throws Exception {
        HttpServer server = LizenzserverStandIn.start(8083);
        try {
            // The server answers the ping, so the failures below come from refusal, not from a
            // lack of connection.
            assertTrue(RestParameter.pingLicenseServer());
            // start-up (init): no rest key, so only the server data are sent, and not taken
            assertFalse(new BaseLizenzCheck("").updateServerInfo());
            BaseLizenzCheck check = new BaseLizenzCheck("ein-key");
            // A refused rest-key ping leaves the check with an empty rest key.
            assertFalse(check.pingRestKey());
            assertEquals("", check.getRestkey());
            // A3: no licences
            assertNull(new BaseLizenzCheck("ein-key").getSchullizenzen());
            // A2: the school is not registered and gets no licence
            SchuleDTOL ret = new BaseAdminService().getSchule(schule(), true);
            assertEquals(RestStatus.RESTKEYFAIL, ret.getReststatus().getReststatus());
            assertEquals("", ret.getCurrentLicense());
            // Sending the refused school back as an update also fails with RESTKEYFAIL.
            assertEquals(RestStatus.RESTKEYFAIL, new BaseAdminService().updateSchule(ret).getReststatus().getReststatus());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void noLicenceServerGivesNoConnection() {
        // With no server the ping fails, and registration reports NOCONNECTION with its fixed
        // message.
        assertFalse(RestParameter.pingLicenseServer());
        assertFalse(new BaseLizenzCheck("").updateServerInfo());
        assertNull(new BaseLizenzCheck("ein-key").getSchullizenzen());
        SchuleDTOL ret = new BaseAdminService().getSchule(schule(), true);
        assertEquals(RestStatus.NOCONNECTION, ret.getReststatus().getReststatus());
        assertEquals("Verbindung mit dem Lizenzserver nicht herstellbar!", ret.getReststatus().getMessage());
    }
}
