/*
 * Turns the layout's shapes and images into wp:anchor drawings fixed to the page, with every
 * position and size converted from points to EMU. createShapeAnchor and createPicture both start
 * from createAnchor, which sets the page offsets, extent, id and stacking height. Each then fills
 * in the graphic: a wps shape with preset or custom geometry, or the picture graphic docx4j builds
 * for an image part. Stacking comes from relativeHeight, the base height plus the drawing order,
 * so a later PDF operator lands above an earlier one and text shapes sit in a layer above all
 * graphics. Image parts are shared per package through doc.imageParts, keyed by a digest of the
 * image bytes.
 */
package dratetro;

import java.awt.Rectangle;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingShape.CTTextboxInfo;
import org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingShape.CTWordprocessingShape;
import org.docx4j.dml.CTAdjPoint2D;
import org.docx4j.dml.CTCustomGeometry2D;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNoFillProperties;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTNonVisualDrawingShapeProps;
import org.docx4j.dml.CTPath2D;
import org.docx4j.dml.CTPath2DClose;
import org.docx4j.dml.CTPath2DCubicBezierTo;
import org.docx4j.dml.CTPath2DLineTo;
import org.docx4j.dml.CTPath2DList;
import org.docx4j.dml.CTPath2DMoveTo;
import org.docx4j.dml.CTPath2DQuadBezierTo;
import org.docx4j.dml.CTPoint2D;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.CTPresetGeometry2D;
import org.docx4j.dml.CTSRgbColor;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.CTSolidColorFillProperties;
import org.docx4j.dml.CTTextBodyProperties;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.GraphicData;
import org.docx4j.dml.STShapeType;
import org.docx4j.dml.STTextWrappingType;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.CTPosH;
import org.docx4j.dml.wordprocessingDrawing.CTPosV;
import org.docx4j.dml.wordprocessingDrawing.CTWrapNone;
import org.docx4j.dml.wordprocessingDrawing.STRelFromH;
import org.docx4j.dml.wordprocessingDrawing.STRelFromV;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.wml.CTTxbxContent;
import org.docx4j.wml.P;

/**
 * Builds the floating drawings of a page: wp:anchor elements placed on the page, holding a
 * wordprocessingShape (a graphic shape or a text box) or a picture.
 */
public final class AnchorBuilder {
    /**
     * 72 points per inch times 12700 gives DrawingML's 914400 EMU per inch, so a 72-point offset
     * becomes 914400.
     */
    static final long EMU_PER_POINT = 12700;
    /** Word's usual base of relativeHeight; the drawing order is added to it. */
    private static final long BASE_HEIGHT = 251658240L;
    /** Text shapes lie above every graphic drawn on the page. */
    private static final long TEXT_LAYER = 1000000L;
    /**
     * The graphicData uri marking the graphic as a wps shape; createShapeAnchor sets it on every
     * shape it writes.
     */
    static final String WPS_URI = "http://schemas.microsoft.com/office/word/2010/wordprocessingShape";
    /**
     * Makes the JAXB element that wraps the shape as wps:wsp.
     */
    private static final org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingShape.ObjectFactory wpsFactory = new org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingShape.ObjectFactory();

    /**
     * A graphic shape when paragraphs is null, else a text box holding them, filled and outlined
     * only where the PDF drew the shape so. Returns null for a shape the layout excluded.
     */
    public static Anchor createShapeAnchor(PageState page, LayoutModel.ShapeInfo shape, P[] paragraphs) {
        if (shape.excluded) {
            return null;
        }
        // Graphic shapes stack by their operator order alone, while text shapes add TEXT_LAYER.
        // For example, a text box with shapeOrder 3 gets 1000003 and lies above a graphic of order
        // 900. Text boxes use shapeOrder, other text shapes their order.
        long z = paragraphs == null ? shape.order : (shape.textBox ? TEXT_LAYER + shape.shapeOrder : TEXT_LAYER + shape.order);
        // shape.imageId is both the drawing's id and part of its name, e.g. id 12 gives "Shape12".
        Anchor anchor = createAnchor(shape, shape.imageId, "Shape" + shape.imageId, z);
        CTWordprocessingShape wps = new CTWordprocessingShape();
        CTShapeProperties spPr = new CTShapeProperties();
        // Kept in a variable because a text shape's rotation is set on it further down.
        CTTransform2D xfrm = createXfrm(shape);
        spPr.setXfrm(xfrm);
        CTTextBodyProperties bodyPr = new CTTextBodyProperties();
        // Only a graphic shape with a path gets custom geometry; a text box, or a shape without a
        // path, is a plain rectangle over its box.
        if (paragraphs == null && shape.path != null) {
            spPr.setCustGeom(createGeometry(shape));
        } else {
            spPr.setPrstGeom(createRectGeometry());
        }
        if (shape.filled) {
            spPr.setSolidFill(createFill(shape.fillColor));
        } else {
            spPr.setNoFill(new CTNoFillProperties());
        }
        CTLineProperties ln = new CTLineProperties();
        // Integer.MIN_VALUE means no stroke; any other colour gives a 1-point (12700 EMU) outline
        // whatever width the PDF drew.
        if (shape.strokeColor != Integer.MIN_VALUE) {
            ln.setW((int) EMU_PER_POINT);
            ln.setSolidFill(createFill(shape.strokeColor));
        } else {
            ln.setNoFill(new CTNoFillProperties());
        }
        spPr.setLn(ln);
        if (paragraphs != null) {
            // DrawingML angles are in 60000ths of a degree, so 90 degrees becomes 5400000; only
            // text shapes are rotated here.
            if (shape.angle != 0) {
                xfrm.setRot(shape.angle * 60000);
            }
            CTNonVisualDrawingShapeProps cNvSpPr = new CTNonVisualDrawingShapeProps();
            cNvSpPr.setTxBox(true);
            wps.setCNvSpPr(cNvSpPr);
            CTTxbxContent content = new CTTxbxContent();
            // The paragraphs keep their order inside the box.
            for (P p : paragraphs) {
                content.getContent().add(p);
            }
            CTTextboxInfo txbx = new CTTextboxInfo();
            txbx.setTxbxContent(content);
            wps.setTxbx(txbx);
            // Zero insets put the first line at the box's top-left corner, where the layout
            // measured it, and wrap NONE keeps Word from breaking lines at the box's width.
            bodyPr.setLIns(0);
            bodyPr.setTIns(0);
            bodyPr.setRIns(0);
            bodyPr.setBIns(0);
            bodyPr.setWrap(STTextWrappingType.NONE);
        }
        // Both kinds get spPr and bodyPr; a graphic shape keeps an empty bodyPr.
        wps.setSpPr(spPr);
        wps.setBodyPr(bodyPr);
        GraphicData gd = new GraphicData();
        gd.setUri(WPS_URI);
        gd.getAny().add(wpsFactory.createWsp(wps));
        // createAnchor left the graphic empty; its data is set here.
        anchor.getGraphic().setGraphicData(gd);
        return anchor;
    }

    /**
     * A picture of the image at the annotation's box. The image part is kept in doc.imageParts, so
     * the same image drawn again reuses it. Returns null when the image can't be written.
     */
    public static Anchor createImageAnchor(PageState page, WordDocument doc, WordprocessingMLPackage pkg, int imageId,
            LayoutModel.Annotation image) {
        // Any failure while encoding or adding the image is printed and gives null, so one bad
        // image drops only its own drawing.
        try {
            return createPicture(doc, pkg, imageId, image);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Anchor createPicture(WordDocument doc, WordprocessingMLPackage pkg, int imageId, LayoutModel.Annotation image)
            throws Exception {
        // JPEG bytes read from the PDF are used as they are; otherwise the decoded image is
        // encoded in image.format, which PageRenderer sets to png.
        byte[] bytes = image.data;
        if (bytes == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image.image, image.format, out);
            bytes = out.toByteArray();
        }
        // Each package gets its own map, keyed by its identity hash in hex, because a part belongs
        // to the package it was created in.
        Map<String, BinaryPartAbstractImage> parts = doc.imageParts.computeIfAbsent(
                Integer.toHexString(System.identityHashCode(pkg)), k -> new HashMap<>());
        // The SHA-1 of the bytes, in Base64, is the key, so identical image bytes drawn again
        // share one image part.
        String key = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes));
        BinaryPartAbstractImage part = parts.get(key);
        if (part == null) {
            part = BinaryPartAbstractImage.createImagePart(pkg, bytes);
            parts.put(key, part);
        }
        // docx4j builds an inline picture graphic; only its graphic is kept and moved into the
        // anchor below.
        Graphic graphic = part.createImageInline(null, null, imageId, imageId, false).getGraphic();
        CTTransform2D xfrm = graphic.getGraphicData().getPic().getSpPr().getXfrm();
        // The picture is stretched to the box the PDF drew it in, replacing the image's own size.
        xfrm.setExt(createXfrm(image).getExt());
        // Flips are set only when true; null leaves the attribute out.
        xfrm.setFlipH(image.flipH ? Boolean.TRUE : null);
        xfrm.setFlipV(image.flipV ? Boolean.TRUE : null);
        Anchor anchor = createAnchor(image, imageId, "Picture" + imageId, image.order);
        // An image with text over it goes behind the text.
        anchor.setBehindDoc(image.covered != 0);
        anchor.setGraphic(graphic);
        return anchor;
    }

    /**
     * Every anchor has zero wrap distances, no simple positioning, layout in cell, allowed overlap
     * and no wrapping, so only the offsets decide where it falls.
     */
    private static Anchor createAnchor(Rectangle box, int id, String name, long z) {
        Anchor anchor = new Anchor();
        anchor.setDistT(0L);
        anchor.setDistB(0L);
        anchor.setDistL(0L);
        anchor.setDistR(0L);
        // wp:simplePos is still required when simplePosAttr is false; it stays at 0,0.
        anchor.setSimplePosAttr(false);
        CTPoint2D simplePos = new CTPoint2D();
        anchor.setSimplePos(simplePos);
        // Higher relativeHeight draws on top, e.g. order 40 gives 251658280.
        anchor.setRelativeHeight(BASE_HEIGHT + z);
        anchor.setLayoutInCell(true);
        anchor.setAllowOverlap(true);
        CTPosH posH = new CTPosH();
        posH.setRelativeFrom(STRelFromH.PAGE);
        // Offsets run from the page's top-left corner, e.g. box.x 36 gives 457200 EMU.
        posH.setPosOffset((int) (box.x * EMU_PER_POINT));
        anchor.setPositionH(posH);
        CTPosV posV = new CTPosV();
        posV.setRelativeFrom(STRelFromV.PAGE);
        posV.setPosOffset((int) (box.y * EMU_PER_POINT));
        anchor.setPositionV(posV);
        // The anchor's extent is the box size; the inner xfrm offsets stay 0 because the anchor
        // carries the position.
        anchor.setExtent(createXfrm(box).getExt());
        anchor.setWrapNone(new CTWrapNone());
        CTNonVisualDrawingProps docPr = new CTNonVisualDrawingProps();
        docPr.setId(id);
        docPr.setName(name);
        anchor.setDocPr(docPr);
        // An empty graphic that createShapeAnchor fills and createPicture replaces.
        anchor.setGraphic(new Graphic());
        return anchor;
    }

    /**
     * Offset stays 0,0 and ext is the box size in EMU as long, e.g. 100 by 20 points gives 1270000
     * by 254000.
     */
    private static CTTransform2D createXfrm(Rectangle box) {
        CTTransform2D xfrm = new CTTransform2D();
        xfrm.setOff(new CTPoint2D());
        CTPositiveSize2D ext = new CTPositiveSize2D();
        ext.setCx(box.width * EMU_PER_POINT);
        ext.setCy(box.height * EMU_PER_POINT);
        xfrm.setExt(ext);
        return xfrm;
    }

    private static CTPresetGeometry2D createRectGeometry() {
        CTPresetGeometry2D geom = new CTPresetGeometry2D();
        geom.setPrst(STShapeType.RECT);
        return geom;
    }

    private static CTSolidColorFillProperties createFill(int color) {
        CTSolidColorFillProperties fill = new CTSolidColorFillProperties();
        CTSRgbColor rgb = new CTSRgbColor();
        // The ARGB colour becomes srgbClr's hex value through DocxXmlHelper.colorToHex.
        rgb.setVal(DocxXmlHelper.colorToHex(color));
        fill.setSrgbClr(rgb);
        return fill;
    }

    /** The shape's path relative to its box, in EMU. */
    private static CTCustomGeometry2D createGeometry(LayoutModel.ShapeInfo shape) {
        CTPath2D path = new CTPath2D();
        // The path's coordinate space is the shape's box in EMU, matching the xfrm extent, so path
        // points map one to one onto the drawing.
        path.setW(shape.width * EMU_PER_POINT);
        path.setH(shape.height * EMU_PER_POINT);
        List<Object> segments = path.getCloseOrMoveToOrLnTo();
        // Room for the three points a cubic segment returns; moveTo and lineTo use the first pair,
        // quadTo the first two.
        float[] c = new float[6];
        // Walks the path untransformed; its points are page coordinates, which point makes
        // relative to the box.
        for (PathIterator it = shape.path.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
            case PathIterator.SEG_MOVETO:
                CTPath2DMoveTo moveTo = new CTPath2DMoveTo();
                moveTo.setPt(point(shape, c, 0));
                segments.add(moveTo);
                break;
            case PathIterator.SEG_LINETO:
                CTPath2DLineTo lineTo = new CTPath2DLineTo();
                lineTo.setPt(point(shape, c, 0));
                segments.add(lineTo);
                break;
            case PathIterator.SEG_QUADTO:
                CTPath2DQuadBezierTo quadTo = new CTPath2DQuadBezierTo();
                quadTo.getPt().add(point(shape, c, 0));
                // Index 2 is the quad's end point, after its control point at 0.
                quadTo.getPt().add(point(shape, c, 2));
                segments.add(quadTo);
                break;
            case PathIterator.SEG_CUBICTO:
                CTPath2DCubicBezierTo cubicTo = new CTPath2DCubicBezierTo();
                // Control points at 0 and 2, end point at 4.
                for (int i = 0; i < 6; i += 2) {
                    cubicTo.getPt().add(point(shape, c, i));
                }
                segments.add(cubicTo);
                break;
            // SEG_CLOSE is the only other segment type PathIterator returns.
            default:
                segments.add(new CTPath2DClose());
            }
        }
        CTCustomGeometry2D geom = new CTCustomGeometry2D();
        CTPath2DList list = new CTPath2DList();
        list.getPath().add(path);
        geom.setPathLst(list);
        return geom;
    }

    /**
     * Subtracts the box's top-left and scales to EMU with rounding, e.g. 110.5 in a box at x 100
     * gives 10.5 × 12700 = 133350. Coordinates are strings because adjust points may also hold
     * guide names.
     */
    private static CTAdjPoint2D point(Rectangle box, float[] c, int i) {
        CTAdjPoint2D pt = new CTAdjPoint2D();
        pt.setX(String.valueOf(Math.round((c[i] - box.x) * EMU_PER_POINT)));
        pt.setY(String.valueOf(Math.round((c[i + 1] - box.y) * EMU_PER_POINT)));
        return pt;
    }
}
