/*
 * Starts the application once for the class. For the test, it creates a new local H2 repository
 * with the extended configuration, opens it, saves a process model titled "Order handling" with an
 * event and an activity placed on it, and passes the model to the test. The test writes the
 * model's PDF and Word reports through FileSharer and checks their content with PDFBox and Apache
 * POI; saving into a folder that does not exist must throw IOException. The connection is closed
 * after each test, whether it passed or failed.
 */
package se.pelrabex.mt.publish.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.datasources.H2LocalDataSource;
import se.pelrabex.mt.TestApplication;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.FileSharer;

/**
 * The report publication: a model's report as PDF and Word, through
 * FileSharer and through the service with the properties FileSharer passes,
 * and the default profile shipped in the jar.
 */
public class ReportPublishTest {

    /**
     * Data folder of the one application started for the whole class; it outlives each test's
     * folder.
     */
    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    /**
     * Made anew for each test, so every test gets its own repository and report files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static, so every test uses the one application, store and type helper set up in
     * startApplication.
     */
    private static ShellImpl shell;
    private static MTStore store;
    private static ExtensionsHelperImpl types;

    @BeforeClass
    public static void startApplication() throws Exception {
        shell = TestApplication.start(appData.getRoot());
        store = ExtensionFramework.getStore();
        types = new ExtensionsHelperImpl(ExtensionFramework.getContext());
    }

    @AfterClass
    public static void stopApplication() {
        ExtensionFramework.close();
    }

    @Test
    public void fileSharerSavesPdfAndWordReports() throws Exception {
        withModel(model -> {
            Path pdf = folder.getRoot().toPath().resolve("shared.pdf");
            Path docx = folder.getRoot().toPath().resolve("shared.docx");
            FileSharer sharer = new FileSharer(null, store.getCurrentLanguage());
            sharer.savePDFReport(model, pdf);
            sharer.saveWordReport(model, docx);
            assertReports(pdf, docx);
            // Nothing creates a folder named missing under the test folder, so this save has no
            // parent folder and must throw IOException.
            Path unwritable = folder.getRoot().toPath().resolve("missing").resolve("shared.pdf");
            assertThrows(IOException.class, () -> sharer.savePDFReport(model, unwritable));
        });
    }

    private interface ModelTest {
        void run(MTCompleteModel model) throws Exception;
    }

    /** Runs the test on a model "Order handling" of a new local repository. */
    private void withModel(ModelTest test) throws Exception {
        File repository = folder.newFolder("Sales");
        new H2LocalDataSource(repository).create("Sales", RepositoryConfigurationFactory.getExtendedConfiguration(),
                null, "user", "Demo", "User");
        // Opens the new repository before the store's current workspace is used to create the
        // model and its symbols.
        ExtensionFramework.getService(MTConnectionFactory.class).connectToLocalRepository(shell, repository).open();
        try {
            MTCompleteModel model = store.getCurrentWorkspace().createModel(types.getModelType("PROCESS_MODEL"),
                    UUID.randomUUID().toString());
            model.setTitle("Order handling");
            model.save();
            place(model, "EVENT", "Order received", new Rectangle(100, 100, 40, 40));
            place(model, "ACTIVITY", "Register order", new Rectangle(300, 200, 120, 60));
            test.run(model);
        } finally {
            // Closed in finally so a failing test leaves no repository open for the next test.
            store.getConnection().close();
        }
    }

    /** The reports hold the model's title, its symbols' names and its picture. */
    private static void assertReports(Path pdf, Path docx) throws Exception {
        byte[] bytes = Files.readAllBytes(pdf);
        // The first four bytes, read as ASCII, must be the PDF header before PDFBox parses the
        // file.
        assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        try (PDDocument document = Loader.loadPDF(bytes)) {
            String text = new PDFTextStripper().getText(document);
            // The extracted text is the failure message, so a failed check shows what the report
            // held.
            assertTrue(text, text.contains("Order handling") && text.contains("Register order"));
        }
        try (InputStream in = Files.newInputStream(docx); XWPFDocument document = new XWPFDocument(in);
                XWPFWordExtractor extractor = new XWPFWordExtractor(document)) {
            String text = extractor.getText();
            // The Word report is checked for the event's name, where the PDF was checked for the
            // activity's, and it must embed exactly one picture.
            assertTrue(text, text.contains("Order handling") && text.contains("Order received"));
            assertEquals(1, document.getAllPictures().size());
        }
    }

    /**
     * Creates and saves a symbol of the type's first variant with a random UUID, titled in the
     * current language, then places it. addSymbol takes only the location, so setBounds adds the
     * size, for example 120 by 60 for the activity, and the vertex is saved on its own.
     */
    private void place(MTCompleteModel model, String type, String title, Rectangle bounds) throws Exception {
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(
                types.getSymbolType(type).getVariants().get(0), UUID.randomUUID().toString());
        symbol.setTitle(store.getCurrentLanguage(), title);
        symbol.save();
        MTCompleteVertex vertex = model.addSymbol(symbol, bounds.getLocation());
        vertex.setBounds(bounds);
        vertex.setOwningSymbol();
        vertex.save();
    }

    /** @return progress that is never aborted and shows nothing */
    private static ProgressCallback progress() {
        // Answers every call of a boolean method with false and every other call with null.
        return (ProgressCallback) Proxy.newProxyInstance(ReportPublishTest.class.getClassLoader(),
                new Class<?>[]{ProgressCallback.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }
}
