package letto.config.application;
import at.letto.lti.dto.LTIplatformDTO;
import at.letto.lti.dto.LtiRsaKeyDTO;
import at.letto.lti.service.LTIservice;
import at.letto.tools.ENCRYPT;
import at.letto.tools.html.HTMLtool;
import at.letto.tools.service.ConfigService;
import daten.database.GlobalConfig;
import daten.database.Image;
import daten.database.TestDetail;
import daten.database.TestVersuch;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import letto.components.Msg;
import org.primefaces.event.FileUploadEvent;

@Named(value="configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable {

	public static ConfigService configService;

	public static String restKey = "";
	
	/**
	 * The outer key is the school id, with -1 for entries without a school (the global defaults).
	 * The inner key is the config name.
	 */
	private ConcurrentHashMap<Integer,ConcurrentHashMap<String,GlobalConfig>> conf = new ConcurrentHashMap<Integer,ConcurrentHashMap<String,GlobalConfig>>();
	@PersistenceContext
	private EntityManager em;

    @Resource
    private UserTransaction utx;

    private String schulImage = "";

    String msg="";

    LTIservice ltiService=null;
    
    public void remove(GlobalConfig c) {
    	// Expects the inner map for this school id to already exist.
    	Integer schulId = c.getSchule()==null ? -1 : c.getSchule().getId();
    	conf.get(schulId).remove(c.getName());
    }
    
    	
	public String uploadTempImage(FileUploadEvent event) {
		  try {
		      try (InputStream input = event.getFile().getInputStream()) {
		    	  // The buffer is sized from the reported upload size, cast to int.
		    	  byte[] fileContent = new byte[(int) event.getFile().getSize()];
		    	   input.read(fileContent);
		    	  // The upload is kept only in memory as Base64. On error the exception is printed
		    	  // and "" is still returned.
		    	  schulImage = Base64.getEncoder().encodeToString(fileContent);
		    	  }
		    }
		    catch (Exception e) {
		        e.printStackTrace();
		    }
		  	return "";
		}
	
	// alle bekannten Config-Config-Keys als sortierte Liste
	public List<String> getKeys() {
		// Only keys that have a global (-1) entry are listed.
		List<String> l= new ArrayList<String>(conf.get(-1).keySet());
		Collections.sort(l);
		return l;
	}

    public List<GlobalConfig> loadSchulConfig(int idSchule) {
		List<GlobalConfig> cx = conf.get(-1).values().stream().sorted(new Comparator<GlobalConfig>() {
			@Override
			public int compare(GlobalConfig o1, GlobalConfig o2) {
				try {
					return o1.getName().compareTo(o2.getName());
					}
				catch (Exception e) { return -1;}
			}}).collect( Collectors.toList() );
		// For -1, all global entries are returned, including those with disableSchoolEdit.
		if (idSchule==-1) return cx;
		
		List<GlobalConfig> c = new ArrayList<GlobalConfig>();
		
		// For a school, each global key resolves to the school's own entry, or else to the global
		// default. For example, a key set only globally yields the global entry. Entries with
		// disableSchoolEdit are left out.
		cx.stream().map(ca -> ca.getName()).collect(Collectors.toList()).forEach(k -> {
			GlobalConfig x = conf.get(idSchule).get(k);
			if (x==null) x=conf.get(-1).get(k);
			if (x!=null && !x.isDisableSchoolEdit()) c.add(x);
		});
		return  c;
    }
    
	// Löscht Cpu- und Log-Einträge sowie verwaiste Images, TestDetails und TestVersuche
	public void DatenbankBereinigen() {
		try {
	        utx.begin();
			Query q1 = em.createQuery("DELETE FROM Cpu");
			Query q2 = em.createQuery("DELETE FROM LogMsg");
			q1.executeUpdate();
			q2.executeUpdate();
	        utx.commit();
		} catch ( Exception e ) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}

		// The left join with a null id selects images that no moodleFiles entry refers to.
		List<Image> img = em.createQuery("select i from Image i left join i.moodleFiles mf where mf.id is null",Image.class).getResultList();
		Iterator <Image> iterImg =  img.iterator();
		Image v;
		try {
	        utx.begin();
			while (iterImg.hasNext()) {
				// remove only accepts managed instances, so each entity is merged first to get the
				// managed copy inside this transaction.
				v = em.merge(iterImg.next());
				em.remove(v);
			}	
	        utx.commit();
		} catch ( Exception e ) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}

		List<TestDetail> tds = em.createQuery("select td from TestDetail td where td.testVersuch is null",TestDetail.class).getResultList();
		Iterator <TestDetail> iterDetail =  tds.iterator();
		TestDetail v2;
		try {
	        utx.begin();
			while (iterDetail.hasNext()) {
				v2 = em.merge(iterDetail.next());
				em.remove(v2);
			}	
	        utx.commit();
		} catch ( Exception e ) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}

		
		// Selects attempts that have lost their user or their test.
		List<TestVersuch> vl = em.createQuery("select v from TestVersuch v  where v.user = null or v.test = null",TestVersuch.class).getResultList();
		Iterator <TestVersuch> iter1 =  vl.iterator();
		TestVersuch v1;
		try {
	        utx.begin();
			while (iter1.hasNext()) {
				v1 = em.merge(iter1.next());
				em.remove(v1);
			}	
	        utx.commit();
		} catch ( Exception e ) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	/**
	 * Every call creates a new RSA pair and overwrites the stored keys. An existing REST key is
	 * kept, and a new one is generated only when it is empty. The port is always reset to 9090.
	 */
	public void defineLtiKeys() {
		KeyPair keys=null;
		try {
			keys = ENCRYPT.generateRSAkeypair();
			String publicKey = ENCRYPT.publicKeyBase64FromRSAkeypair(keys);
			String privateKey = ENCRYPT.privateKeyBase64FromRSAkeypair(keys);
			setLtiPublicKey(publicKey);
			setLtiPrivateKey(privateKey);
			String restKey = getLtiRestKey();
			if (restKey==null || restKey.isEmpty()) {
				restKey = ENCRYPT.generateKey(40);
				setLtiRestKey(restKey);
			}
			setLtiPort(9090);
			// The URLs are built from the current request's server name, so this needs an active
			// FacesContext. With context path /letto the login URL ends in /letto/loginLti.jsf.
			ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
			String umleitung = "https://"+context.getRequestServerName()+"/lti3";
			setLtiUmleitungsUrl(umleitung);
			setLtiToolUrl(umleitung);
			String anmeldung = "https://"+context.getRequestServerName()+"/oidc/login_initiations";
			setLtiAnmeldeUrl(anmeldung);
			startLtiService();
			// This runs after startLtiService because setLtiLoginUrl only writes to a running
			// ltiService. The URL lives in the service, not in conf.
			setLtiLoginUrl("https://"+context.getRequestServerName() + context.getRequestContextPath() +"/loginLti.jsf");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	// Start des LTIServices
	public void startLtiService() {
		if (getLtiRestKey()==null || getLtiRestKey().isEmpty()) {
			return;
		}
		if (getLtiPort()==0) {
			return;
		}
		
		String restKey = getLtiRestKey();
		if (restKey==null || restKey.isEmpty()) {
			Msg.err("LTI-Service konnte nicht korrekt gestartet werden.", "Die notwendigen Schlüssel wurden nicht korrekt erzeugt!");
			ltiService =null;
			return;

		}
		ltiService = new LTIservice(getLtiRestKey(),getLtiPort());
		if (!ltiService.ping()) {
			msg += err("Ping war nicht erfolgreich!");
		}
		else {
			msg += ok("Ping war erfolgreich!");
		}
		ltiService.setLettoPublicKey(getLtiPublicKey());
		ltiService.setRestKey(getLtiRestKey());
		ltiService.setLettoServerLTIurl(getLtiLoginUrl());
	}

	public void pingLtiService() {
		if (ltiService==null) {
			Msg.err("LTI-Service ist nicht gestartet!","Ping konnte nicht ausgeführt werden");
			return;
		}
		if (!ltiService.ping()) {
			Msg.err("Ping war nicht erfolgreich!","");
		}
		else {
			Msg.info("Ping war erfolgreich!", "");
		}
	}
	
	// Anlegen einer neuen Platform zum Bearbeiten
	public void createNewPlatform() {
		if (ltiService==null) return;
		ltiService.setSelectedPlattform(new LTIplatformDTO());
	}

	// Die Config-Daten an das LTI-Service übergeben
	public void saveLtiBasisConfig() {
		// Requires a started service, because ltiService is not checked for null here.
		ltiService.setRestKey(getLtiRestKey());
		ltiService.setLettoPublicKey(getLtiPublicKey());
	}
	
	// Speichert die Platform, die im Moment parametriert wird
	public void savePlatform(LTIplatformDTO ltIplatformDTO) {
		ltiService.setPlatform(ltIplatformDTO);
		ltiService.setSelectedPlattform(null, true);
	}

	// Speichert einen Key, der im Moment editiert wird
	public void saveRSA(String kid, boolean tool, String privKey, String publKey) {
		ltiService.setRSAkey(kid, tool, privKey, publKey);
		ltiService.setSelectedRSA(null,  true);
	}

	// Löscht eine Plattform aus der Liste
	public void deletePlatform(LTIplatformDTO ltIplatformDTO) {
		ltiService.removePlatform(ltIplatformDTO);
		ltiService.setSelectedPlattform(null,true);
	}

	// Löscht einen RSA-Key aus der Liste
	public void deleteRSA(LtiRsaKeyDTO dto) {
		ltiService.removeRSAkey(dto);
		ltiService.setSelectedRSA(null,true);
	}
	
	// anlegen eines neuen RSA-Keys
	public void createNewRSA() {
		if (ltiService==null) return;
		ltiService.setSelectedRSA(new LtiRsaKeyDTO());
	}
	
	// setzt die Moodle-Endpunkte der gewählten Plattform anhand der ISS
	public void onChangeURL() {
		LTIplatformDTO pf = ltiService.getSelectedPlattform();
		// The endpoints are derived from the ISS, e.g. ISS X gives X/mod/lti/auth.php,
		// X/mod/lti/certs.php and X/mod/lti/token.php.
		pf.setOidcEndpoint(pf.getIss()+"/mod/lti/auth.php");
		pf.setJwksEndpoint(pf.getIss()+"/mod/lti/certs.php");
		pf.setOauth2TokenUrl(pf.getIss()+ "/mod/lti/token.php");
	}
	    
	public void stopLtiService() {
		ltiService = null;
	}

	public String updateLetto() {
		// An update is only requested when the service exists and answers a ping.
		if (ltiService!=null && ltiService.ping()) {
			msg = ok(ltiService.updateLetto(configService.getRevNr()));
		} else {
			msg=err("Update kann nur über das TI-Service durchgeführt werden!<br/>Installieren Sie bitte das LTI-Service!");
		}
		getConfigService().setMsg(msg);
		return msg;
	}

	public String updateStable() {
		if (ltiService!=null && ltiService.ping()) {
			ltiService.updateLetto(configService.getRevNr());
		} else {
			msg=err("Update kann nur über das TI-Service durchgeführt werden!<br/>Installieren Sie bitte das LTI-Service!");
		}
		getConfigService().setMsg(msg);
		return msg;
	}

	public String getWatchdogInfo() {
		String key="";
		try {
			key = conf.get(-1).get("lti_watchdog_info").getText();
		} catch (Exception e) { }
		return key;
	}

	public void setWatchdogInfo(String ltiWatchdogInfo) {
		set("lti_watchdog_info", ltiWatchdogInfo,false,false,"Watchdog-Informationen für die Überwachung aus dem LTI-Service heraus", false, null, true);
	}


	public String executeLti() {
		String msg="";
		// An empty command is rejected before the service is called.
		if (getConfigService().getCmd().isEmpty()) {
			msg = "Das Eingabefeld für den auszuführenden Befehl darf nicht leer sein!";
			err(msg);
			return msg;
		}
		
		msg = ltiService.callCommand(HTMLtool.XMLToString(getConfigService().getCmd()));
		ok(msg);
		getConfigService().setMsg(ok(msg));
		return msg;
	}

	/**
	 * Reads only the global map. A missing entry gives "".
	 */
	public String getLtiPublicKey() {
		String key="";
		try {
			key = conf.get(-1).get("lti_public_key").getText();
		} catch (Exception e) { }
		return key;
	}

	public void setLtiPublicKey(String ltiPublicKey) {
		set("lti_public_key", ltiPublicKey,false,false,"Public-Key für Kommunikation mit LTI/Moodle", false, null, true);
	}

	public String getLtiPrivateKey() {
		String key="";
		try {
			key = conf.get(-1).get("lti_private_key").getText();
		} catch (Exception e) { }
		return key;
	}

	public void setLtiPrivateKey(String ltiPrivateKey) {
		set("lti_private_key", ltiPrivateKey,false,false,"Private-Key für Kommunikation mit LTI/Moodle", false, null, true);
	}

	/**
	 * A missing or non-numeric entry gives 0, which startLtiService treats as not configured.
	 */
	public int getLtiPort() {
		int port=0;
		try {
			port = Integer.parseInt(conf.get(-1).get("lti_port").getText());
		} catch (Exception e) { }
		return port;
	}

	public void setLtiPort(int lti_port) {
		set("lti_port", lti_port,false,false,"Port des LTI-Services", false, null, true);
	}

	public String getLtiLoginUrl() {
		if (ltiService==null) return "";
		return ltiService.getLettoServerLTIurl();
	}

	public String getRsaPublicKey() {
		if (ltiService==null) return "";
		// Looks for the key with kid "OWNKEY" and gives "" when the service is not started or the
		// key is absent.
		LtiRsaKeyDTO rsa = ltiService.getRSAkeys().stream().filter(r->r.getKid().equals("OWNKEY")).findFirst().orElse(null);
		return rsa==null ? "" : rsa.getPublicKey();
	}
	
	public void setLtiLoginUrl(String ltiLoginUrl) {
		if (ltiService!=null)
			ltiService.setLettoServerLTIurl(ltiLoginUrl);
	}

	
	public String getLtiAnmeldeUrl() {
		String key="";
		try {
			key = conf.get(-1).get("lti_anmelde_url").getText();
		} catch (Exception e) { }
		return key;
	}

	public void setLtiAnmeldeUrl(String ltiLoginUrl) {
		set("lti_anmelde_url", ltiLoginUrl,false,false,"Anmelde-URL für LTI", false, null, true);
	}

	public String getLtiToolUrl() {
		String key="";
		try {
			key = conf.get(-1).get("lti_tool_url").getText();
		} catch (Exception e) { }
		return key;
	}

	public void setLtiToolUrl(String ltiToolUrl) {
		set("lti_tool_url", ltiToolUrl,false,false,"Tool-URL für LTI", false, null, true);
	}

	public String getLtiUmleitungsUrl() {
		String key="";
		try {
			key = conf.get(-1).get("lti_umleitungs_url").getText();
		} catch (Exception e) { }
		return key;
	}

	public void setLtiUmleitungsUrl(String ltiUmleitungsUrl) {
		set("lti_umleitungs_url", ltiUmleitungsUrl,false,false,"LTI-Umleitungs-URL", false, null, true);
	}

	public String getLtiRestKey() {
		String key="";
		try {
			key = conf.get(-1).get("lti_rest_key").getText();
		} catch (Exception e) { }
		return key;
	}

	public void setLtiRestKey(String ltiRestKey) {
		set("lti_rest_key", ltiRestKey,false,false,"REST-Key für Kommunkation mit LTI-Service", false, null, true);
	}

}
