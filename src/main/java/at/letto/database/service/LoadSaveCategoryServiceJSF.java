/*
 * Manages the question category tree through JPA. It reads a flat, ordered listing of categories
 * with question counts and one user's rights through a native query, and it renames, moves,
 * inserts and deletes categories. Each write runs in its own begin/commit on the shared
 * UserTransaction and is rolled back if it fails. Categories are loaded by id through the named
 * query "Category.find". Insert and delete call checkInsert, which lets a non-admin through only
 * when checkRights finds the user's lowercased name as a segment of the category's slash-separated
 * path.
 */
package at.letto.database.service;

import at.letto.category.dto.CategoryDTO;
import at.letto.category.dto.CategoryTreeDto;
import at.letto.dto.enums.UserRights;
import at.letto.dto.enums.UserRightsModes;
import at.letto.user.dto.UserDto;

import daten.database.Category;
import daten.database.MoodleRechte;
import daten.database.Question;
import daten.database.TestFrage;
import daten.database.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.UserTransaction;

public class LoadSaveCategoryServiceJSF implements LoadSaveCategoryService{

    /**
     * All three are set once by the constructor and shared by every method; writes run entity
     * manager operations between utx.begin and utx.commit.
     */
    private EntityManager em;
    private UserTransaction utx;
    private UserService userService;

    public LoadSaveCategoryServiceJSF(EntityManager em, UserTransaction utx, UserService userService) {
        this.em = em;
        this.utx = utx;
        this.userService = userService;
    }

    @Override
    public CategoryServiceInfo loadCategory(int id) {
        return null;
    }

    @Override
    public CategoryServiceInfo loadCategoryQuestions(int id) {
        return null;
    }

    @Override
    public CategoryServiceInfo saveCategory(CategoryDTO dto) {
        return null;
    }

    /**
     * Counts ancestors by following getParent until null: a root gives 0 and a direct child of the
     * root gives 1, which moveCategory treats as top level.
     */
    @Override
    public int getParentCount(Category c) {
        int count = 0;
        while ((c=c.getParent())!=null) {
            count++;
        }
        return count;
    }

    @Override
    public List<CategoryDTO> getTreeCategories(int idUser) {
        // Returns one row per category, grouped so that count(q.id) counts that category's
        // questions. The moodleRechte join is limited to idUser, so the rights columns are null
        // when that user has no entry. Rows are ordered by parent id and then categories_ORDER.
        Query q = em.createNativeQuery("SELECT  " +
                "c.id, " +
                "c.name, " +
                "c.idParent, " +
                "c.GLOBALCATEGORY, " +
                "c.PRIVATECATEGORY, " +
                "count(q.id) as qAnz, " +
                "k.kompetenz, " +
                "r.q_change,  " +
                "r.q_delete, " +
                "r.q_insert, " +
                "c.idSchool " +
                "FROM category c " +
                "left join kompetenz k on k.id = c.KOMP_ID  " +
                "left join question q on q.idCategory = c.id " +
                "left join moodleRechte r on r.IDKATEG = c.id and r.idUser = " + idUser + " " +
                "group by c.id, r.id, k.id order by c.idParent, c.categories_ORDER "
        );
        List res = q.getResultList();
        // Maps each Object[] row by position. The count c[5] arrives as Long and is narrowed with
        // toIntExact. The flags c[7] to c[9] are true only for a non-null, nonzero Integer. A
        // constant 0 and an empty child list are filled in. A cast failure yields an empty
        // CategoryTreeDto instead of aborting the stream.
        return (List<CategoryDTO>) res.stream().map(x-> {
            Object[] c = (Object[]) x;
            try {
                return new CategoryTreeDto(
                        (Integer)c[0],
                        (String)c[1],
                        (Integer)c[2],
                        (Boolean)c[3],
                        (Boolean)c[4],
                        Math.toIntExact((Long)c[5]),
            0,
                        (String)c[6],
                        (c[7] == null)?false:((Integer)c[7])!=0,
                        (c[8] == null)?false:((Integer)c[8])!=0,
                        (c[9] == null)?false:((Integer)c[9])!=0,
                        (Integer)c[10],
                        new ArrayList(),
                        null
                );
            } catch (Exception e) {
                e.printStackTrace();
                return new CategoryTreeDto();
            }
            }).collect(Collectors.toList());
    }

    @Override
    public boolean moveCategory(int idTo, int idFrom, int idCopy, int pos, User u) {
        // Copy is removed from both the old and the new parent before it is inserted, so a move
        // within the same parent does not duplicate it. If to has 3 remaining children, pos 1
        // makes copy the second child, while pos 3 or -1 appends it.
        Category from = getCategory(idFrom);
        Category to = getCategory(idTo);
        Category copy = getCategory(idCopy);
        from.getCategories().remove(copy);
        to.getCategories().remove(copy);
        if (pos >= 0 && pos < to.getCategories().size()) {
            to.getCategories().add(pos, copy);
        } else {
            to.getCategories().add(copy);
        }
        copy.setParent(to);
        // When the target lies directly under the root, the moved category becomes global. The
        // moving user also gets a MoodleRechte entry with three true flags, unless an entry for
        // that user already exists (compared with equals).
        if (getParentCount(to) == 1) {
            copy.setGlobalCategory(true);
            boolean userRights = false;
            for (MoodleRechte r : copy.getRechte()) {
                if (r.getUser().equals(u)) {
                    userRights = true; break;
                }
            }
            if (!userRights) {
                MoodleRechte r = new MoodleRechte(u,true,true,true);
                r.setCategory(copy);
                copy.getRechte().add(r);
            }
        }
        // Only to and copy are merged. Any failure rolls back and returns false, and exceptions
        // thrown by the rollback itself are ignored.
        try {
            utx.begin();
            em.merge(to);
            em.merge(copy);
            utx.commit();
            return true;
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception rb) {}
            return false;
        }
    }

    private Category getCategory(int id) {
        return em.createNamedQuery("Category.find", Category.class).setParameter("id",id).getSingleResult();
    }

    @Override
    public CategoryServiceInfo saveCategoryName(int idCat, String name) {
        CategoryServiceInfo info = new CategoryServiceInfo();
        // The category is loaded and renamed before the transaction starts, then merged inside it.
        // The method returns null on success and an info carrying the error message on failure.
        Category cat = getCategory(idCat);
        try {
            cat.setName(name);
            utx.begin();
            cat = em.merge(cat);
            utx.commit();
            return null;
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception rb) {}
            info.setErrMsg("Kategoriename konnte nicht geändert werden " + e.getMessage());
            e.printStackTrace();
            return info;
        }
    }

    /**
     * Entfernt rekursiv alle Fragen aus der Kategorie und ihren Unterkategorien.
     * Fragen, die an einem Test hängen, werden nur aus der Kategorie gelöst.
     * @param idCat
     */
    @Override
    public void delAllQuestions(int idCat) {
        // Recurses into child categories first, then detaches each question through the iterator.
        // Questions referenced by a TestFrage row stay in the database with a null category, and
        // all others are merged and removed. No transaction is begun here, yet em.remove requires
        // an active one.
        Category c = getCategory(idCat);
        for (Category cat : c.getCategories()) {
            delAllQuestions(cat.getId());
        }
        Iterator<Question> it = c.getQuestions().iterator();
        while (it.hasNext()) {
            Question qDel = it.next();
            boolean delFromDB = true; //false if Question is attached to a Test
            if (questionInTest(qDel, em)) delFromDB = false;
            qDel.setCategory(null);
            it.remove();
            if (delFromDB) {
                qDel = em.merge(qDel);
                em.remove(qDel);
            }
        }
        c.getQuestions().clear();
    }

    /**
     * Prüft, ob die Frage an einem oder mehreren Tests angehängt ist.
     */

    public static boolean questionInTest(Question q, EntityManager em) {
        // True as soon as at least one TestFrage row refers to the question's id.
        List<TestFrage> tf = em.createNamedQuery("TestFrage.findQuestion").setParameter("idQuestion", q.getId()).getResultList();
        if (tf.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public CategoryServiceInfo deleteCategory(int idCat, boolean force, UserDto u) {
        // For non-admins, checkInsert's message is replaced with a delete-specific one. Pos is the
        // category's index in its parent's child list, taken before deletion, or -1 for a root; it
        // is returned in the success info.
        Category c = getCategory(idCat);
        if (!u.isAdmin()) {
            CategoryServiceInfo ret = checkInsert(c, force, u, "");
            if (!ret.isSuccess()) {
                ret.setErrMsg("Sie haben nicht die Berechtigung zum Löschen in dieser Kategorie!");
                return ret;
            }
        }
        Category par = c.getParent();
        int pos = par == null ? -1 : par.getCategories().indexOf(c);
        try {
            utx.begin();
            // With force, the whole subtree is deleted bottom-up. Without force, only c itself is
            // merged and removed.
            if (force) {
                recursiveDelete(c);
            } else {
                c = em.merge(c);
                em.remove(c);
            }
            utx.commit();
            return new CategoryServiceInfo(pos);
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception rb) {}
            return new CategoryServiceInfo("Fehler beim Löschen der Kategorie: " + e.getMessage());
        }
    }

    /**
     * Deletes children depth-first before their parent, then clears the child list so the merged
     * parent no longer references removed entities.
     */
    private void recursiveDelete(Category c) {
        c.getCategories().forEach( ch -> recursiveDelete(ch));
        c.getCategories().clear();
        c = em.merge(c);
        em.remove(c);
    }

    public CategoryServiceInfo insertCat(int idParent, String categ, boolean global, UserDto u) {
        Category parent = getCategory(idParent);

        // Blank or whitespace-only names are refused before rights are checked. Slashes are then
        // replaced by hyphens because checkRights splits paths on "/", so "A/B" is stored as
        // "A-B".
        if (categ == null || categ.trim().equals("")) {
            return new CategoryServiceInfo("Es kann keine namenlose Kategorie eingefügt werden!");
        }
        if (parent == null) {
            return new CategoryServiceInfo("Die Einfügekategorie konnte nicht gefunden werden!");
        }

        CategoryServiceInfo ret = checkInsert(parent, global, u, categ);
        if (! ret.isSuccess()) {
            return ret;
        }
        if (categ.contains("/")) {
            categ = categ.replaceAll("\\/","-");
        }

        // The new category is linked into the parent's child list in memory, then persisted
        // together with a merge of the parent in one transaction. The returned info carries the id
        // the new entity has after the commit.
        Category newCat = addCategory(parent, categ, global);
        try {
            utx.begin();
            em.persist(newCat);
            parent = em.merge(parent);
            utx.commit();
            return new CategoryServiceInfo(newCat.getId());
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception rb) {}
            return new CategoryServiceInfo("Datenbankfehler:" + e.getMessage());
        }
    }

    private Category addCategory(Category parent, String name, boolean global) {
        Category newCat = new Category();
        newCat.setName(name);
        newCat.setGlobalCategory(global);
        return addCategory(parent,newCat);
    }

    private Category addCategory(Category parent, Category newCat) {
        parent.getCategories().add(newCat);
        newCat.setParent(parent);
        return newCat;
    }

    /**
     * A null category yields the key "Error.CategoryEmpty". Admins always pass, and other users
     * pass only when checkRights returns Owner.
     */
    private CategoryServiceInfo checkInsert(Category selCat, boolean admin, UserDto u, String categName) {
        if (selCat == null) return new CategoryServiceInfo("Error.CategoryEmpty");
        if (!u.isAdmin() && checkRights(selCat, u, null, null, em) != UserRights.Owner)
            return new CategoryServiceInfo("Sie haben nicht die Berechtigung zum Einfügen in dieser Kategorie!");
        CategoryServiceInfo categoryServiceInfo = new CategoryServiceInfo();
        categoryServiceInfo.setSuccess(true);
        return categoryServiceInfo;
    }

    /**
     * Lowercases the path and splits it on "/". Fewer than two segments means a main category. If
     * any segment equals the user's lowercased name, the result is Owner, unless q belongs to a
     * different user id. For example, "schule/mueller/mathe" with user "Mueller" gives Owner.
     * Every other case returns null.
     */
    public UserRights checkRights(Category c, UserDto u, Question q, UserRightsModes mode, EntityManager em) {
        if (u == null) return UserRights.NoRights;
        String path=getCategoryPath(c).toLowerCase();
        String[] p = path.split("/");
        if (p.length < 2) return UserRights.MainCategory;
        if (Arrays.asList(p).contains(u.getName().toLowerCase())) {
            if (q!= null && u.getId() != q.getIdUser()) {
                    return UserRights.Owner_foreign_Question;
            }
            return UserRights.Owner;
        }
        return null;
    }

    /**
     * The result ends with c's own name and has no trailing slash.
     */
    public String getCategoryPath(Category c) {
        return getParentPath(c.getParent())+c.getName();
    }

    /**
     * Prepends each ancestor's name followed by "/", skipping ancestors with an empty name. A root
     * named "" above "Schule" above "mueller" therefore yields "Schule/mueller/".
     */
    public String getParentPath(Category parent) {
        if (parent==null) return "";
        if (parent != null) {
            if (parent.getName().length() >0) {
                return getParentPath(parent.getParent())+parent.getName()+"/";
            } else {
                return getParentPath(parent.getParent());
            }
        }
        return "";
    }
}
