/*
 * Maps database type names to JDBC driver class names and sample connection URLs, and works out a
 * DBTypeEnum from a driver class, a URL, a JdbcBean or a live Connection. The static initializer
 * fills two maps once, both keyed by DBTypeEnum.name(), and the lookup methods read them. The
 * detection methods do not use the maps: they test string prefixes and the driver constants
 * directly. Adding a database therefore means touching the constants, both maps and the matching
 * detection method. Every lookup returns null when nothing matches, and the oceanbase helpers
 * choose between oracle and mysql.
 */
package com.hh.frame.common.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static, so the two maps are shared by the whole process and are filled when the
 * class loads.
 */
public class DriverUtil {

    /**
     * The driver constants are used twice: as values in driverMap and in the equality checks of
     * getDbTypeByDriverClass, so editing one changes both behaviours.
     */
    public static final String ORA_DRIVER = "oracle.jdbc.driver.OracleDriver";

    public static final String HHDB_DRIVER = "org.hhdbsql.Driver";

    public static final String HSQL_DRIVER = "org.hsqldb.jdbcDriver";

    public static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";

    public static final String PG_DRIVER = "org.postgresql.Driver";

    public static final String SQLSERVER_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    public static final String DB2_DRIVER = "com.hh.frame.common.driver.db2.HDb2Driver";
    
    public static final String HIVE_DRIVER = "org.apache.hive.jdbc.HiveDriver";
    
    public static final String MARIADB_DRIVER = "org.mariadb.jdbc.Driver";

    public static final String OSCAR_DRIVER = "com.oscar.Driver";

    public static final String DM_DRIVER = "dm.jdbc.driver.DmDriver";

    public static final String KINGBASE_DRIVER = "com.kingbase8.Driver";

    public static final String SYBASE_DRIVER = "com.sybase.jdbc3.jdbc.SybDriver";

    public static final String INFORMIX_DRIVER = "com.informix.jdbc.IfxDriver";

    public static final String OCEANBASE_DRIVER = "com.alipay.oceanbase.jdbc.Driver";
    
    public static final String CIRRODATA_DRIVER = "com.bonc.xcloud.sp.jdbc.XCloudSPDriver";

    public static final String MAXCOMPUTE_DRIVER = "com.aliyun.odps.jdbc.OdpsDriver";
    
    /**
     * The URL templates are the values of urlMap returned by getDriverUrl and getUrl, and each
     * one's prefix is what getDbTypeByUrl matches.
     */
    private static final String ORA_URL = "jdbc:oracle:thin:@localhost:1521/orcl";

    private static final String HHDB_URL = "jdbc:hhdbsql://localhost:1432/hhdb";

    private static final String HSQL_URL = "jdbc:hsqldb:hsql://localhost:9001/testDbName";

    private static final String MYSQL_URL = "jdbc:mysql://localhost:3306/mysql?zeroDateTimeBehavior=CONVERT_TO_NULL&rewriteBatchedStatements=true&useCursorFetch=true&serverTimezone=Asia/Shanghai&useSSL=false";

    private static final String PG_URL = "jdbc:postgresql://localhost:5432/postgres";

    private static final String SQLSERVER_URL = "jdbc:sqlserver://localhost:1433;DatabaseName=dbname";

    private static final String DB2_URL = "jdbc:db2://localhost:50000/SAMPLE:s_charset=utf-8;c_charset=utf-8;";

    /**
     * mongodb has a URL but no driver constant, so it appears only in urlMap.
     */
    private static final String MONGODB_URL = "mongodb://localhost:27017/dbname";

    private static final String HIVE_URL = "jdbc:hive2://localhost:10000/default";

    private static final String MARIADB_URL = "jdbc:mariadb://localhost:3306/test";

    private static final String OSCAR_URL = "jdbc:oscar://localhost:2003/osrdb";

    private static final String DM_URL = "jdbc:dm://localhost:5236/dm";

    private static final String KINGBASE_URL = "jdbc:kingbase8://localhost:54321/TEST";

    private static final String SYBASE_URL = "jdbc:sybase:Tds:localhost:5000/SXABC";

    private static final String INFORMIX_URL = "jdbc:informix-sqli://localhost:port/sysadmin:informixserver=xxx;DELIMIDENT=Y;NEWCODESET=GB18030-2000,8859-1,819;DB_LOCALE=en_US.8859-1";
    
    private static final String OCEANBASE_URL = "jdbc:oceanbase://localhost:2881/mysql";

    private static final String CIRRODATA_URL = "jdbc:xcloud:@localhost:5555/dbname";

    private static final String MAXCOMPUTE_URL = "jdbc:odps:http://service.cn-hangzhou.maxcompute.aliyun.com/api?project=default_project";

    /**
     * Keys are exact, case-sensitive enum constant names, so String lookups must use "pgsql"
     * rather than, say, "postgresql".
     */
    private static final Map<String, String> driverMap = new HashMap<>();

    /**
     * This map holds every key of driverMap plus mongodb, so getDriverUrl(mongodb) returns a URL
     * while getDriverClass(mongodb) returns null.
     */
    private static final Map<String, String> urlMap = new HashMap<>();

    static {
        // The maps are written only here, during class initialization; afterwards they change only
        // if a caller mutates the map handed out by getDbDriverMap or getDbUrlMap.
        driverMap.put(DBTypeEnum.db2.name(), DB2_DRIVER);
        driverMap.put(DBTypeEnum.hhdb.name(), HHDB_DRIVER);
        driverMap.put(DBTypeEnum.hsql.name(), HSQL_DRIVER);
        driverMap.put(DBTypeEnum.mysql.name(), MYSQL_DRIVER);
        driverMap.put(DBTypeEnum.oracle.name(), ORA_DRIVER);
        driverMap.put(DBTypeEnum.pgsql.name(), PG_DRIVER);
        driverMap.put(DBTypeEnum.sqlserver.name(), SQLSERVER_DRIVER);
        driverMap.put(DBTypeEnum.hive.name(), HIVE_DRIVER);
        driverMap.put(DBTypeEnum.mariadb.name(), MARIADB_DRIVER);
        driverMap.put(DBTypeEnum.oscar.name(), OSCAR_DRIVER);
        driverMap.put(DBTypeEnum.dm.name(), DM_DRIVER);
        driverMap.put(DBTypeEnum.kingbase.name(), KINGBASE_DRIVER);
        driverMap.put(DBTypeEnum.sybase.name(), SYBASE_DRIVER);
        driverMap.put(DBTypeEnum.informix.name(), INFORMIX_DRIVER);
        driverMap.put(DBTypeEnum.oceanbase.name(), OCEANBASE_DRIVER);
        driverMap.put(DBTypeEnum.cirrodata.name(), CIRRODATA_DRIVER);
        driverMap.put(DBTypeEnum.maxcompute.name(), MAXCOMPUTE_DRIVER);

        urlMap.put(DBTypeEnum.db2.name(), DB2_URL);
        urlMap.put(DBTypeEnum.hhdb.name(), HHDB_URL);
        urlMap.put(DBTypeEnum.hsql.name(), HSQL_URL);
        urlMap.put(DBTypeEnum.mysql.name(), MYSQL_URL);
        urlMap.put(DBTypeEnum.oracle.name(), ORA_URL);
        urlMap.put(DBTypeEnum.pgsql.name(), PG_URL);
        urlMap.put(DBTypeEnum.sqlserver.name(), SQLSERVER_URL);

        urlMap.put(DBTypeEnum.hive.name(), HIVE_URL);
        urlMap.put(DBTypeEnum.mariadb.name(), MARIADB_URL);
        urlMap.put(DBTypeEnum.oscar.name(), OSCAR_URL);
        urlMap.put(DBTypeEnum.dm.name(), DM_URL);
        urlMap.put(DBTypeEnum.kingbase.name(), KINGBASE_URL);
        urlMap.put(DBTypeEnum.mongodb.name(), MONGODB_URL);

        urlMap.put(DBTypeEnum.sybase.name(), SYBASE_URL);
        urlMap.put(DBTypeEnum.informix.name(), INFORMIX_URL);
        urlMap.put(DBTypeEnum.oceanbase.name(), OCEANBASE_URL);
        urlMap.put(DBTypeEnum.cirrodata.name(), CIRRODATA_URL);
        urlMap.put(DBTypeEnum.maxcompute.name(), MAXCOMPUTE_URL);

    }

    /**
     * Returns the live map, not a copy, so a put or remove through it changes what getDriverClass
     * returns for every caller.
     */
    public static Map<String, String> getDbDriverMap() {
        return driverMap;
    }
    
    /**
     * An unknown key, a wrongly cased key or null gives null.
     */
    public static String getDriverClass(String dbType) {
        return driverMap.get(dbType);
    }
    
    /**
     * dbType must be non-null; calling name() on null throws NullPointerException.
     */
    public static String getDriverClass(DBTypeEnum dbType) {
        return driverMap.get(dbType.name());
        
    }

    /**
     * Returns the sample URL template for the type, or null when the type has no entry.
     */
    public static String getDriverUrl(DBTypeEnum dbType) {
        return urlMap.get(dbType.name());
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect getDriverUrl and getUrl.
     */
    public static Map<String, String> getDbUrlMap() {
        return urlMap;
    }

    /**
     * Follows the same key rules as getDriverClass(String): exact enum name, with null for
     * anything else.
     */
    public static String getUrl(String dbType) {
        return urlMap.get(dbType);
    }

    public static DBTypeEnum getDbTypeByUrl(String url) {
        if (url == null) {
            return null;
        }
        if (url.toLowerCase().startsWith("jdbc:oracle:")) {
            return DBTypeEnum.oracle;
        }
        if (url.toLowerCase().startsWith("jdbc:hhdbsql:")) {
            return DBTypeEnum.hhdb;
        }
        if (url.toLowerCase().startsWith("jdbc:mysql:")) {
            return DBTypeEnum.mysql;
        }
        if (url.toLowerCase().startsWith("jdbc:sqlserver:")) {
            return DBTypeEnum.sqlserver;
        }
        if (url.toLowerCase().startsWith("jdbc:postgresql:")) {
            return DBTypeEnum.pgsql;
        }
        if (url.toLowerCase().startsWith("jdbc:db2:")) {
            return DBTypeEnum.db2;
        }
        if (url.toLowerCase().startsWith("jdbc:hsqldb:")) {
            return DBTypeEnum.hsql;
        }
        if (url.toLowerCase().startsWith("mongodb:")) {
            return DBTypeEnum.mongodb;
        }

        if (url.toLowerCase().startsWith("jdbc:hive2:")) {
            return DBTypeEnum.hive;
        }

        if (url.toLowerCase().startsWith("jdbc:mariadb:")) {
            return DBTypeEnum.mariadb;
        }
        if (url.toLowerCase().startsWith("jdbc:oscar:")) {
            return DBTypeEnum.oscar;
        }

        if (url.toLowerCase().startsWith("jdbc:dm:")) {
            return DBTypeEnum.dm;
        }

        if (url.toLowerCase().startsWith("jdbc:kingbase8:")) {
            return DBTypeEnum.kingbase;
        }

        if (url.toLowerCase().startsWith("jdbc:informix-sqli:")) {
            return DBTypeEnum.informix;
        }

        if (url.toLowerCase().startsWith("jdbc:oceanbase")) {
            return DBTypeEnum.oceanbase;
        }

        if (url.toLowerCase().startsWith("jdbc:xcloud")) {
            return DBTypeEnum.cirrodata;
        }

        if (url.toLowerCase().startsWith("jdbc:odps") || url.toLowerCase().startsWith("http")) {
            return DBTypeEnum.maxcompute;
        }
        return null;

    }

    /**
     * Uses exact, case-sensitive equality against the driver constants; a null or unknown name
     * yields null, because equals(null) is false.
     */
    public static DBTypeEnum getDbTypeByDriverClass(String drvName) {
        if (ORA_DRIVER.equals(drvName)) {
            return DBTypeEnum.oracle;
        }
        if (HHDB_DRIVER.equals(drvName)) {
            return DBTypeEnum.hhdb;
        }
        if (MYSQL_DRIVER.equals(drvName)) {
            return DBTypeEnum.mysql;
        }
        if (SQLSERVER_DRIVER.equals(drvName)) {
            return DBTypeEnum.sqlserver;
        }
        if (PG_DRIVER.equals(drvName)) {
            return DBTypeEnum.pgsql;
        }
        if (DB2_DRIVER.equals(drvName)) {
            return DBTypeEnum.db2;
        }
        if (HSQL_DRIVER.equals(drvName)) {
            return DBTypeEnum.hsql;
        }

        if (HIVE_DRIVER.equals(drvName)) {
            return DBTypeEnum.hive;
        }

        if (MARIADB_DRIVER.equals(drvName)) {
            return DBTypeEnum.mariadb;
        }

        if (OSCAR_DRIVER.equals(drvName)) {
            return DBTypeEnum.oscar;
        }

        if (DM_DRIVER.equals(drvName)) {
            return DBTypeEnum.dm;
        }

        if (KINGBASE_DRIVER.equals(drvName)) {
            return DBTypeEnum.kingbase;
        }

        if (INFORMIX_DRIVER.equals(drvName)) {
            return DBTypeEnum.informix;
        }

        if (OCEANBASE_DRIVER.equals(drvName)) {
            return DBTypeEnum.oceanbase;
        }

        if (CIRRODATA_DRIVER.equals(drvName)) {
            return DBTypeEnum.cirrodata;
        }

        if (MAXCOMPUTE_DRIVER.equals(drvName)) {
            return DBTypeEnum.maxcompute;
        }

        return null;

    }

    /**
     * Turns an unrecognised type into Optional.empty(); jdbcBean itself must still be non-null.
     */
    public static Optional<DBTypeEnum> getDbTypeOp(JdbcBean jdbcBean) {
        return Optional.ofNullable(getDbType(jdbcBean));
    }

    public static DBTypeEnum getDbType(JdbcBean jdbcBean) {
        if (jdbcBean.getClazz() != null) {
            return getDbTypeByDriverClass(jdbcBean.getClazz());
        } else if (jdbcBean.getDbUrl() != null) {
            return getDbTypeByUrl(jdbcBean.getDbUrl());
        } else {
            return null;
        }
    }

    /**
     * Relies on the URL the driver reports through its metadata; if that URL is null or
     * unrecognised, the result is null.
     */
    public static DBTypeEnum getDbType(Connection conn) throws SQLException {
        String url = conn.getMetaData().getURL();
        return getDbTypeByUrl(url);
    }

    //jdbc:oceanbase:oracle://localhost:2881/mysql
    public static DBTypeEnum getOceanBaseMode(Connection conn) throws SQLException {
       // Any product name other than a case-insensitive "oracle", including null, gives mysql.
       String productName = conn.getMetaData().getDatabaseProductName();
       if(StringUtils.equalsIgnoreCase(productName,"oracle")) {
           return DBTypeEnum.oracle;
       }else{
           return DBTypeEnum.mysql;
       }
    }
    //jdbc:oceanbase:oracle://localhost:2881/mysql
    public static DBTypeEnum getOceanBaseMode(String url) {
        // The text can appear anywhere in the URL, not only at its start; a null url fails the
        // test and so gives mysql.
        if(StringUtils.containsIgnoreCase(url,"jdbc:oceanbase:oracle")) {
            return DBTypeEnum.oracle;
        }else{
            return DBTypeEnum.mysql;
        }
    }
}
