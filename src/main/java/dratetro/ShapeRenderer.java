/*
 * Rasterizes vector shapes into ARGB images for a page. renderArea fills one area on a page-sized
 * scratch canvas and copies out only the given rectangle as a new image. renderShapes paints each
 * shape that has a path onto a fresh page-sized image and records it in the caller's list. Both
 * return null when an exception is thrown.
 */
package dratetro;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ShapeRenderer {

    private static void setQualityHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    private static Map<String, BufferedImage> imageCache = new HashMap<>();
    private static Color transparentColor = new Color(0, 0, 0, 0);

    /**
     * The area is in page coordinates and rect picks the part returned, e.g. rect (100,50,40,20)
     * yields a 40x20 image of page pixels x 100..140, y 50..70.
     */
    public static BufferedImage renderArea(Area r, Rectangle rect, Paint paint, int pageWidth, int pageHeight) {
        try {
            BufferedImage imageShape = null;
            String key = pageWidth+"-"+pageHeight;
            // One canvas per width-height pair is kept for all later calls.
            BufferedImage bufferedImage = imageCache.get(key);
            if (bufferedImage == null) {
                bufferedImage = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_ARGB);
                imageCache.put(key, bufferedImage);
            }
            imageShape = bufferedImage;
            Graphics2D bg = imageShape.createGraphics();
            setQualityHints(bg);
            bg.setBackground(transparentColor);
            // The reused canvas still holds the previous fill, so it is wiped to transparent
            // first.
            bg.clearRect(0, 0, imageShape.getWidth(), imageShape.getHeight());

            bg.setPaint(paint);
            bg.fill(r);
            bg.dispose();
            bufferedImage = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bufferedImage.createGraphics();
            setQualityHints(g);
            // Source and destination rectangles have equal size, so this copies without scaling.
            g.drawImage(imageShape,
                    0, 0, rect.width , rect.height,
                    rect.x, rect.y, rect.x + rect.width ,rect.y + rect.height,
                    null);
            g.dispose();
            return bufferedImage;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shapes without a path are skipped and not added to removedShapes. Filled shapes are filled,
     * others stroked.
     */
    public static BufferedImage renderShapes(List<LayoutModel.ShapeInfo> shapes, PageState page,
                                             List<LayoutModel.ShapeInfo> removedShapes) {
        int pageWidth = page.width;
        int pageHeight = page.height;
        Rectangle bounds = new Rectangle(0, 0, pageWidth, pageHeight);
        try {
            BufferedImage shapeimage = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = shapeimage.createGraphics();
            setQualityHints(g);
            for (LayoutModel.ShapeInfo r : shapes) {
                if (r.path == null) {
                    continue;
                }
                Paint oldPaint = null;
                // The previous paint is restored afterwards, so a shape with null paint draws with
                // whatever paint was active.
                if (r.paint != null) {
                    oldPaint = g.getPaint();
                    g.setPaint(r.paint);
                }
                if (r.filled) {
                    g.fill(r.path);
                } else {
                    g.draw(r.path);
                }
                if (oldPaint != null) {
                    g.setPaint(oldPaint);
                }
                removedShapes.add(r);
            }
            g.dispose();
            return shapeimage;
        } catch (Exception e) {

        }
        // Shapes already added to removedShapes stay there when a failure returns null.
        return null;
    }
}
