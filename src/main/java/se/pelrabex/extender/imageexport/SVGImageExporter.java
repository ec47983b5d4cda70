/*
 * Writes a model as SVG by passing a UTF-8 XMLStreamWriter over the output stream to a renderer
 * for the image/svg+xml flavor. write requires width, height and fillImgDirectory in the
 * properties. createRenderer copies these values into renderer attributes, and the format is shown
 * in the UI.
 */
package se.pelrabex.extender.imageexport;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Objects;
import java.util.Properties;

import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

public class SVGImageExporter extends AbstractImageExporter<XMLStreamWriter> {

    private static final FileNameExtensionFilter SVG_FILTER =
            new FileNameExtensionFilter("SVG Image (*.svg)", "svg");

    @Override
    public FileNameExtensionFilter getFilter() {
        return SVG_FILTER;
    }

    @Override
    public boolean isVisibleInUI() {
        return true;
    }

    @Override
    public String getMimeType() {
        return "image/svg+xml";
    }

    @Override
    protected ModelRenderer<XMLStreamWriter> createRenderer(Properties properties) {
        // Properties are mandatory for this renderer, because the size and image directory
        // attributes come from them.
        Objects.requireNonNull(properties, "Can not create renderer without properties");
        ModelRenderer<XMLStreamWriter> renderer = createRenderer("image/svg+xml", XMLStreamWriter.class);
        renderer.setAttribute("width", properties.getProperty("width"));
        renderer.setAttribute("height", properties.getProperty("height"));
        renderer.setAttribute("fillImgDirectory", properties.getProperty("fillImgDirectory"));
        // Both useShadow and use.shadows set the useShadow attribute; when both are present,
        // use.shadows is applied last and wins. Boolean.parseBoolean treats anything other than
        // "true", in any case, as false.
        if (properties.containsKey("useShadow")) {
            boolean useShadow = Boolean.parseBoolean(properties.getProperty("useShadow"));
            renderer.setAttribute("useShadow", useShadow);
        }
        if (properties.containsKey("use.shadows")) {
            //the "use.shadows" key also sets the useShadow attribute
            boolean useShadow = Boolean.parseBoolean(properties.getProperty("use.shadows"));
            renderer.setAttribute("useShadow", useShadow);
        }
        return renderer;
    }

    @Override
    public void write(MTCompleteModel aModel, MTLanguage aLanguage, OutputStream os, Properties properties) throws IOException {
        Objects.requireNonNull(properties, "properties must be specified");
        // Only the presence of each key is checked. The values are handed to the renderer as
        // strings, without parsing.
        if (!properties.containsKey("fillImgDirectory")) {
            throw new IllegalArgumentException("fillImgDirectory must be specified in properties, where temp files are stored");
        }
        if (!properties.containsKey("width")) {
            throw new IllegalArgumentException("width must be specified in properties");

        }
        if (!properties.containsKey("height")) {
            throw new IllegalArgumentException("height must be specified in properties");
        }
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        try {
            // The writer sits on a BufferedWriter, so flush pushes the buffered XML into os before
            // close. Under the StAX contract, closing the writer does not close os itself.
            XMLStreamWriter sw = factory.createXMLStreamWriter(new BufferedWriter(new OutputStreamWriter(os, "UTF-8")));
            render(aModel, aLanguage, sw, properties);
            sw.flush();
            sw.close();
        } catch (XMLStreamException ex) {
            // XMLStreamException is wrapped so that callers only see IOException.
            throw new IOException(ex);
        }
    }

}
