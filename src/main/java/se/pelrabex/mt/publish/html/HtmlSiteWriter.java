/*
 * Builds static HTML pages as strings and saves each one as UTF-8. writeIndex links every model to
 * page(i) by its position in the list. writeModel writes the page at that same index, with an
 * optional PNG and a table of symbols sorted by title. Each page's builder comes from start(),
 * which opens the body with an h1, and is passed exactly once to write(), which appends the
 * closing tags. The indexes given to writeModel must therefore match the positions in the list
 * given to writeIndex, or the links point at the wrong pages.
 */
package se.pelrabex.mt.publish.html;

import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Writes the static site of a publication: {@code index.html} listing the
 * models, and per model {@code model-N.html} with its PNG image
 * {@code model-N.png} and a table of its symbols.
 */
final class HtmlSiteWriter {

    private final MTStore store;
    private final MTLanguage language;
    /**
     * When false, the symbol table has only the name column and no attribute types are looked up.
     */
    private final boolean includeAttributes;

    HtmlSiteWriter(MTStore store, MTLanguage language, boolean includeAttributes) {
        this.store = store;
        this.language = language;
        this.includeAttributes = includeAttributes;
    }

    /**
     * Writes the index page.
     *
     * @param title the title of the publication
     */
    void writeIndex(File folder, String title, List<MTModelHeader> models) throws IOException {
        StringBuilder html = start(title);
        html.append("<ul>\n");
        // The link uses the list position, so the third model links to model-2.html; writeModel
        // must be called with the same index for that page to exist.
        for (int i = 0; i < models.size(); i++) {
            html.append("<li><a href=\"").append(page(i)).append("\">")
                    .append(escape(models.get(i).getTitle())).append("</a></li>\n");
        }
        html.append("</ul>\n");
        write(new File(folder, "index.html"), html);
    }

    /**
     * Writes the page and image of the model at the index.
     */
    void writeModel(File folder, int index, MTCompleteModel model) throws IOException {
        String title = model.getTitle(language);
        StringBuilder html = start(title);
        html.append("<p><a href=\"index.html\">&larr;</a></p>\n");
        // The img tag is added only when a PNG exporter was found; otherwise the page shows the
        // table without an image.
        if (writeImage(model, new File(folder, "model-" + index + ".png"))) {
            html.append("<p><img src=\"model-").append(index).append(".png\" alt=\"")
                    .append(escape(title)).append("\"></p>\n");
        }

        // Sorting a new list leaves the collection returned by getSymbols in its own order.
        List<MTCompleteSymbol> symbols = new ArrayList<>(model.getSymbols());
        symbols.sort(Comparator.comparing(s -> s.getTitle(language), String.CASE_INSENSITIVE_ORDER));
        List<MTAttributeType> types = new ArrayList<>();
        if (includeAttributes) {
            // A type becomes a column when it is connected to the symbol type of at least one
            // symbol on this model. The column is kept even if every value in it is empty.
            for (MTAttributeType type : store.getCurrentRepository().findAttributeTypes()) {
                if (symbols.stream().anyMatch(s -> type.getConnectedSymbolTypes().containsKey(s.getType()))) {
                    types.add(type);
                }
            }
        }
        html.append("<table border=\"1\">\n<tr><th>")
                .append(escape(HtmlPublishService.text("HtmlPublish.name"))).append("</th>");
        for (MTAttributeType type : types) {
            html.append("<th>").append(escape(type.getTitle())).append("</th>");
        }
        html.append("</tr>\n");
        for (MTCompleteSymbol symbol : symbols) {
            html.append("<tr><td>").append(escape(symbol.getTitle(language))).append("</td>");
            for (MTAttributeType type : types) {
                // A symbol whose type is not connected to the column's type gets an empty cell, so
                // every row keeps one cell per header column.
                MTAttribute attribute = type.getConnectedSymbolTypes().containsKey(symbol.getType())
                        ? symbol.getAttribute(type) : null;
                // A missing attribute gives an empty cell; escape also turns null data into an
                // empty string.
                html.append("<td>").append(attribute == null ? "" : escape(attribute.getData(language)))
                        .append("</td>");
            }
            html.append("</tr>\n");
        }
        html.append("</table>\n");
        write(new File(folder, page(index)), html);
    }

    /**
     * Shared by the index links and writeModel, so both always agree on the page name for an
     * index.
     */
    static String page(int index) {
        return "model-" + index + ".html";
    }

    /**
     * Draws the model with the registered PNG exporter.
     *
     * @return false if no PNG exporter is registered
     */
    private boolean writeImage(MTCompleteModel model, File file) throws IOException {
        // The first registered exporter reporting image/png is used, and the rest are not tried.
        for (ModelImageExporter exporter : ExtensionFramework.getServices(ModelImageExporter.class)) {
            if ("image/png".equals(exporter.getMimeType())) {
                Rectangle bounds = model.getBounds();
                Properties props = new Properties();
                // Uses the right edge rather than the width, so the image spans from the origin to
                // the model's far corner. For example, bounds at x 100 with width 300 give 400 px.
                props.setProperty("width", new Length(bounds.getX() + bounds.getWidth(), Unit.PX).toCanonicalString());
                props.setProperty("height", new Length(bounds.getY() + bounds.getHeight(), Unit.PX).toCanonicalString());
                props.setProperty("use.shadows", "true");
                // The temporary folder is handed to the exporter as fillImgDirectory and removed
                // in the finally block, even when write throws.
                Path fillImgDir = Files.createTempDirectory("ModelImageExporter");
                props.setProperty("fillImgDirectory", fillImgDir.toString());
                try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file.toPath()))) {
                    exporter.write(model, language, out, props);
                } finally {
                    FileUtil.deltree(fillImgDir.toFile());
                }
                return true;
            }
        }
        return false;
    }

    private static StringBuilder start(String title) {
        return new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>")
                .append(escape(title)).append("</title>\n</head>\n<body>\n<h1>")
                .append(escape(title)).append("</h1>\n");
    }

    private static void write(File file, StringBuilder html) throws IOException {
        // The closing tags are appended here, so callers must not add them, and a builder passed
        // twice would get them twice.
        html.append("</body>\n</html>\n");
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            out.write(html.toString());
        }
    }

    private static String escape(String text) {
        // The ampersand is replaced first so the entities added afterwards are not escaped again:
        // "<" becomes "&lt;", not "&amp;lt;".
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
