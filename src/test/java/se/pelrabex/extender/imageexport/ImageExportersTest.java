package se.pelrabex.extender.imageexport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import galvovan.AppData;
import galvovan.Application;
import galvovan.language.Babel;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.datasources.H2LocalDataSource;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.impl.DefaultEdgePrototype;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.EdgeEditor;

/**
 * A model of an event, an activity and a decision joined by two flows, stored and loaded again, exported
 * with each of the four image exporters as the export action writes an image; then the rule on sizes.
 */
public class ImageExportersTest {

    private static final String[] TITLES = {"Order received", "Register order", "In stock?"};

    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ShellImpl shell;
    private static MTStore store;
    private static ExtensionsHelperImpl types;

    private MTCompleteModel model;

    @BeforeClass
    public static void startApplication() throws Exception {
        for (String area : new String[]{"local", "roaming", "settings"}) {
            System.setProperty("2c8.appdata." + area, new File(appData.getRoot(), area).getPath());
        }
        Application.run(false, new AppData(), null,
                () -> shell = new ShellImpl(false, Babel.getInstance().getLanguageBundle()));
        SwingUtilities.invokeAndWait(() -> shell.setGrid(Grid.instance()));
        store = ExtensionFramework.getStore();
        types = new ExtensionsHelperImpl(ExtensionFramework.getContext());
    }

    @AfterClass
    public static void stopApplication() {
        ExtensionFramework.close();
    }

    /** Draws the model on a canvas model as ModelingJobsTest does, then opens the repository again and loads it. */
    @Before
    public void drawStoreAndLoadModel() throws Exception {
        File repository = folder.newFolder("Sales");
        new H2LocalDataSource(repository).create("Sales", RepositoryConfigurationFactory.getStandardConfiguration(),
                null, "user", "Demo", "User");
        MTConnectionFactory connections = ExtensionFramework.getService(MTConnectionFactory.class);
        connections.connectToLocalRepository(shell, repository).open();
        MTCompleteModel created = store.getCurrentWorkspace().createModel(types.getModelType("PROCESS_MODEL"),
                UUID.randomUUID().toString());
        for (MTLanguage language : store.getCurrentLanguages()) {
            created.setTitle(language, "Order handling");
        }
        created.save();
        MTCompleteModel opened = store.getCurrentWorkspace().findModel(created.getUUID()).load();
        DefaultModelingModel canvas = onEdt(() -> new DefaultModelingModel(store, opened,
                ExtensionFramework.getServices(ModelExtension.class), shell));
        MTCompleteVertex event = place(canvas, "EVENT", TITLES[0], 100, 100);
        MTCompleteVertex task = place(canvas, "ACTIVITY", TITLES[1], 300, 200);
        MTCompleteVertex decision = place(canvas, "DECISION", TITLES[2], 300, 400);
        connect(canvas, event, task);
        connect(canvas, task, decision);
        onEdt(() -> { canvas.dispose(); return null; });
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

    @Test
    public void pngHasTheExportersSizeAndTheActivityFilled() throws Exception {
        BufferedImage png = ImageIO.read(export("image/png", null));
        Dimension size = AbstractImageExporter.getModelSize(model, model.getLayers());
        assertEquals(new Dimension(size.width + 10, size.height + 10), new Dimension(png.getWidth(), png.getHeight()));
        Rectangle activity = vertex(TITLES[1]).getBounds();
        assertTrue("the activity lies inside the image", new Rectangle(size).contains(activity));
        int inner = activity.width * activity.height / 2, coloured = 0;
        Set<Integer> colours = new HashSet<>();
        for (int x = activity.x + 4; x < activity.getMaxX() - 4; x++) {
            for (int y = activity.y + 4; y < activity.getMaxY() - 4; y++) {
                colours.add(png.getRGB(x, y));
                coloured += png.getRGB(x, y) != 0xffffffff ? 1 : 0;
            }
        }
        assertTrue("most of the activity is filled: " + coloured, coloured > inner);
        assertTrue("the label is drawn over the fill", colours.size() > 2);
    }

    @Test
    public void svgIsAnSvgDocumentWithTheTitles() throws Exception {
        Document svg = parse(export("image/svg+xml", null));
        assertEquals("svg", svg.getDocumentElement().getLocalName());
        assertEquals("http://www.w3.org/2000/svg", svg.getDocumentElement().getNamespaceURI());
        String texts = texts(svg);
        for (String title : TITLES) {
            assertTrue(title + " in " + texts, texts.contains(title));
        }
    }

    @Test
    public void epsIsPostScriptWithTheDrawing() throws Exception {
        String eps = new String(Files.readAllBytes(export("image/eps", null).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(eps.substring(0, 40), eps.startsWith("%!PS-Adobe"));
        assertTrue("fill and stroke operators", eps.contains(" F\n") || eps.contains("fill"));
    }

    @Test
    public void emfStartsWithTheHeaderRecord() throws Exception {
        byte[] emf = Files.readAllBytes(export("image/x-emf", null).toPath());
        assertTrue(emf.length > 88);
        ByteBuffer header = ByteBuffer.wrap(emf).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("EMR_HEADER", 1, header.getInt(0));
        assertEquals("the \" EMF\" signature", 0x464D4520, header.getInt(40));
    }

    /** The PNG exporter takes no size or scale (its size is the model's); the SVG root takes the one asked for. */
    @Test
    public void requestedSizeIsTheSvgRootsSize() throws Exception {
        Properties props = new Properties();
        props.setProperty("width", "400px");
        props.setProperty("height", "300px");
        Document svg = parse(export("image/svg+xml", props));
        assertEquals("400px", svg.getDocumentElement().getAttribute("width"));
        assertEquals("300px", svg.getDocumentElement().getAttribute("height"));
        assertEquals("0 0 400 300", svg.getDocumentElement().getAttribute("viewBox"));
    }

    /** Writes the model with the exporter of the type as DefaultShellActions.writeImage does; more settings may be given. */
    private File export(String mimeType, Properties more) throws Exception {
        ModelImageExporter exporter = ExtensionFramework.getServices(ModelImageExporter.class).stream()
                .filter(e -> e.getMimeType().equals(mimeType)).findFirst().orElseThrow();
        Rectangle bounds = model.getBounds();
        Properties props = new Properties();
        props.setProperty("width", new Length(bounds.getX() + bounds.getWidth(), Unit.PX).toCanonicalString());
        props.setProperty("height", new Length(bounds.getY() + bounds.getHeight(), Unit.PX).toCanonicalString());
        props.setProperty("use.shadows", "true");
        props.setProperty("fillImgDirectory", folder.newFolder().getPath());
        props.putAll(more == null ? new Properties() : more);
        File file = new File(folder.getRoot(), "Order handling." + exporter.getFilter().getExtensions()[0]);
        try (OutputStream out = new FileOutputStream(file)) {
            exporter.write(model, store.getCurrentLanguage(), out, props);
        }
        Files.copy(file.toPath(), new File("/tmp/imgexp", file.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertTrue(file.length() > 0);
        return file;
    }

    private static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file);
    }

    /** The texts of the text elements, separated by spaces. */
    private static String texts(Document svg) {
        NodeList nodes = svg.getElementsByTagNameNS("*", "text");
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.append(i > 0 ? " " : "").append(nodes.item(i).getTextContent());
        }
        return texts.toString();
    }

    private MTCompleteVertex vertex(String title) {
        return model.getVertices().stream().filter(v -> v.getSymbol().getTitle().equals(title)).findFirst()
                .orElseThrow();
    }

    private static MTCompleteVertex place(DefaultModelingModel canvas, String type, String title, int x, int y)
            throws Exception {
        SymbolVariant chosen = types.getSymbolType(type).getVariants().get(0);
        return onEdt(() -> {
            Set<MTCompleteVertex> before = new HashSet<>(canvas.getVertices());
            canvas.addSymbol(canvas.createSymbol(chosen, title), false,
                    new Rectangle(new Point(x, y), canvas.getDefaultSize(chosen)), EdgeEditor.getDefaultFont(), null);
            ArrayList<MTCompleteVertex> added = new ArrayList<>(canvas.getVertices());
            added.removeAll(before);
            return added.get(0);
        });
    }

    private static void connect(DefaultModelingModel canvas, MTCompleteVertex from, MTCompleteVertex to)
            throws Exception {
        EdgeRouter router = ExtensionFramework.getService(EdgeRouter.class);
        onEdt(() -> {
            DefaultEdgePrototype drawn = new DefaultEdgePrototype(canvas, router, new ArrayList<>());
            for (MTCompleteVertex clicked : Arrays.asList(from, to)) {
                Rectangle b = clicked.getBounds();
                drawn.setCurrentPoint(new Point((int) b.getCenterX(), (int) b.getCenterY()), clicked);
                drawn.pushCurrentPoint();
            }
            return canvas.createEdge(types.getEdgeType("FLOW"), router, drawn.getFromVertex(), drawn.getToVertex(),
                    new ArrayList<>(drawn.getPoints()), "", EdgeEditor.getDefaultFont(), EdgeEditor.getDefaultFontColor());
        });
    }

    private static <T> T onEdt(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }
}
