package at.letto.tools.tex;

/** Something that can be printed: it renders itself as a TeX fragment for a print context. */
public interface TexPrintable {

    String toTEX(TexPrintContext context);

}
