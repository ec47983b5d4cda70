/*
 * Tests error reports against one application, started for the whole class in a temporary app-data
 * folder and closed through ExtensionFramework.close after the last test. Each report test builds
 * the same ErrorReportDetails with report(). It then either saves that report to a .support file
 * or sends it to a local SupportUploadServer that stores uploads in the per-test folder. A saved
 * package is a zip whose error-report.xml entry is read back with DOM. The last test installs
 * CustomUncaughtExceptionHandler and polls the open windows for an ErrorReportDialog.
 */
package se.pelrabex.mt.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.util.CustomUncaughtExceptionHandler;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.mt.TestApplication;
import supportupload.SupportUploadServer;

/**
 * Error reports: saved as a support package, sent to the support server, and
 * offered after an exception that no code caught.
 */
public class SupportPackageTest {

    /**
     * One app-data folder is shared by all tests because the application starts only once.
     */
    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    /**
     * This folder is new for every test, so the upload test can count exactly the files the server
     * stored in it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startApplication() throws Exception {
        // This must run before any test, since report() reads Application.getActivation().
        TestApplication.start(appData.getRoot());
    }

    @AfterClass
    public static void stopApplication() {
        ExtensionFramework.close();
    }

    @Test
    public void savesTheReportWithTheVersionOfTheBuild() throws Exception {
        File file = new File(folder.getRoot(), "error-report.support");
        new SupportPackage(report()).saveReport(file);

        Document xml = errorReport(file);
        // The accepted form is numbers joined by dots, such as 1.2.3, with an optional -SNAPSHOT
        // suffix.
        assertTrue(text(xml, "svn-rev").matches("\\d+(\\.\\d+)*(-SNAPSHOT)?"));
        assertEquals("It broke", text(xml, "description"));
        // The exception message is searched in the text of the whole document, not in one element,
        // so the test does not depend on where the stack trace is written.
        assertTrue(xml.getDocumentElement().getTextContent().contains("Broken on purpose"));
    }

    @Test
    public void sendsThePackageToTheSupportServerOfTheSettings() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reads back for the upload
        // URL.
        SupportUploadServer server = new SupportUploadServer(0, folder.getRoot().toPath());
        try {
            ApplicationProperties.setProperty("supportUploadURL", "http://localhost:" + server.getPort() + "/error-report");
            new SupportPackage(report()).sendReport();
        } finally {
            // Stopping in finally frees the port even when sendReport throws.
            server.stop();
        }
        // The test expects the server to keep exactly one file for the one accepted upload, and
        // reads it like a saved package.
        File[] kept = folder.getRoot().listFiles();
        assertEquals(1, kept.length);
        assertEquals("It broke", text(errorReport(kept[0]), "description"));
    }

    @Test(expected = IOException.class)
    public void aPackageTheServerRefusesIsNotSent() throws Exception {
        SupportUploadServer server = new SupportUploadServer(0, folder.getRoot().toPath());
        try {
            // The server does not answer this path, so the upload is refused and sendReport is
            // expected to throw IOException.
            ApplicationProperties.setProperty("supportUploadURL", "http://localhost:" + server.getPort() + "/elsewhere");
            new SupportPackage(report()).sendReport();
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUncaughtExceptionOffersTheErrorReport() throws Exception {
        // This replaces the default handler for the whole JVM, and the replacement stays in place
        // after this test.
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());
        // An exception thrown in a task on the event dispatch thread is not caught by this test,
        // so it reaches the default handler.
        SwingUtilities.invokeLater(() -> {
            throw new IllegalStateException("Uncaught on purpose");
        });
        ErrorReportDialog dialog = null;
        // The loop checks up to 100 times, 100 ms apart, which is about 10 seconds. Each check
        // lists the windows on the event dispatch thread and stops once a showing
        // ErrorReportDialog is found.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            dialog = TestApplication.onEdt(() -> (ErrorReportDialog) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof ErrorReportDialog && w.isShowing()).findFirst().orElse(null));
        }
        assertNotNull(dialog);
        // The dialog is disposed on the event dispatch thread so that it does not stay open.
        SwingUtilities.invokeLater(dialog::dispose);
    }

    private static ErrorReportDetails report() {
        return new ErrorReportDetails(Application.getActivation(), new IllegalStateException("Broken on purpose"),
                "It broke", "Often", "Minor", true, "Demo User", "", "demo@example.org");
    }

    private static Document errorReport(File pkg) throws Exception {
        try (ZipFile zip = new ZipFile(pkg)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(zip.getInputStream(zip.getEntry("error-report.xml")));
        }
    }

    private static String text(Document xml, String element) {
        // This takes the first element with that tag anywhere in the document. If the tag is
        // absent, item(0) is null and the call throws, which fails the test.
        return xml.getElementsByTagName(element).item(0).getTextContent();
    }
}
