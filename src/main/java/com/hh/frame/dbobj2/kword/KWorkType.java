package com.hh.frame.dbobj2.kword;

/**
 * The kinds of keyword lists; RESERVE is the reserved words, which must be quoted as names.
 */
public enum KWorkType {
    RESERVE
}
