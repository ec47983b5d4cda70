package se.pelrabex.mt.tools.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File and stream helpers: copying, moving and deleting files and directory
 * trees, and unpacking zip archives.
 */
public final class FileUtil {

    private static final int BUFFER_SIZE = 8192;

    private FileUtil() {
    }

    /**
     * Copies a file, replacing the target if it exists.
     *
     * @param from the file to copy
     * @param to the copy
     * @throws IOException if {@code from} is not a file or the copy fails
     */
    public static void copy(File from, File to) throws IOException {
        if (!from.isFile()) {
            throw new FileNotFoundException("Not a file: " + from);
        }
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes everything that is left in a stream to a file, replacing the file
     * if it exists. The stream is closed afterwards.
     *
     * @param in the stream to read
     * @param to the file to write
     * @throws IOException if reading or writing fails
     */
    public static void copy(InputStream in, File to) throws IOException {
        try (InputStream input = in) {
            Files.copy(input, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies everything that is left in an input stream to an output stream.
     * Neither stream is closed, so this can write a zip entry.
     *
     * @param in the stream to read
     * @param out the stream to write
     * @throws IOException if reading or writing fails
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * Copies everything that is left in a reader to a writer, and flushes the
     * writer. Neither is closed, so this can write text into a zip entry.
     *
     * @param in the reader
     * @param out the writer
     * @throws IOException if reading or writing fails
     */
    public static void copy(Reader in, Writer out) throws IOException {
        char[] buffer = new char[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * Deletes a file, or a directory with everything in it. Symbolic links are
     * deleted, not followed. Nothing happens if the file does not exist.
     *
     * @param dir the directory to delete
     * @throws IOException if something could not be deleted
     */
    public static void deltree(File dir) throws IOException {
        Path root = dir.toPath();
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path d, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                Files.delete(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Moves a directory. If it cannot simply be renamed (another file system,
     * or the target exists), its content is copied into the target, replacing
     * files of the same name, and the source is deleted.
     *
     * @param from the directory to move
     * @param to its new location
     * @throws IOException if {@code from} is not a directory, {@code to} lies
     * inside it, or the move fails
     */
    public static void moveFolder(File from, File to) throws IOException {
        if (!from.isDirectory()) {
            throw new FileNotFoundException("Not a directory: " + from);
        }
        Path source = from.toPath().toAbsolutePath().normalize();
        Path target = to.toPath().toAbsolutePath().normalize();
        if (target.startsWith(source)) {
            throw new IOException("Cannot move " + source + " into itself: " + target);
        }
        if (!Files.exists(target)) {
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            try {
                Files.move(source, target);
                return;
            } catch (IOException ex) {
                // not a plain rename (e.g. another file system): copy instead
            }
        }
        copyOverwriteDirectory(from, to);
        deltree(from);
    }

    /**
     * Extracts every entry of a zip archive into a directory, creating
     * sub-directories as needed and replacing existing files. The archive is
     * read to its end and closed.
     *
     * @param zis the archive
     * @param targetDir the directory to extract into
     * @throws IOException if reading or writing fails, or an entry would land
     * outside {@code targetDir}
     */
    public static void unpack(ZipInputStream zis, File targetDir) throws IOException {
        Path root = targetDir.toPath().toAbsolutePath().normalize();
        try (ZipInputStream in = zis) {
            Files.createDirectories(root);
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                Path path = root.resolve(entry.getName()).normalize();
                if (!path.startsWith(root)) {
                    throw new IOException("Zip entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                } else {
                    Files.createDirectories(path.getParent());
                    Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
                }
                in.closeEntry();
            }
        }
    }

    /**
     * Copies a directory tree into a target directory, creating the target and
     * its sub-directories as needed. Files that exist in the target are
     * replaced; other files in the target are left alone.
     *
     * @param sourceDir the directory to copy
     * @param targetDir the directory to copy into
     * @throws IOException if {@code sourceDir} is not a directory,
     * {@code targetDir} lies inside it, or the copy fails
     */
    public static void copyOverwriteDirectory(File sourceDir, File targetDir) throws IOException {
        if (!sourceDir.isDirectory()) {
            throw new FileNotFoundException("Not a directory: " + sourceDir);
        }
        Path source = sourceDir.toPath().toAbsolutePath().normalize();
        Path target = targetDir.toPath().toAbsolutePath().normalize();
        if (target.startsWith(source)) {
            throw new IOException("Cannot copy " + source + " into itself: " + target);
        }
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, target.resolve(source.relativize(file).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
