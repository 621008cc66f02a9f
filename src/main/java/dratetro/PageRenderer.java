/*
 * Walks each PDF page twice with PDFBox and fills a PageState. A PDFGraphicsStreamEngine pass
 * records painted paths as ShapeInfo and images as Annotation, then a PDFTextStripper pass records
 * every glyph as a TextChar. Both passes raise the shared seq counter once per operator, after it
 * is reset to 0 before each pass, so numbers from the two passes compare. Both convert PDF
 * coordinates against the crop box, and shape ids come from doc.imageId, which keeps counting
 * across pages. finish clears every reference the renderer holds.
 */
package dratetro;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

/**
 * Reads the text, vector paths and images of each PDF page into the PageState that the layout
 * works on. Coordinates are points as ints, origin at the page's top left, y down.
 *
 * Paths and images are read in one pass and the text in a second; both count the content
 * stream's operators, so a char's lineHeight and a shape's lineHeight and order tell which was
 * drawn above the other.
 */
public class PageRenderer {
    private PDDocument document;
    private WordDocument doc;
    private PageState page;
    /**
     * The current page's crop box; every conversion to page coordinates measures from its left and
     * top edges.
     */
    private PDRectangle box;
    /**
     * Operator counter of the current pass, shared by both readers.
     */
    private int seq;

    public PageRenderer(PDDocument document, WordDocument doc) {
        this.document = document;
        this.doc = doc;
    }

    public void drawPage(int pageIndex, PageState page) throws IOException {
        PDPage pdPage = document.getPage(pageIndex);
        this.page = page;
        this.box = pdPage.getCropBox();
        // Page size is the crop box rounded to whole points.
        page.setSize(Math.round(box.getWidth()), Math.round(box.getHeight()));
        // True for a page turned by 90 or 270 degrees.
        page.rotated = pdPage.getRotation() % 180 != 0;
        // Reset before each pass so both count from the first operator of the same page.
        seq = 0;
        new GraphicsReader(pdPage).processPage(pdPage);
        seq = 0;
        TextReader text = new TextReader();
        // The stripper's pages are 1-based, so pageIndex 0 is page 1; equal start and end limit it
        // to this page.
        text.setStartPage(pageIndex + 1);
        text.setEndPage(pageIndex + 1);
        text.getText(document);
    }

    public void finish() {
        document = null;
        doc = null;
        page = null;
    }

    /** ARGB of a colour: -1 is white. */
    private static int argb(PDColor color) {
        // toRGB gives 24-bit RGB and the OR adds full alpha, e.g. 0xFF0000 gives 0xFFFF0000 and
        // white gives -1. A colour that can't be converted counts as opaque black.
        try {
            return 0xFF000000 | color.toRGB();
        } catch (Exception e) {
            return 0xFF000000;
        }
    }

    private final class GraphicsReader extends PDFGraphicsStreamEngine {
        /**
         * Built in page coordinates; it collects segments until a paint or endPath.
         */
        private final GeneralPath path = new GeneralPath();
        /** The rectangles and single line segments the path is made of, or null once it has more. */
        private List<Shape> parts = new ArrayList<>();
        /**
         * -1 after a rectangle, 0 right after a moveTo, 1 after the first line of that subpath.
         */
        private int segments;

        GraphicsReader(PDPage pdPage) {
            super(pdPage);
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
            // Counted before the operator runs, so a shape or image painted by it gets its number.
            seq++;
            super.processOperator(operator, operands);
        }

        private Point2D.Float toPage(Point2D p) {
            // Shifts x by the crop box's left and flips y from its top: with a box from 0,0 to
            // 612,792, PDF point 72,720 becomes 72,72.
            return new Point2D.Float((float) p.getX() - box.getLowerLeftX(), box.getUpperRightY() - (float) p.getY());
        }

        @Override
        public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
            Path2D.Float r = new Path2D.Float();
            Point2D.Float a = toPage(p0);
            r.moveTo(a.x, a.y);
            for (Point2D p : new Point2D[] { p1, p2, p3 }) {
                Point2D.Float b = toPage(p);
                r.lineTo(b.x, b.y);
            }
            r.closePath();
            // The rectangle is added as its own closed subpath, unconnected to earlier segments.
            path.append(r, false);
            if (parts != null) {
                parts.add(r);
            }
            // -1 lets a following closePath keep the parts list.
            segments = -1;
        }

        @Override
        public void moveTo(float x, float y) {
            Point2D.Float p = toPage(new Point2D.Float(x, y));
            path.moveTo(p.x, p.y);
            segments = 0;
        }

        @Override
        public void lineTo(float x, float y) {
            Point2D start = path.getCurrentPoint();
            Point2D.Float p = toPage(new Point2D.Float(x, y));
            path.lineTo(p.x, p.y);
            // A line counts as a part only when it is the first segment after a moveTo; any
            // further lineTo makes the path one shape.
            if (parts != null && segments == 0 && start != null) {
                parts.add(new Line2D.Float(start, p));
                segments = 1;
            } else {
                parts = null;
            }
        }

        @Override
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            Point2D.Float a = toPage(new Point2D.Float(x1, y1));
            Point2D.Float b = toPage(new Point2D.Float(x2, y2));
            Point2D.Float c = toPage(new Point2D.Float(x3, y3));
            path.curveTo(a.x, a.y, b.x, b.y, c.x, c.y);
            // A curve always makes the whole path one shape.
            parts = null;
        }

        @Override
        public Point2D getCurrentPoint() {
            Point2D p = path.getCurrentPoint();
            // The engine expects PDF coordinates, so the toPage conversion is inverted here; with
            // no current point it returns the origin.
            return p == null ? new Point2D.Float() : new Point2D.Float((float) p.getX() + box.getLowerLeftX(), box.getUpperRightY() - (float) p.getY());
        }

        @Override
        public void closePath() {
            path.closePath();
            // Closing a subpath of lines makes the path one shape; closing right after a rectangle
            // keeps the parts.
            if (segments != -1) {
                parts = null;
            }
        }

        @Override
        public void endPath() {
            // Clears the path and the parts list, so the next path starts empty; addShapes calls
            // it after painting.
            path.reset();
            parts = new ArrayList<>();
        }

        @Override
        public void clip(int windingRule) {
        }

        @Override
        public void strokePath() {
            addShapes(false, true);
        }

        @Override
        public void fillPath(int windingRule) {
            path.setWindingRule(windingRule);
            addShapes(true, false);
        }

        @Override
        public void fillAndStrokePath(int windingRule) {
            path.setWindingRule(windingRule);
            addShapes(true, true);
        }

        @Override
        public void shadingFill(COSName shadingName) {
        }

        /**
         * A path of rectangles and single line segments gives one shape for each, so that the
         * rules of a table stay apart; any other path is one shape.
         */
        private void addShapes(boolean filled, boolean stroked) {
            // Split only when every subpath so far was a rectangle or a single line; an empty
            // parts list means nothing was split out.
            boolean split = parts != null && !parts.isEmpty();
            // The path is cloned because endPath resets it at the end of this method.
            List<Shape> shapes = split ? parts : Collections.singletonList((Shape) path.clone());
            // Line width scaled by the transform's x scale, e.g. width 0.5 under a 2× transform
            // gives 1.
            float lineWidth = getGraphicsState().getLineWidth() * getGraphicsState().getCurrentTransformationMatrix().getScalingFactorX();
            for (Shape s : shapes) {
                // A stroked shape's box includes a stroke at least 1 point wide, so a flat rule
                // still gets height; a filled shape uses the path's own bounds.
                Rectangle2D b = stroked ? new BasicStroke(Math.max(lineWidth, 1)).createStrokedShape(s).getBounds2D() : s.getBounds2D();
                LayoutModel.ShapeInfo shape = new LayoutModel.ShapeInfo();
                shape.setBounds(new Rectangle((int) Math.round(b.getX()), (int) Math.round(b.getY()),
                        Math.max(1, (int) Math.round(b.getWidth())), Math.max(1, (int) Math.round(b.getHeight()))));
                shape.filled = filled;
                if (filled) {
                    // Colours are read from the graphics state at paint time.
                    shape.fillColor = argb(getGraphicsState().getNonStrokingColor());
                }
                if (stroked) {
                    shape.strokeColor = argb(getGraphicsState().getStrokingColor());
                }
                shape.path = s;
                // Uses the fill colour for a filled shape, otherwise the stroke colour, with its
                // alpha kept.
                shape.paint = new Color(filled ? shape.fillColor : shape.strokeColor, true);
                shape.order = seq;
                // order and lineHeight both take the operator count, so shapes compare with chars'
                // lineHeight.
                shape.lineHeight = seq;
                shape.imageId = doc.imageId++;
                // Rectangles from appendRectangle go to page.rectangles; split-out lines and whole
                // paths go to page.shapes.
                if (split && s instanceof Path2D) {
                    page.rectangles.add(shape);
                } else {
                    page.shapes.add(shape);
                }
            }
            endPath();
        }

        @Override
        public void drawImage(PDImage pdImage) throws IOException {
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            // An image fills the unit square of its own space, so mapping that square by the
            // current transform gives its box in PDF space.
            Rectangle2D unit = new Rectangle2D.Float(0, 0, 1, 1);
            Rectangle2D b = ctm.createAffineTransform().createTransformedShape(unit).getBounds2D();
            String format = "png";
            byte[] data = null;
            // A JPEG's stream is read stopping before DCTDecode, which keeps the JPEG bytes for
            // the Word part; other images are later encoded as PNG from the decoded image.
            if (pdImage instanceof PDImageXObject && "jpg".equals(((PDImageXObject) pdImage).getSuffix())) {
                format = "jpg";
                try (InputStream in = ((PDImageXObject) pdImage).getStream().createInputStream(Collections.singletonList(COSName.DCT_DECODE.getName()))) {
                    data = IOUtils.toByteArray(in);
                }
            }
            // The top edge on the page is the box's max y, flipped from the crop box's top. A
            // negative x or y scale marks a flip, covered starts at 0, and seq serves as both
            // order and lineHeight.
            page.images.add(new LayoutModel.Annotation(pdImage.getImage(), format,
                    Math.round((float) b.getX() - box.getLowerLeftX()), Math.round(box.getUpperRightY() - (float) b.getMaxY()),
                    (int) Math.round(b.getWidth()), (int) Math.round(b.getHeight()), seq, data, 0,
                    ctm.getScaleX() < 0, ctm.getScaleY() < 0, seq));
        }
    }

    private final class TextReader extends PDFTextStripper {
        TextReader() throws IOException {
            // Adds the fill-colour operators so the graphics state tracks the fill colour, which
            // processTextPosition reads as each glyph's colour.
            addOperator(new SetNonStrokingColorSpace());
            addOperator(new SetNonStrokingColor());
            addOperator(new SetNonStrokingColorN());
            addOperator(new SetNonStrokingDeviceGrayColor());
            addOperator(new SetNonStrokingDeviceRGBColor());
            addOperator(new SetNonStrokingDeviceCMYKColor());
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
            // Counted as in GraphicsReader so glyph numbers compare with shape orders.
            seq++;
            super.processOperator(operator, operands);
        }

        /**
         * Horizontal chars go to page.words in page coordinates. A char at another angle (degrees
         * clockwise, y down) goes to page.chars: at 90, 180 or 270 in the coordinates of its own
         * direction, which the layout turns back, at any other angle in page coordinates.
         */
        @Override
        protected void processTextPosition(TextPosition t) {
            String text = t.getUnicode();
            // Glyphs with no Unicode text are dropped.
            if (text == null || text.isEmpty()) {
                return;
            }
            PDFont font = t.getFont();
            PDTextState ts = getGraphicsState().getTextState();
            Matrix m = t.getTextMatrix();
            int dir = (int) t.getDir();
            // PDFBox gives dir as 0, 90, 180 or 270; turning it into a clockwise y-down angle
            // gives, e.g., 270 for dir 90.
            int angle = (360 - dir) % 360;
            if (dir == 0) {
                // For dir 0 the angle comes from the text matrix: 30 degrees counterclockwise in
                // PDF space gives 330, and -30 gives 30.
                angle = (360 - (int) Math.round(Math.toDegrees(Math.atan2(m.getShearY(), m.getScaleX())))) % 360;
            }
            // Direction-adjusted coordinates are used for upright text and the four page
            // directions; any other angle keeps page coordinates.
            boolean inDir = dir != 0 || angle == 0;
            // Height and width are at least 1, so no char has an empty box.
            int height = Math.max(1, Math.round(t.getHeightDir()));
            // Only the first character code is kept.
            LayoutModel.TextChar c = new LayoutModel.TextChar(text, t.getCharacterCodes()[0],
                    Math.round(inDir ? t.getXDirAdj() : t.getX()), Math.round(inDir ? t.getYDirAdj() : t.getY()),
                    Math.max(1, Math.round(t.getWidthDirAdj())), height, argb(getGraphicsState().getNonStrokingColor()));
            c.font = FontMapper.getFont(font, t.getFontSizeInPt());
            c.styleFlags = styleFlags(font);
            String name = font.getName() == null ? "" : font.getName();
            // Marks chars of common symbol fonts by name, so mergeChars never appends later chars
            // to them.
            c.symbolFont = name.matches(".*(Symbol|Dingbats|Wingdings|Webdings).*");
            // Horizontal scaling is a percentage, e.g. 80 gives textScale 0.8; at 100 textScale
            // stays 1.0.
            if (ts.getHorizontalScaling() != 100) {
                c.textScale = ts.getHorizontalScaling() / 100f;
            }
            // Set only when nonzero, so -1 keeps meaning not set.
            if (ts.getCharacterSpacing() != 0) {
                c.charSpacing = ts.getCharacterSpacing();
            }
            c.angle = angle;
            c.lineHeight = seq;
            c.position = t;
            (angle == 0 ? page.words : page.chars).add(c);
        }
    }

    /** 2 italic, 4 bold, from the font's descriptor and name. */
    private static int styleFlags(PDFont font) {
        String name = font.getName() == null ? "" : font.getName();
        PDFontDescriptor fd = font.getFontDescriptor();
        int flags = 0;
        // Italic comes from the name saying Italic or Oblique, the descriptor's italic flag, or a
        // nonzero slant; a name ending in -BoldOblique gives 6.
        if (name.contains("Italic") || name.contains("Oblique") || (fd != null && (fd.isItalic() || fd.getItalicAngle() != 0))) {
            flags |= 2;
        }
        // Bold comes from the name, forceBold, or a weight of 600 or more, e.g. 700.
        if (name.contains("Bold") || (fd != null && (fd.isForceBold() || fd.getFontWeight() >= 600))) {
            flags |= 4;
        }
        return flags;
    }
}
