package com.hh.frame.parser.sql_fmt2.gen;

import com.hh.frame.parser.sql_fmt2.base.AbsSqlCode;
import com.hh.frame.parser.sql_fmt2.code.value.CommentCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits SQL text into its pieces: comments, quoted text ('...', "...", `...`, with the quote
 * doubled inside) and the runs between them. White space only separates pieces.
 */
public class SqlFmtParser {

    private static final String QUOTES = "'\"`";

    private final String sql;

    public SqlFmtParser(String sql) {
        this.sql = sql;
    }

    /**
     * The pieces in order. Comments become CommentCode; an unclosed comment or quote runs to the
     * end of the text.
     */
    public List<AbsSqlCode> toCodeList() {
        List<AbsSqlCode> codes = new ArrayList<>();
        int len = sql.length();
        int i = 0;
        while (i < len) {
            char c = sql.charAt(i);
            int end = i + 1;
            if (Character.isWhitespace(c)) {
                i = end;
                continue;
            }
            if (sql.startsWith("--", i)) {
                while (end < len && sql.charAt(end) != '\n' && sql.charAt(end) != '\r') {
                    end++;
                }
                codes.add(new CommentCode(sql.substring(i, end)));
            } else if (sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? len : end + 2;
                codes.add(new CommentCode(sql.substring(i, end)));
            } else {
                if (QUOTES.indexOf(c) >= 0) {
                    while (end < len && (sql.charAt(end) != c || sql.startsWith("" + c + c, end))) {
                        end += sql.charAt(end) == c ? 2 : 1;
                    }
                    end = Math.min(end + 1, len);
                } else {
                    while (end < len && !Character.isWhitespace(sql.charAt(end)) && QUOTES.indexOf(sql.charAt(end)) < 0
                            && !sql.startsWith("--", end) && !sql.startsWith("/*", end)) {
                        end++;
                    }
                }
                codes.add(new AbsSqlCode(sql.substring(i, end)) {
                });
            }
            i = end;
        }
        return codes;
    }
}
