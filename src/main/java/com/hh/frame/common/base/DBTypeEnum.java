package com.hh.frame.common.base;

/**
 * The database types known to the library. DriverUtil keys its maps by name().
 */
public enum DBTypeEnum {
    db2, hhdb, hsql, mysql, oracle, pgsql, sqlserver, hive, mariadb, oscar, dm, kingbase, sybase, informix,
    oceanbase, cirrodata, maxcompute, mongodb
}
