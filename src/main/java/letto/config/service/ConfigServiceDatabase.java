/*
 * Deletes test answers, attempts, details, activities and school years, and reads and writes
 * configuration parameters at global, school and user level. All repositories and the tests
 * service share the EntityManager and UserTransaction given to the constructor. Values are stored
 * as text with a type tag and converted back by getObject when read. On reads, a user row
 * overrides the school value, and among several rows with one name a school row is preferred.
 * Reading "imageLink" when it is absent can write an image file and save a new config row.
 */
package letto.config.service;

import at.letto.dto.enums.ConfigTyp;
import at.letto.repositories.ConfigRepository;
import at.letto.repositories.SchulRepository;
import at.letto.repositories.UserRepository;
import at.letto.service.dto.config.ConfigDtoSimple;
import at.letto.tests.service.TestsServiceDatabase;
import at.letto.tools.ENCRYPT;

import daten.database.ConfigUser;
import daten.database.GlobalConfig;
import daten.database.Schule;
import daten.database.User;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class ConfigServiceDatabase {

    private UserRepository userRepository;
    private ConfigRepository configRepository;
    private SchulRepository schulRepository;
    private TestsServiceDatabase testsServiceDatabase;

    /**
     * Every repository gets the same EntityManager and UserTransaction, so their reads and deletes
     * run in one persistence context.
     */
    public ConfigServiceDatabase(EntityManager em, UserTransaction utx) {
        userRepository = new UserRepository(em, utx);
        configRepository = new ConfigRepository(em, utx);
        schulRepository = new SchulRepository(em, utx);
        testsServiceDatabase = new TestsServiceDatabase(em, utx);
    }

    /**
     * Finds the attempt ids of the school year and has the tests service rescore those attempts
     * and delete their answers. It returns the ids so removeTestVersuche can delete details and
     * attempts for exactly the same set.
     */
    public List<Integer> removeAllAnswers(int idSchuljahr) {
        List<Integer> idVers = configRepository.findIdTestVersuche(idSchuljahr);
        testsServiceDatabase.rescoreVersucheAndDelAnswers(idVers);
        return idVers;
    }

    /**
     * Runs across all school years and does no rescoring. Subquestion answers are deleted first,
     * then all test answers.
     */
    public String removeAllAnswers() {
        configRepository.deleteAllTestAnswersSubquestion();
        configRepository.deleteAllTestAnswers();
        return "";
    }

    /**
     * Collects the answer ids marked for deletion among the year's attempts. It deletes them in
     * batches of 50000, removing subquestions before answers in each batch, and prints progress
     * after each batch.
     */
    public String removeOldAnswers(int idSchuljahr) {
        List<Integer> idVers = configRepository.findIdTestVersuche(idSchuljahr);
        List<Integer> del = configRepository.findIdTestAnswerForDelete(idVers);

        // Denominator for the progress output. For example, 120000 ids gives 120000/50000+1 = 3,
        // printed as "1/3" to "3/3".
        int anz = del.size()/50000 +1;
        // A local int cannot be changed inside the lambda, so the batch counter is held in an
        // AtomicInteger.
        AtomicInteger i = new AtomicInteger();

        getBatches(del, 50000).stream().forEach(ids -> {
            configRepository.deleteTestAnswerSubquestions(ids);
            configRepository.deleteTestAnswers(ids);
            System.out.println(i.incrementAndGet() + "/"+anz);
        });
        return "";
    }

    /**
     * Same batched deletion as the per-year variant, but over the deletable answers of every
     * school year.
     */
    public String removeOldAnswers() {
        List<Integer> del = configRepository.findIdTestAnswerForDelete();

        int anz = del.size()/50000 +1;
        AtomicInteger i = new AtomicInteger();

        getBatches(del, 50000).stream().forEach(ids -> {
            configRepository.deleteTestAnswerSubquestions(ids);
            configRepository.deleteTestAnswers(ids);
            System.out.println(i.incrementAndGet() + "/"+anz);
        });
        return "";
    }

    /**
     * Order matters: answers go first (with rescoring), then details, then the attempts. All three
     * steps use the one id list returned by removeAllAnswers(int).
     */
    public String removeTestVersuche(int idSchuljahr) {
        // remove Answers
        List<Integer> idTestversuche = removeAllAnswers(idSchuljahr);
        // remove testdetails
        configRepository.deleteTestDetails(idTestversuche);
        // remove testversuch
        configRepository.deleteTestVersuche(idTestversuche);
        return "";
    }

    /**
     * Global counterpart of removeTestVersuche: it deletes all answers, details and attempts of
     * every school year without rescoring.
     */
    public String removeAllTestVersuche() {
        // remove Answers
        removeAllAnswers();
        configRepository.deleteAllTestDetails();
        configRepository.deleteAllTestVersuche();
        return "";
    }

    public String removeActivities(int idSchuljahr) {
        configRepository.deleteActivities(idSchuljahr);
        return "";
    }

    public String removeAllActivities() {
        configRepository.deleteAllActivities();
        return "";
    }

    public void deleteSchuljahr(int idSchuljahr) {
        configRepository.removeSchuljahr(idSchuljahr);
    }

    /**
     * Splits the list into consecutive sublists of at most batchSize elements. For example, 7
     * elements with size 3 gives [0,3), [3,6) and [6,7); an empty list gives no batches. The
     * sublists are views of the input, so the input must not be structurally changed while the
     * batches are in use.
     */
    public static <T> List<List<T>> getBatches(List<T> collection, int batchSize) {
        List<List<T>> batches = new ArrayList<>();
        for (int i = 0; i < collection.size(); i += batchSize) {
            batches.add(collection.subList(i,
                    Math.min(i + batchSize, collection.size())));
        }
        return batches;
    }

    /**
     * Groups the config rows visible to the school by name. A single row is used as it is. With
     * several rows, the first one bound to a school is taken. The result maps each name to a DTO
     * holding id, name and text.
     */
    public Map<String, ConfigDtoSimple> loadAllConfigParams(int idSchule) {
        Map<String, List<GlobalConfig>> erg = configRepository.findAllGlobalConfig(idSchule).stream().collect(Collectors.groupingBy(GlobalConfig::getName));
        Map<String, ConfigDtoSimple> conf = erg.keySet().stream()
                .map(key -> {
                    if (erg.get(key).size() == 1)
                        return erg.get(key).get(0);
                    else
                        return erg.get(key).stream().filter(g -> g.getSchule() != null).findFirst().orElse(null);
                })
                .collect(Collectors.toMap(GlobalConfig::getName, g -> new ConfigDtoSimple(g.getId(), g.getName(), g.getText())));
        return conf;
    }

    public Map<String, ConfigDtoSimple> loadAllUserParams(int idUser) {
        // Optional.get throws if no user with this id exists.
        int idSchule = userRepository.findById(idUser).map(u -> u.getSchule().getId()).get();

        // Schul Parameter Laden
        Map<String, ConfigDtoSimple> result = loadAllConfigParams(idSchule);

        // Überschreibe nun mit den Config Einträgen für den User
        Map<String, List<ConfigUser>> erg = configRepository.findAllUserConfig(idUser).stream().collect(Collectors.groupingBy(ConfigUser::getName));
        // putAll replaces school entries that have the same name. For each name, only the first
        // user row is used.
        result.putAll(
                erg.keySet().stream()
                        .map(key -> erg.get(key).get(0))
                        .collect(Collectors.toMap(ConfigUser::getName, g -> new ConfigDtoSimple(g.getId(), g.getName(), g.getText())))
        );
        return result;
    }

    /**
     * Unlike getGlobalConfObject, this returns the raw text without type conversion. A user
     * without a school looks up with a null school id.
     */
    public Object getGlobalConfigObject(String key, int idUser) {
        Optional<Schule> s = userRepository.findSchuleByUser(idUser);
        GlobalConfig g = getGlobalConfig(key, s.isPresent()?s.get().getId():null);
        return g != null ? g.getText() : null;
    }

    /**
     * Falls dieser Parameter existiert in der globalconfig wird er dann mit getObject entsprechend dem Objektyp in das
     * entsprechende Objekt umgewandelt (z.B.: double) und dieses zurückgegeben.
     * falls es diesen Parameter in der Tabelle globalconfig nicht gibt, wird null zurückgegeben.
     * Fehlt der Parameter "imageLink", wird er aus dem Parameter "image" erzeugt und gespeichert.
     * @param key
     * @param idSchule
     * @return gefundener Eintrag in global_config, sonst null
     */
    public Object getGlobalConfObject(String key, Integer idSchule) {
        GlobalConfig x = getGlobalConfig(key, idSchule);

        // imageLink automatisch erzeugen
        if (x==null && key !=null && key.equals("imageLink")) {
            String inhalt = (String) getGlobalConfObject("image", idSchule);
            if (inhalt == null) return null;
            // The file name is the hash of the Base64 text plus ".jpg", so the same image always
            // maps to the same file. Files are spread into subfolders named by the first two
            // characters of that name.
            String md5 = ENCRYPT.md5(inhalt);
            String name = md5+".jpg";
            String subFolder = name.substring(0,2);
            // Both "pathImages" and "webPathImages" must exist for this school, otherwise getText
            // is called on null.
            Map<String, ConfigDtoSimple> conf = loadAllConfigParams(idSchule);
            String pathImages = conf.get("pathImages").getText();
            String webPathImages = conf.get("webPathImages").getText();
            File path = new File(pathImages,subFolder);
            // A failure to create the folder is ignored here; the following write then fails and
            // only prints its stack trace.
            try { if(!path.exists()) Files.createDirectory(path.toPath());
            } catch (Exception e) {
            }
            byte [] b = inhalt.getBytes();
            // The MIME decoder accepts Base64 text that contains line breaks.
            byte[] file = Base64.getMimeDecoder().decode(b);
            Path filePath = Paths.get(path.getAbsolutePath(),name);
            // With CREATE alone, an existing file is opened and written from the start without
            // truncating it first.
            try { Files.write(filePath,file, StandardOpenOption.CREATE);
            } catch (IOException e) { e.printStackTrace(); }

            // The web path is joined directly, so webPathImages has to end with a separator.
            String imgWebPath = webPathImages+subFolder+"/"+name;
            set("imageLink", imgWebPath, null , "Link zum Titelbild", idSchule);
            return imgWebPath;
        }

        if (x == null) return null;

        return getObject(x.getText(), x.getTyp());
    }

    public GlobalConfig getGlobalConfig(String key, Integer idSchule) {
        return configRepository.findGlobalConfigByName(key, idSchule).stream().findFirst().orElse(null);
    }

    /**
     * Prüft nach ob es für einen spezifischen user diesen Parameter in der Tabelle local_config gibt.
     * Es wird dann dieser Parameter mit getObject entsprechend dem Objektyp in das entsprechende Objekt umgewandelt und zurückgegeben.
     * Falls es diesen Parameter in der Tabelle local_config nicht gibt, wird die Funktion getGlobalConfObject(user.getSchule().getId())
     * ausgeführt und zurückgegeben.
     * @param key
     * @param user
     * @return
     */
    public Object get(String key, User user) {
        // A user row wins and is converted by its type; otherwise the school or global value is
        // converted via getGlobalConfObject.
        return configRepository.findUserConfig(key, user.getId())
                .map(x -> getObject(x.getText(), x.getTyp()))
                .orElseGet(() -> getGlobalConfObject(key, user.getSchule().getId()));
    }

    /**
     * Same lookup by user id, but the fallback, getGlobalConfigObject, returns the raw text, so a
     * school value comes back as a String.
     */
    public Object get(String key, int idUser) {
        return configRepository.findUserConfig(key, idUser)
                .map(x -> getObject(x.getText(), x.getTyp()))
                .orElseGet(() -> getGlobalConfigObject(key, idUser));
    }

    public void set(String key, Object obj, User user) { set(key, obj, user, null); }
    public void set(String key, Object obj, User user, String help) { set(key, obj, user, help, null); }
    /**
     * Maps the runtime class to a type tag and text; Boolean becomes "1" or "0". Any other class,
     * such as Long, leaves both type and data null.
     */
    public void set(String key, Object obj, User user, String help, Integer idSchule) {
        ConfigTyp typ = null;
        String data = null;
        if (obj != null) {
            switch (obj.getClass().getSimpleName()) {
                case "Double":
                    typ = ConfigTyp.DOUBLE;
                    data = Double.toString((Double) obj);
                    break;
                case "Integer":
                    typ = ConfigTyp.INT;
                    data = Integer.toString((Integer) obj);
                    break;
                case "String":
                    typ = ConfigTyp.TEXT;
                    data = (String) obj;
                    break;
                case "Boolean":
                    typ = ConfigTyp.BOOLEAN;
                    data = ((Boolean) obj) ? "1" : "0";
                    break;
            }
        }
        set(key, data, typ, user, help, idSchule);
    }

    /**
     * Without a user, it creates or updates a global or school row. With a user, it writes a
     * per-user override unless the matching school row is not editable. It returns "" on success
     * or a message text.
     */
    public String set(String key, String data, ConfigTyp typ, User user, String help, Integer idSchule) {
        if (user == null) {
            // hier wird global nach dem Key gesucht werden.
            Schule schule = idSchule!=null ? schulRepository.findById(idSchule).orElse(null) : null;
            GlobalConfig toSave = getGlobalConfig(key, idSchule);
            // An existing row changes only in the fields passed as non-null; its type and editable
            // flag stay unchanged.
            if (toSave != null) {
                if (data != null)
                    toSave.setText(data);
                if (help != null)
                    toSave.setHelp(help);
                if (idSchule != null)
                    toSave.setSchule(schule);
            } else {
                // New global or school rows are created as not editable, which blocks user
                // overrides of this key.
                toSave = new GlobalConfig();
                toSave.setText(data);
                toSave.setTyp(typ);
                toSave.setName(key);
                toSave.setEditable(false);
                toSave.setSchule(schule);
                if (help != null)
                    toSave.setHelp(help);
            }
            configRepository.save(toSave);
            return "";
        }

        GlobalConfig check = getGlobalConfig(key, user.getSchule().getId());
        // A missing school row does not block: users may then create their own entries.
        if (check != null && !check.isEditable())
            return "Dieser Konfigurations-Eintrag darf von ihnen nicht ver\u00e4ndert werden!";

        ConfigUser toSave = configRepository.findUserConfig(key, user.getId()).orElse(null);

        // An override equal to the school's value is dropped, so the user follows the school again.
        if (check != null && toSave != null && Objects.equals(check.getText(), data)) {
            configRepository.deleteUserConf(toSave.getId());
            return "";
        }

        // The type is set only when the row is created; an existing user row keeps its old type
        // while its text is replaced.
        if (toSave == null) {
            toSave = new ConfigUser();
            toSave.setTyp(typ);
            toSave.setName(key);
            toSave.setUser(user);
        }

        toSave.setText(data);
        configRepository.save(toSave);

        return "";
    }

    /**
     * Removing the override makes get fall back to the school value. A missing row is a no-op.
     */
    public void deleteLocalConfig(String key, User u) {
        ConfigUser del = configRepository.findUserConfig(key, u.getId()).orElse(null);
        if (del == null) return;

        configRepository.deleteUserConf(del.getId());
    }


    /**
     * Typumwandlung des Textes in den am Parameter übergebenen Typ und anschliessende Rückgabe dieses Objektes.
     * Falls Fehler dann null
     * falls kein Objektyp angegeben ist, wird TEXT angenommen
     * @param text
     * @param typ
     * @return ConfigTyp.TEXT => String
     *             ConfigTyp.DOUBLE => Double
     *             ConfigTyp.INT => Integer
     *             ConfigTyp.IMG => String (Base64String)
     *             ConfigTyp.BOOLEAN => Boolean (text nicht leer, nicht "0" und nicht null)
     *
     *             bei Fehler => null
     */
    private Object getObject(String text, ConfigTyp typ) {
        // A null type is read as TEXT.
        if (typ==null) typ = ConfigTyp.TEXT;
        Object ret = null;
        switch (typ) {
            case TEXT:     ret = text;  break;
            // Unparsable INT or DOUBLE text yields null, because the exception is swallowed and
            // ret stays null.
            case INT:      try { ret = Integer.parseInt(text); } catch (Exception e) { } break;
            case DOUBLE:   try { ret = Double.parseDouble(text); } catch (Exception e) { } break;
            case IMG:      ret = text; break;
            // Only null, "" and "0" give false; any other text, for example "false", gives true.
            case BOOLEAN:  ret = (text != null && !text.equals("0") && !text.isEmpty()); break;
        }
        return ret;
    }




}
