/*
 * Packs files and directory trees into a tar archive, gzip-compressed when asked, on a background
 * thread while callers poll status, progress and info. start opens the output chain, counts
 * entries, then tar walks each source through pack and packFile, which write entry headers and
 * copy file bytes. When an entry fails, error_file records it as a resume point and the open
 * streams are kept. continueRun can then walk the sources again, skipping entries until that file
 * and appending to the same archive. cancel sets a flag checked between entries and closes the
 * streams.
 */
package com.hh.frame.common.util.compress;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.FileHelperUtil;
import com.hh.frame.common.util.compress.base.AbsCompressTool;
import com.hh.frame.common.util.compress.base.CompressException;
import com.hh.frame.common.util.compress.base.FileException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class TarTool extends AbsCompressTool {

      private  List<File> sourceFiles;
      private  File tzFile;
      private  boolean doZip;
      private  TarArchiveOutputStream tos = null;
      private  BufferedOutputStream bos = null;
      private  GZIPOutputStream gos = null;
      /**
       * current counts entries written in this pass and total counts entries found by
       * getTotalFileNum over all sources; entry-mode progress is current*100/total.
       */
      private int current, total;
      private long fileTotalSize;
      // Bytes of file content copied so far, measured against fileTotalSize.
      private long bytesCopied;
       private int progress;
       private String info;
       /**
        * Runs ahead of total while counting, so the fileCount message shows a live figure.
        */
       private int tempTotal;
       /**
        * Written by cancel on the caller's thread and read by checkJobs on the worker thread.
        */
       private volatile boolean isRecStop;
       /**
        * Entry where the last pass failed; while set, packFile skips entries until it reaches this
        * one again.
        */
       private File error_file;
       /**
        * Target stream, either supplied by the caller or opened from tzFile when the run begins.
        */
       private OutputStream fos;

    /**
     * 生成tar文件
     * @param sourceFiles 源文件
     * @param tzFile      目标文件
     */
    public TarTool(File tzFile, File... sourceFiles) {
        this.sourceFiles=Arrays.asList(sourceFiles);
        this.status = JobStatus.PREPARE;
        this.tzFile = tzFile;
        // The suffix check ignores case, so backup.tar.GZ gets gzip, while x.tgz does not.
        if (tzFile.getName().toLowerCase().endsWith(".gz")) {
            doZip = true;
        } else {
            doZip = false;
        }
    }
    /**
     * 重载（输出流）
     * @param fos
     * @param doZip
     * @param sourceFiles
     */
    public TarTool(OutputStream fos, boolean doZip, File... sourceFiles) {
        this.sourceFiles = Arrays.asList(sourceFiles);
        this.doZip = doZip;
        this.fos = fos;
        this.status = JobStatus.PREPARE;
    }

    @Override
    public void start() {
        try {
            if (this.status == JobStatus.RUNNING) return;
            // A fresh start forgets the last run's error point, error, cancel and count.
            this.error_file = null;
            this.error = null;
            this.isRecStop = false;
            this.total = 0;
            this.tempTotal = 0;
            this.info = this.getLang("taskStart");
            Thread th = new Thread() {
                @Override
                public void run() {
                    try {
                        // Only the file constructor sets tzFile; otherwise the caller's stream is
                        // used.
                        if (tzFile != null) fos = new FileOutputStream(tzFile);
                        // 做tar
                        if (!doZip) {
                            tos = new TarArchiveOutputStream(fos);
                        } else {
                            // With gzip the chain is tar, then gzip, then buffer, then fos.
                            bos = new BufferedOutputStream(fos);
                            gos = new GZIPOutputStream(bos);
                            tos = new TarArchiveOutputStream(gos);
                        }
                        // Names longer than 100 characters are stored with the GNU long-name
                        // extension instead of failing.
                        tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
                        for (File arcFile : sourceFiles) {
                            info = String.format(getLang("fileCount"), total);
                            // Each source adds itself plus every file and directory below it.
                            total += getTotalFileNum(arcFile, 0);
                            tempTotal = total;
                        }
                        // Fewer than 10 counted entries switches progress to bytes copied;
                        // otherwise fileTotalSize stays 0 and progress counts entries.
                        if (total < 10) {
                            fileTotalSize = FileHelperUtil.getFileSize(sourceFiles);
                        }
                        current = 0;
                        bytesCopied = 0;
                        tar(tos);
                        // start to close tar-archive
                        close();
                    } catch (Exception e) {
                        // Streams are closed on failure only when no error_file is recorded; else
                        // continueRun keeps writing into the same archive through tos.
                        error = new CompressException(e);
                        if (error_file == null) close();
                    } finally {
                        quit();
                    }
                }
            };
            // Status is set before the thread starts, so an immediate second start returns at
            // once.
            this.status = JobStatus.RUNNING;
            th.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void continueRun() {
        if(this.status== JobStatus.RUNNING) return;
        // Resumes only after a recorded failed entry; tos is still open then because the failed
        // pass skipped close.
        if(error_file==null) return;
        info=this.getLang("taskContinue");
        Thread th=new Thread(){
            public void run() {
                try {
                    // The walk starts over, so progress is counted anew.
                    current = 0;
                    tar(tos);
                    // start to close tar-archive
                    close();
                }catch (Exception e){
                    error=new CompressException(e);
                    if (error_file == null) close();
                }finally {
                    quit();
                }
            }
        };
        this.status= JobStatus.RUNNING;
        th.start();
    }

    @Override
    public void cancel() {
        // The flag is seen only at checkJobs, so the worker stops at its next entry or file copy.
        isRecStop=true;
        close();
    }

    @Override
    public String getInfo() {
        return  info;
    }

    @Override
    public int getProgress() {
       if(fileTotalSize==0)  return progress;
       // For example, 512000 bytes copied out of 1024000 gives 50.
       return (int)(bytesCopied*100/fileTotalSize);
    }

    private void quit(){
        this.status= JobStatus.DONE;
    }

    //开始打包
    private void tar(TarArchiveOutputStream tos)throws Exception{
        for (File sourceFile : sourceFiles) {
            // baseDir is the source's parent, so entry names begin with the source's own name.
            String baseDir = sourceFile.getParentFile() == null ? "" : sourceFile
                    .getParentFile().getAbsolutePath();
            if(sourceFile.isDirectory()){
                pack(tos, sourceFile, baseDir);
            }else{
            this.packFile(tos, sourceFile, baseDir);
            updateProgress(sourceFile.getAbsolutePath());
        }
    }
  }
    /**
     * fos is closed directly only when it was opened from tzFile.
     */
    private void close(){
        IOUtils.closeQuietly(tos);
        IOUtils.closeQuietly(bos);
        IOUtils.closeQuietly(gos);
        if(tzFile!=null) IOUtils.closeQuietly(fos);
    }
    //获取文件总数
    private int getTotalFileNum(File srcFile, int sum) throws Exception {
        // Counts this node before its children; a directory holding two files returns sum plus 3.
        sum ++;
        tempTotal ++;
        if (srcFile.isDirectory()) {
            File[] fileList = srcFile.listFiles();
            if(fileList==null){
                // An unlistable directory aborts the run before any entry is written.
                throw new FileException(FileException.FILE_REJECT_ACCESS_ERROR,srcFile,null);
            }
            if(fileList!=null&&fileList.length>0){
                for (File f : fileList) {
                    sum=getTotalFileNum(f,sum);
                    info= String.format(getLang("fileCount"),tempTotal);
                    // Lets cancel interrupt a long count.
                    checkJobs();
                }
            }
        }
        return sum;
    }
    //遍历文件夹内文件
    private int pack(TarArchiveOutputStream tos, File file,String baseDir) throws Exception {
        int count = current + 1;
        this.packFile(tos, file, baseDir);
        // A directory's header is written before its children are listed.
        updateProgress(file.getAbsolutePath());
        if(file.isDirectory()){
            File[] fileList = file.listFiles();
			if(fileList==null){
				// An unlistable directory becomes the resume point and ends this pass.
				if(error_file!=null&&error_file.getAbsolutePath().equals(file.getAbsolutePath())) error_file=null;
                error_file=file;
                throw new FileException(FileException.FILE_REJECT_ACCESS_ERROR,file,null);
			}
            if (fileList != null && fileList.length > 0) {
                for (File f : fileList) {
                    checkJobs();
                    count = pack(tos, f,baseDir);
                }
            }
        }
        return count;
    }
    //打包文件
    private void packFile(TarArchiveOutputStream tos, File file,String baseDir)throws IOException, CompressException{
        info=file.getAbsolutePath();
		// Reaching the recorded entry clears error_file, so it and later entries are written;
		// entries before it were written by the earlier pass and are skipped.
		if(error_file!=null&&error_file.getAbsolutePath().equals(file.getAbsolutePath())) error_file=null;
		if(error_file!=null) return;
		// With an error pending other than a failed header add, the header counts as already
		// written: the error is cleared and only the file content follows.
		if(error!=null&&error.getCode()!=CompressException.ENTRY_ADD_ERROR){
			error=null;
		}else{
				TarArchiveEntry tarArchiveEntry = new TarArchiveEntry(file);
		     	baseDir = baseDir+File.separator;
		     	// For example, source /data/logs and file /data/logs/a.txt give the name
		     	// logs/a.txt.
		     	tarArchiveEntry.setName(StringUtils.removeStart(file.getAbsolutePath(), baseDir));
                try{
		            tos.putArchiveEntry(tarArchiveEntry);
		      	    if(file.isDirectory()){
		     		    // Directories carry no content, so their entry closes at once; files close
		     		    // after the copy.
		     		    tos.closeArchiveEntry();
		     	    }
		      	}catch(Exception e){
                    error_file=file;
		      		throw new CompressException(CompressException.ENTRY_ADD_ERROR,e.getMessage());
		      	}
                // The header is in now, so a failed add left from the last run is over.
                error=null;
		}
	   if(!file.isDirectory()){
           // If renaming the file onto itself fails, the file becomes the resume point and
           // FILE_IN_USING_ERROR is thrown after its header is already in the archive.
           if(!file.renameTo(file)){
               error_file=file;
               throw new FileException(FileException.FILE_IN_USING_ERROR,file,null);
           }
           try(FileInputStream fis = new FileInputStream(file)){
               copyStream(fis,tos);
               tos.flush();
               tos.closeArchiveEntry();
           }
       }
    }
    //更新进度
    private void updateProgress(String file){
        // Only entry mode advances here; for example, 25 of 40 entries gives 62. Byte mode is
        // computed in getProgress.
        if(fileTotalSize==0){
            current++;
            progress=current*100/total;
        }
        info=file;
    }
    //检测任务终止
    private void checkJobs() throws CompressException {
        if(this.isRecStop)
            throw new CompressException(CompressException. TASK_CANCEL_ERROR,getLang("taskCancel"));
    }
    private void copyStream(InputStream bis,OutputStream out) throws CompressException, IOException {
        // Cancel is checked once per file, not per buffer.
        checkJobs();
        byte[] buffer=new byte[4096];
        int len=0;
        while ((len=bis.read(buffer))!=-1){
               out.write(buffer,0,len);
               bytesCopied+=len;
        }
    }
}
