package se.pelrabex.mt.publish.html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;

/**
 * The form publish profiles are exported in, a {@code .publishx} zip holding
 * the profile data as one {@code profile.properties} entry, and the reading
 * and writing of profile data that the publish services share.
 */
public final class ProfileFile {

    private static final String ENTRY = "profile.properties";

    private ProfileFile() {
    }

    /**
     * Reads profile data of one kind of profile.
     *
     * @param <P> the profile class
     */
    public interface Reader<P> {

        /**
         * @throws PublishProfileException if the data is not of this kind
         */
        P read(InputStream in) throws IOException, PublishProfileException;
    }

    /**
     * Writes the data of one profile.
     */
    public interface Writer {

        void write(OutputStream out) throws IOException;
    }

    /**
     * @return the profile exported to the zip
     * @throws PublishProfileException if the zip holds no profile of the kind
     */
    public static <P> P read(File zip, Reader<P> reader) throws IOException, PublishProfileException {
        try (ZipFile file = new ZipFile(zip)) {
            ZipEntry entry = file.getEntry(ENTRY);
            if (entry == null) {
                throw new PublishProfileException(zip + " holds no publish profile");
            }
            try (InputStream in = file.getInputStream(entry)) {
                return reader.read(in);
            }
        }
    }

    /**
     * @return true if the file is an exported profile of the kind
     */
    public static boolean isReadable(File zip, Reader<?> reader) {
        try {
            read(zip, reader);
            return true;
        } catch (IOException | PublishProfileException ex) {
            return false;
        }
    }

    /**
     * Exports profile data as a zip that {@link #read(File, Reader)} reads.
     */
    public static void write(File zip, byte[] profileData) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new ZipEntry(ENTRY));
            out.write(profileData);
            out.closeEntry();
        }
    }

    /**
     * @return the profile the data of another profile object describes, such
     * as one found in the repository
     * @throws PublishProfileException if the profile has no data of the kind
     */
    public static <P> P fromData(PublishProfile profile, Reader<P> reader) throws PublishProfileException {
        byte[] data = profile.getProfileData();
        if (data == null) {
            throw new PublishProfileException("The profile " + profile.getTitle() + " has no data");
        }
        try {
            return reader.read(new ByteArrayInputStream(data));
        } catch (IOException ex) {
            throw new PublishProfileException("The profile " + profile.getTitle() + " can't be read", ex);
        }
    }

    /**
     * @return the profile data the writer writes
     */
    public static byte[] toData(Writer writer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writer.write(out);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return out.toByteArray();
    }
}
