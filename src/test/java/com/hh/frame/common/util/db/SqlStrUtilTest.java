/*
 * Checks SqlStrUtil on several jobs: splitting scripts at lines holding a lone slash, reading
 * objects framed by dashed name headers, quoting identifiers and literals per database, trimming
 * trailing semicolons and comments, spotting PL/SQL blocks and collecting bind variables. Quoting
 * follows each database's case folding and keyword lists, so expectations differ per type for the
 * same name.
 */
package com.hh.frame.common.util.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.common.base.DBTypeEnum;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlStrUtilTest {

    @TempDir
    Path dir;

    @Test
    void scriptSplitting() throws Exception {
        // A line holding only /, even when indented, ends a statement. The one-argument form keeps
        // trailing semicolons, while the true flag strips both ; and ;;.
        File f = Files.writeString(dir.resolve("s.sql"), "select 1 from dual;\n/\nbegin\n  null;\nend;\n /\nselect 2;;\n").toFile();
        assertEquals(Arrays.asList("select 1 from dual;", "begin\n  null;\nend;", "select 2;;"), SqlStrUtil.file2SqlList(f));
        assertEquals(Arrays.asList("select 1 from dual", "begin\n  null;\nend", "select 2"), SqlStrUtil.file2SqlList(f, true));
        // Blank lines between blocks make no empty statement, and a missing file gives an empty
        // list rather than an exception.
        assertEquals(Arrays.asList("a", "b"), SqlStrUtil.sqlStr2List("a\n/\n\nb\n/\n"));
        assertTrue(SqlStrUtil.file2SqlList(dir.resolve("none.sql").toFile()).isEmpty());
    }

    @Test
    void namedObjects() throws Exception {
        // Each object starts with a header of dashes around its name and ends with a lone /.
        File f = Files.writeString(dir.resolve("o.sql"), "----------EMP----------\ncreate table emp(id int);\n/\n"
                + "----------dept----------\ncreate table dept(id int);\n/\n"
                + "----------SKIP----------\ncreate table skip(id int);\n/\n"
                + "----------OTHER----------\ncreate table other(id int);\n/\n").toFile();
        // Only names in the wanted list are kept, and those in the skip list are dropped, both
        // matched ignoring case; keys keep the header's spelling, and true drops the trailing
        // semicolon.
        List<Map<String, String>> res = SqlStrUtil.file2SqlListMap(f, Arrays.asList("emp", "DEPT", "skip"), Arrays.asList("Skip"), true);
        assertEquals(Arrays.asList(Map.of("EMP", "create table emp(id int)"), Map.of("dept", "create table dept(id int)")), res);
        // Null lists keep all four objects, and false keeps the semicolon.
        assertEquals(4, SqlStrUtil.file2SqlListMap(f, null, null, false).size());
        assertEquals("create table emp(id int);", SqlStrUtil.file2SqlListMap(f, null, null, false).get(0).get("EMP"));

        // A header with no name fails, with the header line as the message.
        File bad = Files.writeString(dir.resolve("bad.sql"), "----------\nselect 1;\n").toFile();
        Exception e = assertThrows(Exception.class, () -> SqlStrUtil.file2SqlListMap(bad, null, null, false));
        assertEquals("----------", e.getMessage());
    }

    @Test
    void identifierQuoting() {
        // A name is quoted only when needed: a reserved word, a space, or case the database would
        // fold.
        assertEquals("emp", SqlStrUtil.toProperDbObjName("emp", DBTypeEnum.mysql));
        assertEquals("`Select`", SqlStrUtil.toProperDbObjName("Select", DBTypeEnum.mysql));
        assertEquals("`my col`", SqlStrUtil.toProperDbObjName("my col", DBTypeEnum.mysql));
        // Oracle upper-cases plain names and quotes reserved words in upper case; a name with a
        // space or quote keeps its case and has the inner quote doubled.
        assertEquals("EMP_NO", SqlStrUtil.toProperDbObjName("emp_no", DBTypeEnum.oracle));
        assertEquals("\"TABLE\"", SqlStrUtil.toProperDbObjName("table", DBTypeEnum.oracle));
        assertEquals("\"my \"\"col\"", SqlStrUtil.toProperDbObjName("my \"col", DBTypeEnum.oracle));
        // PostgreSQL quotes a mixed-case name as written, while a reserved word is lowered first,
        // then quoted.
        assertEquals("\"Emp\"", SqlStrUtil.toProperDbObjName("Emp", DBTypeEnum.pgsql));
        assertEquals("\"user\"", SqlStrUtil.toProperDbObjName("USER", DBTypeEnum.pgsql));
        // SQL Server leaves a plain name alone and quotes a reserved one without changing its
        // case.
        assertEquals("emp", SqlStrUtil.toProperDbObjName("emp", DBTypeEnum.sqlserver));
        assertEquals("\"Key\"", SqlStrUtil.toProperDbObjName("Key", DBTypeEnum.sqlserver));
        // shared lists: dm takes Oracle's, hhdb PostgreSQL's; db2 has its own; hive has none
        assertEquals("\"ROWNUM\"", SqlStrUtil.toProperDbObjName("rownum", DBTypeEnum.dm));
        assertEquals("\"offset\"", SqlStrUtil.toProperDbObjName("Offset", DBTypeEnum.hhdb));
        assertEquals("\"YEARS\"", SqlStrUtil.toProperDbObjName("years", DBTypeEnum.db2));
        // So SELECT is not quoted for hive, only lowered.
        assertEquals("select", SqlStrUtil.toProperDbObjName("SELECT", DBTypeEnum.hive));

        // isQuoted trims first and accepts double quotes or backticks; a blank string is not
        // quoted.
        assertTrue(SqlStrUtil.isQuoted(" \"a\" "));
        assertTrue(SqlStrUtil.isQuoted("`a`"));
        assertFalse(SqlStrUtil.isQuoted("a"));
        assertFalse(SqlStrUtil.isQuoted(" "));
        assertEquals("a", SqlStrUtil.removeQuote(" `a` "));
        assertEquals("a", SqlStrUtil.removeQuote("a"));
        // removeQuote4Ora works per dotted part: a quoted part keeps its case and quotes, and a
        // bare part is upper-cased.
        assertEquals("\"Emp\".COL", SqlStrUtil.removeQuote4Ora(" \"Emp\".col "));

        // dealDoubleQuote trims, doubles the database's identifier quote inside and wraps the
        // result; cirrodata gets no wrapping, and a blank value becomes an empty quoted name.
        assertEquals("\"a\"\"b\"", SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, " a\"b "));
        assertEquals("`a``b`", SqlStrUtil.dealDoubleQuote(DBTypeEnum.mysql, "a`b"));
        assertEquals("x", SqlStrUtil.dealDoubleQuote(DBTypeEnum.cirrodata, "x"));
        assertEquals("\"\"", SqlStrUtil.dealDoubleQuote(DBTypeEnum.pgsql, " "));
        assertEquals("'O''Brien'", SqlStrUtil.dealSingleQuote(DBTypeEnum.pgsql, "O'Brien"));
        assertEquals("'a''b'", SqlStrUtil.dealSingleQuote(DBTypeEnum.hive, "a'b"));
        assertEquals("'a''b'", SqlStrUtil.dealSingleQuote(DBTypeEnum.cirrodata, "a'b"));

        // MySQL escapes the quote and the backslash with a backslash, Oracle only doubles the
        // quote; both trim, and a blank value gives an empty string.
        assertEquals("a\\'b\\\\c", SqlStrUtil.toWhereStr(DBTypeEnum.mysql, " a'b\\c "));
        assertEquals("a''b\\c", SqlStrUtil.toWhereStr(DBTypeEnum.oracle, "a'b\\c"));
        assertEquals("", SqlStrUtil.toWhereStr(DBTypeEnum.oracle, "  "));
    }

    @Test
    void trimming() {
        // The semicolon and a comment after it are dropped, and so is a closing / line, but a
        // PL/SQL block keeps its final semicolon.
        assertEquals("select 1 from dual", SqlStrUtil.trim(DBTypeEnum.oracle, "select 1 from dual; -- note\n"));
        assertEquals("begin\n null;\nend;", SqlStrUtil.trim(DBTypeEnum.oracle, "begin\n null;\nend;\n/\n"));
        // Trailing pieces are removed repeatedly: semicolon, block comment, line comment and a
        // further semicolon.
        assertEquals("select 1", SqlStrUtil.trim(DBTypeEnum.mysql, "select 1; /* done; */ -- x\n;"));
        // Dashes inside single or double quotes are not comments, so nothing is cut there.
        assertEquals("select 'it''s -- x', \"--\" from t", SqlStrUtil.trim(DBTypeEnum.mysql, "select 'it''s -- x', \"--\" from t;"));
        // A comment followed by more SQL stays; only trailing ones go.
        assertEquals("select 1 -- c\nfrom t", SqlStrUtil.trim(DBTypeEnum.mysql, "select 1 -- c\nfrom t"));
        // Any number of leading comments and the white space between them go; a text holding only
        // comments becomes empty.
        assertEquals("select 1", SqlStrUtil.trimSqlCmtAtBegin("  -- a\n/* b\n */ /* c */select 1"));
        assertEquals("", SqlStrUtil.trimSqlCmtAtBegin("-- only"));
    }

    @Test
    void plsqlBlocksKeepTheirSemicolon() {
        // oraNeedFix looks past leading comments and matches whole words, ignoring case and the
        // spacing between them: DECLARE, BEGIN, CREATE OR REPLACE PROCEDURE and CREATE TRIGGER
        // count as blocks, while beginning, a table and a view do not.
        assertTrue(SqlStrUtil.oraNeedFix("/* c */ DECLARE x number; begin null; end"));
        assertTrue(SqlStrUtil.oraNeedFix("BEGIN null; END"));
        assertTrue(SqlStrUtil.oraNeedFix("create  or\n replace PROCEDURE p is begin null; end"));
        assertTrue(SqlStrUtil.oraNeedFix("CREATE trigger t"));
        assertFalse(SqlStrUtil.oraNeedFix("beginning"));
        assertFalse(SqlStrUtil.oraNeedFix("create table t(a int)"));
        assertFalse(SqlStrUtil.oraNeedFix("create or replace view v"));
        // Oracle trim therefore strips the semicolon of a plain statement but keeps it on a block.
        assertEquals("create table t(a int)", SqlStrUtil.trim(DBTypeEnum.oracle, "create table t(a int);"));
        assertEquals("begin null; end;", SqlStrUtil.trim(DBTypeEnum.oracle, "begin null; end;"));
    }

    @Test
    void variables() {
        // Names come back in order of appearance without the marker; a name ends at a comma, a
        // space or the end of the text, and digits and underscores stay in it.
        assertEquals(Arrays.asList("a", "b"), SqlStrUtil.getVars(":a, :b", ':'));
        assertEquals(Arrays.asList("x1", "y_2"), SqlStrUtil.getVars("select :x1 from t where y=:y_2", ':'));
    }
}
