/*
 * Packs a list of files and folders into a zip archive on a background thread. It writes either to
 * a destination file it opens itself or to a stream handed in by the caller. start resets state
 * and counts every entry with getTotalFileNum; zip then walks each source, pack recurses into
 * folders, and packFile writes each entry and its bytes through copyStream. Callers poll
 * getStatus, getProgress, getInfo and getException while the thread runs, and cancel sets a
 * volatile flag that is checked between files and between buffer writes. When a failure records
 * errorFile, the streams stay open so continueRun can walk the sources again, skip everything
 * before errorFile and append from there.
 */
package com.hh.frame.common.util.compress;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.FileHelperUtil;
import com.hh.frame.common.util.compress.base.AbsCompressTool;
import com.hh.frame.common.util.compress.base.CompressException;
import com.hh.frame.common.util.compress.base.FileException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ZipTool extends AbsCompressTool {

    /**
     * 待压缩的文件列表
     */
    private List<File> sourceFiles;

    /**
     * 压缩文件
     */
    private File tzFile;

    /**
     * 待压缩的文件数(包含文件夹)
     */
    private int total;
    /**
     * Running count shown in the fileCount message while counting; it climbs inside
     * getTotalFileNum and is reset to total after each source.
     */
    private int tempTotal;

    /**
     * Summed size of all sources, set only when fewer than 10 entries are counted; while it is
     * non-zero, progress is measured in bytes, otherwise in entries.
     */
    private long fileTotalSize;

    /**
     * Uncompressed bytes copied into the archive so far, measured against fileTotalSize.
     */
    private long bytesCopied;

    /**
     * Entries passed through updateProgress in this run; start and continueRun both reset it to 0.
     */
    private int current;

    private int progress;

    private String info;

    /**
     * Set by cancel from another thread; volatile so the worker sees it at its next check.
     */
    private volatile boolean isRecStop;

    // 错误文件
    private File errorFile;


    /**
     * Destination stream: opened from tzFile inside the worker thread, or supplied by the second
     * constructor.
     */
    private OutputStream fos;
    private BufferedOutputStream bos = null;
    /**
     * Kept open across a failed run that recorded errorFile, so continueRun appends to the same
     * archive.
     */
    private ArchiveOutputStream gos = null;


    /**
     * @method:
     * @param: [destFile：文件路径, sourceFiles：待压缩的文件列表]
     * @return:
     * @description:
     */
    public ZipTool(File destFile, File... sourceFiles) {
        this.sourceFiles = Arrays.asList(sourceFiles);
        status = JobStatus.PREPARE;
        tzFile = destFile;
    }

    /**
     * @method:
     * @param: [fos：输出流, sourceFiles：待压缩的文件列表]
     * @return:
     * @description:
     */
    public ZipTool(OutputStream fos, File... sourceFiles) {
        this.sourceFiles = Arrays.asList(sourceFiles);
        // tzFile stays null here, so the worker writes straight into this stream and close does
        // not close it directly.
        this.fos = fos;
        status = JobStatus.PREPARE;
    }

    @Override
    public void start() {
        try {
            // A second call while the worker runs is ignored.
            if (status == JobStatus.RUNNING) {
                return;
            }
            // A fresh start packs every file instead of skipping ahead to an old error point, and
            // forgets the last run's error, cancel and count.
            errorFile = null;
            error = null;
            isRecStop = false;
            total = 0;
            tempTotal = 0;

            info = getLang("taskStart");

            Thread t = new Thread() {
                public void run() {
                    try {
                        if (tzFile != null) {
                            fos = new FileOutputStream(tzFile);
                        }
                        for (File file : sourceFiles) {
                            info = String.format(getLang("fileCount"), total);
                            // Each source adds itself plus all its descendants, so a folder
                            // holding two files adds 3.
                            total += getTotalFileNum(file, 0);
                            tempTotal = total;
                        }
                        // Byte-based progress is used only for small jobs; with 10 or more entries
                        // fileTotalSize is not recomputed here, and progress counts entries while
                        // it is 0.
                        if (total < 10) {
                            fileTotalSize = FileHelperUtil.getFileSize(sourceFiles);
                        }
                        current = 0;
                        bytesCopied = 0;
                        bos = new BufferedOutputStream(fos);
                        // The zip stream wraps the buffer, which wraps fos, and close shuts them
                        // outermost first.
                        gos = new ZipArchiveOutputStream(bos);
                        zip(gos);
                        // Reached only on success. On an exception with a recorded errorFile the
                        // streams stay open, which continueRun relies on.
                        close();
                    } catch (Exception e) {
                        // The cause is wrapped so getException carries its code, for example 1101
                        // after cancel or -1 for a plain IOException.
                        error = new CompressException(e);
                        if (errorFile == null) {
                            close();
                        }
                    } finally {
                        // DONE is set on success, failure and cancel alike, so callers tell them
                        // apart through getException.
                        quit();
                    }
                }
            };
            // Set before the thread starts, so an immediate getStatus or a second start already
            // sees RUNNING.
            status = JobStatus.RUNNING;
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void continueRun() {
        if (status == JobStatus.RUNNING) {
            return;
        }
        // Only a run that stopped with a recorded errorFile, and so kept gos open, can be resumed.
        if (errorFile == null) {
            return;
        }
        info = getLang("taskContinue");

        Thread t = new Thread() {
            public void run() {
                try {
                    // Walks all sources from the start again, counting progress anew. packFile
                    // skips entries until it reaches errorFile.
                    current = 0;
                    zip(gos);
                    close();
                } catch (Exception e) {
                    error = new CompressException(e);
                    if (errorFile == null) {
                        close();
                    }
                } finally {
                    quit();
                }
            }
        };
        status = JobStatus.RUNNING;
        t.start();
    }

    @Override
    public void cancel() {
        // The worker notices the flag in checkJobs, in pack's child loop or in copyStream and then
        // throws TASK_CANCEL_ERROR; closing the streams here also makes a pending write fail.
        isRecStop = true;
        close();
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public int getProgress() {
        // Byte branch example: with 2000 bytes in total and 500 copied, this returns 25.
        if (fileTotalSize == 0) {
            return progress;
        }
        return (int) (bytesCopied * 100 / fileTotalSize);
    }

    private void quit() {
        status = JobStatus.DONE;
    }

    private void updateProgress(String info) {
        if (fileTotalSize == 0) { // 注意更新进度
            this.current++;
            // Entry-based example: with 40 entries counted, the 10th call gives 10 * 100 / 40 =
            // 25.
            progress = current * 100 / total;
        }
        this.info = info;
    }

    /**
     * @method: getTotalFileNum
     * @param: [file：文件, num：数量]
     * @return: int
     * @description: 获取文件总数量(包含文件夹)
     */
    private int getTotalFileNum(File file, int num) throws Exception {
        // Counts this node on top of num, the count reached so far, so the result is num plus this
        // node plus everything under it.
        int total = num + 1;
        tempTotal++;
        info = String.format(getLang("fileCount"), tempTotal);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the folder cannot be read, which stops the job before
            // zipping starts.
            if (files == null) { // 输入流不存在或不是文件夹
                throw new FileException(FileException.FILE_REJECT_ACCESS_ERROR, file, null);
            }
            if (files != null && files.length > 0) {
                for (File f : files) {
                    info = String.format(getLang("fileCount"), tempTotal);
                    total = getTotalFileNum(f, total);
                    // Cancel is honoured between children, so counting a large tree can be
                    // stopped.
                    checkJobs();
                }
            }
        }
        return total;
    }

    /**
     * @method: pack
     * @param: [tos：zip流, file：文件, rootPath：元文件路径]
     * @return: int
     * @description: 打包文件（一直迭代子文件夹内的文件）
     */
    private int pack(ArchiveOutputStream tos, File file, String rootPath) throws Exception {
        int num = current + 1;
        // The folder's own entry is written before its children, so entries come out in
        // depth-first order.
        packFile(tos, file, rootPath);
        updateProgress(file.getAbsolutePath());
        if (file.isDirectory()) {
            // 文件夹
            File[] files = file.listFiles();
            if (files == null) { // 输入流不存在或不是文件夹
                if (errorFile != null && errorFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                    errorFile = null;
                }
                // Recording the unreadable folder keeps the streams open on failure, so
                // continueRun can retry from it.
                errorFile = file;
                throw new FileException(FileException.FILE_REJECT_ACCESS_ERROR, file, null);
            }
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (isRecStop) {
                        throw new CompressException(CompressException.TASK_CANCEL_ERROR, getLang("taskCancel"));
                    }
                    num = pack(tos, f, rootPath);
                }
            }
        }
        return num;
    }

    /**
     * @method: packFile
     * @param: [tos：zip流, file：文件, rootPath：源文件的父路径]
     * @return:
     * @description: 打包单个文件
     */
    private void packFile(ArchiveOutputStream tos, File file, String rootPath) throws IOException, FileException, CompressException {
        // Paths that vanished since counting are skipped silently.
        if (!file.exists()) {
            return;
        }
        info = file.getAbsolutePath();

        //如果最后一个错误文件是当前文件（有前面是文件或文件夹，回滚并不知原因，再次执行到此无异常，则重置错误文件）
        //如果压缩过程总抛出不再回滚的异常，则errorFile不重置为null
        if (errorFile != null && errorFile.getAbsolutePath().equals(file.getAbsolutePath())) {
            errorFile = null;
        }

        //如果有错误文件未处理，并且不是当前文件（继续从该文件开始），则仅仅返回，不再处理
        if (errorFile != null) {
            return;
        }

        // A leftover error other than ENTRY_ADD_ERROR means the last run failed after this file's
        // entry was already put, as with the in-use check below, so the entry is not added again
        // and copying resumes into it; ENTRY_ADD_ERROR means the put itself failed, so it is
        // retried.
        if (error != null && error.getCode() != CompressException.ENTRY_ADD_ERROR) {
            error = null;
        } else {//添加ZipEntry
            // Entry names are relative to the source's parent: for source /data/logs, the file
            // /data/logs/a.txt becomes logs/a.txt, and an empty parent becomes a lone separator,
            // so only the leading separator is stripped.
            rootPath = rootPath + File.separator;
            ZipArchiveEntry entry = new ZipArchiveEntry(file, StringUtils.removeStart(file.getAbsolutePath(), rootPath));

            try {
                tos.putArchiveEntry(entry);
                if (file.isDirectory()) { // 如果是目录的话，并且放到末尾，否则就会在文件夹不关闭的情况下，将下面文件内容写入，导致文件夹全部文件归档时存在于一个文件下
                    tos.closeArchiveEntry();
                }
            } catch (Exception e) { // 添加失败，文件可能被占用或文件夹下已经有对应文件名的文件了
                // errorFile is set before throwing so the worker keeps the archive open for
                // continueRun.
                errorFile = file;
                throw new CompressException(CompressException.ENTRY_ADD_ERROR, e.getMessage());
            }
            // The entry is in, so an ENTRY_ADD_ERROR left from the previous run is over.
            error = null;
        }

        if (file.isDirectory()) {
            return;
        }

        // A failed rename of the file onto its own path is treated as the file being in use; the
        // entry opened above stays open, which the error branch above relies on when resuming.
        if (!file.renameTo(file)) {
            errorFile = file;
            throw new FileException(FileException.FILE_IN_USING_ERROR, file, null);
        }

        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream is = new BufferedInputStream(fis)) {
            copyStream(is, tos);
            // Flushing and closing the entry finishes it before the next putArchiveEntry.
            tos.flush();
            tos.closeArchiveEntry();
        }
    }

    private void checkJobs() throws CompressException {
        if (isRecStop) {
            throw new CompressException(CompressException.TASK_CANCEL_ERROR, getLang("taskCancel"));
        }
    }

    /**
     * @method: zip
     * @param: [tos：ZipArchiveOutputStream]
     * @return:
     * @description: 压缩
     */
    private void zip(ArchiveOutputStream tos) throws Exception {
        for (File sourceFile : sourceFiles) {
            // Using the parent as the root makes each entry name start with the source's own name;
            // a source with no parent gets an empty root.
            String parent = sourceFile.getParentFile() == null ? "" : sourceFile.getParentFile().getAbsolutePath();
            if (sourceFile.isDirectory()) {
                pack(tos, sourceFile, parent);
            } else {
                // A plain source file does not go through pack, so its progress is updated here.
                packFile(tos, sourceFile, parent);
                updateProgress(sourceFile.getAbsolutePath());
            }
        }
    }

    /**
     * @method: copyStream
     * @param: [bis：BufferedInputStream, out：OutputStream]
     * @return:
     * @description: 复制流(可中途取消)
     */
    private void copyStream(InputStream bis, OutputStream out) throws CompressException, IOException {
        // Checking before the first read lets cancel stop the job even on an empty file.
        checkJobs();
        int len = 0;
        // Reads 4 KiB at a time; cancel is checked before every write, and bytesCopied grows by
        // the bytes actually read.
        byte[] buffer = new byte[1024 * 4];
        while ((len = bis.read(buffer)) != -1) {
            checkJobs();
            out.write(buffer, 0, len);
            bytesCopied += len;
        }
    }

    /**
     * @method:
     * @param: []
     * @return:
     * @description: 关闭流
     */
    private void close() {
        // The archive stream is closed first so it finishes before the layers beneath it close;
        // fos is closed directly only when it was opened from tzFile.
        IOUtils.closeQuietly(gos);
        IOUtils.closeQuietly(bos);
        if (tzFile != null) {
            IOUtils.closeQuietly(fos);
        }
    }

}
