package at.letto.beurteilung.dto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

/**
 * One part of an art's part list, e.g. " !Praxis (2)* ": the name without the markers "!" and "*"
 * and the weight in brackets (default 1).
 */
@Getter
public class SubBeurteilung {
    private static final Pattern FAKTOR = Pattern.compile("^(.*?)\\s*\\(\\s*([0-9]+([.,][0-9]+)?)\\s*\\)$");

    private final String name;
    private final double faktor;

    public SubBeurteilung(String part) {
        String s = part.replace("!", "").replace("*", "").trim();
        Matcher m = FAKTOR.matcher(s);
        if (m.matches()) {
            name = m.group(1).trim();
            faktor = Double.parseDouble(m.group(2).replace(',', '.'));
        } else {
            name = s;
            faktor = 1.0;
        }
    }
}
