import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.compress.UnCompressTool;
import com.hh.frame.common.util.compress.ZipTool;
import com.hh.frame.common.util.compress.base.AbsTool;

import java.io.File;
import java.nio.file.Files;

/**
 * Zips the folder given on the command line, extracts the zip into a new folder beside it and
 * prints the database type detected for a URL.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]).getAbsoluteFile();
        File zip = new File(folder.getParentFile(), folder.getName() + ".zip");
        run(new ZipTool(zip, folder));
        System.out.println("zipped: " + zip);

        File out = Files.createTempDirectory(folder.getParentFile().toPath(), folder.getName() + "_unzipped").toFile();
        run(new UnCompressTool(zip, out));
        System.out.println("extracted into: " + out);

        String url = "jdbc:mysql://localhost:3306/test";
        System.out.println(url + " -> " + DriverUtil.getDbTypeByUrl(url));
    }

    private static void run(AbsTool tool) throws InterruptedException {
        tool.start();
        while (tool.getStatus() != JobStatus.DONE) {
            Thread.sleep(100);
        }
        if (tool.getException() != null) {
            System.out.println(tool.getException().getMessage());
        }
    }
}
