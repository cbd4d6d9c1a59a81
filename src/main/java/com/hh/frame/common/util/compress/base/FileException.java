/*
 * Describes a file-level compress failure that names the file involved. Its constructor picks a
 * language key by code and formats it with the file's absolute path into the message, so
 * getMessage reads as code, colon and that text. The file and the optional archive entry are kept
 * for the copying constructor of CompressException, which carries them into the wrapped error.
 */
package com.hh.frame.common.util.compress.base;

import java.io.File;

import org.apache.commons.compress.archivers.ArchiveEntry;

public class FileException extends CompressException {

    private static final long serialVersionUID = -3446537204983922074L;

    // 文件占用异常
    public static int FILE_IN_USING_ERROR = 1001;
    /**
     * Codes here run from 1001 to 1010, apart from CompressException's 1101 to 1103, so getCode
     * alone tells a file problem from a task problem.
     */
    public static int FILE_NOT_EXIST_ERROR = 1002;
    public static int FILE_IS_CORRUPTED_ERROR = 1003;
    public static int ZIPFILE_IN_USING_ERROR = 1004;
    public static int FILE_ALREADY_EXIST_ERROR = 1006;
    public static int DECOMPRESS_DIR_NOT_EXIST_ERROR = 1007;
    public static int DECOMPRESS_DIR_NOT_FOLDER_ERROR = 1008;
    public static int DECOMPRESS_DIR_NOT_EMPTY_ERROR = 1009;
    public static int FILE_REJECT_ACCESS_ERROR = 1010;

    /**
     * The file must be non-null for every code with a branch below, since its path is read; codes
     * without a branch keep the empty message passed to super.
     */
    public FileException(int code, File file, ArchiveEntry errorEntry) {
        super(code, "");
        this.code = code;
        this.errorFile = file;
        this.errorEntry = errorEntry;

        // Keys are looked up through CompressException's getLang, so they live in that class's
        // language domain; the in-use and zip-in-use codes share the fileInUse text.
        if (code == FILE_IN_USING_ERROR) {
            this.error = String.format(this.getLang("fileInUse"), file.getAbsolutePath());
        } else if (code == FILE_REJECT_ACCESS_ERROR) {
            this.error = String.format(this.getLang("fileRejectAccess"), file.getAbsolutePath());
        } else if (code == FILE_NOT_EXIST_ERROR) {
            this.error = String.format(this.getLang("fileNotExist"), file.getAbsolutePath());
        } else if (code == FILE_IS_CORRUPTED_ERROR) {
            this.error = String.format(this.getLang("fileNotValid"), file.getAbsolutePath());
        } else if (code == ZIPFILE_IN_USING_ERROR) {
            this.error = String.format(this.getLang("fileInUse"), file.getAbsolutePath());
        } else if (code == FILE_ALREADY_EXIST_ERROR) {
            this.error = String.format(this.getLang("fileAlreadyExist"), file.getAbsolutePath());
        } else if (code == DECOMPRESS_DIR_NOT_EXIST_ERROR) {
            this.error = String.format(this.getLang("deComDirNotExist"), file.getAbsolutePath());
        } else if (code == DECOMPRESS_DIR_NOT_FOLDER_ERROR) {
            this.error = String.format(this.getLang("deComDirNotDir"), file.getAbsolutePath());
        } else if (code == DECOMPRESS_DIR_NOT_EMPTY_ERROR) {
            this.error = String.format(this.getLang("deComDirNotEmpty"), file.getAbsolutePath());
        } else if (code == FILE_REJECT_ACCESS_ERROR) {
            this.error = String.format(this.getLang("fileRejectAccess"), file.getAbsolutePath());
        }
    }
}
