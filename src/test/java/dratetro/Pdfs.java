/*
 * Helpers shared by the test classes. make writes a multi-page A4 PDF from drawing callbacks, and
 * convert runs WordDocument.convert and loads the result. The rest pull pieces out of the main
 * part's XML with string splits and regexes, without parsing it. Positions given to text and y are
 * measured from the page top.
 */
package dratetro;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/** Makes the PDFs the tests convert, and reads back the .docx that comes out. */
final class Pdfs {
    /**
     * One page's drawing. It gets the document, needed to create image objects, and an open
     * content stream for that page.
     */
    interface Page {
        void draw(PDDocument doc, PDPageContentStream cs) throws IOException;
    }

    static File make(File dir, String name, Page... pages) throws IOException {
        File f = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            for (Page p : pages) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                // Each page's stream is closed before the next page is added and before the save,
                // so all drawing reaches the file.
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    p.draw(doc, cs);
                }
            }
            doc.save(f);
        }
        return f;
    }

    /** Text at x and y from the page's top, as a user would place it. */
    static void text(PDPageContentStream cs, PDFont font, float size, float x, float top, String s) throws IOException {
        cs.beginText();
        cs.setFont(font, size);
        // PDF y grows upwards from the bottom, so the top offset is subtracted from A4's height.
        cs.newLineAtOffset(x, PDRectangle.A4.getHeight() - top);
        cs.showText(s);
        cs.endText();
    }

    static float y(float top) {
        return PDRectangle.A4.getHeight() - top;
    }

    /** Converts the whole file and returns the main document part's XML. */
    static String convert(File pdf) throws Exception {
        // The output goes beside the PDF with ".docx" appended, so one test can convert several
        // files in one directory.
        File out = new File(pdf.getPath() + ".docx");
        new WordDocument().convert(pdf, out);
        return xml(WordprocessingMLPackage.load(out));
    }

    static String xml(WordprocessingMLPackage pkg) {
        // The XML is pretty-printed, so patterns that span elements must allow whitespace between
        // tags.
        return XmlUtils.marshaltoString(pkg.getMainDocumentPart().getJaxbElement(), true, true);
    }

    /** The text of each w:p, in document order. */
    static List<String> paragraphs(String xml) {
        List<String> list = new ArrayList<>();
        // The piece after the last </w:p> also becomes an entry, usually empty, which is why
        // callers filter out empty texts.
        for (String p : xml.split("</w:p>")) {
            list.add(text(p));
        }
        return list;
    }

    /** The text of the runs that are underlined. */
    static String underlined(String xml) {
        StringBuilder sb = new StringBuilder();
        // Only runs opened as a bare <w:r> with no attributes match, and the lazy match stops at
        // the first closing tag.
        Matcher m = Pattern.compile("<w:r>(.*?)</w:r>", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            if (m.group(1).contains("<w:u ")) {
                sb.append(text(m.group(1)));
            }
        }
        return sb.toString();
    }

    /** The w:r whose text is the given text. */
    static String run(String xml, String text) {
        // The tempered token keeps the match inside one run, and the given text must be the whole
        // of the run's last w:t. No match gives an empty string.
        Matcher m = Pattern.compile("<w:r>(?:(?!</w:r>).)*>" + Pattern.quote(text) + "</w:t>\\s*</w:r>", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group() : "";
    }

    /** The first wp:anchor that holds the given text. */
    static String anchor(String xml, String holds) {
        for (String a : xml.split("<wp:anchor")) {
            // The piece before the first anchor has no closing tag, so indexOf gives -1 and the
            // piece is cut to nothing.
            a = a.substring(0, Math.max(0, a.indexOf("</wp:anchor>")));
            if (a.contains(holds)) {
                return a;
            }
        }
        return "";
    }

    static int count(String xml, String s) {
        // The -1 limit keeps trailing empty pieces, so a match at the very end still counts:
        // "a,b," split on "," gives three pieces, which is two matches. quote makes the search
        // literal.
        return xml.split(Pattern.quote(s), -1).length - 1;
    }

    /** The text of all w:t elements, in document order. */
    static String text(String xml) {
        StringBuilder sb = new StringBuilder();
        // Matches w:t with or without attributes such as xml:space, and leaves the text
        // XML-escaped.
        Matcher m = Pattern.compile("<w:t(?: [^>]*)?>([^<]*)</w:t>").matcher(xml);
        while (m.find()) {
            sb.append(m.group(1));
        }
        return sb.toString();
    }
}
