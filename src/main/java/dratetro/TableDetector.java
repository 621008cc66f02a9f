/*
 * Finds tables on one page by analysing its rectangle and shape outlines, then returns the tables
 * together with the shapes they did not absorb. detectTables drops a page-sized background and
 * colourless empty shapes. findTables then filters the candidates, splits boxes into four
 * one-pixel edges, groups the shapes by y into rows and calls buildTables. buildTables cuts the
 * rows into tables wherever a vertical gap or a column gap appears, and refineTable turns each
 * range into a grid with columns, rows, cells, spans and vertical merges. The row maps and their
 * ShapeInfo objects are shared and changed in place (x, y, rawX, rawY), and hasSplitShapes must be
 * set by findTables before any later step reads it on the same thread.
 */
package dratetro;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TableDetector {
	
	/**
	 * Set to true in findTables whenever a box of the page is split into four edge lines. Once
	 * true, two-row tables are discarded and addEdgeLines is skipped. findTables clears it for
	 * each page, and each thread has its own.
	 */
	private static final ThreadLocal<Boolean> hasSplitShapes=ThreadLocal.withInitial(() -> false);
	
	/**
	 * Returns an empty TableResult when the page has no shapes at all; otherwise result.tables is
	 * null when findTables finds nothing, and result.shapes holds only the shapes that no table
	 * absorbed.
	 */
	public static LayoutModel.TableResult detectTables(WordDocument doc, PageState page) {
		//1.收集非白色矩形
		List<LayoutModel.ShapeInfo> shapes = new ArrayList<>();
		// The new list holds references to the page's own ShapeInfo objects, so the coordinate
		// changes made by the later merge and snap steps show up on those objects.
		shapes.addAll(page.shapes);
		shapes.addAll(page.rectangles);
		
		if(shapes.size()<=0) {
			return new LayoutModel.TableResult(); //找不到表格，直接返回
		}
		
		// After sorting, the background check below looks at whichever shape ROW_ORDER places
		// first.
		Collections.sort(shapes, LayoutModel.ShapeInfo.ROW_ORDER);
		
		//2.若第一个矩形是白色的一般是背景，并容易影响判断，需要去除。
		LayoutModel.ShapeInfo first=shapes.get(0);
		// The empty branch keeps the shape; it is removed only when its fill colour is -1 and both
		// its width and height are within 200 of the page's, e.g. a 550x780 shape on a 600x800
		// page.
		if(first.fillColor!=-1||Math.abs(first.height-page.height)>=200||Math.abs(first.width-page.width)>=200) {}
		else
			shapes.remove(0);
		
		//3. 若背景色为nil,且没有文本，直接去掉
		for(int i=shapes.size()-1;i>=0;i--)
		{
			LayoutModel.ShapeInfo shape=shapes.get(i);
			// Filled shapes are judged by fill colour, others by stroke colour; the loop runs
			// backwards so remove(i) never shifts an index still to be visited.
			int color=shape.filled ? shape.fillColor : shape.strokeColor;
			if(color==-1&&!shape.synthetic&&!shape.hasText) {
				shapes.remove(i);
			}
		}
		
		//4.查找表格
		List<LayoutModel.TableInfo> tables=findTables(page,shapes);

		// findTables returns null when it found no table, and then every shape stays in the
		// result.
		if(tables!=null) {
			// Each shape is matched only against the first table it intersects, because the inner
			// loop breaks after that table whether or not the shape is removed.
			for(int i=shapes.size()-1;i>=0;i--) {
				LayoutModel.ShapeInfo rect=shapes.get(i);
				for(LayoutModel.TableInfo t:tables) {
					if(!t.intersects(rect))continue;
					// Integer.MIN_VALUE means no border colour yet; the first thin shape (under 5
					// px on one side) that intersects the table supplies it, and failing that a
					// larger unfilled box supplies its stroke colour.
					if(t.borderColor==Integer.MIN_VALUE &&!rect.synthetic && (rect.owner==null||rect.kind==10||rect.kind==4) && (rect.width<5||rect.height<5) )
						t.borderColor=rect.filled ? rect.fillColor : rect.strokeColor;
					//removed edge of table, we will draw it later
					if(t.borderColor==Integer.MIN_VALUE&&!rect.synthetic&&rect.owner==null&&rect.width>5&&rect.height>5&&!rect.filled)
						t.borderColor=rect.strokeColor;
					
					// clipX ends as the smallest clipX of all the shapes that intersect the table.
					if(t.clipX>rect.clipX)
						t.clipX=rect.clipX;					
					// Non-synthetic shapes with no owner, or whose owner has kind 10 or 4, count
					// as part of the table and leave the shape list; all others stay.
					if(!rect.synthetic&&( rect.owner==null||(rect.owner!=null&&(rect.kind==10||rect.kind==4)) ) ) {
						shapes.remove(i);
					}				break;
				}	
			}
			
			
			for(LayoutModel.TableInfo t:tables) {
				// A table that still has no border colour gets -1 when its top-left cell has a
				// fill colour other than -1.
				if(t.borderColor==Integer.MIN_VALUE&&(t.rows[0].cells[0]!=null&&t.rows[0].cells[0].fillColor!=-1))
					t.borderColor=-1;
			}
		}
		//转化下y坐标
		for(LayoutModel.ShapeInfo info:shapes) {
			// rawY holds the y a shape had before mergeCloseRows moved it, and -1 is treated as
			// unset, so every remaining shape gets its own position back.
			if(info.rawY!=-1)
				info.y=info.rawY;
		}
		LayoutModel.TableResult result=new LayoutModel.TableResult();
		result.tables=tables;
		result.shapes=shapes;
		return result;
	}
	private static List<LayoutModel.TableInfo> findTables(PageState page,List<LayoutModel.ShapeInfo> shapes) {
		// Cleared at the start of each page so that a split box on an earlier page cannot change
		// how this page's tables are judged.
		hasSplitShapes.set(false);
		int effectiveShapesCount=0;
		List<LayoutModel.ShapeInfo> candidates=new ArrayList<>();
		for(LayoutModel.ShapeInfo info:shapes) {
			if(info.synthetic) //skip the line
				continue;
			// Shapes with an owner are kept only when its kind is 10 or 4.
			if(info.owner!=null&&(info.kind!=10&&info.kind!=4))//skip hyperlink
				continue;
			
			//check the minimum table size
			if(info.width>=5||info.height>=5) {				
				//check the width or height should less than page/2
				if(info.width<=page.width/2||info.height<=page.height/2) {
					//the shape is white, and the shape is very large(at least 200)
					//so we think the shape is an empty table, we just ignore it					
					if((!info.filled||info.fillColor!=-1||info.width<=200||info.height<=200)&&(info.filled||info.strokeColor!=-1||info.width<=200||info.height<=200)) {
						// Reaching here needs one side of at least 5 and one side within half the
						// page, and excludes large boxes (both sides over 200) whose relevant
						// colour is -1, e.g. an unfilled 300x250 box with stroke -1.
						candidates.add(info);
						// Only real shapes are counted, not the four edges added below; with fewer
						// than 4 of them findTables returns null.
						effectiveShapesCount++;					
					
					
						// A box is split when both sides exceed 5 and it is either under half the
						// page on both axes or unfilled; the box itself stays a candidate next to
						// its four edges.
						if((info.width>5&&info.height>5 && info.width<page.width/2 && info.height<page.height/2) || (info.width>5&&info.height>5&&!info.filled)) {
							hasSplitShapes.set(true);
						LayoutModel.ShapeInfo shapeTop = new LayoutModel.ShapeInfo(info.x, info.y, info.width, 1, true);
						LayoutModel.ShapeInfo shapeLeft = new LayoutModel.ShapeInfo(info.x, info.y, 1, info.height, true);
						// The bottom and right edges sit one pixel inside the box, e.g. y=20 with
						// height 40 puts the bottom edge at y=59.
						LayoutModel.ShapeInfo shapeBottom = new LayoutModel.ShapeInfo(info.x, info.y + info.height - 1, info.width, 1, true);
						LayoutModel.ShapeInfo shapeRight = new LayoutModel.ShapeInfo(info.x + info.width - 1, info.y, 1, info.height, true);
						
						candidates.add(shapeTop);
						candidates.add(shapeRight);
						candidates.add(shapeBottom);
						candidates.add(shapeLeft);
						}
						}
				}
		}
	}
		//check the effective shape count
		if(effectiveShapesCount<4)
			return null;
		
		
		
		// Sorting before grouping means each row list keeps ROW_ORDER order.
		Collections.sort(candidates, LayoutModel.ShapeInfo.ROW_ORDER);
		
		// 6.  sort shapes by y,x coordinates
		//check the row count;
		Map<Integer, List<LayoutModel.ShapeInfo>> rows = groupByRow(candidates);
		
		// Each key is one distinct y value, and its list holds every candidate that starts at
		// exactly that y.
		Integer[] rowsy = rows.keySet().toArray(new Integer[rows.size()]);
		if(rowsy.length<=0) {
			return null;
		}
		Arrays.sort(rowsy);
		
		
		//7. combine the two rows, whose differrence is less 5 pixels
	
		if(mergeCloseRows(rowsy, rows))
		{
			// mergeCloseRows removes merged keys from the map, so the sorted key array has to be
			// rebuilt.
			rowsy = rows.keySet().toArray(new Integer[rows.size()]);
			Arrays.sort(rowsy);
		}
		
		//add table
		List<LayoutModel.TableInfo> tables=buildTables(rowsy,rows);
		
		return tables;
	}
	
	/**
	 * Rows are read in y order, and a new table starts when a row's y is at least 5 below the
	 * lowest bottom seen since the current table began; e.g. with that bottom at 100, a row at 106
	 * starts a table and a row at 103 does not.
	 */
	private static List<LayoutModel.TableInfo> buildTables(Integer[] rowsy, Map<Integer, List<LayoutModel.ShapeInfo>> rows) {
		List<LayoutModel.TableInfo> tables = new ArrayList<>();
		LayoutModel.TableInfo table = new LayoutModel.TableInfo();
		table.startRow = 0;
		table.y = rowsy[0];
		tables.add(table);
		
		
		Integer prerowbottom = null;
		for(int i=0;i<rowsy.length;i++) {
			Integer y=rowsy[i];
			List<LayoutModel.ShapeInfo> rects=rows.get(y);
			int bottom=0;
			// For a fill line every shape overwrites bottom, so the last one in the list decides
			// it; otherwise bottom is the largest bottom among shapes taller than 5.
			boolean isFillLine = PageState.allRectsThin(rects);
			
			for(LayoutModel.ShapeInfo rect:rects) {
				//skip the line
				if(isFillLine||rect.height>5&&bottom<rect.y+rect.height) {
					bottom=rect.y+ rect.height;
				}
			}
			//add new table
			if(prerowbottom != null && y - prerowbottom >= 5) {
				table.endRow = i;
				table = new LayoutModel.TableInfo();
				table.startRow = i;
				tables.add(table);
				prerowbottom = null;
			} else if(isFillLine && i < rowsy.length-1) {
				
				// A fill line that no earlier row reaches down to closes the current table as its
				// last row (endRow i+1), and the next table starts after it.
				if(!hasCellAbove(i, rowsy, rows)) {
					table.endRow = i+1;
					table = new LayoutModel.TableInfo();
					table.startRow = i+1;
					tables.add(table);
					prerowbottom = null;
				}
			}
			// After a split prerowbottom is null, so this row's bottom becomes the new reference;
			// otherwise it only grows.
			if(prerowbottom == null || prerowbottom < bottom) {
				prerowbottom = bottom;
			}
		}
		table.endRow = rowsy.length;
		
		// tables2 collects the subtables from column splits, and splitByColumns removes the
		// replaced table from tables by index, which is why this loop runs backwards.
		List<LayoutModel.TableInfo> tables2 = new ArrayList<>();
		for(int i=tables.size()-1;i>=0;i--) {
			LayoutModel.TableInfo t=tables.get(i);

			List<LayoutModel.TableInfo> tbls = null;
			//split the table by column
			if((tbls=splitByColumns(tables,t,rowsy,rows,i))!=null&&tbls.size()>0) {
				tables2.addAll(tbls);
				continue;
			}
		}
		
		// Subtables were already refined inside collectSubTables; only the tables left unsplit are
		// refined here.
		for(int i=tables.size()-1;i>=0;i--) {
			LayoutModel.TableInfo t=tables.get(i);
			refineTable(t,rowsy,rows);
			if(t.discarded) {
				tables.remove(i);
			}
		}
		
		if(tables2.size()>0) 
		tables.addAll(tables2);
		if(tables.size()==0)
			return null;
		
		// Every table reaching this point has its rows array set, because refineTable either
		// discards a table or builds its rows.
		fillFirstCells(tables);
		return tables;
	}
	
	/**
	 * Each row without a column-0 cell gets one at the table's x, spanning the empty slots right
	 * after it; a colSpan of -1 is taken as unset, so [null,null,null,X] gives colSpan 3 (-1 to 1,
	 * then 2, then 3).
	 */
	private static void fillFirstCells(List<LayoutModel.TableInfo> tables) {
		for(LayoutModel.TableInfo t:tables) {
			for(int i=0;i<t.rows.length;i++) {
				LayoutModel.TableRow row=t.rows[i];
				LayoutModel.TableCell[] grids=row.cells;
				//a row without a first cell gets one, spanning the empty cells after it
				if(grids[0]==null) {
					grids[0]=new LayoutModel.TableCell(t.x,row.y,row.height);
					for(int j=1;j<grids.length&&grids[j]==null;j++) {
						if(grids[0].colSpan==-1) {
							grids[0].colSpan=1;
						}
						grids[0].colSpan++;
					}
				}
			}
		}
	}
	
	private static List<LayoutModel.TableInfo> splitByColumns(List<LayoutModel.TableInfo> tables,LayoutModel.TableInfo t, Integer[] rowsy,
			Map<Integer, List<LayoutModel.ShapeInfo>> rows, int index) {
		//if the row is few, skip it		
		if(t.endRow-t.startRow<2)
			return null;
		
		// With split boxes present, two-row tables are left whole here, and refineTable discards
		// them later anyway.
		if(hasSplitShapes.get()&&t.endRow-t.startRow==2)
			return null;
		List<LayoutModel.ShapeInfo> shapes=new ArrayList<>();
		
		for(int i=t.startRow;i<t.endRow;i++) {
			int rowy=rowsy[i];
			shapes.addAll(rows.get(rowy));	
		}
		// groupByColumn keeps input order, so each column list follows COLUMN_ORDER.
		Collections.sort(shapes, LayoutModel.ShapeInfo.COLUMN_ORDER);

		Map<Integer, List<LayoutModel.ShapeInfo>> columns=groupByColumn(shapes);
		Integer[] columnsx = columns.keySet().toArray(new Integer[columns.size()]);
		Arrays.sort(columnsx);

		if(mergeCloseColumns(columnsx,columns)) {
			columnsx = columns.keySet().toArray(new Integer[columns.size()]);
			Arrays.sort(columnsx);
		}
		// maxX is the furthest right edge of all columns seen so far, and a column that starts
		// more than 8 px past it marks a gap; e.g. maxX 200 and a column at 210 (210-8=202)
		// splits.
		int maxX=-1;
		List<LayoutModel.TableInfo> tbls=new ArrayList<>();
		boolean needSplit=false;
		int preX=-1;
		for(int i=0;i<columnsx.length;i++) {
			int colx=columnsx[i];
			if(maxX!=-1&&colx-8>maxX) {
				needSplit=true;
				// Only shapes whose x is at most this boundary move into the subtable, and
				// emitSubTable takes them out of rows, so each later subtable sees only what is
				// left.
				preX=maxX;
				emitSubTable(t,rowsy,rows,preX,tbls,false);	
				
			}
			List<LayoutModel.ShapeInfo> list=columns.get(colx);
			for(LayoutModel.ShapeInfo info:list) {
				if((info.x+info.width)>maxX) {
					maxX=info.x+info.width;
				}
			}
		}
		// After the last gap, every remaining shape forms the final subtable; removing index is
		// safe because buildTables walks its list backwards.
		if(needSplit) {
			emitSubTable(t,rowsy,rows,preX,tbls,true);
			//remove the original table and shape
			tables.remove(index);
		}
		return tbls;
	}
	/**
	 * Moves shapes out of the shared row lists into a new map under the same y keys, then cuts
	 * that map into subtables.
	 */
	private static void emitSubTable(LayoutModel.TableInfo t,Integer[] rowsy, Map<Integer, List<LayoutModel.ShapeInfo>> rows,int preX,List<LayoutModel.TableInfo> tbls,boolean isLast) {
		Map<Integer, List<LayoutModel.ShapeInfo>> newRows=new HashMap<>();
		for(int k=t.startRow;k<t.endRow;k++) {
			int y=rowsy[k];
			List<LayoutModel.ShapeInfo> tmps = rows.get(y);
			// A row holding just a shape under 5 wide and a shape under 140 wide is left out of
			// every subtable, and its shapes stay in rows.
			if(tmps.size()==2) {
				LayoutModel.ShapeInfo shp1 = tmps.get(0);
				LayoutModel.ShapeInfo shp2 = tmps.get(1);
				if(shp1.width<5&&shp2.width<140)
					continue;
			}		
			// Runs backwards so remove(j) is safe, which also puts the shapes into the new row in
			// reverse order.
			for(int j=tmps.size()-1;j>=0;j--) {
			if(isLast||tmps.get(j).x<=preX) {
				List<LayoutModel.ShapeInfo> infos = null;
				if((infos=newRows.get(y))==null) {
					newRows.put(y, infos = new ArrayList<>());						
				}
				infos.add(tmps.get(j));
				tmps.remove(j);
			}
			}
		}

		// sort the row keys again
		rowsy = newRows.keySet().toArray(new Integer[newRows.size()]);
		// The parameter is reassigned only locally; the caller's array is untouched, and the new
		// keys index into newRows.
		Arrays.sort(rowsy);
		//continue to split by rows
		LayoutModel.TableInfo tb=new LayoutModel.TableInfo();
		tb.startRow=0;
		tb.endRow=rowsy.length;
		// A subtable of a single row is dropped without being refined.
		if(tb.endRow>1) {
			collectSubTables(tb,rowsy,newRows,tbls);						
		}

	}
	/**
	 * Consecutive rows that have shapes form a run that sets tbl's startRow and endRow and is
	 * refined; a row that is missing or empty ends the run, e.g. rows with, with, without, with
	 * give the ranges [0,2) and then [3,4).
	 */
	private static void collectSubTables(LayoutModel.TableInfo t,Integer[] rowsy,Map<Integer, List<LayoutModel.ShapeInfo>> newRows,List<LayoutModel.TableInfo> tbls ) {
		int start=-1;
		int end=-1;			
		LayoutModel.TableInfo tbl=new LayoutModel.TableInfo();	
		for(int k=t.startRow;k<t.endRow;k++) {
			int y=rowsy[k];
			List<LayoutModel.ShapeInfo> tmps;
			if((tmps=newRows.get(y))!=null&&tmps.size()>0) {
				if(start==-1) {
					start=k;
				}				
			}
			else if(start!=-1) {	//end
				end=k;
				tbl.startRow=start;
				tbl.endRow=end;

				//refine subtable
				refineTable(tbl,rowsy,newRows);
				if(!tbl.discarded)
					tbls.add(tbl);					
				start=-1;				
			}
		}
		// if the end row is not found
		if(start!=-1&&end==-1) {
			tbl.startRow=start;
			tbl.endRow=t.endRow;
			//refine subtable
			refineTable(tbl,rowsy,newRows);
			if(!tbl.discarded)
				tbls.add(tbl);			
		}	
	}
	
	/**
	 *  merge the two columns whose distance is less 5 pixels
	 */
	private static boolean mergeCloseColumns(Integer[] columnsx, Map<Integer, List<LayoutModel.ShapeInfo>> columns ) {
		boolean merged=false;
		Integer prex=null;
		for(int i=columnsx.length-1;i>=0;i--) {
			Integer x=columnsx[i];
			if(prex!=null&&prex!=x&&(prex-x)<5) {
				List<LayoutModel.ShapeInfo> rects = columns.get(x);
				List<LayoutModel.ShapeInfo> prerects = columns.get(prex);
				for(LayoutModel.ShapeInfo rect:prerects) {
					rect.rawX=rect.x;
					rect.x=x;
				}
				rects.addAll(prerects);		
				Collections.sort(rects, LayoutModel.ShapeInfo.COLUMN_ORDER);	
				columns.remove(prex);
				merged = true;
			}
			prex=x;
		}
		return merged;
	}

	/**
	 * Keys are exact x values, and each list keeps the order of the input.
	 */
	private static Map<Integer, List<LayoutModel.ShapeInfo>> groupByColumn(List<LayoutModel.ShapeInfo> shapes) {
		Map<Integer, List<LayoutModel.ShapeInfo>> columns = new HashMap<>();
		for (int i = 0; i < shapes.size(); i++) {
			LayoutModel.ShapeInfo shape = shapes.get(i);
			List<LayoutModel.ShapeInfo> cells = columns.get(shape.x);
			if (cells == null) {
				cells = new ArrayList<>();
				columns.put(shape.x, cells);
			}
			cells.add(shape);
		}
		return columns;
	}
	
	/**
	 * curbottom comes from the row's first shape, using its pre-merge y when rawY is set. Returns
	 * true as soon as any shape in an earlier row reaches down to curbottom-5 or below it.
	 */
	private static boolean hasCellAbove(int index, Integer[] rowsy, Map<Integer, List<LayoutModel.ShapeInfo>> rows) {
		int y = rowsy[index];
		int curbottom = (rows.get(y).get(0).rawY == -1 ? rows.get(y).get(0).y : rows.get(y).get(0).rawY)
				+ rows.get(y).get(0).height;

		for (int checkRow = 0; checkRow < index; checkRow++) {
			List<LayoutModel.ShapeInfo> rectCells = rows.get(rowsy[checkRow]);
			for (LayoutModel.ShapeInfo rect : rectCells) {
				int edge = rect.rawY == -1 ? rect.y : rect.rawY;
				// The test is bottom > curbottom-5, so with curbottom 100 a bottom of 96 counts
				// and a bottom of 95 does not.
				if (edge + rect.height - curbottom > -5)
					return true;
			}
		}
		return false;
	}

	/**
	 * refine the table : add column, add row. determine the table size precisely
	 */
	private static void refineTable(LayoutModel.TableInfo t, Integer[] rowsy, Map<Integer, List<LayoutModel.ShapeInfo>> shapes) {
		// Fewer than two rows cannot form a grid.
		if (t.endRow - t.startRow < 2) {
			t.discarded = true;
			return;
		}
		
		
		if(hasSplitShapes.get()&&t.endRow-t.startRow==2) {
			t.discarded = true;
			return;
		}

		// A two-row table needs at least 4 shapes across both rows to be kept.
		if (t.endRow - t.startRow == 2) {
			int cellCount = shapes.get(rowsy[t.startRow]).size();
			cellCount += shapes.get(rowsy[t.startRow + 1]).size();
			if (cellCount < 4) {
				t.discarded = true;
				return;
			}
		}

		List<LayoutModel.ShapeInfo> rectCells;
		// Each iteration overwrites preWidth, so it ends as the span of the last row only, e.g.
		// from x 50 to 450 gives 400.
		int preWidth = 0;

		for (int rowIndex = t.startRow; rowIndex < t.endRow; rowIndex++) {
			rectCells = shapes.get(rowsy[rowIndex]);
			int left = Integer.MAX_VALUE;
			int right = Integer.MIN_VALUE;
			for (int index = 0; index < rectCells.size(); index++) {
				LayoutModel.ShapeInfo rect = rectCells.get(index);
				if (rect.ignored)
					continue;
				if (rect.x < left) {
					left = rect.x;
				}
				if (rect.x + rect.width > right) {
					right = rect.x + rect.width;
				}
			}
			preWidth = right - left;
		}

		//remove the row which is partial
		for (int rowIndex = t.startRow; rowIndex < t.endRow; rowIndex++) {
			rectCells = shapes.get(rowsy[rowIndex]);
			// calculated shape width
			int calculatedWidth = 0;
			for (int index = 0; index < rectCells.size(); index++) {
				{
					// Only shapes whose relevant colour is not -1 add to the row's coloured width.
					LayoutModel.ShapeInfo rect = rectCells.get(index);
					if (rect.ignored)
						continue;

					// it may be vertical line, but it is very long and close to other horizontal
					// lines.
					if (!(rect.filled && rect.fillColor == -1) && !(!rect.filled && rect.strokeColor == -1))
						calculatedWidth += rect.width;
				}
			}
			// 如果实际总宽度小于两端的距离，需要检测它和之前各行之间是否存在线，若不存在才去掉。
			if(calculatedWidth<preWidth-20&&rowIndex!=t.startRow) {
				boolean bExists=false;
				for(int k=rectCells.size()-1;k>=0;k--) {
					LayoutModel.ShapeInfo rect=rectCells.get(k);
					if(rect.filled&&rect.fillColor==-1||(!rect.filled&&rect.strokeColor==-1))
						continue;
					if(rect.ignored) continue;
				
					// Bottoms use the pre-merge y so that rows joined by mergeCloseRows are
					// compared at their real positions.
					int bottom = (rect.rawY==-1 ? rect.y :rect.rawY) + rect.height;			
					// Every earlier entry of rowsy down to 0 is checked, including rows before
					// this table, looking for a shape that ends within 5 px above or below this
					// one and lies horizontally inside it, within a 2 px margin.
					for (int index = rowIndex-1; index >= 0; index--) { 
						for (LayoutModel.ShapeInfo other : shapes.get(rowsy[index])) {
							int otherBottom=(other.rawY==-1 ? other.y : other.rawY) + other.height;
							if(otherBottom-bottom>-5&&other.x>rect.x-2&&other.x+other.width<rect.x+rect.width+2) {
								// regards it as normal row 
								bExists=true;
								break;
							}
							} 					
						}					
				}
				// Thin horizontal shapes of the dropped row go to extraLines, and the row is cut
				// out of the shared rowsy by shifting later entries down inside the table's range;
				// rowIndex-- makes the shifted-in row get checked as well.
				if(!bExists) {
					//remove it, because its width is not enough.
					//add the shape it into extra line
					for(int index=0;index<rectCells.size();index++) {
						LayoutModel.ShapeInfo rect=rectCells.get(index);
						if(rect.ignored||rect.synthetic)continue;
						if(rect.width>5&&rect.height<5) {
							if(t.extraLines==null) {
								t.extraLines = new ArrayList<>();
							}
							t.extraLines.add(rect);
						}
					}
					//remove from rows
					for(int m=rowIndex;m<t.endRow-1;m++) {
						rowsy[m]=rowsy[m+1];
					}
					t.endRow--;
					rowIndex--;
				}
			}
		}

		// Column x values are aligned before anything below collects them.
		snapToColumns(t,rowsy,shapes);

		// addEdgeLines gets a copy holding just this table's row keys, but the lines it adds go
		// into the shared lists.
		if (!hasSplitShapes.get())
			addEdgeLines(Arrays.copyOfRange(rowsy, t.startRow, t.endRow), shapes);

		// Column candidates are the x values of shapes at least 5 tall whose relevant colour is
		// not -1.
		Set<Integer> xlist = new HashSet<>();
		Integer[] yArray = new Integer[t.endRow - t.startRow];

		for (int rowIndex = t.startRow, ny = 0; rowIndex < t.endRow; rowIndex++, ny++) {
			Integer y = rowsy[rowIndex];
			yArray[ny] = y;
			List<LayoutModel.ShapeInfo> rect_cells = shapes.get(y);
			Collections.sort(rect_cells, LayoutModel.ShapeInfo.COLUMN_ORDER);
			if (rect_cells != null) {
				for (LayoutModel.ShapeInfo rect : rect_cells) {
					int color = rect.filled ? rect.fillColor : rect.strokeColor;
					if (color == -1 || rect.height < 5)
						continue;
					xlist.add(rect.x);
				}
			}
		}
		// A grid needs at least two distinct x values, i.e. one column.
		if (xlist.size() < 2) {
			t.discarded = true;
			return;
		}

		Integer[] xArray = xlist.toArray(new Integer[xlist.size()]);
		Arrays.sort(xArray);

		List<LayoutModel.ShapeInfo> firstLines = shapes.get(yArray[0]);
		Collections.sort(firstLines, LayoutModel.ShapeInfo.COLUMN_ORDER);

		// The leftmost column must lie within 3 px of the first row's leftmost shape.
		if (Math.abs(xArray[0] - firstLines.get(0).x) > 3) {
			t.discarded = true;
			return;
		}
		// 统计最大的X坐标，有些表格定义不完善，列的边界线未绘制或被修改过。我们需要判断出来。
		int[] vlines = new int[xArray.length];
		// rightX is the furthest right edge in the table, and vlines flags each column x that has
		// a vertical line (taller than 5, narrower than 5).
		float rightX = -1;
		for (int i = 0; i < yArray.length; i++) {
			Integer y = yArray[i];
			List<LayoutModel.ShapeInfo> rects = shapes.get(y);
			if (rects == null)
				continue;
			for (int j = 0; j < rects.size(); j++) {
				LayoutModel.ShapeInfo rect = rects.get(j);
				if ((rect.x + rect.width) > rightX) {
					rightX = rect.x + rect.width;
				}

				// check column line
				if (rect.height > 5 && rect.width < 5) {
					int colIndex = indexOfColumn(xArray, rect.x);
					if (vlines[colIndex] == 0) {
						vlines[colIndex] = 1;
					}
				}
			}
		}

		//convert the columns, it is a vlines, then will be 0, it is not vlines, then will be 1
		int vlineCount = 0;
		// After this loop the flags are inverted, 0 for a column with a line and 1 for one
		// without, and vlineCount holds the number of lines.
		for (int i = xArray.length - 1; i >= 0; i--) {
			if (vlines[i] != 0) {
				vlineCount++;
				vlines[i] = 0;
			} else
				vlines[i] = 1;
		}

		// Falls back to column counting when fewer than two vertical lines exist, the first column
		// has none, or shapes reach more than 5 px past the last x, e.g. last x 400 with rightX
		// 410.
		if (vlineCount < 2 || vlines[0] == 1 || (rightX - xArray[xArray.length - 1]) > 5) //few column or the first or the last is very large
		{
			detectByColumnCount(t, rowsy, shapes);
			return;
		}

		t.x = xArray[0];
		t.y = yArray[0];
		t.height = yArray[yArray.length - 1] - yArray[0] + 1;

		// Column widths are the gaps between consecutive x values, e.g. 50, 150, 300 gives 100 and
		// 150 and a table width of 251.
		int[] widths = t.columnWidths = new int[xArray.length - 1];
		for (int i = 1; i < xArray.length; i++) {
			widths[i - 1] = xArray[i] - xArray[i - 1];
		}

		int w = 0;
		for (int i = 0; i < widths.length; i++) {
			w += widths[i];
		}
		t.width = w + 1;
		// Sets t.height and t.rowHeights; lastCount 1 adds one row for the final key, which
		// otherwise acts only as the bottom border.
		int lastCount = computeRowHeights(t, yArray, shapes);
		int[] heights = t.rowHeights;

		LayoutModel.TableRow[] rows = t.rows = new LayoutModel.TableRow[yArray.length - 1 + lastCount];

		for (int ny = 0; ny < yArray.length - 1 + lastCount; ny++) {
			Integer y = yArray[ny];
			LayoutModel.TableRow row = new LayoutModel.TableRow(y, heights[ny]);
			LayoutModel.TableCell[] cells = row.cells = new LayoutModel.TableCell[widths.length];
			t.rows[ny] = row;

			List<LayoutModel.ShapeInfo> rects = shapes.get(y);
			for (int j = 0; j < rects.size(); j++) {
				LayoutModel.ShapeInfo rect = rects.get(j);
				// Cells come only from vertical lines; a line at the last x is the right border
				// and its index equals cells.length, so it is skipped.
				if (rect.height > 5 && rect.width < 5) {
					// vertical line
					int colIndex = indexOfColumn(xArray, rect.x);

					if (colIndex >= cells.length)
						continue;

					LayoutModel.TableCell grid = new LayoutModel.TableCell(rect.x, y, rect.height);
					cells[colIndex] = grid;
				}
			}
			//assign the background color
			for (int j = 0; j < rects.size(); j++) {
				LayoutModel.ShapeInfo rect = rects.get(j);
				// A box passes its fill colour to the cell whose x and y match its own exactly.
				if (rect.height > 5 && rect.width > 5) {
					for (LayoutModel.TableCell g1 : cells) {
						if (g1 != null && g1.x == rect.x && g1.y == rect.y) {
							g1.fillColor = rect.fillColor;
							break;
						}
					}
				}
			}

			/**
			 * For the vertically merged cell,
			 * 1. Find the predecessor TableCell
			 * 2. Find its background color
			 * 	  Skip the empty rect, because its background color is from father.
			 */
			for (int colIndex = cells.length - 1; colIndex >= 0; colIndex--) {
				// An empty slot below a cell that reaches more than 5 px past this row's y becomes
				// a cell of this row, coloured from a box here that shares the upper cell's x.
				if (cells[colIndex] == null) {
					for (int rowIndex = ny - 1; rowIndex >= 0; rowIndex--) {
						LayoutModel.TableCell pre = rows[rowIndex].cells[colIndex];
						if (pre != null && (pre.y + pre.height > (y.intValue()+5))) {
							cells[colIndex] = new LayoutModel.TableCell(xArray[colIndex], row.y, row.height);
							for(int m=rects.size()-1;m>=0;m--) {
								LayoutModel.ShapeInfo rect = rects.get(m);
								if( rect.x==pre.x&&rect.height>5&&rect.width>5) {
									cells[colIndex].fillColor = rect.fillColor;
									break;
								}
							}
							break;
						}
					}
				}
			}

			//if the row is empty, such as <tr><td></td></tr>
			if (isEmptyRow(row)) {
				// A row with no cells gets one cell at the table's x, coloured by the first shape
				// taller than 5 whose fill is not -1.
				LayoutModel.TableCell grid = new LayoutModel.TableCell(t.x);
				for (int j = 0; j < rects.size(); j++) {
					LayoutModel.ShapeInfo rect = rects.get(j);
					if (rect.height > 5 && rect.fillColor != -1) {
						grid.fillColor = rect.fillColor;
						break;
					}
				}
				row.cells[0] = grid;
			}

			// Spans must be set before the merge check, because markVerticalMerge compares
			// colSpan.
			applyColumnSpans(cells, widths);

			// The first row has no row above it to merge with.
			if(ny>0)
				markVerticalMerge(rows[ny-1].cells,cells, rects);
		}
		applyVerticalMerge(rows, heights);

		//refine the fill colors
		assignFillColors(t, shapes);
		
	}

	/**
	 * Works on the first and last entries of rowsy, which refineTable gives as the table's own
	 * rows. A left line is added unless a narrow shape already sits at the leftmost x. A right
	 * line is added at the far end of the first row's horizontal lines unless a narrow shape ends
	 * there.
	 */
	private static void addEdgeLines(Integer[] rowsy, Map<Integer, List<LayoutModel.ShapeInfo>> shapes) {

		List<LayoutModel.ShapeInfo> firstLists = shapes.get(rowsy[0]);
		List<LayoutModel.ShapeInfo> lastLists = shapes.get(rowsy[rowsy.length - 1]);

		if (firstLists.size() == 0 || lastLists.size() == 0)
			return;

		//add the left line
		int lx = firstLists.get(0).x;
		int y = firstLists.get(0).y;
		// The left line runs from the first row's y to the last row's y, e.g. 100 to 300 gives
		// height 200.
		int edgeHeight = lastLists.get(0).y - firstLists.get(0).y;
		boolean hv = false;
		for (LayoutModel.ShapeInfo sp : firstLists) {
			if (sp.x == lx && sp.width < 5) {
				hv = true;
				break;
			}
		}
		if (!hv) {
			LayoutModel.ShapeInfo shapeLeft = new LayoutModel.ShapeInfo(lx, y, 1, edgeHeight, true);
			firstLists.add(shapeLeft);
		}

		//  add the right line
		int rx = -1;
		// find the right end of the horizontal lines;
		for (LayoutModel.ShapeInfo sp : firstLists) {
			// rx becomes the furthest right end of the first row's horizontal lines.
			if (sp.height < 5 && sp.width > 5) //only handle the horizontal line
			{
				if (rx < (sp.x + sp.width))
					rx = sp.x + sp.width;
			}
		}
		hv = false;
		for (LayoutModel.ShapeInfo sp : firstLists) {
			if (sp.x + sp.width == rx && sp.width < 5) {
				hv = true;
				break;
			}
		}
		if (!hv) {
			LayoutModel.ShapeInfo shapeRight = new LayoutModel.ShapeInfo(rx, y, 1, edgeHeight, true);
			firstLists.add(shapeRight);
		}
		// The list is re-sorted so the new lines fall into column order.
		Collections.sort(firstLists, LayoutModel.ShapeInfo.COLUMN_ORDER);

	}

	/**
	 * Filled boxes over 5 px on both sides are gathered from every row in the map, and each cell
	 * takes the colour of the first one that contains it, in HashMap iteration order.
	 */
	private static void assignFillColors(LayoutModel.TableInfo t, Map<Integer, List<LayoutModel.ShapeInfo>> shapes) {
		LayoutModel.TableRow[] rows = t.rows;

		List<LayoutModel.ShapeInfo> shps = new ArrayList<>();
		for (Integer key : shapes.keySet()) {
			for (LayoutModel.ShapeInfo sp : shapes.get(key)) {
				if (sp.filled&&sp.width>5&&sp.height>5)
					shps.add(sp);
			}
		}

		for (LayoutModel.TableRow row : rows) {
			LayoutModel.TableCell[] cells = row.cells;
			cell:
			for (LayoutModel.TableCell cell : cells) {
				if (cell != null) {
					for (LayoutModel.ShapeInfo sp : shps) {
						if (sp.contains(cell)) {
							cell.fillColor = sp.fillColor;
							continue cell;
						}
					}
				}
			}
		}

	}

	/**
	 * Every cell but a continue cell, which has 0, takes its row's height. A restart cell then
	 * absorbs the row heights of the continue cells right below it in the same column, up to the
	 * first cell that is not one. Example: 20 plus 30 plus 25 gives 75.
	 */
	private static void applyVerticalMerge(LayoutModel.TableRow[] rows, int[] heights) {
		//remove the continue cell height, add the height to it's restart cell
		for (int i = 0; i < rows.length; i++) {
			LayoutModel.TableCell[] cells = rows[i].cells;
			for (int j = 0; j < cells.length; j++) {
				LayoutModel.TableCell grid = cells[j];
				if (grid != null) {
					// A continue cell's height is zeroed first, so only the restart cell above it
					// carries the merged height.
					grid.height = "continue".equals(grid.vMerge) ? 0 : heights[i];
				}
				if (grid != null && "restart".equals(grid.vMerge)) {
					for (int k = i + 1; k < rows.length; k++) {
						LayoutModel.TableCell nextGird = rows[k].cells[j];
						if (nextGird != null && "continue".equals(nextGird.vMerge)) {
							grid.height += heights[k];
						} else {
							break;
						}
					}
				}
			}
		}
	}

	//vmerge  restart  continue
	private static void markVerticalMerge(LayoutModel.TableCell[] preCells,LayoutModel.TableCell[] cells,List<LayoutModel.ShapeInfo> rects) {
		//mark the vmerge
		boolean vMerge;
		for(int i=0;i<cells.length;i++) {
			LayoutModel.TableCell grid=cells[i];
			LayoutModel.TableCell preGrid=preCells[i];

			if(grid!=null&&preGrid!=null&&grid.colSpan==preGrid.colSpan) {
				vMerge=true;
				for(int k=0;k<rects.size();k++) { //skip the bounding box, bounding box is largest, and will detect all shape intersected with 
					LayoutModel.ShapeInfo info=rects.get(k);
					if(info.height<5&&info.width>5) {
						Rectangle r=new Rectangle(grid.x+2,grid.y,grid.width-4,grid.height);//做一些缩小，否则由于1px的差别导致无法合并
						if(r.intersects(info)) {
							vMerge=false;
							break;
						}
					}
				}
				
				if(vMerge) {
					//place the vMerge property					
					grid.vMerge="continue";
					if(preGrid.vMerge==null) preGrid.vMerge="restart";
				}
			}
		}
	}


	/**
	 * Each cell widens over the empty slots that follow it; with widths 100, 50, 70 and cells
	 * [A,null,B], A gets span 2 and width 150 and B gets width 70, while a span of 1 leaves
	 * colSpan untouched.
	 */
	private static void applyColumnSpans(LayoutModel.TableCell[] cells, int[] widths) {
		for (int j = 0; j < cells.length; j++) {
			LayoutModel.TableCell cell = cells[j];
			if (cell != null) {
				int span = 1;
				int cellWidth = widths[j];
				for (int k = j + 1; k < cells.length && cells[k] == null; k++) {
					cellWidth += widths[k];
					span++;
				}
				if (span > 1) {
					cell.colSpan = span;
				}
				cell.width = cellWidth;
			}
		}
	}

	private static boolean isEmptyRow(LayoutModel.TableRow row) {
		for (LayoutModel.TableCell cell : row.cells) {
			if (cell != null)
				return false;
		}
		return true;
	}

	/**
	 * The grid is built from boxes instead of vertical lines; the table is discarded when a
	 * thin-shape x occurs only once, boxes in a row are more than 5 px apart, or rows disagree on
	 * their box count.
	 */
	private static void detectByColumnCount(LayoutModel.TableInfo t, Integer[] rowsy, Map<Integer, List<LayoutModel.ShapeInfo>> shapes) {
		// 1.统计每个横坐标上横线出现的次数.
		// 少于2次则放弃该表格
		Map<Integer, Integer> guessMap = new HashMap<>();
		for (int i = t.startRow; i < t.endRow; i++) {
			List<LayoutModel.ShapeInfo> rects = shapes.get(rowsy[i]);
			if (rects == null) {
				continue;
			}
			for (LayoutModel.ShapeInfo rect : rects) {
				if (rect.height < 5) {
					Integer count = guessMap.get(rect.x);
					if (count == null) {
						count = 0;
					}
					guessMap.put(rect.x, count.intValue() + 1);
				}
			}
		}

		for (Integer integer : guessMap.values()) {
			if (integer < 2) {
				t.discarded = true;
				return;
			}
		}

		//在统计每行非空列的个数，为空的话，则是该行为合并的最后一个列单元格
		int count2 = 0;
		LayoutModel.ShapeInfo preInfo;

		for (int i = t.startRow; i < t.endRow; i++) {
			List<LayoutModel.ShapeInfo> rects = shapes.get(rowsy[i]);
			if (rects == null)
				continue;
			int count = 0;
			preInfo = null;
			for (LayoutModel.ShapeInfo rect : rects) {
				if (rect.height >= 5 && rect.width >= 5) { //skip the vertical line
					if (preInfo == null) {
						preInfo = rect;
						count++;
						continue;
					} else if (preInfo.x != rect.x) {
						count++;
						// Neighbouring boxes must touch within 5 px, e.g. one at x 0 with width
						// 100 followed by x 103 passes, and one at 110 discards the table.
						if (Math.abs((preInfo.x + preInfo.width) - rect.x) > 5) { //if the cell is skippted, discarded the table
							t.discarded = true;
							return;
						}
					}
					preInfo = rect;
				}
			}
			// Rows with no boxes are skipped, and count2 keeps the first non-zero count to compare
			// the other rows against.
			if (count2 == 0 || count == 0) {

			} else if (count2 != count) {
				t.discarded = true;
				return;
			}
			if (count != 0)
				count2 = count;
		}
		//if the column is less 2, discared the table.
		if (count2 < 2) {
			t.discarded = true;
			return;
		}

		t.discarded = false;
		List<LayoutModel.ShapeInfo> infos = null;
		// infos ends as the first row with more than one shape, or as the last row checked when no
		// row has more.
		for (int i = t.startRow; i < t.endRow; i++) {
			if ((infos = shapes.get(rowsy[i])) == null)
				continue;
			if (infos.size() > 1) {
				break;
			}
		}

		//计算列宽，列数为count2
		int[] widths = t.columnWidths = new int[count2];
		//使用第一条分割线横向量计算列宽
		int tmp = 0;
		preInfo = null;
		// Widths are taken from that row's wide shapes, one entry each time x changes, in list
		// order.
		for (int i = 0; i < infos.size(); i++) {
			LayoutModel.ShapeInfo info;
			if ((info = infos.get(i)).width < 5) //过滤可能包括的竖线
				continue;
			if (preInfo == null) {
				widths[tmp++] = info.width;
			} else if (preInfo.x != info.x) {
				widths[tmp++] = infos.get(i).width;
			}
			preInfo = info;
		}

		//计算每个横坐标
		Set<Integer> xlist = new HashSet<>();
		// Unlike the line-based path, every shape's x counts here, thin lines included, and the
		// smallest becomes the table's x.
		Integer[] yArray = new Integer[t.endRow - t.startRow];
		for (int i = t.startRow, j = 0; i < t.endRow; i++, j++) {
			Integer y = rowsy[i];
			yArray[j] = y;
			List<LayoutModel.ShapeInfo> rects;
			if ((rects = shapes.get(y)) != null) {
				for (LayoutModel.ShapeInfo rect : rects) {
					xlist.add(rect.x);
				}
			}
		}

		Integer[] xArray = xlist.toArray(new Integer[xlist.size()]);
		Arrays.sort(xArray);

		t.x = xArray[0];
		t.y = yArray[0];
		int w = 0;
		for (int i = 0; i < widths.length; i++) {
			w += widths[i];
		}
		t.width = w + 1;

		//calculat the row count;
		int lastCount = computeRowHeights(t, yArray, shapes);
		int[] heights = t.rowHeights;

		t.rows = new LayoutModel.TableRow[yArray.length - 1 + lastCount];

		for (int ny = 0; ny < yArray.length - 1 + lastCount; ny++) {
			Integer y = yArray[ny];
			LayoutModel.TableRow row = new LayoutModel.TableRow(y, heights[ny]);
			LayoutModel.TableCell[] cells = row.cells = new LayoutModel.TableCell[widths.length];
			t.rows[ny] = row;

			List<LayoutModel.ShapeInfo> rects = shapes.get(y);

			int size = 0;
			LayoutModel.ShapeInfo prevRect = null;
			// A shape right after a tall shape at the same x is skipped; each remaining tall, wide
			// shape becomes the cell at its column index, and indexes past the last slot are
			// dropped.
			for (int j = 0; j < rects.size(); j++) {
				LayoutModel.ShapeInfo rect = rects.get(j);
				// skip a rect at the same x as a preceding tall one
				if (prevRect != null && prevRect.x == rect.x && prevRect.height > 5)
					continue;
				if (rect.width < 5)
					continue;
				int colIndex;
				if ((colIndex = indexOfColumn(xArray, rect.x)) < cells.length && rect.height > 5) {
					LayoutModel.TableCell grid = new LayoutModel.TableCell(rect.x, y, heights[ny]);
					grid.fillColor = rect.fillColor;
					cells[colIndex] = grid;
					size++;
				}
				prevRect = rect;
			}

			// If no cell came out of the row and it holds exactly as many shapes as columns, each
			// shape becomes a cell by its position.
			if (size == 0 && cells.length == rects.size()) {
				for (int j = 0; j < cells.length; j++) {
					LayoutModel.ShapeInfo rect = rects.get(j);
					LayoutModel.TableCell grid = new LayoutModel.TableCell(rect.x, y, heights[ny]);
					cells[j] = grid;
				}
			}
		}

	}

	/**
	 * Compute the height grid for every row
	 */
	private static int computeRowHeights(LayoutModel.TableInfo t, Integer[] yArray, Map<Integer, List<LayoutModel.ShapeInfo>> shapes) {
		int lastCount = 0;
		int infoHeight = 0;
		//check the last row's cell;
		for (LayoutModel.ShapeInfo info : shapes.get(yArray[yArray.length - 1])) {
			// The last key gets a row of its own when it holds a shape taller than 5, e.g. keys
			// 100, 130, 170 with a tall shape of 25 give heights 30, 40, 25 and t.height 96.
			if (info.height > 5) {
				lastCount = 1;
				infoHeight = info.height;
				break;
			}
		}

		//calculate the row count;
		int[] heights = new int[yArray.length - 1 + lastCount];
		for (int i = 1; i < yArray.length; i++) {
			heights[i - 1] = yArray[i] - yArray[i - 1];
		}
		if (lastCount == 1) {
			heights[yArray.length - 1] = infoHeight;
		}
		int totalHeight = 0;
		for (int i = 0; i < heights.length; i++) {
			totalHeight += heights[i];
		}

		t.height = totalHeight + 1;
		t.rowHeights = heights;
		return lastCount;
	}

	/**
	 * Matches x exactly and returns -1 when it is not a column; the keys are distinct, so the
	 * search direction does not change the result.
	 */
	private static int indexOfColumn(Integer[] xArray, int x) {
		for (int i = xArray.length - 1; i >= 0; i--) {
			if (xArray[i] == x) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The first pass pulls each shape to within-row anchors, where an anchor moves only for a
	 * shape 5 or more px away; the later passes apply the same rule across the whole table.
	 */
	private static void snapToColumns(LayoutModel.TableInfo t, Integer[] rowsy,Map<Integer, List<LayoutModel.ShapeInfo>> rows) {
		//merge the shifted x coordinates within each row
		for(int i=t.startRow;i<t.endRow;i++) {
			Integer y=rowsy[i];
			List<LayoutModel.ShapeInfo> infos;
			Integer currentx=null;
			if((infos=rows.get(y))!=null) {
				for(LayoutModel.ShapeInfo rect:infos) {
					if(currentx!=null&&Math.abs(currentx-rect.x)<5){
						rect.x=currentx;
					}else {
						currentx=rect.x;
					}
				}
			}
		}

		Set<Integer> cellx=new HashSet<>();
		for(int i=t.startRow;i<t.endRow;i++) {
			Integer y=rowsy[i];
			List<LayoutModel.ShapeInfo> infos;
			if((infos=rows.get(y))!=null) {
				for(LayoutModel.ShapeInfo rect:infos) {
					cellx.add(rect.x);
				}
			}
		}

		Integer[] xArray=cellx.toArray(new Integer[cellx.size()]);
		Arrays.sort(xArray);

		List<Integer> xlist=new ArrayList<>();
		Integer currentx=null;
		for(Integer x:xArray) {
			// Anchors are chosen in sorted order more than 5 apart, e.g. 100, 104, 106, 112 give
			// 100, 106 and 112.
			if(currentx==null||Math.abs(x-currentx)>5) {
				xlist.add(x);
				currentx=x;
			}
		}
		xArray=xlist.toArray(new Integer[xlist.size()]);

		for(int i=t.startRow;i<t.endRow;i++) {
			Integer y=rowsy[i];
			List<LayoutModel.ShapeInfo> infos;
			if((infos=rows.get(y))!=null) {
				for(LayoutModel.ShapeInfo rect:infos) {
					for(Integer x:xArray) {
						// Each shape snaps to the first anchor less than 5 away, changing the
						// shared ShapeInfo objects in place.
						if(Math.abs(x-rect.x)<5) {
							rect.x=x;
							break;
						}
					}
				}
			}
		}
	}

	//将数组按y坐标分成组
	private static Map<Integer, List<LayoutModel.ShapeInfo>> groupByRow(List<LayoutModel.ShapeInfo> shapes) {
		// Keys are exact y values, and each list keeps the order of the input.
		Map<Integer, List<LayoutModel.ShapeInfo>> rows = new HashMap<>();
		for (int i = 0; i < shapes.size(); i++) {
			LayoutModel.ShapeInfo shape = shapes.get(i);

			List<LayoutModel.ShapeInfo> cells = rows.get(shape.y);
			if (cells == null) {
				cells = new ArrayList<>();
				rows.put(shape.y, cells);
			}
			cells.add(shape);
		}
		return rows;
	}

	/**
	 * merge the two rows, whose differrence is less 5 pixels
	 */
	private static boolean mergeCloseRows(Integer[] rowsy, Map<Integer, List<LayoutModel.ShapeInfo>> rows) {
		boolean merged = false;
		Integer prey = null;
		boolean skipped = false;
		for (int i1 = rowsy.length - 1; i1 >= 0; i1--) {
			Integer y = rowsy[i1];
			// Keys are walked from largest to smallest, and a lower row less than 5 away joins the
			// higher one; after a merge the reference stays on the kept row, so 100, 103, 106
			// merge 103 into 106 and leave 100 apart (106-100=6).
			if (prey != null && prey != y && (prey - y) < 5) {
				List<LayoutModel.ShapeInfo> rects = rows.get(y);
				List<LayoutModel.ShapeInfo> prerects = rows.get(prey);
				for (LayoutModel.ShapeInfo rect : rects) {
					// rawY keeps the original y so that hasCellAbove, refineTable and detectTables
					// can still use the real position.
					rect.rawY = rect.y;
					rect.y = prey;
				}
				prerects.addAll(rects);
				Collections.sort(prerects, LayoutModel.ShapeInfo.COLUMN_ORDER);
				rows.remove(y);
				merged = true;
				skipped = true;
			}

			if (!skipped) {
				prey = y;
			}
			skipped = false;
		}
		return merged;
	}
}
