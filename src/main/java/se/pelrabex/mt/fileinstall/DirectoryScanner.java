package se.pelrabex.mt.fileinstall;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Lists the bundle jars in the watched folders. A folder that does not exist
 * is created; one that cannot be created is skipped.
 */
final class DirectoryScanner {

    private static final Logger LOG = Logger.getLogger(DirectoryScanner.class.getName());

    private final List<File> folders;
    private final Pattern filter;

    /**
     * @param folders the folders to watch
     * @param filter the pattern a file name must match, null for all jars
     */
    DirectoryScanner(List<File> folders, Pattern filter) {
        this.folders = folders;
        this.filter = filter;
    }

    /**
     * @return the jars now in the watched folders whose names pass the filter,
     * in folder order and by name within a folder
     */
    List<File> scan() {
        List<File> jars = new ArrayList<>();
        for (File folder : folders) {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                LOG.log(Level.FINE, "Skipping missing folder {0}", folder);
                continue;
            }
            File[] files = folder.listFiles(this::accept);
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            jars.addAll(Arrays.asList(files));
        }
        return jars;
    }

    private boolean accept(File file) {
        String name = file.getName();
        return file.isFile()
                && name.toLowerCase(Locale.ROOT).endsWith(".jar")
                && (filter == null || filter.matcher(name).matches());
    }
}
