package com.hh.frame.common.util;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ListUtil {

    /**
     * Whether the list holds the string, compared ignoring case when ignoreCase is true.
     */
    public static boolean isContains(String str, List<String> list, boolean ignoreCase) {
        for (String s : list) {
            if (ignoreCase ? StringUtils.equalsIgnoreCase(s, str) : StringUtils.equals(s, str)) {
                return true;
            }
        }
        return false;
    }
}
