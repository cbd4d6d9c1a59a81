/*
 * Extracts a .zip, .7z, .tar or gzip-compressed tar archive into an existing folder on a
 * background thread, exposing progress, the current path and any error for a caller to poll. start
 * launches the worker, which first counts the archive's entries into total and then walks them
 * again, writing each one and calling updateProgress. When a file already exists, the worker sets
 * isWaiting and error, then blocks in waitReply until the caller answers through reply. cancel
 * only raises a flag that the worker checks between files, so cancelling ends the run with a
 * stored cancel error.
 */
package com.hh.frame.common.util.compress;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.FileHelperUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.common.util.compress.base.AbsTool;
import com.hh.frame.common.util.compress.base.CompressException;
import com.hh.frame.common.util.compress.base.FileException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;

/**
 * 解压缩工具
 */
public class UnCompressTool extends AbsTool {

	/**
	 * Percentage from 0 to 100, recomputed by updateProgress as current * 100 / total.
	 */
	private int progress;// 进度
	private String info;
	private Thread t;
	private File compressedFile;// 要解压缩的文件
	private File destDir;// 解压缩文件要存放的目录
	private int current;// 当前已处理的文件数
	/**
	 * Filled by the counting pass before any extraction starts; updateProgress divides by it.
	 */
	private int total;// 文件总数
	/**
	 * Set by cancel from another thread and read by the worker in checkJobs, hence volatile.
	 */
	private volatile boolean isRecStop;
	/**
	 * True while the worker waits for a conflict answer; reply accepts an answer only while this
	 * is set.
	 */
	private volatile boolean isWaiting = false;

	public enum ClientReply {
		replace, all_replace, skip, all_skip, autoRename, stop
	}

	/**
	 * Capacity 1: holds at most one reply. The all_replace, all_skip and autoRename answers are
	 * put back by waitReply, so while one stays queued, it is applied to later existing files
	 * without asking.
	 */
	private final LinkedBlockingQueue<ClientReply> queue = new LinkedBlockingQueue<ClientReply>(1);

	/**
	 * 创建解压缩工具
	 * 
	 * @param compressedFile 要解压缩的文件
	 * @param destDir        解压缩多个文件存放目录
	 */
	public UnCompressTool(File compressedFile, File destDir) {
		this.compressedFile = compressedFile;
		this.destDir = destDir;
	}

	@Override
	public String getInfo() {
		return info;
	}

	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	public void start() {
		// A second call on the same instance does nothing, because the thread is created at most
		// once.
		if (t != null) {
			return;
		}
		if (status == JobStatus.RUNNING) {
			return;
		}
		info = getLang("taskStart");
		initThread();
		// RUNNING is set before the thread starts and is only changed to DONE by quit in the
		// worker's finally block.
		status = JobStatus.RUNNING;
		t.start();
	}

	@Override
	public void cancel() {
		// The worker sees this only at its next checkJobs or loop check, so a file being copied is
		// finished first.
		isRecStop = true;
	}

	public boolean isWaitingReply() {
		return isWaiting;
	}

	public void reply(ClientReply reply) {
		if (isWaiting) {
			isWaiting = false;
			// Answers sent when no question is pending are dropped.
			queue.add(reply);
		}
	}

	/**
	 * 初始化线程
	 */
	private void initThread() {
		t = new Thread() {

			@Override
			public void run() {
				try {
					// The target folder is checked before the archive, so a missing folder is
					// reported even if the archive is also missing.
					if (!destDir.exists()) {
						throw new FileException(FileException.DECOMPRESS_DIR_NOT_EXIST_ERROR, destDir, null);
					}
					if (!destDir.isDirectory()) {
						throw new FileException(FileException.DECOMPRESS_DIR_NOT_FOLDER_ERROR, destDir, null);
					}
					if (!compressedFile.exists()) {
						throw new FileException(FileException.FILE_NOT_EXIST_ERROR, compressedFile, null);
					}
					// The extension is matched case-insensitively, and any name ending in .gz is
					// read as a gzip-compressed tar.
					if (compressedFile.getName().toLowerCase().endsWith(".zip")) {// 提取zip
						InputStream inputStream = new FileInputStream(compressedFile);
						// The zip is read once here only to count entries; unZip opens the file
						// again to extract.
						total = getUnzipFileNum(inputStream);
						unZip();
					} else if (compressedFile.getName().toLowerCase().endsWith(".7z")) {// 提取7z
						total = getUn7zFileNum();
						un7z();
					} else if (compressedFile.getName().toLowerCase().endsWith(".gz")) {// 提取gz
						unTar(compressedFile, destDir, true);
					} else if (compressedFile.getName().toLowerCase().endsWith(".tar")) {// 提取.tar文件
						unTar(compressedFile, destDir, false);
					} else {
						throw new CompressException(CompressException.UNKOWN_COMPRESS_FORMAT_ERROR, String.format(getLang("unkownCompressFormat"), compressedFile.getAbsoluteFile()));
					}
				} catch (Exception e) {
					// Every failure, a cancel included, ends up in error instead of leaving the
					// thread.
					e.printStackTrace();
					error = new CompressException(e);
				} finally {
					quit();
				}
			}
		};
	}

	/**
	 * 获取.zip要解压的文件数量
	 * 
	 * @param inputStream
	 * @return 文件数量
	 * @throws IOException
	 */
	private int getUnzipFileNum(InputStream inputStream) throws IOException {
		int result = 0;
		try (BufferedInputStream b = new BufferedInputStream(inputStream);) {
			try (ZipArchiveInputStream zin = new ZipArchiveInputStream(b);) {
				ArchiveEntry nextEntry = null;
				while ((nextEntry = zin.getNextEntry()) != null) {
					// Only entries the library can decode are counted, the same test unZip applies
					// before calling updateProgress, so current never exceeds total.
					if (zin.canReadEntryData(nextEntry)) {
						result++;
					}
				}
			}
		}
		return result;
	}

	/**
	 * 获取7z要解压的文件数量
	 * 
	 * @return 文件数量
	 */
	private int getUn7zFileNum() throws Exception {
		int num = 0;
		try (SevenZFile sevenZFile = new SevenZFile(compressedFile)) {
			SevenZArchiveEntry entry = sevenZFile.getNextEntry();
			while (entry != null) {
				if (!entry.isDirectory()) {
					num++;
				}
				entry = sevenZFile.getNextEntry();
			}
		}
		// An archive holding only folders gives 0, which is raised to 1 so updateProgress never
		// divides by zero.
		if (num == 0) {
			num++;
		}
		return num;
	}

	/**
	 * 解压缩7z文件
	 */
	private void un7z() throws Exception {
		// Closed on every way out, a stop reply and a failed copy included.
		try (SevenZFile sevenZFile = new SevenZFile(compressedFile)) {
			SevenZArchiveEntry entry = sevenZFile.getNextEntry();
			String filePath;
			while (entry != null) {
				// Cancel is checked once per entry here, and checkJobs also runs inside copyStream
				// and waitReply.
				if (isRecStop) {
					throw new CompressException(CompressException.TASK_CANCEL_ERROR, getLang("taskCancel"));
				}
				filePath = destDir.getAbsolutePath() + File.separator + entry.getName();
				File f = new File(filePath);
				// Throws before any folder or file is made for this entry.
				checkEntryPath(destDir, f);
				if (entry.isDirectory()) {
					f.mkdirs();
				} else {
					if (!f.getParentFile().exists()) {
						f.getParentFile().mkdirs();
					}
					// Only file entries count toward progress, matching getUn7zFileNum, which
					// skips folders.
					updateProgress(filePath);
					if (!f.exists()) {
						try (FileOutputStream out = new FileOutputStream(filePath)) {
							try (InputStream in = sevenZFile.getInputStream(entry)) {
								copyStream(in, out);
							}
						}
					} else {
						// When the queue already holds a kept reply, waitReply applies it without
						// asking.
						if (queue.isEmpty()) {
							// error is set only when no kept reply is queued, so the caller is
							// asked just once for an all_* or autoRename choice.
							isWaiting = true;
							error = new FileException(FileException.FILE_ALREADY_EXIST_ERROR, f, entry);
						}
						try (InputStream in = sevenZFile.getInputStream(entry)) {
							// A stop answer returns out of the loop; the try block still closes
							// the archive, and the thread ends through quit.
							if (waitReply(in, f)) {
								return;
							} else {
								// The question is cleared before the next entry so a stale error
								// is not shown.
								error = null;
								isWaiting = false;
							}
						}
					}
				}
				entry = sevenZFile.getNextEntry();
			}
		}
	}

	/**
	 * 解压缩zip包
	 */
	private void unZip() throws Exception {
		try (InputStream inputStream = new FileInputStream(compressedFile);) {
			try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);) {
				// Entry names are decoded with the platform file-name encoding from
				// getDefaultCharset.
				try (ZipArchiveInputStream in = new ZipArchiveInputStream(bufferedInputStream, getDefaultCharset());) {
					ArchiveEntry entry = null;
					while (Objects.nonNull(entry = in.getNextEntry())) {
						checkJobs();
						if (in.canReadEntryData(entry)) {
							// Paths.get joins the folder and entry name, so an entry name such as
							// a/b.txt lands in destDir/a/b.txt.
							File file = Paths.get(destDir.getAbsolutePath(), entry.getName()).toFile();
							checkEntryPath(destDir, file);
							// Folder entries count toward progress here, as they do in
							// getUnzipFileNum.
							updateProgress(file.getAbsolutePath());
							if (entry.isDirectory()) {
								if (!file.exists()) {
									file.mkdirs();
								}
							} else {
								if (!file.exists()) {
									FileUtils.forceMkdirParent(file);
									try (OutputStream out = new FileOutputStream(file);) {
										// copyStream reads from the archive stream only up to the
										// end of the current entry's data.
										copyStream(in, out);
									}
								} else {
									// A kept reply in the queue is applied by waitReply without
									// asking.
									if (queue.isEmpty()) {
										isWaiting = true;
										error = new FileException(FileException.FILE_ALREADY_EXIST_ERROR, file, entry);
									}
									// On skip the entry's data is left unread; getNextEntry moves
									// past it.
									if (waitReply(in, file)) {
										return;
									} else {
										error = null;
										isWaiting = false;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 等待用户反馈信息
	 * 
	 * @param in
	 * @param file
	 * @return 是否中断信息
	 * @throws IOException
	 * @throws CompressException
	 */
	private boolean waitReply(InputStream in, File file) throws IOException, CompressException {
		// Blocks until reply puts an answer in the queue, checking for cancel between sleeps.
		while (queue.isEmpty()) {
			checkJobs();
			SleepUtil.sleep1000();
		}
		// Clears the pending question now that an answer has arrived.
		error = null;
		checkJobs();
		ClientReply answer = queue.poll();
		System.out.println(answer);
		// replace deletes the existing file and writes the entry's data in its place.
		if (answer == ClientReply.replace) {
			FileUtils.forceDelete(file);
			file.createNewFile();
			try (OutputStream out = new FileOutputStream(file)) {
				copyStream(in, out);
			}
		} else if (answer == ClientReply.all_replace) {
			FileUtils.forceDelete(file);
			file.createNewFile();
			try (OutputStream out = new FileOutputStream(file)) {
				copyStream(in, out);
			}
			// Putting the answer back makes the next conflict find the queue non-empty, so the
			// loop above does not wait.
			queue.add(ClientReply.all_replace);
		} else if (answer == ClientReply.skip) {
			// 跳过当前文件
		} else if (answer == ClientReply.all_skip) {
			queue.add(ClientReply.all_skip);
		} else if (answer == ClientReply.autoRename) {
			queue.add(ClientReply.autoRename);
			// The original file is kept and the data goes to a new name chosen by FileHelperUtil
			// in the same folder.
			String fileNewName = FileHelperUtil.genFileName(file.getName(), false, file.getParentFile());
			File newFile = new File(file.getParentFile(), fileNewName);
			try (OutputStream out = new FileOutputStream(newFile)) {
				copyStream(in, out);
			}
		} else if (answer == ClientReply.stop) {
			// true tells the caller to stop extracting, which ends the run without an error.
			return true;
		}
		return false;
	}

	/**
	 * 检查中断
	 * 
	 * @throws CompressException
	 */
	private void checkJobs() throws CompressException {
		// Cancellation travels as an exception up to run, which stores it in error.
		if (isRecStop) {
			throw new CompressException(CompressException.TASK_CANCEL_ERROR, getLang("taskCancel"));
		}
	}

	/**
	 * 结束线程
	 */
	private void quit() {
		status = JobStatus.DONE;
	}

	/**
	 * 不压缩 解压缩 tar,不压缩 解压缩 tar.gz 格式文件
	 * 
	 * @param compressFile 要解压缩的文件
	 * @param tarDir       解压缩文件生成的目录
	 * @param doZip        是否是压缩包 true:解压缩 .tar.gz,false:解压缩 .tar
	 * @throws Exception
	 */
	private void unTar(File compressFile, File tarDir, boolean doZip) throws Exception {
		// 先计算压缩包内有多少文件和文件夹
		TarArchiveInputStream tais = null;
		GZIPInputStream gis = null;
		BufferedInputStream bis = null;
		InputStream compressIS = null;
		try {
			// The first pass only counts entries, including folders, because a tar stream cannot
			// be rewound; the file is opened a second time below to extract.
			compressIS = new FileInputStream(compressFile);
			if (false == doZip) {// 处理tar文件
				tais = new TarArchiveInputStream(compressIS);
			} else {
				// 处理 tar.gz文件
				bis = new BufferedInputStream(compressIS);
				gis = new GZIPInputStream(bis);
				tais = new TarArchiveInputStream(gis);
			}
			while (tais.getNextTarEntry() != null) {
				total++;
			}
		} finally {
			IOUtils.closeQuietly(tais);
			IOUtils.closeQuietly(gis);
			IOUtils.closeQuietly(bis);
			IOUtils.closeQuietly(compressIS);
		}
		try {
			compressIS = new FileInputStream(compressFile);
			if (false == doZip) {// 处理tar文件
				tais = new TarArchiveInputStream(compressIS);
			} else {
				// 处理 tar.gz文件
				bis = new BufferedInputStream(compressIS);
				gis = new GZIPInputStream(bis);
				tais = new TarArchiveInputStream(gis);
			}
			// Any exception still passes through the finally block, which closes all four streams.
			unPack(tais, tarDir);
		} finally {
			IOUtils.closeQuietly(tais);
			IOUtils.closeQuietly(gis);
			IOUtils.closeQuietly(bis);
			IOUtils.closeQuietly(compressIS);
		}
	}

	/**
	 * 解包 解压缩 tar.gz 格式文件
	 * 
	 * @param tais
	 * @param tarDir
	 * @throws Exception
	 */
	private void unPack(TarArchiveInputStream tais, File tarDir) throws Exception {
		TarArchiveEntry tae = null;
		while ((tae = tais.getNextTarEntry()) != null) {
			checkJobs();
			File dirFile = new File(tarDir, tae.getName());
			checkEntryPath(tarDir, dirFile);
			if (tae.isDirectory()) {
				FileUtils.forceMkdir(dirFile);
			} else {
				FileOutputStream fos = null;
				try {
					if (!dirFile.exists()) {
						FileUtils.forceMkdirParent(dirFile);
						// The file is created empty before being opened, so a copy that fails
						// partway leaves a partial file.
						dirFile.createNewFile();
						fos = new FileOutputStream(dirFile);
						copyStream(tais, fos);
					} else {
						if (queue.isEmpty()) {
							isWaiting = true;
							error = new FileException(FileException.FILE_ALREADY_EXIST_ERROR, dirFile, tae);
						}
						// Same conflict protocol as unZip, reading the entry's data straight from
						// the tar stream.
						if (waitReply(tais, dirFile)) {
							return;
						} else {
							error = null;
							isWaiting = false;
						}
					}
				} finally {
					IOUtils.closeQuietly(fos);
				}
			}
			// Every entry, folders and existing files included, advances progress, matching the
			// first-pass count; a stop return skips this.
			updateProgress(dirFile.getAbsolutePath());
		}
	}

	/**
	 * 检查压缩包条目路径是否位于解压目录内
	 * 
	 * @param baseDir 解压目录
	 * @param file    条目对应的文件
	 * @throws IOException
	 */
	private void checkEntryPath(File baseDir, File file) throws IOException {
		// Canonical paths resolve .. parts and links, so an entry such as ../x.txt resolves
		// outside baseDir and is rejected.
		Path base = baseDir.getCanonicalFile().toPath();
		Path target = file.getCanonicalFile().toPath();
		if (!target.startsWith(base)) {
			throw new IOException("Entry is outside of the target dir: " + file.getPath());
		}
	}

	/**
	 * 更新解压缩进度信息
	 * 
	 * @param info 解压缩文件(夹)绝对路径
	 */
	private void updateProgress(String info) {
		current++;
		// Integer arithmetic: with total 8 and current 3, progress is 300 / 8 = 37.
		progress = current * 100 / total;
		this.info = info;
	}

	/**
	 * @return 获取系统默认编码
	 */
	private String getDefaultCharset() {
		// sun.jnu.encoding is the JVM's encoding for file names; when it is absent, the default
		// charset is used.
		String code = (String) System.getProperties().get("sun.jnu.encoding");
		return code == null ? Charset.defaultCharset().toString() : code;
	}

	/**
	 * 复制流
	 * 
	 * @param bis
	 * @param out
	 * @throws CompressException
	 * @throws IOException
	 */
	private void copyStream(InputStream bis, OutputStream out) throws CompressException, IOException {
		// Cancel is checked once per file, not per buffer, so a large entry is copied to the end.
		checkJobs();
		byte[] buffer = new byte[4096];
		int len = 0;
		// Neither stream is closed here; callers own both, which lets the archive stream move on
		// to the next entry.
		while ((len = bis.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

}
