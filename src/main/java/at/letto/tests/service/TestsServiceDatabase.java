/*
 * Creates and rescores test attempts on top of TestsRepository. insertNotwendigeSchuelerVersuche
 * gets the test–student pairs that lack an attempt and passes each one to startTestUser, which
 * builds the attempt from the test's first group and saves it in a transaction of its own.
 * rescoreVersucheAndDelAnswers loads attempts in blocks of 500, rescores each through
 * rescoreAndDelTestanswer and merges it, with one transaction per block. A failing block is rolled
 * back without undoing the blocks committed before it.
 */
package at.letto.tests.service;

import at.letto.beurteilung.dto.TestDTO;
import at.letto.beurteilung.service.BeurteilungConfigServiceDatabase;
import at.letto.tests.dto.CreateEmptyTestVersuchDTO;
import at.letto.tests.dto.SelectEmptyTestsDTO;
import at.letto.tests.repository.TestsRepository;

import daten.database.Test;
import daten.database.TestAntwort;
import daten.database.TestDetail;
import daten.database.TestGruppe;
import daten.database.TestVersuch;
import daten.database.User;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.EntityManager;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.service.ConfigServiceDatabase;

import org.modelmapper.ModelMapper;

public class TestsServiceDatabase {

    /*
    Repositories
     */
    TestsRepository testsRepository;


    EntityManager em;
    UserTransaction utx;

    BeurteilungConfigServiceDatabase beurteilungsConfigService;
    ConfigServiceDatabase configService;

    private ModelMapper modelMapper;

    public TestsServiceDatabase( EntityManager em , UserTransaction utx){
        testsRepository  = new TestsRepository(em,utx);
        modelMapper = new ModelMapper();
        this.em = em;
        this.utx = utx;
    }

    public void insertNotwendigeSchuelerVersuche(Set<Integer> idTests){
        List<CreateEmptyTestVersuchDTO> x =
                testsRepository.findStudentsForCreateVersuch(idTests);
        // Each pair is saved separately, so a failed save only returns null for that pair while
        // the remaining pairs are still created.
        x.forEach(i -> startTestUser(i));
    }

    public List<SelectEmptyTestsDTO> selectTestsForCreateVersuche(int idLk, Date date, List<Integer> beurteilungsartGlobals){
        // The arguments are reordered to the repository's (date, idLk, beurteilungsart) order.
        return testsRepository.findTestsForCreateVersuch(date, idLk, beurteilungsartGlobals);
    }

    /**
     * Testversuch anlegen und speichern
     */
    public TestVersuch startTestUser(CreateEmptyTestVersuchDTO i){
        Test t = Test.find(i.getIdTest(), em);
        User u = User.findUser(i.getIdUser(), em);
        // The first test group is always used, so a test with an empty group list makes get(0)
        // throw.
        TestGruppe g = t.getTestGruppe().get(0);
        TestVersuch testVersuch = new TestVersuch();
        testVersuch.setUser(u);
        testVersuch.setTest(t);
        testVersuch.setGruppe(g);
        testVersuch.setStartdatum(new Date());
        // The test's Dauer is multiplied by 60, for example 50 gives 3000.
        testVersuch.setOpenTestTime(t.getDauer() * 60);
        testVersuch.adaptTo(g);
        testVersuch.setPunkteSoll(g.calcTestSum());
        testVersuch.setUsedForKatalog(true);
        testVersuch.defineReihenfolge(g.getTest().isFragenMischen());
        return testsRepository.saveTestVersuch(testVersuch);
    }

    public Optional<TestDTO> changeGewichtungTest ( TestDTO testDTO ){
        AtomicReference<Test> tRet = new AtomicReference<>();
        // The AtomicReference carries the saved test out of the lambda. It stays null when the
        // test is not found or saveTest returns null.
        testsRepository.findTestById(testDTO.getIdTest()).ifPresent(t -> {
            t.setGewichtung(testDTO.getGewicht());
            tRet.set(testsRepository.saveTest(t));
        });
        // On success the incoming DTO itself is returned, not one rebuilt from the saved test.
        return tRet.get() == null ? Optional.empty() : Optional.of(testDTO);
    }

    public TestVersuch rescoreAndDelTestanswer( TestVersuch v){
        boolean closeVersuch = true;
        double  ist;
        double soll;
        double punkteIst = 0.0;
        double punkteMax = 0.0;
        for (TestDetail td: v.getTestDetails()) {
            // The last answer must be read before the answer list is cleared.
            TestAntwort a = td.getLastAnswer();
            td.getTestAntworten().clear();
            soll = td.getPoints();
            ist  =   (a==null ? 0.0 : a.getPoints().doubleValue());
            punkteMax += soll;
            // Points are capped per detail. With soll 2 and a last answer worth 3, only 2 are
            // counted, and a detail without an answer counts 0.
            punkteIst += (ist <= soll ? ist : soll);
        }
        v.setPunkteIst(punkteIst);
        // If the details carry no points at all, for example when there are none, the target score
        // falls back to the group's calcTestSum.
        if (punkteMax > 0)
            v.setPunkteSoll(punkteMax);
        else
            v.setPunkteSoll(v.getGruppe().calcTestSum());
        if (closeVersuch)
            v.setFinished(true);
        return v;
    }

    public void rescoreVersucheAndDelAnswers(List<Integer> idVersuche){
        int blockSize = 500;
        // Ceiling division gives the number of blocks. For 1001 ids it is (1001 + 499) / 500 = 3,
        // and pos counts the blocks from 1 up to that number.
        int anz = (idVersuche.size()+blockSize-1)/blockSize;
        AtomicInteger i = new AtomicInteger();
        ConfigServiceDatabase.getBatches(idVersuche,blockSize).forEach(ids -> {
            int pos = i.incrementAndGet();
            try {
                utx.begin();
                // The attempts of one block are rescored and merged inside the same transaction,
                // so either the whole block is committed or none of it is.
                testsRepository.findTestVersucheById(ids).forEach(v -> {
                    em.merge(rescoreAndDelTestanswer(v));
                });
                utx.commit();
                System.out.printf("Block %d/%d wurde gelöscht",pos,anz);
            } catch (Exception e) {
                System.out.printf("Fehler in Block %d/%d",pos,anz);
                try {
                    utx.rollback();
                } catch (IllegalStateException | SecurityException | SystemException e1) {
                    e1.printStackTrace();
                }
                Msg.err(e.getMessage(), "Fehler");
                e.printStackTrace();
            }
        });
    }

    public List<Integer> findTestVersucheInTimePeriod(Date searchStart, Date searchEnd, int idLk) {
        return testsRepository.findTestVersucheInTimePeriod(searchStart, searchEnd, idLk);
    }
}
