package at.letto.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers for regular expressions. */
public class RegExp {

    /** All successive matches of the expression in the text, in order. */
    public static List<MatchResult> findMatches(String regex, String text) {
        List<MatchResult> ret = new ArrayList<>();
        if (text == null) return ret;
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) ret.add(m.toMatchResult());
        return ret;
    }
}
