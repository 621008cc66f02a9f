/*
 * Maps a PDFBox font and size to a shared LayoutModel.FontInfo. getFont strips a six-character
 * subset tag ending in '+' and swaps the name through a fixed substitution table. It then looks
 * the result up in a static cache keyed by class simple name, name and size. On a miss, a
 * non-embedded TrueType font may take its full name from the font's naming table before the
 * FontInfo is built. getHalfSizeFont uses the same cache with the size halved. fontLineSpacings is
 * a public table of line-spacing multipliers.
 */
package dratetro;

import java.util.HashMap;
import java.util.Map;

import org.apache.fontbox.ttf.NameRecord;
import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;

/**
 * Font mapping: strips subset prefixes, substitutes font names
 * and caches the resulting font info.
 */
public final class FontMapper {

    /** Cache: key = fontClassName+" "+fontName+" "+fontSize */
    private static final Map<String, LayoutModel.FontInfo> fontCache = new HashMap<>();

    /** Font substitution rules */
    private static Map<String, String> fontSubstitutions = new HashMap<>();
    static {
        // Keys are names after subset-prefix removal; a match replaces the name before the cache
        // key is built, so aliases mapped to one target share a cache entry for the same class and
        // size.
        fontSubstitutions.put("SIL-Hei-Med-Jian", "Arial Unicode MS");
        fontSubstitutions.put("STSong-Light", "宋体");
        fontSubstitutions.put("MicrosoftYaHei-Bold", "微软雅黑");
        fontSubstitutions.put("MicrosoftYaHei", "微软雅黑");
        fontSubstitutions.put("YaHei", "微软雅黑");
        fontSubstitutions.put("KaiTi", "楷体_GB2312");
        fontSubstitutions.put("TimesNewRomanPSMT","Times New Roman");
        fontSubstitutions.put( "\u00cb\u00ce\u00cc\u00e5","宋体");
        fontSubstitutions.put( "AdvOT46dcae81","Garamond");
        fontSubstitutions.put( "AdvOTd369e91e","Garamond");
        fontSubstitutions.put( "AdvOT8608a8d1+20","Garamond");
        fontSubstitutions.put( "AdvOT8608a8d1","Garamond");
        fontSubstitutions.put( "AdvOT2e364b11","Garamond");
        fontSubstitutions.put( "AdvOT2e364b11+25","Garamond");
        fontSubstitutions.put( "AdvOTce3d9a73","Garamond");
        fontSubstitutions.put( "AdvOT46dcae81","Garamond");
        fontSubstitutions.put( "AdvOT2e364b11+fb","Garamond");
        fontSubstitutions.put( "AdvOT8608a8d1+22","Garamond");
    }

    /**
     * Font-specific line spacing multipliers.
     * Key: font name, Value: line spacing multiplier
     */
    public static Map<String, Float> fontLineSpacings = new HashMap<>();
    static {
        // Keys are target names from the substitution table, not raw PDF font names.
        fontLineSpacings.put("微软雅黑", 1.7f);
        fontLineSpacings.put("楷体_GB2312", 1.7f);
        fontLineSpacings.put("Times New Roman", 1.167f);
    }

    /**
     * Returns a cached FontInfo for this font class, resolved name and fontSize. A null font name
     * is treated as empty.
     */
    public static LayoutModel.FontInfo getFont(PDFont pFont, float fontSize) {
        String className = pFont.getClass().getSimpleName();
        String name = pFont.getName();
        if (name == null) {
            name = "";
        }
        // A subset name such as "ABCDEF+KaiTi" becomes "KaiTi", which the table then maps; a name
        // of exactly "ABCDEF+" becomes empty.
        if (name.length() > 6 && name.charAt(6) == '+') {
            name = name.substring(7);
        }
        String substitute = fontSubstitutions.get(name);
        if (substitute != null) {
            name = substitute;
        }
        // The key uses the substituted name, not any full name read below, so later calls for the
        // same font hit the cache without reading the naming table again.
        String key = className + " " + name + " " + fontSize;
        LayoutModel.FontInfo fnt = fontCache.get(key);
        if (fnt == null) {
            // Only non-embedded TrueType fonts consult the naming table; when it yields a name,
            // the cached FontInfo carries that name while its key keeps the substituted one.
            if (!pFont.isEmbedded() && pFont instanceof PDTrueTypeFont) {
                PDTrueTypeFont trueTypeFont = (PDTrueTypeFont) pFont;
                TrueTypeFont ttf = trueTypeFont.getTrueTypeFont();
                if (ttf != null) {
                    String fullName = readFullFontName(ttf);
                    if (fullName != null) {
                        name = fullName;
                    }
                }
            }
            fnt = new LayoutModel.FontInfo().init(className, name, fontSize);
            fontCache.put(key, fnt);
        }
        return fnt;
    }

    /**
     * Read the full font name (name ID 4) from the TrueTypeFont naming table.
     */
    private static String readFullFontName(TrueTypeFont font) {
        // Any failure while reading the table, errors included, is swallowed and treated as no
        // name found.
        try {
            NamingTable naming = font.getNaming();
            if (naming != null) {
                for (NameRecord record : naming.getNameRecords()) {
                    // The first record with name ID 4 wins, whatever its platform or language.
                    if (record.getNameId() == 4) {
                        return record.getString();
                    }
                }
            }
        } catch (Throwable ignore) {
            // ignore
        }
        return null;
    }

    /**
     * Get font at half the base size.
     */
    public static LayoutModel.FontInfo getHalfSizeFont(LayoutModel.FontInfo fnt) {
        // Same key format as getFont with the size halved, e.g. 12 becomes 6, so a getFont call
        // resolving to the same class, name and halved size shares this entry.
        String fcn = fnt.className + " " + fnt.name + " " + fnt.fontSize / 2;
        LayoutModel.FontInfo result = fontCache.get(fcn);
        if (result == null) {
            result = new LayoutModel.FontInfo().init(fnt.className, fnt.name, fnt.fontSize / 2);
            fontCache.put(fcn, result);
        }
        return result;
    }
}
