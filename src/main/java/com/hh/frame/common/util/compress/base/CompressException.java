/*
 * Carries a numeric code plus a localized message for compress tasks. Any exception a worker
 * throws is wrapped through the copying constructor, so callers get one type from getException.
 * getMessage joins code and text, and language values load once per class.
 */
package com.hh.frame.common.util.compress.base;

import com.hh.frame.lang.LangMgr2;

import java.io.File;
import java.io.IOException;

import org.apache.commons.compress.archivers.ArchiveEntry;

public class CompressException extends Exception {

    private static final long serialVersionUID = -6737180255967948356L;

    public static int UNDEFINED_ERROR = -1;
    public static int TASK_CANCEL_ERROR = 1101;
    public static int ENTRY_ADD_ERROR = 1102;  // 只针对压缩
    public static int UNKOWN_COMPRESS_FORMAT_ERROR = 1103;

    protected int code;
    protected String error;
    protected File errorFile;                // 错误文件（仅针对文件操作）
    protected ArchiveEntry errorEntry;   // 错误Entry（仅针对添加ZipEntry时）

    public CompressException(int code, String error) {
        this.code = code;
        this.error = error;
    }

    /**
     * Unknown exceptions get UNDEFINED_ERROR and their own message; only a FileException brings
     * its file and entry along.
     */
    public CompressException(Exception e) {
        // FileException 是 CompressException 的子类，需先判断
        if (e instanceof FileException) {
            FileException error = (FileException) e;
            this.code = error.getCode();
            this.error = error.getError();
            this.errorFile = error.getErrorFile();
            this.errorEntry = error.getErrorEntry();
        } else if (e instanceof CompressException) {
            CompressException error = (CompressException) e;
            this.code = error.getCode();
            this.error = error.getError();
        } else {
            this.code = CompressException.UNDEFINED_ERROR;
            this.error = e.getMessage();
        }
    }

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public File getErrorFile() {
        return errorFile;
    }

    public ArchiveEntry getErrorEntry() {
        return errorEntry;
    }

    @Override
    public String getMessage() {
        // Example: a cancelled task yields "1101:" followed by the cancel text.
        return this.code + ":" + this.error;
    }

    private final static String DOMAIN_NAME = CompressException.class.getName();

    static {
        // A failed language load is only printed; the class still initializes, and lookups go to
        // LangMgr2 as they are.
        try {
            LangMgr2.loadMerge(CompressException.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected String getLang(String key) {
        return LangMgr2.getValue(DOMAIN_NAME, key);
    }
}
