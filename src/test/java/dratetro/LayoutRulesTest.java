/*
 * Checks, through full conversions, the rules that turn drawn text into paragraphs and runs. They
 * cover when lines join into one paragraph, when a gap becomes a space or a tab stop, when a rule
 * under words becomes an underline, and when a large first letter becomes a drop cap. Each test
 * places text at exact positions and often uses font widths to line up rules and boxes with
 * particular words.
 */
package dratetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The layout rules that line building, merging and underlining rest on, through convert. */
class LayoutRulesTest {
    @TempDir
    File dir;

    @Test
    void linesMergeIntoOneParagraphUntilASentenceEnds() throws Exception {
        String xml = Pdfs.convert(Pdfs.make(dir, "merge.pdf", (d, cs) -> {
            Pdfs.text(cs, PDType1Font.TIMES_ROMAN, 12, 72, 100, "The first line of this paragraph runs on and on to");
            // The first line ends without a sentence stop, so it joins this line. This line ends
            // with a full stop, so the next line opens a new paragraph.
            Pdfs.text(cs, PDType1Font.TIMES_ROMAN, 12, 72, 114, "its second line, which ends the sentence here.");
            Pdfs.text(cs, PDType1Font.TIMES_ROMAN, 12, 72, 128, "Then a & b < c starts the next paragraph.");
        }));
        List<String> texts = Pdfs.paragraphs(xml).stream().filter(t -> !t.isEmpty()).collect(Collectors.toList());
        assertEquals(2, texts.size(), texts.toString());
        assertTrue(texts.get(0).startsWith("The first line") && texts.get(0).endsWith("its second line, which ends the sentence here."));
        // The text is read straight from the XML, so & and < appear as their escaped entities.
        assertEquals("Then a &amp; b &lt; c starts the next paragraph.", texts.get(1));
    }

    @Test
    void wordsDrawnApartStayApartAndAWideGapBecomesATabStop() throws Exception {
        // This is the width of "Hello" at 12 pt, so "World" starts 5 pt after it, a narrow gap
        // that must come out as one space.
        float hello = PDType1Font.HELVETICA.getStringWidth("Hello") / 1000 * 12;
        String xml = Pdfs.convert(Pdfs.make(dir, "gaps.pdf", (d, cs) -> {
            Pdfs.text(cs, PDType1Font.HELVETICA, 12, 72, 100, "Hello");
            Pdfs.text(cs, PDType1Font.HELVETICA, 12, 72 + hello + 5, 100, "World");
            // The jump from "World" to x 400 is wide, so it must become one tab and a left tab
            // stop rather than spaces.
            Pdfs.text(cs, PDType1Font.HELVETICA, 12, 400, 100, "Total");
        }));
        assertEquals("Hello WorldTotal", Pdfs.text(xml));
        assertTrue(xml.contains("<w:tab w:val=\"left\" w:pos=\"6620\"/>"), xml);
        assertEquals(1, Pdfs.count(xml, "<w:tab/>"));
    }

    @Test
    void aRuleUnderPartOfALineUnderlinesThoseWordsOnly() throws Exception {
        float plain = PDType1Font.HELVETICA.getStringWidth("plain words ") / 1000 * 12;
        float marked = PDType1Font.HELVETICA.getStringWidth("marked words") / 1000 * 12;
        String xml = Pdfs.convert(Pdfs.make(dir, "underline.pdf", (d, cs) -> {
            Pdfs.text(cs, PDType1Font.HELVETICA, 12, 72, 100, "plain words marked words");
            Pdfs.text(cs, PDType1Font.HELVETICA, 12, 72, 114, "and a line below it");
            cs.setStrokingColor(255, 0, 0);
            // The rule lies 2 pt below the first line's baseline and runs from the end of "plain
            // words " to the end of "marked words", so only those words lie over it.
            cs.moveTo(72 + plain, Pdfs.y(102));
            cs.lineTo(72 + plain + marked, Pdfs.y(102));
            cs.stroke();
        }));
        assertEquals("marked words", Pdfs.underlined(xml));
        // The underline takes the red stroke colour of the rule.
        assertTrue(xml.contains("<w:u w:val=\"single\" w:color=\"ff0000\"/>"), xml);
    }

    @Test
    void aLargeFirstLetterBesideItsLinesBecomesADropCap() throws Exception {
        float boxAt = PDType1Font.HELVETICA.getStringWidth("A ") / 1000 * 16;
        float boxed = PDType1Font.HELVETICA.getStringWidth("boxed") / 1000 * 16;
        String xml = Pdfs.convert(Pdfs.make(dir, "dropcap.pdf", (d, cs) -> {
            Pdfs.text(cs, PDType1Font.HELVETICA_BOLD, 16, 72, 32, "A Heading");
            // The 44 pt letter shares its baseline with the first 12 pt line, and the text beside
            // it starts at 106, to its right. The fourth line returns to 72, under the letter.
            Pdfs.text(cs, PDType1Font.TIMES_ROMAN, 44, 72, 102, "O");
            Pdfs.text(cs, PDType1Font.TIMES_ROMAN, 12, 106, 102, "nce upon a time the first line ran");
            Pdfs.text(cs, PDType1Font.TIMES_ROMAN, 12, 106, 116, "beside the large letter and so did");
            Pdfs.text(cs, PDType1Font.TIMES_ROMAN, 12, 106, 130, "the second line of this paragraph,");
            Pdfs.text(cs, PDType1Font.TIMES_ROMAN, 12, 72, 144, "and the last one ran under it.");
            // a box drawn round a word of a later line leaves the word in its line
            cs.addRect(72 + boxAt - 2, Pdfs.y(204), boxed + 4, 18);
            cs.stroke();
            Pdfs.text(cs, PDType1Font.HELVETICA, 16, 72, 200, "A boxed word here.");
            // a large figure on a line of its own is no drop cap
            Pdfs.text(cs, PDType1Font.HELVETICA_BOLD, 40, 72, 260, "7");
            Pdfs.text(cs, PDType1Font.TIMES_ROMAN, 12, 72, 300, "Chapter text follows on a line of its own.");
        }));
        assertTrue(Pdfs.paragraphs(xml).contains("A boxed word here."), xml);
        assertTrue(Pdfs.paragraphs(xml).contains("Chapter text follows on a line of its own."), xml);
        // Only the "O" gets a frame; neither the boxed line nor the lone "7" does.
        assertEquals(1, Pdfs.count(xml, "<w:framePr "));
        String cap = xml.split("<w:framePr ")[1].split("</w:p>")[0];
        assertTrue(cap.contains("w:dropCap=\"drop\"") && cap.contains("w:lines=\"2\""), cap);
        assertEquals("O", Pdfs.text(cap));
        assertTrue(Pdfs.text(xml).contains("beside the large letter"), xml);
    }
}
