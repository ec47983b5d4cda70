/*
 * Builds the program's model extension from a data file on the class path, parsed with DOM. load
 * reads all families first; each family creates its model, symbol and edge types and adds them
 * both to the extension's flat lists and to the family. Recommendations are read next, and they
 * can refer to any family's types because all families are already read, whatever their order in
 * the file. Any invalid content surfaces as IOException from load. Getters return unmodifiable
 * views, and recommendations are looked up by a "from->to" key built from symbol type ids.
 */
package se.pelrabex.mt.models;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

/**
 * The program's model extension: the families, model, symbol and relation
 * types and relation recommendations of the data file {@value #DATA_FILE}.
 * The types are read once and not changed afterwards; only the families'
 * lists may change.
 */
class ModelExtensionImpl implements ModelExtension {

    /**
     * A relative resource name, which Class.getResourceAsStream resolves against this class's
     * package.
     */
    static final String DATA_FILE = "model-types.xml";

    private final UUID uuid;
    private final String name;
    private final List<ModelFamily> families = new ArrayList<>();
    private final List<ModelType> modelTypes = new ArrayList<>();
    private final List<SymbolType> symbolTypes = new ArrayList<>();
    private final List<EdgeType> edgeTypes = new ArrayList<>();
    /** Recommended relation types by {@link #key} of the symbol types, best first. */
    private final Map<String, List<EdgeType>> recommendations = new HashMap<>();

    private ModelExtensionImpl(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /**
     * Reads the extension from the data file.
     *
     * @throws IOException if the data file cannot be read or is not valid
     */
    static ModelExtensionImpl load() throws IOException {
        try (InputStream in = ModelExtensionImpl.class.getResourceAsStream(DATA_FILE)) {
            // getResourceAsStream returns null instead of throwing when the resource is absent, so
            // the missing file is turned into an IOException here.
            if (in == null) {
                throw new IOException("Missing data file " + DATA_FILE);
            }
            // Element.getAttribute returns an empty string for an absent attribute. A missing or
            // malformed uuid therefore makes UUID.fromString throw IllegalArgumentException, which
            // becomes the IOException below.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            ModelExtensionImpl ext = new ModelExtensionImpl(UUID.fromString(root.getAttribute("uuid")),
                    root.getAttribute("name"));
            // Families must all be read before any recommendation, because readRecommendation
            // looks its types up in the lists they fill.
            for (Element family : children(root, "family")) {
                ext.readFamily(family);
            }
            for (Element recommendation : children(root, "recommendation")) {
                ext.readRecommendation(recommendation);
            }
            return ext;
        } catch (ParserConfigurationException | SAXException | IllegalArgumentException ex) {
            throw new IOException("Invalid data file " + DATA_FILE, ex);
        }
    }

    private void readFamily(Element e) {
        ModelFamilyImpl family = new ModelFamilyImpl(this, e.getAttribute("id"), e.getAttribute("name"));
        families.add(family);
        // Each type goes into the extension's list and into its family. An id repeated in two
        // families makes two separate objects, and find returns the first.
        for (Element m : children(e, "modelType")) {
            ModelType type = new ModelTypeImpl(this, family, m.getAttribute("id"), m.getAttribute("name"));
            modelTypes.add(type);
            family.addModelType(type);
        }
        for (Element s : children(e, "symbolType")) {
            SymbolTypeImpl type = new SymbolTypeImpl(this, s.getAttribute("id"), s.getAttribute("name"));
            for (Element v : children(s, "variant")) {
                // Variant sizes must be integers; for example width="80.5" makes parseInt throw,
                // and load then fails.
                Dimension size = new Dimension(Integer.parseInt(v.getAttribute("width")),
                        Integer.parseInt(v.getAttribute("height")));
                type.addVariant(new SymbolVariantImpl(type, v.getAttribute("id"), v.getAttribute("name"), size));
            }
            // A symbol type needs at least one variant, otherwise the whole data file is refused.
            if (type.getVariants().isEmpty()) {
                throw new IllegalArgumentException("Symbol type without variants: " + type.getID());
            }
            symbolTypes.add(type);
            family.addSymbolType(type);
        }
        for (Element r : children(e, "edgeType")) {
            EdgeType type = new EdgeTypeImpl(this, r.getAttribute("id"), r.getAttribute("name"),
                    r.getAttribute("forward"), r.getAttribute("reverse"));
            edgeTypes.add(type);
            family.addEdgeType(type);
        }
    }

    private void readRecommendation(Element e) {
        // An unknown edge type id throws before any key is added.
        EdgeType edgeType = find(edgeTypes, e.getAttribute("edgeType"));
        // Both lists are split on whitespace and every pair gets the type; for example from="a b"
        // to="c" adds it under "a->c" and "b->c".
        for (String from : e.getAttribute("from").trim().split("\\s+")) {
            for (String to : e.getAttribute("to").trim().split("\\s+")) {
                // an unknown symbol type is an error in the data file
                find(symbolTypes, from);
                find(symbolTypes, to);
                // Repeated recommendations append to the list, so the order of the elements in the
                // file gives the best-first order, and a repeated element adds the same type
                // twice.
                recommendations.computeIfAbsent(key(from, to), k -> new ArrayList<>()).add(edgeType);
            }
        }
    }

    /**
     * Linear search by id that throws IllegalArgumentException for an unknown id; load catches it.
     */
    private static <T extends Type> T find(List<T> types, String id) {
        for (T type : types) {
            if (type.getID().equals(id)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown type: " + id);
    }

    /**
     * Collects only direct children with the tag, unlike getElementsByTagName, which searches all
     * descendants; so the variants of one symbol type do not leak into another element's list.
     */
    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child && child.getTagName().equals(tag)) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * For example, symbol types with ids "task" and "event" give the key "task->event".
     */
    private static String key(String fromID, String toID) {
        return fromID + "->" + toID;
    }

    @Override
    public UUID getUUID() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getName(Locale locale) {
        return name;
    }

    @Override
    public Collection<? extends ModelFamily> getFamilies() {
        return Collections.unmodifiableList(families);
    }

    @Override
    public Collection<? extends ModelType> getModelTypes() {
        return Collections.unmodifiableList(modelTypes);
    }

    @Override
    public Collection<? extends SymbolType> getSymbolTypes() {
        return Collections.unmodifiableList(symbolTypes);
    }

    @Override
    public Collection<? extends EdgeType> getEdgeTypes() {
        return Collections.unmodifiableList(edgeTypes);
    }

    @Override
    public List<? extends EdgeType> getEdgeRecommendations(SymbolType from, SymbolType to) {
        // A null symbol type gives an empty list rather than an exception.
        if (from == null || to == null) {
            return Collections.emptyList();
        }
        List<EdgeType> result = recommendations.get(key(from.getID(), to.getID()));
        // The list handed out is an unmodifiable view of the stored list, and a pair without
        // recommendations gives an empty list.
        return result == null ? Collections.emptyList() : Collections.unmodifiableList(result);
    }

    /**
     * Recommendations are never forced: any relation type of the family may
     * be used.
     */
    @Override
    public boolean isEdgeRecommendationsForced(SymbolType from, SymbolType to) {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
