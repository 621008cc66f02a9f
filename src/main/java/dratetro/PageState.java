package dratetro;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.wml.P;
import org.docx4j.wml.SectPr;

/**
 * Tracks the current state while processing a PDF page.
 * Manages accumulation of text chars, lines, words, images, shapes,
 * and column/section state.
 */
public class PageState {

    /** Check if the font name contains "freestyle" */
    public static boolean isFreestyle(String fontName) {
        // Match is case-insensitive. A null name throws NullPointerException.
        String lower = fontName.toLowerCase();
        if (lower.indexOf("freestyle") != -1) {
            return true;
        }
        return false;
    }

    /**
     * Remove full-width dots ("．") that lie horizontally inside a preceding
     * character on the same line, and mark that character instead.
     */
    public static void removeDuplicateDots(List<LayoutModel.TextChar> chars) {
        // Sorts and modifies the caller's list in place.
        chars.sort(LayoutModel.TextChar.POSITION_ORDER);
        LayoutModel.TextChar tc2 = null;
        for (int i = 0; i < chars.size(); i++) {
            LayoutModel.TextChar tc = chars.get(i);
            boolean doAdd = true;
            if (tc2 != null) {
                // tc2 is the last kept character, so a run of dots is compared with the character
                // before the run.
                if ("．".equals(tc.text) && tc.x < tc2.x + tc2.width) {
                    for (int k = i - 1; k >= 0; k--) {
                        LayoutModel.TextChar tc3 = chars.get(k);
                        // only look back within the same line
                        if (Math.abs(tc3.y - tc2.y) > 3) {
                            break;
                        }
                        // The dot must lie fully inside tc3: left edges may be equal, but tc3's
                        // right edge must be strictly greater.
                        if (tc3.x <= tc.x && tc3.x + tc3.width > tc.x + tc.width) {
                            tc3.emphasis = true;
                            chars.remove(i);
                            // Steps back so the element that shifted into index i is not skipped.
                            i--;
                            doAdd = false;
                            break;
                        }
                    }
                }
            }
            // A dot with no enclosing character is kept and becomes the new reference.
            if (doAdd) {
                tc2 = tc;
            }
        }
    }

    // --- Page geometry ---
    public int width;
    public int height;
    public boolean rotated;
    public int pageIndex;
    public boolean lastPage;
    /** Only lowered by WordDocument.applyPageMargins. */
    public int leftMargin = Integer.MAX_VALUE;
    public int rightMargin = Integer.MAX_VALUE;

    // --- Content buckets ---
    public List<LayoutModel.TextChar> chars;
    public boolean floatingLayout = false;
    public List<LayoutModel.TextChar> words;
    public List<LayoutModel.TextLine> lines;
    public List<LayoutModel.Annotation> images;
    public List<LayoutModel.ShapeInfo> shapes;
    public List<LayoutModel.ShapeInfo> rectangles;
    public List<LayoutModel.ShapeInfo> lineShapes;
    public int minX = Integer.MAX_VALUE;
    public int minY = Integer.MAX_VALUE;

    // --- Section / column tracking ---
    public P anchorParagraph;
    public boolean singleColumn;
    public int columnCount;
    public boolean inTable;

    // --- Section properties ---
    public SectPr sectPr;
    public boolean hasHeader;
    public boolean hasFooter;

    /**
     * Set page dimensions and initialize all content buckets.
     */
    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        this.chars = new ArrayList<LayoutModel.TextChar>();
        this.lineShapes = new ArrayList<LayoutModel.ShapeInfo>();
        this.words = new ArrayList<LayoutModel.TextChar>();
        this.lines = new ArrayList<LayoutModel.TextLine>();
        this.images = new ArrayList<LayoutModel.Annotation>();
        this.shapes = new ArrayList<LayoutModel.ShapeInfo>();
        this.rectangles = new ArrayList<LayoutModel.ShapeInfo>();
    }

    /**
     * Create a ShapeInfo for a single rectangle or image region.
     */
    public static LayoutModel.ShapeInfo createShape(WordDocument doc, LayoutModel.Bounds r) {
        LayoutModel.ShapeInfo shape = new LayoutModel.ShapeInfo();
        shape.textBox = true;
        // Mutates the caller's bounds: 100x20 becomes 105x25 before it is copied.
        r.width += 5;
        r.height += 5;
        shape.setBounds(r);
        shape.scale = 1.0f;
        // Each call uses one imageId and one shapeOrder from doc, so both stay unique per shape.
        shape.imageId = doc.imageId++;
        shape.zOrder = Integer.MIN_VALUE;
        shape.lines = r.lines;
        shape.shapeOrder = doc.shapeOrder++;
        return shape;
    }

    /**
     * Create a ShapeInfo for a group of lines.
     */
    public static LayoutModel.ShapeInfo createGroupShape(WordDocument doc, LayoutModel.BlockGroup b) {
        LayoutModel.ShapeInfo shape = new LayoutModel.ShapeInfo();
        shape.textBox = true;
        // With the shift below, the box grows 5 on each side: x=50, w=200 becomes x=45, w=210.
        b.width += 10;
        b.height += 5;
        b.x -= 5;
        shape.setBounds(b);
        shape.scale = 1.0f;
        shape.imageId = doc.imageId++;
        shape.zOrder = Integer.MIN_VALUE;
        shape.lines = new ArrayList<LayoutModel.TextLine>();
        for (LayoutModel.LayoutItem info : b.items) {
            if (info instanceof LayoutModel.TextLine) {
                LayoutModel.TextLine line = (LayoutModel.TextLine) info;
                // Lines are shifted in place to match the box. Items that are not TextLine are
                // left out of shape.lines.
                line.x -= 5;
                shape.lines.add(line);
            }
        }
        shape.shapeOrder = doc.shapeOrder++;
        return shape;
    }

    /**
     * Check whether all shapes in the list are filled and at most 5px high.
     */
    public static boolean allRectsThin(List<LayoutModel.ShapeInfo> rects) {
        // An empty list returns true.
        for (LayoutModel.ShapeInfo r : rects) {
            if (r.filled && r.height <= 5) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }
}
