/*
 * Checks how FileHelperUtil picks a free name inside a folder, and how it counts entries and sums
 * byte sizes over a folder tree, a list of files and a missing path. Each test works in its own
 * JUnit temporary folder, so the only names already taken are those the test writes.
 */
package com.hh.frame.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHelperUtilTest {

    @TempDir
    Path dir;

    @Test
    void genFileNameSkipsExistingNames() throws Exception {
        File base = dir.toFile();
        assertEquals("a.txt", FileHelperUtil.genFileName("a.txt", false, base));
        Files.writeString(dir.resolve("a.txt"), "x");
        Files.writeString(dir.resolve("a_1.txt"), "x");
        // With a.txt and a_1.txt taken, the counter moves on to 2 and goes before the extension.
        assertEquals("a_2.txt", FileHelperUtil.genFileName("a.txt", false, base));
        Files.createDirectory(dir.resolve("logs"));
        // A folder name gets the counter at its end.
        assertEquals("logs_1", FileHelperUtil.genFileName("logs", true, base));
        // a file without extension is suffixed at the end
        Files.writeString(dir.resolve("README"), "x");
        assertEquals("README_1", FileHelperUtil.genFileName("README", false, base));
    }

    @Test
    void countsAndSizesOfATree() throws Exception {
        Path sub = Files.createDirectories(dir.resolve("sub"));
        Files.writeString(sub.resolve("a.txt"), "abc");
        Files.writeString(sub.resolve("b.txt"), "12345");
        Path top = Files.writeString(dir.resolve("c.txt"), "zz");
        assertEquals(3, FileHelperUtil.getFileCountInDir(sub.toFile()));
        // Counts include folders: sub is 1 plus its 2 files, giving 3; dir adds itself and c.txt,
        // giving 5; the list is 3 for sub plus 1 for c.txt, giving 4.
        assertEquals(5, FileHelperUtil.getFileCountInDir(dir.toFile()));
        assertEquals(4, FileHelperUtil.getFileCountInDir(Arrays.asList(sub.toFile(), top.toFile())));
        // Sizes sum file bytes: 3 + 5 = 8 for sub, plus 2 for c.txt in the list gives 10; a
        // missing path gives 0.
        assertEquals(8, FileHelperUtil.getFileSize(sub.toFile()));
        assertEquals(10, FileHelperUtil.getFileSize(Arrays.asList(sub.toFile(), top.toFile())));
        assertEquals(0, FileHelperUtil.getFileSize(dir.resolve("missing").toFile()));
    }
}
