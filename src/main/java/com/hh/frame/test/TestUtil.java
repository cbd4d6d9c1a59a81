package com.hh.frame.test;

import java.util.regex.Pattern;

/**
 * Token tests on the start of a text.
 */
public class TestUtil {

    /**
     * True when the text's first word is one of the tokens, ignoring case.
     */
    public static boolean startWithAnyTokenIgnoreCase(String text, String... tokens) {
        for (String token : tokens) {
            if (startWithTokenIgnoreAll(text, token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the text's leading words are the tokens in this order, ignoring case and the white
     * space and line breaks before and between them.
     */
    public static boolean startWithTokenIgnoreAll(String text, String... tokens) {
        if (text == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder("\\s*");
        for (int i = 0; i < tokens.length; i++) {
            regex.append(i > 0 ? "\\s+" : "").append(Pattern.quote(tokens[i]));
        }
        regex.append("\\b");
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(text).lookingAt();
    }
}
