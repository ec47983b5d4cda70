/*
 * Lays out a report on A4 pages with PDFBox. An instance holds the document, the content stream of
 * the current page and the baseline y of the last line drawn, measured up from the bottom of the
 * page. newPage opens a stream and sets y just below the top margin, and closePage closes it. row
 * starts a new page whenever the next line would cross the bottom margin. write calls closePage in
 * a finally block so the last stream is closed before save. Every string goes through fit, which
 * drops characters Helvetica can't encode and shortens the text to its width.
 */
package se.pelrabex.mt.publish.report;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Writes a report as PDF with PDFBox: A4 pages with the title, the image
 * scaled to the page width and the symbol table as lines of text in columns.
 */
final class PdfReportWriter {

    /**
     * The layout constants are in PDF points; LEADING is the line step and GAP is the space kept
     * between table columns.
     */
    private static final float MARGIN = 50;
    private static final float TITLE_SIZE = 18;
    private static final float TEXT_SIZE = 10;
    private static final float LEADING = 14;
    private static final float GAP = 6;

    private final PDDocument document;
    private final PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private final PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    /**
     * The stream is null after closePage until newPage opens the next one.
     */
    private PDPageContentStream stream;
    private float y;

    private PdfReportWriter(PDDocument document) {
        this.document = document;
    }

    /**
     * Writes the report into the file.
     */
    static void write(ReportContent content, File file) throws IOException {
        // If writeContent throws, the finally block still closes the stream, but save is skipped
        // and the document is closed by try-with-resources.
        try (PDDocument document = new PDDocument()) {
            PdfReportWriter writer = new PdfReportWriter(document);
            try {
                writer.writeContent(content);
            } finally {
                writer.closePage();
            }
            document.save(file);
        }
    }

    private void writeContent(ReportContent content) throws IOException {
        newPage();
        // A4 is about 595 pt wide, which leaves about 495 pt between the margins.
        float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
        // Text is drawn on its baseline, so y first moves down by the font size to make room for
        // the title.
        y -= TITLE_SIZE;
        text(bold, TITLE_SIZE, MARGIN, fit(bold, TITLE_SIZE, content.getTitle(), width));
        y -= LEADING;

        BufferedImage image = content.readImage();
        if (image != null) {
            // The image is first scaled to the text width, then shrunk if it is taller than the
            // space left above the bottom margin. For example, a 990×2000 image gets 0.5, giving a
            // height of 1000; if about 700 pt is left, the scale becomes 700/2000 = 0.35. This
            // keeps the image on the first page.
            float scale = width / image.getWidth();
            float maxHeight = y - MARGIN;
            if (image.getHeight() * scale > maxHeight) {
                scale = maxHeight / image.getHeight();
            }
            float w = image.getWidth() * scale;
            float h = image.getHeight() * scale;
            PDImageXObject picture = LosslessFactory.createFromImage(document, image);
            // drawImage places the image's lower-left corner at y, so y is lowered by the height
            // first.
            y -= h;
            stream.drawImage(picture, MARGIN, y, w, h);
            y -= LEADING;
        }

        List<String> header = content.getHeader();
        // The columns have equal widths; the header always includes the name column, so its size
        // is at least 1.
        float column = width / header.size();
        row(bold, header, column);
        for (List<String> row : content.getRows()) {
            row(regular, row, column);
        }
    }

    private void row(PDType1Font font, List<String> cells, float column) throws IOException {
        // The page break is checked before each row. The header row is not repeated on later
        // pages.
        if (y - LEADING < MARGIN) {
            closePage();
            newPage();
        }
        y -= LEADING;
        for (int i = 0; i < cells.size(); i++) {
            text(font, TEXT_SIZE, MARGIN + i * column, fit(font, TEXT_SIZE, cells.get(i), column - GAP));
        }
    }

    private void text(PDType1Font font, float size, float x, String text) throws IOException {
        // Empty strings emit no text object at all.
        if (text.isEmpty()) {
            return;
        }
        stream.beginText();
        stream.setFont(font, size);
        // Within a fresh text object this offset is the absolute position on the page.
        stream.newLineAtOffset(x, y);
        stream.showText(text);
        stream.endText();
    }

    private void newPage() throws IOException {
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        stream = new PDPageContentStream(document, page);
        // With A4's height of about 842 pt, the first baseline space starts near 792.
        y = page.getMediaBox().getHeight() - MARGIN;
    }

    private void closePage() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    /**
     * @return the text on one line, without characters the font can't show,
     * shortened to the width
     */
    private static String fit(PDType1Font font, float size, String text, float width) throws IOException {
        StringBuilder shown = new StringBuilder();
        text.codePoints().forEach(c -> {
            // Newlines and tabs become spaces because showText draws a single line. Characters the
            // font refuses to encode become '?'.
            String s = Character.isWhitespace(c) ? " " : new String(Character.toChars(c));
            try {
                font.encode(s);
                shown.append(s);
            } catch (IOException | IllegalArgumentException ex) {
                shown.append('?');
            }
        });
        String line = shown.toString().trim();
        if (width(font, size, line) <= width) {
            return line;
        }
        // Removes one character at a time until the text plus "..." fits. If nothing fits, it
        // returns "..." alone, even when that is wider than the space.
        while (!line.isEmpty() && width(font, size, line + "...") > width) {
            line = line.substring(0, line.length() - 1);
        }
        return line + "...";
    }

    private static float width(PDType1Font font, float size, String text) throws IOException {
        // Glyph widths are given in thousandths of the font size; for example, 500 units at 10 pt
        // is 5 pt.
        return font.getStringWidth(text) / 1000 * size;
    }
}
