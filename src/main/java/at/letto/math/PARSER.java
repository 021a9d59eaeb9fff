package at.letto.math;

/** Who calculates the Maxima field: the internal parser or the Maxima program. */
public enum PARSER { INTERN, MAXIMA }
