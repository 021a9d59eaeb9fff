package melnoRa.neu;

/** Which kind of item of the editor is selected; the name is also the help topic. */
public enum SelTree {
    Kategorie, Test, Question, TestQuestion, SubQuestion
}
