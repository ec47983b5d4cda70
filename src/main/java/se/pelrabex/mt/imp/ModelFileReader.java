/*
 * Parses a model export with a StAX reader into plain holders (SymbolData, ModelData, VertexData,
 * EdgeData) and checks the references between them. Only then does it hand the data to Importer,
 * which creates models, symbols, vertices and edges through the store. Each read method starts
 * with the reader on its element's start tag and returns with it on the matching end tag, so the
 * loops can call nextTag to tell another child from the parent's end. Failures while parsing all
 * surface as IOException, but errors from the store while writing pass through unchanged.
 */
package se.pelrabex.mt.imp;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.exp.ModelFileWriter;

/**
 * Reads a model export file, as {@link ModelFileWriter} writes it, into the
 * open workspace. The whole file is read before anything is stored, so a file
 * that is not such an export imports nothing. Each model is created new; a
 * symbol is reused when the workspace has one with its UUID, else one with its
 * title and type (the rule of
 * {@code SymbolBubbleEditorForRename.findFirstSymbolWithName}), else created
 * with its UUID. Titles and attribute values go into the store's current
 * language.
 */
public final class ModelFileReader {

    private ModelFileReader() {
    }

    /**
     * @param in the export file
     * @param store the store whose current workspace receives the models
     * @return the created models
     * @throws IOException if the file cannot be read or is not a model export;
     * nothing is imported then
     * @throws MTRemoteChangeException if the store refuses a change
     */
    public static List<MTCompleteModel> read(InputStream in, MTStore store)
            throws IOException, MTRemoteChangeException {
        // Keyed by symbol UUID because vertices refer to symbols that way; the LinkedHashMap keeps
        // file order, and a later symbol with the same UUID replaces the earlier one's data.
        Map<String, SymbolData> symbols = new LinkedHashMap<>();
        List<ModelData> models = new ArrayList<>();
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // DTD support and external entities are both switched off, so the parser does not
            // process a DTD or resolve external entities named in the file.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xml = factory.createXMLStreamReader(in);
            // nextTag skips whitespace, comments and processing instructions up to the root's
            // start tag; other text makes it throw XMLStreamException, which becomes the
            // IOException below.
            xml.nextTag();
            // The root must be ModelFileWriter.ROOT and carry exactly ModelFileWriter.VERSION, so
            // a file of another format version is refused rather than partly read.
            if (!ModelFileWriter.ROOT.equals(xml.getLocalName())
                    || !ModelFileWriter.VERSION.equals(xml.getAttributeValue(null, "version"))) {
                throw new IOException("Not a model export: <" + xml.getLocalName() + ">");
            }
            // The root's children may come in any order; symbols and models are collected
            // separately and joined only after the whole file is read. The loop ends when nextTag
            // reaches the root's end tag.
            while (xml.nextTag() == XMLStreamConstants.START_ELEMENT) {
                if (xml.getLocalName().equals("symbol")) {
                    SymbolData symbol = readSymbol(xml);
                    symbols.put(symbol.uuid, symbol);
                } else if (xml.getLocalName().equals("model")) {
                    models.add(readModel(xml));
                } else {
                    throw unexpected(xml);
                }
            }
            xml.close();
        } catch (XMLStreamException | RuntimeException ex) {
            throw new IOException("Not a model export", ex);
        }
        // These checks run before Importer is created, so a dangling reference refuses the file
        // without touching the workspace. A vertex's symbol may be any symbol in the file, but an
        // edge's ends must be vertices of its own model.
        for (ModelData model : models) {
            for (VertexData vertex : model.vertices.values()) {
                if (!symbols.containsKey(vertex.symbol)) {
                    throw new IOException("No symbol " + vertex.symbol);
                }
            }
            for (EdgeData edge : model.edges) {
                if (!model.vertices.containsKey(edge.from) || !model.vertices.containsKey(edge.to)) {
                    throw new IOException("No end vertex of edge " + edge.uuid);
                }
            }
        }
        // Writing to the workspace starts only here; an MTRemoteChangeException from the store is
        // passed on unchanged.
        return new Importer(store).add(models, symbols);
    }

    private static SymbolData readSymbol(XMLStreamReader xml) throws XMLStreamException, IOException {
        SymbolData symbol = new SymbolData();
        // All four attributes are required; the variant is resolved against the symbol type only
        // if the symbol has to be created.
        symbol.uuid = required(xml, "uuid");
        symbol.type = required(xml, "type");
        symbol.variant = required(xml, "variant");
        symbol.title = required(xml, "title");
        // A symbol's children may only be attribute elements, because readAttribute refuses any
        // other tag.
        while (xml.nextTag() == XMLStreamConstants.START_ELEMENT) {
            readAttribute(xml, symbol.attributes);
        }
        return symbol;
    }

    private static ModelData readModel(XMLStreamReader xml) throws XMLStreamException, IOException {
        ModelData model = new ModelData();
        model.type = required(xml, "type");
        model.title = required(xml, "title");
        // Attributes, vertices and edges may be interleaved in any order within a model.
        while (xml.nextTag() == XMLStreamConstants.START_ELEMENT) {
            switch (xml.getLocalName()) {
                case "attribute":
                    readAttribute(xml, model.attributes);
                    break;
                case "vertex":
                    VertexData vertex = new VertexData();
                    vertex.symbol = required(xml, "symbol");
                    // number uses Integer.parseInt, so coordinates must be whole numbers; for
                    // example x="12.5" refuses the file.
                    vertex.bounds = new Rectangle(number(xml, "x"), number(xml, "y"), number(xml, "width"),
                            number(xml, "height"));
                    vertex.z = number(xml, "z");
                    // Label bounds are optional and the presence of label-x decides; once it is
                    // there, all four label values are required.
                    if (xml.getAttributeValue(null, "label-x") != null) {
                        vertex.label = new Rectangle(number(xml, "label-x"), number(xml, "label-y"),
                                number(xml, "label-width"), number(xml, "label-height"));
                    }
                    // The file's vertex UUID only serves as a key for this model's edges; Importer
                    // creates the vertex without it. A repeated UUID replaces the earlier vertex.
                    model.vertices.put(required(xml, "uuid"), vertex);
                    // A vertex element must be empty; a child element refuses the file.
                    endOfEmpty(xml);
                    break;
                case "edge":
                    model.edges.add(readEdge(xml));
                    break;
                default:
                    throw unexpected(xml);
            }
        }
        return model;
    }

    private static EdgeData readEdge(XMLStreamReader xml) throws XMLStreamException, IOException {
        EdgeData edge = new EdgeData();
        edge.uuid = required(xml, "uuid");
        edge.type = required(xml, "type");
        edge.from = required(xml, "from");
        edge.to = required(xml, "to");
        // The router is optional; a missing id makes Importer.router fall back to the first
        // registered router.
        edge.router = xml.getAttributeValue(null, "router");
        edge.title = required(xml, "title");
        // An edge's children may only be point elements, and their order in the file is the order
        // of the points passed to createEdge.
        while (xml.nextTag() == XMLStreamConstants.START_ELEMENT) {
            if (!xml.getLocalName().equals("point")) {
                throw unexpected(xml);
            }
            edge.points.add(new Point(number(xml, "x"), number(xml, "y")));
            endOfEmpty(xml);
        }
        return edge;
    }

    private static void readAttribute(XMLStreamReader xml, Map<String, String> values)
            throws XMLStreamException, IOException {
        if (!xml.getLocalName().equals("attribute")) {
            throw unexpected(xml);
        }
        // getElementText reads the text and leaves the reader on the end tag, and it throws if the
        // element contains a child element. A repeated type-uuid keeps the last value.
        values.put(required(xml, "type-uuid"), xml.getElementText());
    }

    private static void endOfEmpty(XMLStreamReader xml) throws XMLStreamException, IOException {
        if (xml.nextTag() != XMLStreamConstants.END_ELEMENT) {
            throw unexpected(xml);
        }
    }

    /**
     * For example, an edge element without a from attribute fails with the message "<edge> without
     * from".
     */
    private static String required(XMLStreamReader xml, String name) throws IOException {
        String value = xml.getAttributeValue(null, name);
        if (value == null) {
            throw new IOException("<" + xml.getLocalName() + "> without " + name);
        }
        return value;
    }

    /**
     * A missing attribute fails through required; a value that is not an integer, such as
     * width="abc", fails with "<vertex> with width not a number".
     */
    private static int number(XMLStreamReader xml, String name) throws IOException {
        try {
            return Integer.parseInt(required(xml, name));
        } catch (NumberFormatException ex) {
            throw new IOException("<" + xml.getLocalName() + "> with " + name + " not a number", ex);
        }
    }

    /**
     * The exception is returned rather than thrown, so callers write "throw unexpected(xml)" and
     * the compiler sees that the branch ends there.
     */
    private static IOException unexpected(XMLStreamReader xml) {
        return new IOException("Unexpected <" + xml.getLocalName() + "> at line "
                + xml.getLocation().getLineNumber());
    }

    /**
     * Stores what was read in the workspace.
     */
    private static class Importer {

        private final MTWorkspace workspace;
        private final MTLanguage language;
        /**
         * Looks up the model, symbol and edge types and the symbol variants by the ids stored in
         * the file.
         */
        private final ExtensionsHelperImpl types = new ExtensionsHelperImpl(ExtensionFramework.getContext());
        /**
         * Attribute types of the current repository by UUID; an attribute in the file whose type
         * UUID is not here is skipped.
         */
        private final Map<String, MTAttributeType> attributeTypes = new HashMap<>();
        /** The workspace's symbols by UUID, and those reused for other symbols of the file by its UUID. */
        private final Map<String, MTSymbol> symbolsByUUID = new HashMap<>();

        /**
         * Built only after the file has been fully read and checked, and it takes a snapshot of
         * the workspace's symbols at that moment.
         */
        Importer(MTStore store) {
            this.workspace = store.getCurrentWorkspace();
            this.language = store.getCurrentLanguage();
            for (MTAttributeType type : store.getCurrentRepository().findAttributeTypes()) {
                attributeTypes.put(type.getUUID(), type);
            }
            // Loads every symbol of the workspace once, so each UUID lookup in findSymbol is a map
            // lookup instead of a store query.
            for (MTSymbol symbol : workspace.createQuery().symbols().selectAll().execute()
                    .getIterator(MTSymbol.class)) {
                symbolsByUUID.put(symbol.getUUID(), symbol);
            }
        }

        /**
         * Each model gets a fresh random UUID, so importing the same file twice gives two separate
         * sets of models. Symbols, by contrast, are matched and shared through symbolsByUUID.
         */
        List<MTCompleteModel> add(List<ModelData> models, Map<String, SymbolData> symbols)
                throws MTRemoteChangeException {
            List<MTCompleteModel> created = new ArrayList<>();
            for (ModelData data : models) {
                MTCompleteModel model = workspace.createModel(types.getModelType(data.type),
                        UUID.randomUUID().toString());
                model.setTitle(language, data.title);
                data.attributes.forEach((type, value) -> setAttribute(model, type, value));
                model.save();
                Map<String, MTCompleteVertex> vertices = new HashMap<>();
                for (Map.Entry<String, VertexData> entry : data.vertices.entrySet()) {
                    // symbols.get cannot return null here because read checked every vertex's
                    // symbol. Keying by the file's vertex UUID lets the edges below find their
                    // ends.
                    vertices.put(entry.getKey(), place(model, entry.getValue(), symbols.get(entry.getValue().symbol)));
                }
                for (EdgeData edgeData : data.edges) {
                    // vertices.get cannot return null here because read checked both ends of every
                    // edge against this model's vertices.
                    MTCompleteEdge edge = model.createEdge(types.getEdgeType(edgeData.type),
                            router(edgeData.router), vertices.get(edgeData.from), vertices.get(edgeData.to),
                            edgeData.points);
                    edge.setTitle(language, edgeData.title);
                    edge.queueSave(null);
                }
                created.add(model);
            }
            return created;
        }

        private MTCompleteVertex place(MTCompleteModel model, VertexData data, SymbolData symbolData)
                throws MTRemoteChangeException {
            MTSymbol symbol = findSymbol(symbolData);
            boolean isNew = symbol == null;
            // A symbol is created only when findSymbol finds no match by UUID or by title and
            // type.
            if (isNew) {
                SymbolType type = types.getSymbolType(symbolData.type);
                // The created symbol keeps the file's UUID, so a later import of the same file
                // finds it again by UUID.
                MTCompleteSymbol createdSymbol = workspace.createSymbol(types.getSymbolVariant(type,
                        symbolData.variant), symbolData.uuid);
                createdSymbol.setTitle(language, symbolData.title);
                // As for models, attributes whose type is not in the repository are skipped.
                symbolData.attributes.forEach((uuid, value) -> {
                    if (attributeTypes.containsKey(uuid)) {
                        createdSymbol.getAttribute(attributeTypes.get(uuid)).setData(value);
                    }
                });
                createdSymbol.save();
                symbol = createdSymbol;
                // Recording the new symbol makes later vertices of the same file symbol reuse it
                // instead of creating a second one.
                symbolsByUUID.put(symbol.getUUID(), symbol);
            }
            // addSymbol places the vertex at the file's location, and setBounds then applies the
            // file's size as well.
            MTCompleteVertex vertex = model.addSymbol(symbol, data.bounds.getLocation());
            vertex.setBounds(data.bounds);
            vertex.setZOrder(data.z);
            if (data.label != null) {
                vertex.setLabelBounds(language, data.label);
            }
            // Only the vertex whose import created the symbol is marked with setOwningSymbol; a
            // vertex of a reused symbol is not marked.
            if (isNew) {
                vertex.setOwningSymbol();
            }
            vertex.save();
            return vertex;
        }

        /**
         * @return the workspace's symbol with the UUID, else its first with
         * the title and type, else null
         */
        private MTSymbol findSymbol(SymbolData data) {
            MTSymbol symbol = symbolsByUUID.get(data.uuid);
            // Soft hyphens (U+00AD) are removed before the title is matched. A title that becomes
            // empty is never matched by name, so a symbol whose UUID is unknown then gets created.
            String title = data.title.replace("\u00ad", "");
            if (symbol != null || title.isEmpty()) {
                return symbol;
            }
            // The name search is limited to the store's current language, the same language that
            // imported titles are written in.
            List<Long> ids = workspace.findSymbolsByName(title, Collections.singletonList(language), true, false);
            if (ids.isEmpty()) {
                return null;
            }
            for (MTSymbol named : workspace.createQuery().symbols().select(ids).execute()
                    .getIterator(MTSymbol.class)) {
                // The first symbol in the query's order whose type id equals the file's type wins;
                // other symbols with the same title are ignored.
                if (named.getType().getID().equals(data.type)) {
                    // Caching the match under the file's UUID lets later vertices of that symbol
                    // reuse it without another search.
                    symbolsByUUID.put(data.uuid, named);
                    return named;
                }
            }
            return null;
        }

        private void setAttribute(MTCompleteModel model, String typeUUID, String value) {
            if (attributeTypes.containsKey(typeUUID)) {
                model.getAttribute(attributeTypes.get(typeUUID)).setData(value);
            }
        }

        /**
         * @return the router with the id, else the first one there is
         */
        private static EdgeRouter router(String id) {
            // For example, a stored router id that no registered router has, or no id at all,
            // gives the first registered router, and null if none is registered.
            List<EdgeRouter> routers = ExtensionFramework.getServices(EdgeRouter.class);
            for (EdgeRouter router : routers) {
                if (router.getID().equals(id)) {
                    return router;
                }
            }
            return routers.isEmpty() ? null : routers.get(0);
        }
    }

    private static class SymbolData {
        String uuid;
        String type;
        String variant;
        String title;
        /**
         * Attribute values keyed by attribute type UUID, in file order.
         */
        final Map<String, String> attributes = new LinkedHashMap<>();
    }

    private static class ModelData {
        String type;
        String title;
        final Map<String, String> attributes = new LinkedHashMap<>();
        /**
         * Vertices keyed by their UUID in the file; the key is only used to connect edges and is
         * not stored.
         */
        final Map<String, VertexData> vertices = new LinkedHashMap<>();
        final List<EdgeData> edges = new ArrayList<>();
    }

    private static class VertexData {
        String symbol;
        Rectangle bounds;
        int z;
        /**
         * Null when the vertex element has no label-x attribute.
         */
        Rectangle label;
    }

    private static class EdgeData {
        String uuid;
        String type;
        String from;
        String to;
        String router;
        String title;
        /**
         * The points of the edge in file order, passed unchanged to createEdge.
         */
        final List<Point> points = new ArrayList<>();
    }
}
