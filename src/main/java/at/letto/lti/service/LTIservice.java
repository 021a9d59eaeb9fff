/*
 * Wraps the REST endpoints of a local LTI server so the rest of the program can manage it through
 * plain method calls. Each remote method builds a request DTO that carries the stored restKey and
 * posts it as JSON to a path below the base from ltiUrl. It then reads the typed reply, closes the
 * client, and turns a non-OK status or any exception into null or false. The selected platform and
 * RSA key are in-memory state kept for callers; none of the request methods use them.
 * parseLTItoken works locally without the server, and restart, update and watchdog actions travel
 * as strings to the same server.
 */
package at.letto.lti.service;

import at.letto.dto.RestDTO;
import at.letto.dto.RestStatus;
import at.letto.dto.StringRestDTO;
import at.letto.lettoserver.licenseservice.RestParameter;
import at.letto.lti.dto.LTIKeyListRestDTO;
import at.letto.lti.dto.LTILettoPublicRestDTO;
import at.letto.lti.dto.LTIPlatformListRestDTO;
import at.letto.lti.dto.LTIPlatformRestDTO;
import at.letto.lti.dto.LTIRestkeyRestDTO;
import at.letto.lti.dto.LTIRsaKeyRestDTO;
import at.letto.lti.dto.LTIconnectionDTO;
import at.letto.lti.dto.LTIplatformDTO;
import at.letto.lti.dto.LtiRsaKeyDTO;
import at.letto.tools.ENCRYPT;
import at.letto.tools.JSON;
import lombok.Getter;
import lombok.Setter;

import java.security.KeyPair;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * restKey and port are assigned only in the constructor; the two selections are the only fields
 * that change afterwards.
 */
public class LTIservice {

    /* aktuelle Platform, mit der die Verbindung hergestellt wird */
    @Setter
    @Getter
    private LTIplatformDTO selectedPlattform;

    /* aktueller RSA-Key, mit dem der LTI-Request dechiffriert wird */
    @Setter
    @Getter
    private LtiRsaKeyDTO selectedRSA;
    /**
     * Sent as the first value of every request DTO, so each endpoint can check it. setRestKey does
     * not assign this field.
     */
    @Getter
    private String restKey;

    public void setSelectedPlattform(LTIplatformDTO selectedPlattform) {
        setSelectedPlattform(selectedPlattform,false);
    }

    /**
     * Passing null with force=true is the only way to clear the selection; for a non-null argument
     * force has no effect.
     */
    public void setSelectedPlattform(LTIplatformDTO selectedPlattform, boolean force) {
        if (selectedPlattform==null && !force) return;
        this.selectedPlattform = selectedPlattform;
    }

    /**
     * Same rule as for the platform: null is ignored unless the two-argument form is called with
     * force=true.
     */
    public void setSelectedRSA(LtiRsaKeyDTO selectedRSA) {
        setSelectedRSA(selectedRSA,false);
    }

    /**
     * With force=true a null argument clears the key; otherwise null leaves the current key in
     * place.
     */
    public void setSelectedRSA(LtiRsaKeyDTO selectedRSA, boolean force) {
        if (selectedRSA==null && !force) return;
        this.selectedRSA = selectedRSA;
    }

    //Klasse zum aufruf der LETTO-LTI-Spring-Endpoints

    @Getter
    private int port;

    /**
     * No connection is made here; a first call such as ping shows whether the key and port fit the
     * running server.
     */
    public LTIservice(String restKey, int port) {
        this.restKey = restKey;
        this.port = port;
    }

    /**
     * Each endpoint name is appended to this base, so port 8080 with "ping" gives a target ending
     * in :8080/letto/ping; the host is always the local machine.
     */
    private String ltiUrl() {
        return "http://localhost:"+port+"/letto/";
    }

    /**
     * Sends only the key and returns true only when a reply could be read and its status is OK. A
     * refused connection, a body that cannot be mapped to RestDTO, or a missing status all end in
     * false, so false does not tell an unreachable server from a rejected key.
     */
    public boolean ping() {
        try {
            RestDTO dto = new RestDTO(restKey);
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"ping";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            // The inner try closes the client once the reply is read, whether mapping the body
            // succeeds or throws.
            try {
                RestDTO ret = response.readEntity(RestDTO.class);
                client.close();
                if (!ret.getReststatus().getReststatus().equals(RestStatus.OK))
                    return false;
                return true;
            } catch (Exception e) {
                client.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks the server to replace the current key with newRestKey and returns the key from the
     * reply, or null on failure. The restKey field keeps its old value, and there is no setter for
     * it. To go on with the new key, a caller builds a new LTIservice with the returned value.
     */
    public String setRestKey(String newRestKey) {
        try {
            LTIRestkeyRestDTO dto = new LTIRestkeyRestDTO(restKey, newRestKey);
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"setrestkey";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                LTIRestkeyRestDTO ret = response.readEntity(LTIRestkeyRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return null;
                return ret.getNewRestkey();
            } catch (Exception e) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the address under which the LETTO server is reached for LTI. It returns the value
     * echoed in the reply, or null when the status is not OK or the call fails.
     */
    public String setLettoServerLTIurl(String lettourl) {
        try {
            StringRestDTO dto = new StringRestDTO(restKey, lettourl);
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"setlettoserver";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                StringRestDTO ret = response.readEntity(StringRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return null;
                return ret.getData();
            } catch (Exception e) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads back what setLettoServerLTIurl stored. The request holds only the key, but the reply
     * is mapped as StringRestDTO to reach its data string.
     */
    public String getLettoServerLTIurl() {
        try {
            RestDTO dto = new RestDTO(restKey);
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"getlettoserver";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                StringRestDTO ret = response.readEntity(StringRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return null;
                return ret.getData();
            } catch (Exception e) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the key from the reply rather than the argument, so a caller can compare the two to
     * see what the server kept.
     */
    public String setLettoPublicKey(String publicKey) {
        try {
            LTILettoPublicRestDTO dto = new LTILettoPublicRestDTO(restKey, publicKey);
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"setlettopublic";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                LTILettoPublicRestDTO ret = response.readEntity(LTILettoPublicRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return null;
                return ret.getLettoPublicKey();
            } catch (Exception e) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Niemals auf Frontend-Clients unbedingt !!!
     * Nur im Backend umsetzen!!!
     * Alle Daten als base64 im URL codiert
     * token: mit RSA verschlüsselte Passphrase
     * data:  mit der Passphrase verschlüsselte JSON-Daten
     */
    public LTIconnectionDTO parseLTItoken(String token, String data, String privateKey) {
        // The order matters. Both strings are first converted from URL-safe to standard base64.
        // The token is then RSA-decrypted with privateKey to recover the passphrase, which
        // decrypts data into the JSON for LTIconnectionDTO. A wrong key, a damaged string, or JSON
        // that does not fit the class all yield null.
        try {
            token = ENCRYPT.base64URLtoBase64(token);
            data = ENCRYPT.base64URLtoBase64(data);
            String passphrase = ENCRYPT.decryptTextRSAprivate(token, privateKey);
            String json = ENCRYPT.dec(data, passphrase);
            return JSON.jsonToObj(json,LTIconnectionDTO.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the key list exactly as the reply holds it. null stands for a failed call or a
     * non-OK status.
     */
    public List<LtiRsaKeyDTO> getRSAkeys() {
        try {
            RestDTO dto = new RestDTO(restKey);
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"getrsakeys";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                LTIKeyListRestDTO ret = response.readEntity(LTIKeyListRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return null;
                return ret.getLtiRsaKeys();
            } catch (Exception e) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A fresh pair is generated locally, split into base64 private and public parts by
     * setLTIOwnRSAkey, and stored on the server. An exception during generation also yields null.
     */
    public LtiRsaKeyDTO generateNewLTIOwnRSAkey() {
        try {
            return setLTIOwnRSAkey(ENCRYPT.generateRSAkeypair());
        } catch (Exception e) {
            return null;
        }
    }

    public LtiRsaKeyDTO setLTIOwnRSAkey(KeyPair keyPair) {
        return setLTIOwnRSAkey(ENCRYPT.privateKeyBase64FromRSAkeypair(keyPair),ENCRYPT.publicKeyBase64FromRSAkeypair(keyPair));
    }

    /**
     * The tool's own key is always sent with kid "OWNKEY" and tool=true, so storing a second own
     * key repeats the same kid; how that is handled is up to the server.
     */
    public LtiRsaKeyDTO setLTIOwnRSAkey(String privateKey, String publicKey) {
        return setRSAkey("OWNKEY",true,privateKey,publicKey);
    }

    /**
     * Returns the key record from the reply, not one built from the arguments; null means a non-OK
     * status or a failed call.
     */
    public LtiRsaKeyDTO setRSAkey(String kid, boolean tool, String privateKey, String publicKey) {
        try {
            LTIRsaKeyRestDTO dto = new LTIRsaKeyRestDTO(restKey, kid,tool, privateKey, publicKey);
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"setrsakey";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                LTIRsaKeyRestDTO ret = response.readEntity(LTIRsaKeyRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return null;
                return ret.getLtiRsaKey();
            } catch (Exception e) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * All four fields of dto are copied into the request. A null dto throws inside the outer try
     * and yields false before any request is sent.
     */
    public boolean removeRSAkey(LtiRsaKeyDTO dto) {
        try {
            LTIRsaKeyRestDTO request = new LTIRsaKeyRestDTO(restKey, dto.getKid(),dto.isTool(), dto.getPrivateKey(), dto.getPublicKey());
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"removersakey";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(request, MediaType.APPLICATION_JSON));
            try {
                RestDTO ret = response.readEntity(RestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return false;
                return true;
            } catch (Exception e) {
                client.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same pattern as getRSAkeys: the list comes straight from the reply, and null marks any
     * failure.
     */
    public List<LTIplatformDTO> getPlatforms() {
        try {
            RestDTO dto = new RestDTO(restKey);
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"getplatforms";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                LTIPlatformListRestDTO ret = response.readEntity(LTIPlatformListRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return null;
                return ret.getPlatforms();
            } catch (Exception e) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The reply is checked only for its status. On success the caller's own dto is returned, not
     * the record in the reply.
     */
    public LTIplatformDTO setPlatform(LTIplatformDTO dto) {
        try {
            LTIPlatformRestDTO request = new LTIPlatformRestDTO(restKey, dto);
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"setplatform";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(request, MediaType.APPLICATION_JSON));
            try {
                LTIPlatformRestDTO ret = response.readEntity(LTIPlatformRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return null;
                return dto;
            } catch (Exception e) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends the whole platform record in the request; true only when the reply could be read and
     * its status is OK.
     */
    public boolean removePlatform(LTIplatformDTO dto) {
        try {
            LTIPlatformRestDTO request = new LTIPlatformRestDTO(restKey, dto);
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"removeplatform";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(request, MediaType.APPLICATION_JSON));
            try {
                RestDTO ret = response.readEntity(RestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return false;
                return true;
            } catch (Exception e) {
                client.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends command as raw text, and the restart and update helpers build bash command lines for
     * it. Returns the data string of the reply, or null on a non-OK status or failure.
     */
    public String callCommand(String command) {
        try {
            StringRestDTO dto = new StringRestDTO(restKey,command);
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"callcommand";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                StringRestDTO ret = response.readEntity(StringRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return null;
                return ret.getData();
            } catch (Exception e) {
                client.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /* Startet LETTO über das Restart-Skript, das am LTI-Server ausgeführt wird, neu
     */
    public String restartLetto() { return callCommand("/bin/bash /opt/letto/restart.sh"); }

    /**
     * The script path is appended after "/bin/bash " unchanged; for example, /opt/x.sh gives the
     * command /bin/bash /opt/x.sh.
     */
    public String restartLetto(String script) { return callCommand("/bin/bash "+script); }

    /* Aktualisiert LETTO über das Update-Skript, das am LTI-Server ausgeführt wird
     */
    public String updateLetto(String parameter) { return callCommand("/bin/bash /opt/letto/update.sh "+parameter); }

    /* Aktiviert den Watchdog mit Intervall in Sekunden und Prüf-URL
     */
    public boolean activateLettoWatchdog(int timeSeconds, String checkurl) {
        // The interval and the URL travel as one string "seconds:url"; for example, 60 and a check
        // URL u become "60:u". The URL itself can contain further colons after the first one.
        try {
            StringRestDTO dto = new StringRestDTO(restKey,timeSeconds+":"+checkurl);
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"activatewatchdog";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                StringRestDTO ret = response.readEntity(StringRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return false;
                return true;
            } catch (Exception e) {
                client.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /* Ist der Watchdog aktiv ?
     */
    public boolean isLettoWatchdogActive() {
        // The request carries an empty data string. The answer comes from the reply status alone,
        // and the reply data is not read.
        try {
            StringRestDTO dto = new StringRestDTO(restKey,"");
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"iswatchdogactive";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                StringRestDTO ret = response.readEntity(StringRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return false;
                return true;
            } catch (Exception e) {
                client.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /* deaktiviert den Watchdog
     */
    public boolean deactivateLettoWatchdog() {
        // Only the key is sent; true only when the reply could be read and its status is OK.
        try {
            RestDTO dto = new RestDTO(restKey);
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"deactivatewatchdog";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                RestDTO ret = response.readEntity(RestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return false;
                return true;
            } catch (Exception e) {
                client.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /* Teste den Watchdog mit der angegebenen Prüf-URL
     */
    public boolean testLettoWatchdog(String checkurl) {
        try {
            // Uses the same "seconds:url" format as activateLettoWatchdog, with the interval fixed
            // at 0.
            StringRestDTO dto = new StringRestDTO(restKey,"0:"+checkurl);
            Client client = RestParameter.getRestClient();
            String url = ltiUrl()+"testwatchdog";
            Response response = client.target(url)
                    .request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(dto, MediaType.APPLICATION_JSON));
            try {
                StringRestDTO ret = response.readEntity(StringRestDTO.class);
                client.close();
                if (ret.getReststatus().getReststatus()!=RestStatus.OK)
                    return false;
                return true;
            } catch (Exception e) {
                client.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

}
