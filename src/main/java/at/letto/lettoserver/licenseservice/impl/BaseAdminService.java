/*
 * Exchanges school records with the license server over REST. getSchule builds a SchuleDTOL from a
 * local school, posts it to "/letto/getschule" and returns the server's answer. When create is
 * set, that DTO also carries the contact persons and default license fields. updateSchule posts an
 * existing DTO to "/letto/updateschule". Both methods stamp the DTO with this server's rest key,
 * and getSchule and updateSchule report any failure as a DTO with RestStatus.NOCONNECTION instead
 * of throwing.
 */
package at.letto.lettoserver.licenseservice.impl;

import at.letto.dto.RestStatus;
import at.letto.lettolicense.dto.data.PersonDTO;
import at.letto.lettolicense.dto.letto.LehrerKlasseDTOL;
import at.letto.lettolicense.dto.letto.LettoUserDTOL;
import at.letto.lettolicense.dto.letto.MitarbeiterDTOL;
import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettoserver.licenseservice.RestParameter;

import daten.database.LehrerKlasse;
import daten.database.Schule;
import daten.database.User;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class BaseAdminService {

    /**
     * Erzeugt ein DTO für das Schulobjekt für den Lizenzserver und holt das DTO vom Lizenzserver
     * @param schule Datenbankobjekt der Schule
     * @param create true, wenn der Schuldatensatz am Lizenzserver angelegt werden soll
     * @return DTO
     */
    public SchuleDTOL getSchule(Schule schule, boolean create) {
            try {
                // wenn es die Schule nicht auf dem Lizenzserver gibt wird versucht ein Schuldatensatz am Server anzulegen
                SchuleDTOL dto = new SchuleDTOL();
                dto.setRestkey(RestParameter.getRestKey());
                // The local school id lets the server match its record. Without create, only the
                // key, this id and the flag are posted.
                dto.getSchuleDTO().setIdschuleletto(schule.getId());
                dto.setCreate(create);

                if (create) {
                    // Ansprechpartner in die Liste der Mitarbeiter eintragen
                    MitarbeiterDTOL ansprechpartner = new MitarbeiterDTOL();
                    ansprechpartner.setPersonDTO(new PersonDTO());
                    ansprechpartner.getPersonDTO().setNachname(schule.getAnsprechpartner());
                    ansprechpartner.getPersonDTO().setEmail(schule.getEmail());
                    ansprechpartner.getPersonDTO().setTelefon(schule.getTelefon());
                    // Direktor eintragen, ansonsten Ansprechpartner als Direktor eintragen
                    if (schule.getDirektor().trim().length() > 0 && !schule.getDirektor().trim().equalsIgnoreCase(schule.getAnsprechpartner().trim())) {
                        // This branch runs when the director name is non-blank and differs from
                        // the contact person after trimming, ignoring case. For example, " ab "
                        // and "AB" count as the same person and give a one-entry list.
                        MitarbeiterDTOL direktor = new MitarbeiterDTOL();
                        direktor.setPersonDTO(new PersonDTO());
                        direktor.getMitarbeiterDTO().setPosition("Direktor");
                        direktor.getPersonDTO().setNachname(schule.getDirektor().trim());
                        // The contact person is always element 0, and the director, when present,
                        // is element 1.
                        dto.setMitarbeiterList(new MitarbeiterDTOL[2]);
                        dto.getMitarbeiterList()[0] = ansprechpartner;
                        dto.getMitarbeiterList()[1] = direktor;
                    } else {
                        // A blank director also ends up in this branch. The contact person only
                        // becomes "Direktor" when both trimmed names match. A blank director with
                        // a non-blank contact leaves the position unset, and when both are blank
                        // the position is set.
                        if (schule.getDirektor().trim().equalsIgnoreCase(schule.getAnsprechpartner().trim())) {
                            ansprechpartner.getMitarbeiterDTO().setPosition("Direktor");
                        }
                        dto.setMitarbeiterList(new MitarbeiterDTOL[1]);
                        dto.getMitarbeiterList()[0] = ansprechpartner;
                    }
                    // Rest der Daten eintragen
                    dto.getSchuleDTO().setSchulname(schule.getName());
                    dto.getSchuleDTO().setSchulkennzahl(schule.getSchulkennzahl());
                    dto.getSchuleDTO().setTelefon(schule.getTelefon());
                    dto.getSchuleDTO().setHomepage("");
                    // The school's web field is sent as the letto URL, and the homepage stays
                    // empty.
                    dto.getSchuleDTO().setLettourl(schule.getWeb());
                    // Fixed defaults are sent for a new record: 10 students, 1 teacher, empty
                    // license dates and current license, and all three flags false.
                    dto.getSchuleDTO().setSchueleranzahl(10);
                    dto.getSchuleDTO().setDemolizenzdatum("");
                    dto.getSchuleDTO().setLizenzdatum("");
                    dto.getSchuleDTO().setLehreranzahl(1);
                    dto.getSchuleDTO().setExternalusers(false);
                    dto.getSchuleDTO().setPayingstudents(false);
                    dto.getSchuleDTO().setEncodepossible(false);
                    dto.setCurrentLicense("");
                }
                Client client = RestParameter.getRestClient();
                Response response = client.target(RestParameter.getRestURILizenzserver() + "/letto/getschule").
                        request(MediaType.APPLICATION_JSON).post(Entity.entity(dto,MediaType.APPLICATION_JSON));
                try {
                    // The server's reply is returned as deserialized, including any status the
                    // server set on it.
                    SchuleDTOL ret = response.readEntity(SchuleDTOL.class);
                    client.close();
                    return ret;
                } catch (Exception e) {
                    // If the reply cannot be read, control falls through to the NOCONNECTION
                    // result below.
                    client.close();
                }
            } catch (Exception e) {
            }
        // Reached after any exception, whether from client creation, the request or reading the
        // reply.
        SchuleDTOL ret = new SchuleDTOL();
        ret.setReststatus(RestStatus.NOCONNECTION,"Verbindung mit dem Lizenzserver nicht herstellbar!");
        return ret;
    }

    /**
     * Aktualisiert die Schulinformation am Lizenzserver.
     * @param schule SchulDTO, das aktualisiert werden soll
     * @return SchuleDTOL, das übertragen wurde.
     */
    public SchuleDTOL updateSchule(SchuleDTOL schule) {
        try {
            // The caller's DTO is changed in place, so it keeps the rest key even when the call
            // fails.
            schule.setRestkey(RestParameter.getRestKey());
            Client client = RestParameter.getRestClient();
            Response response = client.target(RestParameter.getRestURILizenzserver() + "/letto/updateschule").
                    request(MediaType.APPLICATION_JSON).post(Entity.entity(schule,MediaType.APPLICATION_JSON));
            try {
                // On success the returned object is the server's deserialized reply, not the
                // argument.
                schule = response.readEntity(SchuleDTOL.class);
                client.close();
                return schule;
            } catch (Exception e) {
                client.close();
            }
        } catch (Exception e) {
        }
        // On failure the caller's own DTO, with the key already set, is returned carrying the
        // NOCONNECTION status.
        schule.setReststatus(RestStatus.NOCONNECTION,"Verbindung mit dem Lizenzserver nicht herstellbar!");
        return schule;
    }

    public LettoUserDTOL getUser(User user, boolean create) {
        LettoUserDTOL ret = new LettoUserDTOL();
        ret.setReststatus(RestStatus.NOCONNECTION,"Verbindung mit dem Lizenzserver nicht herstellbar!");
        return ret;
    }

    public LettoUserDTOL updateUser(LettoUserDTOL user) {
        return null;
    }

    public LehrerKlasseDTOL getLehrerKlasse(LehrerKlasse lehrerKlasse, boolean create) {
        return null;
    }

    public LehrerKlasseDTOL updateLehrerKlasse(LehrerKlasseDTOL lehrerKlasse) {
        return null;
    }
}
