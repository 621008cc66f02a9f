/*
 * Builds small one-, two- or three-page A4 PDFs with PDFBox, runs each through
 * WordDocument.convert using the Pdfs helpers, and checks the main document part's XML by string
 * and regex matching. Each test draws one kind of content and asserts the WordprocessingML or
 * DrawingML that must come out. The kinds are styled runs, columns, ruled tables, merged cells,
 * vector shapes, text boxes, turned text, images, dot leaders and crowded pages. Positions are
 * given from the page top through Pdfs.y. Expected offsets and sizes are points times 12700 EMU.
 */
package dratetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each kind of page content, from a PDF through WordDocument.convert to the .docx. */
class ConvertTest {
    /**
     * JUnit makes a fresh temporary directory for each test, so the PDFs and .docx files written
     * by one test never meet those of another.
     */
    @TempDir
    File dir;

    @Test
    void runsKeepTheirFontsSizesBoldItalicAndColourInReadingOrder() throws Exception {
        // The plain, italic and red runs share the baseline at 110, while the bold heading is
        // drawn second but sits higher at 80, so reading order must put the heading first.
        String xml = Pdfs.convert(Pdfs.make(dir, "styles.pdf", (d, cs) -> {
            Pdfs.text(cs, PDType1Font.TIMES_ROMAN, 12, 72, 110, "Plain words then ");
            Pdfs.text(cs, PDType1Font.HELVETICA_BOLD, 16, 72, 80, "Bold heading");
            cs.beginText();
            cs.setFont(PDType1Font.TIMES_ITALIC, 12);
            // Starts the italic text exactly where the plain run ends, so the three runs form one
            // line. Font widths are in thousandths of the size, so the width of "Plain words then
            // " in Times at 12 pt is getStringWidth times 12 divided by 1000.
            cs.newLineAtOffset(72 + PDType1Font.TIMES_ROMAN.getStringWidth("Plain words then ") * 12 / 1000, Pdfs.y(110));
            cs.showText("italic words ");
            // The colour changes inside the same text object, so "red" differs from "italic words
            // " in colour and font but not in position.
            cs.setNonStrokingColor(Color.RED);
            cs.setFont(PDType1Font.TIMES_ROMAN, 12);
            cs.showText("red");
            cs.endText();
        }));
        assertEquals("Bold heading", Pdfs.paragraphs(xml).stream().filter(t -> !t.isEmpty()).findFirst().get());
        assertTrue(Pdfs.text(xml).endsWith("Plain words then italic words red"), xml);
        String bold = Pdfs.run(xml, "Bold heading");
        // w:sz counts half points, so the 16 pt heading gives 32 and the 12 pt italic run gives
        // 24.
        assertTrue(bold.contains("<w:b/>") && bold.contains("<w:sz w:val=\"32\"/>") && bold.contains("w:ascii=\"Helvetica-Bold\""), bold);
        String italic = Pdfs.run(xml, "italic words ");
        assertTrue(italic.contains("<w:i/>") && italic.contains("<w:sz w:val=\"24\"/>") && !italic.contains("<w:b/>"), italic);
        assertTrue(Pdfs.run(xml, "red").contains("<w:color w:val=\"ff0000\"/>"), xml);
    }

    @Test
    void textInTwoColumnsBecomesASectionOfTwoColumns() throws Exception {
        String xml = Pdfs.convert(Pdfs.make(dir, "columns.pdf", (d, cs) -> {
            for (int i = 0; i < 4; i++) {
                // The right column starts at 320, and each of its lines sits 4 pt higher than its
                // left partner. The halves do not share baselines, so the page must read as two
                // columns rather than as four split lines.
                Pdfs.text(cs, PDType1Font.TIMES_ROMAN, 11, 60, 100 + i * 14, "Left column line " + i);
                Pdfs.text(cs, PDType1Font.TIMES_ROMAN, 11, 320, 96 + i * 14, "Right column line " + i);
            }
        }));
        assertTrue(xml.contains("<w:cols w:equalWidth=\"false\" w:num=\"2\" w:sep=\"false\">"), xml);
        // A column break must end the left column's text before the right column's text begins.
        assertTrue(xml.contains("<w:br w:type=\"column\"/>"), xml);
        assertTrue(Pdfs.text(xml).contains("Left column line 3") && Pdfs.text(xml).contains("Right column line 3"), xml);
    }

    @Test
    void aTableRuledWithLinesBecomesATableOfItsCells() throws Exception {
        String[] words = { "alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta", "theta", "iota" };
        String xml = Pdfs.convert(Pdfs.make(dir, "table.pdf", (d, cs) -> {
            Pdfs.text(cs, PDType1Font.HELVETICA, 12, 72, 80, "A line of text above the table.");
            // Four horizontal rules 24 pt apart and four vertical rules 100 pt apart bound a grid
            // of three rows by three cells, from x 72 to 372.
            for (int i = 0; i <= 3; i++) {
                cs.moveTo(72, Pdfs.y(120 + i * 24));
                cs.lineTo(372, Pdfs.y(120 + i * 24));
                cs.moveTo(72 + i * 100, Pdfs.y(120));
                cs.lineTo(72 + i * 100, Pdfs.y(192));
            }
            cs.stroke();
            for (int i = 0; i < 9; i++) {
                // Each word sits 6 pt inside its cell and 17 pt below its row's top rule, filled
                // row by row, so the first table must read the words in order.
                Pdfs.text(cs, PDType1Font.HELVETICA, 11, 78 + (i % 3) * 100, 137 + (i / 3) * 24, words[i]);
            }
            // A closed rectangle with no text inside, drawn well below the table; it must not add
            // a table.
            cs.addRect(200, Pdfs.y(460), 200, 60);
            cs.stroke();
        }, (d, cs) -> {
            // a table of one row, on a page after one that held a box
            for (int i = 0; i <= 3; i++) {
                cs.moveTo(72 + i * 100, Pdfs.y(120));
                cs.lineTo(72 + i * 100, Pdfs.y(144));
            }
            cs.moveTo(72, Pdfs.y(120));
            cs.lineTo(372, Pdfs.y(120));
            cs.moveTo(72, Pdfs.y(144));
            cs.lineTo(372, Pdfs.y(144));
            cs.stroke();
        }, (d, cs) -> {
            // two tables with no rules at their sides, one under the other
            for (int top : new int[] { 120, 300 }) {
                for (int i = 0; i <= 3; i++) {
                    cs.moveTo(72, Pdfs.y(top + i * 24));
                    cs.lineTo(372, Pdfs.y(top + i * 24));
                }
                for (int i = 1; i <= 2; i++) {
                    cs.moveTo(72 + i * 100, Pdfs.y(top));
                    cs.lineTo(72 + i * 100, Pdfs.y(top + 72));
                }
            }
            cs.stroke();
        }));
        // There are four tables: the 3 by 3 grid on page one, the single row of three cells on
        // page two, and two 3 by 3 tables on page three. That gives 3 + 1 + 3 + 3 = 10 rows and 9
        // + 3 + 9 + 9 = 30 cells.
        assertEquals(4, Pdfs.count(xml, "<w:tbl>"));
        assertEquals(10, Pdfs.count(xml, "<w:tr>"));
        assertEquals(30, Pdfs.count(xml, "<w:tc>"));
        // The first table in document order is page one's grid, the only table holding text.
        String table = xml.substring(xml.indexOf("<w:tbl>"), xml.indexOf("</w:tbl>"));
        assertEquals(String.join("", words), Pdfs.text(table));
    }

    @Test
    void cellsMergedDownAColumnSpanOnlyTheRowsTheyMerge() throws Exception {
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        String xml = Pdfs.convert(Pdfs.make(dir, "merged.pdf", (d, cs) -> {
            Pdfs.text(cs, PDType1Font.HELVETICA, 12, 72, 80, "A line of text above the table.");
            // the first column holds two cells of two rows each; the lower one holds a picture
            for (int i = 0; i <= 4; i++) {
                // The odd rules, at 144 and 192, start at 172 and so skip the first column. That
                // column holds two cells, rows one and two and rows three and four, while the
                // other columns keep four cells each.
                cs.moveTo(i % 2 == 0 ? 72 : 172, Pdfs.y(120 + i * 24));
                cs.lineTo(372, Pdfs.y(120 + i * 24));
            }
            for (int i = 0; i <= 3; i++) {
                cs.moveTo(72 + i * 100, Pdfs.y(120));
                cs.lineTo(72 + i * 100, Pdfs.y(216));
            }
            cs.stroke();
            Pdfs.text(cs, PDType1Font.HELVETICA, 11, 78, 137, "upper");
            // The picture is 16 pt high with its bottom at 188 from the top, so it lies from 172
            // to 188, inside the lower merged cell.
            cs.drawImage(LosslessFactory.createFromImage(d, img), 80, Pdfs.y(188), 40, 16);
        }));
        // Each of the two merged cells opens with restart and covers one more row with continue.
        assertEquals(2, Pdfs.count(xml, "<w:vMerge w:val=\"restart\"/>"), xml);
        assertEquals(2, Pdfs.count(xml, "<w:vMerge w:val=\"continue\"/>"), xml);
        // the upper cell does not reach the picture, so it is not put behind the text
        assertTrue(Pdfs.anchor(xml, "<pic:pic>").contains("behindDoc=\"false\""), xml);
    }

    @Test
    void aFilledRectangleAndADiagonalLineBecomeShapesInTheirColours() throws Exception {
        String xml = Pdfs.convert(Pdfs.make(dir, "shapes.pdf", (d, cs) -> {
            Pdfs.text(cs, PDType1Font.HELVETICA, 12, 72, 80, "Some text far above the shapes.");
            cs.setNonStrokingColor(Color.BLUE);
            // A 120 by 80 pt rectangle whose bottom-left corner is 300 from the top, so its top
            // edge is at 220.
            cs.addRect(100, Pdfs.y(300), 120, 80);
            cs.fill();
            cs.setStrokingColor(new Color(0, 128, 0));
            cs.moveTo(300, Pdfs.y(220));
            cs.lineTo(450, Pdfs.y(350));
            cs.stroke();
        }));
        // There is one wps:wsp for the rectangle and one for the line, each with its own VML
        // fallback.
        assertEquals(2, Pdfs.count(xml, "<wps:wsp>"));
        assertEquals(2, Pdfs.count(xml, "<mc:Fallback>"));
        String rect = Pdfs.anchor(xml, "0000ff");
        // 100 pt from the left is 100 * 12700 = 1270000 EMU, and the top at 220 pt is 220 * 12700
        // = 2794000 EMU.
        assertTrue(rect.contains("<wp:posOffset>1270000</wp:posOffset>") && rect.contains("<wp:posOffset>2794000</wp:posOffset>")
                && rect.matches("(?s).*<a:solidFill>\\s*<a:srgbClr val=\"0000ff\"/>.*"), rect);
        String line = Pdfs.anchor(xml, "008000");
        // The stroked line has no fill and a 1 pt outline, 12700 EMU wide, in the stroking colour.
        assertTrue(line.matches("(?s).*<a:noFill/>\\s*<a:ln w=\"12700\">\\s*<a:solidFill>\\s*<a:srgbClr val=\"008000\"/>.*")
                && line.contains("<a:lnTo>"), line);
        // the VML fallback closes the rectangle's outline
        assertTrue(xml.contains("path=\"m0,1016000l1524000,1016000l1524000,0l0,0x\""), xml);
    }

    @Test
    void textInABorderedBoxBecomesATextBox() throws Exception {
        String xml = Pdfs.convert(Pdfs.make(dir, "box.pdf", (d, cs) -> {
            Pdfs.text(cs, PDType1Font.HELVETICA, 12, 72, 80, "Body text above the box.");
            // The box spans 200 to 400 across and 200 to 260 down from the top, and the text
            // baseline at 225 falls inside it.
            cs.addRect(200, Pdfs.y(260), 200, 60);
            cs.stroke();
            Pdfs.text(cs, PDType1Font.HELVETICA, 12, 210, 225, "Inside the box");
        }));
        String box = xml.substring(xml.indexOf("<wps:txbx>"), xml.indexOf("</wps:txbx>"));
        assertEquals("Inside the box", Pdfs.text(box));
        // No negative line spacing may be written inside the text box.
        assertFalse(box.contains("w:line=\"-"), box);
        assertTrue(xml.contains("<wps:cNvSpPr txBox=\"true\"/>") && xml.contains("<v:textbox>"), xml);
        // The box's text follows the body paragraph above it in reading order.
        assertTrue(Pdfs.text(xml).startsWith("Body text above the box.Inside the box"), xml);
    }

    @Test
    void textTurnedByNinetyDegreesBecomesARotatedTextShape() throws Exception {
        String xml = Pdfs.convert(Pdfs.make(dir, "rotated.pdf", (d, cs) -> {
            Pdfs.text(cs, PDType1Font.HELVETICA, 12, 72, 80, "Body text at the top.");
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA, 14);
            // Turns the text a quarter turn counter-clockwise about its start point; the second
            // string below is turned half a turn.
            cs.setTextMatrix(Matrix.getRotateInstance(Math.PI / 2, 300, Pdfs.y(400)));
            cs.showText("Turned text");
            cs.setTextMatrix(Matrix.getRotateInstance(Math.PI, 400, Pdfs.y(600)));
            cs.showText("Upside down");
            cs.endText();
        }));
        String shape = Pdfs.anchor(xml, "Turned");
        // DrawingML turns clockwise in 60000ths of a degree, so a quarter turn counter-clockwise
        // is 270 * 60000 = 16200000.
        assertTrue(shape.contains("<a:xfrm rot=\"16200000\">"), shape);
        assertEquals("Turned text", Pdfs.text(shape));
        // each angle's chars become their own shape, once
        assertEquals(2, Pdfs.count(xml, "<wp:anchor"), xml);
        assertEquals("Upside down", Pdfs.text(Pdfs.anchor(xml, "Upside")));
    }

    @Test
    void anImageDrawnTwiceBecomesTwoPicturesOfOneImagePart() throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // One red pixel keeps the image from being all one colour.
        img.setRGB(5, 5, 0xFF0000);
        File pdf = Pdfs.make(dir, "image.pdf", (d, cs) -> {
            Pdfs.text(cs, PDType1Font.HELVETICA, 12, 72, 80, "Body text at the top.");
            PDImageXObject x = LosslessFactory.createFromImage(d, img);
            cs.drawImage(x, 100, Pdfs.y(300), 160, 120);
            cs.drawImage(x, 300, Pdfs.y(600), 80, 60);
        });
        File out = new File(dir, "image.docx");
        new WordDocument().convert(pdf, out);
        WordprocessingMLPackage pkg = WordprocessingMLPackage.load(out);
        String xml = Pdfs.xml(pkg);
        assertEquals(2, Pdfs.count(xml, "<pic:pic>"));
        // Both drawings use the same PDImageXObject, so the package must hold a single image part.
        assertEquals(1, pkg.getParts().getParts().values().stream().filter(p -> p instanceof BinaryPartAbstractImage).count());
        String first = Pdfs.anchor(xml, "<wp:posOffset>1270000</wp:posOffset>");
        // The first drawing is 160 by 120 pt with its bottom at 300 from the top, so its top is at
        // 180. Multiplying 100, 180, 160 and 120 pt by 12700 gives 1270000, 2286000, 2032000 and
        // 1524000 EMU.
        assertTrue(first.contains("<wp:posOffset>1270000</wp:posOffset>") && first.contains("<wp:posOffset>2286000</wp:posOffset>")
                && first.contains("<wp:extent cx=\"2032000\" cy=\"1524000\"/>"), first);
    }

    @Test
    void aRowOfDotsBeforeAPageNumberBecomesATabWithADotLeader() throws Exception {
        String xml = Pdfs.convert(Pdfs.make(dir, "leader.pdf", (d, cs) -> {
            Pdfs.text(cs, PDType1Font.HELVETICA, 12, 72, 100, "Chapter one.................................. 12");
        }));
        assertTrue(xml.contains("w:leader=\"dot\""), xml);
        assertEquals(1, Pdfs.count(xml, "<w:tab/>"));
        // The dots and the space before the page number are replaced by the single tab, so no two
        // dots remain in the text.
        assertTrue(Pdfs.text(xml).startsWith("Chapter one") && Pdfs.text(xml).endsWith("12") && !Pdfs.text(xml).contains(".."), xml);
    }

    @Test
    void aPageOfMoreThan250ShapesBecomesOnePageImage() throws Exception {
        String xml = Pdfs.convert(Pdfs.make(dir, "many.pdf", (d, cs) -> {
            Pdfs.text(cs, PDType1Font.HELVETICA, 12, 72, 80, "A page of dots.");
            for (int i = 0; i < 300; i++) {
                // Draws three hundred filled 4 by 4 pt squares in a 20 by 15 grid, 20 pt apart,
                // which is more than the 250 shapes named in the test.
                cs.addRect(72 + (i % 20) * 20, Pdfs.y(120 + (i / 20) * 20), 4, 4);
                cs.fill();
            }
        }));
        assertEquals(1, Pdfs.count(xml, "<pic:pic>"));
        assertEquals(0, Pdfs.count(xml, "<a:custGeom>"));
        // The page image takes A4's extent in whole points, 595 by 842, times 12700 EMU.
        assertTrue(xml.contains("<wp:extent cx=\"7556500\" cy=\"10693400\"/>"), xml);
    }
}
