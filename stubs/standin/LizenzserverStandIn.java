/*
 * Stand-in for the licence server (http://localhost:8083/lettolicense/api), which cannot be had here.
 * It answers the calls of RestParameter, BaseLizenzCheck and BaseAdminService in the form they parse,
 * and it always refuses: no server and no school is registered with it, it gives no rest key and no licence.
 * Start: java -cp <classes and dependencies> standin.LizenzserverStandIn [port, default 8083]
 */
package standin;

import at.letto.dto.RestStatus;
import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettolicense.dto.licensecheck.LettoServerDTO;
import at.letto.lettolicense.dto.licensecheck.ServerLizenzenDTO;
import at.letto.tools.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LizenzserverStandIn {

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8083);
        System.out.println("Lizenzserver-Ersatz läuft");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/lettolicense/api/", LizenzserverStandIn::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/lettolicense/api".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        switch (path) {
            case "/ping" -> answer = "pong";
            // no server is registered: its rest key is unknown, the server data are not taken
            case "/letto/getserverinfo" -> answer = new LettoServerDTO("", "Server mit diesem Restkey ist nicht registriert");
            case "/letto/updateserverinfo" -> answer = Boolean.FALSE;
            case "/letto/getschullizenzen" -> {
                ServerLizenzenDTO dto = new ServerLizenzenDTO();
                dto.setReststatus(RestStatus.RESTKEYFAIL, "Server mit diesem Restkey ist nicht registriert");
                answer = dto;
            }
            case "/letto/getschule", "/letto/updateschule" -> {
                // the school comes back as sent, without a licence
                SchuleDTOL dto = JSON.jsonToObj(body, SchuleDTOL.class);
                dto.setReststatus(RestStatus.RESTKEYFAIL, "Server mit diesem Restkey ist nicht registriert, die Schule kann nicht registriert werden");
                dto.setCurrentLicense("");
                answer = dto;
            }
            default -> {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        }
        byte[] out = (answer instanceof String ? (String) answer : JSON.objToJson(answer)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/plain" : "application/json");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
