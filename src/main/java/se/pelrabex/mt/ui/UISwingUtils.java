package se.pelrabex.mt.ui;

import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.FontUIResource;

import se.pelrabex.mt.ui.laf.PelrabexLookAndFeel;

/**
 * Application wide Swing set-up and dialogs.
 */
public final class UISwingUtils {

    private static final Logger LOG = Logger.getLogger(UISwingUtils.class.getName());

    private UISwingUtils() {
    }

    /**
     * Installs the Pelrabex look and feel. Windows get the look and feel's
     * own decorations when it offers them.
     *
     * @param internationalFont if true, all default fonts are replaced by
     *                          the logical "Dialog" font of the same style and
     *                          size, which covers the scripts of all installed
     *                          fonts (Asian scripts, for example)
     */
    public static void initLAF(boolean internationalFont) {
        Runnable init = () -> {
            try {
                UIManager.setLookAndFeel(PelrabexLookAndFeel.class.getName());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                    | UnsupportedLookAndFeelException ex) {
                LOG.log(Level.SEVERE, "Could not install the look and feel", ex);
                return;
            }
            boolean decorations = UIManager.getLookAndFeel().getSupportsWindowDecorations();
            JFrame.setDefaultLookAndFeelDecorated(decorations);
            JDialog.setDefaultLookAndFeelDecorated(decorations);
            if (internationalFont) {
                useInternationalFont();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            init.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(init);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                LOG.log(Level.SEVERE, "Could not install the look and feel", ex.getCause());
            }
        }
    }

    private static void useInternationalFont() {
        UIDefaults defaults = UIManager.getLookAndFeelDefaults();
        List<Object> keys = new ArrayList<>();
        for (Enumeration<Object> e = defaults.keys(); e.hasMoreElements();) {
            keys.add(e.nextElement());
        }
        for (Object key : keys) {
            Object value = defaults.get(key);
            if (value instanceof Font) {
                Font font = (Font) value;
                UIManager.put(key, new FontUIResource(Font.DIALOG, font.getStyle(), font.getSize()));
            }
        }
    }

    /**
     * Lets the user choose a file to open or to save to.
     *
     * @param parent            the owner of the dialog
     * @param dialogType        {@link JFileChooser#OPEN_DIALOG} or
     *                          {@link JFileChooser#SAVE_DIALOG}
     * @param dir               the folder shown first, or null for the user's
     *                          default folder
     * @param name              the file name proposed, may be empty
     * @param approveButtonText text of the approve button
     * @param filterDescription description of the file filter
     * @param extensions        accepted extensions, with or without the dot;
     *                          a file saved without one gets the first
     * @return the chosen file, or null if the user cancelled
     */
    public static File selectFile(Frame parent, int dialogType, File dir, String name, String approveButtonText,
            String filterDescription, String[] extensions) {
        JFileChooser chooser = new JFileChooser(dir);
        chooser.setDialogType(dialogType);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        String[] plain = new String[extensions == null ? 0 : extensions.length];
        for (int i = 0; i < plain.length; i++) {
            String ext = extensions[i];
            plain[i] = ext.startsWith(".") ? ext.substring(1) : ext;
        }
        if (plain.length > 0) {
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileFilter(new FileNameExtensionFilter(filterDescription, plain));
        }
        if (name != null && !name.isEmpty()) {
            chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), name));
        }
        while (true) {
            if (chooser.showDialog(parent, approveButtonText) != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            File file = chooser.getSelectedFile();
            if (file == null) {
                return null;
            }
            if (dialogType != JFileChooser.SAVE_DIALOG) {
                return file;
            }
            if (plain.length > 0 && !hasExtension(file, plain)) {
                file = new File(file.getParentFile(), file.getName() + "." + plain[0]);
            }
            if (!file.exists() || JOptionPane.showConfirmDialog(parent,
                    file.getName() + " already exists.\nDo you want to replace it?",
                    approveButtonText, JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                return file;
            }
        }
    }

    private static boolean hasExtension(File file, String[] extensions) {
        String fileName = file.getName().toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            if (fileName.endsWith("." + ext.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
