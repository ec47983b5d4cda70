/*
 * Validates an upload to a FolderUploadProfile before it runs. It returns null to mean go ahead,
 * or a message that warns or asks the user through a dialog. getValidationMessage picks the case,
 * show runs the dialog on the event dispatch thread, and canWrite is shared with
 * FolderUploadProfile.upload.
 */
package se.pelrabex.mt.upload;

import galvovan.language.Babel;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.extensions.uploadservice.UploadValidationMessage;

/**
 * Checks uploads to {@link FolderUploadProfile}s: the folder must exist or
 * be created, and be writable; a folder with content is only written to
 * when the user agrees.
 */
public class FolderUploadService implements UploadService {

    @Override
    public UploadValidationMessage getValidationMessage(boolean alwaysOverwrite, UploadProfile profile) {
        File folder = ((FolderUploadProfile) profile).getFolder();
        // canWrite may create the folder as a side effect. If it fails, the returned message shows
        // an error and answers false.
        if (!canWrite(folder)) {
            return parent -> {
                show(parent, String.format(text("FolderUpload.notWritable"), folder.getPath()), false);
                return false;
            };
        }
        String[] content = folder.list();
        // list returns null when the folder can't be listed. That case, an empty folder and
        // alwaysOverwrite all skip the question.
        if (alwaysOverwrite || content == null || content.length == 0) {
            return null;
        }
        return parent -> show(parent, String.format(text("FolderUpload.notEmpty"), folder.getPath()), true);
    }

    private static boolean show(Component parent, String message, boolean question) {
        AtomicBoolean answer = new AtomicBoolean();
        Runnable ask = () -> {
            if (question) {
                answer.set(JOptionPane.showConfirmDialog(parent, message, null,
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
            } else {
                JOptionPane.showMessageDialog(parent, message, null, JOptionPane.ERROR_MESSAGE);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            ask.run();
        } else {
            try {
                // invokeAndWait blocks the calling thread until the dialog closes. On interrupt
                // the flag is restored and the answer stays false.
                SwingUtilities.invokeAndWait(ask);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                throw new IllegalStateException(ex.getCause());
            }
        }
        return answer.get();
    }

    private static String text(String key) {
        return Babel.getInstance().getLanguageBundle().getString(key);
    }

    /** @return true if the folder is a writable folder, after creating it if needed */
    static boolean canWrite(File folder) {
        // mkdirs runs only when the path is not already a directory, so a path naming a regular
        // file fails both tests.
        return (folder.isDirectory() || folder.mkdirs()) && Files.isWritable(folder.toPath());
    }
}
