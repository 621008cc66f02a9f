/*
 * Converts a range of PDF pages into a WordprocessingML package. convert loads the PDF with
 * PDFBox, builds an empty package with a theme part and zero page margins, and then has
 * renderPages draw each page into a fresh PageState and pass it to PdfLayoutAnalyzer.convertPage.
 * layoutPage takes a page's block groups and table result and assigns each group to a section and
 * column, or moves it into a floating text shape. writeSection then emits paragraphs, spacer
 * paragraphs and tables, and writeShapes and writeImages anchor drawings to the page's first
 * paragraph. Shared instance state includes the body sectPr used as the template for every section
 * break, the current page, the page's section list and one text buffer reused for every run.
 */
package dratetro;

import java.awt.Rectangle;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.TextPosition;
import org.docx4j.Docx4J;
import org.docx4j.XmlUtils;
import org.docx4j.dml.Theme;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.jaxb.Context;
import org.docx4j.mce.AlternateContent;
import org.docx4j.model.structure.SectionWrapper;
import org.docx4j.openpackaging.contenttype.CTOverride;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTBackground;
import org.docx4j.wml.CTCharacterSpacing;
import org.docx4j.wml.CTColumn;
import org.docx4j.wml.CTColumns;
import org.docx4j.wml.CTFramePr;
import org.docx4j.wml.CTHeight;
import org.docx4j.wml.CTSettings;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.CTTabStop;
import org.docx4j.wml.DocDefaults;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STBrType;
import org.docx4j.wml.STCharacterSpacing;
import org.docx4j.wml.STDropCap;
import org.docx4j.wml.STHAnchor;
import org.docx4j.wml.STHeightRule;
import org.docx4j.wml.STLineSpacingRule;
import org.docx4j.wml.STShd;
import org.docx4j.wml.STTabJc;
import org.docx4j.wml.STTabTlc;
import org.docx4j.wml.STVAnchor;
import org.docx4j.wml.STWrap;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tabs;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcMar;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.TcPrInner;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;
import org.docx4j.wml.U;
import org.docx4j.wml.UnderlineEnumeration;

import dratetro.LayoutModel.Annotation;
import dratetro.LayoutModel.BlockGroup;
import dratetro.LayoutModel.FontInfo;
import dratetro.LayoutModel.LayoutItem;
import dratetro.LayoutModel.PageColumn;
import dratetro.LayoutModel.PageSection;
import dratetro.LayoutModel.ParagraphBlock;
import dratetro.LayoutModel.ShapeInfo;
import dratetro.LayoutModel.TableCell;
import dratetro.LayoutModel.TableInfo;
import dratetro.LayoutModel.TableResult;
import dratetro.LayoutModel.TableRow;
import dratetro.LayoutModel.TextChar;
import dratetro.LayoutModel.TextLine;

/**
 * Converts PDF pages into a Word document.
 */
public class WordDocument {

    private static final Log log = LogFactory.getLog(WordDocument.class);
    /**
     * Loaded once by the static initializer and set as the JAXB content of every package's theme
     * part. It stays null if the resource cannot be read or parsed, because that error is only
     * logged.
     */
    private static Theme theme;
    private static final ObjectFactory wmlObjectFactory = Context.getWmlObjectFactory();
    /**
     * One zero-width margin set, built in the static initializer and attached to every table cell
     * that buildTable writes.
     */
    private static TcMar defaultCellMargin;

    private WordprocessingMLPackage wordprocessingPackage;
    private MainDocumentPart mainDocumentPart;
    /**
     * Numbers image anchors. configureDocument resets it to 1, and writeImages increments it once
     * for each image, including images whose anchor comes back null.
     */
    public int imageId = 1;
    /**
     * The draw order of the next shape the layout makes; -10000 is the value restored at the start
     * of every page.
     */
    public int shapeOrder = -10000;
    /**
     * columnOffset and blockOffset are reset to zero by renderPages before each page is drawn.
     */
    public int columnOffset = 0;
    public int blockOffset = 0;
    public int scale = 1;
    /**
     * Scratch buffer shared by writeLine and writeShapes. It is emptied before each run is filled,
     * so one instance serves every run in the document.
     */
    private StringBuilder textBuffer = new StringBuilder();
    /**
     * configureDocument adds heading styles until the count of outline-level paragraph styles
     * reaches this value plus one. With -1 that target is zero.
     */
    private int maxOutlineLevel = -1;
    /**
     * The body-level section properties of the package. layoutPage rewrites its page size for each
     * page, and copySectPr clones its size and margins for every section-break paragraph.
     */
    private SectPr sectionProps;
    /**
     * The page being converted. ensureAnchorParagraph reads it rather than taking a page argument.
     */
    private PageState currentPage;
    public int counter = 0;
    public int auxCounter = 0;
    /**
     * -1 means no page background. renderPages writes a document background only when the value
     * differs from -1.
     */
    private int backgroundColor;
    public Map<String, Map<String, BinaryPartAbstractImage>> imageParts = new HashMap<>();
    /**
     * The sections built by the latest layoutPage call. writeSection looks ahead into this list to
     * decide whether a section break is needed.
     */
    private List<PageSection> sections;

    static {
        // Selects the JDK's KCMS colour management module through the sun.java2d.cmm system
        // property. It is set once, when the class is first initialised, so it applies before any
        // colour conversion in the process.
        System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
        try {
            // The resource path is relative to this class's package. Any failure is logged and
            // leaves theme null.
            InputStream in = WordDocument.class.getResourceAsStream("docx/theme1.xml");
            theme = (Theme) XmlUtils.unmarshalString(DocxXmlHelper.readStream(in));
        } catch (Exception e) {
            log.error("", e);
        }
        // A single TblWidth of zero "dxa" is shared by all four sides of the default cell margin.
        defaultCellMargin = new TcMar();
        TblWidth cb = new TblWidth();
        cb.setType("dxa");
        cb.setW(BigInteger.ZERO);
        defaultCellMargin.setBottom(cb);
        defaultCellMargin.setTop(cb);
        defaultCellMargin.setRight(cb);
        defaultCellMargin.setLeft(cb);
    }

    /**
     * Requires wordprocessingPackage and mainDocumentPart to be set already. It assumes the
     * package's style part has docDefaults with a paragraph default and a spacing element; if any
     * of these is missing, it throws NullPointerException. Besides styles, it zeroes the first
     * section's page margins and turns on punctuation compression in the settings part.
     */
    private void configureDocument()
            throws Exception {
        this.imageId = 1;
        this.backgroundColor = -1;
        // Takes the first section of the fresh package. Its SectPr becomes sectionProps, the
        // template for all later section properties.
        List<SectionWrapper> ss = this.wordprocessingPackage.getDocumentModel().getSections();
        SectionWrapper section = ss.get(0);
        SectPr sp = section.getSectPr();
        SectPr.PgMar psm = sp.getPgMar();
        psm.setLeft(BigInteger.ZERO);
        psm.setRight(BigInteger.ZERO);
        psm.setTop(BigInteger.ZERO);
        psm.setBottom(BigInteger.ZERO);
        this.sectionProps = sp;
        Styles s = this.mainDocumentPart.getStyleDefinitionsPart().getContents();
        DocDefaults dds = s.getDocDefaults();
        DocDefaults.PPrDefault ppr = dds.getPPrDefault();
        PPr ddpr = ppr.getPPr();
        PPrBase.Spacing sp1 = ddpr.getSpacing();
        // In WordprocessingML, a line of 240 with the AUTO rule means single spacing. Before and
        // after are zeroed so that vertical gaps come only from the spacing and spacer paragraphs
        // that writeSection adds.
        sp1.setLine(BigInteger.valueOf(240L));
        sp1.setLineRule(STLineSpacingRule.AUTO);
        sp1.setBefore(BigInteger.ZERO);
        sp1.setAfter(BigInteger.ZERO);
        List<Style> styleList = s.getStyle();
        // i counts the existing paragraph styles that carry an outline level. The loop below
        // starts from that count.
        int i = 0;
        Iterator<Style> it = styleList.iterator();
        while (it.hasNext()) {
            Style st = it.next();
            if ("paragraph".equals(st.getType())) {
                if ((st.getPPr() != null) && (st.getPPr().getOutlineLvl() != null)) {
                    i++;
                }
            }
        }
        // Adds createHeadingStyle(i) for each index from the existing count up to maxOutlineLevel.
        // For example, two existing outline styles and a maxOutlineLevel of 3 add styles 2 and 3.
        // If the count already reaches the target, nothing is added.
        for (int t = this.maxOutlineLevel + 1; i < t; i++) {
            styleList.add(DocxXmlHelper.createHeadingStyle(i));
        }
        CTSettings settings = this.mainDocumentPart.getDocumentSettingsPart(true).getContents();
        CTCharacterSpacing ccs = wmlObjectFactory.createCTCharacterSpacing();
        ccs.setVal(STCharacterSpacing.COMPRESS_PUNCTUATION);
        settings.setCharacterSpacingControl(ccs);
    }

    /**
     * Copies only the page size and page margins into a new SectPr. Columns and section type are
     * not copied, so callers set those on the copy. The BigInteger values are shared, not cloned,
     * and BigInteger is immutable.
     */
    private static SectPr copySectPr(SectPr s) {
        SectPr copy = wmlObjectFactory.createSectPr();
        SectPr.PgSz sCs;
        SectPr.PgMar smargin, mar;
        sCs = wmlObjectFactory.createSectPrPgSz();
        sCs.setW(s.getPgSz().getW());
        sCs.setH(s.getPgSz().getH());
        copy.setPgSz(sCs);

        smargin = s.getPgMar();
        mar = wmlObjectFactory.createSectPrPgMar();
        mar.setLeft(smargin.getLeft());
        mar.setRight(smargin.getRight());
        mar.setTop(smargin.getTop());
        mar.setBottom(smargin.getBottom());
        mar.setHeader(smargin.getHeader());
        mar.setFooter(smargin.getFooter());
        mar.setGutter(smargin.getGutter());
        copy.setPgMar(mar);
        return copy;
    }

    /**
     * Converts the entire PDF file to a Word document.
     */
    public void convert(File srcFile, File outFile) throws Exception {
        convert(srcFile, outFile, 0, -1, null);
    }

    /**
     * Converts the whole file, opening the PDF with the given password.
     */
    public void convert(File srcFile, File outFile, String pwd) throws Exception {
        convert(srcFile, outFile, 0, -1, pwd);
    }

    /**
     * Converts a single page to a Word document.
     */
    public void convert(File srcFile, File outFile, int previewPage) throws Exception {
        convert(srcFile, outFile, previewPage, previewPage + 1, null);
    }

    /**
     * Converts one page (previewPage up to, but not including, previewPage + 1) of a
     * password-protected PDF.
     */
    public void convert(File srcFile, File outFile, int previewPage, String pwd) throws Exception {
        convert(srcFile, outFile, previewPage, previewPage + 1, pwd);
    }

    /**
     * startPage is inclusive and endPage is exclusive. A negative endPage means the last page, and
     * larger values are clamped to the page count. Any exception from loading, layout or saving is
     * logged, held until the PDF is closed, and then rethrown. If loading failed, pddoc is null;
     * the close attempt then throws, and the inner catch only logs that.
     */
    public void convert(File srcFile, File outFile, int startPage, int endPage, String pwd) throws Exception {
        log.error("CONVERT:" + srcFile);
        PDDocument pddoc = null;
        Exception capturedException = null;
        try {
            // A new package is created on each call, so successive conversions on one instance do
            // not share document content. Per-page counters are reset separately in renderPages.
            this.wordprocessingPackage = WordprocessingMLPackage.createPackage();
            this.mainDocumentPart = this.wordprocessingPackage.getMainDocumentPart();
            if (pwd != null) {
                pddoc = PDDocument.load(srcFile, pwd);
            } else {
                pddoc = PDDocument.load(srcFile);
            }
            // Registers the theme content-type override and then attaches a theme part whose
            // content is the shared static theme object.
            ContentTypeManager ctm = this.wordprocessingPackage.getContentTypeManager();
            CTOverride ov = new CTOverride();
            ov.setPartName("/word/theme/theme1.xml");
            ctm.addOverrideContentType(new URI(ov.getPartName()), "application/vnd.openxmlformats-officedocument.theme+xml");
            ThemePart tp = (ThemePart) ctm.CreateThemePartObject("/word/theme/theme1.xml");
            tp.setJaxbElement(theme);
            this.wordprocessingPackage.addTargetPart(tp);
            // Must run after the package and main part exist, because it edits their section,
            // style and settings parts.
            configureDocument();
            int totalPages = pddoc.getNumberOfPages();
            // Example with a 10-page PDF: an endPage of -1 becomes 10, 15 is clamped to 10, and a
            // preview of page 3 converts only page 3 (pages 3 to 4).
            int endPageLimit = endPage < 0 ? totalPages : endPage;
            endPageLimit = endPageLimit > totalPages ? totalPages : endPageLimit;
            renderPages(new PageRenderer(pddoc, this), startPage, endPageLimit);
            // Creates missing parent directories so that saving to a new folder does not fail.
            File parentDir = outFile.getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }
            Docx4J.save(wordprocessingPackage, outFile, 1);
        } catch (Exception e) {
            log.error("", e);
            capturedException = e;
        } finally {
            try {
                pddoc.close();
            } catch (Exception e) {
                log.error("", e);
            }
        }
        // The stored exception is rethrown only after the PDF has been closed.
        if (capturedException != null) {
            throw capturedException;
        }
    }

    /**
     * Converts the pages from startPage (inclusive) to endPage (exclusive).
     */
    private void renderPages(PageRenderer drawer, int startPage, int endPage) throws Exception {
        int pageIndex = 0;
        for (int pageNo = startPage; pageNo < endPage; pageNo++) {
            System.out.println("convert page:" + pageNo + "============");
            // Per-page counters start fresh, so offsets and draw order never carry over from one
            // page to the next.
            this.shapeOrder = -10000;
            this.blockOffset = 0;
            this.columnOffset = 0;
            this.currentPage = new PageState();
            this.currentPage.pageIndex = pageIndex++;
            // lastPage decides two things. On a non-last page, layoutPage closes the page with a
            // section-break paragraph. On the last page, writeSection instead stores the page's
            // margins and type in the body sectPr.
            this.currentPage.lastPage = (pageNo == endPage - 1);
            drawer.drawPage(pageNo, this.currentPage);
            PdfLayoutAnalyzer.convertPage(this, this.currentPage);
        }
        drawer.finish();
        // The background needs both the colour on the document body and displayBackgroundShape in
        // the settings part.
        if (this.backgroundColor != -1) {
            CTBackground cb = wmlObjectFactory.createCTBackground();
            cb.setColor(DocxXmlHelper.colorToHex(this.backgroundColor));
            this.mainDocumentPart.getContents().setBackground(cb);
            this.mainDocumentPart.getDocumentSettingsPart(true).getContents().setDisplayBackgroundShape(Defaults.BOOLEAN_TRUE);
        }
    }

    /**
     * Write a single page to Word document as paragraphs and tables.
     */
    public final void layoutPage(PageState page, List<BlockGroup> paragraphs, TableResult tableResult) {
        // For a rotated page, width and height are swapped before anything else, so the page size
        // and all later edge tests use the turned page.
        if (page.rotated) {
            int t = page.height;
            page.height = page.width;
            page.width = t;
        }
        int width = page.width;
        int height = page.height;
        SectPr.PgSz pgsize = this.sectionProps.getPgSz();
        // Sizes are multiplied by 20 for WordprocessingML's twentieth-of-a-point units. For
        // example, 595 by 842 becomes 11900 by 16840. This is written to the body sectPr, and
        // copySectPr later carries it into this page's section breaks.
        pgsize.setW(BigInteger.valueOf(width * 20));
        pgsize.setH(BigInteger.valueOf(height * 20));
        // Layout starts with one section holding one empty column. section and col always point at
        // the current target of placement.
        List<PageSection> sections = new ArrayList<>();
        PageSection section = new PageSection();
        sections.add(section);
        PageColumn col = new PageColumn();
        BlockGroup p;
        List<PageColumn> columns;
        section.columns.add(col);
        // lineCount is reused. Here it flags whether the floating layout applies; later it is 1
        // when the current section has a single column.
        int lineCount;
        // In a floating layout, every group without a table becomes a floating text shape, but
        // only if no group has more than 30 items. One group of 31 items keeps every group in the
        // flow. The loop runs backwards so that removing by index does not skip the next group.
        if (page.floatingLayout) {
            lineCount = 1;
            for (BlockGroup block : paragraphs) {
                if (block.items.size() > 30) {
                    lineCount = 0;
                    break;
                }
            }
            if (lineCount != 0) {
                for (int k = paragraphs.size() - 1; k >= 0; k--) {
                    p = paragraphs.get(k);
                    trimGroupLines(p);
                    if (!hasTableItem(p)) {
                        if (tableResult.textShapes == null) {
                            tableResult.textShapes = new ArrayList<>();
                        }
                        tableResult.textShapes.add(PageState.createGroupShape(this, p));
                        paragraphs.remove(k);
                    }
                }
            }
        }
        // Each remaining group is trimmed of trailing spaces and then placed. It can go into an
        // existing column, a new column, a new section, a floating text shape, or be dropped.
        for (BlockGroup p2 : paragraphs) {
            trimGroupLines(p2);
            // A narrow multi-line group that does not match the current column width becomes a
            // text shape. For example, with a column 500 wide, a group 120 wide holding 3 lines is
            // turned into a shape.
            if ((Math.abs(p2.width - (col.right - col.left)) > 10) && (p2.width < 140) && (p2.items.size() > 2)) {
                if (tableResult.textShapes == null) {
                    tableResult.textShapes = new ArrayList<>();
                }
                tableResult.textShapes.add(PageState.createGroupShape(this, p2));
                continue;
            }
            // A group that starts within 45 of the page's right edge and lies above the bottom 50
            // is skipped and written nowhere.
            if ((p2.y < page.height - 50) && (p2.x + 45 > page.width)) {
                continue;
            }
            // The first group placed on the page simply fills the empty starting column.
            if (col.group.items.size() <= 0) {
                col.addGroup(p2);
                section.updateBounds();
                continue;
            }
            // Assumes the group has at least one item. A lone line of fewer than 3 characters,
            // such as a page number, becomes a text shape instead of joining the flow.
            if ((p2.items.size() < 2) && ((p2.items.get(0) instanceof TextLine))) {
                TextLine line = (TextLine) p2.items.get(0);
                if (line.chars.size() < 3) {
                    if (tableResult.textShapes == null) {
                        tableResult.textShapes = new ArrayList<>();
                    }
                    tableResult.textShapes.add(PageState.createGroupShape(this, p2));
                    continue;
                }
            }
            columns = section.columns;
            lineCount = columns.size() == 1 ? 1 : 0;
            // A group at or below the section's bottom goes below it. In a single-column section,
            // this holds only for non-paragraph blocks or for paragraphs starting at least one
            // column spacing below the bottom. The group is then appended to the single column, or
            // it opens a new single-column section after a multi-column one.
            if ((p2.y >= section.bottom) && ((lineCount == 0) || (!(p2 instanceof ParagraphBlock)) || (p2.y >= section.bottom + section.columns.get(0).spacing))) {
                if (section.columns.size() == 1) {
                    col.addGroup(p2);
                    section.updateBounds();
                } else {
                    section = new PageSection();
                    sections.add(section);
                    col = new PageColumn();
                    section.columns.add(col);
                    col.addGroup(p2);
                    section.updateBounds();
                }

            } else {
                // The group overlaps the single-column section vertically. If it overlaps the
                // column's last item horizontally, it becomes a text shape. Otherwise the scan
                // looks from the last item back for one that lies beside the group and whose top
                // is less than 6 below the group's top. If that item is not the first, it and all
                // later items are split into a new section, so the group can stand beside them as
                // a second column.
                if (lineCount != 0) {
                    col = columns.get(0);
                    List<LayoutItem> rects = col.group.items;
                    Rectangle lastRect = rects.get(rects.size() - 1);
                    if ((p2.x <= lastRect.x + lastRect.width) && (p2.x + p2.width >= lastRect.x)) {
                        if (tableResult.textShapes == null) {
                            tableResult.textShapes = new ArrayList<>();
                        }
                        tableResult.textShapes.add(PageState.createGroupShape(this, p2));
                        continue;
                    }
                    for (int n = rects.size() - 1; n >= 0; n--) {
                        Rectangle br = rects.get(n);
                        if ((p2.x > br.x + br.width) || (p2.x + p2.width < br.x)) {
                            if (br.y - p2.y < 6) {
                                if (n > 0) {
                                    section = splitSection(section, n);
                                    sections.add(section);
                                    columns = section.columns;
                                }
                                break;
                            }
                        }
                    }
                }
                // A group ending no more than 3 right of the first column's left edge becomes a
                // new leftmost column. A group starting at or right of the last column's right
                // edge becomes a new rightmost column.
                col = columns.get(0);
                PageColumn lastCol = columns.get(columns.size() - 1);
                if (p2.x + p2.width - 3 <= col.left) {
                    col = new PageColumn();
                    section.columns.add(0, col);
                    col.addGroup(p2);
                    section.updateBounds();
                    continue;
                }
                if (p2.x >= lastCol.right) {
                    col = new PageColumn();
                    section.columns.add(col);
                    col.addGroup(p2);
                    section.updateBounds();
                    continue;
                }
                // Columns are walked left to right. A group overlapping a column by more than 5 on
                // both sides is appended if it starts below that column's bottom. It becomes a
                // text shape if it lies beside existing text or reaches more than 5 into the next
                // column. A group that fits wholly in the gap before the next column becomes a new
                // column there. A group matching nothing becomes a text shape.
                boolean add = true;
                int columnCount = columns.size();
                int l2 = 0;
                for (int n2 = columnCount; l2 < n2; l2++) {
                    col = columns.get(l2);
                    if ((p2.x < col.right - 5) && (p2.x + p2.width > col.left + 5)) {
                        if ((l2 < n2 - 1) && (columns.get(l2 + 1).left + 5 < p2.x + p2.width)) {
                            if (tableResult.textShapes == null) {
                                tableResult.textShapes = new ArrayList<>();
                            }
                            tableResult.textShapes.add(PageState.createGroupShape(this, p2));
                        } else {
                            if (p2.y > col.bottom) {
                                col.addGroup(p2);
                                section.updateBounds();
                            } else {
                                if (tableResult.textShapes == null) {
                                    tableResult.textShapes = new ArrayList<>();
                                }
                                tableResult.textShapes.add(PageState.createGroupShape(this, p2));
                            }
                        }
                        add = false;
                        break;
                    }
                    if ((l2 < n2 - 1) && (p2.x + p2.width <= columns.get(l2 + 1).left)) {
                        col = new PageColumn();
                        section.columns.add(l2 + 1, col);
                        col.addGroup(p2);
                        section.updateBounds();
                        add = false;
                        break;
                    }
                }
                if (add) {
                    if (tableResult.textShapes == null) {
                        tableResult.textShapes = new ArrayList<>();
                    }
                    tableResult.textShapes.add(PageState.createGroupShape(this, p2));
                }
            }
        }
        // Stored so that writeSection can look ahead to the next section's column count.
        this.sections = sections;
        // Underlines are attached before margins are computed. Leftover line shapes are moved into
        // tableResult.shapes, and those count toward the margins only through the text shapes
        // passed below.
        attachUnderlines(this.sections, page, tableResult.shapes);
        applyPageMargins(page, this.sections, tableResult.textShapes);
        int sectionCount = this.sections.size();
        PageSection preSection = null;
        this.sections.get(0).columns.size();
        // Sections are written in order, each with the previous one, so vertical gaps can be
        // measured from that section's bottom.
        for (int l3 = 0; l3 < sectionCount; l3++) {
            PageSection section2 = this.sections.get(l3);
            writeSection(section2, preSection, l3, page);
            preSection = section2;
        }
        // Shapes and images come after the flow text because they anchor to page.anchorParagraph,
        // which writeSection sets to the page's first text paragraph. If no such paragraph exists,
        // an empty anchor paragraph is created.
        writeShapes(page, tableResult);
        writeImages(page);
        // A non-last page ends with an empty paragraph whose pPr holds a copy of the section
        // properties, closing the page's last section with this page's size and margins. The type
        // is continuous if buildSectPr already recorded a section for this page, or if this is the
        // first page; otherwise it is nextPage, which starts a new page.
        if (!page.lastPage) {
            List<Object> blocks = this.mainDocumentPart.getContent();
            P blockNext = wmlObjectFactory.createP();
            blocks.add(blockNext);

            SectPr pr = copySectPr(this.sectionProps);
            SectPr.PgMar pgMar = pr.getPgMar();
            pgMar.setLeft(BigInteger.valueOf(page.leftMargin * 20));
            pgMar.setRight(BigInteger.valueOf(page.rightMargin * 20));
            SectPr.Type type = wmlObjectFactory.createSectPrType();
            if ((page.sectPr != null) || (page.pageIndex == 0)) {
                type.setVal("continuous");
            } else {
                type.setVal("nextPage");
            }
            pr.setType(type);
            PPr lastPPr = wmlObjectFactory.createPPr();
            blockNext.setPPr(lastPPr);
            lastPPr.setSectPr(pr);
        }
    }

    /**
     * Moves the page margins inward to the leftmost and rightmost extent of sections and text
     * shapes. It only ever lowers the margins it starts with. It then subtracts 3 of slack and
     * clamps each margin to between 0 and 90. For example, with a page width of 600, a section
     * right edge of 560 and a shape right edge of 580, the right margin becomes min(start, 40, 20)
     * = 20, then 17 after slack.
     */
    private static void applyPageMargins(PageState page, List<PageSection> sections, List<ShapeInfo> shapes) {
        for (PageSection section : sections) {
            if (section.left < page.leftMargin) {
                page.leftMargin = section.left;
            }
            if (page.width - section.right < page.rightMargin) {
                page.rightMargin = page.width - section.right;
            }
        }
        if ((shapes != null) && (shapes.size() > 0)) {
            for (ShapeInfo shape : shapes) {
                if (shape.x < page.leftMargin) {
                    page.leftMargin = shape.x;
                }
                if (page.width - shape.x - shape.width < page.rightMargin) {
                    page.rightMargin = page.width - shape.x - shape.width;
                }
            }
        }
        page.leftMargin -= 3;
        page.rightMargin -= 3;
        if ((page.leftMargin == Integer.MAX_VALUE) || (page.leftMargin < 0)) {
            page.leftMargin = 0;
        }
        if ((page.rightMargin == Integer.MAX_VALUE) || (page.rightMargin < 0)) {
            page.rightMargin = 0;
        }
        if (page.leftMargin > 90) {
            page.leftMargin = 90;
        }
        if (page.rightMargin > 90) {
            page.rightMargin = 90;
        }
    }

    /**
     * For each column containing text lines, it collects the page line shapes that intersect the
     * column's group bounds. These are removed from page.lineShapes so that no later column claims
     * them, and they are passed to assignUnderLinesToLines, which can also add to shapes. Line
     * shapes that no column took are appended to shapes so they are drawn as graphics; when any
     * remain, shapes must be non-null.
     */
    private static void attachUnderlines(List<PageSection> sections, PageState page, List<ShapeInfo> shapes) {
        for (PageSection section : sections) {
            if ((section.columns != null) && (section.columns.size() > 0)) {
                for (PageColumn col : section.columns) {
                    List<TextLine> lines = new ArrayList<>();
                    for (LayoutItem item : col.group.items) {
                        if ((item instanceof TextLine)) {
                            lines.add((TextLine) item);
                        }
                    }
                    if ((lines.size() > 0) && (page.lineShapes != null) && (page.lineShapes.size() > 0)) {
                        List<ShapeInfo> underlines = new ArrayList<>();
                        for (ShapeInfo underline : page.lineShapes) {
                            if (col.group.intersects(underline)) {
                                underlines.add(underline);
                            }
                        }
                        page.lineShapes.removeAll(underlines);
                        PdfLayoutAnalyzer.assignUnderLinesToLines(lines, underlines, shapes);
                        PdfLayoutAnalyzer.markUnderlinedRanges(lines);
                    }
                }
            }
        }
        if ((page.lineShapes != null) && (page.lineShapes.size() > 0)) {
            shapes.addAll(page.lineShapes);
        }
    }

    /**
     * Writes one section. Text lines become paragraphs after continuation lines are merged, and
     * tables go through buildTable. Vertical gaps become spacer paragraphs of 10 units each plus
     * exact line spacing. Every column after the first starts with a column break. Finally, a
     * section-break paragraph is added when the column layout changes.
     */
    private void writeSection(PageSection section, PageSection preSection, int sectionIndex, PageState page) {
        List<Object> blocks = this.mainDocumentPart.getContent();
        // The first section of each page is preceded by one default paragraph.
        if (sectionIndex == 0) {
            P blockNext = DocxXmlHelper.newDefaultParagraph();
            blocks.add(blockNext);
        }
        List<PageColumn> columns = section.columns;
        boolean hasContent = false;
        PageColumn col = null;
        LayoutItem preItem = null;
        boolean skipNext = false;
        int n = columns.size();
        for (int j = 0; j < n; j++) {
            preItem = null;
            col = columns.get(j);
            boolean columnBreakDone = false;
            List<LayoutItem> items = col.group.items;
            int m = items.size();
            // skipNext lets a line absorb a following line that holds a single ".", "。" or "!".
            // The absorbed item is then skipped.
            skipNext = false;
            for (int j2 = 0; j2 < m; j2++) {
                if (skipNext) {
                    skipNext = false;
                } else {
                    LayoutItem item = items.get(j2);
                    // In a later column whose first item is not a line, the column break gets its
                    // own empty paragraph before that item.
                    if ((!columnBreakDone) && (j != 0) && (n > 1) && (!(item instanceof TextLine))) {
                        columnBreakDone = true;
                        P pt = wmlObjectFactory.createP();
                        blocks.add(pt);
                        addColumnBreak(pt);
                    }
                    if ((item instanceof TextLine)) {
                        TextLine line = (TextLine) item;
                        mergeLeaderChars(line);
                        // A line reaching past the page height is dropped. continue also skips the
                        // preItem update, so gaps are then measured from the last item that was
                        // written.
                        if (line.y + line.height > page.height) {
                            continue;
                        }
                        if ((j2 < m - 1) && ((items.get(j2 + 1) instanceof TextLine))) {
                            TextLine pt2 = (TextLine) items.get(j2 + 1);
                            if (pt2.chars.size() == 1) {
                                TextChar c = pt2.chars.get(0);
                                if ((c.text.equals(".")) || (c.text.equals("。")) || (c.text.equals("!"))) {
                                    line.chars.addAll(pt2.chars);
                                    skipNext = true;
                                }
                            }
                        }
                        // p follows the last line merged into this paragraph. fLastX and fLastEndX
                        // hold the paragraph's horizontal extent, b the gap above it, firstLine
                        // any first-line indent, and m2 the number of merged lines.
                        TextLine p = line;
                        float fLastX = p.x;
                        float fLastEndX = p.x + p.width;
                        float fMargin = -1.0F;
                        float b = -1.0F;
                        float firstLine = -1.0F;
                        int m2 = 1;
                        int k2 = j2 + 1;
                        // merge the following lines that continue the same paragraph
                        while (k2 < m) {
                            // From the third line on, merging stops once the last merged line is
                            // narrower than three quarters of the column. For example, in a column
                            // 400 wide, a line under 300 wide ends the paragraph.
                            if (k2 > j2 + 1) {
                                if (p.width < (col.right - col.left) * 3 / 4) {
                                    break;
                                }
                            }
                            if (!((items.get(k2) instanceof TextLine))) {
                                break;
                            }
                            TextLine nextLine = (TextLine) items.get(k2);
                            if (nextLine.y + nextLine.height > page.height) {
                                break;
                            }
                            trimTrailingSpaces(line);
                            // The first candidate line may be offset by up to 30 from the line
                            // before it, which allows a first-line indent. Later candidates may be
                            // offset by at most 15. Exceeding either limit leaves the merge loop
                            // at once.
                            int part2 = k2 == j2 + 1 ? 1 : 0;
                            TextLine prevLine = p;
                            int columnEnd = col.right;
                            boolean canMerge = true;
                            if (nextLine.y - prevLine.y - prevLine.height > nextLine.height * 1.5D) {
                                canMerge = false;
                            } else if (prevLine.x - nextLine.x < -3) {
                                canMerge = false;
                            } else {
                                if (part2 != 0) {
                                    if (Math.abs(prevLine.x - nextLine.x) > 30) {
                                        canMerge = false;
                                        break;
                                    }
                                } else if (Math.abs(prevLine.x - nextLine.x) > 15) {
                                    canMerge = false;
                                    break;
                                }
                                // The merge stops if the previous line ends more than 30 short of
                                // the column's right edge, if the next line ends more than 30
                                // beyond the previous one, or if the previous line ends a
                                // paragraph.
                                if (columnEnd - (prevLine.x + prevLine.width) > 30) {
                                    canMerge = false;
                                } else if ((nextLine.x + nextLine.width - prevLine.width - prevLine.x > 30)) {
                                    canMerge = false;
                                } else if (prevLine.endsParagraph()) {
                                    canMerge = false;
                                } else {
                                    // The previous line blocks merging if it contains a tab, a
                                    // virtual character, or a glyph gap over 20. It also blocks
                                    // merging if a space is followed by more spaces whose first
                                    // non-space comes more than 4 positions later. For example,
                                    // with a space at 10, more spaces at 11 to 14 and a letter at
                                    // 15, 15 - 10 = 5, so the lines are not merged.
                                    List<TextChar> prevChars = prevLine.chars;
                                    int cn4 = prevChars.size();
                                    TextPosition lastPos = null;
                                    for (int l4 = 0; l4 < cn4; l4++) {
                                        TextChar t5 = prevChars.get(l4);
                                        if (t5.toString().contains("\t")) {
                                            canMerge = false;
                                            break;
                                        }
                                        if (t5.virtual) {
                                            canMerge = false;
                                            break;
                                        }
                                        if (t5.text.equals(" ")) {
                                            int i = l4;
                                            for (int d2 = l4 + 1; d2 < cn4; d2++) {
                                                TextChar t6 = prevChars.get(d2);
                                                if (!t6.text.equals(" ")) {
                                                    i = d2;
                                                    break;
                                                }
                                            }
                                            if (i - l4 > 4) {
                                                canMerge = false;
                                                break;
                                            }
                                        }
                                        TextPosition pos2 = t5.position;
                                        if (lastPos != null) {
                                            if (pos2.getX() - lastPos.getX() - lastPos.getWidth() > 20.0F) {
                                                canMerge = false;
                                                break;
                                            }
                                        }
                                        lastPos = pos2;
                                    }
                                    // A previous line whose first character is "A" or "C" is never
                                    // merged with the next one.
                                    if ((canMerge) && ((prevLine.chars.get(0).text.equals("A")) || (prevLine.chars.get(0).text.equals("C")))) {
                                        canMerge = false;
                                    }
                                }
                            }
                            // On the first merge, b becomes the gap from the previous item's
                            // bottom, or from the previous section's bottom when this is the
                            // column's first item. If the first line starts more than 10 right of
                            // the second, the difference becomes the first-line indent and the
                            // paragraph moves left. For example, first-line x 90 and second-line x
                            // 70 give firstLine 20 and line.x 70.
                            if (canMerge) {
                                if (k2 == j2 + 1) {
                                    int preSectionBottom = 0;
                                    if (preItem != null) {
                                        preSectionBottom = preItem.y + preItem.height;
                                    } else if ((j2 == 0) && (preSection != null) && (preSection.hasContent)) {
                                        preSectionBottom = preSection.bottom;
                                    }
                                    b = p.y - preSectionBottom;
                                }
                                if (k2 == j2 + 1) {
                                    fLastEndX = line.x + line.width;
                                    if (p.x - nextLine.x > 10) {
                                        firstLine = p.x - nextLine.x;
                                        line.x = nextLine.x;
                                    }
                                    line.merged = true;
                                }
                                m2 = m2 + 1;
                                trimTrailingSpaces(nextLine);
                                line.chars.addAll(nextLine.chars);
                                if (fLastX > nextLine.x) {
                                    fLastX = nextLine.x;
                                }
                                if (fLastEndX < nextLine.x + nextLine.width) {
                                    fLastEndX = nextLine.x + nextLine.width;
                                }
                                k2++;
                                // p now tracks the last merged line, and the spacing and width
                                // checks that follow use it. A line over 50 shorter than the one
                                // before it, prevLine, ends the paragraph.
                                p = nextLine;
                                if (nextLine.endsParagraph()) {
                                    break;
                                }
                                if (prevLine.width - nextLine.width > 50) {
                                    break;
                                }
                                continue;
                            }
                            break;
                        }
                        // When nothing merged, b is the gap to the previous item, or to the
                        // previous section's bottom. If there is neither for the column's first
                        // item, b is measured from -2. b and fMargin both stay -1 when the line is
                        // not first but has no previous written item.
                        if (b == -1.0F) {
                            if (preItem != null) {
                                b = p.y - preItem.y - preItem.height;
                            } else if (j2 == 0) {
                                int preSectionBottom = -2;
                                if ((preSection != null) && (preSection.hasContent)) {
                                    preSectionBottom = preSection.bottom;
                                }
                                b = p.y - preSectionBottom;
                            }
                        }
                        // num2 is the number of whole 10-unit spacer paragraphs that fit in the
                        // gap above. fMargin spans from the previous bottom to the last merged
                        // line's bottom, minus those spacers. Example: previous bottom 100, one
                        // line at y 134 with height 12. Then b = 34, num2 = 3 and fMargin = 46 -
                        // 30 = 16, which becomes exact spacing of 320.
                        int num2 = (int) b / 10;
                        if (preItem != null) {
                            fMargin = p.y + p.height - preItem.y - preItem.height;
                        } else if (j2 == 0) {
                            int preSectionBottom = 0;
                            if ((preSection != null) && (preSection.hasContent)) {
                                preSectionBottom = preSection.bottom;
                            }
                            fMargin = p.y + p.height - preSectionBottom;
                        }
                        if (num2 > 0) {
                            fMargin -= 10 * num2;
                        }
                        // The first item of the first column, or an item following a table, gets 2
                        // extra units of line height.
                        if (((j == 0) && (j2 == 0)) || ((preItem instanceof TableInfo))) {
                            fMargin += 2.0F;
                        }
                        // If the remaining line height is under half the first character's font
                        // size, or under 5, one spacer's 10 units are given back to the line.
                        if ((line.chars != null) && (line.chars.size() > 0)) {
                            if (line.chars.get(0).font != null) {
                                if (fMargin < line.chars.get(0).font.size / 2) {
                                    if (num2 > 0) {
                                        fMargin += 10.0F;
                                        num2--;
                                    }
                                }
                            }
                        }
                        if (fMargin < 5.0F) {
                            if (num2 > 0) {
                                fMargin += 10.0F;
                                num2--;
                            }
                        }
                        // One spacer paragraph is added per counted 10 units. In a later column,
                        // the first spacer carries the column break.
                        for (int i2 = 0; i2 < num2; i2++) {
                            P blockNext = DocxXmlHelper.newParagraphWithLine(200L);
                            blocks.add(blockNext);
                            if ((i2 == 0) && (!columnBreakDone) && (j != 0) && (n > 1)) {
                                columnBreakDone = true;
                                addColumnBreak(blockNext);
                            }
                        }
                        P pt = wmlObjectFactory.createP();
                        PPr pr = DocxXmlHelper.getOrCreatePPr(pt);
                        if (line.dropCap) {
                            CTFramePr pr2 = wmlObjectFactory.createCTFramePr();
                            pr2.setDropCap(STDropCap.DROP);
                            pr2.setLines(BigInteger.valueOf(line.dropCapLines));
                            pr2.setWrap(STWrap.AROUND);
                            pr2.setVAnchor(STVAnchor.TEXT);
                            pr2.setHAnchor(STHAnchor.TEXT);
                            pr.setFramePr(pr2);
                        }
                        // A heading level of n selects the paragraph style "Heading" followed by n
                        // + 1, so level 0 maps to Heading1.
                        if (line.headingLevel != -1) {
                            PPrBase.PStyle ps = wmlObjectFactory.createPPrBasePStyle();
                            ps.setVal("Heading" + (line.headingLevel + 1));
                            pr.setPStyle(ps);
                        }
                        // autoSpaceDE and autoSpaceDN are switched off. In WordprocessingML these
                        // control the automatic extra space between East Asian text and Latin text
                        // or digits.
                        BooleanDefaultTrue off = new BooleanDefaultTrue();
                        off.setVal(false);
                        pr.setAutoSpaceDE(off);
                        pr.setAutoSpaceDN(off);
                        // In a single column, indents are measured from the page margins. Example:
                        // page width 600, paragraph end 540, right margin 30, so 600 - 540 - 10 =
                        // 50 minus 30 = 20. A start of 80 with a left margin of 50 gives a left
                        // indent of 30. Negative values become 0.
                        if (n == 1) {
                            int rightIndent = page.width - (int) fLastEndX - 10;
                            if (rightIndent < 0) {
                                rightIndent = 0;
                            }
                            int leftIndent = (int) fLastX - page.leftMargin;
                            rightIndent -= page.rightMargin;
                            if (leftIndent < 0) {
                                leftIndent = 0;
                            }
                            if (rightIndent < 0) {
                                rightIndent = 0;
                            }
                            setIndents(pt, leftIndent, rightIndent, (int) firstLine, m2);
                        } else {
                            int rightIndent = col.right - (int) fLastEndX - 10;
                            if (rightIndent < 0) {
                                rightIndent = 0;
                            }
                            if (j == 0) {
                                int leftIndent = (int) fLastX - page.leftMargin;
                                if (leftIndent < 0) {
                                    leftIndent = 0;
                                }
                                setIndents(pt, leftIndent, rightIndent, (int) firstLine, m2);
                            } else if (j == n - 1) {
                                int rightIndent2 = rightIndent - page.rightMargin;
                                if (rightIndent2 < 0) {
                                    rightIndent2 = 0;
                                }
                                int leftIndent = line.x - col.left;
                                setIndents(pt, leftIndent, rightIndent2, (int) firstLine, m2);
                            } else {
                                int leftIndent = line.x - col.left;
                                setIndents(pt, leftIndent, rightIndent, (int) firstLine, m2);
                            }
                        }
                        // Every paragraph gets its alignment from Constant.alignment.
                        DocxXmlHelper.getOrCreatePPr(pt).setJc(Constant.alignment);
                        // The first non-virtual character decides line.exactSpacing. For fonts
                        // matched by the two name substrings, it is set to true, and exact spacing
                        // of size × 10 is set first. The spacing step after writeLine then sets
                        // the line value again.
                        TextChar blk = null;
                        for (TextChar c4 : line.chars) {
                            if (!c4.virtual) {
                                blk = c4;
                                break;
                            }
                        }
                        if ((blk != null) && (!blk.virtual)) {
                            FontInfo t = blk.font;
                            line.exactSpacing = false;
                            if ((t.name.indexOf("微软雅黑") != -1) || (t.name.indexOf("YaHei") != -1)) {
                                PPrBase.Spacing sp = DocxXmlHelper.getOrCreateSpacing(DocxXmlHelper.getOrCreatePPr(pt));
                                sp.setLine(BigInteger.valueOf(t.size * 10));
                                sp.setLineRule(STLineSpacingRule.EXACT);
                                line.exactSpacing = true;
                            }
                        }
                        // Tab stops in later columns of a multi-column section are measured from
                        // the column's left edge. Otherwise they are measured from the page's left
                        // margin.
                        if ((n > 1) && (j != 0)) {
                            writeLine(pt, line, col.left);
                        } else {
                            writeLine(pt, line, page.leftMargin);
                        }
                        // fMargin is still -1 only in the case with no reference item. The line
                        // then takes an exact height of its own height; otherwise the kept height
                        // is shared equally across the merged lines.
                        if (fMargin == -1.0F) {
                            PPrBase.Spacing sp = DocxXmlHelper.getOrCreateSpacing(DocxXmlHelper.getOrCreatePPr(pt));
                            sp.setLine(BigInteger.valueOf(line.height * 20L));
                            sp.setLineRule(STLineSpacingRule.EXACT);
                        } else {
                            setLineSpacing(pt, fMargin / m2);
                        }
                        blocks.add(pt);
                        // The page's first text paragraph becomes the anchor for its shapes and
                        // images. Whether the page has a single column is recorded at the same
                        // time.
                        if (page.anchorParagraph == null) {
                            page.anchorParagraph = pt;
                            page.singleColumn = (n == 1);
                        }
                        // Moves the loop to the last merged line. The following preItem update
                        // therefore points at that line, and the next gap is measured from the
                        // paragraph's bottom.
                        j2 = k2 - 1;
                        hasContent = true;
                        // If no spacer or earlier item carried the column break, it is put at the
                        // start of this paragraph.
                        if ((!columnBreakDone) && (j != 0) && (n > 1)) {
                            columnBreakDone = true;
                            addColumnBreak(pt);
                        }
                    } else if ((item instanceof TableInfo)) {
                        // The table's gap above is measured from the previous item, else from the
                        // previous section's bottom, else from 0. Whole tens become 10-unit
                        // spacers, and any remainder becomes one more paragraph with line value 20
                        // × remainder. For example, a gap of 27 gives two spacers plus one
                        // paragraph of 140.
                        boolean isMultiColumn = n > 1;
                        boolean isFirstColumn = j == 0;
                        int colLeft = isFirstColumn ? page.leftMargin : col.left;
                        Tbl table = buildTable((TableInfo) item, isMultiColumn, isFirstColumn, colLeft);
                        int gap = 0;
                        if (preItem == null) {
                            if (preSection == null) {
                                gap = 0;
                            } else {
                                gap = preSection.bottom;
                            }
                        } else {
                            gap = preItem.y + preItem.height;
                        }
                        gap = item.y - gap;
                        int lineCount = gap / 10;
                        for (int i2 = 0; i2 < lineCount; i2++) {

                            P blockNext = DocxXmlHelper.newParagraphWithLine(200L);
                            blocks.add(blockNext);
                            if ((i2 == 0) && (!columnBreakDone) && (j != 0) && (n > 1)) {
                                columnBreakDone = true;
                                addColumnBreak(blockNext);
                            }
                        }
                        if (gap - lineCount * 10 > 0) {
                            P blockNext = DocxXmlHelper.newParagraphWithLine(20L * (gap - lineCount * 10));
                            blocks.add(blockNext);
                        }
                        blocks.add(table);
                        hasContent = true;
                    }
                    preItem = items.get(j2);
                }
            }
        }
        // The next section reads hasContent to decide whether its first gap is measured from this
        // section's bottom. An empty section writes no section break.
        section.hasContent = hasContent;
        if (!hasContent) {
            return;
        }
        PageSection nextSec = null;
        if (sectionIndex + 1 < this.sections.size()) {
            nextSec = this.sections.get(sectionIndex + 1);
        }
        int numCols = columns.size();
        // A break is needed after a multi-column section, or before a section whose column count
        // differs or which has several columns. Two single-column sections in a row share one
        // section.
        boolean needSectBreak = (numCols > 1) || ((nextSec != null) && ((numCols != nextSec.columns.size()) || (nextSec.columns.size() > 1)));
        if (needSectBreak) {
            SectPr sec = buildSectPr(section, page);
            P blockNext = DocxXmlHelper.paragraphWithSectPr(sec);
            blocks.add(blockNext);
        }
        // On the last page, the final section is closed by the body sectPr, so that object takes
        // this page's margins and type. A multi-column final section is followed by one extra
        // paragraph.
        if (sectionIndex == this.sections.size() - 1) {
            if (page.lastPage) {
                SectPr.Type type = wmlObjectFactory.createSectPrType();
                if (page.sectPr != null) {
                    type.setVal("continuous");
                } else {
                    type.setVal("nextPage");
                }
                this.sectionProps.setType(type);
                SectPr.PgMar pgMar = this.sectionProps.getPgMar();
                pgMar.setLeft(BigInteger.valueOf(page.leftMargin * 20));
                pgMar.setRight(BigInteger.valueOf(page.rightMargin * 20));
            }
            if (numCols > 1) {
                blocks.add(DocxXmlHelper.newExactLineParagraph());
            }
        }
    }

    /**
     * Removes trailing real spaces only, stopping at the first virtual or non-space character. An
     * empty line is left as it is. The line's bounds are recomputed afterwards.
     */
    private static void trimTrailingSpaces(TextLine line) {
        List<TextChar> chars = line.chars;
        for (int i = chars.size() - 1; i >= 0; i--) {
            TextChar c = chars.get(i);
            if ((c.virtual) || (!" ".equals(c.text))) {
                break;
            }
            chars.remove(i);
        }
        line.updateBounds();
    }

    /**
     * Lays out one line inside a text shape. The left indent is measured from the shape's x, with
     * 5 units of slack; for example, shape x 100 and line x 112 give 7. In an unrotated shape,
     * exact spacing is the distance between first-character y values, taken from the shape's top
     * for the first line. Both line and p must be non-empty.
     */
    private P writeShapeLine(TextLine line, TextLine p, ShapeInfo shape) {
        int shapeX = shape.x;
        P pt = wmlObjectFactory.createP();
        int leftIndent = line.x - shapeX;
        if (leftIndent > 5) {
            leftIndent -= 5;
        } else {
            leftIndent = 0;
        }
        setLeftIndent(pt, line, leftIndent);
        PPr jcPr = DocxXmlHelper.getOrCreatePPr(pt);
        jcPr.setJc(Constant.alignment);
        if (shape.angle == 0.0F) {
            int spacing = 0;
            if (p == null) {
                spacing = line.chars.get(0).y - shape.y;
            } else {
                spacing = line.chars.get(0).y - p.chars.get(0).y;
            }
            setLineSpacing(pt, spacing);
        }
        mergeLeaderChars(line);
        writeLine(pt, line, shapeX);
        return pt;
    }

    /**
     * value is truncated to a whole number before the ×20 scale, so 16.7 gives 320.
     */
    private static void setLineSpacing(P p, float value) {
        PPrBase.Spacing sp = DocxXmlHelper.getOrCreateSpacing(DocxXmlHelper.getOrCreatePPr(p));
        BigInteger bi = BigInteger.valueOf(20L * (long) value);
        sp.setLine(bi);
        sp.setLineRule(STLineSpacingRule.EXACT);
    }

    // Replaces runs of leader characters (dots, ellipses, spaces, underscores) with a single tab placeholder
    private static void mergeLeaderChars(TextLine line) {
        List<TextChar> chars = line.chars;
        TextChar preCh = null;
        for (int i = chars.size() - 1; i >= 0; i--) {
            TextChar ch = chars.get(i);
            if ((ch.text != null) && ((ch.text.equals(".")) || (ch.text.equals("…")) || (ch.text.equals(" ")) || (ch.text.equals("_")))) {
                int preIndex;
                int nextIndex = preIndex = i - 1;
                if (preIndex - 3 >= -1) {
                    for (; nextIndex > preIndex - 3; nextIndex--) {
                        TextChar chTmp = chars.get(nextIndex);
                        if ((chTmp.text == null) || (!chTmp.text.equals(ch.text))) {
                            break;
                        }
                    }
                }
                if (nextIndex == preIndex - 3) {
                    TextChar firstChar = null;
                    TextChar lastChar = null;
                    int j;
                    for (j = i; j >= 0; j--) {
                        TextChar ch0 = chars.get(j);
                        if (preCh == null) {
                            preCh = ch0;
                            firstChar = preCh;
                            chars.remove(ch0);
                        } else {
                            if (ch0.text != null) {
                                if (ch0.text.equals(preCh.text)) {
                                    preCh = ch0;
                                    chars.remove(ch0);
                                    continue;
                                }
                            }
                            lastChar = preCh;
                            preCh = null;
                            break;
                        }
                    }
                    if (lastChar == null) {
                        lastChar = preCh;
                    }
                    TextChar tabChar = PdfLayoutAnalyzer.createSpaceChar(lastChar.x, lastChar.y, firstChar.x + firstChar.width - lastChar.x, lastChar.height);
                    if (firstChar.text.equals("_")) {
                        tabChar.underlineColor = firstChar.color;
                    } else {
                        tabChar.leader = firstChar.text;
                    }
                    // Resetting i to j + 1 makes the next step resume just before the placeholder,
                    // so the placeholder itself is not scanned again.
                    chars.add(j + 1, tabChar);
                    i = j + 1;
                }
            }
        }
    }

    /**
     * Handles three lists. Graphic shapes become anchors without text. Text shapes get one
     * paragraph per line. Rotated shapes get one paragraph per line, each with spacing measured
     * from the shape top. Every shape is wrapped in its own try, so a failing shape is logged and
     * skipped without stopping the rest.
     */
    private void writeShapes(PageState page, TableResult tableResult) {
        List<ShapeInfo> graphicShapes = tableResult.shapes;
        List<ShapeInfo> shapes;
        if ((graphicShapes != null) && (graphicShapes.size() > 0)) {
            ensureAnchorParagraph();
            Anchor ai;
            for (ShapeInfo shape : graphicShapes) {
                try {
                    ai = AnchorBuilder.createShapeAnchor(page, shape, null);
                    if (ai != null) {
                        appendDrawing(page.anchorParagraph, ai);
                    }
                } catch (Exception e2) {
                    log.error("", e2);
                }
            }
        }
        if ((shapes = tableResult.textShapes) != null) {
            int shapeCount = shapes.size();
            if (shapeCount > 0) {
                ensureAnchorParagraph();
                for (int i = 0; i < shapeCount; i++) {
                    ShapeInfo shape = shapes.get(i);
                    try {
                        List<TextLine> textLines = shape.lines;
                        P[] paragraphs = new P[textLines.size()];
                        // In a vertical shape, each line's y offset from the shape top (less 10)
                        // becomes its left indent. The horizontal gap to the previous line, less
                        // 4, becomes its space before. For example, shape x 300 wide 60 and a line
                        // at x 340 wide 12 give 8 - 4 = 4.
                        if (shape.vertical) {
                            for (int j = 0; j < textLines.size(); j++) {
                                TextLine line = textLines.get(j);
                                TextLine p = null;
                                if (j != 0) {
                                    p = textLines.get(j - 1);
                                }
                                P pt = wmlObjectFactory.createP();
                                int leftIndent = line.y - shape.y - 10;
                                if (leftIndent < 0) {
                                    leftIndent = 0;
                                }
                                setLeftIndent(pt, line, leftIndent);
                                PPr pr = DocxXmlHelper.getOrCreatePPr(pt);
                                pr.setJc(Constant.alignment);
                                int rightIndent = 0;
                                if (p == null) {
                                    rightIndent = shape.x + shape.width - line.x - line.width;
                                } else {
                                    rightIndent = p.x - line.x - line.width;
                                }

                                rightIndent -= 4;
                                if (rightIndent > 0) {
                                    setSpacingBefore(pt, rightIndent);
                                }
                                List<TextChar> chars = line.chars;
                                int endCol = chars.size();
                                int startCol = 0;
                                TextChar prevChar = null;
                                // A new run starts wherever a character's style differs from the
                                // one before it. A run whose first character has null text is
                                // written as that character's glyph symbol.
                                for (int col = 0; col < endCol; col++) {
                                    TextChar ch = chars.get(col);
                                    if (prevChar != null) {
                                        if (!ch.sameStyle(prevChar)) {
                                            prevChar = chars.get(startCol);
                                            textBuffer.setLength(0);
                                            if (prevChar.text != null) {
                                                for (int k = startCol; k < col; k++) {
                                                    textBuffer.append(chars.get(k).text);
                                                }
                                                R r = wmlObjectFactory.createR();
                                                pt.getContent().add(r);
                                                DocxXmlHelper.appendText(r, textBuffer, prevChar);
                                            } else {
                                                R r = wmlObjectFactory.createR();
                                                pt.getContent().add(r);
                                                DocxXmlHelper.appendSymbol(r, prevChar.glyph, prevChar);
                                            }
                                            startCol = col;
                                        }
                                    }
                                    prevChar = ch;
                                }
                                if (startCol < endCol) {
                                    prevChar = chars.get(startCol);
                                    textBuffer.delete(0, textBuffer.length());
                                    for (int k = startCol; k < endCol; k++) {
                                        textBuffer.append(chars.get(k).text);
                                    }
                                    R r = wmlObjectFactory.createR();
                                    pt.getContent().add(r);
                                    DocxXmlHelper.appendText(r, textBuffer, prevChar);
                                }
                                paragraphs[j] = pt;
                            }
                        } else {
                            TextLine p = null;
                            for (int j = 0; j < textLines.size(); j++) {
                                TextLine line = textLines.get(j);
                                if (j != 0) {
                                    p = textLines.get(j - 1);
                                }
                                P pt = writeShapeLine(line, p, shape);
                                paragraphs[j] = pt;
                            }
                        }
                        Anchor ai = AnchorBuilder.createShapeAnchor(page, shape, paragraphs);
                        if (ai != null) {
                            appendDrawing(page.anchorParagraph, ai);
                        }
                    } catch (Exception e2) {
                        log.error("", e2);
                    }
                }
            }
        }
        if ((shapes = tableResult.rotatedShapes) != null) {
            int shapeCount = shapes.size();
            if (shapeCount > 0) {
                ensureAnchorParagraph();
                for (int i = 0; i < shapeCount; i++) {
                    ShapeInfo shape = shapes.get(i);
                    try {
                        List<TextLine> textLines = shape.lines;
                        P[] paragraphs = new P[textLines.size()];
                        for (int j = 0; j < textLines.size(); j++) {
                            TextLine line = textLines.get(j);
                            P pt = writeShapeLine(line, null, shape);
                            paragraphs[j] = pt;
                        }
                        Anchor ai = AnchorBuilder.createShapeAnchor(page, shape, paragraphs);
                        if (ai != null) {
                            appendDrawing(page.anchorParagraph, ai);
                        }
                    } catch (Exception e2) {
                        log.error("", e2);
                    }
                }
            }
        }
    }

    // Ensures the current page has a paragraph to anchor drawings to
    private void ensureAnchorParagraph() {
        if (currentPage.anchorParagraph == null) {
            currentPage.anchorParagraph = wmlObjectFactory.createP();
            mainDocumentPart.getContent().add(currentPage.anchorParagraph);
        }
    }

    /**
     * No indent is set for an empty line. No indent is set either when the line starts with a
     * virtual underlined space, which leaves the underline tab starting at the paragraph's edge.
     */
    private void setLeftIndent(P pt, TextLine line, int leftIndent) {
        if ((line.chars == null) || (line.chars.size() == 0)) {
            return;
        }
        TextChar ch = line.chars.get(0);
        if ((ch.virtual) && (ch.underlineColor != -1)) {
            String a = ch.text;
            if (a.equals(" ")) {
                return;
            }
        }
        PPr pr = DocxXmlHelper.getOrCreatePPr(pt);
        PPrBase.Ind ind = getOrCreateInd(pr);
        ind.setLeft(BigInteger.valueOf(leftIndent * 20));
    }

    /**
     * The left indent is always set. The right indent and first-line indent are set only for
     * multi-line paragraphs, where n is the number of merged lines. A firstLineIndent of -1 means
     * none.
     */
    private void setIndents(P pt, int leftIndent, int rightIndent, int firstLineIndent, int n) {
        PPr pr = DocxXmlHelper.getOrCreatePPr(pt);
        PPrBase.Ind ind = getOrCreateInd(pr);
        ind.setLeft(BigInteger.valueOf(leftIndent * 20));
        if (n != 1) {
            ind.setRight(BigInteger.valueOf(rightIndent * 20));
            if (firstLineIndent != -1) {
                ind.setFirstLine(BigInteger.valueOf(firstLineIndent * 20));
            }
        }
    }

    /**
     * The value is truncated after the ×20 scale, so 4.99 gives 99.
     */
    private static void setSpacingBefore(P pt, float spaceBefore) {
        PPr pr = DocxXmlHelper.getOrCreatePPr(pt);
        PPrBase.Spacing sp = DocxXmlHelper.getOrCreateSpacing(pr);
        sp.setBefore(BigInteger.valueOf((int) (spaceBefore * 20)));
    }

    /**
     * Rows with every cell null, or with no cells at all, are left out. colX starts one unit right
     * of the table and advances by the column width even for null cells. Each cell's text is
     * therefore indented from its own column start, which requires columnWidths to be at least as
     * long as each row.
     */
    private Tbl buildTable(TableInfo table, boolean isMultiColumn, boolean isFirstColumn, int colLeft) {
        Tbl tbl = wmlObjectFactory.createTbl();
        DocxXmlHelper.applyTableLayout(table, tbl, isMultiColumn, isFirstColumn, colLeft, table.usePositioning);
        TableRow[] rows = table.rows;
        int[] colWidths = table.columnWidths;
        List<Object> rowList = tbl.getContent();
        for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
            int emptyCells = 0;
            for (TableCell fCell : rows[rowIndex].cells) {
                if (fCell == null) {
                    emptyCells++;
                }
            }
            if (emptyCells != rows[rowIndex].cells.length) {
                Tr row = wmlObjectFactory.createTr();
                int rowHeight = rows[rowIndex].height;
                TrPr trPr = wmlObjectFactory.createTrPr();
                CTHeight ht = new CTHeight();
                // The row height is exact, so Word neither grows nor shrinks a row to fit its
                // text.
                ht.setHRule(STHeightRule.EXACT);
                ht.setVal(BigInteger.valueOf(rowHeight * 20));
                JAXBElement<CTHeight> htE = wmlObjectFactory.createCTTrPrBaseTrHeight(ht);
                trPr.getCnfStyleOrDivIdOrGridBefore().add(htE);
                row.setTrPr(trPr);
                rowList.add(row);
                List<Object> cellList = row.getContent();
                TableRow fRow = rows[rowIndex];
                int cellCount = fRow.cells.length;
                int colX = table.x + 1;
                for (int col = 0; col < cellCount; col++) {
                    TableCell fCell = fRow.cells[col];
                    if (fCell != null) {
                        Tc tc = wmlObjectFactory.createTc();
                        cellList.add(tc);
                        int bgColor = fCell.fillColor;
                        // Shading is written only for a real fill. The no-fill colour, the blank
                        // colour and -1 leave the cell unshaded.
                        if ((bgColor != Defaults.noFillColor) && (bgColor != Defaults.blankColor) && (bgColor != -1)) {
                            TcPr cellPr = DocxXmlHelper.getOrCreateTcPr(tc);
                            CTShd shd = wmlObjectFactory.createCTShd();
                            shd.setVal(STShd.CLEAR);
                            shd.setColor("auto");
                            shd.setFill(DocxXmlHelper.colorToHex(bgColor));
                            cellPr.setShd(shd);
                        }
                        int cellWidth = fCell.width;
                        TcPr cellPr = DocxXmlHelper.getOrCreateTcPr(tc);
                        cellPr.setTcMar(defaultCellMargin);
                        TblWidth tblWidth = new TblWidth();
                        tblWidth.setW(BigInteger.valueOf(cellWidth * 20));
                        tblWidth.setType("dxa");
                        cellPr.setTcW(tblWidth);
                        // gridSpan is written for any positive colSpan, so a span of 1 is also
                        // written explicitly.
                        if (fCell.colSpan > 0) {
                            int gridSpan = fCell.colSpan;
                            TcPr tcPr = DocxXmlHelper.getOrCreateTcPr(tc);
                            TcPrInner.GridSpan gSpan = new TcPrInner.GridSpan();
                            gSpan.setVal(BigInteger.valueOf(gridSpan));
                            tcPr.setGridSpan(gSpan);
                        }
                        if (fCell.vMerge != null) {
                            TcPr tcPr = DocxXmlHelper.getOrCreateTcPr(tc);
                            TcPrInner.VMerge vm = new TcPrInner.VMerge();
                            vm.setVal(fCell.vMerge);
                            tcPr.setVMerge(vm);
                        }
                        writeCellContent(colX, tc, fCell);
                    }
                    colX += colWidths[col];
                }
            }
        }
        return tbl;
    }

    private static boolean hasTableItem(BlockGroup block) {
        for (LayoutItem item : block.items) {
            if ((item instanceof TableInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims trailing spaces from every text line in the group, which also updates each line's
     * bounds.
     */
    private void trimGroupLines(BlockGroup block) {
        for (LayoutItem item : block.items) {
            if ((item instanceof TextLine)) {
                trimTrailingSpaces((TextLine) item);
            }
        }
    }

    /**
     * Moves the items from startIdx to the end of the first column into a new single-column
     * section, keeping their order. They are collected backwards and then reversed. Bounds are
     * recomputed for the new section and for the shortened column and section. For example, with 5
     * items and startIdx 3, items 3 and 4 move.
     */
    private static PageSection splitSection(PageSection section, int startIdx) {
        List<PageColumn> columns = section.columns;
        PageColumn col = columns.get(0);
        List<LayoutItem> itemList = col.group.items;
        int size1 = itemList.size();
        List<LayoutItem> newItems = new ArrayList<>();
        for (int idx = size1 - 1; idx >= startIdx; idx--) {
            newItems.add(itemList.remove(idx));
        }
        Collections.reverse(newItems);
        BlockGroup bp = new BlockGroup();
        bp.items = newItems;
        bp.updateBounds();
        PageSection newSection = new PageSection();
        PageColumn newCol = new PageColumn();
        newCol.addGroup(bp);
        newSection.columns.add(newCol);
        newSection.updateBounds();
        col.group.updateBounds();
        col.updateBounds();
        section.updateBounds();
        return newSection;
    }

    /**
     * Requires page.images to be non-null. An empty list adds nothing, not even an anchor
     * paragraph.
     */
    private void writeImages(PageState page) {
        List<Annotation> images = page.images;
        int imgCount = images.size();
        if (imgCount <= 0) {
            return;
        }
        ensureAnchorParagraph();
        for (Annotation image : images) {
            Anchor ai = AnchorBuilder.createImageAnchor(page, this, this.wordprocessingPackage, this.imageId++, image);
            if (ai != null) {
                appendDrawing(page.anchorParagraph, ai);
            }
        }
    }

    /**
     * When a VML form of the anchor exists, the drawing goes into an mc:AlternateContent element.
     * Its Choice requires "wps", and the VML object is the Fallback. Otherwise the bare drawing is
     * added to the run.
     */
    private static void appendDrawing(P p, Anchor ai) {
        R r = wmlObjectFactory.createR();
        p.getContent().add(r);
        Drawing drawing = wmlObjectFactory.createDrawing();
        drawing.getAnchorOrInline().add(ai);
        Object pict = VmlAnchorConverter.anchorToPict(ai);
        if (pict != null) {
            AlternateContent ac = new AlternateContent();
            AlternateContent.Choice choice = new AlternateContent.Choice();
            choice.setRequires("wps");
            ac.getChoice().add(choice);
            choice.getAny().add(drawing);
            AlternateContent.Fallback fb = new AlternateContent.Fallback();
            ac.setFallback(fb);
            fb.getAny().add(pict);
            r.getContent().add(ac);
        } else {
            r.getContent().add(drawing);
        }
    }

    /**
     * Builds the break properties from the body template with this page's margins. Each column's
     * right edge is widened by 4 in place, on the PageColumn itself. Example: columns 50–250 and
     * 270–500 with a left margin of 40 give a first width of (254 - 40) × 20 = 4280, a space of
     * (270 - 254) × 20 = 320, and a second width of 234 × 20 = 4680.
     */
    private SectPr buildSectPr(PageSection section, PageState page) {
        List<PageColumn> columns = section.columns;
        int colCount = columns.size();
        SectPr sectPr = copySectPr(this.sectionProps);
        SectPr.PgMar pgMar = sectPr.getPgMar();
        pgMar.setLeft(BigInteger.valueOf(page.leftMargin * 20));
        pgMar.setRight(BigInteger.valueOf(page.rightMargin * 20));
        if (colCount > 1) {
            CTColumns cols = wmlObjectFactory.createCTColumns();
            cols.setNum(BigInteger.valueOf(columns.size()));
            cols.setSep(false);
            cols.setEqualWidth(false);
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                PageColumn col = columns.get(colIdx);
                CTColumn ctCol = wmlObjectFactory.createCTColumn();
                col.right = (col.right + 4);
                if (colIdx == 0) {
                    ctCol.setW(BigInteger.valueOf((col.right - page.leftMargin) * 20L));
                } else {
                    ctCol.setW(BigInteger.valueOf((col.right - col.left) * 20L));
                }
                if (colIdx + 1 < colCount) {
                    PageColumn nextCol = columns.get(colIdx + 1);
                    ctCol.setSpace(BigInteger.valueOf((nextCol.left - col.right) * 20L));
                }
                cols.getCol().add(ctCol);
            }
            sectPr.setCols(cols);
        }
        // On a page other than the first, the first break records its properties in page.sectPr
        // and starts a new page; later breaks are continuous. On the first page, every break is
        // continuous and overwrites page.sectPr.
        String sectType = "continuous";
        if ((page.sectPr == null) && (page.pageIndex != 0)) {
            page.sectPr = sectPr;
            sectType = "nextPage";
        } else {
            if (page.pageIndex == 0) {
                page.sectPr = sectPr;
            }
            sectType = "continuous";
        }
        SectPr.Type type = wmlObjectFactory.createSectPrType();
        type.setVal(sectType);
        sectPr.setType(type);
        return sectPr;
    }

    /**
     * The break run is inserted at position 0, so the paragraph's own content starts in the next
     * column.
     */
    private static void addColumnBreak(P pt) {
        Br br = wmlObjectFactory.createBr();
        br.setType(STBrType.COLUMN);
        R r = wmlObjectFactory.createR();
        r.getContent().add(br);
        pt.getContent().add(0, r);
    }

    /**
     * A cell without lines still gets one paragraph, because WordprocessingML requires a table
     * cell to contain at least one block. A line starting more than 4 right of the column gets a
     * left indent; a leading underline placeholder is measured from its own x. The first line's
     * space before is measured from the cell top, and later ones from the previous line's bottom,
     * less 3 if that line had underlined characters. Negative values become 0.
     */
    private void writeCellContent(int colX, Tc tc, TableCell fCell) {
        List<TextLine> cellLines = fCell.lines;
        if ((cellLines == null) || (cellLines.size() <= 0)) {
            P blockNext = DocxXmlHelper.newParagraph();
            tc.getContent().add(blockNext);
            return;
        }
        List<Object> cellContent = tc.getContent();
        for (int l = 0; l < cellLines.size(); l++) {
            TextLine line = cellLines.get(l);
            P pt = wmlObjectFactory.createP();
            int offset = 0;
            if (line.x - colX > 4) {
                offset = line.x - colX;
                List<TextChar> chars = line.chars;
                TextChar ch = chars.get(0);
                if ((ch.virtual) && (ch.underlineColor != -1)) {
                    String a = ch.text;
                    if (a.equals(" ")) {
                        offset = ch.x - colX;
                    }
                }
                PPr pr = DocxXmlHelper.getOrCreatePPr(pt);
                PPrBase.Ind ind = getOrCreateInd(pr);
                ind.setLeft(BigInteger.valueOf(offset * 20));
            }
            writeLine(pt, line, colX);
            int spaceBefore = 0;
            if (l != 0) {
                TextLine preLine = cellLines.get(l - 1);
                for (TextChar c3 : line.chars) {
                    if (!c3.virtual) {
                        Float h = FontMapper.fontLineSpacings.get(c3.font.name);
                        if (h != null) {
                            break;
                        }
                    }
                }
                spaceBefore = line.y - preLine.y - preLine.height;
                for (TextChar c3 : preLine.chars) {
                    if (c3.underlineColor != -1) {
                        spaceBefore -= 3;
                        break;
                    }
                }
                if (spaceBefore < 0) {
                    spaceBefore = 0;
                }
                setSpacingBefore(pt, spaceBefore);
            } else {
                spaceBefore = line.y - fCell.y;
                if (spaceBefore < 0) {
                    spaceBefore = 0;
                }
                setSpacingBefore(pt, spaceBefore);
            }
            cellContent.add(pt);
        }
    }

    // Creates a new run with a single tab element
    private static R createTabRun() {
        R r = wmlObjectFactory.createR();
        R.Tab tab = wmlObjectFactory.createRTab();
        r.getContent().add(tab);
        return r;
    }

    private static PPrBase.Ind getOrCreateInd(PPr pr) {
        PPrBase.Ind ind = pr.getInd();
        if (ind == null) {
            ind = wmlObjectFactory.createPPrBaseInd();
            pr.setInd(ind);
        }
        return ind;
    }

    /**
     * Leading spaces are trimmed only when the first character has a PDF text position. Characters
     * are grouped into runs, split on a style change or a character whose text starts with a tab.
     * Symbol-font runs are written glyph by glyph. Every tab stop created goes into one Tabs set,
     * which is attached to the paragraph at the end. A startX of -1 means stops are measured from
     * absolute x.
     */
    private void writeLine(P pt, TextLine line, int startX) {
        if (line.chars.size() != 0) {
            TextChar ch0 = line.chars.get(0);
            if (ch0.position != null) {
                PdfLayoutAnalyzer.trimLeadingSpaces(line);
            }
        }
        List<TextChar> chars = line.chars;
        int chCount = chars.size();
        TextChar prevChar = null;
        int runStart = 0;
        Tabs tabs = null;
        int i = 0;
        for (i = 0; i < chCount; i++) {
            TextChar currentChar = chars.get(i);
            if (prevChar != null) {
                boolean containTab = currentChar.text.startsWith("\t");
                if ((!currentChar.sameStyle(prevChar)) || (containTab)) {
                    TextChar sampleChar = chars.get(runStart);
                    textBuffer.setLength(0);
                    int j;
                    if (sampleChar.text != null) {
                        if (sampleChar.symbolFont) {
                            R r = wmlObjectFactory.createR();
                            pt.getContent().add(r);
                            for (j = runStart; j < i; j++) {
                                TextChar subChar = chars.get(j);
                                DocxXmlHelper.appendSymbol(r, subChar.glyph, subChar);
                            }
                        } else {
                            for (j = runStart; j < i; j++) {
                                TextChar subChar = chars.get(j);
                                textBuffer.append(subChar.text);
                            }
                            R r = wmlObjectFactory.createR();
                            pt.getContent().add(r);
                            DocxXmlHelper.appendText(r, textBuffer, sampleChar);
                        }
                    } else {
                        R r = wmlObjectFactory.createR();
                        pt.getContent().add(r);
                        DocxXmlHelper.appendSymbol(r, sampleChar.glyph, sampleChar);
                    }
                    runStart = j = i;
                    // A tab-led character that starts right of the previous character's end gets a
                    // tab run and a left stop at its own x, and the tab is removed from its text.
                    // For example, startX 50 and x 300 give a position of 5000. Without such a
                    // gap, the tab stays in the text.
                    if (containTab) {
                        int startPos = prevChar.x + prevChar.width;
                        int endPos = currentChar.x;
                        if (startPos < endPos) {
                            R r = createTabRun();
                            pt.getContent().add(r);
                            CTTabStop tabStop = wmlObjectFactory.createCTTabStop();
                            if (startX != -1) {
                                tabStop.setPos(BigInteger.valueOf((currentChar.x - startX) * 20));
                            } else {
                                tabStop.setPos(BigInteger.valueOf(currentChar.x * 20));
                            }
                            tabStop.setVal(STTabJc.LEFT);
                            if (tabs == null) {
                                tabs = wmlObjectFactory.createTabs();
                            }
                            tabs.getTab().add(tabStop);
                            currentChar.text = currentChar.text.substring(1);
                        }
                    }
                }
            }
            // A virtual underlined space becomes a tab run underlined in its colour. The stop is
            // placed at the space's right edge, so the underline spans the blank.
            if ((currentChar.virtual) && (currentChar.text.equals(" ")) && (currentChar.underlineColor != -1)) {
                List<Object> rList = pt.getContent();
                int lineColor = currentChar.underlineColor;
                R r = wmlObjectFactory.createR();
                RPr rpr = wmlObjectFactory.createRPr();
                U u = wmlObjectFactory.createU();
                u.setVal(UnderlineEnumeration.SINGLE);
                u.setColor(DocxXmlHelper.colorToHex(lineColor));
                rpr.setU(u);
                r.getContent().add(rpr);
                R.Tab tab = wmlObjectFactory.createRTab();
                r.getContent().add(tab);
                rList.add(r);
                int tabPos = 0;
                CTTabStop tabStop = wmlObjectFactory.createCTTabStop();
                if (startX != -1) {
                    tabPos = (currentChar.x + currentChar.width - startX) * 20;
                    tabStop.setPos(BigInteger.valueOf(tabPos));
                } else {
                    tabPos = (currentChar.x + currentChar.width) * 20;
                    tabStop.setPos(BigInteger.valueOf(tabPos));
                }
                tabStop.setVal(STTabJc.LEFT);
                if (tabs == null) {
                    tabs = wmlObjectFactory.createTabs();
                }
                tabs.getTab().add(tabStop);
            }
            // A leader placeholder becomes a tab run whose stop is at its right edge. A space
            // gives no leader, an underscore gives an underscore leader, and any other leader text
            // gives dots.
            if ((currentChar.virtual) && (currentChar.text.equals(" ")) && (currentChar.leader != null)) {
                R r = createTabRun();
                pt.getContent().add(r);
                CTTabStop ctts = wmlObjectFactory.createCTTabStop();
                if (startX != -1) {
                    ctts.setPos(BigInteger.valueOf((currentChar.x + currentChar.width - startX) * 20));
                } else {
                    ctts.setPos(BigInteger.valueOf((currentChar.x + currentChar.width) * 20));
                }
                ctts.setVal(STTabJc.LEFT);
                if (currentChar.leader != null) {
                    if (" ".equals(currentChar.leader)) {
                        ctts.setLeader(STTabTlc.NONE);
                    } else if ("_".equals(currentChar.leader)) {
                        ctts.setLeader(STTabTlc.UNDERSCORE);
                    } else {
                        ctts.setLeader(STTabTlc.DOT);
                    }
                }
                if (tabs == null) {
                    tabs = wmlObjectFactory.createTabs();
                }
                tabs.getTab().add(ctts);
            }
            prevChar = currentChar;
        }
        // Flushes the last pending run, because the loop only writes a run when the next one
        // begins.
        if (runStart < chCount) {
            TextChar sampleChar = chars.get(runStart);
            if (sampleChar.symbolFont) {
                R r = wmlObjectFactory.createR();
                pt.getContent().add(r);
                for (int j = runStart; j < chCount; j++) {
                    TextChar subChar = chars.get(j);
                    DocxXmlHelper.appendSymbol(r, subChar.glyph, subChar);
                }
            } else {
                textBuffer.delete(0, textBuffer.length());
                for (i = runStart; i < chCount; i++) {
                    TextChar subChar = chars.get(i);
                    textBuffer.append(subChar.text);
                }
                R r = wmlObjectFactory.createR();
                pt.getContent().add(r);
                DocxXmlHelper.appendText(r, textBuffer, sampleChar);
            }
        }
        if (tabs != null) {
            DocxXmlHelper.getOrCreatePPr(pt).setTabs(tabs);
        }
    }

}
