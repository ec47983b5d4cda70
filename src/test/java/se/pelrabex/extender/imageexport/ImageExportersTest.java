/*
 * Starts the application once, then before each test builds a fresh repository, draws a
 * three-symbol process model through the modeling canvas on the event thread, closes and reopens
 * the connection, and loads the model back. Each test asks export for a MIME type; it finds the
 * matching exporter service, writes the model to a file with size properties taken from the
 * model's bounds, and returns the file. The tests then read that file as PNG, SVG, EPS or EMF and
 * check its size, structure or that the three titles appear. closeRepository ends each test so the
 * next one can open its own repository.
 */
package se.pelrabex.extender.imageexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.pelrabex.mt.TestApplication.onEdt;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.datasources.H2LocalDataSource;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.TestApplication;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.FileSharer;
import se.pelrabex.mt.shell.modeling.impl.DefaultEdgePrototype;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.EdgeEditor;

/**
 * An event, an activity and a decision joined by two flows, drawn as ModelingJobsTest draws, stored and
 * loaded again, then written by each of the four image exporters as the export action writes an image.
 */
public class ImageExportersTest {

    /**
     * Symbol titles in drawing order: index 0 is the event, 1 the activity, 2 the decision; the
     * PNG test finds the activity by TITLES.get(1).
     */
    private static final List<String> TITLES = List.of("Order received", "Register order", "In stock?");

    /**
     * One application data folder shared by all tests, since the application is started only once.
     */
    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    /**
     * A new folder per test, so every test gets its own repository and export files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ShellImpl shell;
    private static MTStore store;
    private static ExtensionsHelperImpl types;

    /**
     * The model as loaded again after reopening, so the exports work on stored data rather than
     * the canvas's objects.
     */
    private MTCompleteModel model;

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

    @Before
    public void drawStoreAndLoadModel() throws Exception {
        // The repository is created in the per-test folder, so no state is carried from one test
        // to the next.
        File repository = folder.newFolder("Sales");
        new H2LocalDataSource(repository).create("Sales", RepositoryConfigurationFactory.getStandardConfiguration(),
                null, "user", "Demo", "User");
        MTConnectionFactory connections = ExtensionFramework.getService(MTConnectionFactory.class);
        connections.connectToLocalRepository(shell, repository).open();
        MTCompleteModel created = store.getCurrentWorkspace().createModel(types.getModelType("PROCESS_MODEL"),
                UUID.randomUUID().toString());
        // The title is set in every language of the repository, so whichever language an exporter
        // uses finds a title.
        for (MTLanguage language : store.getCurrentLanguages()) {
            created.setTitle(language, "Order handling");
        }
        created.save();
        // The canvas is given a freshly loaded copy rather than the object used to create it.
        MTCompleteModel loaded = store.getCurrentWorkspace().findModel(created.getUUID()).load();
        EdgeRouter router = ExtensionFramework.getService(EdgeRouter.class);
        // Canvas work runs on the Swing event thread through onEdt; the block returns null only
        // because onEdt takes a value-returning task.
        onEdt(() -> {
            DefaultModelingModel canvas = new DefaultModelingModel(store, loaded,
                    ExtensionFramework.getServices(ModelExtension.class), shell);
            String[] kinds = {"EVENT", "ACTIVITY", "DECISION"};
            Point[] places = {new Point(100, 100), new Point(300, 200), new Point(300, 400)};
            // Each kind gets the first variant of its symbol type at its place, at the canvas's
            // default size for that variant; for example the activity's top-left corner is at
            // 300,200.
            for (int i = 0; i < 3; i++) {
                SymbolVariant chosen = types.getSymbolType(kinds[i]).getVariants().get(0);
                canvas.addSymbol(canvas.createSymbol(chosen, TITLES.get(i)), false,
                        new Rectangle(places[i], canvas.getDefaultSize(chosen)), EdgeEditor.getDefaultFont(), null);
            }
            List<MTCompleteVertex> placed = canvas.getVertices();
            // Two flows join consecutive vertices: subList(0, 2) gives the first and second
            // vertex, subList(1, 3) the second and third, in the order canvas.getVertices()
            // returns them.
            for (int i = 0; i < 2; i++) {
                DefaultEdgePrototype drawn = new DefaultEdgePrototype(canvas, router, new ArrayList<>());
                for (MTCompleteVertex clicked : placed.subList(i, i + 2)) {
                    Rectangle b = clicked.getBounds();
                    // Each vertex is clicked at its centre; setting the point with the vertex and
                    // pushing it makes that vertex the start on the first pass and the end on the
                    // second.
                    drawn.setCurrentPoint(new Point((int) b.getCenterX(), (int) b.getCenterY()), clicked);
                    drawn.pushCurrentPoint();
                }
                // The points are copied into a new list, so the edge does not share the
                // prototype's list.
                canvas.createEdge(types.getEdgeType("FLOW"), router, drawn.getFromVertex(), drawn.getToVertex(),
                        new ArrayList<>(drawn.getPoints()), "", EdgeEditor.getDefaultFont(),
                        EdgeEditor.getDefaultFontColor());
            }
            // The canvas is disposed before the connection is closed below.
            canvas.dispose();
            return null;
        });
        // Closing and reopening makes the model loaded next come from the stored data, which the
        // two counts then confirm.
        store.getConnection().close();
        connections.connectToLocalRepository(shell, repository).open();
        model = store.getCurrentWorkspace().findModel(created.getUUID()).load();
        assertEquals(3, model.getVertices().size());
        assertEquals(2, model.getEdges().size());
    }

    @After
    public void closeRepository() throws Exception {
        store.getConnection().close();
    }

    /**
     * Checks that the PNG has the exporter's own size, and that the inside of the activity symbol
     * is mostly non-white.
     */
    @Test
    public void pngHasTheExportersSizeAndTheActivityFilled() throws Exception {
        BufferedImage png = ImageIO.read(export("image/png", null));
        Dimension size = AbstractImageExporter.getModelSize(model, model.getLayers());
        // The PNG is 10 pixels wider and 10 taller than the size getModelSize reports for the
        // model and its layers.
        assertEquals(new Dimension(size.width + 10, size.height + 10), new Dimension(png.getWidth(), png.getHeight()));
        RendererService renderers = ExtensionFramework.getService(RendererService.class);
        ModelRenderer<Graphics2D> renderer = renderers.createModelRenderer(renderers.getDefaultFlavor());
        renderer.setModel(model);
        Dimension drawn = renderer.getDimension();
        // The renderer's own drawing size must fit within the image, so nothing drawn is cut off.
        assertTrue(drawn + " is drawn", drawn.width <= png.getWidth() && drawn.height <= png.getHeight());
        Rectangle activity = model.getVertices().stream().filter(v -> v.getSymbol().getTitle().equals(TITLES.get(1)))
                .findFirst().orElseThrow().getBounds();
        int coloured = 0;
        // Four pixels are skipped on each side to keep out the outline. For a 100 by 60 activity,
        // x runs over 92 columns and y over 52 rows, 4784 pixels; more than 3000 must be coloured,
        // that is half the full 6000.
        for (int x = activity.x + 4; x < activity.getMaxX() - 4; x++) {
            for (int y = activity.y + 4; y < activity.getMaxY() - 4; y++) {
                // 0xffffffff is opaque white in ARGB, so any other pixel counts as coloured.
                coloured += png.getRGB(x, y) != 0xffffffff ? 1 : 0;
            }
        }
        assertTrue("the activity is filled: " + coloured, coloured > activity.width * activity.height / 2);
    }

    @Test
    public void svgIsAnSvgDocumentWithTheTitles() throws Exception {
        Element svg = parse(export("image/svg+xml", null));
        // Joining namespace and local name lets one assertion check both; they are filled in only
        // because parse makes the parser namespace-aware.
        assertEquals("http://www.w3.org/2000/svg svg", svg.getNamespaceURI() + " " + svg.getLocalName());
        for (String title : TITLES) {
            // getTextContent joins all text below the root, so a title matches wherever it sits in
            // the document.
            assertTrue(title, svg.getTextContent().contains(title));
        }
    }

    @Test
    public void epsIsPostScriptWithTheTitles() throws Exception {
        // ISO-8859-1 maps each byte to one char, so the file reads back whatever bytes it holds.
        String eps = Files.readString(export("image/eps", null).toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(eps.substring(0, 40), eps.startsWith("%!PS-Adobe"));
        for (String title : TITLES) {
            // HexFormat.of() writes lowercase digits, so a title is found only when the exporter
            // writes it as a lowercase hex string in angle brackets, from its ISO-8859-1 bytes.
            String hex = HexFormat.of().formatHex(title.getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(title + " as a PostScript hex string", eps.contains("<" + hex + ">"));
        }
        assertTrue(eps.contains("showpage"));
    }

    @Test
    public void emfStartsWithTheHeaderRecordAndHasTheTitles() throws Exception {
        byte[] emf = Files.readAllBytes(export("image/x-emf", null).toPath());
        // The EMF header fields are little-endian, so the buffer's order must be set before
        // reading ints.
        ByteBuffer header = ByteBuffer.wrap(emf).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("EMR_HEADER", 1, header.getInt(0));
        assertEquals("the \" EMF\" signature", 0x464D4520, header.getInt(40));
        for (String title : TITLES) {
            // The whole file is decoded as UTF-16LE from byte 0, so a title matches only when its
            // characters start at an even byte offset.
            assertTrue(title + " in a text record", new String(emf, StandardCharsets.UTF_16LE).contains(title));
        }
    }

    /** The PNG exporter offers no size or scale: its image is the model's size. The SVG takes the size asked for. */
    @Test
    public void requestedSizeIsTheSvgRootsSize() throws Exception {
        Properties props = new Properties();
        props.setProperty("width", "400px");
        props.setProperty("height", "300px");
        // The extra properties are merged after the defaults in export, so this width and height
        // replace the ones taken from the model's bounds.
        Element svg = parse(export("image/svg+xml", props));
        assertEquals("400px 300px", svg.getAttribute("width") + " " + svg.getAttribute("height"));
    }

    /** Writes the model with the exporter of the type as DefaultShellActions.writeImage does; more may be set. */
    @Test
    public void fileSharerSavesTheModelAsAPngImage() throws Exception {
        // The file name ends in .png, the type the test expects saveImage to pick.
        File target = folder.newFile("shared.png");
        new FileSharer(null, store.getCurrentLanguage()).saveImage(model, target.toPath());
        BufferedImage png = ImageIO.read(target);
        Rectangle bounds = model.getBounds();
        // The image must at least reach the right and bottom edges of the model's bounds.
        assertTrue(png.getWidth() >= bounds.x + bounds.width && png.getHeight() >= bounds.y + bounds.height);
    }

    /**
     * The stream of services throws if no exporter offers the MIME type, so a missing exporter
     * fails the test here.
     */
    private File export(String mimeType, Properties more) throws Exception {
        ModelImageExporter exporter = ExtensionFramework.getServices(ModelImageExporter.class).stream()
                .filter(e -> e.getMimeType().equals(mimeType)).findFirst().orElseThrow();
        Rectangle bounds = model.getBounds();
        Properties props = new Properties();
        // Width and height are the bounds' right and bottom edges, not just their size; bounds at
        // 100,100 and 400 by 300 give 500 by 400 pixels.
        props.setProperty("width", new Length(bounds.getX() + bounds.getWidth(), Unit.PX).toCanonicalString());
        props.setProperty("height", new Length(bounds.getY() + bounds.getHeight(), Unit.PX).toCanonicalString());
        props.setProperty("use.shadows", "true");
        // A new empty folder on each call is passed as fillImgDirectory.
        props.setProperty("fillImgDirectory", folder.newFolder().getPath());
        // more is put in last so its entries win over the defaults; null adds nothing.
        props.putAll(more == null ? new Properties() : more);
        // The file's extension is the first one from the exporter's filter.
        File file = new File(folder.getRoot(), "Order handling." + exporter.getFilter().getExtensions()[0]);
        try (OutputStream out = new FileOutputStream(file)) {
            exporter.write(model, store.getCurrentLanguage(), out, props);
        }
        // An empty file fails here, before any caller tries to parse it.
        assertTrue(file.length() > 0);
        return file;
    }

    private static Element parse(File file) throws Exception {
        // Without namespace awareness the parser would leave the namespace URI and local name
        // null, and the SVG root check would fail.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file).getDocumentElement();
    }
}
