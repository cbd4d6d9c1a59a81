package com.hh.frame.common.base;

/**
 * Connection settings: the driver class name and the JDBC URL.
 */
public class JdbcBean {

    private String clazz;

    private String dbUrl;

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }
}
