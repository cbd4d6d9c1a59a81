/*
 * Checks DriverUtil's lookups between database types, driver class names and URLs in both
 * directions. It also checks how a JdbcBean's driver class and URL decide its type, the OceanBase
 * mode read from a URL, and type detection on a live in-memory HSQLDB connection. The round-trip
 * loop ties each forward lookup to its reverse one, so any type given a URL or driver class must
 * also be found again from it, with sybase as the one exception.
 */
package com.hh.frame.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class DriverUtilTest {

    @Test
    void driverAndUrlLookups() {
        assertEquals("oracle.jdbc.driver.OracleDriver", DriverUtil.getDriverClass("oracle"));
        // Names match DBTypeEnum.name(), which is lower case, so the upper-case spelling finds no
        // driver.
        assertNull(DriverUtil.getDriverClass("ORACLE"));
        assertEquals(DriverUtil.PG_DRIVER, DriverUtil.getDriverClass(DBTypeEnum.pgsql));
        assertEquals("jdbc:postgresql://localhost:5432/postgres", DriverUtil.getDriverUrl(DBTypeEnum.pgsql));
        assertEquals(DriverUtil.getDriverUrl(DBTypeEnum.dm), DriverUtil.getUrl("dm"));
        assertEquals("mongodb://localhost:27017/dbname", DriverUtil.getUrl("mongodb"));
        // mongodb has a URL but no driver class, so the driver lookup gives null.
        assertNull(DriverUtil.getDriverClass(DBTypeEnum.mongodb));
    }

    @Test
    void typeByUrl() {
        // The scheme and the type in the URL are matched ignoring case here.
        assertEquals(DBTypeEnum.oracle, DriverUtil.getDbTypeByUrl("JDBC:Oracle:thin:@h:1521/x"));
        assertEquals(DBTypeEnum.sqlserver, DriverUtil.getDbTypeByUrl(DriverUtil.getUrl("sqlserver")));
        // An https URL is taken as maxcompute.
        assertEquals(DBTypeEnum.maxcompute, DriverUtil.getDbTypeByUrl("https://service.example/api"));
        // An unrecognised scheme and a null URL both give null rather than throwing.
        assertNull(DriverUtil.getDbTypeByUrl("jdbc:unknown://h"));
        assertNull(DriverUtil.getDbTypeByUrl(null));
        // sybase has a driver and a URL but neither reverse lookup knows it
        assertNull(DriverUtil.getDbTypeByUrl(DriverUtil.getUrl("sybase")));
        // For every other type, a URL or driver class that exists must map back to the same type;
        // the type name is the failure message.
        for (DBTypeEnum type : DBTypeEnum.values()) {
            if (type == DBTypeEnum.sybase) {
                continue;
            }
            if (DriverUtil.getUrl(type.name()) != null) {
                assertEquals(type, DriverUtil.getDbTypeByUrl(DriverUtil.getUrl(type.name())), type.name());
            }
            if (DriverUtil.getDriverClass(type) != null) {
                assertEquals(type, DriverUtil.getDbTypeByDriverClass(DriverUtil.getDriverClass(type)), type.name());
            }
        }
        // A driver class name is matched exactly, so a name not in the driver map gives null even
        // though it contains mysql.
        assertNull(DriverUtil.getDbTypeByDriverClass("com.mysql.jdbc.driver"));
    }

    @Test
    void typeOfJdbcBean() {
        JdbcBean bean = new JdbcBean();
        // A bean with neither URL nor class gives an empty Optional, not an exception.
        assertEquals(Optional.empty(), DriverUtil.getDbTypeOp(bean));
        bean.setDbUrl("jdbc:mysql://h/db");
        assertEquals(DBTypeEnum.mysql, DriverUtil.getDbType(bean));
        // Once a known driver class is set, it decides the type over the mysql URL.
        bean.setClazz(DriverUtil.ORA_DRIVER);
        assertEquals(Optional.of(DBTypeEnum.oracle), DriverUtil.getDbTypeOp(bean));
        // an unknown driver class decides alone: the URL is not consulted
        bean.setClazz("x.Unknown");
        assertNull(DriverUtil.getDbType(bean));
    }

    @Test
    void oceanBaseModeOfUrl() {
        // The oceanbase:oracle prefix is recognised ignoring case; any other URL, and null, falls
        // back to mysql mode.
        assertEquals(DBTypeEnum.oracle, DriverUtil.getOceanBaseMode("jdbc:OceanBase:Oracle://h:2881/db"));
        assertEquals(DBTypeEnum.mysql, DriverUtil.getOceanBaseMode("jdbc:oceanbase://h:2881/db"));
        assertEquals(DBTypeEnum.mysql, DriverUtil.getOceanBaseMode((String) null));
    }

    @Test
    void typeOfLiveConnection() throws Exception {
        // An in-memory HSQLDB database needs no server; getDbType(Connection) must report hsql,
        // and a connection that is not OceanBase still gives mysql mode.
        try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:driverutil", "SA", "")) {
            assertEquals(DBTypeEnum.hsql, DriverUtil.getDbType(conn));
            assertEquals(DBTypeEnum.mysql, DriverUtil.getOceanBaseMode(conn));
            assertTrue(DriverUtil.getDbDriverMap().containsKey(DBTypeEnum.hsql.name()));
        }
    }
}
