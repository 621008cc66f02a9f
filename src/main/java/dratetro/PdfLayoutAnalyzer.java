/*
 * Turns one page's positioned characters, detected tables, vector shapes and images into sorted
 * layout blocks and hands them to the WordDocument through layoutPage. convertPage drives every
 * step. Chars inside tables move into their cells and become cell lines, and underline shapes are
 * matched to text. Images and shapes are flagged where they overlap, chars inside shapes become
 * text shapes, and the remaining page.words become text lines that are grouped into blocks. The
 * chars of page.chars are then bucketed by angle and regrouped into rotated shapes. The steps
 * share state by mutating lists and TextChar coordinates in place, so their order matters:
 * buildLinesFromChars, for one, sets overlapsLine, which assignCharsToShapes then reads.
 */
package dratetro;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dratetro.LayoutModel.*;

/**
 * Has only static methods and no fields; all state passes in and out through the PageState,
 * TableResult and WordDocument arguments.
 */
public final class PdfLayoutAnalyzer {

    /**
     * Runs the whole pipeline for one page and ends by calling doc.layoutPage with the sorted
     * block groups. page.words is the working char list: table cells and text shapes take chars
     * out of it before the rest become page lines. page.images must be non-null by the time lines
     * are matched against images. tableResult.shapes may be null, which each shape step checks.
     */
    public static void convertPage(WordDocument doc, PageState page) {
        List<TextChar> chars = page.words;
        TableResult tableResult = TableDetector.detectTables(doc, page);
        List<TableInfo> tables = tableResult.tables;
        if (tables != null) {
            // move every char that lies inside a table into the cell it belongs to
            for (TableInfo table : tables) {
                // Walks backward because chars.remove(h) below shifts later entries; going from
                // the end keeps the unvisited indices stable.
                for (int h = chars.size() - 1; h >= 0; h--) {
                    TextChar ch = chars.get(h);
                    // TextChar.y is treated as the bottom edge here, so the char's box spans y -
                    // height to y.
                    if (table.intersects(ch.x, ch.y - ch.height, ch.width, ch.height)) {
                        loop2:
                        for (int i = 0; i < table.rows.length; i++) {
                            TableRow row = table.rows[i];
                            // The row is picked by the char's vertical midpoint. That midpoint
                            // must lie strictly past row.y and no further than row.y +
                            // row.height.
                            if (row.y < ch.y - (ch.height / 2) && row.y + row.height >= ch.y - (ch.height / 2)) {
                                // Cells are scanned from the right, so the char lands in the
                                // rightmost non-null cell whose x is at or left of ch.x; a char
                                // left of every cell is taken by no cell.
                                for (int j = row.cells.length - 1; j >= 0; j--) {
                                    TableCell tableCell = row.cells[j];
                                    if (tableCell != null && tableCell.x <= ch.x) {
                                        // a vertically merged cell collects its chars in the cell that starts the merge
                                        if ("continue".equals(tableCell.vMerge)) {
                                            // Searches the same column index in the rows above for
                                            // the nearest cell marked restart; if none is found,
                                            // the char stays in the continue cell.
                                            for (int j2 = i - 1; j2 >= 0; j2--) {
                                                TableCell restartCell = table.rows[j2].cells[j];
                                                if (restartCell != null && "restart".equals(restartCell.vMerge)) {
                                                    tableCell = restartCell;
                                                    break;
                                                }
                                            }
                                        }
                                        if (tableCell.chars == null) {
                                            tableCell.chars = new ArrayList<>();
                                        }
                                        tableCell.chars.add(ch);
                                        // The labelled break ends both the cell and row loops once
                                        // the char is placed, so a char is stored in one cell at
                                        // most.
                                        break loop2;
                                    }
                                }
                            }
                        }
                        // The char leaves the page list as soon as it intersects the table box,
                        // whether or not a row and cell took it, so it is kept out of the page's
                        // own lines.
                        chars.remove(h);
                    }
                }
            }
            // Runs after all chars are distributed, so each cell's line building sees its full
            // char set.
            for (TableInfo table : tables) {
                buildTableCellLines(table);
            }
            for (TableInfo table : tables) {
                // Only tables with extraLines get underline matching: those shapes are matched
                // against the lines of every cell, and the resulting index triples are then
                // applied to the chars.
                if (table.extraLines != null) {
                    List<TextLine> tblLines = collectTableLines(table);
                    assignUnderLinesToLines(tblLines, table.extraLines, tableResult.shapes);
                    markUnderlinedRanges(tblLines);
                }
            }
        }
        // Tolerates a null table list; an image that falls in a cell holding lines gets covered
        // set to 1.
        markImagesInTables(page.images, tables);
        if (tableResult.shapes != null) {
            // Pruning runs before images are compared with shapes, so removed shapes are not
            // flagged there.
            removeInvalidShapes(tableResult.shapes);
        }
        markImagesOverlappingShapes(page.images, tableResult.shapes);
        PageState.removeDuplicateDots(chars);
        // Must run before assignCharsToShapes, which skips any shape this call marked
        // overlapsLine.
        buildLinesFromChars(chars, tableResult.shapes, doc);
        if (tableResult.shapes != null) {
            // Above 100 shapes the page gets floatingLayout. Above 250 the shapes are also drawn
            // into one image covering the whole page, which takes the order and lineHeight of the
            // first shape.
            if (tableResult.shapes.size() > 100) {
                page.floatingLayout = true;
                // too many shapes: render them into one page-sized image
                if (tableResult.shapes.size() > 250) {
                    List<ShapeInfo> shapes = tableResult.shapes;
                    computeShapesBounds(shapes);
                    page.hasHeader = true;
                    List<ShapeInfo> removeShapes = new ArrayList<>();
                    // renderShapes fills removeShapes, and those shapes are taken out of the list
                    // afterwards so the steps below do not handle them again.
                    BufferedImage image = ShapeRenderer.renderShapes(shapes, page, removeShapes);
                    page.images.add(new Annotation(image, "png", 0, 0, page.width, page.height, shapes.get(0).order, null, 0, false, false, shapes.get(0).lineHeight));
                    if (removeShapes.size() > 0) {
                        shapes.removeAll(removeShapes);
                    }
                }
            }
            // Rendering may have emptied the list, so shape text is only processed if shapes
            // remain.
            if (tableResult.shapes.size() > 0) {
                // Order matters: assignCharsToShapes moves chars from page.words into
                // shape.textChars, and extractTextShapes then turns those shapes into text shapes.
                assignCharsToShapes(page, tableResult.shapes);
                extractTextShapes(tableResult, tableResult.shapes, doc);
            }
        }
        // Builds lines from what is left of page.words after tables and shapes took their chars;
        // text box lines found here are appended to the textShapes list that extractTextShapes
        // just set.
        List<TextLine> pageLines = buildTextLines(page.words, doc, tableResult);
        // Lines from buildTextLines hold at least one char each, which setLineHeights needs for
        // chars.get(0).
        setLineHeights(pageLines);
        removeEmptyLines(pageLines);
        markImagesOverlappingLines(page.images, pageLines);
        markShapesOverlappingLines(tableResult.shapes, pageLines);
        // Needs the final page lines: underlines are only pulled out when the page has at least
        // one line.
        extractUnderLineShapes(page, tableResult, pageLines);
        List<LayoutItem> items = new ArrayList<>();
        items.addAll(pageLines);
        // Tables join the lines as layout items, so both are sorted and grouped together.
        if (tables != null && tables.size() > 0) {
            items.addAll(tableResult.tables);
        }
        // groupItemsIntoBlocks compares each item with the one before it, so it depends on this
        // position sort.
        items.sort(LayoutItem.BY_POSITION);
        List<BlockGroup> groups = groupItemsIntoBlocks(page, items);
        groups.sort(BlockGroup.BY_POSITION);
        // Runs after the blocks are built and replaces tableResult.rotatedShapes with a fresh list
        // before layoutPage reads tableResult.
        groupCharsByAngle(page, tableResult, doc);
        doc.layoutPage(page, groups, tableResult);
    }

    /**
     * A shape is excluded once it intersects a line whose lineHeight is larger than its own; the
     * first such line ends the search for that shape. A null list on either side makes this do
     * nothing.
     */
    private static void markShapesOverlappingLines(List<ShapeInfo> shapes, List<TextLine> lines) {
        if (shapes != null && lines != null) {
            for (ShapeInfo shape : shapes) {
                Iterator<TextLine> it = lines.iterator();
                while (it.hasNext()) {
                    TextLine line = it.next();
                    if (shape.intersects(line) && shape.lineHeight < line.lineHeight) {
                        shape.excluded = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each line takes the lineHeight of its first char, so every line must hold at least one char.
     */
    private static void setLineHeights(List<TextLine> lines) {
        for (TextLine line : lines) {
            line.lineHeight = line.chars.get(0).lineHeight;
        }
    }

    /**
     * Returns the union of the shapes' boxes. Example: (10,20,30,5) and (50,0,10,10) give minX 10,
     * maxX 60, minY 0 and maxY 25, so Rectangle(10,0,50,25).
     */
    private static Rectangle computeShapesBounds(List<ShapeInfo> shapes) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (ShapeInfo shape : shapes) {
            if (shape.x < minX) {
                minX = shape.x;
            }
            if (shape.x + shape.width > maxX) {
                maxX = shape.x + shape.width;
            }
            if (shape.y < minY) {
                minY = shape.y;
            }
            if (shape.y + shape.height > maxY) {
                maxY = shape.y + shape.height;
            }
        }
        return new Rectangle(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Thin, wide shapes that are unlocked and have no owner are pulled out as underlines. Those
     * inside a text shape are applied to its lines. The rest go to page.lineShapes, but only
     * when the page has lines.
     */
    private static void extractUnderLineShapes(PageState page, TableResult tableResult, List<TextLine> lines) {
        List<ShapeInfo> shapes = tableResult.shapes;
        List<ShapeInfo> underLines = new ArrayList<>();
        if (lines.size() > 0 && shapes != null && shapes.size() > 0) {
            // thin, wide shapes are taken for underlines
            for (ShapeInfo shape : shapes) {
                // Example: a 200 by 1 shape qualifies; a 4 by 1 or a 200 by 5 shape does not,
                // since the width must exceed 5 and the height stay under 5.
                if (!shape.locked && shape.owner == null && shape.width > 5 && shape.height < 5) {
                    underLines.add(shape);
                }
            }
            // Underline candidates leave tableResult.shapes, so later steps see them only through
            // the lists built here.
            shapes.removeAll(underLines);
        }
        List<ShapeInfo> textShapes = tableResult.textShapes;
        if (textShapes != null && textShapes.size() > 0 && underLines.size() > 0) {
            for (ShapeInfo shape : textShapes) {
                List<TextLine> textLines = new ArrayList<>();
                List<ShapeInfo> colorLines = new ArrayList<>();
                for (ShapeInfo shapeInfo : underLines) {
                    // An underline goes to the first text shape in textShapes order that contains
                    // it, because it is removed from underLines right after.
                    if (shape.contains(shapeInfo)) {
                        colorLines.add(shapeInfo);
                    }
                }
                if (colorLines.size() > 0) {
                    underLines.removeAll(colorLines);
                    // Copying into a new list lets assignUnderLinesToLines sort by top without
                    // reordering shape.lines; the chars themselves are shared and do change.
                    textLines.addAll(shape.lines);
                }
                if (textLines.size() > 0) {
                    // Underlines lying above a line's first baseline are added back to
                    // tableResult.shapes by assignUnderLinesToLines.
                    assignUnderLinesToLines(textLines, colorLines, tableResult.shapes);
                    markUnderlinedRanges(textLines);
                }
            }
        }
        // Underlines not inside any text shape are left for the page as lineShapes.
        if (lines.size() > 0 && underLines.size() > 0) {
            page.lineShapes = underLines;
        }
    }

    /**
     * Buckets page.chars by angle in a HashMap, so the buckets are visited in no set order, while
     * each bucket keeps the chars' order from page.chars. Every resulting line becomes a shape
     * tagged with its angle in tableResult.rotatedShapes. The handlers rewrite TextChar
     * coordinates in place.
     */
    private static void groupCharsByAngle(PageState page, TableResult tableResult, WordDocument doc) {
        List<TextChar> chars = page.chars;
        List<TextChar> row;
        List<ShapeInfo> rotatedShapes = new ArrayList<>();
        tableResult.rotatedShapes = rotatedShapes;
        Map<Integer, List<TextChar>> angles = new HashMap<>();
        for (TextChar info : chars) {
            List<TextChar> rowChars = angles.get(info.angle);
            if (rowChars == null) {
                rowChars = new ArrayList<>();
                angles.put(info.angle, rowChars);
            }
            rowChars.add(info);
        }
        for (Integer angle : angles.keySet()) {
            row = angles.get(angle);
            for (int h = row.size() - 1; h >= 0; h--) {
                // Example: at angle 30, spaces are dropped; at 0, 90, 180, 270 or any other
                // multiple of 90, they stay, since the remainder is 0.
                if (angle % 90 != 0 && row.get(h).text.equals(" ")) {
                    row.remove(h);
                }
            }
            // Each handler receives its own angle's bucket. Only the handler for angles other
            // than 90, 180 and 270 gets it with the spaces removed.
            if (angle == 90) {
                collectLinesRotated270(row, angle, rotatedShapes, doc, page);
            } else if (angle == 180) {
                collectLinesRotated180(row, angle, rotatedShapes, doc, page);
            } else if (angle == 270) {
                collectLinesRotated90(row, angle, rotatedShapes, doc, page);
            } else {
                collectLinesSkewed(row, angle.intValue(), rotatedShapes, doc);
            }
        }
    }

    /**
     * Maps each char to new x = old y and new y = page.height - old x; with page.height 800, (100,
     * 300) becomes (300, 700). Consecutive chars stay in one line while x differs by under 3 and y
     * drops by 1 to 49; anything else closes the line. Each line, the last one included, is laid
     * flat by buildLineRotated90 and added as a shape tagged with the angle. The bucket it
     * receives is non-empty, so the final flush has a char.
     */
    private static void collectLinesRotated90(List<TextChar> chars, Integer angle, List<ShapeInfo> shapes, WordDocument doc, PageState page) {
        TextChar prev = null;
        List<TextChar> line = new ArrayList<>();
        for (TextChar charInfo : chars) {
            charInfo.x = page.height - charInfo.x;
            int tmp = charInfo.x;
            charInfo.x = charInfo.y;
            charInfo.y = tmp;
        }
        for (TextChar info : chars) {
            if (prev == null) {
                line.add(info);
            } else if (Math.abs(info.x - prev.x) >= 3 || prev.y - info.y <= 0 || prev.y - info.y >= 50) {
                ShapeInfo shape = buildShapeFromLine(buildLineRotated90(line), doc);
                shape.angle = angle;
                shapes.add(shape);
                line = new ArrayList<>();
                line.add(info);
            } else {
                line.add(info);
            }
            prev = info;
        }
        ShapeInfo shape2 = buildShapeFromLine(buildLineRotated90(line), doc);
        shape2.angle = angle;
        shapes.add(shape2);
    }

    /**
     * Lays the run out horizontally: w is the extent from the first char's y down past the last
     * char, maxh is the tallest char, and the box is shifted by half of each. Example: first at
     * (300, 700), last y 650 with width 10, and maxh 12 give w = 60, x0 = 300 - 6 - 30 = 264 and
     * y0 = 700 - 30 - 6 = 664, so every char gets y 676. Each later x adds the drop in old y from
     * the previous char, so old y 700, 690, 680 give x 264, 274, 284.
     */
    private static TextLine buildLineRotated90(List<TextChar> chars) {
        int maxh = 0;
        TextChar first = chars.get(0);
        TextChar last = chars.get(chars.size() - 1);
        int w = first.y - (last.y - last.width);
        for (TextChar info : chars) {
            if (info.height > maxh) {
                maxh = info.height;
            }
        }
        int x0 = first.x - (maxh / 2);
        int y0 = first.y - (w / 2);
        x0 -= w / 2;
        y0 -= maxh / 2;
        int prev = 0;
        for (int h = 0; h < chars.size(); h++) {
            TextChar info2 = chars.get(h);
            if (h == 0) {
                info2.x = x0;
            } else {
                // prev still holds the previous char's old y, because it is saved before that y is
                // overwritten below.
                info2.x = chars.get(h - 1).x + (prev - info2.y);
            }
            prev = info2.y;
            info2.y = y0 + maxh;
        }
        TextLine line2 = new TextLine();
        line2.chars = chars;
        line2.updateBounds();
        return line2;
    }

    /**
     * Mirrors both axes: x becomes page.width - x and y becomes page.height - y, so on a 600 by
     * 800 page (100, 200) becomes (500, 600). A line continues while y changes by under 3 and x
     * falls by 1 to 49 from one char to the next; otherwise it is closed and turned into a shape
     * tagged with the angle.
     */
    private static void collectLinesRotated180(List<TextChar> chars, Integer angle, List<ShapeInfo> shapes, WordDocument doc, PageState page) {
        List<TextChar> line = new ArrayList<>();
        TextChar prev = null;
        for (TextChar charInfo : chars) {
            charInfo.y = page.height - charInfo.y;
            charInfo.x = page.width - charInfo.x;
        }
        for (TextChar charInfo2 : chars) {
            if (prev == null) {
                line.add(charInfo2);
            } else if (Math.abs(charInfo2.y - prev.y) >= 3 || prev.x - charInfo2.x <= 0 || prev.x - charInfo2.x >= 50) {
                ShapeInfo shape = buildShapeFromLine(buildLineRotated180(line), doc);
                shape.angle = angle;
                shapes.add(shape);
                line = new ArrayList<>();
                line.add(charInfo2);
            } else {
                line.add(charInfo2);
            }
            prev = charInfo2;
        }
        ShapeInfo shape2 = buildShapeFromLine(buildLineRotated180(line), doc);
        shape2.angle = angle;
        shapes.add(shape2);
    }

    /**
     * w spans from the last char's x - width up to the first char's x. Example: first x 500 and
     * last x 460 with width 8 give w 48 and x0 452; old x 500, 480, 460 then become 452, 472, 492,
     * each step being the drop in old x. All chars take the baseline first.y + maxh.
     */
    private static TextLine buildLineRotated180(List<TextChar> chars) {
        int maxh = 0;
        TextChar first = chars.get(0);
        TextChar last = chars.get(chars.size() - 1);
        int w = first.x - (last.x - last.width);
        for (TextChar info : chars) {
            if (info.height > maxh) {
                maxh = info.height;
            }
        }
        int x0 = first.x - w;
        int y0 = first.y;
        int prev = 0;
        for (int h = 0; h < chars.size(); h++) {
            TextChar info2 = chars.get(h);
            if (h == 0) {
                prev = info2.x;
                info2.x = x0;
            } else {
                int tmp = info2.x;
                info2.x = chars.get(h - 1).x + (prev - info2.x);
                prev = tmp;
            }
            info2.y = y0 + maxh;
        }
        TextLine line2 = new TextLine();
        line2.chars = chars;
        line2.updateBounds();
        return line2;
    }

    /**
     * Maps each char to new x = page.width - old y and new y = old x; with page.width 600, (100,
     * 200) becomes (400, 100). A line continues while x changes by under 3 and y rises by 1 to 49;
     * any other step closes it into a shape tagged with the angle.
     */
    private static void collectLinesRotated270(List<TextChar> chars, int angle, List<ShapeInfo> shapes, WordDocument doc, PageState page) {
        List<TextChar> line = new ArrayList<>();
        TextChar prev = null;
        for (TextChar charInfo : chars) {
            charInfo.y = page.width - charInfo.y;
            int tmp = charInfo.y;
            charInfo.y = charInfo.x;
            charInfo.x = tmp;
        }
        for (TextChar charInfo2 : chars) {
            if (prev == null) {
                line.add(charInfo2);
            } else if (Math.abs(charInfo2.x - prev.x) >= 3 || charInfo2.y - prev.y <= 0 || charInfo2.y - prev.y >= 50) {
                ShapeInfo shape = buildShapeFromLine(buildLineRotated270(line), doc);
                shape.angle = angle;
                shapes.add(shape);
                line = new ArrayList<>();
                line.add(charInfo2);
            } else {
                line.add(charInfo2);
            }
            prev = charInfo2;
        }
        ShapeInfo shape2 = buildShapeFromLine(buildLineRotated270(line), doc);
        shape2.angle = angle;
        shapes.add(shape2);
    }

    /**
     * Example: first at (400, 100), last y 140 with width 10, and maxh 12 give w = 150 - 100 = 50,
     * x0 = 400 + 6 - 25 = 381, y0 = 100 + 25 - 6 = 119 and baseline 131. Later chars advance x by
     * the rise in old y, so old y 100, 120 give x 381, 401.
     */
    private static TextLine buildLineRotated270(List<TextChar> chars) {
        int maxh = 0;
        TextChar first = chars.get(0);
        TextChar last = chars.get(chars.size() - 1);
        int w = (last.y + last.width) - first.y;
        for (TextChar info : chars) {
            if (info.height > maxh) {
                maxh = info.height;
            }
        }
        int x0 = first.x + (maxh / 2);
        int y0 = first.y + (w / 2);
        x0 -= w / 2;
        y0 -= maxh / 2;
        int prev = 0;
        for (int h = 0; h < chars.size(); h++) {
            TextChar info2 = chars.get(h);
            if (h == 0) {
                info2.x = x0;
            } else {
                info2.x = chars.get(h - 1).x + (info2.y - prev);
            }
            prev = info2.y;
            info2.y = y0 + maxh;
        }
        TextLine line2 = new TextLine();
        line2.chars = chars;
        line2.updateBounds();
        return line2;
    }

    /**
     * Consumes the bucket. Each pass seeds a line with the last remaining char, pulls in every
     * char whose y - tan * x is within 3 of the seed's, and removes them, so the loop ends once
     * all chars are placed. Example at 45 degrees, tan about 1: a seed at (100, 200) has intercept
     * 100, and (120, 221), with 101, joins it. At angle 0 the test reduces to baselines within 3.
     */
    private static void collectLinesSkewed(List<TextChar> chars, int angle, List<ShapeInfo> shapes, WordDocument doc) {
        double tan = Math.tan((angle * Math.PI) / 180.0d);
        // chars whose y - tan * x agree within 3 lie on the same slanted line
        while (chars.size() > 0) {
            TextChar last = chars.get(chars.size() - 1);
            double intercept = last.y - (tan * last.x);
            List<TextChar> line = new ArrayList<>();
            line.add(last);
            chars.remove(chars.size() - 1);
            for (int h = chars.size() - 1; h >= 0; h--) {
                TextChar info = chars.get(h);
                if (Math.abs(intercept - (info.y - (tan * info.x))) < 3.0d) {
                    line.add(info);
                    chars.remove(h);
                }
            }
            // Chars are pulled in from the end of the list, so they are re-sorted along the line
            // before it is laid out.
            line.sort(TextChar.ALONG_LINE);
            ShapeInfo shape = buildShapeFromLine(buildSkewedLine(line, Integer.valueOf(angle)), doc);
            shape.angle = angle;
            shapes.add(shape);
        }
    }

    /**
     * w is the slanted length: the horizontal span from the first char to the end of the last,
     * divided by cos. Later chars are placed by the horizontal step from the previous char's
     * original x, also divided by cos, and all share the baseline (int) y0 + maxh. Example at
     * angle 0, first at (100, 300), last x 180 with width 10, and maxh 12: w = 90, x0 = 45 + 100 -
     * 45 = 100 and y0 = -6 + 300 - 6 = 288, so the baseline stays 300.
     */
    private static TextLine buildSkewedLine(List<TextChar> chars, Integer angle) {
        int maxh = 0;
        TextChar first = chars.get(0);
        TextChar last = chars.get(chars.size() - 1);
        double cosa = Math.cos((angle.intValue() * Math.PI) / 180.0d);
        double sina = Math.sin((angle.intValue() * Math.PI) / 180.0d);
        int w = (int) ((last.x + ((int) (last.width * cosa)) - first.x) / cosa);
        for (int h = 0; h < chars.size(); h++) {
            TextChar info = chars.get(h);
            if (info.height > maxh) {
                maxh = info.height;
            }
        }
        double x0 = ((w * cosa) + (maxh * sina)) / 2.0d + first.x;
        double y0 = ((w * sina) - (maxh * cosa)) / 2.0d + first.y;
        x0 -= w / 2;
        y0 -= maxh / 2;
        TextLine line = new TextLine();
        int prev = 0;
        for (int h2 = 0; h2 < chars.size(); h2++) {
            TextChar info2 = chars.get(h2);
            if (prev == 0) {
                prev = info2.x;
                info2.x = (int) x0;
            } else {
                int tmp = (int) ((info2.x - prev) / cosa);
                prev = info2.x;
                info2.x = chars.get(h2 - 1).x + tmp;
            }
            info2.y = ((int) y0) + maxh;
        }
        line.chars = chars;
        line.updateBounds();
        return line;
    }

    /**
     * A shape is marked decorative and excluded when an image with a higher order intersects it;
     * nothing happens if either list is null or empty.
     */
    private static void markImagesOverlappingShapes(List<Annotation> images, List<ShapeInfo> shapes) {
        if (shapes != null && shapes.size() > 0) {
            if (images != null && images.size() > 0) {
                for (Annotation image : images) {
                    for (ShapeInfo shape : shapes) {
                        if (image.intersects(shape) && image.order > shape.order) {
                            shape.decorative = true;
                            shape.excluded = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the underline triples recorded by assignUnderLinesToLines. Triples are handled from
     * last to first, so removing chars for a later range does not shift the indices of an earlier
     * one. to is clipped to the char count.
     */
    public static void markUnderlinedRanges(List<TextLine> lines) {
        for (TextLine line : lines) {
            // ranges hold triples: start index, end index, underline color
            List<Integer> ranges = line.underlineRanges;
            if (ranges != null && ranges.size() > 0) {
                List<TextChar> chars = line.chars;
                for (int h = ranges.size() - 3; h >= 0; h -= 3) {
                    int from = ranges.get(h).intValue();
                    int to = ranges.get(h + 1).intValue();
                    if (to > chars.size()) {
                        to = chars.size();
                    }
                    int color = ranges.get(h + 2).intValue();
                    boolean flag = true;
                    boolean changed = false;
                    // Needs at least two chars in the line and a positive end; otherwise the range
                    // is colored char by char.
                    if (chars.size() >= 2 && to > 0) {
                        int k = from;
                        while (true) {
                            if (k < to) {
                                TextChar ch = chars.get(k);
                                if (!ch.virtual && !ch.text.equals(" ")) {
                                    flag = false;
                                    break;
                                }
                                k++;
                            } else {
                                break;
                            }
                        }
                        // a range of blanks only is replaced by one underlined space char
                        if (flag) {
                            // Example: spaces at x 10 and 15, each 5 wide, in range 0 to 2
                            // collapse into one virtual space at x 10 with width 20 - 10 = 10,
                            // taking the first char's y and height.
                            TextChar prev = chars.get(from);
                            TextChar next = chars.get(to - 1);
                            int x = prev.x;
                            int y = prev.y;
                            int w = next.x + next.width;
                            int i = from;
                            int w2 = w - prev.x;
                            int h2 = prev.height;
                            for (int k2 = to - 1; k2 > i - 1; k2--) {
                                chars.remove(k2);
                            }
                            TextChar tab = createSpaceChar(x, y, w2, h2);
                            tab.underlineColor = color;
                            chars.add(from, tab);
                            changed = true;
                        }
                    }
                    // A range holding any real, non-space char keeps its chars and colors each one
                    // from from up to to - 1.
                    if (!changed) {
                        for (int i2 = from; i2 < to; i2++) {
                            chars.get(i2).underlineColor = color;
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks underline shapes and lines together, both sorted top-down in place, like a merge. Each
     * step matches the current shape to the current line, adds a shape lying above the line to
     * shapes, or moves to the next line, so every step advances k or idx. A match records start,
     * end and color triples in line.underlineRanges for markUnderlinedRanges and may insert
     * virtual spaces over underlined gaps. Every line must hold at least one char.
     */
    public static void assignUnderLinesToLines(List<TextLine> lines, List<ShapeInfo> underLineShapes, List<ShapeInfo> shapes) {
        lines.sort(TextLine.BY_TOP);
        underLineShapes.sort(ShapeInfo.BY_Y);
        int k = 0;
        int idx = 0;
        while (k < underLineShapes.size() && idx < lines.size()) {
            ShapeInfo shape = underLineShapes.get(k);
            // Filled shapes underline in their fill color, and outline shapes in their stroke
            // color.
            int color = shape.filled ? shape.fillColor : shape.strokeColor;
            TextLine line = lines.get(idx);
            List<TextChar> chars = line.chars;
            TextChar first = chars.get(0);
            boolean changed = false;
            // A match needs the shape's y within 4 of the first char's baseline and, for a cell
            // line, the shape touching that cell.
            if (Math.abs(first.y - shape.y) < 5 && (line.cell == null || line.cell.intersects(shape))) {
                boolean nextLine = true;
                TextChar preChar = null;
                int start = -1;
                if (line.underlineRanges == null) {
                    line.underlineRanges = new ArrayList<>();
                }
                List<Integer> ranges = line.underlineRanges;
                int len = chars.size();
                int h = 0;
                while (h < len) {
                    TextChar ci = chars.get(h);
                    int shapeX = shape.x;
                    int shapeEx = shape.x + shape.width;
                    int charX = ci.x;
                    int charEx = ci.x + ci.width;
                    // gaps under the underline are filled with synthetic space chars
                    if (h == 0 && charX - shapeX > 10) {
                        // Example: with an underline from 50 to 150 and a first char at x 70, the
                        // gap of 20 exceeds 10, so a virtual space at x 50 with width min(150, 70)
                        // - 50 = 20 is inserted and the range starts at 0.
                        int w = (shapeEx > charX ? charX : shapeEx) - shapeX;
                        chars.add(0, createSpaceChar(shapeX, ci.y, w, ci.height));
                        start = 0;
                        // h and len are bumped so they still point at ci and at the list's new end
                        // after the insertion.
                        h++;
                        len++;
                        changed = true;
                    }
                    // The range starts at the first char at or right of the underline's start;
                    // after a gap of over 10 from the previous char, a virtual space from the
                    // underline's start is inserted to begin it.
                    if (start == -1 && shapeX <= charX) {
                        if (preChar == null) {
                            start = 0;
                        } else if (charX - preChar.x - preChar.width > 10 && charX - shapeX > 10) {
                            int w = (shapeEx < charX ? shapeEx : charX) - shapeX;
                            chars.add(h, createSpaceChar(shapeX, ci.y, w, ci.height));
                            start = h;
                            h++;
                            len++;
                            changed = true;
                        } else {
                            start = h;
                        }
                    }
                    if (h == chars.size() - 1 && shapeEx - charEx > 10) {
                        // the underline runs past the last char: it belongs to the next line at the same height, or a trailing space char is added
                        if (shapeX > charEx && idx < lines.size() - 1
                                && Math.abs(lines.get(idx + 1).chars.get(0).y - shape.y) < 5) {
                            // Leaving k in place and advancing idx makes the next loop pass try
                            // the same shape on the following line; nothing is recorded for this
                            // line.
                            nextLine = false;
                            idx++;
                        } else {
                            // The trailing space starts at the later of the last char's end and
                            // the underline's start and runs to the underline's end; the range end
                            // is the new len, so the space is included.
                            int tmpx = shapeX < charEx ? charEx : shapeX;
                            chars.add(createSpaceChar(tmpx, ci.y, shapeEx - tmpx, ci.height));
                            len++;
                            changed = true;
                            if (start == -1) {
                                start = len - 1;
                            }
                            ranges.add(Integer.valueOf(start));
                            ranges.add(Integer.valueOf(len));
                            ranges.add(Integer.valueOf(color));
                        }
                        break;
                    }
                    if (start != -1) {
                        // Inner gaps over 10 between neighbouring chars are bridged by a virtual
                        // space from the previous char's end to the nearer of this char's x and
                        // the underline's end.
                        if (preChar != null && charX - preChar.x - preChar.width > 10 && charX - shapeX > 10) {
                            int w = (shapeEx < charX ? shapeEx : charX) - preChar.x - preChar.width;
                            chars.add(h, createSpaceChar(preChar.x + preChar.width, ci.y, w, ci.height));
                            h++;
                            len++;
                            changed = true;
                        }
                        // The range closes at the first char whose x is greater than the
                        // underline's end minus 2 (that char left out), or after the last char.
                        if (shapeEx < charX + 2 || h == chars.size() - 1) {
                            // Example: with an underline ending at 150 and a char at x 149, 150 <
                            // 151, so the range ends at h and leaves that char out.
                            ranges.add(Integer.valueOf(start));
                            ranges.add(Integer.valueOf(shapeEx < charX + 2 ? h : h + 1));
                            ranges.add(Integer.valueOf(color));
                            break;
                        }
                    }
                    preChar = ci;
                    h++;
                }
                // A matched shape is consumed while idx stays, so one line can take several
                // underlines in turn.
                if (nextLine) {
                    k++;
                }
                if (changed) {
                    // Inserted virtual spaces can widen the line, so its box is recomputed.
                    line.updateBounds();
                }
            } else if (first.y > shape.y) {
                if (shapes == null) {
                    shapes = new ArrayList<>();
                }
                shapes.add(shape);
                k++;
            } else {
                idx++;
            }
        }
    }

    /**
     * Makes a virtual one-space char covering the given box; virtual chars survive
     * trimLeadingSpaces and count as blank in markUnderlinedRanges.
     */
    public static TextChar createSpaceChar(int x, int y, int w, int h) {
        TextChar tab = new TextChar(" ", -1, x, y, w, h, -1);
        tab.virtual = true;
        return tab;
    }

    /**
     * Gathers the lines of every non-empty cell, with rows in index order and cells right to left;
     * the caller re-sorts them by top.
     */
    private static List<TextLine> collectTableLines(TableInfo table) {
        List<TextLine> tblLines = new ArrayList<>();
        for (int j = 0; j < table.rows.length; j++) {
            TableRow row = table.rows[j];
            for (int h = row.cells.length - 1; h >= 0; h--) {
                TableCell cell = row.cells[h];
                if (cell != null && cell.lines != null && cell.lines.size() > 0) {
                    tblLines.addAll(cell.lines);
                }
            }
        }
        return tblLines;
    }

    /**
     * Splits the position-sorted items into BlockGroups by comparing each item b with the previous
     * item a and with the open group; any rule that fires starts a new group for b. The group's
     * bounds are refreshed after every addition, so the width and x tests see the items placed so
     * far. Items must be Rectangle subclasses. The list starts with one group, which stays empty
     * when items is empty.
     */
    private static List<BlockGroup> groupItemsIntoBlocks(PageState page, List<LayoutItem> items) {
        LayoutItem prev = null;
        List<BlockGroup> groups = new ArrayList<>();
        BlockGroup group = new BlockGroup();
        groups.add(group);
        boolean flowDown = false;
        for (LayoutItem info : items) {
            if (prev != null) {
                Rectangle a = (Rectangle) prev;
                Rectangle b = (Rectangle) info;
                // A table on either side forces a boundary, so every table ends up in a group of
                // its own.
                if ((prev instanceof TableInfo) || (info instanceof TableInfo)) {
                    flowDown = true;
                } else {
                    // Each item starting within 50 of the page bottom opens a new group.
                    if (page.height - b.y < 50) {
                        flowDown = true;
                    } else {
                        if (Math.abs(a.y - b.y) < 3) {
                            flowDown = false;
                        }
                    }
                    // An item more than about twice as wide as the group so far starts a new
                    // group.
                    if (b.width / 2 > group.width) {
                        flowDown = true;
                    }
                    if (a.y > b.y + 3) {
                        flowDown = true;
                    }
                    // After an item taller than 20, a single-char line is split off; the cast
                    // holds because tables were handled above.
                    if (a.height > 20 && ((TextLine) info).chars.size() == 1) {
                        flowDown = true;
                    }
                    if (a.y < b.y - 3) {
                        double maxVgap = b.height > 5 ? b.height * 2.5d : 25.0d;
                        if ((b.y - a.y) > maxVgap) {
                            flowDown = true;
                        } else {
                            // Within that gap, b still splits if it starts right of the group's
                            // middle, or if the group starts right of b and a starts past b's
                            // middle.
                            if (group.x < b.x && group.x + (group.width / 2) < b.x) {
                                flowDown = true;
                            } else if (group.x > b.x && a.x > b.x + (b.width / 2)) {
                                flowDown = true;
                            }
                        }
                    }
                }
                if (flowDown) {
                    group = new BlockGroup();
                    groups.add(group);
                    flowDown = false;
                }
            }
            prev = info;
            if (info instanceof TextLine) {
                group.items.add((TextLine) info);
            } else if (info instanceof TableInfo) {
                group.items.add((TableInfo) info);
            }
            group.updateBounds();
        }
        for (BlockGroup blockGroup : groups) {
            blockGroup.updateBounds();
        }
        return groups;
    }

    /**
     * An image intersecting any page line gets covered set to 1; imageInfos must be non-null.
     */
    private static void markImagesOverlappingLines(List<Annotation> imageInfos, List<TextLine> lines) {
        for (Annotation annotation : imageInfos) {
            Iterator<TextLine> it = lines.iterator();
            while (it.hasNext()) {
                if (annotation.intersects(it.next())) {
                    annotation.covered = 1;
                    break;
                }
            }
        }
    }

    /**
     * An image is covered only when the first cell it touches, found row by row, has a non-null
     * lines list, which buildTableCellLines sets for cells that received chars.
     */
    private static void markImagesInTables(List<Annotation> imageInfos, List<TableInfo> tables) {
        if (tables != null && imageInfos != null && imageInfos.size() > 0) {
            for (Annotation image : imageInfos) {
                // only the first table that the image touches is checked
                for (TableInfo tbl : tables) {
                    if (image.intersects(tbl)) {
                        TableCell cell = null;
                        rows:
                        for (TableRow row : tbl.rows) {
                            for (TableCell grid : row.cells) {
                                if (grid != null && grid.intersects(image)) {
                                    cell = grid;
                                    break rows;
                                }
                            }
                        }
                        if (cell != null && cell.lines != null) {
                            image.covered = 1;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Drops shapes that neither overlap a line nor are locked when they are filled with fillColor
     * -1 and strokeColor Integer.MIN_VALUE, or unfilled with strokeColor -1 and fillColor
     * Integer.MIN_VALUE. The two tests differ on filled, so a shape is removed at most once, and
     * the backward walk keeps the indices valid.
     */
    private static void removeInvalidShapes(List<ShapeInfo> shapes) {
        for (int k = shapes.size() - 1; k >= 0; k--) {
            ShapeInfo rect = shapes.get(k);
            if (!rect.overlapsLine && !rect.locked) {
                if (rect.filled && rect.fillColor == -1 && rect.strokeColor == Integer.MIN_VALUE) {
                    shapes.remove(k);
                }
                if (!rect.filled && rect.strokeColor == -1 && rect.fillColor == Integer.MIN_VALUE) {
                    shapes.remove(k);
                }
            }
        }
    }

    /**
     * Trims leading real spaces from each line and drops lines left with no chars; it walks
     * backward because of the removals.
     */
    private static void removeEmptyLines(List<TextLine> lines) {
        for (int i = lines.size() - 1; i >= 0; i--) {
            TextLine line = lines.get(i);
            trimLeadingSpaces(line);
            if (line.chars.size() == 0) {
                lines.remove(i);
            }
        }
    }

    /**
     * Counts leading chars whose text is exactly one space and that are not virtual, stopping at
     * null text; for example, [space, space, A] loses two chars. Virtual spaces stop the count, so
     * underline placeholders at a line's start are kept. Bounds are only recomputed when something
     * was removed.
     */
    static void trimLeadingSpaces(TextLine line) {
        int spaceCount = 0;
        List<TextChar> chars = line.chars;
        for (int h = 0; h < chars.size(); h++) {
            String text = chars.get(h).text;
            if (text == null || !text.equals(" ") || chars.get(h).virtual) {
                break;
            }
            spaceCount++;
        }
        if (spaceCount != 0) {
            for (int h2 = spaceCount - 1; h2 >= 0; h2--) {
                chars.remove(h2);
            }
            line.updateBounds();
        }
    }

    /**
     * The lines built here are not returned. Running this sorts chars in reading order and moves
     * every char of a line onto the baseline most of them share. Each shape lying inside a line's
     * box, grown by 8 on every side, gets overlapsLine and the next order from doc.shapeOrder.
     */
    private static void buildLinesFromChars(List<TextChar> chars, List<ShapeInfo> shapes, WordDocument doc) {
        chars.sort(TextChar.READING_ORDER);
        int len = chars.size();
        TextChar prec = null;
        List<TextLine> lines = new ArrayList<>();
        TextLine line = new TextLine();
        lines.add(line);
        boolean newLineFlag = true;
        int firstTop = -1;
        int firstBottom = -1;
        boolean isDrop = false;
        for (int k = 0; k < len; k++) {
            TextChar c = chars.get(k);
            if (prec != null) {
                // a much larger first char is treated as a drop cap
                if (line.chars.size() == 1 && prec.font.fontSize > c.font.fontSize * 1.5d) {
                    // Example: a first char of size 30 before size 12 text exceeds 18, so the next
                    // char starts a new line.
                    isDrop = true;
                }
                // firstTop and firstBottom come from prec when the first char after a line break
                // arrives, which is normally the new line's first char, and they stay fixed for
                // that line.
                if (newLineFlag) {
                    firstTop = prec.y - prec.height;
                    firstBottom = prec.y;
                    newLineFlag = false;
                }
                int top = c.y - c.height;
                int bottom = c.y;
                // Same line if the baselines differ by under 3, or if c's box overlaps that first
                // char's vertical span (with 1 of slack) and c starts past prec's middle; for
                // example, prec at x 100 with width 10 needs c.x above 105.
                boolean sameLine = Math.abs(c.y - prec.y) < 3 || (firstTop - 1 <= bottom && top - 1 <= firstBottom && c.x > prec.x + (prec.width / 2));
                if (!sameLine || isDrop) {
                    line = new TextLine();
                    lines.add(line);
                    newLineFlag = true;
                    isDrop = false;
                }
            }
            // Spaces do not become prec, except as the very first char, so the spacing tests skip
            // over them.
            if (!" ".equals(c.text) || prec == null) {
                prec = c;
            }
            line.chars.add(c);
        }
        for (TextLine line2 : lines) {
            line2.normalize();
            line2.updateBounds();
            trimLeadingSpaces(line2);
            // align all chars of the line on its most frequent baseline
            List<TextChar> charList = line2.chars;
            // Counts chars per baseline y; with ties, whichever entry the HashMap yields first
            // wins, since only a strictly larger count replaces it. Example: y 100, 100, 102 sets
            // all three to 100.
            Map<Integer, Integer> hm = new HashMap<>();
            for (TextChar charInfo : charList) {
                if (hm.containsKey(charInfo.y)) {
                    hm.put(charInfo.y, hm.get(charInfo.y).intValue() + 1);
                } else {
                    hm.put(charInfo.y, 1);
                }
            }
            int maxCount = -1;
            int maxPointY = -1;
            for (Map.Entry<Integer, Integer> entry : hm.entrySet()) {
                if (entry.getValue().intValue() > maxCount) {
                    maxCount = entry.getValue().intValue();
                    maxPointY = entry.getKey().intValue();
                }
            }
            for (TextChar charInfo2 : charList) {
                if (charInfo2.y != maxPointY) {
                    charInfo2.y = maxPointY;
                }
            }
        }
        if (shapes != null && shapes.size() > 0) {
            for (ShapeInfo shape : shapes) {
                for (TextLine info : lines) {
                    // Example: a line at (100, 50) sized 200 by 12 contains a shape only if the
                    // shape's x exceeds 92, its right edge is under 308, its y exceeds 42 and its
                    // bottom is under 70.
                    if (info.x - 8 < shape.x && info.x + info.width + 8 > shape.x + shape.width && info.y - 8 < shape.y && info.y + info.height + 8 > shape.y + shape.height) {
                        shape.overlapsLine = true;
                        // The break means each shape is marked once and takes a single order
                        // number; doc.shapeOrder rises by one per marked shape.
                        shape.order = doc.shapeOrder++;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Walks the shapes backward and fills a new list that replaces tableResult.textShapes. A shape
     * with a tag and chars stays in shapes: a new shape built from its chars' lines is added, and
     * its textChars are cleared so the second test skips it. Any other shape with chars gets
     * lines, either split into columns or grouped by baseline, and moves from shapes into
     * textShapes.
     */
    private static void extractTextShapes(TableResult tableResult, List<ShapeInfo> shapes, WordDocument doc) {
        List<ShapeInfo> textShapes = new ArrayList<>();
        for (int h = shapes.size() - 1; h >= 0; h--) {
            ShapeInfo shape = shapes.get(h);
            if (shape.tag != null && shape.textChars != null) {
                List<TextChar> charList = shape.textChars;
                List<TextLine> infoLines = buildCellLines(charList, null);
                Bounds b = new Bounds();
                b.lines = infoLines;
                b.computeBounds();
                ShapeInfo s = PageState.createShape(doc, b);
                textShapes.add(s);
                shape.textChars = null;
            }
            if (shape.textChars != null) {
                if (!splitShapeIntoLines(shape)) {
                    shape.lines = buildCellLines(shape.textChars, null);
                }
                textShapes.add(shape);
                shapes.remove(h);
            }
        }
        tableResult.textShapes = textShapes;
    }

    /**
     * Counts runs of chars stacked at the same x (within 3) with y steps over 5. With 3 runs or
     * fewer, the shape is left alone and false is returned. With more, each column becomes a line
     * of its own and the shape is marked vertical.
     */
    private static boolean splitShapeIntoLines(ShapeInfo shape) {
        List<TextChar> charList = shape.textChars;
        charList.sort(TextChar.READING_ORDER);
        TextChar prev = null;
        int lineCnt = 0;
        boolean wrapping = false;
        for (TextChar charInfo : charList) {
            if (prev != null) {
                // A run opens when a char sits within 3 in x of the previous one and more than 5
                // below it, and closes when x moves by more than 3; each opening counts once.
                if (!wrapping && Math.abs(prev.x - charInfo.x) < 3 && charInfo.y - prev.y > 5) {
                    wrapping = true;
                    lineCnt++;
                }
                if (wrapping && Math.abs(prev.x - charInfo.x) > 3) {
                    wrapping = false;
                }
            }
            prev = charInfo;
        }
        if (lineCnt <= 3) {
            return false;
        }
        shape.vertical = true;
        List<TextLine> lines = new ArrayList<>();
        TextLine line = new TextLine();
        lines.add(line);
        TextChar prev2 = null;
        for (TextChar charInfo2 : charList) {
            // The second pass breaks a line when x moves by over 3 or the next char is less than 5
            // below, so each stacked column becomes one line.
            if (prev2 != null && (Math.abs(prev2.x - charInfo2.x) > 3 || charInfo2.y - prev2.y < 5)) {
                line = new TextLine();
                lines.add(line);
            }
            line.chars.add(charInfo2);
            prev2 = charInfo2;
        }
        for (TextLine tmpi : lines) {
            tmpi.normalize();
            tmpi.mergeChars();
        }
        shape.lines = lines;
        return true;
    }

    /**
     * Wraps one line in a Bounds, computes its box and lets PageState.createShape make a shape for
     * doc from it.
     */
    private static ShapeInfo buildShapeFromLine(TextLine info, WordDocument doc) {
        List<TextLine> tmpInfoLines = new ArrayList<>();
        tmpInfoLines.add(info);
        Bounds b = new Bounds();
        b.lines = tmpInfoLines;
        b.computeBounds();
        return PageState.createShape(doc, b);
    }

    /**
     * Visits shapes from last to first after a position sort, skipping ignored, decorative or
     * locked ones; removing the current shape at index h is harmless because only lower indices
     * remain. A shape under 15 in either dimension becomes decorative. One over 450 in either
     * dimension, or spanning the page width from x 5 or less, is excluded and takes no chars.
     * Otherwise, unless it overlaps a line, it takes the intersecting page chars whose lineHeight
     * is at least its own.
     */
    private static void assignCharsToShapes(PageState page, List<ShapeInfo> shapes) {
        List<TextChar> chars = page.words;
        shapes.sort(ShapeInfo.BY_POSITION);
        int bgColor = -1;
        List<TextChar> guessHasBgColorChars = new ArrayList<>();
        for (int h = shapes.size() - 1; h >= 0; h--) {
            ShapeInfo shape = shapes.get(h);
            if (!shape.ignored && !shape.decorative && !shape.locked) {
                if (shape.height < 15 || shape.width < 15) {
                    shape.decorative = true;
                }
                if (shape.width > 450 || shape.height > 450 || (shape.x <= 5 && shape.x + shape.width >= page.width)) {
                    shape.excluded = true;
                } else if (!shape.overlapsLine) {
                    for (int t = chars.size() - 1; t >= 0; t--) {
                        TextChar charInfo = chars.get(t);
                        if (shape.lineHeight <= charInfo.lineHeight) {
                            if (shape.owner != null) {
                                // Shapes with an owner take every intersecting char. The char box
                                // starts one below its top and is one shorter, so a shape touching
                                // only the top edge misses it.
                                if (shape.intersects(charInfo.x, charInfo.y - charInfo.height + 1, charInfo.width, charInfo.height - 1)) {
                                    if (shape.textChars == null) {
                                        shape.textChars = new ArrayList<>();
                                    }
                                    shape.textChars.add(charInfo);
                                    chars.remove(t);
                                }
                            } else if (shape.intersects(charInfo.x, charInfo.y - charInfo.height + 1, charInfo.width, charInfo.height - 1)) {
                                // a filled shape barely taller than the text is taken as the text's background
                                if (shape.filled && (shape.height - charInfo.position.getFontSize() < 10.0f || shape.height - charInfo.font.fontSize < 10)) {
                                    // Example: a filled shape 20 high behind size 12 text differs
                                    // by 8, which is under 10, so the chars stay on the page and
                                    // are later shaded with this fill color.
                                    bgColor = shape.fillColor;
                                    guessHasBgColorChars.add(charInfo);
                                } else if (!shape.decorative) {
                                    if (shape.textChars == null) {
                                        shape.textChars = new ArrayList<>();
                                    }
                                    shape.textChars.add(charInfo);
                                    chars.remove(t);
                                }
                            }
                        }
                    }
                    // A shape found to be a background is removed from shapes once its chars carry
                    // its fill as shadingColor; the list and color are then reset for the next
                    // shape.
                    if (guessHasBgColorChars.size() > 0) {
                        for (TextChar charInfo2 : guessHasBgColorChars) {
                            charInfo2.shadingColor = bgColor;
                        }
                        shapes.remove(shape);
                        bgColor = -1;
                        guessHasBgColorChars = new ArrayList<>();
                    }
                }
            }
        }
    }

    /**
     * Turns each cell's collected chars into lines tied to that cell, then trims leading spaces
     * and drops lines left empty; cells without chars keep lines null.
     */
    private static void buildTableCellLines(TableInfo table) {
        if (table != null && table.rows != null) {
            int rowCount = table.rows.length;
            for (int i = 0; i < rowCount; i++) {
                TableRow row = table.rows[i];
                int h = row.cells.length;
                for (int j = h - 1; j >= 0; j--) {
                    TableCell cell = row.cells[j];
                    if (cell != null && cell.chars != null) {
                        cell.lines = buildCellLines(cell.chars, cell);
                        removeEmptyLines(cell.lines);
                    }
                }
            }
        }
    }

    /**
     * Builds the page's reading-order lines much like buildLinesFromChars. It also merges chars
     * that fall inside the current line's box, splits text box lines off into
     * tableResult.textShapes, marks freestyle fonts and counts drop cap lines. Empty lines are
     * removed, so every returned line has at least one char.
     */
    private static List<TextLine> buildTextLines(List<TextChar> chars, WordDocument doc, TableResult tableResult) {
        chars.sort(TextChar.READING_ORDER);
        TextChar prec = null;
        List<TextLine> lines = new ArrayList<>();
        TextLine line = new TextLine();
        lines.add(line);
        boolean newLineFlag = true;
        int firstTop = -1;
        int firstBottom = -1;
        boolean overlapped = false;
        boolean isDrop = false;
        for (TextChar c : chars) {
            if (prec != null) {
                if (line.chars.size() == 1 && prec.font.fontSize > c.font.fontSize * 1.5d) {
                    isDrop = true;
                }
                if (newLineFlag) {
                    firstTop = prec.y - prec.height;
                    firstBottom = prec.y;
                    newLineFlag = false;
                }
                int top = c.y - c.height;
                int bottom = c.y;
                boolean sameLine = Math.abs(c.y - prec.y) < 3 || (firstTop - 1 <= bottom && top - 1 <= firstBottom && c.x > prec.x + (prec.width / 2));
                if (!sameLine) {
                    line.updateBounds();
                    // Fallback test against the current line's box; for example, a line at y 100
                    // with height 20 takes c if c's top is in 100 to 117 or its bottom in 102 to
                    // 120.
                    if ((top >= line.y && top < line.y + line.height - 2) || (bottom >= line.y + 2 && bottom <= line.y + line.height)) {
                        sameLine = true;
                    }
                }
                // A drop cap, or a move into or out of a text box, forces a break even on the same
                // line. The line left behind is then flagged a drop cap.
                if (!sameLine || isDrop || prec.inTextBox ^ c.inTextBox) {
                    if (sameLine) {
                        overlapped = true;
                        line.dropCap = true;
                    }
                    // a finished text box line becomes a text shape of its own
                    if (prec.inTextBox) {
                        ShapeInfo s = buildShapeFromLine(line, doc);
                        if (tableResult.textShapes == null) {
                            tableResult.textShapes = new ArrayList<>();
                        }
                        tableResult.textShapes.add(s);
                        // The finished line is taken out of lines, so its text reaches the layout
                        // as a text shape rather than as a page line.
                        lines.remove(line);
                    }
                    line = new TextLine();
                    lines.add(line);
                    newLineFlag = true;
                    isDrop = false;
                }
            }
            // A line becomes freestyle once any of its chars uses a font that
            // PageState.isFreestyle accepts.
            if (!line.freestyle && PageState.isFreestyle(c.font.name)) {
                line.freestyle = true;
            }
            if (!" ".equals(c.text) || prec == null) {
                prec = c;
            }
            line.chars.add(c);
        }
        // Walks backward because empty lines are removed; trimming can empty a line made only of
        // real spaces.
        for (int h = lines.size() - 1; h >= 0; h--) {
            TextLine tmpLine = lines.get(h);
            tmpLine.normalize();
            trimLeadingSpaces(tmpLine);
            if (tmpLine.chars.size() == 0) {
                lines.remove(h);
            }
            tmpLine.updateBounds();
        }
        if (overlapped) {
            // count the consecutive lines that start within a drop cap's height
            for (int i = 0; i < lines.size(); i++) {
                TextLine line2 = lines.get(i);
                if (line2.dropCap) {
                    // The count starts with the drop cap line itself. Example: a drop cap at y 100
                    // with height 40, followed by lines starting at 100, 112, 124, 136 and 148,
                    // gives 4.
                    for (int n = i; n < lines.size() && lines.get(n).y <= line2.y + line2.height; n++) {
                        line2.dropCapLines++;
                    }
                }
            }
        }
        return lines;
    }

    /**
     * Sorts chars with TextChar.BY_TOP and starts a new line whenever c.y exceeds the previous
     * char's y by more than 4; for example, y 100, 102, 110 make two lines. Every line carries
     * cell, which is null for shape text, and an empty input still yields one empty line.
     */
    private static List<TextLine> buildCellLines(List<TextChar> chars, TableCell cell) {
        chars.sort(TextChar.BY_TOP);
        List<TextLine> lines = new ArrayList<>();
        TextLine line = new TextLine();
        line.cell = cell;
        lines.add(line);
        TextChar prec = null;
        for (TextChar c : chars) {
            if (prec != null && c.y - prec.y > 4) {
                line = new TextLine();
                line.cell = cell;
                lines.add(line);
            }
            line.chars.add(c);
            prec = c;
        }
        for (TextLine tlh : lines) {
            tlh.normalize();
            tlh.updateBounds();
        }
        return lines;
    }
}
