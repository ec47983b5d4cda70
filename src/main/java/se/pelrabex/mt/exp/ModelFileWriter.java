package se.pelrabex.mt.exp;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Writes models to a model export file (.mtx): one XML document,
 * <pre>
 * &lt;model-export version="1"&gt;
 *   &lt;symbol uuid type variant title&gt; &lt;attribute type-uuid&gt;value&lt;/attribute&gt;... &lt;/symbol&gt;...
 *   &lt;model uuid type title&gt;
 *     &lt;attribute type-uuid&gt;value&lt;/attribute&gt;...
 *     &lt;vertex uuid symbol x y width height z label-x label-y label-width label-height/&gt;...
 *     &lt;edge uuid type from to router title&gt; &lt;point x y/&gt;... &lt;/edge&gt;...
 *   &lt;/model&gt;...
 * &lt;/model-export&gt;
 * </pre>
 * Each symbol is written once, before the models; a vertex names its symbol
 * and an edge its end vertices by UUID. Titles, label bounds and attribute
 * values are those of the store's current language.
 */
public final class ModelFileWriter {

    /** The file name extension of model export files, without the dot. */
    public static final String EXTENSION = "mtx";

    /** The root element of a model export. */
    public static final String ROOT = "model-export";

    /** The version of the format this writer writes. */
    public static final String VERSION = "1";

    private ModelFileWriter() {
    }

    /**
     * Writes the models with their symbols, vertices and edges. The stream is
     * left open.
     *
     * @param models loaded models of the current repository
     * @param out where to write
     * @throws IOException if the file cannot be written
     */
    public static void write(List<MTCompleteModel> models, OutputStream out) throws IOException {
        List<MTAttributeType> attributeTypes = ExtensionFramework.getStore().getCurrentRepository()
                .findAttributeTypes();
        try {
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            newLine(xml, 0);
            xml.writeStartElement(ROOT);
            xml.writeAttribute("version", VERSION);
            Set<String> written = new HashSet<>();
            for (MTCompleteModel model : models) {
                for (MTCompleteSymbol symbol : model.getSymbols()) {
                    if (written.add(symbol.getUUID())) {
                        writeSymbol(xml, symbol, attributeTypes);
                    }
                }
            }
            for (MTCompleteModel model : models) {
                writeModel(xml, model, attributeTypes);
            }
            newLine(xml, 0);
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.flush();
            xml.close();
        } catch (XMLStreamException ex) {
            throw new IOException(ex);
        }
    }

    private static void writeSymbol(XMLStreamWriter xml, MTCompleteSymbol symbol, List<MTAttributeType> types)
            throws XMLStreamException {
        newLine(xml, 1);
        xml.writeStartElement("symbol");
        xml.writeAttribute("uuid", symbol.getUUID());
        xml.writeAttribute("type", symbol.getTypeID());
        xml.writeAttribute("variant", symbol.getVariant().getID());
        String title = symbol.getRawTitle().isEmpty() ? symbol.getTitle() : symbol.getRawTitle();
        xml.writeAttribute("title", text(title));
        for (MTAttributeType type : types) {
            writeAttribute(xml, symbol.getAttribute(type), 2);
        }
        newLine(xml, 1);
        xml.writeEndElement();
    }

    private static void writeModel(XMLStreamWriter xml, MTCompleteModel model, List<MTAttributeType> types)
            throws XMLStreamException {
        newLine(xml, 1);
        xml.writeStartElement("model");
        xml.writeAttribute("uuid", model.getUUID());
        xml.writeAttribute("type", model.getTypeID());
        xml.writeAttribute("title", text(model.getTitle()));
        for (MTAttributeType type : types) {
            writeAttribute(xml, model.getAttribute(type), 2);
        }
        for (MTCompleteVertex vertex : model.getVertices()) {
            newLine(xml, 2);
            xml.writeEmptyElement("vertex");
            xml.writeAttribute("uuid", vertex.getUUID());
            xml.writeAttribute("symbol", vertex.getSymbol().getUUID());
            Rectangle bounds = vertex.getBounds();
            xml.writeAttribute("x", Integer.toString(bounds.x));
            xml.writeAttribute("y", Integer.toString(bounds.y));
            xml.writeAttribute("width", Integer.toString(bounds.width));
            xml.writeAttribute("height", Integer.toString(bounds.height));
            xml.writeAttribute("z", Integer.toString(vertex.getZOrder()));
            Rectangle label = vertex.getLabelBounds();
            if (label != null) {
                xml.writeAttribute("label-x", Integer.toString(label.x));
                xml.writeAttribute("label-y", Integer.toString(label.y));
                xml.writeAttribute("label-width", Integer.toString(label.width));
                xml.writeAttribute("label-height", Integer.toString(label.height));
            }
        }
        for (MTCompleteEdge edge : model.getEdges()) {
            writeEdge(xml, edge);
        }
        newLine(xml, 1);
        xml.writeEndElement();
    }

    private static void writeEdge(XMLStreamWriter xml, MTCompleteEdge edge) throws XMLStreamException {
        newLine(xml, 2);
        xml.writeStartElement("edge");
        xml.writeAttribute("uuid", edge.getUUID());
        xml.writeAttribute("type", edge.getType().getID());
        xml.writeAttribute("from", edge.getFrom().getUUID());
        xml.writeAttribute("to", edge.getTo().getUUID());
        if (edge.getEdgeRouter() != null) {
            xml.writeAttribute("router", edge.getEdgeRouter().getID());
        }
        xml.writeAttribute("title", text(edge.getTitle()));
        for (Point point : edge.getPath().getControlPoints()) {
            newLine(xml, 3);
            xml.writeEmptyElement("point");
            xml.writeAttribute("x", Integer.toString(point.x));
            xml.writeAttribute("y", Integer.toString(point.y));
        }
        newLine(xml, 2);
        xml.writeEndElement();
    }

    private static void writeAttribute(XMLStreamWriter xml, MTAttribute attribute, int depth)
            throws XMLStreamException {
        if (attribute != null && !attribute.isEmpty()) {
            newLine(xml, depth);
            xml.writeStartElement("attribute");
            xml.writeAttribute("type-uuid", attribute.getType().getUUID());
            xml.writeCharacters(text(attribute.getData()));
            xml.writeEndElement();
        }
    }

    private static String text(String s) {
        return s == null ? "" : StringUtil.stripInvalidXMLCharacters(s);
    }

    private static void newLine(XMLStreamWriter xml, int depth) throws XMLStreamException {
        xml.writeCharacters("\n" + "  ".repeat(depth));
    }
}
