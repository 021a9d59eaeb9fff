/*
 * Handles deep links by reading request parameters in getRedirect and acting on questID, klasseID
 * and activityID in that order. A question is marked in its category tree or shown directly. A
 * class is navigated to, and an activity is selected after its test is reloaded inside a
 * transaction. Each handled case ends in Login.redirect, and more than one case can run when
 * several parameters are present. The activity id is kept for the session in id.
 */
package letto;

import daten.database.Activity;
import daten.database.Klasse;
import daten.database.Question;
import daten.database.Test;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.components.TreeLink;
import letto.login.Login;

import melnoRa.LettoWeb;
import melnoRa.neu.TreeBean;

@Named
@SessionScoped
public class LoadDetail implements Serializable
{

	private static final long serialVersionUID = 1L;

	@Inject
	private Login l;
	
	@Inject
	private moodle m;
	
	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;
	
	
	@Inject
	private TestHandler tests;
	
	@Inject
	private TreeBean tree;
	
	@Inject
	private LettoWeb moodleWeb;
		
	private long id;


	/**
	 * The return value starts as all parameter names joined in map order, for example
	 * "questIDfoo". The activity case replaces it with "Test: <id>" or with "".
	 */
	public String getRedirect() {
		String x = "";
		 ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();

	        Map<String, String> params = context.getRequestParameterMap();
	        Iterator<String> it = params.keySet().iterator();
	        while (it.hasNext()) {
	        	x += it.next();
	        }
	        if(params.containsKey("questID")) {
		        // Any exception here, such as a non-numeric id, is caught and ignored, and the
		        // redirect is then skipped.
		        try {
			        long qID = Long.parseLong(params.get("questID"));

			        // nicht anzeigen, sondern im Fragenbaum markieren (d.h. im richtigen Baum)
			        Question qn = Question.findId(qID,em);
			        // The category decides which tree the question is selected in. A question
			        // without a category is opened directly instead.
			        if(qn.getCategory()!=null) {
			        	// qn.getCategory() hat den passenden Baum!!
			        	tree.selectNodeQuestion(qn.getCategory(),qn);
			        }
			        else {
			        	moodleWeb.showQuestion(qID);
			        }
					Login.redirect("makeLetto/edit.jsf");
				} catch (Exception e) {
				}
	        }
	        
	        
	        if(params.containsKey("klasseID")) {	        	
	        	// This branch has no try block, so a non-numeric klasseID throws out of
	        	// getRedirect.
	        	long klasseID = Long.parseLong(params.get("klasseID"));
	        	Klasse k = Klasse.find(klasseID, em);
				// This local l hides the injected Login field of the same name.
				TreeLink l = new TreeLink(k.getName(), k);
				m.navigateTo(l, true);
				Login.redirect("main.jsf");
	        }
	        
	        if(params.containsKey("activityID"))
	        {	        	
		        try {
		        	x = params.get("activityID");
		        	long aID = Long.parseLong(params.get("activityID"));
		        	// The id is stored before the test is cleared, so getId reflects this activity
		        	// even when loading fails later.
		        	this.setId(aID);
		        	tests.clearTest();
		        	
			        x = "Test: "+aID;
			        Activity a =Activity.find(aID,em);
			        if(a.getTest()!=null)
			        {
				        Test t = a.getTest();
						// merge attaches the test, flush writes pending changes and refresh
						// reloads its state, all inside one user transaction.
						utx.begin();
						t = em.merge(t);
			    		em.flush();
			    		em.refresh(t);
			    		utx.commit();					
						m.selectActivity(a);
						Login.redirect("main.jsf");
						return x;		
			        }
			        // An activity without a test returns an empty string and does not redirect.
			        return "";
				} catch (Exception e) {
					// Rollback also fails when no transaction was begun, so its own exception is
					// ignored.
					try { utx.rollback(); } catch (Exception e1) { }
					
					Msg.err( e.getMessage(),e.getStackTrace().toString());
					e.printStackTrace();
				}
				
	        }	
		return x;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
    
	
}
