/*
 * Picks a name that does not yet exist in a directory, and walks directory trees recursively to
 * total their byte size or count their entries. The list overloads just sum the single-File
 * versions. The counting recursion passes a running total through getTotalFileNum.
 */
package com.hh.frame.common.util;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FileHelperUtil {

    // Appends "_n" to the name (before the extension for files) until it does not exist in baseDir
    public static String genFileName(String fileName, boolean isDir, File baseDir) {
        File desFile = new File(baseDir, fileName);
        int count = 1;
        // Directories and names without an extension get the suffix at the end; other names get it
        // between base name and extension. With report.txt and report_1.txt present, it tries
        // report_1.txt, then report_2.txt, and returns report_2.txt. Each attempt is rebuilt from
        // the original name, so suffixes never stack.
        if (isDir || FilenameUtils.indexOfExtension(fileName) == -1) {
            while (desFile.exists()) {
                desFile = new File(baseDir, fileName + "_" + count);
                count++;
            }
        } else while (desFile.exists()) {
            desFile = new File(baseDir, FilenameUtils.getBaseName(fileName) + "_" + count + "" + '.' + FilenameUtils.getExtension(fileName));
            count++;
        }
        // Only the bare name is returned, not the path under baseDir.
        return desFile.getName();
    }

    /**
     * 获取目录下的文件数量
     * 
     * @param dirs
     */
    public static int getFileCountInDir(List<File> dirs) {
        // Directories count toward the total along with files, as getTotalFileNum counts every
        // node it visits.
        int count = 0;
        for (File f : dirs) {
            count += getFileCountInDir(f);
        }
        return count;
    }

    /**
     * 获取目录下的文件大小，目录，字节
     * 
     * @param dirs
     */
    public static long getFileSize(List<File> dirs) {
        long size = 0;
        for (File f : dirs) {
            size += getFileSize(f);
        }
        return size;
    }

    /**
     * 获取目录下的文件大小，目录，字节
     * 
     * @param f
     */
    public static long getFileSize(File f) {// 取得文件大小（字节）

        // Only file lengths add to the total; directories add nothing themselves. A null listing,
        // which File.listFiles returns when the directory cannot be read, counts as 0.
        if (f.isDirectory()) {
            long size = 0;
            File flist[] = f.listFiles();
            if (flist == null) {
                return size;
            }
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFileSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
            return size;
        }
        // For a non-directory this is File.length, which is 0 for a path that does not exist.
        return f.length();
    }

    /**
     * 获取目录下的文件数量
     * 
     * @param dir
     */
    public static int getFileCountInDir(File dir) {
        if (dir.isDirectory()) {
            return getTotalFileNum(dir, 0);
        } else {
            // A non-directory counts as 1 without any check that it exists.
            return 1;
        }
    }

    private static int getTotalFileNum(File file, int num) {
        // Each node visited, file or directory, adds one, and the running total is passed down and
        // returned. For a dir holding a.txt and sub/b.txt: dir gives 1, a.txt 2, sub 3, b.txt 4,
        // so the root is counted too.
        int total = num + 1;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    total = getTotalFileNum(f, total);
                }
            }
        }
        return total;
    }

    /**
     * Prints the byte size of a fixed local directory, computed with getFileSize.
     */
    public static void main(String[] args) {
        long size = getFileSize(new File("C:\\Users\\user1\\Documents\\WeChat Files\\wxid_example\\FileStorage\\File\\2021-12"));
        System.out.println(size);
    }
}
