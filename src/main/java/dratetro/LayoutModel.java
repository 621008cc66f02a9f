/*
 * Holds the mutable data classes every stage shares: glyphs and their run style, text lines,
 * tables, drawn shapes, images, and the groups, columns and sections a page is split into. Most
 * types extend java.awt.Rectangle, so their box is the inherited x, y, width and height, and most
 * comparators sort top to bottom, then left to right. Lines and groups derive their boxes from
 * their members through updateBounds or computeBounds, which must run again after members change.
 * TextLine also reshapes its own chars: normalize sorts them and inserts spaces and tabs, then
 * mergeChars folds same-style neighbours into runs.
 */
package dratetro;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.pdfbox.text.TextPosition;

/**
 * The layout model: what PageRenderer reads from a PDF page, what PdfLayoutAnalyzer and
 * TableDetector build from it, and what WordDocument writes. Coordinates are points, origin at
 * the page's top left, y down.
 */
public final class LayoutModel {

    /** Top first, then left first. */
    private static final Comparator<Rectangle> TOP_LEFT = (a, b) -> a.y != b.y ? Integer.compare(a.y, b.y) : Integer.compare(a.x, b.x);

    /**
     * A font as a run uses it: fontSize is the PDF size in points, size the Word run size in
     * half-points (w:sz).
     */
    public static class FontInfo {
        public String className;
        public String name;
        public float fontSize;
        public int size;

        /**
         * size is the PDF size doubled and rounded, e.g. 10.5 gives 21, and 10.25 also gives 21 as
         * 20.5 rounds up. It returns this so creation and init chain.
         */
        public FontInfo init(String className, String name, float fontSize) {
            this.className = className;
            this.name = name;
            this.fontSize = fontSize;
            this.size = Math.round(fontSize * 2);
            return this;
        }
    }

    /**
     * The run properties DocxXmlHelper.applyRunStyle writes; each default means "not set".
     */
    public static class CharRunStyle {
        public FontInfo font;
        /** 2 italic, 4 bold. */
        public int styleFlags;
        public int color = Defaults.NO_COLOR;
        public int shadingColor = -1;
        public float textScale = 1.0f;
        public float charSpacing = -1;
        public int underlineColor = -1;
        public boolean emphasis;

        /**
         * font is compared by identity, so two FontInfo objects with equal fields still count as
         * different styles; float fields are compared exactly.
         */
        public boolean sameStyle(CharRunStyle o) {
            return font == o.font && styleFlags == o.styleFlags && color == o.color && shadingColor == o.shadingColor
                    && textScale == o.textScale && charSpacing == o.charSpacing && underlineColor == o.underlineColor
                    && emphasis == o.emphasis;
        }
    }

    /**
     * One glyph. y is its baseline; its box runs from y - height to y.
     */
    public static class TextChar extends CharRunStyle {
        /**
         * Baseline first, then left edge; READING_ORDER is this same comparator.
         */
        public static final Comparator<TextChar> POSITION_ORDER = (a, b) -> a.y != b.y ? Integer.compare(a.y, b.y) : Integer.compare(a.x, b.x);
        /** Baseline, then x. */
        public static final Comparator<TextChar> READING_ORDER = POSITION_ORDER;
        /**
         * Orders by top edge, baseline minus height, e.g. y 100 and height 12 sort at 88.
         */
        public static final Comparator<TextChar> BY_TOP = Comparator.comparingInt(c -> c.y - c.height);
        /** Along the slanted line the chars share (their angle), from its start. */
        public static final Comparator<TextChar> ALONG_LINE = Comparator.comparingDouble(c -> c.x * Math.cos(Math.toRadians(c.angle)) + c.y * Math.sin(Math.toRadians(c.angle)));

        public String text;
        /**
         * The first character code PageRenderer read for the glyph.
         */
        public int glyph;
        public int x;
        public int y;
        public int width;
        public int height;
        /** Degrees of the text direction, y down. */
        public int angle;
        /**
         * PageRenderer sets it to the content-stream operator count at the glyph, so it compares
         * with a ShapeInfo's order to tell what was drawn over what.
         */
        public int lineHeight;
        /** Made by the layout, not drawn by the PDF. */
        public boolean virtual;
        public boolean symbolFont;
        public boolean inTextBox;
        /** The leader character of a tab that replaced a run of leader chars. */
        public String leader;
        /**
         * The PDFBox position the char came from; a space normalize inserts takes its previous
         * char's.
         */
        public TextPosition position;

        public TextChar(String text, int glyph, int x, int y, int width, int height, int color) {
            this.text = text;
            this.glyph = glyph;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** A piece of the page flow: a text line or a table. */
    public static class LayoutItem extends Rectangle {
        public static final Comparator<Rectangle> BY_POSITION = TOP_LEFT;
    }

    public static class TextLine extends LayoutItem {
        public static final Comparator<TextLine> BY_TOP = Comparator.comparingInt(l -> l.y);

        public List<TextChar> chars = new ArrayList<>();
        /** Triples: start index, end index, underline colour. */
        public List<Integer> underlineRanges;
        public TableCell cell;
        public int lineHeight;
        public int headingLevel = -1;
        public boolean dropCap;
        public int dropCapLines;
        public boolean merged;
        public boolean exactSpacing;
        public boolean freestyle;

        /** The union of the chars' boxes; an empty line keeps its bounds. */
        public void updateBounds() {
            if (chars.isEmpty()) {
                return;
            }
            Rectangle r = null;
            for (TextChar c : chars) {
                // A char's box runs up from its baseline, e.g. x 10, y 20, width 5, height 8 spans
                // 10,12 to 15,20.
                Rectangle box = new Rectangle(c.x, c.y - c.height, c.width, c.height);
                r = r == null ? box : r.union(box);
            }
            setBounds(r);
        }

        /**
         * Puts the chars in x order. Where two words touch with no space glyph between them a space
         * keeps them apart, and a char after a gap wider than two font sizes starts with a tab.
         */
        public void normalize() {
            // Sorted by left edge only; baseline differences within the line play no part.
            chars.sort(Comparator.comparingInt(c -> c.x));
            // Walks from the end, so a space inserted at i shifts only chars already handled.
            for (int i = chars.size() - 1; i > 0; i--) {
                TextChar prev = chars.get(i - 1);
                TextChar c = chars.get(i);
                // The blank between prev's right edge and c's left edge; negative when they
                // overlap.
                int gap = c.x - prev.x - prev.width;
                // Nothing is added next to an existing space, around a char with no text, or when
                // prev has no font to measure the gap against.
                if (" ".equals(c.text) || " ".equals(prev.text) || c.text == null || prev.font == null) {
                    continue;
                }
                // Thresholds use prev's size: at 12 points, a gap over 24 starts c with a tab and
                // a gap over 3 gets a space glyph; smaller gaps are left alone.
                if (gap > prev.font.fontSize * 2) {
                    // A char that already starts with a tab isn't given a second.
                    if (!c.text.startsWith("\t")) {
                        c.text = "\t" + c.text;
                    }
                } else if (gap > prev.font.fontSize / 4) {
                    // The space fills the gap exactly and copies prev's font, flags, colour and
                    // position, so mergeChars can join it with prev when prev sets no other run
                    // property.
                    TextChar space = new TextChar(" ", ' ', prev.x + prev.width, prev.y, gap, prev.height, prev.color);
                    space.font = prev.font;
                    space.styleFlags = prev.styleFlags;
                    space.position = prev.position;
                    space.lineHeight = prev.lineHeight;
                    chars.add(i, space);
                }
            }
        }

        /** Joins each run of chars of one style into its first char. */
        public void mergeChars() {
            // Walks from the end, so remove(i) never shifts an unvisited char and a run folds into
            // its first char one step at a time.
            for (int i = chars.size() - 1; i > 0; i--) {
                TextChar prev = chars.get(i - 1);
                TextChar c = chars.get(i);
                // A char from a symbol font never takes in the char after it, and chars without
                // text are never merged.
                if (c.sameStyle(prev) && c.text != null && prev.text != null && !prev.symbolFont) {
                    prev.text += c.text;
                    // Union of both boxes, e.g. prev at x 10 width 5 and c at x 15 width 6 give x
                    // 10 width 11.
                    Rectangle r = new Rectangle(prev.x, prev.y - prev.height, prev.width, prev.height)
                            .union(new Rectangle(c.x, c.y - c.height, c.width, c.height));
                    prev.x = r.x;
                    prev.width = r.width;
                    prev.height = r.height;
                    // y is a baseline, so it is put back at the bottom of the union box.
                    prev.y = r.y + r.height;
                    chars.remove(i);
                }
            }
        }

        public boolean endsParagraph() {
            // Compares the last char's whole text, so after mergeChars the whole last run must be
            // one of the end marks.
            return !chars.isEmpty() && DocxXmlHelper.sentenceEndMarks.contains(chars.get(chars.size() - 1).text);
        }
    }

    public static class TableRow {
        public int y;
        public int height;
        public TableCell[] cells;

        public TableRow(int y, int height) {
            this.y = y;
            this.height = height;
        }
    }

    public static class TableCell extends Rectangle {
        public int fillColor = Defaults.blankColor;
        public int colSpan = -1;
        /** "restart" or "continue". */
        public String vMerge;
        public List<TextChar> chars;
        public List<TextLine> lines;

        /**
         * Only x is set; y, width and height stay 0 until the caller fills them.
         */
        public TableCell(int x) {
            this.x = x;
        }

        /**
         * Width starts at 0 for the caller to set.
         */
        public TableCell(int x, int y, int height) {
            super(x, y, 0, height);
        }
    }

    public static class TableInfo extends LayoutItem {
        public TableRow[] rows;
        public int[] columnWidths;
        public int[] rowHeights;
        public int startRow;
        public int endRow;
        public boolean discarded;
        /**
         * Integer.MIN_VALUE means no border colour, as for shapes.
         */
        public int borderColor = Integer.MIN_VALUE;
        public int clipX;
        /** Horizontal lines of rows dropped from the table. */
        public List<ShapeInfo> extraLines;
        /** Written at a fixed page position rather than indented in the flow. */
        public boolean usePositioning;
    }

    public static class TableResult {
        public List<TableInfo> tables;
        public List<ShapeInfo> shapes;
        public List<ShapeInfo> textShapes;
        public List<ShapeInfo> rotatedShapes;
    }

    /**
     * A drawn path or box, or a text shape the layout made. Colours are ARGB ints: -1 white,
     * Integer.MIN_VALUE none.
     */
    public static class ShapeInfo extends Rectangle {
        public static final Comparator<Rectangle> ROW_ORDER = TOP_LEFT;
        /**
         * Left edge first, then top; ROW_ORDER and BY_POSITION are the same top-then-left order.
         */
        public static final Comparator<Rectangle> COLUMN_ORDER = (a, b) -> a.x != b.x ? Integer.compare(a.x, b.x) : Integer.compare(a.y, b.y);
        public static final Comparator<Rectangle> BY_Y = Comparator.comparingInt(r -> r.y);
        public static final Comparator<Rectangle> BY_POSITION = TOP_LEFT;

        public boolean filled;
        public int fillColor = Integer.MIN_VALUE;
        public int strokeColor = Integer.MIN_VALUE;
        /**
         * Page coordinates; AnchorBuilder writes it relative to the box as custom geometry.
         */
        public Shape path;
        public Paint paint;
        /**
         * PageRenderer's operator count when the shape was painted; AnchorBuilder adds it to the
         * base stacking height.
         */
        public int order;
        public int lineHeight;
        /** Made by the layout, not drawn by the PDF. */
        public boolean synthetic;
        public boolean hasText;
        /** The annotation or form field the shape belongs to, kind its type. */
        public Object owner;
        public int kind;
        public Object tag;
        public boolean locked;
        public boolean ignored;
        public boolean decorative;
        /**
         * An excluded shape gets no anchor from createShapeAnchor.
         */
        public boolean excluded;
        public boolean overlapsLine;
        public int clipX;
        public int rawX = -1;
        public int rawY = -1;
        public List<TextChar> textChars;
        // text shapes
        public boolean textBox;
        public List<TextLine> lines;
        public boolean vertical;
        /**
         * In degrees; createShapeAnchor rotates a text shape by it.
         */
        public int angle;
        public float scale;
        /**
         * PageRenderer takes it from doc.imageId, counting up, and AnchorBuilder uses it as the
         * drawing's id and in its name.
         */
        public int imageId;
        public int zOrder;
        /** The order doc.shapeOrder gave a text shape the layout made. */
        public int shapeOrder;

        public ShapeInfo() {
        }

        public ShapeInfo(int x, int y, int width, int height, boolean synthetic) {
            super(x, y, width, height);
            this.synthetic = synthetic;
        }
    }

    /** An image drawn on the page. */
    public static class Annotation extends Rectangle {
        public BufferedImage image;
        public String format;
        /**
         * PageRenderer sets order and lineHeight both to the operator count at the image.
         */
        public int order;
        /** The image file as the PDF holds it, or null to encode image in format. */
        public byte[] data;
        /** 1 when text lies over the image. */
        public int covered;
        /**
         * True when the PDF's transform mirrored the image; createPicture writes them as flips.
         */
        public boolean flipH;
        public boolean flipV;
        public int lineHeight;

        public Annotation(BufferedImage image, String format, int x, int y, int width, int height, int order, byte[] data,
                int covered, boolean flipH, boolean flipV, int lineHeight) {
            super(x, y, width, height);
            this.image = image;
            this.format = format;
            this.order = order;
            this.data = data;
            this.covered = covered;
            this.flipH = flipH;
            this.flipV = flipV;
            this.lineHeight = lineHeight;
        }
    }

    /** The box around some lines. */
    public static class Bounds extends Rectangle {
        public List<TextLine> lines;

        /**
         * With no lines the box becomes an empty rectangle at the origin.
         */
        public void computeBounds() {
            setBounds(unionOf(lines));
        }
    }

    public static class BlockGroup extends Rectangle {
        public static final Comparator<Rectangle> BY_POSITION = TOP_LEFT;

        public List<LayoutItem> items = new ArrayList<>();

        public void updateBounds() {
            setBounds(unionOf(items));
        }
    }

    public static class ParagraphBlock extends BlockGroup {
    }

    public static class PageColumn {
        public BlockGroup group = new BlockGroup();
        public int left;
        public int right;
        public int bottom;
        public int spacing;

        /**
         * The group's bounds are updated before the column's edges, which are read from them.
         */
        public void addGroup(BlockGroup b) {
            group.items.addAll(b.items);
            group.updateBounds();
            updateBounds();
        }

        public void updateBounds() {
            // left and right are the group's x edges and bottom its lower edge, with y down.
            left = group.x;
            right = group.x + group.width;
            bottom = group.y + group.height;
        }
    }

    public static class PageSection {
        public List<PageColumn> columns = new ArrayList<>();
        public int left;
        public int right;
        public int bottom;
        public boolean hasContent;

        public void updateBounds() {
            // Starts from the extremes so any column narrows them; with no columns, left stays
            // Integer.MAX_VALUE and right and bottom Integer.MIN_VALUE.
            left = Integer.MAX_VALUE;
            right = Integer.MIN_VALUE;
            bottom = Integer.MIN_VALUE;
            for (PageColumn c : columns) {
                left = Math.min(left, c.left);
                right = Math.max(right, c.right);
                bottom = Math.max(bottom, c.bottom);
            }
        }
    }

    private static Rectangle unionOf(List<? extends Rectangle> rects) {
        Rectangle r = null;
        for (Rectangle item : rects) {
            // The first box is copied so the result is never one of the list's own objects; union
            // returns a new rectangle for the rest. An empty list gives a 0 by 0 box at the
            // origin.
            r = r == null ? new Rectangle(item) : r.union(item);
        }
        return r == null ? new Rectangle() : r;
    }
}
