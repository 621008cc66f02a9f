/*
 * Keeps shared WordprocessingML run-property values and small factories that build fonts, sizes
 * and colours through docx4j's object factory.
 */
package dratetro;

import java.math.BigInteger;

import org.docx4j.jaxb.Context;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Color;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.RFonts;

/**
 * Shared run-property values and the factories that build them.
 */
public final class Defaults {
	/**
	 * One instance shared by every user, so changing its value changes every place it was set.
	 */
	public static final BooleanDefaultTrue BOOLEAN_TRUE = Context.getWmlObjectFactory().createBooleanDefaultTrue();
	/** No colour: colorToHex gives null for it. */
	public static final int NO_COLOR = Integer.MIN_VALUE;
	/** A shape or cell without fill. */
	public static final int noFillColor = Integer.MIN_VALUE;
	/** A cell nothing has filled (fully transparent). */
	public static final int blankColor = 0;

	/** The same font for ASCII, high ANSI, East Asian and complex script text. */
	public static RFonts createFonts(String name) {
		RFonts fonts = Context.getWmlObjectFactory().createRFonts();
		fonts.setAscii(name);
		fonts.setHAnsi(name);
		fonts.setEastAsia(name);
		fonts.setCs(name);
		return fonts;
	}

	/** halfPoints is the w:sz value, so 24 is 12 points. */
	public static HpsMeasure createSize(int halfPoints) {
		HpsMeasure size = Context.getWmlObjectFactory().createHpsMeasure();
		// Stored as a BigInteger, e.g. 21 half-points for a 10.5-point font.
		size.setVal(BigInteger.valueOf(halfPoints));
		return size;
	}

	public static Color createColor(int color) {
		Color c = Context.getWmlObjectFactory().createColor();
		// DocxXmlHelper.colorToHex turns the colour to hex, so NO_COLOR gives a w:color whose
		// value is null.
		c.setVal(DocxXmlHelper.colorToHex(color));
		return c;
	}
}
