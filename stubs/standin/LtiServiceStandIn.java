/*
 * Stand-in for the LTI service (http://localhost:<port>/letto/...), which cannot be had here.
 * It answers the REST calls of LTIservice: it checks the rest key, keeps RSA keys, platforms, the
 * program's LTI login URL and public key in memory, answers ping and runs the watchdog for real (it
 * polls the URL it is given and reports when it gets no answer; it restarts nothing). callcommand
 * runs no command and answers so.
 * It also plays the learning platform's side of a launch: GET /letto/launch?username=..&vorname=..
 * &familienname=..&email=..&roles=instructor,..&kursname=..&moodlekurs=..&moodlekursId=.. builds
 * token and data the way LTIservice.parseLTItoken decodes them (with the public key the program set)
 * and redirects the browser to the program's LTI login URL.
 * Start: java -cp <classes and dependencies> standin.LtiServiceStandIn <port> <rest key>
 */
package standin;

import at.letto.dto.RestDTO;
import at.letto.dto.RestStatus;
import at.letto.dto.StringRestDTO;
import at.letto.lti.dto.LTIKeyListRestDTO;
import at.letto.lti.dto.LTILettoPublicRestDTO;
import at.letto.lti.dto.LTIPlatformListRestDTO;
import at.letto.lti.dto.LTIPlatformRestDTO;
import at.letto.lti.dto.LTIRestkeyRestDTO;
import at.letto.lti.dto.LTIRsaKeyRestDTO;
import at.letto.lti.dto.LTIconnectionDTO;
import at.letto.lti.dto.LTIplatformDTO;
import at.letto.lti.dto.LoginDataDTO;
import at.letto.lti.dto.LtiRsaKeyDTO;
import at.letto.tools.ENCRYPT;
import at.letto.tools.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;

public class LtiServiceStandIn {

    private String restKey;
    private String lettoPublicKey = "";
    private String lettoServerUrl = "";
    private final Map<String, LtiRsaKeyDTO> rsaKeys = new LinkedHashMap<>();
    private final Map<String, LTIplatformDTO> platforms = new LinkedHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "watchdog");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> watchdog;

    public LtiServiceStandIn(String restKey) {
        this.restKey = restKey;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("LTI-Service-Ersatz läuft");
    }

    public static HttpServer start(int port, String restKey) throws IOException {
        LtiServiceStandIn s = new LtiServiceStandIn(restKey);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/letto/", s::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String cmd = ex.getRequestURI().getPath().substring("/letto/".length());
        if (cmd.equals("launch")) {
            launch(ex);
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        RestDTO answer;
        switch (cmd) {
            case "ping", "getlettoserver", "getrsakeys", "getplatforms", "deactivatewatchdog" -> answer = JSON.jsonToObj(body, RestDTO.class);
            case "setrestkey" -> answer = JSON.jsonToObj(body, LTIRestkeyRestDTO.class);
            case "setlettopublic" -> answer = JSON.jsonToObj(body, LTILettoPublicRestDTO.class);
            case "setrsakey", "removersakey" -> answer = JSON.jsonToObj(body, LTIRsaKeyRestDTO.class);
            case "setplatform", "removeplatform" -> answer = JSON.jsonToObj(body, LTIPlatformRestDTO.class);
            case "setlettoserver", "callcommand", "activatewatchdog", "iswatchdogactive", "testwatchdog" -> answer = JSON.jsonToObj(body, StringRestDTO.class);
            default -> {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        }
        if (restKey == null || !restKey.equals(answer.getRestkey())) {
            answer.setReststatus(RestStatus.RESTKEYFAIL, "Rest-Key ist falsch");
        } else {
            answer.setReststatus(RestStatus.OK, "");
            answer = run(cmd, answer);
        }
        answer.setRestkey("");
        send(ex, 200, JSON.objToJson(answer));
    }

    /** Runs a call whose rest key was right. */
    private RestDTO run(String cmd, RestDTO dto) {
        switch (cmd) {
            case "setrestkey" -> restKey = ((LTIRestkeyRestDTO) dto).getNewRestkey();
            case "setlettopublic" -> lettoPublicKey = ((LTILettoPublicRestDTO) dto).getLettoPublicKey();
            case "setlettoserver" -> lettoServerUrl = ((StringRestDTO) dto).getData();
            case "getlettoserver" -> {
                StringRestDTO ret = new StringRestDTO("", lettoServerUrl);
                ret.setReststatus(dto.getReststatus());
                return ret;
            }
            case "getrsakeys" -> {
                LTIKeyListRestDTO ret = new LTIKeyListRestDTO();
                ret.setLtiRsaKeys(new ArrayList<>(rsaKeys.values()));
                ret.setReststatus(dto.getReststatus());
                return ret;
            }
            case "setrsakey" -> {
                LtiRsaKeyDTO key = ((LTIRsaKeyRestDTO) dto).getLtiRsaKey();
                rsaKeys.put(key.getKid(), key);
            }
            case "removersakey" -> {
                if (rsaKeys.remove(((LTIRsaKeyRestDTO) dto).getLtiRsaKey().getKid()) == null)
                    dto.setReststatus(RestStatus.NOTFOUND, "RSA-Schlüssel nicht vorhanden");
            }
            case "getplatforms" -> {
                LTIPlatformListRestDTO ret = new LTIPlatformListRestDTO();
                ret.setPlatforms(new ArrayList<>(platforms.values()));
                ret.setReststatus(dto.getReststatus());
                return ret;
            }
            case "setplatform" -> {
                LTIplatformDTO pf = ((LTIPlatformRestDTO) dto).getPlatform();
                platforms.put(pf.getIss(), pf);
            }
            case "removeplatform" -> {
                if (platforms.remove(((LTIPlatformRestDTO) dto).getPlatform().getIss()) == null)
                    dto.setReststatus(RestStatus.NOTFOUND, "Plattform nicht vorhanden");
            }
            case "callcommand" -> ((StringRestDTO) dto).setData("Der LTI-Service-Ersatz führt keine Befehle aus, nicht ausgeführt: " + ((StringRestDTO) dto).getData());
            case "testwatchdog" -> {
                String url = ((StringRestDTO) dto).getData().split(":", 2)[1];
                if (!answers(url)) dto.setReststatus(RestStatus.NOTFOUND, "Keine Antwort von " + url);
            }
            case "activatewatchdog" -> {
                String[] p = ((StringRestDTO) dto).getData().split(":", 2);
                int seconds = Integer.parseInt(p[0]);
                if (!answers(p[1])) {
                    dto.setReststatus(RestStatus.NOTFOUND, "Keine Antwort von " + p[1]);
                } else {
                    if (watchdog != null) watchdog.cancel(false);
                    watchdog = timer.scheduleAtFixedRate(() -> {
                        if (!answers(p[1]))
                            System.out.println("Watchdog: keine Antwort von " + p[1] + " (der Ersatz startet nichts neu)");
                    }, seconds, seconds, TimeUnit.SECONDS);
                }
            }
            case "iswatchdogactive" -> {
                if (watchdog == null) dto.setReststatus(RestStatus.NOTFOUND, "Watchdog ist nicht aktiv");
            }
            case "deactivatewatchdog" -> {
                if (watchdog != null) watchdog.cancel(false);
                watchdog = null;
            }
        }
        return dto;
    }

    /** true if the URL answers a GET with a status below 400. */
    private static boolean answers(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            int status = c.getResponseCode();
            c.disconnect();
            return status < 400;
        } catch (Exception e) {
            return false;
        }
    }

    /** The platform's side of a launch: the user's login data from the query, token and data, redirect. */
    private void launch(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            for (String kv : query == null ? new String[0] : query.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            LoginDataDTO login = new LoginDataDTO();
            login.setUsername(q.get("username"));
            login.setVorname(q.get("vorname"));
            login.setFamilienname(q.get("familienname"));
            login.setEmail(q.get("email"));
            login.setRoles(Arrays.asList(q.getOrDefault("roles", "learner").split(",")));
            login.setKursname(q.get("kursname"));
            login.setMoodlekurs(q.get("moodlekurs"));
            login.setMoodlekursId(Long.parseLong(q.getOrDefault("moodlekursId", "0")));
            LTIconnectionDTO connection = new LTIconnectionDTO();
            connection.setLoginData(login);
            String url = launchUrl(connection);
            ex.getResponseHeaders().set("Location", url);
            send(ex, 302, url);
        } catch (Exception e) {
            send(ex, 400, "Kein Launch möglich: " + e.getMessage());
        }
    }

    /** The program's LTI login URL with token (passphrase, RSA with the program's public key) and data (JSON, encrypted with it). */
    private String launchUrl(LTIconnectionDTO connection) throws Exception {
        if (lettoPublicKey == null || lettoPublicKey.isEmpty() || lettoServerUrl == null || lettoServerUrl.isEmpty())
            throw new IllegalStateException("öffentlicher Schlüssel oder Login-URL des Programms fehlt");
        String passphrase = ENCRYPT.generateKey(32);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(lettoPublicKey.trim()))));
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(rsa.doFinal(passphrase.getBytes(StandardCharsets.UTF_8)));
        String data = Base64.getUrlEncoder().withoutPadding().encodeToString(
                Base64.getDecoder().decode(ENCRYPT.enc(JSON.objToJson(connection), passphrase)));
        return lettoServerUrl + (lettoServerUrl.contains("?") ? "&" : "?")
                + "token=" + URLEncoder.encode(token, StandardCharsets.UTF_8) + "&data=" + URLEncoder.encode(data, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
