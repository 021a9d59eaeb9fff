/*
 * Lists the kinds of subquestion, from plain text through choices and calculation to plugins.
 */
package at.letto.dto.enums;

/** Modus einer Teilfrage. */
public enum SQMODE {
    TEXT, IMAGE, MULTICHOICE, SINGLECHOICE, CALCULATED, ZUORDNUNG, BOOLSCH, REGEXP, FREITEXT, PLUGIN
}
