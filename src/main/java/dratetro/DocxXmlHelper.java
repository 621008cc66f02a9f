/*
 * Builds docx4j WordprocessingML objects for a document writer: paragraphs with preset run fonts
 * or exact line spacing, text and symbol runs formatted from a CharRunStyle, fixed-layout tables
 * placed from a TableInfo, and heading styles. Every element comes from the one shared
 * ObjectFactory. The getOrCreate helpers attach a properties object to its parent on first use, so
 * later steps edit that same instance. Colours travel as packed RGB ints and become six-digit hex
 * through colorToHex, and point measures are multiplied by 20 into twentieths of a point.
 */
package dratetro;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.docx4j.jaxb.Context;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTEm;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.CTSignedTwipsMeasure;
import org.docx4j.wml.CTTblLayoutType;
import org.docx4j.wml.CTTblPPr;
import org.docx4j.wml.CTTextScale;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STBorder;
import org.docx4j.wml.STEm;
import org.docx4j.wml.STHAnchor;
import org.docx4j.wml.STLineSpacingRule;
import org.docx4j.wml.STShd;
import org.docx4j.wml.STTblLayoutType;
import org.docx4j.wml.STVAnchor;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblBorders;
import org.docx4j.wml.TblGrid;
import org.docx4j.wml.TblGridCol;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.U;
import org.docx4j.wml.UnderlineEnumeration;

import dratetro.LayoutModel.CharRunStyle;
import dratetro.LayoutModel.FontInfo;
import dratetro.LayoutModel.TableInfo;

public final class DocxXmlHelper {
	/**
	 * Sentence-ending punctuation in ASCII and full-width forms, filled by the static block and
	 * visible within the package.
	 */
	static final Set<String> sentenceEndMarks = new HashSet<>();
	/**
	 * Comma marks in ASCII and full-width form, filled by the static block.
	 */
	private static final Set<String> commaMarks = new HashSet<>();
	/**
	 * Reads the whole stream as UTF-8 text, joining lines without separators.
	 * Returns an empty string on error.
	 */
	public static String readStream(InputStream is) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, utf8Charset));
			StringBuilder sb = new StringBuilder();
			String s;
			// readLine strips \n, \r and \r\n alike, so the result has no line breaks whatever the
			// source's line endings.
			while ((s = reader.readLine()) != null) {
				sb.append(s);
			}
			return sb.toString();
		} catch (Exception e) {
			try {
				reader.close();
			} catch (Exception e2) {

			}
			return "";
		}
	}

	public static String colorToHex(int color) {
		// Integer.MIN_VALUE marks "no colour" and yields null, which callers such as
		// applyTableLayout test before using the string.
		if (color == Integer.MIN_VALUE) {
			return null;
		}
		// Only the low 24 bits are read and any top byte is ignored, so 0xFF3366CC gives red 0x33,
		// green 0x66, blue 0xCC and the lowercase string "3366cc".
		int red = (color >> 16) & 0xFF;
		int green = (color >> 8) & 0xFF;
		int blue = color & 0xFF;
		return String.format("%02x%02x%02x", red, green, blue);
	}

	public static void appendText(R run, StringBuilder b, CharRunStyle style) {
		Text text = wmlFactory.createText();
		text.setValue(b.toString());
		// A leading or trailing space needs xml:space="preserve" on w:t or it may be stripped; an
		// empty builder skips this test and adds an empty text element.
		if (b.length() > 0 && (b.charAt(0) == ' ' || b.charAt(b.length() - 1) == ' ')) {
			text.setSpace("preserve");
		}
		run.getContent().add(text);
		// Style goes onto the run's single RPr after the content, so styling the same run again
		// overwrites the earlier size, font and colours.
		applyRunStyle(run, style);
	}

	public static void appendSymbol(R run, int code, CharRunStyle style) {
		R.Sym sym = wmlFactory.createRSym();
		// The code becomes uppercase hex without padding, e.g. 0xF0B7 gives "F0B7" and 0x41 gives
		// "41"; style.font must be non-null because its name is the symbol's font.
		String hex = Integer.toHexString(code).toUpperCase();
		sym.setChar(hex);
		sym.setFont(style.font.name);
		run.getContent().add(sym);
		applyRunStyle(run, style);
	}

	public static P newParagraph() {
		return wmlFactory.createP();
	}

	public static P newDefaultParagraph() {
		P p = wmlFactory.createP();
		PPr ppr = wmlFactory.createPPr();
		ParaRPr rpr = wmlFactory.createParaRPr();
		RFonts rfonts = Defaults.createFonts("Arial");
		rpr.setRFonts(rfonts);
		rpr.setSz(Defaults.createSize(10));
		ppr.setRPr(rpr);
		p.setPPr(ppr);
		return p;
	}

	public static P newExactLineParagraph() {
		P p = newDefaultParagraph();
		PPrBase.Spacing spacing = getOrCreateSpacing(getOrCreatePPr(p));
		spacing.setLineRule(STLineSpacingRule.EXACT);
		// Under the EXACT rule the line value is in twentieths of a point, so 1 makes each line a
		// twentieth of a point high and the paragraph takes almost no vertical space.
		spacing.setLine(BigInteger.valueOf(1L));
		return p;
	}

	public static P paragraphWithSectPr(SectPr sectPr) {
		P p = wmlFactory.createP();
		PPr ppr = wmlFactory.createPPr();
		p.setPPr(ppr);
		// Section properties held in a paragraph's pPr end a section in WordprocessingML, so this
		// paragraph closes the section sectPr describes.
		ppr.setSectPr(sectPr);
		return p;
	}

	/**
	 * Each feature is written only when its field differs from its unset value (null font,
	 * Defaults.NO_COLOR, -1, a scale of 1.0, false), and every block goes through getOrCreateRPr,
	 * so a style with nothing set adds no RPr.
	 */
	private static void applyRunStyle(R run, CharRunStyle style) {
		FontInfo fnt;
		if ((fnt = style.font) != null) {
			// Apply run font
			RPr rpr = getOrCreateRPr(run);
			rpr.setSz(Defaults.createSize(fnt.size));
			rpr.setRFonts(Defaults.createFonts(fnt.name));
			// Bit 2 of styleFlags means italic and bit 4 bold, read only when a font is present;
			// flags 6 set both.
			if ((style.styleFlags & 2) != 0)
				rpr.setI(Defaults.BOOLEAN_TRUE);
			if ((style.styleFlags & 4) != 0)
				rpr.setB(Defaults.BOOLEAN_TRUE);
		}
		if (style.color != Defaults.NO_COLOR) {
			// Apply run color
			RPr rpr = getOrCreateRPr(run);
			rpr.setColor(Defaults.createColor(style.color));
		}
		if (style.shadingColor != -1) {
			// Apply shading color
			RPr rpr = getOrCreateRPr(run);
			CTShd ctShd = wmlFactory.createCTShd();
			// CLEAR shading with an "auto" pattern colour shows the fill colour as a plain
			// background behind the text.
			ctShd.setFill(colorToHex(style.shadingColor));
			ctShd.setVal(STShd.CLEAR);
			ctShd.setColor("auto");
			rpr.setShd(ctShd);
		}
		if (style.textScale != 1.0f) {
			// Apply scale
			RPr rpr = getOrCreateRPr(run);
			CTTextScale ctTextScale = wmlFactory.createCTTextScale();
			// The scale becomes a whole percent, truncated: 1.5 gives 150, 0.333 gives 33.
			ctTextScale.setVal((int) (style.textScale * 100.0f));
			rpr.setW(ctTextScale);
		}
		if (style.charSpacing != -1) {
			// Apply spacing
			RPr rpr = getOrCreateRPr(run);
			CTSignedTwipsMeasure spacing = wmlFactory.createCTSignedTwipsMeasure();
			// charSpacing is in points and w:spacing in twentieths of a point, so 2 becomes 40;
			// the long multiply cannot overflow for any int input.
			spacing.setVal(BigInteger.valueOf(((long) style.charSpacing) * 20L));
			rpr.setSpacing(spacing);
		}
		if (style.underlineColor != -1) {
			// Apply underline
			RPr rpr = getOrCreateRPr(run);
			U u = wmlFactory.createU();
			// Any underlineColor other than -1 both switches on a single underline and gives its
			// colour.
			u.setColor(colorToHex(style.underlineColor));
			u.setVal(UnderlineEnumeration.SINGLE);
			rpr.setU(u);
		}
		if (style.emphasis) {
			// Apply emphasis
			RPr rpr = getOrCreateRPr(run);
			CTEm em = wmlFactory.createCTEm();
			em.setVal(STEm.DOT);
			rpr.setEm(em);
		}
	}

	/**
	 * Returns the run's existing RPr or attaches a new one, so every block in applyRunStyle writes
	 * into the same object.
	 */
	private static RPr getOrCreateRPr(R run) {
		RPr rpr = run.getRPr();
		if (rpr == null) {
			rpr = wmlFactory.createRPr();
			run.setRPr(rpr);
		}
		return rpr;
	}

	public static PPr getOrCreatePPr(P p) {
		PPr ppr = p.getPPr();
		if (ppr == null) {
			ppr = wmlFactory.createPPr();
			p.setPPr(ppr);
		}
		return ppr;
	}

	public static PPrBase.Spacing getOrCreateSpacing(PPr ppr) {
		PPrBase.Spacing spacing = ppr.getSpacing();
		if (spacing == null) {
			spacing = wmlFactory.createPPrBaseSpacing();
			ppr.setSpacing(spacing);
		}
		return spacing;
	}

	public static TcPr getOrCreateTcPr(Tc tc) {
		TcPr pr = tc.getTcPr();
		if (pr == null) {
			pr = wmlFactory.createTcPr();
			tc.setTcPr(pr);
		}
		return pr;
	}

	/**
	 * The two offset tests never both fire, so colOffset is subtracted once whenever multicolumn
	 * or firstColumn is true, e.g. x=100 and colOffset=30 give 70, which is 1400 twips.
	 */
	public static void applyTableLayout(TableInfo table, Tbl tbl, boolean multicolumn, boolean firstColumn, int colOffset,
			boolean usePositioning) {
		TblPr tblPr = wmlFactory.createTblPr();
		tbl.setTblPr(tblPr);
		float x = table.x;
		if (multicolumn && !firstColumn) {
			x -= colOffset;
		}
		if (firstColumn) {
			x -= colOffset;
		}
		// With positioning the table floats at page coordinates given in points times 20;
		// otherwise it stays in the text flow and x becomes its left indent, truncated first, so
		// 12.75 gives 240 twips.
		if (usePositioning) {
			CTTblPPr tblPrPr = wmlFactory.createCTTblPPr();
			tblPrPr.setVertAnchor(STVAnchor.PAGE);
			tblPrPr.setHorzAnchor(STHAnchor.PAGE);
			tblPrPr.setTblpX(BigInteger.valueOf(((int) x) * 20));
			tblPrPr.setTblpY(BigInteger.valueOf(table.y * 20));
			tblPr.setTblpPr(tblPrPr);
		} else {
			TblWidth ind = new TblWidth();
			ind.setW(BigInteger.valueOf(((int) x) * 20));
			ind.setType("dxa");
			tblPr.setTblInd(ind);
		}
		// Fixed layout makes the columns keep the grid widths below instead of resizing to their
		// content.
		CTTblLayoutType layoutType = wmlFactory.createCTTblLayoutType();
		layoutType.setType(STTblLayoutType.FIXED);
		tblPr.setTblLayout(layoutType);
		TblBorders borders = wmlFactory.createTblBorders();
		tblPr.setTblBorders(borders);
		// One border object serves all six edges, so changing it changes every edge; size 4 is in
		// eighths of a point, a half-point single line.
		CTBorder cb = wmlFactory.createCTBorder();
		cb.setSz(BigInteger.valueOf(4L));
		cb.setColor("auto");
		cb.setSpace(BigInteger.ZERO);
		cb.setVal(STBorder.SINGLE);
		// The colour stays "auto" unless borderColor is something other than the Integer.MIN_VALUE
		// marker.
		String clr = colorToHex(table.borderColor);
		if (clr != null) {
			cb.setColor(clr);
		}
		borders.setTop(cb);
		borders.setLeft(cb);
		borders.setBottom(cb);
		borders.setRight(cb);
		borders.setInsideH(cb);
		borders.setInsideV(cb);
		TblGrid grid = wmlFactory.createTblGrid();
		tbl.setTblGrid(grid);
		int[] colWidths = table.columnWidths;
		// Each column width in points becomes one gridCol in twips, e.g. 72 gives 1440, so the
		// grid has exactly as many entries as columnWidths.
		for (int i = 0; i < colWidths.length; i++) {
			TblGridCol col = wmlFactory.createTblGridCol();
			col.setW(BigInteger.valueOf(colWidths[i] * 20));
			grid.getGridCol().add(col);
		}
		TblWidth tblw = wmlFactory.createTblWidth();
		tblw.setW(BigInteger.valueOf(table.width * 20));
		tblw.setType("auto");
		tblPr.setTblW(tblw);
	}

	/** The UTF-8 Charset. */
	private static Charset utf8Charset = Charset.forName("UTF-8");
	private static ObjectFactory wmlFactory = Context.getWmlObjectFactory();

	static {
		sentenceEndMarks.add(".");
		sentenceEndMarks.add("。");
		sentenceEndMarks.add(":");
		sentenceEndMarks.add("：");
		sentenceEndMarks.add("?");
		sentenceEndMarks.add("？");
		commaMarks.add(",");
		commaMarks.add("，");
	}

	/**
	 * Creates a new paragraph and set default value
	 * 
	 * @param lineSpace paragraph line space value
	 * @return new paragraph
	 */
	public static P newParagraphWithLine(long lineSpace) {
		P p = wmlFactory.createP();
		PPr ppr = wmlFactory.createPPr();
		ParaRPr rpr = wmlFactory.createParaRPr();
		RFonts rfonts = Defaults.createFonts("宋体");
		rpr.setRFonts(rfonts);
		rpr.setSz(Defaults.createSize(20));
		ppr.setRPr(rpr);
		p.setPPr(ppr);
		// getOrCreatePPr returns the pPr set just above; with the EXACT rule lineSpace is in
		// twentieths of a point, so 240 gives lines exactly 12 points high.
		PPrBase.Spacing spacing = getOrCreateSpacing(getOrCreatePPr(p));
		BigInteger lineSpaceValue = BigInteger.valueOf(lineSpace);
		spacing.setLine(lineSpaceValue);
		spacing.setLineRule(STLineSpacingRule.EXACT);
		return p;
	}

	/**
	 * level is the zero-based outline level while ids and names count from one: level 0 gives id
	 * "Heading1", name "heading 1", linked style "Heading1Char" and outline level 0.
	 */
	public static Style createHeadingStyle(int level) {
		Style style = wmlFactory.createStyle();
		style.setType("paragraph");
		style.setStyleId("Heading" + (level + 1));
		Style.Name name = wmlFactory.createStyleName();
		name.setVal("heading " + (level + 1));
		style.setName(name);
		Style.BasedOn basedOn = wmlFactory.createStyleBasedOn();
		basedOn.setVal("Normal");
		style.setBasedOn(basedOn);
		Style.Next next = wmlFactory.createStyleNext();
		next.setVal("Normal");
		style.setNext(next);
		Style.Link link = wmlFactory.createStyleLink();
		link.setVal("Heading" + (level + 1) + "Char");
		style.setLink(link);
		Style.UiPriority uiPriority = wmlFactory.createStyleUiPriority();
		// uiPriority sets the style's sort order in the style list, and qFormat marks it as a
		// primary quick style.
		uiPriority.setVal(BigInteger.valueOf(9L));
		style.setUiPriority(uiPriority);
		BooleanDefaultTrue booleanDefaultTrue = wmlFactory.createBooleanDefaultTrue();
		style.setQFormat(booleanDefaultTrue);
		PPr pPr = wmlFactory.createPPr();
		PPrBase.OutlineLvl outlineLvl = wmlFactory.createPPrBaseOutlineLvl();
		outlineLvl.setVal(BigInteger.valueOf(level));
		pPr.setOutlineLvl(outlineLvl);
		style.setPPr(pPr);
		return style;
	}
}
