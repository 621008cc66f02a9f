/*
 * Turns a DrawingML anchor whose graphic holds a Word-processing shape into a VML Pict, and
 * returns null for pictures and every other graphic type. A shape without custom geometry becomes
 * a v:rect, and one with custom geometry becomes a v:shape whose path string buildPathData writes
 * from the DrawingML path commands. Both kinds then go through buildShapeStyle behind the
 * VmlTarget adapter, which sets their ids, fill, stroke and textbox and returns the CSS-like style
 * string stored on the element. The VML element is wrapped in a named JAXBElement and added to the
 * Pict before its attributes are filled; later edits still reach it because the same object is
 * wrapped.
 */
package dratetro;

import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingShape.CTTextboxInfo;
import org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingShape.CTWordprocessingShape;
import org.docx4j.dml.CTAdjPoint2D;
import org.docx4j.dml.CTCustomGeometry2D;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTPath2D;
import org.docx4j.dml.CTPath2DClose;
import org.docx4j.dml.CTPath2DCubicBezierTo;
import org.docx4j.dml.CTPath2DLineTo;
import org.docx4j.dml.CTPath2DList;
import org.docx4j.dml.CTPath2DMoveTo;
import org.docx4j.dml.CTPath2DQuadBezierTo;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.CTSRgbColor;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.CTSolidColorFillProperties;
import org.docx4j.dml.CTTextBodyProperties;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.GraphicData;
import org.docx4j.dml.STTextWrappingType;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.CTPosH;
import org.docx4j.dml.wordprocessingDrawing.CTPosV;
import org.docx4j.vml.CTRect;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTTextbox;
import org.docx4j.vml.STTrueFalse;
import org.docx4j.wml.Pict;

// Converts DrawingML anchors into VML pictures
public final class VmlAnchorConverter
{
    /**
     * Lets buildShapeStyle set the same VML attributes on either a CTRect or a CTShape; each
     * adapter forwards every call unchanged to its wrapped element.
     */
    interface VmlTarget
    {
        // Various settings
        
        void setVmlId(String id);
        void setSpid(String spid);
        
        void setFillColor(String color);
        void setFilled(STTrueFalse value);
        
        void setStrokeColor(String color);
        void setStroked(STTrueFalse value);
        void setStrokeWeight(String weight);
        
        // Output elements
        
        List<Object> getShapeElements();
    }
    
    static final class VmlRectAdapter implements VmlTarget
    {
        private CTRect vmlRect;
        
        public VmlRectAdapter(CTRect vmlRect)
        {
            this.vmlRect = vmlRect;
        }

        @Override
        public final void setVmlId(String id)
        {
            vmlRect.setVmlId(id);
        }

        @Override
        public final void setSpid(String spid)
        {
            vmlRect.setSpid(spid);
        }

        @Override
        public final void setFillColor(String color)
        {
            vmlRect.setFillcolor(color);
        }

        @Override
        public final void setFilled(STTrueFalse value)
        {
            vmlRect.setFilled(value);
        }

        @Override
        public final void setStrokeColor(String color)
        {
            vmlRect.setStrokecolor(color);
        }

        @Override
        public final void setStroked(STTrueFalse value)
        {
            vmlRect.setStroked(value);
        }

        @Override
        public final void setStrokeWeight(String weight)
        {
            vmlRect.setStrokeweight(weight);
        }
        
        /**
         * JAXB list getters return the element's live child list, so anything added here becomes a
         * child of the rect.
         */
        @Override
        public final List getShapeElements()
        {
            return vmlRect.getEGShapeElements();
        }
    }
    
    static final class VmlShapeAdapter implements VmlTarget
    {
        private CTShape vmlShape;
        
        public VmlShapeAdapter(CTShape vmlShape)
        {
            this.vmlShape = vmlShape;
        }

        @Override
        public final void setVmlId(String id)
        {
            vmlShape.setVmlId(id);
        }

        @Override
        public final void setSpid(String spid)
        {
            vmlShape.setSpid(spid);
        }

        @Override
        public final void setFillColor(String color)
        {
            vmlShape.setFillcolor(color);
        }

        @Override
        public final void setFilled(STTrueFalse value)
        {
            vmlShape.setFilled(value);
        }

        @Override
        public final void setStrokeColor(String color)
        {
            vmlShape.setStrokecolor(color);
        }

        @Override
        public final void setStroked(STTrueFalse value)
        {
            vmlShape.setStroked(value);
        }

        @Override
        public final void setStrokeWeight(String weight)
        {
            vmlShape.setStrokeweight(weight);
        }
        
        @Override
        public final List getShapeElements()
        {
            // Same live child list as for the rect, so a textbox added here ends up inside the
            // v:shape.
            return vmlShape.getEGShapeElements();
        }
    }
	
	/**
	 * Qualified names in the VML namespace with prefix "v"; Pict's content list holds
	 * JAXBElements, and this name is the element name they are written with.
	 */
	private static final QName textboxName = new QName("urn:schemas-microsoft-com:vml", "textbox", "v");
	private static final QName rectName = new QName("urn:schemas-microsoft-com:vml", "rect", "v");
	private static final QName shapeName = new QName("urn:schemas-microsoft-com:vml", "shape", "v");

    public static Object anchorToPict(Anchor a)
    {
        Graphic g = a.getGraphic();
        GraphicData gd = g.getGraphicData();
        
        // Graphic data type URI
        
        String uri = gd.getUri();
        
        // A plain picture graphic gets no VML form and yields null, as does any URI other than the
        // shape URI tested below.
        if (uri.equals("http://schemas.openxmlformats.org/drawingml/2006/picture"))
        {
            return null;
        }
        
        if (uri.equals(AnchorBuilder.WPS_URI))
        {
            // Convert anchor to a VML shape
            
            CTWordprocessingShape wps = (CTWordprocessingShape) ((JAXBElement<?>) gd.getAny().get(0)).getValue();
            
            CTShapeProperties sp = wps.getSpPr();
            CTCustomGeometry2D cg = sp.getCustGeom();
            Pict pict = new Pict();
            
            // No custom geometry means a v:rect, which needs no path.
            if (cg == null)
            {
                // Rectangle
                
                CTRect vr = new CTRect();
                JAXBElement<CTRect> vrr = new JAXBElement<CTRect>(rectName, CTRect.class, vr);
                pict.getAnyAndAny().add(vrr);
                vr.setStyle(buildShapeStyle(a, wps, new VmlRectAdapter(vr)));
            }
            else
            {
                // Vector shape
                
                CTShape vs = new CTShape();
                JAXBElement<CTShape> vsr = new JAXBElement<CTShape>(shapeName, CTShape.class, vs);
                pict.getAnyAndAny().add(vsr);
                
                // The path comes first so coordsize is already on the shape; buildShapeStyle may
                // then append a textbox to the shape's children.
                vs.setPath(buildPathData(cg, vs));
                vs.setStyle(buildShapeStyle(a, wps, new VmlShapeAdapter(vs)));
            }
            
            return pict;
        } // if
        
        return null;
    }
	
    /**
     * Concatenates the commands of every path into one VML path string with no separator between
     * paths, each command letter followed by x,y pairs; moveTo (0,0), lnTo (100,0), lnTo (100,50),
     * close give "m0,0l100,0l100,50x".
     */
    private static String buildPathData(CTCustomGeometry2D cg, CTShape vs)
    {
        StringBuilder pd = new StringBuilder();
        
        CTPath2DList pl = cg.getPathLst();
        List<CTPath2D> paths = pl.getPath();
        
        Iterator<CTPath2D> iterator = paths.iterator();
        
        while (iterator.hasNext())
        {
            CTPath2D tp = iterator.next();

            List<Object> contents = tp.getCloseOrMoveToOrLnTo();
            
            // coordsize is the coordinate space the path points are measured in, here the path's w
            // and h, so 100 and 50 give "100,50"; VML scales that space to the style's width and
            // height.
            StringBuilder coordsize = new StringBuilder();
            coordsize.append(tp.getW());
            coordsize.append(",");
            coordsize.append(tp.getH());
            vs.setCoordsize(coordsize.toString());

            for (Iterator<Object> it = contents.iterator(); it.hasNext();)
            {
                Object o = it.next();

                if (o instanceof CTPath2DMoveTo)
                {
                    CTPath2DMoveTo moveTo = (CTPath2DMoveTo) o;
                    CTAdjPoint2D pt = moveTo.getPt();

                    // m x,y ,move to
                    pd.append("m");
                    pd.append(pt.getX());
                    pd.append(",");
                    pd.append(pt.getY());
                }
                else if (o instanceof CTPath2DLineTo)
                {
                    CTPath2DLineTo lineTo = (CTPath2DLineTo) o;
                    CTAdjPoint2D pt = lineTo.getPt();

                    // l x,y line to
                    pd.append("l");
                    pd.append(pt.getX());
                    pd.append(",");
                    pd.append(pt.getY());
                }
                else if (o instanceof CTPath2DCubicBezierTo)
                {
                    CTPath2DCubicBezierTo curveTo = (CTPath2DCubicBezierTo) o;
                    List<CTAdjPoint2D> pts = curveTo.getPt();

                    // c x1,y1,x2,y2,x,y cubic curve to
                    pd.append("c");
                    
                    // Commas go between every value but none after the last, so control points
                    // (1,2), (3,4), (5,6) give "c1,2,3,4,5,6".
                    for (int n = 0; n < pts.size(); n++)
                    {
                        CTAdjPoint2D pt = pts.get(n);
                        pd.append(pt.getX());
                        pd.append(",");
                        pd.append(pt.getY());

                        if (n != pts.size() - 1)
                        {
                            pd.append(",");
                        }
                    }
                }
                else if (o instanceof CTPath2DQuadBezierTo)
                {
                    CTPath2DQuadBezierTo curveTo = (CTPath2DQuadBezierTo)o;
                    List<CTAdjPoint2D> pts = curveTo.getPt();
                    
                    // qb x1,y1,x,y quadratic curve to
                    pd.append("qb");

                    // The same pattern with two points: (1,2), (3,4) give "qb1,2,3,4".
                    for (int n = 0; n < pts.size(); n++)
                    {
                        CTAdjPoint2D pt = pts.get(n);
                        pd.append(pt.getX());
                        pd.append(",");
                        pd.append(pt.getY());

                        if (n != pts.size() - 1)
                        {
                            pd.append(",");
                        }
                    }
                }
                else if (o instanceof CTPath2DClose)
                {
                    // x close the subpath
                    pd.append("x");
                }
            } // for
        } // while
        
        return pd.toString();
    }
	
	/**
	 * Reads xfrm, positionH, positionV and bodyPr without null checks, so the shape and anchor
	 * must carry them; fill, stroke and textbox go to the element through the adapter, while
	 * position, size, wrap and distances go into the returned string.
	 */
	private static String buildShapeStyle(Anchor a, CTWordprocessingShape wsb, VmlTarget vshape)
	{
	    // Docpr
	    
		CTNonVisualDrawingProps docPr = a.getDocPr();
		
		if (docPr != null)
		{
		    // The drawing's name becomes the VML id only when it is present.
		    String idValue = docPr.getName();
            
            if (idValue != null)
            {
                vshape.setVmlId(idValue);
            }
            
            // The spid is the drawing's docPr id, which is unique in the document. It is set only
            // when docPr exists.
            String spidValue = String.valueOf(docPr.getId());
            vshape.setSpid(spidValue);
		}
		
		// Shape style
		
		StringBuilder styleStr = new StringBuilder();
		
		CTShapeProperties sp = wsb.getSpPr();
		CTTransform2D xfrm = sp.getXfrm();
		CTPositiveSize2D ext = xfrm.getExt();
		
		// The style pins left and top at zero and places the shape through the margins set below,
		// measured in the frames that vmlRelative names.
		styleStr.append("position:absolute;left:0;top:0;visibility:visible;mso-position-horizontal:absolute;mso-position-horizontal-relative:")
		        .append(vmlRelative(a.getPositionH().getRelativeFrom().value()))
		        .append(";mso-position-vertical:absolute;mso-position-vertical-relative:")
		        .append(vmlRelative(a.getPositionV().getRelativeFrom().value()));
		
		// DrawingML extents are in EMU; dividing by AnchorBuilder.EMU_PER_POINT turns them into
		// points.
		styleStr.append(";width:").append(ext.getCx() / AnchorBuilder.EMU_PER_POINT).append("pt");
		styleStr.append(";height:").append(ext.getCy() / AnchorBuilder.EMU_PER_POINT).append("pt");

		// Position data

		CTPosH posH = a.getPositionH();
		CTPosV posV = a.getPositionV();
		// The anchor must use posOffset rather than align. These margins are measured from what
		// the anchor's relativeFrom names, as the relative settings above say.
		styleStr.append(";margin-left:").append(posH.getPosOffset().intValue() / AnchorBuilder.EMU_PER_POINT).append("pt");
		styleStr.append(";margin-top:").append(posV.getPosOffset().intValue() / AnchorBuilder.EMU_PER_POINT).append("pt");
		
		// Wrapping mode
		
		CTTextBodyProperties textBody = wsb.getBodyPr();
		STTextWrappingType wrapping = textBody.getWrap();
		
		// Only none and square are written; any other wrap value leaves mso-wrap-style out of the
		// style.
		if (wrapping == STTextWrappingType.NONE)
		{
		    styleStr.append(";mso-wrap-style:none");
		}
		else if(wrapping == STTextWrappingType.SQUARE)
		{
		    styleStr.append(";mso-wrap-style:square");
		}
		
		// Relative height (depth)
		
		long zOrder = a.getRelativeHeight();
		// relativeHeight becomes the z-index unchanged, so larger values stack above smaller ones.
		styleStr.append(";z-index:").append(zOrder);
		
		// Distances like "<anchor ... distB="0" distL="457200" distR="457200" distT="0" relativeHeight="251658240">"
		
		long distB = a.getDistB();
		long distT = a.getDistT();
		long distL = a.getDistL();
		long distR = a.getDistR();
		
		// The distances are longs and compound division keeps them long, so any fraction of a
		// point is dropped.
		distB /= AnchorBuilder.EMU_PER_POINT;
		distT /= AnchorBuilder.EMU_PER_POINT;
		distL /= AnchorBuilder.EMU_PER_POINT;
		distR /= AnchorBuilder.EMU_PER_POINT;
		
		styleStr.append(";mso-wrap-distance-left:").append(distL).append("pt");
		styleStr.append(";mso-wrap-distance-top:").append(distT).append("pt");
		styleStr.append(";mso-wrap-distance-right:").append(distR).append("pt");
		styleStr.append(";mso-wrap-distance-bottom:").append(distB).append("pt");
		
		// Fill
		
		CTSolidColorFillProperties fp = sp.getSolidFill();
		if (fp != null)
		{
		    CTSRgbColor c = fp.getSrgbClr();
		    
		    if (c != null)
		    {
		        // The sRGB value is hex without '#', so "FF0000" becomes "#FF0000" and filled is
		        // switched on.
		        String fc = "#" + c.getVal();
		        vshape.setFillColor(fc);
		        vshape.setFilled(STTrueFalse.T);
		    }
		}
		
		// Border line / stroke
		
        boolean hasBorder = false;
		CTLineProperties lp = sp.getLn();
		
		if (lp != null)
        {
            CTSolidColorFillProperties lfp = lp.getSolidFill();
            
            if (lfp != null)
            {
                CTSRgbColor lc = lfp.getSrgbClr();
                
                if (lc != null)
                {
                    String lfc = "#" + lc.getVal();
                    vshape.setStrokeColor(lfc);
                    vshape.setStroked(STTrueFalse.T);
                    // A solid sRGB outline gives a 1pt stroke in that colour and counts as a
                    // border.
                    vshape.setStrokeWeight("1pt");
                    hasBorder = true;
                }
            }
        }
		
		// Without such an outline, stroked is set to false explicitly, since VML draws an outline
		// by default.
		if (!hasBorder)
		{
		    vshape.setStroked(STTrueFalse.F);
		}
		
		// Text box stuff
		
		CTTextboxInfo tb = wsb.getTxbx();
		
		if (tb != null)
		{
		    // The DrawingML txbx content is placed in a v:textbox child, so the shape's text
		    // carries over to the VML form.
		    CTTextbox t = new CTTextbox();
		    t.setTxbxContent(tb.getTxbxContent());
		    JAXBElement<CTTextbox> tr = new JAXBElement<CTTextbox>(textboxName, CTTextbox.class, t);
		    vshape.getShapeElements().add(tr);
		}
		
		return styleStr.toString();
	}

	/**
	 * The VML name of a DrawingML relativeFrom: a column or paragraph is "text", a character
	 * "char", leftMargin "left-margin-area" and so on; page, margin and line keep their names.
	 */
	private static String vmlRelative(String relativeFrom)
	{
	    // insideMargin and outsideMargin need their own cases because the generic rule below would
	    // turn them into "inside-margin-area" and "outside-margin-area".
	    switch (relativeFrom)
	    {
	        case "column":
	        case "paragraph":
	            return "text";
	        case "character":
	            return "char";
	        case "insideMargin":
	            return "inner-margin-area";
	        case "outsideMargin":
	            return "outer-margin-area";
	        default:
	            // Any value ending in "Margin" has that word replaced, e.g. "bottomMargin" gives
	            // "bottom-margin-area"; anything else, such as "page", passes through unchanged.
	            return relativeFrom.endsWith("Margin") ? relativeFrom.replace("Margin", "-margin-area") : relativeFrom;
	    }
	}
}
