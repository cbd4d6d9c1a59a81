package com.hh.frame.dbobj2.kword;

import com.hh.frame.common.base.DBTypeEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * Keyword lists per database type. Each list ships beside this class as a text resource named
 * "list_kind.txt" (for example "oracle_reserve.txt"), one lower-case word a line, and is loaded
 * once.
 */
public class KeyWordUtil {

    private static final Map<String, Set<String>> cache = new ConcurrentHashMap<>();

    /**
     * The words in lower case. dm, oscar, kingbase and cirrodata share Oracle's list, hhdb shares
     * PostgreSQL's; a type with no list gives an empty set.
     */
    public static Set<String> getKWords(KWorkType type, DBTypeEnum dbType) {
        String list;
        switch (dbType) {
        case mysql:
        case sqlserver:
        case db2:
        case oracle:
        case pgsql:
            list = dbType.name();
            break;
        case cirrodata:
        case dm:
        case oscar:
        case kingbase:
            list = DBTypeEnum.oracle.name();
            break;
        case hhdb:
            list = DBTypeEnum.pgsql.name();
            break;
        default:
            return Collections.emptySet();
        }
        return cache.computeIfAbsent(list + "_" + type.name().toLowerCase() + ".txt", KeyWordUtil::load);
    }

    private static Set<String> load(String resource) {
        try (InputStream in = KeyWordUtil.class.getResourceAsStream(resource)) {
            return Collections.unmodifiableSet(new HashSet<>(IOUtils.readLines(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
