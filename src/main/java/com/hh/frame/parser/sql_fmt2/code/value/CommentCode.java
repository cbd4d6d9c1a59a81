package com.hh.frame.parser.sql_fmt2.code.value;

import com.hh.frame.parser.sql_fmt2.base.AbsSqlCode;

/**
 * A line comment (without its line break) or a block comment, exactly as written.
 */
public class CommentCode extends AbsSqlCode {

    public CommentCode(String value) {
        super(value);
    }
}
