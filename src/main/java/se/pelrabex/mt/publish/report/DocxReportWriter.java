/*
 * Writes a ReportContent into a Word file with POI: a bold 18 pt title, the model picture scaled
 * to the text width, and a table with a header row and one row per symbol. The picture bytes are
 * streamed from the PNG file on disk. readImage is used only for the image size and to skip an
 * image that is missing or unreadable. The document is built in memory, written to the file in one
 * step and then closed.
 */
package se.pelrabex.mt.publish.report;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Writes a report as a Word document with POI: the title, the image scaled to
 * the page width and the symbol table as a Word table.
 */
final class DocxReportWriter {

    /** The width of the text on a Letter or A4 page with 1 inch margins, in points. */
    private static final double PAGE_WIDTH = 6 * 72;

    /**
     * Only the static write method is used, so no instances are made.
     */
    private DocxReportWriter() {
    }

    /**
     * Writes the report into the file.
     */
    static void write(ReportContent content, File file) throws IOException {
        try (XWPFDocument document = new XWPFDocument()) {
            XWPFRun title = document.createParagraph().createRun();
            title.setBold(true);
            title.setFontSize(18);
            title.setText(content.getTitle());

            BufferedImage image = content.readImage();
            if (image != null) {
                // Each pixel is treated as one point, and small images are enlarged as well. For
                // example, an 864 px wide image gets scale 0.5, giving 432 pt; the height is
                // scaled by the same factor. Units.toEMU converts the points to the EMU that
                // addPicture expects.
                double scale = PAGE_WIDTH / image.getWidth();
                try (InputStream in = Files.newInputStream(content.getImageFile().toPath())) {
                    document.createParagraph().createRun().addPicture(in, Document.PICTURE_TYPE_PNG, "model.png",
                            Units.toEMU(image.getWidth() * scale), Units.toEMU(image.getHeight() * scale));
                } catch (InvalidFormatException ex) {
                    // Wrapped so that callers handle only IOException.
                    throw new IOException("The model image can't be added", ex);
                }
            }

            List<String> header = content.getHeader();
            // Row 0 holds the header. cells fills cell i for text i, so each row must have no more
            // texts than the header has columns.
            XWPFTable table = document.createTable(content.getRows().size() + 1, header.size());
            cells(table.getRow(0), header, true);
            for (int i = 0; i < content.getRows().size(); i++) {
                cells(table.getRow(i + 1), content.getRows().get(i), false);
            }

            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                document.write(out);
            }
        }
    }

    /**
     * Writes into the first paragraph of each cell and does not create a new paragraph.
     */
    private static void cells(XWPFTableRow row, List<String> texts, boolean bold) {
        for (int i = 0; i < texts.size(); i++) {
            XWPFRun run = row.getCell(i).getParagraphs().get(0).createRun();
            run.setBold(bold);
            run.setText(texts.get(i));
        }
    }
}
