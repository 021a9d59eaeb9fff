package letto.config.application;

import at.letto.ServerConfiguration;
import at.letto.lettolicense.dto.licensecheck.SchuleLizenzDTO;
import at.letto.lettoserver.licenseservice.impl.BaseLizenzCheck;
import at.letto.lti.service.LTIservice;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.einheiten.Einheit;
import at.letto.tools.ENCRYPT;
import at.letto.tools.JSON;
import at.letto.tools.html.HTMLtool;
import at.letto.tools.service.ConfigService;
import at.letto.tools.service.ImageService;
import at.letto.tools.service.implementation.BaseImageService;
import at.letto.tools.threads.CallAdapter;
import at.letto.tools.threads.LettoTimer;
import at.letto.tools.threads.TimerCall;
import daten.database.BeurteilungsartGlobal;
import daten.database.GlobalConfig;
import daten.database.LoadedPlugin;
import daten.database.Schule;
import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.Log;
import letto.ServerConfigurationLettoserver;
import letto.components.Msg;

import plugins.QuestionPlugin;

@Named("configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable {

	public static ImageService imageService = null;
	public static ImageService pluginImageService = null;
	public static ImageService fotoImageService = null;

	public static ConfigService configService = null;
	
	public static String tempWebPath = null;
	public static String tempFilePath = null;

	// Globale Konfigurationsparameter als Name-Wert-Paare
	public static Map<String,String> globalParams;

	// Geheimer key für Rest-Interface
	public static String restKey = "";

	/**
	 * The outer key -1 holds the global entries.
	 */
	private ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<>();

	private String version;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	// Parametertypen der Methode URLClassLoader.addURL
	private static final Class<?>[] parameters = {URL.class};

	private List<BeurteilungsartGlobal> onlineTests;

	private OperatingSystemMXBean osBean;

	/**
	 * Set once by init through reflection. It may remain null.
	 */
	private static Method sytemCPU;

	private static EntityManager entityManager;


	/**
	 * Logs to stdout and returns the message HTML-escaped inside an error div. ok() does the same
	 * with an ok div.
	 */
	private String err(String msg) {
		System.out.println(msg);
		return "<div class='err'>" + HTMLtool.StringToXML(msg) + "</div>";
	}
	private String ok(String msg) {
		System.out.println(msg);
		return "<div class='ok'>" + HTMLtool.StringToXML(msg) + "</div>";
	}


	@PostConstruct
	public void init() {

		correctCategoryOrder();
		setRevision();

		// A static copy of the injected manager, replaced each time init runs.
		entityManager = em;
		System.out.println("Start Init Application LETTO");
		
		ServerConfiguration.service = new ServerConfigurationLettoserver();
		
		
		try {
			ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
			// Strips only the leading slash, e.g. "/letto" becomes "letto". It stays empty if no
			// JSF context is available.
			applicationName = ec.getRequestContextPath().replaceAll("^/", "");
		} catch (Exception e) {}

		msg = "";
		TimerCall.CallResult ret;
		
		// TimerCall invokes these methods by name, so renaming updateSql, initSetup or the other
		// called methods stops them running without a compile error. The SQL updates run before
		// setup and before the configuration is loaded.
		ret = TimerCall.exec(this, LettoTimer.getInterruptTimer(),"updateSql");
		if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler beim Ausführen der SQL-Update-Scripts (Timer-Abbruch)");
		else msg += ok("SQL-Update-Scripts OK");

		ret = TimerCall.exec(this, LettoTimer.getInterruptTimer(),"initSetup");
		if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler beim Aufruf von Setup (Timer-Abbruch)");
		else msg += ok("Setup OK");

		// Lade alle Globalen Configurationsparameter
		conf = GlobalConfig.load(em);
		// Key -1 holds the server-wide entries. The names are unique because they are the keys of
		// the inner map.
		globalParams = conf.get(-1).values().stream().collect(Collectors.toMap(c -> c.getName(), c -> c.getText()));

		// Lade ConfigFile
		try {
			// Values from the JSON file overwrite entries already loaded under -1. Any exception,
			// such as a key with no existing entry, ends the overlay at that key and is swallowed.
			String configFile = conf.get(-1).get("configFile").getText();
			File f = new File(configFile);
			if (f.exists()) {
				Map<String, String> template = new HashMap<>();
				Path path = Paths.get(f.toURI());
				String confContent = Files.readAllLines(path, StandardCharsets.UTF_8).stream().collect(Collectors.joining("\n"));
				Map<String,String> confHash = JSON.jsonToObj(confContent,template.getClass());
				confHash.keySet().forEach( k -> {
					GlobalConfig x = conf.get(-1).get(k);
					x.setText(confHash.get(k));
				});
			}
		} catch (Exception e) {}

		ret = TimerCall.exec(this, LettoTimer.getInterruptTimer(),"initJavascriptLibraries");
		if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei der Javascript-Initialisierung (Timer-Abbruch)");
		else msg += ok("Javascript-Initialisierung OK");

		// Unlike the lookup at 127, this call is not guarded, so init needs a current JSF request
		// to run to the end.
		ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		String server = context.getRequestServerName();
		ret = TimerCall.exec(this, LettoTimer.getOnMaximaTimer(),"initImagesFromWeb",server);
		if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei der Initialisierung der Bildverwaltung (Timer-Abbruch)");
		else msg += ok("Initialisierung der Bildverwaltung OK");

		try {
				updateDatabase(); // Datenbankänderungen nachziehen
		} catch (Exception e) {
			e.printStackTrace();
		}

		ret = TimerCall.exec(this, LettoTimer.getInterruptTimer(),"initSchulen");
		if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei der Schul-Initialisierung (Timer-Abbruch)");
		else msg += ok("Schul-Initialisierung OK");

		ret = TimerCall.exec(this, LettoTimer.getInterruptTimer(),"changeSchule");
		if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei EventHandler Schulwechsel (Timer-Abbruch)");
		else msg += ok("EventHandler Schulwechsel OK");

		// Config-Service initialisieren
		configService = new ConfigService(getScriptPath());
		msg += ok("Config-Service OK");


		try {
			ret = TimerCall.exec(this, LettoTimer.getInterruptTimer(),"startLtiService");
			if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei der Initialisierung des LTI-Service (Timer-Abbruch)");
			else msg += ok("LTI-Service OK");

			// Watchdog starten
			if( ltiService != null ) startWatchdog();
		} catch (Exception e) {
			msg += err("Fehler : LTI-Service konnte nicht gestartet werden!");
		}


		try {
			onlineTests = em.createNamedQuery("BeurteilungsartGlobal.findOnlineTests",BeurteilungsartGlobal.class).getResultList();
			msg += ok("Online-Tests geladen");


			// Systemrevision laden:
			version = Conf.getRevision();

			Log.setDatabaseLogMode(em, utx);

			// Maxima initialisieren
			ret = TimerCall.exec(this, LettoTimer.getOnMaximaTimer(),"initMaxima");
			if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei der Initialisierung von Maxima (Timer-Abbruch)");
			else msg += ok("Maxima OK");

			// Plugin status changes are committed together at the end of the loop. An exception
			// anywhere in this try block rolls them all back, and a rollback without an open
			// transaction is ignored.
			utx.begin(); // jetzt in der Transaktion gespeicherte Plugins laden
			List<LoadedPlugin> plugins = em.createNamedQuery("LoadedPlugin.findAll",LoadedPlugin.class).getResultList();
			msg += ok("Laden von Plugins:");
			for (LoadedPlugin pi : plugins) {
				File f = new File(pi.getFullPath());
				URL link = f.toURI().toURL();
				// zum Java-Classpath hinzufügen
				URLClassLoader sysloader = (URLClassLoader) getClass().getClassLoader();
				Class<?> sysclass = URLClassLoader.class;

				try {
					// addURL is protected on URLClassLoader, so it is looked up by reflection and
					// made accessible before each call.
					Method method = sysclass.getDeclaredMethod("addURL", parameters);
					method.setAccessible(true);
					method.invoke(sysloader, new Object[] { link });
				} catch (Throwable t) {
					t.printStackTrace();
				}
				// Plugin in die Verwaltung aufnehmen
				if( QuestionPlugin.registerPlugin(pi.getName(), pi.getClasspath()) ) {
					pi.setStatus(LoadedPlugin.PluginStatus.geladen);
					msg += ok(pi.getName()+" wurde geladen");
				} else {
					msg += err(pi.getName()+" konnte nicht geladen werden");
					pi.setStatus(LoadedPlugin.PluginStatus.Fehler);
				}
			}
			utx.commit();

			// dummy Aufruf für Einheitenparser
			msg += ok("Start Einheitenparser");
			// A throwaway calculation that makes the unit parser initialise during startup.
			new CalcDoubleEinheit(1d, Einheit.parseEinheit("Vs/Am"));
			msg += ok("Einheitenparser geladen");

		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
		}


		osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

        // Methode für die System-CPU-Last suchen
        for(Method method : osBean.getClass().getDeclaredMethods()) {
            method.setAccessible(true);
            if (method.getName().startsWith("getSystemCpuLoad")
                    && Modifier.isPublic(method.getModifiers())) {
                sytemCPU = method;
                break;
            }
        }
		msg += ok("CPU Monitoring gestartet");

		// Alle 1000ms CPU Daten sichern
		Timer timer = new Timer();
		// Runs saveCPU every 1000 ms, starting at once. Each run is cut off by TimerCall after
		// 2000 ms, and its result is not used.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				TimerCall.CallResult ret = TimerCall.callMethode(new CallAdapter() {
					@Override
					public Object callMethode(Object... objects) {
						return saveCPU();
					};
				}, 2000);
				if (ret.status == TimerCall.RESULT.OK) {
					if (ret.getResult() == null) {
					}
				}
			}
		}, 0, 1000);

		msg += ok("CPU Load-Monitoring-Thread gestartet");


		// RestKey aus der Konfiguration laden
		try {
			// The key is stored encrypted. A missing entry or a failed decryption leaves restKey
			// empty.
			restKey = get("restKey",null).getText();
			restKey = ENCRYPT.dec(restKey);
			msg += ok("REST-Keys geladen");
		} catch (Exception e) {
			restKey = "";
			msg += err("REST-Keys geladen");
		}

		// Lizenzgeschichten:
		try {
			// Defaults to enabled. If the entry is missing it is created as enabled; otherwise
			// only the text "1" counts as enabled.
			automaticLicence = true;
			GlobalConfig autLiz = get("lizenzAutomatic", null);
			if (autLiz == null) {
				set("lizenzAutomatic", automaticLicence, false, false, "Automatisches Lizenzupdate für ganzen Server", false, null, true);
			} else {
				automaticLicence = autLiz.getText().equals("1");
			}
			BaseLizenzCheck lizenzCheckBase = new BaseLizenzCheck();
			if (lizenzCheckBase.updateServerInfo()) {
				msg += ok("Lizenzserver erreichbar!");
			} else {
				msg += err("Fehler beim Lizenzserver!");
			}
		} catch (Exception e) {
			msg += err("Lizenzserver ist nicht erreichbar!");
		}

		// SchulTypen
		initSchulTypen();

		msg += ok("Konfiguration ABGESCHLOSSEN");

	}


	/**
	 * Lizenzserver:
	 */
	private boolean automaticLicence = false;
	public void setAutomaticLicence() {
		set("lizenzAutomatic", automaticLicence, false, false, "Automatisches Lizenzupdate für ganzen Server",false,null,true);
	}
	/**
	 * Lädt die Schullizenzen vom Lizenzserver und setzt sie bei den Schulen,
	 * wenn das automatische Lizenzupdate aktiv ist.
	 */
	public String aktualisiereSchullizenzen(BaseLizenzCheck lizenzCheckBase) {

		String msg = "";
		 if(lizenzCheckBase != null){

			List<SchuleLizenzDTO> schulelizenzen = lizenzCheckBase.getSchullizenzen();
			// This relies on init having created lizenzAutomatic; without that entry the call
			// throws.
			automaticLicence = get("lizenzAutomatic", null).getText().equals("1");
			if (schulelizenzen != null && automaticLicence) {
				for (SchuleLizenzDTO schullizenz : schulelizenzen) {
					// getSingleResult throws when no Schule has that id. Licences set for earlier
					// schools in the list stay set.
					Schule schule = em.createQuery("select s from Schule s where s.id = :id", Schule.class).setParameter("id", schullizenz.getIdschuleletto()).getSingleResult();
					Conf.setGlobal("lizenz", schullizenz.getLizenz(), schule, "Lizenz-Code");
				}
			} else {
				msg += "Schullizenzen können nicht vom Lizenzserver geladen werden!";
			}

		 }
		 else{
			  msg += "Lizenzserver nicht verbunden!";
		 }

		return msg;
	}



	/**
	 * LTI-Services und Watchdog definieren
	 *
	 */
	private String applicationName = "";	// Context-Pfad der Anwendung ohne führenden Schrägstrich
	private  WatchdogConfig watchdogConfig; // Watchdog Konfiguration
	private boolean watchdogStarted;		// Info ob der watchdog gestartet wurde
	
	/**
	 * Collects the startup and status report as HTML fragments.
	 */
	String msg = "";
	LTIservice ltiService = null;

	/**
	 * The URL is tested before the parameters are stored, so a URL that gets no answer is never
	 * saved.
	 */
	public void startWatchdog( int timeSeconds, String checkUrl ) {
		if( ltiService == null ) {
			Msg.err("LTI-Service nicht gestartet!","Watchdog konnte nicht gesetzt werden!");
			return;
		}
		// Test Watchdog-Url mit watchdog-Anfrage
		if( !ltiService.testLettoWatchdog(checkUrl) ) {
			Msg.err("Watchdog bekam vom angeforderten Testlink keine Antwort!"
						,"Watchdog-Parameter wurden nicht gespeichert und Watchdog konnte nicht gestartet werden.");
			return;
		}
		// speichere Watchdog-Parameter
		WatchdogConfig watchdogConfig = new WatchdogConfig(timeSeconds, checkUrl);
		setWatchdogInfo(JSON.objToJson(watchdogConfig));

		// starte Watchdog
		startWatchdog();
	}
	public void startWatchdog() {
		if( ltiService == null ) {
			Msg.err("LTI-Service nicht gestartet!","Watchdog konnte nicht gesetzt werden!");
			return;
		}
		watchdogConfig = JSON.jsonToObj(getWatchdogInfo(), WatchdogConfig.class);
		// With no stored configuration, watchdogStarted keeps whatever value it had before.
		if( watchdogConfig != null ) {
			getConfigService().setWatchdogTime(watchdogConfig.getTimeSeconds());
			getConfigService().setWatchdogURL(watchdogConfig.getCheckurl());
			if( !ltiService.testLettoWatchdog(watchdogConfig.getCheckurl()) ) {
				Msg.err("Watchdog URL ist nicht erreichbar!!"
						,"Watchdog konnte nicht gesetzt werden!");
				return;
			}
			watchdogStarted = ltiService.activateLettoWatchdog(
					watchdogConfig.getTimeSeconds(),
					watchdogConfig.getCheckurl() );
		}
		if( watchdogStarted ) msg += ok("Watchdog gestartet");
	}
	/**
	 * Deactivates only a watchdog that this bean reports as started.
	 */
	public void stopWatchdog() {
		if( watchdogStarted ) {
			if( ltiService != null )
				ltiService.deactivateLettoWatchdog();
		}
	}



	/**
	 * Pfade für Cloud-Javascript
	 */
	public static String mathjaxDir 			= "https://cdnjs.cloudflare.com/ajax/libs/mathjax/2.7.5/MathJax.js?config=TeX-MML-AM_CHTML";
	public static String codePrettify   		= "https://files.example/download/public/javascript/google-code-prettify/1.0.5/bin/run_prettify.min.js";
	public static String literallycanvas		= "https://files.example/download/public/javascript/literallycanvas/";
	public static String srcNoconflict  		= "https://files.example/download/public/javascript/src-noconflict/";

	public String getMathjaxDir() {
		return mathjaxDir;
	}
	public String getCodePrettifyDir() {
		return codePrettify;
	}
	public String getLiterallycanvasDir() {
		return literallycanvas;
	}
	public String getSrcNoconflictDir() {
		return srcNoconflict;
	}

	/**
	 * Initialisierung der JavaScript-Bibliotheken als Links zum Cloud-Speicher
	 */
	public void initJavascriptLibraries() {
		mathjaxDir = "https://cdnjs.cloudflare.com/ajax/libs/mathjax/2.7.5/MathJax.js?config=TeX-MML-AM_CHTML";
		codePrettify = "https://files.example/download/public/javascript/google-code-prettify/1.0.5/bin/run_prettify.min.js";
		literallycanvas = "https://files.example/download/public/javascript/literallycanvas/";
		srcNoconflict = "https://files.example/download/public/javascript/src-noconflict/";
	}




	public void downloadJsLibs() {
		String filepath = get("javascriptFilesystemPath", null).getText();
		// Adds a trailing slash only if missing, e.g. "/var/js" becomes "/var/js/".
		filepath += filepath.endsWith("/") ? "" : "/";
		String jsPath = get("javascriptWebPath", null).getText();
		HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
		// The scheme is always https, followed by the current request's server name and the
		// configured web path.
		String webpath = "https://" + request.getServerName() + jsPath;
		webpath += webpath.endsWith("/") ? "" : "/";
		File f = new File(filepath);
		if (!f.isDirectory()) {
			if (!f.mkdirs()) {
				Download.state = "Der Pfad '" + filepath + "' ist nicht verfügbar! <br/>Bitte kontrollieren Sie die entsprechenden Einstellungen und das Filesystem.";
			}
		} else { 
			try {
				// Writes an empty test.txt. A non-null result from checkUrl is treated as the file
				// not being readable over the web.
				new FileWriter(filepath + "test.txt").close();
				if (Download.checkUrl(webpath + "test.txt", Protokoll.HTTP_or_HTTPS) != null) {
					Download.state = "Testdaten wurden erfolgreich auf '" + filepath + "test.txt' geschrieben <br/>Die Testdatei konnten aber nicht nicht korrekt gelesen werden von: <b>" + webpath + "test.txt </b>";
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Download.state = "Der Pfad '" + webpath + "' ist nicht korrekt verfügbar! <br/>Die Testdatei konnte nicht korrekt geschrieben werden: " + filepath + "test.txt";
				return;
			}
			if (Download.downloadJsLibs(filepath)) {
				// Download erfolgreich,  ==> Javascript-Libs auf neue Bibliotheken setzen
				initJavascriptLibraries();
			}
		}

	}

	public String getStatus() {
		return Download.state;
	}

	public void setStatus(String msg) {
		Download.state = msg;
	}

	/**
	 * Javascript-Files Dateisystem-Pfad und Web-Path
	 */

	public String getJavascriptFilePath() {
		return get("javascriptFilesystemPath", null).getText();
	}

	public void setJavascriptFilePath(String path) {
		// kein set, die Methode gibt es nur, weil Java Beans sie erwartet
	}

	public String getJavascriptWebPath() {
		return get("javascriptWebPath", null).getText();
	}

	public void setJavascriptWebPath(String path) {
		// kein set, die Methode gibt es nur, weil Java Beans sie erwartet
	}



	/**
	 * Images initialisieren, erzeugt image-Service
	 */
	public void initImageService() {
		msg = "";
		ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		String server = context.getRequestServerName();
		TimerCall.CallResult ret = TimerCall.exec(this, LettoTimer.getOnMaximaTimer(),"initImagesFromWeb",server);
		if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei der Initialisierung der Bildverwaltung (Timer-Abbruch)");
		else msg += ok("Initialisierung der Bildverwaltung OK");
	}
	/**
	 * Appends to msg without clearing it, so the stored report also holds everything appended
	 * earlier in the same run.
	 */
	public String initImagesFromWeb(String server) {

		String imgPath = get("pathImages", null).getText();
		String webPath = get("webPathImages", null).getText();
		msg += ok(String.format("Request-Server-Name: %s", server));
		String imgWeb = server + webPath;

		msg += ok(String.format("Pfad am Filesystem: %s, Web-Path: %s", imgPath, imgWeb));
		try {
			imageService = new BaseImageService(imgPath,imgWeb,true);
			msg += ok("Image-Service: OK");
		} catch (Exception e) {
			msg += err("Image-Service: Fehler: "+e.getMessage());
		}
		try {
			// The plugin and photo services use fixed subdirectories of the same image root.
			pluginImageService = new BaseImageService(imgPath+"/plugins",imgWeb+"/plugins",true);
			msg += ok("Plugin-Image-Service: OK");
		} catch (Exception e) {
			msg += err("Image-Service für Plugins: Fehler: "+e.getMessage());
		}
		try {
			fotoImageService = new BaseImageService(imgPath+"/photos",imgWeb+"/photos",false);
			msg += ok("Schülerfotos-Image-Service: OK");
		} catch (Exception e) {
			msg += err("Image-Service für Schülerfotos: Fehler: "+e.getMessage());
		}

		// No scheme is added, e.g. server "host" and webPath "/images" give
		// "host/images/plugins/temp".
		tempWebPath = server + webPath + "/plugins/temp";
		tempFilePath = imgPath + "/plugins/temp"; 

		Messages.msgImages = msg.isEmpty() ? "<div style='color:green'>Image-Test-File konnte vom Web-Server geladen werden.</div>"
				+ "<div style='color:green'>Bildverwaltung OK</div>" : "<div style='color:red'> " + msg + "</div>";

		return Messages.msgImages;
	}
	public String getMsgImages() {
		return Messages.msgImages;
	}

	public void setMsgImages(String msg) {
		Messages.msgImages = msg;
	}




	/**
	 * Script-Pfad aus der Konfiguration, sonst /opt/letto
	 */
	public String getScriptPath() {
		try {
			// A missing entry makes the lookup throw, which falls back to the default.
			return conf.get(-1).get("script_path").getText();
		}catch(Exception e) {
			return "/opt/letto";
		}
	}

	
	
	/**
	 * Watchdogs im Filesystem löschen
	 */
	public void watchDog() {
		try {
			// A missing WatchdogFile entry throws and is ignored. With an empty name or
			// application nothing is deleted; otherwise "/tmp/wd" and "letto" give
			// "/tmp/wd.letto".
			String filename = conf.get(-1).get("WatchdogFile").getText().trim();
			String app = applicationName.trim().toLowerCase();
			if(filename == null || filename.length()<=0 || app.length()<=0 ) return;
			filename += "."+app;
			File f = new File(filename);
			if(f.exists()) f.delete();
		}catch(Exception e) {}
	}
	
}
