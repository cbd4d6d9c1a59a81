/*
 * Runs ZipTool, TarTool and UnCompressTool end to end on a small tree. Each tool works in the
 * background after start(), so the helpers poll getStatus() until DONE and then read
 * getException() for the outcome. Archives are read back with Commons Compress streams and
 * extracted folders with Files.walk; both are flattened into the same sorted map of relative name
 * to content or a folder marker, so one expected map checks every format. A clash during
 * extraction appears as a FileException while isWaitingReply() is true, and the test answers it
 * through reply().
 */
package com.hh.frame.common.util.compress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.compress.UnCompressTool.ClientReply;
import com.hh.frame.common.util.compress.base.AbsTool;
import com.hh.frame.common.util.compress.base.CompressException;
import com.hh.frame.common.util.compress.base.FileException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CompressToolsTest {

    /**
     * Stands in the maps for a folder entry, since a folder has no content to compare.
     */
    private static final String DIR = "<dir>";

    @TempDir
    Path tmp;

    private File srcDir;

    private File single;

    private Map<String, String> expected;

    @BeforeEach
    void makeSources() throws Exception {
        // Builds in/src/a.txt, in/src/sub/b.txt and in/c.txt; srcDir is in/src, so every archive
        // must name entries relative to in, keeping the src/ prefix.
        Path src = Files.createDirectories(tmp.resolve("in/src/sub"));
        Files.writeString(src.resolveSibling("a.txt"), "alpha");
        Files.writeString(src.resolve("b.txt"), "beta");
        srcDir = src.getParent().toFile();
        single = Files.writeString(tmp.resolve("in/c.txt"), "gamma").toFile();
        // Holds both folders and all three files, so a missing directory entry fails the
        // comparison too.
        expected = Map.of("src", DIR, "src/a.txt", "alpha", "src/sub", DIR, "src/sub/b.txt", "beta", "c.txt", "gamma");
    }

    @Test
    void zipToolZipsFoldersAndFiles() throws Exception {
        File zip = tmp.resolve("out.zip").toFile();
        run(new ZipTool(zip, srcDir, single));
        // The same map is expected whether the zip goes to a file or to a stream.
        assertEquals(expected, read(new ZipArchiveInputStream(Files.newInputStream(zip.toPath()))));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        run(new ZipTool(out, srcDir, single));
        assertEquals(expected, read(new ZipArchiveInputStream(new ByteArrayInputStream(out.toByteArray()))));
    }

    @Test
    void tarToolWritesTarAndTarGz() throws Exception {
        File tar = tmp.resolve("out.tar").toFile();
        run(new TarTool(tar, srcDir, single));
        assertEquals(expected, read(new TarArchiveInputStream(Files.newInputStream(tar.toPath()))));

        // The upper-case .TAR.GZ name must still select gzip, which is why the file is read back
        // through GZIPInputStream.
        File tgz = tmp.resolve("out.TAR.GZ").toFile();
        run(new TarTool(tgz, srcDir, single));
        assertEquals(expected, read(new TarArchiveInputStream(new GZIPInputStream(Files.newInputStream(tgz.toPath())))));
    }

    @Test
    void startAgainAfterCancelWritesTheWholeArchive() throws Exception {
        File zip = tmp.resolve("again.zip").toFile();
        File tar = tmp.resolve("again.tar").toFile();
        // Each tool is cancelled right after start and run again once it reaches DONE; the archive
        // read afterwards must still hold exactly the expected entries.
        for (AbsTool tool : List.of(new ZipTool(zip, srcDir, single), new TarTool(tar, srcDir, single))) {
            tool.start();
            tool.cancel();
            waitFor(() -> tool.getStatus() == JobStatus.DONE);
            run(tool);
        }
        assertEquals(expected, read(new ZipArchiveInputStream(Files.newInputStream(zip.toPath()))));
        assertEquals(expected, read(new TarArchiveInputStream(Files.newInputStream(tar.toPath()))));
    }

    @Test
    void tarToolResumesAfterAFailedHeader() throws Exception {
        File tar = tmp.resolve("out.tar").toFile();
        File a = new File(srcDir, "a.txt");
        long modified = a.lastModified();
        // past the largest time a tar header holds, so adding the entry fails
        assertTrue(a.setLastModified(10_000_000_000_000L));
        TarTool tool = new TarTool(tar, srcDir, single);
        tool.start();
        // The failing header ends the job at DONE with ENTRY_ADD_ERROR; once the time is restored,
        // continueRun() must finish the archive so that it holds every expected entry.
        assertError(CompressException.ENTRY_ADD_ERROR, "1102:", tool);
        assertTrue(a.setLastModified(modified));
        tool.continueRun();
        waitFor(() -> tool.getStatus() == JobStatus.DONE);
        assertNull(tool.getException());
        assertEquals(expected, read(new TarArchiveInputStream(Files.newInputStream(tar.toPath()))));
    }

    @ParameterizedTest
    @ValueSource(strings = { "zip", "tar", "tar.gz", "7z" })
    void unCompressToolExtractsEveryFormat(String ext) throws Exception {
        // The destination folder is created first, since a missing one is an error.
        File dest = Files.createDirectory(tmp.resolve("dest")).toFile();
        UnCompressTool tool = new UnCompressTool(archive(ext, srcDir, single), dest);
        run(tool);
        assertEquals(expected, tree(dest));
        // Progress must reach exactly 100 once all entries are out.
        assertEquals(100, tool.getProgress());
    }

    @Test
    void eachReplyToAClashDoesWhatItSays() throws Exception {
        File zip = archive("zip", srcDir);
        File dest = Files.createDirectory(tmp.resolve("dest")).toFile();
        // Files holding "old" at the archive's own paths force a clash for each of the two files.
        Path a = writeOld(dest, "src/a.txt");
        Path b = writeOld(dest, "src/sub/b.txt");

        // The answer differs per file: a.txt is replaced and b.txt skipped. The asked names are
        // sorted so the check does not depend on which clash comes first.
        List<String> asked = extract(zip, dest, n -> n.equals("a.txt") ? ClientReply.replace : ClientReply.skip);
        asked.sort(null);
        assertEquals(List.of("a.txt", "b.txt"), asked);
        assertEquals("alpha", Files.readString(a));
        assertEquals("old", Files.readString(b));

        writeOld(dest, "src/a.txt");
        // stop ends extraction at the first question, so only one name is asked and that file
        // keeps its old content; which file comes first is not assumed.
        asked = extract(zip, dest, n -> ClientReply.stop);
        assertEquals(1, asked.size());
        assertEquals("old", Files.readString(asked.get(0).equals("a.txt") ? a : b));
    }

    @ParameterizedTest
    @ValueSource(strings = { "zip", "tar", "7z" })
    void keptRepliesApplyToLaterClashes(String ext) throws Exception {
        File archive = archive(ext, srcDir);
        File dest = Files.createDirectory(tmp.resolve("dest")).toFile();
        Path a = writeOld(dest, "src/a.txt");
        Path b = writeOld(dest, "src/sub/b.txt");

        // all_skip, autoRename and all_replace each answer the first clash and also apply to the
        // later one, so each run asks once, for zip, tar and 7z alike.
        assertEquals(1, extract(archive, dest, n -> ClientReply.all_skip).size());
        assertEquals("old", Files.readString(a));
        assertEquals("old", Files.readString(b));

        assertEquals(1, extract(archive, dest, n -> ClientReply.autoRename).size());
        // autoRename writes the archive's content to a_1.txt and b_1.txt beside the clashing files
        // and leaves those untouched.
        assertEquals("alpha", Files.readString(a.resolveSibling("a_1.txt")));
        assertEquals("beta", Files.readString(b.resolveSibling("b_1.txt")));
        assertEquals("old", Files.readString(a));

        assertEquals(1, extract(archive, dest, n -> ClientReply.all_replace).size());
        assertEquals("alpha", Files.readString(a));
        assertEquals("beta", Files.readString(b));
    }

    @Test
    void failuresEndDoneWithATextFromTheLanguageResource() throws Exception {
        File dest = Files.createDirectory(tmp.resolve("dest")).toFile();
        File missing = tmp.resolve("missing.zip").toFile();
        // A missing archive fails before any extraction, and its message carries the absolute
        // path.
        assertError(FileException.FILE_NOT_EXIST_ERROR, "1002:File does not exist: " + missing.getAbsolutePath(), new UnCompressTool(missing, dest));
        File zip = archive("zip", srcDir);
        // A missing destination and a destination that is a plain file each give their own code.
        assertError(FileException.DECOMPRESS_DIR_NOT_EXIST_ERROR, "1007:", new UnCompressTool(zip, tmp.resolve("nodir").toFile()));
        assertError(FileException.DECOMPRESS_DIR_NOT_FOLDER_ERROR, "1008:", new UnCompressTool(zip, single));
        File rar = Files.writeString(tmp.resolve("x.rar"), "rar").toFile();
        // A .rar file is not among the formats the tool reads, whatever its content.
        assertError(CompressException.UNKOWN_COMPRESS_FORMAT_ERROR, "1103:Unknown compression format: " + rar.getAbsolutePath(), new UnCompressTool(rar, dest));

        // An entry named ../x.txt would resolve outside dest; extraction must fail, and x.txt must
        // not appear in tmp, the parent of dest.
        File evil = tmp.resolve("evil.zip").toFile();
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(evil)) {
            out.putArchiveEntry(new ZipArchiveEntry("../x.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
            out.closeArchiveEntry();
        }
        assertError(CompressException.UNDEFINED_ERROR, "-1:Entry is outside", new UnCompressTool(evil, dest));
        assertFalse(tmp.resolve("x.txt").toFile().exists());

        // With a clash pending, cancel() must end the job with TASK_CANCEL_ERROR and leave the
        // existing file unchanged.
        Path a = writeOld(dest, "src/a.txt");
        UnCompressTool tool = new UnCompressTool(zip, dest);
        tool.start();
        waitFor(tool::isWaitingReply);
        tool.cancel();
        assertError(CompressException.TASK_CANCEL_ERROR, "1101:Task cancelled", tool);
        assertEquals("old", Files.readString(a));
    }

    private static Path writeOld(File dest, String name) throws Exception {
        Path p = dest.toPath().resolve(name);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, "old");
    }

    private static void assertError(int code, String messageStart, AbsTool tool) throws Exception {
        // A tool that has not been started has a null status and is started here; one the caller
        // already started is only waited on.
        if (tool.getStatus() == null) {
            tool.start();
        }
        waitFor(() -> tool.getStatus() == JobStatus.DONE);
        assertEquals(code, tool.getException().getCode());
        assertTrue(tool.getException().getMessage().startsWith(messageStart), tool.getException().getMessage());
        // A text or argument missing from the message would show up as "null", so any occurrence
        // fails.
        assertFalse(tool.getException().getMessage().contains("null"));
    }

    private static void run(AbsTool tool) throws Exception {
        tool.start();
        // The job must end with no exception.
        waitFor(() -> tool.getStatus() == JobStatus.DONE);
        assertNull(tool.getException());
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms and gives up after 30 seconds, so a hung tool fails the test instead
        // of blocking it.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    /**
     * Extracts, answering each clash with the reply for the clashing file's name; gives the names
     * asked about.
     */
    private static List<String> extract(File archive, File dest, Function<String, ClientReply> answer) throws Exception {
        // The tool is started before the loop, so the first wait may already see a clash.
        UnCompressTool tool = new UnCompressTool(archive, dest);
        tool.start();
        List<String> asked = new ArrayList<>();
        while (true) {
            // Wakes when the job is done, or when it is paused on a clash with its exception set;
            // checking both conditions avoids waiting for a question that never comes.
            waitFor(() -> tool.getStatus() == JobStatus.DONE || (tool.isWaitingReply() && tool.getException() != null));
            if (tool.getStatus() == JobStatus.DONE) {
                assertNull(tool.getException());
                return asked;
            }
            // Any pause must come from a clash; the clashing file's name is recorded, passed to
            // the answer function, and the reply resumes the tool.
            FileException e = (FileException) tool.getException();
            assertEquals(FileException.FILE_ALREADY_EXIST_ERROR, e.getCode());
            asked.add(e.getErrorFile().getName());
            tool.reply(answer.apply(e.getErrorFile().getName()));
        }
    }

    private File archive(String ext, File... sources) throws Exception {
        File file = tmp.resolve("archive." + ext).toFile();
        if (ext.equals("zip")) {
            run(new ZipTool(file, sources));
        } else if (!ext.equals("7z")) {
            run(new TarTool(file, sources));
        } else {
            // 7z is written directly with SevenZOutputFile, walking each source and naming entries
            // relative to its parent, so the names match the ZipTool and TarTool layout.
            try (SevenZOutputFile out = new SevenZOutputFile(file)) {
                for (File source : sources) {
                    try (Stream<Path> paths = Files.walk(source.toPath())) {
                        for (Path p : (Iterable<Path>) paths::iterator) {
                            out.putArchiveEntry(out.createArchiveEntry(p.toFile(), source.toPath().getParent().relativize(p).toString()));
                            if (Files.isRegularFile(p)) {
                                out.write(Files.readAllBytes(p));
                            }
                            out.closeArchiveEntry();
                        }
                    }
                }
            }
        }
        return file;
    }

    private static Map<String, String> read(ArchiveInputStream<? extends ArchiveEntry> in) throws Exception {
        Map<String, String> res = new TreeMap<>();
        try (in) {
            for (ArchiveEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // The trailing slash of a folder entry is stripped, so zip and tar keys match the
                // names taken from the extracted tree.
                res.put(e.getName().replaceAll("/$", ""), e.isDirectory() ? DIR : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return res;
    }

    private static Map<String, String> tree(File dir) throws Exception {
        Map<String, String> res = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // The root itself is left out, so the keys match archive entry names.
                if (!p.equals(dir.toPath())) {
                    res.put(dir.toPath().relativize(p).toString(), Files.isDirectory(p) ? DIR : Files.readString(p));
                }
            }
        }
        return res;
    }
}
