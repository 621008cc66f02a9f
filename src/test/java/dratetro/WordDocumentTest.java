/*
 * Exercises the public convert overloads of WordDocument on a three-page PDF whose pages hold only
 * the words one, two and three. The joined text then shows which pages were converted and in what
 * order. The file is also encrypted to check the password overloads, and the program's main is run
 * on its sample file.
 */
package dratetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public calls of WordDocument.convert, and the program's start. */
class WordDocumentTest {
    @TempDir
    File dir;
    File pdf;
    File out;

    @BeforeEach
    void threePages() throws Exception {
        pdf = Pdfs.make(dir, "pages.pdf", page("one"), page("two"), page("three"));
        // The out subfolder does not exist yet, so convert must create it.
        out = new File(dir, "out/pages.docx");
    }

    private static Pdfs.Page page(String word) {
        return (d, cs) -> Pdfs.text(cs, PDType1Font.HELVETICA, 12, 72, 100, word);
    }

    private String text() throws Exception {
        return Pdfs.text(Pdfs.xml(WordprocessingMLPackage.load(out)));
    }

    @Test
    void theWholeFileGivesEveryPageEachOnANewPage() throws Exception {
        new WordDocument().convert(pdf, out);
        String xml = Pdfs.xml(WordprocessingMLPackage.load(out));
        assertEquals("onetwothree", Pdfs.text(xml));
        // Three pages give two section breaks, each starting a new page.
        assertEquals(2, Pdfs.count(xml, "<w:type w:val=\"nextPage\"/>"), xml);
    }

    @Test
    void onePageGivesThatPageAlone() throws Exception {
        // The page index is zero-based, so 1 selects the second page.
        new WordDocument().convert(pdf, out, 1);
        assertEquals("two", text());
    }

    @Test
    void aRangeRunsToTheLastPageWhenItsEndIsNegativeOrPastTheEnd() throws Exception {
        // Start 1 with end -1 runs from the second page to the last, and start 0 with end 15 is
        // clipped to the three pages.
        new WordDocument().convert(pdf, out, 1, -1, null);
        assertEquals("twothree", text());
        new WordDocument().convert(pdf, out, 0, 15, null);
        assertEquals("onetwothree", text());
    }

    @Test
    void anEncryptedFileConvertsWithItsPasswordAndFailsWithAWrongOne() throws Exception {
        File locked = new File(dir, "locked.pdf");
        try (PDDocument doc = PDDocument.load(pdf)) {
            // The second password is the user password that opens the file; the owner password is
            // not used here.
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "secret", new AccessPermission());
            policy.setEncryptionKeyLength(128);
            doc.protect(policy);
            doc.save(locked);
        }
        new WordDocument().convert(locked, out, "secret");
        assertEquals("onetwothree", text());
        File wrong = new File(dir, "wrong.docx");
        // With a wrong password the call throws and leaves no output file behind.
        assertThrows(Exception.class, () -> new WordDocument().convert(locked, wrong, 2, "nope"));
        assertFalse(wrong.exists());
        new WordDocument().convert(locked, out, 2, "secret");
        assertEquals("three", text());
    }

    @Test
    void theProgramConvertsTheFirstPageOfTheSample() throws Exception {
        File docx = new File(Config.outputDir, "副本word制作电子板报英语报.pdf.v2.docx");
        // Deleting the file first ensures the assertions read a file written by this run.
        docx.delete();
        // main with no arguments writes the sample's conversion into Config.outputDir, where it
        // must start with the newsletter title and hold one table, one picture and two columns.
        Word2T.main(new String[0]);
        String xml = Pdfs.xml(WordprocessingMLPackage.load(docx));
        assertTrue(Pdfs.text(xml).startsWith("School English Newsletter"), xml);
        assertEquals(1, Pdfs.count(xml, "<w:tbl>"));
        assertEquals(1, Pdfs.count(xml, "<pic:pic>"));
        assertTrue(xml.contains("<w:cols w:equalWidth=\"false\" w:num=\"2\""), xml);
    }
}
