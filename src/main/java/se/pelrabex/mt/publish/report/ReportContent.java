package se.pelrabex.mt.publish.report;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * What a report shows of a model: its title, its PNG image and a table of its
 * symbols, a row per symbol with its name and the values of the attribute
 * types that have a value on some symbol.
 */
final class ReportContent {

    private static final Logger LOG = Logger.getLogger(ReportContent.class.getName());

    private final String title;
    private final File image;
    private final List<String> header;
    private final List<List<String>> rows;

    private ReportContent(String title, File image, List<String> header, List<List<String>> rows) {
        this.title = title;
        this.image = image;
        this.header = header;
        this.rows = rows;
    }

    /**
     * Collects the report of the model; the image is drawn into a temporary
     * file that {@link #dispose()} removes.
     */
    static ReportContent of(MTStore store, MTLanguage language, MTCompleteModel model) throws IOException {
        List<MTCompleteSymbol> symbols = new ArrayList<>(model.getSymbols());
        symbols.sort(Comparator.comparing(s -> nonNull(s.getTitle(language)), String.CASE_INSENSITIVE_ORDER));
        List<MTAttributeType> types = new ArrayList<>();
        List<List<String>> values = new ArrayList<>();
        for (MTCompleteSymbol symbol : symbols) {
            values.add(new ArrayList<>());
        }
        for (MTAttributeType type : store.getCurrentRepository().findAttributeTypes()) {
            List<String> column = new ArrayList<>();
            boolean used = false;
            for (MTCompleteSymbol symbol : symbols) {
                MTAttribute attribute = type.getConnectedSymbolTypes().containsKey(symbol.getType())
                        ? symbol.getAttribute(type) : null;
                String value = attribute == null ? "" : nonNull(attribute.getData(language));
                used |= !value.isBlank();
                column.add(value);
            }
            if (used) {
                types.add(type);
                for (int i = 0; i < symbols.size(); i++) {
                    values.get(i).add(column.get(i));
                }
            }
        }
        List<String> header = new ArrayList<>();
        header.add(ReportPublishService.text("ReportPublish.name"));
        types.forEach(type -> header.add(nonNull(type.getTitle())));
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < symbols.size(); i++) {
            List<String> row = new ArrayList<>();
            row.add(nonNull(symbols.get(i).getTitle(language)));
            row.addAll(values.get(i));
            rows.add(row);
        }
        return new ReportContent(nonNull(model.getTitle(language)), writeImage(model, language), header, rows);
    }

    String getTitle() {
        return title;
    }

    /**
     * @return the image of the model, or null if it could not be drawn
     */
    BufferedImage readImage() {
        if (image == null) {
            return null;
        }
        try {
            BufferedImage read = ImageIO.read(image);
            return read != null && read.getWidth() > 1 && read.getHeight() > 1 ? read : null;
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "The model image can't be read", ex);
            return null;
        }
    }

    /**
     * @return the PNG file of the image, or null
     */
    File getImageFile() {
        return image;
    }

    /**
     * @return the titles of the table columns: the name, then attribute types
     */
    List<String> getHeader() {
        return Collections.unmodifiableList(header);
    }

    /**
     * @return a row per symbol, as many cells as {@link #getHeader()}
     */
    List<List<String>> getRows() {
        return Collections.unmodifiableList(rows);
    }

    /**
     * Removes the image file.
     */
    void dispose() {
        if (image != null) {
            try {
                FileUtil.deltree(image.getParentFile());
            } catch (IOException ex) {
                LOG.log(Level.FINE, "The model image could not be removed", ex);
            }
        }
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    /**
     * Draws the model with the registered PNG exporter, as HtmlSiteWriter does.
     *
     * @return the PNG file, or null if no PNG exporter is registered
     */
    private static File writeImage(MTCompleteModel model, MTLanguage language) throws IOException {
        for (ModelImageExporter exporter : ExtensionFramework.getServices(ModelImageExporter.class)) {
            if ("image/png".equals(exporter.getMimeType())) {
                Rectangle bounds = model.getBounds();
                Properties props = new Properties();
                props.setProperty("width", new Length(bounds.getX() + bounds.getWidth(), Unit.PX).toCanonicalString());
                props.setProperty("height", new Length(bounds.getY() + bounds.getHeight(), Unit.PX).toCanonicalString());
                props.setProperty("use.shadows", "true");
                Path dir = Files.createTempDirectory("report-image");
                Path fillImgDir = Files.createTempDirectory("ModelImageExporter");
                props.setProperty("fillImgDirectory", fillImgDir.toString());
                File file = dir.resolve("model.png").toFile();
                try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file.toPath()))) {
                    exporter.write(model, language, out, props);
                } finally {
                    FileUtil.deltree(fillImgDir.toFile());
                }
                return file;
            }
        }
        LOG.warning("No PNG image exporter: the report has no image");
        return null;
    }
}
