package com.hh.frame.parser.sql_fmt2.base;

/**
 * One piece of SQL text, kept exactly as written.
 */
public abstract class AbsSqlCode {

    protected final String value;

    protected AbsSqlCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
