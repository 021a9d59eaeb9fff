/*
 * Backs a view-scoped page with detailed competence results for one student. setDetailedInfo
 * resolves the competence name, keeps the level, and loads the question list through
 * KompetenzenService. For that it uses the class id and grading schema taken from the passed
 * results. loadTestVersuch puts the web bean into feedback mode and points the injected
 * TestHandler at one stored test attempt. The getters expose these values to the page.
 */
package jsf.beurteilung.jsfApi;

import at.letto.beurteilung.dto.AlleBeurteilungenDTO;
import at.letto.beuteilungsschema.dto.BeurteilungsconfigDTO;
import at.letto.dto.enums.Level;
import at.letto.kompetenzen.dto.QuestionKompetenzenInfoDTO;
import at.letto.kompetenzen.repository.KompetenzenRepo;
import at.letto.kompetenzen.service.KompetenzenService;

import daten.database.TestDetail;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.TestHandler;
import letto.moodle;

import melnoRa.LettoWeb;

@Named("detailedinfo")
@ViewScoped
public class DetailedKompetenzInfoBean implements Serializable {

	private static final long serialVersionUID = 3864961243359406151L;

	/**
	 * Both the entity manager and the transaction are handed to each repository and service
	 * created in this bean.
	 */
	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;

	@Inject
	TestHandler testHandler;

	/**
	 * Keeps its previous value when findKompetenz finds nothing, because ifPresent only assigns on
	 * a hit.
	 */
	private String kompetenz;
	private Level level;
	private List<QuestionKompetenzenInfoDTO> testfragenList;

	/**
	 * Funktion für die detaillierten Infos für den Schüler bei kompetenzen.xhtml
	 * (idLk: um die passende Beurteilungsklasse für die Konfiguration zu finden)
	 */
	public void setDetailedInfo(int idUser, AlleBeurteilungenDTO alleBeurteilungen, Integer idKompetenz, Integer idLehrinhalt, String art, Level level) {
		KompetenzenRepo kompetenzenRepo = new KompetenzenRepo(em, utx);
		kompetenzenRepo.findKompetenz(idKompetenz)
			.ifPresent(k -> kompetenz = k.getKompetenz());
		this.level = level;

		// The class id and the schema both come from the same results object, so they always
		// belong together.
		int idLk = alleBeurteilungen.getKlassenInfoDTO().getIdLk();
		BeurteilungsconfigDTO schema = alleBeurteilungen.getSchema();

		KompetenzenService kompetenzenService = new KompetenzenService(em, utx);
		// Replaces the whole list on each call; level and art are passed on as filters.
		testfragenList = kompetenzenService.loadQuestionInfoForKompetenz(idUser, idLk, idKompetenz, idLehrinhalt, art, level, schema);
	}


	public void loadTestVersuch(long idTestDetail) {
		// Fetches the web bean by the name "moodleweb" and casts it, so a bean of another type
		// under that name throws ClassCastException.
		LettoWeb lettoWeb = (LettoWeb) moodle.findBean("moodleweb");
		lettoWeb.setFeedback(true);
		testHandler.setShowMode(2);
		
		// getSingleResult throws if no TestDetail has this id, and then the handler is left
		// unchanged apart from its show mode.
		TestDetail td = em.createNamedQuery("TestDetail.find",TestDetail.class)
			.setParameter("id", idTestDetail)
			.getSingleResult();
		
		// TestHandler auf Test setzen
		testHandler.setDetail(td);
		// Show mode 2 is set both before and after setDetail, so the handler ends in mode 2
		// whatever setDetail does.
		testHandler.setShowMode(2);
	}

	public EntityManager getEm() {
		return em;
	}


	public UserTransaction getUtx() {
		return utx;
	}


	public TestHandler getTestHandler() {
		return testHandler;
	}


	public String getKompetenz() {
		return kompetenz;
	}


	public Level getLevel() {
		return level;
	}


	/**
	 * Null until setDetailedInfo has run in this view.
	 */
	public List<QuestionKompetenzenInfoDTO> getTestfragenList() {
		return testfragenList;
	}


	public void setEm(EntityManager em) {
		this.em = em;
	}


	public void setUtx(UserTransaction utx) {
		this.utx = utx;
	}


	public void setTestHandler(TestHandler testHandler) {
		this.testHandler = testHandler;
	}


	public void setKompetenz(String kompetenz) {
		this.kompetenz = kompetenz;
	}


	public void setLevel(Level level) {
		this.level = level;
	}


	public void setTestfragenList(List<QuestionKompetenzenInfoDTO> testfragenList) {
		this.testfragenList = testfragenList;
	}

}
