package letto.config.application;
import at.letto.dto.enums.ConfigTyp;
import at.letto.lettolicense.dto.data.MitarbeiterDTO;
import at.letto.lettolicense.dto.data.PersonDTO;
import at.letto.lettolicense.dto.letto.MitarbeiterDTOL;
import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettoserver.licenseservice.impl.BaseAdminService;
import at.letto.tools.ENCRYPT;
import daten.database.BeurteilungsartGlobal;
import daten.database.Cpu;
import daten.database.GlobalConfig;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.TestDetail;
import daten.database.User;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.ServletContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.components.Msg;
import lombok.Getter;
import lombok.Setter;

import org.primefaces.PrimeFaces;

@Named("configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable {

	@Getter @Setter private ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<>();


	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	@Getter @Setter private String key = "";

	@Getter @Setter private String insKey;

	@Getter
	private List<Schule> schulen = new ArrayList<>();

	@Getter @Setter private Schule selSchule;

	@Getter @Setter private User adminSelSchule;

	private @Getter Vector<Double> cpuTimeCurrent = new Vector<>();

	@Getter
	private List<BeurteilungsartGlobal> onlineTests;

	private @Getter OperatingSystemMXBean osBean;
	private static Method sytemCPU;
	private int count = 0;

	private @Getter String applicationName = "";

	private @Getter @Setter String schulImage = "";
	private @Getter @Setter boolean tempPasswort;

	String msg = "";

	// Liest die CPU-Zeit aus, bildet einen Durchschnitt über 60 Messwerte und speichert diesen in die Datenbank
	// gibt die CPU-Zeit zurück
	public Double saveCPU() {
		Double load;
		try {
			load = (Double) sytemCPU.invoke(osBean);
		} catch (Exception e1) {
			return null;
		}
		try {
			cpuTimeCurrent.add(load);
			while (cpuTimeCurrent.size()>60) cpuTimeCurrent.remove(0);
			if (++count < 60) return load;
			count = 0;
			double mean = 0;
			for (Double x:cpuTimeCurrent)
				mean += x;
			Cpu cpu = new Cpu(new Date(), mean/cpuTimeCurrent.size(), applicationName);
			try {
				utx.begin();
				em.persist(cpu);
				utx.commit();
				watchDog();
				return load;
			} catch (Exception e) {
				try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { System.out.println("CPU kann nicht geschrieben werden!"); }
			}
			return null;
		} catch (Exception e1) {
			return null;
		}
	}

	// Ordnet Dateien über die TestDetail-ID im Dateinamen den TestDetails zu und schreibt diese in die Datenbank
	// Tut folgendes:
	// - rekursiver Aufruf für alle Verzeichnisse
	public void updateFilesToTestDetail(File[] files) {
		if (files == null) return;
		for (File file : files) {
			if (!file.isDirectory()) {
				String filename = file.getName();
				Pattern r = Pattern.compile("\\_(\\d+)\\_");
				Matcher m = r.matcher(filename);
				boolean found = false;
				while (m.find()) {
					try {
						int idTestDetail = Integer.parseInt(m.group(1));
						TestDetail td = em.createNamedQuery("TestDetail.find", TestDetail.class).setParameter("id", idTestDetail).getSingleResult();
						String user = td.getTestVersuch().getUser().getName();
						if (filename.contains(user)) {
							System.out.println(idTestDetail + " - " + filename);
							found = true;
							try {
								td.getFiles().add(file.getAbsolutePath());
								utx.begin();
								td = em.merge(td);
								utx.commit();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
					} catch (Exception e1) {
					}
				}
				if (!found) System.out.println("NOT FOUND: "+file.getAbsolutePath());
			} else {
				updateFilesToTestDetail(file.listFiles());
			}
		}
	}

	// Liest den Beurteilungsart mit NonTest aus dem Cache
	public BeurteilungsartGlobal getNonTest() {
		for (BeurteilungsartGlobal bew:onlineTests)
			if (bew.getErlaubteVersuche()==0 && bew.isOnline()) return bew;
		return null;
	}

	// init der Schultypen
	public void initSchulTypen() {
		setSchultypen(em.createNamedQuery("SchulTyp.findAll", SchulTyp.class).getResultList());
	}

	// init der Schulen
	public void initSchulen() {
		int pos = -1;
		try { pos = schulen.indexOf(selSchule); } catch (Exception e) {}
		schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
		selSchule = schulen.size()>0? schulen.get(0) : new Schule();
		if (pos >= 0 && schulen.size()>pos) selSchule = schulen.get(pos);
	}

	public void changeSchule() {
		List<User> admins = em.createQuery("select u from User u where u.isAdmin = true and u.schule =:schule", User.class)
				.setParameter("schule",selSchule).getResultList();
		if (admins.size()==0) {
			adminSelSchule = new User();
		} else {
			adminSelSchule = admins.get(0);
		}
		tempPasswort = false;
		schulImage = em.createQuery("SELECT c.text FROM GlobalConfig c where c.schule = :schule and c.name = :name", String.class)
				.setParameter("name","image").setParameter("schule", selSchule)
				.getResultList()
				.stream().findFirst().orElse("");
	}

	public void saveAdmin() {
		try {
			utx.begin();
			String pwd = adminSelSchule.getPasswort();
			adminSelSchule.setPasswort(ENCRYPT.md5(pwd));
			adminSelSchule.setTempPasswort(ENCRYPT.md5(pwd));
			adminSelSchule.setSchule(selSchule);
			adminSelSchule.setIsAdmin(true);
			adminSelSchule = em.merge(adminSelSchule);
			utx.commit();
			Msg.info("Administratordaten wurden gespeichert","");
		} catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	public void newSchule() {
		selSchule = new Schule();
		adminSelSchule = new User();
		schulImage = "";
		tempPasswort = false;
	}

	public void deleteSchule(Schule s) {
		s = Schule.find(s.getId(), em);
		try {
			utx.begin();
			s = em.merge(s);
			em.remove(s);
			utx.commit();
			init();
		} catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
	}


	public static boolean isEmpty(String txt) {
		if (txt==null || txt.isEmpty()) return true;
		return false;
	}

	// Speichert ein Objekt in die Datenbank Tabelle GlobalConfig
	public void setParam(String key, String val, Schule schule) {
		GlobalConfig glob = em.createQuery("SELECT c FROM GlobalConfig c where c.schule = :schule and c.name = :name",GlobalConfig.class)
				.setParameter("name",key)
				.setParameter("schule", schule)
				.getResultList()
				.stream().findFirst().orElse(null);
		if (glob == null) {
			// globalen Eintrag als Vorlage für die Schule kopieren
			glob = em.createQuery("SELECT c FROM GlobalConfig c where c.schule is null and c.name = :name",GlobalConfig.class)
					.setParameter("name",key)
					.getResultList()
					.stream().findFirst().orElse(null);
			if (glob==null) return;
			glob = glob.clone();
			glob.setId(0);
			glob.setSchule(schule);
		}
		try {
			glob.setText(val);
			utx.begin();
			glob = em.merge(glob);
			utx.commit();
        } catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
            e.printStackTrace();
        }
	}

	public void saveSchule() {
		PrimeFaces.current().executeScript("PF('schulDialog').hide(); ");
		if (selSchule==null) return;
		try {
			BaseAdminService adminService = new BaseAdminService();
			SchuleDTOL ret = adminService.getSchule(selSchule, true);
			String e = "";
			switch (ret.getReststatus().getReststatus()) {
				case OK:
				case CREATED:
					boolean newSchool = selSchule.getId()==0;
					String lizenz = ret.getCurrentLicense();
					utx.begin();
					selSchule = em.merge(selSchule);
					String pwd = adminSelSchule.getTempPasswort();
					if (!isEmpty(pwd)) {
						pwd = ENCRYPT.md5(pwd);
						adminSelSchule.setPasswort(pwd);
						if (tempPasswort) adminSelSchule.setTempPasswort(pwd);
					}
					adminSelSchule.setSchule(selSchule);
					adminSelSchule.setIsAdmin(true);
					adminSelSchule = em.merge(adminSelSchule);
					utx.commit();
					setParam("image", schulImage,selSchule);
					setParam("schulname",selSchule.getName(),selSchule);

					// Mitarbeiterliste überarbeiten
					boolean ap = false;
					boolean dir = false;
					for (MitarbeiterDTOL ma : ret.getMitarbeiterList()) {
						if (ma.getMitarbeiterDTO().getPosition().toLowerCase().startsWith("letto")) {
							if (ma.getPersonDTO()==null) ma.setPersonDTO(new PersonDTO());
							PersonDTO person = ma.getPersonDTO();
							if (selSchule.getEmail().trim().length()>0) person.setEmail(selSchule.getEmail());
							if (selSchule.getAnsprechpartner().trim().length()>0) person.setNachname(selSchule.getAnsprechpartner());
							ap=true;
						} else if (ma.getMitarbeiterDTO().getPosition().toLowerCase().startsWith("direktor")) {
							if (ma.getPersonDTO()==null) ma.setPersonDTO(new PersonDTO());
							PersonDTO person = ma.getPersonDTO();
							if (selSchule.getDirektor().trim().length()>0) person.setNachname(selSchule.getDirektor());
							dir=true;
						}
					}
					if (!ap&&selSchule.getAnsprechpartner().trim().length()>0) {
						ret.setMitarbeiterList(Arrays.copyOf(ret.getMitarbeiterList(), ret.getMitarbeiterList().length+1));
						MitarbeiterDTOL ma = new MitarbeiterDTOL(new MitarbeiterDTO(),new PersonDTO(), null);
						ma.getMitarbeiterDTO().setPosition("Letto Verantwortlicher");
						ma.getPersonDTO().setNachname(selSchule.getAnsprechpartner());
						ma.getPersonDTO().setEmail(selSchule.getEmail());
						ret.getMitarbeiterList()[ret.getMitarbeiterList().length-1] = ma;
					}
					if (!dir&&selSchule.getDirektor().trim().length()>0) {
						ret.setMitarbeiterList(Arrays.copyOf(ret.getMitarbeiterList(), ret.getMitarbeiterList().length+1));
						MitarbeiterDTOL ma = new MitarbeiterDTOL(new MitarbeiterDTO(),new PersonDTO(), null);
						ma.getMitarbeiterDTO().setPosition("Direktor");
						ma.getPersonDTO().setNachname(selSchule.getDirektor());
						ret.getMitarbeiterList()[ret.getMitarbeiterList().length-1] = ma;
					}

					// Daten schreiben
					ret.getSchuleDTO().setIdschuleletto(selSchule.getId());
					ret.getSchuleDTO().setInfo(selSchule.getInfo());
					adminService.updateSchule(ret);
					Conf.setGlobal("lizenz",lizenz,selSchule,"Lizenz-Code");
					if (newSchool) set("schulname", selSchule.getName(), false, false, "Schulbezeichnung, die links oben im Hauptfenster angezeigt wird", true, selSchule, false);
					init();
					PrimeFaces.current().executeScript("PF('schulDialog').hide();");
					break;
				case NOTFOUND:
				case DELETED:
				case FORBIDDEN:
				case INKONSISTENT:
				case NOCONNECTION:
				case RESTKEYFAIL:
				case UNDEFINED:
				case UNIQUEFAIL:
				case UPDATED:
					e = ret.getReststatus().getReststatus()+": "+ret.getReststatus().getMessage();
					Msg.err(e,"");
					break;
			}
		} catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
	}


	public void set(String key, Object obj, boolean edit, boolean visible, String help) {
		set(key,obj,edit,visible,help, false);
	}
	public void set(String key, Object obj, boolean edit, boolean visible,String help, boolean init) {
		set(key,obj,edit,visible,help, init, null, false);
	}
	public void set(String key, Object obj, boolean edit, boolean visible, String help, boolean init, Schule schule, boolean onlyGlobal) {
		if (schule!=null && onlyGlobal) {
			Msg.err("Globale Parameter dürfen keiner Schule zugeordnet sein!","");
			return;
		}
		ConfigTyp typ = null;
		String data = null;
		if (obj != null) {
			switch (obj.getClass().getSimpleName()) {
				case "Double":
					typ = ConfigTyp.DOUBLE;
					data = Double.toString((Double)obj);
					break;
				case "Integer":
					typ = ConfigTyp.INT;
					data = Integer.toString((Integer)obj);
					break;
				case "String":
					typ = ConfigTyp.TEXT;
					data = (String)obj;
					break;
				case "Boolean":
					typ = ConfigTyp.BOOLEAN;
					data = ((Boolean)obj ? "1":"0");
					break;
			}
		}
		GlobalConfig toSave = get(key, schule);
		if (schule!=null && toSave!=null && toSave.getSchule()==null) toSave=null;
		if (toSave != null) {
			if (help != null) toSave.setHelp(help);
			if (data!=null && !init && toSave!=null) {
				toSave.setText(data);
				toSave.setEditable(edit);
				toSave.setVisible(visible);
				toSave.setTyp(typ);
			}
		} else {
			toSave = new GlobalConfig();
			toSave.setText(data);
			toSave.setName(key);
			toSave.setTyp(typ);
			toSave.setEditable(edit);
			toSave.setVisible(visible);
			toSave.setSchule(schule);
			if (help != null) toSave.setHelp(help);
		}
		toSave.setDisableSchoolEdit(onlyGlobal);
		save(toSave);
	}

	public void remove(String key) {
	}

	public static boolean eq(double z1, double z2) { return Math.abs(z1 - z2) < 1e-5; }


	// kopiert die im Konfigurationseintrag "moodle.mac" befindliche MAXIMA-Konfiguration in die Datei /resources/moodle.mac der Webanwendung
	public void initMaxima() {
		String relativeWebPath = "/resources/moodle.mac";
		FacesContext fc = FacesContext.getCurrentInstance();
		ServletContext servletContext = (ServletContext) fc.getExternalContext().getContext();
		String absoluteDiskPath = servletContext.getRealPath(relativeWebPath);
		File file = new File(absoluteDiskPath);
		try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(file.toURI()))) {
			writer.write(get("moodle.mac",null).getText());
		} catch (IOException e) {
			Msg.err("Fehler bem Erstellen der Datei moodle.mac\n"+e.getStackTrace(),"");
		}
	}

	// Konfiguration speichern
	public void save(GlobalConfig c) {
		if (c == null) {
			Msg.err("Fehler beim Aktualisieren, Key konnte nicht gefunden werden","");
			return;
		}
		try {
			utx.begin();
			c = em.merge(c);
			utx.commit();
			put(c);
		} catch (Exception ex) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e) { e.printStackTrace(); }
			Msg.err("Fehler beim Speichern in der Datenbank",ex.getMessage());
			ex.printStackTrace();
		}
	}

	// Konfiguration löschen
	public void delete (GlobalConfig c) {
		try {
			utx.begin();
			c = em.merge(c);
			em.remove(c);
            utx.commit();
            remove(c);
        } catch (Exception ex) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e) { e.printStackTrace(); }
			Msg.err("Fehler beim Speichern in der Datenbank",ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void changeHelp(Schule schule) {
		GlobalConfig c = get(key,schule);
		if (c==null) {
			Msg.warn("Fehler beim Aktualisieren, Key konnte nicht gefunden werden","");
			return;
		}
		String help = insKey;
		c.setHelp(help);
		try {
			utx.begin();
			c = em.merge(c);
			utx.commit();
			put(c);
		} catch (Exception ex) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e) { e.printStackTrace(); }
			Msg.err("Fehler beim Speichern in der Datenbank","");
			ex.printStackTrace();
		}
	}


	public void insert(Schule schule) {
		String key = insKey;
		Integer schuleId = schule==null? -1 : schule.getId();
		GlobalConfig c = conf.get(schuleId).get(key);
		if (c != null) {
			Msg.err("Dieser Eintrag existiert schon!", "Bitte wählen Sie einen anderen Eintrag aus.");
			return;
		}
		c = new GlobalConfig(key, "");
		c.setSchule(schule);
		try {
			utx.begin();
			em.persist(c);
			utx.commit();
			conf.get(schuleId).put(key, c);
		} catch (Exception ex) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e) { e.printStackTrace(); }
			Msg.err("Fehler beim Speichern in der Datenbank",ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void addSchultyp(SchulTyp typ) {
		if (!selSchule.getSchulTypen().contains(typ)) selSchule.getSchulTypen().add(typ);
	}

	public void delSchultyp(SchulTyp typ) {
		try {
			utx.begin();
			selSchule = em.merge(selSchule);
			selSchule.getSchulTypen().remove(typ);
			selSchule = em.merge(selSchule);
			utx.commit();
			typ.getSchulen().remove(selSchule);
			schulen = em.createNamedQuery("Schule.findAll",Schule.class).getResultList();
		} catch (Exception ex) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e) {}
			Msg.err("Fehler beim Speichern in der Datenbank",ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void saveSelSchule() {
		try {
			utx.begin();
			selSchule = em.merge(selSchule);
			utx.commit();
			schulen = em.createNamedQuery("Schule.findAll",Schule.class).getResultList();
		} catch (Exception ex) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e) {}
			Msg.err("Fehler beim Speichern in der Datenbank",ex.getMessage());
			ex.printStackTrace();
		}
	}

	public String getImage(String img) {
		return "<img alt='Embedded Image' width='50%' src='data:image/jpg+xml;charset=utf-8;base64,"+img+"'>";
	}

	// Eintrag der Schule, sonst der globale Eintrag
	public GlobalConfig get(String key, Schule schule) {
		try {
			GlobalConfig ret = null;
			try {
				if (schule!=null) ret = conf.get(schule.getId()).get(key);
			} catch (Exception e) {}
			if (ret!=null) return ret;
			return conf.get(-1).get(key);
		} catch (Exception e) {
			return null;
		}
	}


	public void put(GlobalConfig c) {
		Integer schulId = c.getSchule()==null? -1 : c.getSchule().getId();
		if (!conf.containsKey(schulId)) {
			conf.put(schulId, new ConcurrentHashMap<>());
		}
		conf.get(schulId).put(c.getName(), c);
	}


}
