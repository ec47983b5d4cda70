package se.pelrabex.mt.gui.shellnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JWindow;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ShellNotificationHTML;
import se.pelrabex.mt.TestApplication;
import se.pelrabex.mt.osgi.ShellImpl;

/**
 * Notifications of the shell, kept in its store and shown through the status
 * bar icon, as ShellImpl joins them.
 */
public class ShellNotificationTest {

    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    private static ShellImpl shell;

    @BeforeClass
    public static void startApplication() throws Exception {
        shell = TestApplication.start(appData.getRoot());
    }

    @AfterClass
    public static void stopApplication() {
        ExtensionFramework.close();
    }

    @Test
    public void aPostedNotificationIsShownUnreadInThePaneAndMarkedReadWhenItCloses() throws Exception {
        // Each test makes its own store, so notes of another test are not counted.
        ShellNotificationStore store = new ShellNotificationStore(shell);
        ShellNotificationStatusIcon icon = new ShellNotificationStatusIcon(store);
        ShellNotification note = ShellNotification.newShellNotification(ShellNotification.Category.INFO,
                "New version available", ShellNotificationHTML.create().paragraph("Version 9"), true, 0L);
        TestApplication.onEdt(() -> {
            // With no window, a plain label at (0, 0) gives the popup a component and an origin.
            icon.setPopupUtil(new Shell.PopupUtil() {
                private final JLabel label = new JLabel();
                @Override public Component getComponent() { return label; }
                @Override public Point getLocation() { return new Point(); }
            });
            store.incomingMessage(note);
            return null;
        });
        assertTrue(icon.isVisible());
        assertEquals(Collections.singletonList(note), store.getAll());

        TestApplication.onEdt(() -> { icon.clicked(); return null; });
        // The popup is taken as the first showing JWindow, since the icon gives no handle to it.
        JWindow popup = await(() -> (JWindow) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JWindow && w.isShowing()).findFirst().orElse(null));
        // Hiding the popup closes the pane; the note is then marked read, leaving the store empty
        // and the icon hidden.
        TestApplication.onEdt(() -> { popup.setVisible(false); return null; });
        // true stands for done, since await treats null as not yet.
        await(() -> store.isEmpty() ? true : null);
        assertFalse(icon.isVisible());
    }

    @Test
    public void aNotificationNotKeptAsUnreadGoesAwayAfterItsTimeout() throws Exception {
        ShellNotificationStore store = new ShellNotificationStore(shell);
        TestApplication.onEdt(() -> {
            store.incomingMessage(ShellNotification.newShellNotification(ShellNotification.Category.WARN,
                    "Not saved", ShellNotificationHTML.create().paragraph("Model"), false, 200L));
            return null;
        });
        assertTrue(await(() -> store.isEmpty() ? true : null));
    }

    /** Waits up to ten seconds for the check, on the EDT, to give something. */
    private static <T> T await(Callable<T> check) throws Exception {
        // 100 tries 100 ms apart make about ten seconds, plus the time each check takes.
        for (int i = 0; i < 100; i++) {
            T found = TestApplication.onEdt(check);
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out");
    }
}
