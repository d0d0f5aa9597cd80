/*
 * Builds an Excel (HSSF) report from an XML template plus in-memory data lists and saves it to a
 * file. The two entry points find the template under the web app root, read the report's download
 * name and display name, then parse the template's style section into a map of fonts and cell
 * styles keyed by id. Header cells are then written from the title section and data columns from
 * the body section. ParseStyle must run before CreateTitle and the body writers, because they look
 * up styles by id in the map it returns. The caller's data list holds title values at index 0 and
 * a list of body columns at index 1.
 */
package com.solvetec.mbank.util;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Holds only static methods, so there is no shared state between calls; everything flows through
 * parameters and the returned style map.
 */
public class create {
	/**
	 * @param filePath 
	 * @param reportT 目录
	 * @param list 数据
	 * @param reportType 报表类型
	 * @param userName 操作员
	 * @param ailas 机构代码+机构名称
	 * @param jgmc
	 * @param request
	 * @throws Exception
	 */
	public static void createReport(String filePath,String reportT,ArrayList list,int reportType,String userName,String ailas,String jgmc,HttpServletRequest request) throws Exception
	{
		// The template always lives at reportTemplet/reportTemplet.xml under the web application's
		// real root directory, whatever report is asked for.
		String filepath=request.getRealPath("/")+File.separator+"reportTemplet"+File.separator+"reportTemplet.xml";
		Element downNameElement=null;
		// A dotted key becomes an absolute XPath: for reportT "abc" this gives
		// "report.abc.reportDownName" and then "/report/abc/reportDownName". A dot inside reportT
		// would also become a path step.
		String downNameXpath="report."+reportT+".reportDownName";
		downNameXpath="/"+downNameXpath.replace('.', '/');
		downNameElement=readRoot(downNameXpath,filepath);
		String reportDownName=downNameElement.getTextTrim();
		// The download name is stored as the request attribute "fileName" for whoever streams the
		// file. URLEncoder turns non-ASCII characters into UTF-8 percent escapes and spaces into
		// '+'.
		request.setAttribute("fileName", URLEncoder.encode(ailas+Constants.getReportFileName(reportDownName,reportType, userName), "UTF-8"));		//在此获取下载报表的名字
		Element reportNameElement=null;
		String reportNameXpath="report."+reportT+".reportName";
		reportNameXpath="/"+reportNameXpath.replace('.', '/');
		reportNameElement=readRoot(reportNameXpath,filepath);
		// The display title is appended to the caller's title list (list.get(0)), which changes
		// that list. If it held n values, the title section can reach the new entry as {$n}.
		String reportName=reportNameElement.getTextTrim();
		((ArrayList)list.get(0)).add(jgmc+Constants.getRepFileName(reportName,reportType));
		HSSFWorkbook wb = new HSSFWorkbook();
		// The output file at filePath is created or truncated here, before any template section is
		// parsed.
		FileOutputStream fileOut = new FileOutputStream(filePath);
		HSSFSheet sheet = wb.createSheet("sheet1");
	//解析配置文件
		Element StyleElement=null;
		String styleXpath="report."+reportT+".style";
		styleXpath="/"+styleXpath.replace('.', '/');
		StyleElement=readRoot(styleXpath,filepath);
		// Fonts and cell styles are built first, so title and body cells can look them up by id.
		HashMap hp= ParseStyle(StyleElement,wb,sheet);
		Element titleElement=null;
		String titleXpath="report."+reportT+".title";
		titleXpath="/"+titleXpath.replace('.', '/');
		titleElement=readRoot(titleXpath,filepath);
		// Title cells take their {$n} values from list.get(0), which now ends with the report
		// title added above.
		CreateTitle(titleElement,wb,sheet,hp,(ArrayList)list.get(0));
		Element bodyElement=null;
		String bodyXpath="report."+reportT+".body";
		bodyXpath="/"+bodyXpath.replace('.', '/');
		bodyElement=readRoot(bodyXpath,filepath);
		// Body cells read their columns from list.get(1), which must be a list of lists with one
		// list per column.
		CreateBody(bodyElement,wb,sheet,hp,(ArrayList)list.get(1));
		// Writing the workbook and closing the stream are the only steps that put bytes into the
		// file.
		wb.write(fileOut);
		fileOut.close();		
		
	}

	/**
	 * 报表生成方法（数据体不含合计行）
	 * @param filePath 
	 * @param reportT 目录
	 * @param list 数据
	 * @param userName 操作员
	 * @param ailas 机构代码
	 * @param jgmc
	 * @param request
	 * @throws Exception
	 */
	public static void createReportByFkl(String filePath,String reportT,ArrayList list,String userName,String ailas,String jgmc,HttpServletRequest request) throws Exception
	{
		// Same flow as createReport, with three differences: the download name is built directly
		// as ailas + template name + userName + ".xls", the title gets jgmc plus the bare report
		// name, and the body is written without total rows.
		String filepath=request.getRealPath("/")+File.separator+"reportTemplet"+File.separator+"reportTemplet.xml";
		Element downNameElement=null;
		String downNameXpath="report."+reportT+".reportDownName";
		downNameXpath="/"+downNameXpath.replace('.', '/');
		downNameElement=readRoot(downNameXpath,filepath);
		String reportDownName=downNameElement.getTextTrim();
		// Unlike createReport, no report type goes into the name, and the ".xls" extension is
		// added here.
		request.setAttribute("fileName", URLEncoder.encode(ailas+reportDownName+userName+".xls", "UTF-8"));		//在此获取下载报表的名字
		Element reportNameElement=null;
		String reportNameXpath="report."+reportT+".reportName";
		reportNameXpath="/"+reportNameXpath.replace('.', '/');
		reportNameElement=readRoot(reportNameXpath,filepath);
		String reportName=reportNameElement.getTextTrim();
		((ArrayList)list.get(0)).add(jgmc+reportName);
		HSSFWorkbook wb = new HSSFWorkbook();
		FileOutputStream fileOut = new FileOutputStream(filePath);
		HSSFSheet sheet = wb.createSheet("sheet1");
	//解析配置文件
		Element StyleElement=null;
		String styleXpath="report."+reportT+".style";
		styleXpath="/"+styleXpath.replace('.', '/');
		StyleElement=readRoot(styleXpath,filepath);
		HashMap hp= ParseStyle(StyleElement,wb,sheet);
		Element titleElement=null;
		String titleXpath="report."+reportT+".title";
		titleXpath="/"+titleXpath.replace('.', '/');
		titleElement=readRoot(titleXpath,filepath);
		CreateTitle(titleElement,wb,sheet,hp,(ArrayList)list.get(0));
		Element bodyElement=null;
		String bodyXpath="report."+reportT+".body";
		bodyXpath="/"+bodyXpath.replace('.', '/');
		bodyElement=readRoot(bodyXpath,filepath);
		CreateBodyByFkl(bodyElement,wb,sheet,hp,(ArrayList)list.get(1));
		wb.write(fileOut);
		fileOut.close();		
		
	}

	
	/**
	 * 报表-数据体生成方法（不含合计行）
	 */
	@SuppressWarnings("unchecked")
	public static void CreateBodyByFkl(Element bodyRoot,HSSFWorkbook wb,HSSFSheet sheet,HashMap hp,ArrayList bodyData)
	{
		// Each child of the body element describes one column. Its name is either one reference
		// "{$n}" to bodyData column n, or several such references joined with '+' to sum those
		// columns row by row.
		List bodyList=bodyRoot.elements();
		if(bodyList!=null && bodyList.size()>0)
		{Iterator it =bodyList.iterator();
		while(it.hasNext())
		{
			Element elem=(Element)it.next();
			// Every attribute read here must be present on the element. dom4j's attribute()
			// returns null when an attribute is missing, and getText() would then fail; an empty
			// value is the way to leave one out.
			String name=elem.attribute("name").getText();
			short rowNum=Short.parseShort(elem.attribute("startRow").getText());     //起始行
			short colNum=Short.parseShort(elem.attribute("col").getText());        //起始列
			
			String style=elem.attribute("style").getText();
			String rowspace=elem.attribute("rowspace").getText();
			String colspace=elem.attribute("colspace").getText();
			String DataType = elem.attribute("dataType").getText();
			// The '+' is escaped because split takes a regex. "{$1}+{$2}" splits into ["{$1}",
			// "{$2}"].
			String[] nameArray = name.split("\\+");
				if(nameArray.length>0 && nameArray.length== 1) //配置信息不包含相加内容
				{
					// The name must be at least two characters long, or substring throws. A single
					// name not wrapped as {$...} writes no cells at all for this element.
					if("{$".equals(name.substring(0, 2))&&"}".equals(name.substring(name.length()-1,name.length())))
					{					
						// Strips the "{$" prefix and the "}" suffix, so "{$3}" gives index 3.
						int index=Integer.parseInt(name.substring(2, name.length()-1));	
						ArrayList list =(ArrayList)bodyData.get(index);
						for(int i=0;i<list.size();i++)
						{
							// Row i of the column goes to sheet row startRow + i, so a column of 4
							// values at startRow 5 fills rows 5 to 8.
							HSSFRow row=sheet.createRow(rowNum+i);
							HSSFCell col=row.createCell(colNum);
							// dataType "int" or "double" (any case) makes the cell numeric, and
							// the value must then parse as that type. Any other dataType writes
							// the value as text.
							if("int".equalsIgnoreCase(DataType))
							{
								col.setCellValue(Integer.parseInt(list.get(i).toString()));
							}else if("double".equalsIgnoreCase(DataType))
							{
								col.setCellValue(Double.parseDouble(list.get(i).toString()));
							}else
							{
								col.setCellValue(new HSSFRichTextString(list.get(i).toString()));
							}
		
							// Without rowspace or colspace the region collapses to the cell
							// itself. With startRow 5, i 2, rowspace 1 and colspace 2, the merged
							// Region is rows 7 to 8 and columns col to col+2.
							int rowspaceNum=rowNum+i;
							short colspaceNum=colNum;
							if(rowspace!=null && !"".equals(rowspace))
							{
								rowspaceNum=rowNum+i+Integer.parseInt(rowspace);
							}
							if(colspace!=null && !"".equals(colspace))
							{
								colspaceNum=(short)(colNum+Short.parseShort(colspace));
							}
							// A merge is added only when at least one span is given, so plain
							// cells add no regions.
							if((rowspace!=null && !"".equals(rowspace)) || (colspace!=null && !"".equals(colspace)))
							{
								sheet.addMergedRegion(new Region(rowNum+i,colNum,rowspaceNum,colspaceNum));											
							}
							
							if(style!=null && !"".equals(style))
							{
								// Fonts and cell styles share one map, so this id must name a
								// cellStyle entry. A font id here fails the cast.
								HSSFCellStyle hc=(HSSFCellStyle)hp.get(style);
								
								col.setCellStyle(hc);
							}

						}
						
					}
					
					continue;
				}
				else if(nameArray.length>1) //配置信息包含相加内容
				{
					// The first referenced column decides how many rows are written. Every other
					// referenced column needs at least that many entries, or get(i) throws.
					int index=Integer.parseInt(nameArray[0].substring(2, nameArray[0].length()-1));
					int[] nameIntArray = new int[nameArray.length];
					for(int k=0;k<nameArray.length;k++)
					{
						// Each '+' term must itself have the {$n} form. Only the characters
						// between the first two and the last one are parsed, with no check.
						nameIntArray[k]=Integer.parseInt(nameArray[k].substring(2, nameArray[k].length()-1));
					}
					ArrayList list=(ArrayList)(bodyData.get(index));
				
					for(int i=0;i<list.size();i++)
					{
						HSSFRow row=sheet.createRow(rowNum+i);
						HSSFCell col=row.createCell(colNum);
						// Row i sums item i of every referenced column. With columns "100" and
						// "1100", "{$1}+{$2}" writes 1200.
						double temp=0;
						for(int j=0;j<nameIntArray.length;j++)
						{
							temp+=Double.parseDouble(((ArrayList)bodyData.get(nameIntArray[j])).get(i).toString());
						}

						// Summed cells are only ever numeric. With a dataType other than int or
						// double, the cell is created but left blank.
						if("int".equalsIgnoreCase(DataType))
						{
							// The cast truncates toward zero, so a sum of 12.7 is written as 12.
							col.setCellValue((int)temp);
						}else if("double".equalsIgnoreCase(DataType))
						{
							col.setCellValue(temp);
						}

						int rowspaceNum=rowNum+i;
						short colspaceNum=colNum;
						if(rowspace!=null && !"".equals(rowspace))
						{
							rowspaceNum=rowNum+i+Integer.parseInt(rowspace);
						}
						if(colspace!=null && !"".equals(colspace))
						{
							colspaceNum=(short)(colNum+Short.parseShort(colspace));
						}
						if((rowspace!=null && !"".equals(rowspace)) || (colspace!=null && !"".equals(colspace)))
						{
							sheet.addMergedRegion(new Region(rowNum+i,colNum,rowspaceNum,colspaceNum));											
						}
						if(style!=null && !"".equals(style))
						{
							HSSFCellStyle hc=(HSSFCellStyle)hp.get(style);
							
							col.setCellStyle(hc);
						}
					}
				}
		}
		}
	}

	
	/**
	 * 添加报表-数据体生成方法
	 * @param bodyRoot
	 * @param wb
	 * @param sheet
	 * @param hp
	 * @param bodyData
	 */
	@SuppressWarnings("unchecked")
	public static void CreateBody(Element bodyRoot,HSSFWorkbook wb,HSSFSheet sheet,HashMap hp,ArrayList bodyData)
	{
		// Works like CreateBodyByFkl and adds an optional total row under a column when its totalY
		// attribute is "yes". Column 0 is treated as the label column, and its total row shows
		// "总计" instead of a sum.
		List bodyList=bodyRoot.elements();
		if(bodyList!=null && bodyList.size()>0)
		{
		Iterator it =bodyList.iterator();
		while(it.hasNext())
		{
			Element elem=(Element)it.next();
			String name=elem.attribute("name").getText();
			
			short rowNum=Short.parseShort(elem.attribute("startRow").getText());
			short colNum=Short.parseShort(elem.attribute("col").getText());
			
			String totalY =  elem.attribute("totalY").getText();
			String style=elem.attribute("style").getText();
			String rowspace=elem.attribute("rowspace").getText();
			String colspace=elem.attribute("colspace").getText();
			// These end-of-span values are shared by the data rows and the total row and are reset
			// before each use.
			int rowspaceNum=0;
			short colspaceNum=0;
			String DataType = elem.attribute("dataType").getText();
			String[] nameArray = name.split("\\+");
				if(nameArray.length>0 && nameArray.length== 1) //配置信息不包含相加内容
				{
					if("{$".equals(name.substring(0, 2))&&"}".equals(name.substring(name.length()-1,name.length())))
					{
						// Running sum for the total row of a single-column element; it restarts at
						// zero for each body element.
						double totalall=0;
						int index=Integer.parseInt(name.substring(2, name.length()-1));	
						ArrayList list =(ArrayList)bodyData.get(index);
						for(int i=0;i<list.size();i++)
						{
							HSSFRow row=sheet.createRow(rowNum+i);
							HSSFCell col=row.createCell(colNum);
	
							if("int".equalsIgnoreCase(DataType))
							{
								col.setCellValue(Integer.parseInt(list.get(i).toString()));
							}else if("double".equalsIgnoreCase(DataType))
							{
								col.setCellValue(Double.parseDouble(list.get(i).toString()));
							}else
							{
								col.setCellValue(new HSSFRichTextString(list.get(i).toString()));
							}
							// Values of column 0 are not added up, since that column may hold
							// text. Only columns 1 and up add to the total, and they must then
							// parse as double whatever their dataType.
							if(index!=0)
							  if("yes".equals(totalY)) {totalall += Double.parseDouble(list.get(i).toString());														}
	
							rowspaceNum=rowNum+i;
							colspaceNum=colNum;
							if(rowspace!=null && !"".equals(rowspace))
							{
								rowspaceNum=rowNum+i+Integer.parseInt(rowspace);
							}
							if(colspace!=null && !"".equals(colspace))
							{
								colspaceNum=(short)(colNum+Short.parseShort(colspace));
							}
							if((rowspace!=null && !"".equals(rowspace)) || (colspace!=null && !"".equals(colspace)))
							{
								sheet.addMergedRegion(new Region(rowNum+i,colNum,rowspaceNum,colspaceNum));											
							}
							if(style!=null && !"".equals(style))
							{
								HSSFCellStyle hc=(HSSFCellStyle)hp.get(style);
								
								col.setCellStyle(hc);
							}
						}
						// For column 0 the row just below the data, startRow + size, gets the "总计"
						// label, which lines up with the totals written under the other columns.
						if(index==0){
							if("yes".equals(totalY))
							{
								HSSFRow row=sheet.createRow(rowNum+list.size());
								HSSFCell col=row.createCell(colNum);						
								col.setCellValue(new HSSFRichTextString("总计"));
								rowspaceNum=rowNum+list.size();
								colspaceNum=colNum;
								if(rowspace!=null && !"".equals(rowspace))
								{
									rowspaceNum=rowNum+list.size()+Integer.parseInt(rowspace);
								}
								if(colspace!=null && !"".equals(colspace))
								{
									colspaceNum=(short)(colNum+Short.parseShort(colspace));
								}
								if((rowspace!=null && !"".equals(rowspace)) || (colspace!=null && !"".equals(colspace)))
								{
									sheet.addMergedRegion(new Region(rowNum+list.size(),colNum,rowspaceNum,colspaceNum));											
								}
								if(style!=null && !"".equals(style))
								{
									HSSFCellStyle hc=(HSSFCellStyle)hp.get(style);
									
									col.setCellStyle(hc);
								}
							}
						}else {
						// The total of a numeric column goes to the same row below the data, and
						// it is truncated for int or left blank for other dataTypes, like the data
						// cells.
						if("yes".equals(totalY))
						{
							HSSFRow row=sheet.createRow(rowNum+list.size());
							HSSFCell col=row.createCell(colNum);
							if("int".equalsIgnoreCase(DataType))
							{
								col.setCellValue((int)totalall);
							}else if("double".equalsIgnoreCase(DataType))
							{
								col.setCellValue(totalall);
							}					
							rowspaceNum=rowNum+list.size();
							colspaceNum=colNum;
							if(rowspace!=null && !"".equals(rowspace))
							{
								rowspaceNum=rowNum+list.size()+Integer.parseInt(rowspace);
							}
							if(colspace!=null && !"".equals(colspace))
							{
								colspaceNum=(short)(colNum+Short.parseShort(colspace));
							}
							if((rowspace!=null && !"".equals(rowspace)) || (colspace!=null && !"".equals(colspace)))
							{
								sheet.addMergedRegion(new Region(rowNum+list.size(),colNum,rowspaceNum,colspaceNum));											
							}
							if(style!=null && !"".equals(style))
							{
								HSSFCellStyle hc=(HSSFCellStyle)hp.get(style);
								
								col.setCellStyle(hc);
							}
						}
						}
					}
					continue;
				}
				else if(nameArray.length>1) //配置信息包含相加内容
				{
					// Total of the row-by-row sums of a '+' element. With columns 1 = 100,20,40,40
					// and 2 = 1100,120,140,140, the rows are 1200,140,180,180 and the total is
					// 1700.
					double totalall=0;
					int index=Integer.parseInt(nameArray[0].substring(2, nameArray[0].length()-1));
					int[] nameIntArray = new int[nameArray.length];
					for(int k=0;k<nameArray.length;k++)
					{
						nameIntArray[k]=Integer.parseInt(nameArray[k].substring(2, nameArray[k].length()-1));
					}
					ArrayList list=(ArrayList)(bodyData.get(index));
				
					for(int i=0;i<list.size();i++)
					{
						HSSFRow row=sheet.createRow(rowNum+i);
						HSSFCell col=row.createCell(colNum);
						double temp=0;
						for(int j=0;j<nameIntArray.length;j++)
						{
							temp+=Double.parseDouble(((ArrayList)bodyData.get(nameIntArray[j])).get(i).toString());
						}

						if("int".equalsIgnoreCase(DataType))
						{
							col.setCellValue((int)temp);
						}else if("double".equalsIgnoreCase(DataType))
						{
							col.setCellValue(temp);
						}
						// Each row's sum is added to the total before int truncation, so the total
						// can differ from the sum of the truncated cells shown.
						if("yes".equals(totalY)) {totalall += temp;														}

						rowspaceNum=rowNum+i;
						colspaceNum=colNum;
						if(rowspace!=null && !"".equals(rowspace))
						{
							rowspaceNum=rowNum+i+Integer.parseInt(rowspace);
						}
						if(colspace!=null && !"".equals(colspace))
						{
							colspaceNum=(short)(colNum+Short.parseShort(colspace));
						}
						if((rowspace!=null && !"".equals(rowspace)) || (colspace!=null && !"".equals(colspace)))
						{
							sheet.addMergedRegion(new Region(rowNum+i,colNum,rowspaceNum,colspaceNum));											
						}
						if(style!=null && !"".equals(style))
						{
							HSSFCellStyle hc=(HSSFCellStyle)hp.get(style);
							col.setCellStyle(hc);
						}
					}
					// The total row sits at startRow + row count, right below the last summed row.
					if("yes".equals(totalY))
					{
						HSSFRow row=sheet.createRow(rowNum+list.size());
						HSSFCell col=row.createCell(colNum);
						if("int".equalsIgnoreCase(DataType))
						{
							col.setCellValue((int)totalall);
						}else if("double".equalsIgnoreCase(DataType))
						{
							col.setCellValue(totalall);
						}					
						rowspaceNum=rowNum+list.size();
						colspaceNum=colNum;
						if(rowspace!=null && !"".equals(rowspace))
						{
							rowspaceNum=rowNum+list.size()+Integer.parseInt(rowspace);
						}
						if(colspace!=null && !"".equals(colspace))
						{
							colspaceNum=(short)(colNum+Short.parseShort(colspace));
						}
						if((rowspace!=null && !"".equals(rowspace)) || (colspace!=null && !"".equals(colspace)))
						{
							sheet.addMergedRegion(new Region(rowNum+list.size(),colNum,rowspaceNum,colspaceNum));											
						}
						if(style!=null && !"".equals(style))
						{
							HSSFCellStyle hc=(HSSFCellStyle)hp.get(style);
							
							col.setCellStyle(hc);
						}
					}
				}
		}
		}
	}

	/**
	 * 报表-表头生成方法
	 * @param titleRoot
	 * @param wb
	 * @param sheet
	 * @param hp
	 * @param titleData
	 */
	@SuppressWarnings("unchecked")
	public static void CreateTitle(Element titleRoot,HSSFWorkbook wb,HSSFSheet sheet,HashMap hp,ArrayList titleData)
	{
		// Each child of the title element places one header cell at its row and col. Its optional
		// height and width set the row height and column width, and its name is either literal
		// text or a {$n} reference into titleData.
		List titleList=titleRoot.elements();
		if(titleList!=null && titleList.size()>0)
		{
		Iterator it =titleList.iterator();
		while(it.hasNext())
		{
			Element elem=(Element)it.next();
			short rowNum=Short.parseShort(elem.attribute("row").getText());
			short colNum=Short.parseShort(elem.attribute("col").getText());
			HSSFRow row=sheet.createRow(rowNum);
			HSSFCell col=row.createCell(colNum);
			// A height or width of 0 or empty leaves the sheet default, because only non-zero
			// values are applied below.
			String rowHeight=elem.attribute("height").getText();
			String colWidth=elem.attribute("width").getText();
			short rowHeightNum=0;
			short colWidthNum=0;
			if(rowHeight!=null && !"".equals(rowHeight))
			{
				rowHeightNum=Short.parseShort(rowHeight);
			}
			if(colWidth!=null && !"".equals(colWidth))
			{
				colWidthNum=Short.parseShort(colWidth);
			}
			if(rowHeightNum!=0)
			{
				row.setHeightInPoints(rowHeightNum);
			}
			if(colWidthNum!=0)
			{
				// POI column widths are in 1/256ths of a character width, so width 20 becomes
				// 5120.
				sheet.setColumnWidth(col.getCellNum(), (short)(256*colWidthNum));
			}
			String name=elem.attribute("name").getText();
			if(name!=null && !"".equals(name))
			{
					
				// A name of one character throws at substring. A {$n} name needs titleData to have
				// at least n+1 entries.
				if("{$".equals(name.substring(0, 2))&&"}".equals(name.substring(name.length()-1,name.length())))
				{
					int i=Integer.parseInt(name.substring(2, name.length()-1));
					col.setCellValue(new HSSFRichTextString(titleData.get(i).toString()));
				}
				else
				{
					col.setCellValue(new HSSFRichTextString(name));
				}
			}
			else
			{
				// A name that is null or empty leads here, and the cell is given that same value
				// as its text.
				col.setCellValue(new HSSFRichTextString(name));
			}

			String rowspace=elem.attribute("rowspace").getText();
			String colspace=elem.attribute("colspace").getText();
			int rowspaceNum=rowNum;
			short colspaceNum=colNum;
			if(rowspace!=null && !"".equals(rowspace))
			{
				// rowspace and colspace count extra rows and columns past the cell, so rowspace 0
				// with colspace 3 merges four cells in one row.
				rowspaceNum=rowNum+Integer.parseInt(rowspace);
			}
			if(colspace!=null && !"".equals(colspace))
			{
				colspaceNum=(short)(colNum+Short.parseShort(colspace));
			}
			if((rowspace!=null && !"".equals(rowspace)) || (colspace!=null && !"".equals(colspace)))
			{
				sheet.addMergedRegion(new Region(rowNum,colNum,rowspaceNum,colspaceNum));											
			}
			String style=elem.attribute("style").getText();
			if(style!=null && !"".equals(style))
			{
				// The style id must name a cellStyle entry in the map, not a font.
				HSSFCellStyle hc=(HSSFCellStyle)hp.get(style);
				col.setCellStyle(hc);
			}


		}
		}
	}

	/**
	 * 报表-格式生成方法
	 * @param styleRoot
	 * @param wb
	 * @param sheet
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static HashMap ParseStyle(Element styleRoot,HSSFWorkbook wb,HSSFSheet sheet) throws Exception
	{
		// Children must be named "font" or "cellStyle"; any other name aborts the whole report
		// with an exception. A cellStyle can only use a font defined earlier in the list, because
		// the font is looked up in the map as it is built.
		List list=styleRoot.elements();
		// Keys are the id attributes. Values are HSSFFont for font entries and HSSFCellStyle for
		// cellStyle entries, all in one namespace, so a repeated id replaces the earlier entry.
		HashMap hp=new HashMap();
		if(list!=null && list.size()>0)
		{
			Iterator it=list.iterator();
			while(it.hasNext())
			{
				Element elem=(Element)it.next();
				if(elem.getName().equals("font"))
				{
					HSSFFont font=wb.createFont();
					String fontName=elem.attribute("fontName").getText();
					if(fontName!=null && !"".equals(fontName))
					{
						font.setFontName(fontName);	
					}
					String Italic=elem.attribute("Italic").getText();
					if(Italic!=null && !"".equals(Italic))
					{
						// Only the exact text "true" turns italic on; any other value leaves the
						// default.
						if("true".equals(Italic))
						{
							font.setItalic(true);							
						}
					}
					String fontColor=elem.attribute("fontColor").getText();
					if(fontColor!=null && !"".equals(fontColor))
					{
						// The color is a palette index written as a number and passed straight to
						// POI.
						font.setColor(Short.parseShort(fontColor));							
					}
					String fontSize=elem.attribute("fontSize").getText();
					if(fontSize!=null && !"".equals(fontSize))
					{
						// The size is parsed as int and then cast to short, so a value above 32767
						// wraps around.
						font.setFontHeightInPoints((short)Integer.parseInt(fontSize));							
					}
					String Bold=elem.attribute("Bold").getText();
					if(Bold!=null && !"".equals(Bold))
					{
						if(Bold.equals("true"))
						{	
						// 700 and 400 are the bold and normal weights POI uses; here any value
						// other than "true" means normal.
						font.setBoldweight((short)700);	
						}
						else
						{
						font.setBoldweight((short)400);						
						}
					}
					String fontid=elem.attribute("id").getText();
					hp.put(fontid, font);
				}
				else if(elem.getName().equals("cellStyle"))
				{
					HSSFCellStyle style=wb.createCellStyle();
					String font=elem.attribute("font").getText();
					if(font!=null && !"".equals(font))
					{
						// If no font was stored under this id yet, the lookup gives null.
						HSSFFont ft=(HSSFFont)hp.get(font);
						style.setFont(ft);
					}
					String Xalign=elem.attribute("align").getText();
					if(Xalign!=null && !"".equals(Xalign))
					{
						// Alignment is POI's numeric alignment code, passed through unchanged.
						style.setAlignment(Short.parseShort(Xalign));						
					}
					String fillColor=elem.attribute("fillColor").getText();
					if(fillColor!=null && !"".equals(fillColor))
					{
						style.setFillForegroundColor(Short.parseShort(fillColor));
						// Pattern 1 is a solid fill, which makes the foreground color visible;
						// without a pattern the fill color has no effect.
						style.setFillPattern((short)1);
					}
					String borderLeft=elem.attribute("borderLeft").getText();
					if(borderLeft!=null && !"".equals(borderLeft))
					{
					if("true".equals(borderLeft))
					{
					   // Border style 1 is a thin line, and color index 8 is black in the default
					   // palette. The other three sides follow the same rule.
					   style.setBorderLeft((short)1);
					   style.setLeftBorderColor((short)8);
					}
					}
					String borderRight=elem.attribute("borderRight").getText();
					if(borderRight!=null && !"".equals(borderRight))
					{
					if("true".equals(borderRight))
					{
					   style.setBorderRight((short)1);
					   style.setRightBorderColor((short)8);
					}
					}
					String borderBottom=elem.attribute("borderBottom").getText();
					if(borderBottom!=null && !"".equals(borderBottom))
					{
						if("true".equals(borderBottom))
						{
						   style.setBorderBottom((short)1);
						   style.setBottomBorderColor((short)8);
						}
					}
					String borderTop=elem.attribute("borderTop").getText();
					if(borderTop!=null && !"".equals(borderTop))
					{
						if("true".equals(borderTop))
						{
						   style.setBorderTop((short)1);
						   style.setTopBorderColor((short)8);
						}
					}
					
					String dataFormat=elem.attribute("dataFormat").getText();
					if(dataFormat!=null && !"".equals(dataFormat))
					{
						// getFormat returns the index of a built-in format string that matches, or
						// adds the string as a new custom format.
						HSSFDataFormat format=wb.createDataFormat();
					   style.setDataFormat(format.getFormat(dataFormat));									
					}
					String cellStyleId=elem.attribute("id").getText();
					hp.put(cellStyleId, style);
				}
				else
				{
					throw new Exception("报表模板配置错误");
				}

			}
		}
		return hp;
	}

	/**
	 * 报表配置文件读取
	 * @param xpath
	 * @param filepath
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static Element readRoot(String xpath,String filepath) throws Exception
	{
		// Each call parses the whole template file again, so one report run reads the file four or
		// five times.
		SAXReader reader=new SAXReader();
		// 不解析外部实体和外部 DTD
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The existence check gives a readable error before dom4j tries to read a missing file.
		File file = new File(filepath);
		List ListNode=new ArrayList();
		if(file.exists())
		{}
		else
		{throw new Exception("配置文件读取失败:配置文件不存在!");	}
		Document document = reader.read(file);
		ListNode=document.selectNodes(xpath);		
		// Only the first match is returned. No match makes get(0) throw, and a match that is not
		// an element fails the cast.
		Element parentNode= (Element)ListNode.get(0);
		return parentNode;
	}
	
		
	/**
     * 主方法
     * @param args
     * @throws Exception
     */
    public static void main(String args[]) throws Exception
    {
    		
    		
	    	// Standalone check of the template engine. It uses a fixed template path and sample
	    	// data and writes TestParseXls.xls in the working directory, without a servlet
	    	// request.
	    	HSSFWorkbook wb = new HSSFWorkbook();
			FileOutputStream fileOut = new FileOutputStream("TestParseXls.xls");
			HSSFSheet sheet = wb.createSheet("lianshebaobiao");
			//解析配置文件
			Element StyleElement=null;			
			String Treportname="testreport";
			String filepath="E:\\WorkSpace\\work\\标准源码\\管理平台\\SolvetecManager\\WebRoot\\WEB-INF\\config\\reportTemplate.xml";
			String styleXpath="report."+Treportname+".style";
			styleXpath="/"+styleXpath.replace('.', '/');
			StyleElement=readRoot(styleXpath,filepath);
			HashMap hp= ParseStyle(StyleElement,wb,sheet);
			Element titleElement=null;
			String titleXpath="report."+Treportname+".title";
			titleXpath="/"+titleXpath.replace('.', '/');
			titleElement=readRoot(titleXpath,filepath);
			// Four title values, which the template's title section can use as {$0} to {$3}.
			ArrayList titleList=new ArrayList();
			titleList.add("总行");
			titleList.add("2009-07-14");
			titleList.add("2009-07-14");
			titleList.add("2009-07-14");
			CreateTitle(titleElement,wb,sheet,hp,titleList);
			
			Element bodyElement=null;
			String bodyXpath="report."+Treportname+".body";
			bodyXpath="/"+bodyXpath.replace('.', '/');
			bodyElement=readRoot(bodyXpath,filepath);
			
			// Body data in the layout CreateBody expects: column 0 holds branch labels, and
			// columns 1 and 2 hold numeric strings that can be summed or totalled.
			ArrayList li = new ArrayList();
			ArrayList li1 = new ArrayList();
			li1.add("总行");
			li1.add("支行1");
			li1.add("支行2");
			li1.add("支行3");
			ArrayList li2 = new ArrayList();
			li2.add("100");
			li2.add("20");
			li2.add("40");
			li2.add("40");
			ArrayList li3 = new ArrayList();
			li3.add("1100");
			li3.add("120");
			li3.add("140");
			li3.add("140");
			li.add(li1);
			li.add(li2);
			li.add(li3);
			
			
			// No report title is appended in this path, so the title list holds only the four
			// values above.
			CreateBody(bodyElement,wb,sheet,hp,li);
			
			
			wb.write(fileOut);
			fileOut.close();
			
				
		}
}
