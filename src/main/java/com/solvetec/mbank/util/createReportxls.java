/*
 * Builds a single-sheet .xls report from an XML template and list data, then writes it to a file
 * path. Each section of the template is found by a slash path of the form
 * /report/<reportT>/<section>, and the template file is parsed again for each lookup. ParseStyle
 * must run first, because it fills the map of fonts and cell styles by id that CreateTitle and the
 * body builders look up. The caller's data is a two-element list: index 0 holds header values and
 * index 1 holds one list per body column. Header and body cells pull values from these lists
 * through placeholders such as {$2}, meaning element 2.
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
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Holds only static methods and no state, so each report run shares nothing but the workbook,
 * sheet and style map passed between the calls.
 */
public class createReportxls {
	
	/**
	 * 根据模板生成报表
	 * @param filePath	生成报表存放的路径
	 * @param reportT 报表模板标识
	 * @param list  数据源，list[0]为表头数据，list[1]为表体数据
	 * @param reportType 报表类型
	 * @param userName 用户名
	 * @param ailas 下载文件名前缀
	 * @param jgmc 报表名前缀
	 * @param request 请求，用于定位模板并设置下载文件名
	 * @throws Exception 
	 */
    public static void createReport(String filePath, String reportT , ArrayList list, int reportType, String userName, String ailas, String jgmc, HttpServletRequest request) throws Exception {
    	
    	//Excel 模板解析
    	String filepath = request.getRealPath("/") + File.separator + "reportTemplet" + File.separator + "reportTemplet.xml";
    	
    	//报表下载名
    	String downNameXpath = "report." + reportT + ".reportDownName";
        // Turns the dotted key into a path from the document root, for example reportT "daily"
        // gives "/report/daily/reportDownName"; any dots inside reportT also become slashes.
        downNameXpath = "/"+downNameXpath.replace('.', '/');
    	// readRoot throws if the template file is missing or nothing matches the path.
    	Element downNameElement = createReportxls.readRoot(downNameXpath, filepath);
    	String reportDownName = downNameElement.getTextTrim();
        // The download name is stored on the request, not returned, so whatever serves the file
        // must read the "fileName" attribute; URL encoding with UTF-8 keeps non-ASCII names intact
        // and turns spaces into '+'.
        request.setAttribute("fileName", URLEncoder.encode("" + ailas + Constants.getReportFileName(reportDownName, reportType, userName),"UTF-8"));
    	
        //报表名
    	String reportNameXpath = "report." + reportT + ".reportName";
        reportNameXpath = "/"+reportNameXpath.replace('.', '/');
    	Element reportNameElement = createReportxls.readRoot(reportNameXpath, filepath);
    	// The prefixed report name is appended to the caller's header list, so it gets the index
    	// equal to that list's old size; with three header values already present, the title
    	// template must reference it as {$3}.
    	String reportName = reportNameElement.getTextTrim();
    	((ArrayList)list.get(0)).add(jgmc + Constants.getRepFileName(reportName, reportType));
    	
        HSSFWorkbook wb = new HSSFWorkbook();
    	// Opening the stream creates or truncates the file at filePath before any style, title or
    	// body section is read.
    	FileOutputStream fileOut = new FileOutputStream(filePath);
    	//添加一个工作薄
        HSSFSheet sheet = wb.createSheet("sheet1");

        //提取格式配置
        String styleXpath = "report." + reportT + ".style";
        styleXpath = "/"+styleXpath.replace('.', '/');
        Element StyleElement = createReportxls.readRoot(styleXpath, filepath);
        // Styles are parsed before the title and body because those steps only look up ids that
        // are already in hp.
        HashMap hp = createReportxls.ParseStyle(StyleElement,wb,sheet);
        
        //提取表头配置
        String titleXpath = "report." + reportT + ".title";
        titleXpath = "/"+titleXpath.replace('.', '/');
        Element titleElement = createReportxls.readRoot(titleXpath, filepath);
        // The header list passed here already ends with the report name appended above.
        createReportxls.CreateTitle(titleElement, wb, sheet, hp, (ArrayList)list.get(0)); 
        
        //提取表体配置
        String bodyXpath = "report." + reportT + ".body";
        bodyXpath = "/"+bodyXpath.replace('.', '/');
        Element bodyElement = createReportxls.readRoot(bodyXpath, filepath);
        // CreateBody also writes total rows for columns marked totalY="yes".
        createReportxls.CreateBody(bodyElement, wb, sheet, hp, (ArrayList)list.get(1));
     
        //输出Excel
        wb.write(fileOut);
        // The workbook is held in memory and written out in one call before the stream is closed.
        fileOut.close();
    }
    
    /**
     * 根据WORKDIR下tmp目录中的模板生成报表，表体不含合计行
     * @param filePath 生成报表存放的路径
     * @param reportT 报表模板标识
     * @param list 数据源，list[0]为表头数据，list[1]为表体数据
     * @param userName 用户名
     * @param ailas 下载文件名前缀
     * @param jgmc 报表名前缀
     * @throws Exception
     */
    public static void createReportByFkl(String filePath, String reportT , ArrayList list, String userName, String ailas, String jgmc) throws Exception {
    	
    	//Excel 模板解析
    	 String filepath = System.getProperty("WORKDIR") + File.separator +
		 "tmp" + File.separator + "reportTemplet.xml";
    	//报表下载名
    	String downNameXpath = "report." + reportT + ".reportDownName";
        // Uses the same path scheme as createReport, but reads the template under the tmp folder
        // of the WORKDIR system property; if that property is unset the path starts with "null"
        // and readRoot throws because the file does not exist.
        downNameXpath = "/"+downNameXpath.replace('.', '/');
    	Element downNameElement = createReportxls.readRoot(downNameXpath, filepath);
    	downNameElement.getTextTrim();
    	
        //报表名
    	String reportNameXpath = "report." + reportT + ".reportName";
        reportNameXpath = "/"+reportNameXpath.replace('.', '/');
    	Element reportNameElement = createReportxls.readRoot(reportNameXpath, filepath);
    	// Unlike createReport, the name is appended with only the jgmc prefix and no other
    	// formatting, and no download name is set on any request.
    	String reportName = reportNameElement.getTextTrim();
    	((ArrayList)list.get(0)).add(jgmc + reportName);
    	
        HSSFWorkbook wb = new HSSFWorkbook();
    	FileOutputStream fileOut = new FileOutputStream(filePath);
    	//添加一个工作薄
        HSSFSheet sheet = wb.createSheet("sheet1");

        //提取格式配置
        String styleXpath = "report." + reportT + ".style";
        styleXpath = "/"+styleXpath.replace('.', '/');
        Element StyleElement = createReportxls.readRoot(styleXpath, filepath);
        HashMap hp = createReportxls.ParseStyle(StyleElement,wb,sheet);
        
        //提取表头配置
        String titleXpath = "report." + reportT + ".title";
        titleXpath = "/"+titleXpath.replace('.', '/');
        Element titleElement = createReportxls.readRoot(titleXpath, filepath);
        createReportxls.CreateTitle(titleElement, wb, sheet, hp, (ArrayList)list.get(0)); 
        
        //提取表体配置
        String bodyXpath = "report." + reportT + ".body";
        bodyXpath = "/"+bodyXpath.replace('.', '/');
        Element bodyElement = createReportxls.readRoot(bodyXpath, filepath);
        // This body builder ignores totalY, so no total rows are written.
        createReportxls.CreateBodyByFkl(bodyElement, wb, sheet, hp, (ArrayList)list.get(1));
     
        //输出Excel
        wb.write(fileOut);
        fileOut.close();
    }

    /**
     * 根据模板创建报表Body，不生成合计行
     * @param bodyRoot 表体配置节点
     * @param wb
     * @param sheet
     * @param hp 字体及格式
     * @param bodyData
     */
    public static void CreateBodyByFkl(Element bodyRoot,HSSFWorkbook wb,HSSFSheet sheet,HashMap hp,ArrayList bodyData){
    	// Each child element of the body node describes one output column that runs down from
    	// startRow.
    	List bodyList = bodyRoot.elements();
    	
    	if(bodyList!=null&&bodyList.size()>0)
    	{
	    	Iterator it = bodyList.iterator();
	   		while(it.hasNext()){
	   			
	   			Element elem = (Element) it.next();
	   			// dom4j returns null for a missing attribute, so every attribute read here must
	   			// exist on each column element, though it may be empty.
	   			String name = elem.attribute("name").getText();
	   			short rowNum = Short.parseShort(elem.attribute("startRow").getText());
	   			short colNum = Short.parseShort(elem.attribute("col").getText());
	   			String style = elem.attribute("style").getText();
	   			String rowspace = elem.attribute("rowspace").getText();
	   			String colspace = elem.attribute("colspace").getText();
	   			String DataType = elem.attribute("dataType").getText();
	   			//配置的字段之间可以相加，例如存款余额=活期+定期  标识为name="{$3}+{$2}"
	   			String[] nameArray = name.split("\\+");
	   			// A name with no '+' refers to one data column; names that are not of the form
	   			// {$n} write nothing at all.
	   			if(nameArray.length>0 && nameArray.length == 1)	//单个结点插入
	   			{
	   				// The name must be at least two characters long, or substring(0, 2) throws.
	   				if("{$".equals(name.substring(0, 2))&&"}".equals(name.substring(name.length()-1,name.length()))){
		   				//dataType str 文本，int 整形，double double型
		   				
	   					//某一个类型的生成
   						int index = Integer.parseInt(name.substring(2,name.length()-1));
   						// For example "{$3}" yields index 3, so the column's values come from
   						// bodyData.get(3), and one sheet row is filled per entry.
   						ArrayList list = (ArrayList)(bodyData.get(index));
		   				for(int i=0;i<list.size();i++){
		   					// Data row i lands on sheet row startRow + i, so startRow 4 with three
		   					// values fills rows 4 to 6.
		   					HSSFRow row = sheet.createRow(rowNum+i);
		   					HSSFCell col = row.createCell(colNum);
		   					
		   					// dataType "int" and "double" parse the value text and throw
		   					// NumberFormatException on text such as "12.5" for int; any other
		   					// dataType writes the text unchanged.
		   					if("int".equalsIgnoreCase(DataType))
		   						col.setCellValue(Integer.parseInt(list.get(i).toString()));
		   					else if ("double".equalsIgnoreCase(DataType))
		   						col.setCellValue(Double.parseDouble(list.get(i).toString()));
		   					else
		   						col.setCellValue(new HSSFRichTextString(list.get(i).toString()));

		   					// The merge runs from the cell to rowspace rows below and colspace
		   					// columns to the right; with startRow 5, i 2, col 3, rowspace "1" and
		   					// colspace "2", the region is rows 7 to 8 and columns 3 to 5.
		   					int rowspaceNum = rowNum+i;
		   					short colspaceNum =colNum;
		   					if(rowspace!=null&&!"".equals(rowspace))
			   					rowspaceNum = rowNum+i+Integer.parseInt(rowspace);
		   					if(colspace!=null&&!"".equals(colspace))
		   						colspaceNum = (short)(colNum+Short.parseShort(colspace));
		   					// No merge is added when both rowspace and colspace are empty.
		   					if((rowspace!=null&&!"".equals(rowspace))||(colspace!=null&&!"".equals(colspace)))
			   					//合并列
			   					sheet.addMergedRegion(new Region(rowNum+i,colNum,rowspaceNum,colspaceNum));
		   					// The style id must match a font or cellStyle id from ParseStyle; an
		   					// empty style leaves the default format.
		   					if(style!=null&&!"".equals(style))
			   				{
			   					HSSFCellStyle hc = (HSSFCellStyle)hp.get(style);	
			   					col.setCellStyle(hc);
			   				}
		   				} 	
	   				}
	   			}
	   			else if(nameArray.length>1)//存在字段之间进行运算 例如 合计=定期+活期
	   			{
	   				//dataType str 文本，int 整形，double double型
	   				int index = Integer.parseInt(nameArray[0].substring(2,nameArray[0].length()-1));
	   				// Each '+' term is parsed as {$n}; "{$3}+{$2}" gives indexes 3 and 2, and the
	   				// first index sets how many rows are written.
	   				int[] nameIntArray = new int[nameArray.length];
	   				for(int k=0;k<nameArray.length;k++)
	   				{
	   					nameIntArray[k]=Integer.parseInt(nameArray[k].substring(2,nameArray[k].length()-1));
	   					
	   				}
	   				//计算总和，生成当前结点
	   				ArrayList list = (ArrayList)(bodyData.get(index));
					for(int i=0;i<list.size();i++){
							
	   					HSSFRow row = sheet.createRow(rowNum+i);
		   				HSSFCell col = row.createCell(colNum);
	
		   				// Every listed column must have at least as many entries as the first one,
		   				// and each entry must parse as a double, since row i reads element i of
		   				// each.
		   				double temp=0;
		   				//统计各列和
		   				for(int j=0;j<nameIntArray.length;j++)
		   				{
		   					// With the sample data of main, "{$1}+{$2}" on row 0 gives 100 + 1100
		   					// = 1200.
		   					temp += Double.parseDouble(((ArrayList)(bodyData.get(nameIntArray[j]))).get(i).toString());
	   					}
		   				
		   				// An int column stores the sum cast to int, which drops the fraction
		   				// toward zero (2.7 becomes 2); a dataType other than int or double leaves
		   				// the cell empty.
		   				if("int".equalsIgnoreCase(DataType))
		   					col.setCellValue((int)temp);
		   				else if("double".equalsIgnoreCase(DataType))
		   					col.setCellValue(temp);

		   				int rowspaceNum = rowNum+i;
	   					short colspaceNum =colNum;
		   				
	   					if(rowspace!=null&&!"".equals(rowspace))
		   					rowspaceNum = rowNum+i+Integer.parseInt(rowspace);
	   					if(colspace!=null&&!"".equals(colspace))
	   						colspaceNum = (short)(colNum+Short.parseShort(colspace));
	   					if((rowspace!=null&&!"".equals(rowspace))||(colspace!=null&&!"".equals(colspace)))
		   					//合并列
		   					sheet.addMergedRegion(new Region(rowNum+i,colNum,rowspaceNum,colspaceNum));
		   				if(style!=null&&!"".equals(style))
		   				{
		   					HSSFCellStyle hc = (HSSFCellStyle)hp.get(style);	
		   					col.setCellStyle(hc);	
	   					}
	   				}
	   			}
	   		}
    	}
    }
    
    /**
     * 根据模板创建报表Body
     * @param bodyRoot 表体配置节点
     * @param wb
     * @param sheet
     * @param hp 字体及格式
     * @param bodyData
     */
    public static void CreateBody(Element bodyRoot,HSSFWorkbook wb,HSSFSheet sheet,HashMap hp,ArrayList bodyData){
    	
    	// Writes body columns in the same way as CreateBodyByFkl and can also add a total row
    	// directly under each column's data.
    	List bodyList = bodyRoot.elements();
    	
    	if(bodyList!=null&&bodyList.size()>0)
    	{
	    	Iterator it = bodyList.iterator();
	   		while(it.hasNext()){
	   			
	   			Element elem = (Element) it.next();
	   			String name = elem.attribute("name").getText();
	   			short rowNum = Short.parseShort(elem.attribute("startRow").getText());
	   			short colNum = Short.parseShort(elem.attribute("col").getText());
	   			// totalY="yes" requests a total row for this column; any other value, including an
	   			// empty one, writes none.
	   			String totalY = elem.attribute("totalY").getText();
	   			String style = elem.attribute("style").getText();
	   			String rowspace = elem.attribute("rowspace").getText();
	   			String colspace = elem.attribute("colspace").getText();
	   			String DataType = elem.attribute("dataType").getText();
	   			//配置的字段之间可以相加，例如存款余额=活期+定期  标识为name="{$3}+{$2}"
	   			String[] nameArray = name.split("\\+");
	   			if(nameArray.length>0 && nameArray.length == 1)	//单个结点插入
	   			{
	   				if("{$".equals(name.substring(0, 2))&&"}".equals(name.substring(name.length()-1,name.length()))){
		   				
		   				// Holds the running sum for this column's total row.
		   				double totalall=0;
		   				
	   					//某一个类型的生成
   						int index = Integer.parseInt(name.substring(2,name.length()-1));
   						// Index 0 is treated as the label column, so its values are never parsed
   						// as numbers.
   						ArrayList list = (ArrayList)(bodyData.get(index));
		   				for(int i=0;i<list.size();i++){
		   					HSSFRow row = sheet.createRow(rowNum+i);
		   					HSSFCell col = row.createCell(colNum);
		   					
		   					if("int".equalsIgnoreCase(DataType))
		   						col.setCellValue(Integer.parseInt(list.get(i).toString()));
		   					else if ("double".equalsIgnoreCase(DataType))
		   						col.setCellValue(Double.parseDouble(list.get(i).toString()));
		   					else
		   						col.setCellValue(new HSSFRichTextString(list.get(i).toString()));
		   					
		   					// Only numeric columns are summed, so with totalY="yes" each value of
		   					// a column other than 0 must parse as a double even when dataType is
		   					// not int or double.
		   					if(index!=0&&"yes".equals(totalY))
		   					{
		   						totalall += Double.parseDouble(list.get(i).toString());
		   					}
		   					
		   					int rowspaceNum = rowNum+i;
		   					short colspaceNum =colNum;
		   					if(rowspace!=null&&!"".equals(rowspace))
			   					rowspaceNum = rowNum+i+Integer.parseInt(rowspace);
		   					if(colspace!=null&&!"".equals(colspace))
		   						colspaceNum = (short)(colNum+Short.parseShort(colspace));
		   					if((rowspace!=null&&!"".equals(rowspace))||(colspace!=null&&!"".equals(colspace)))
			   					//合并列
			   					sheet.addMergedRegion(new Region(rowNum+i,colNum,rowspaceNum,colspaceNum));
		   					if(style!=null&&!"".equals(style))
			   				{
			   					HSSFCellStyle hc = (HSSFCellStyle)hp.get(style);	
			   					col.setCellStyle(hc);
			   				}
		   				} 	
		   				//统计总计
		   				if(index==0)
		   				{
		   					//需要统计该行总计
		   					if("yes".equals(totalY))
		   					{
		   						//创建合计行
		   						HSSFRow row = sheet.createRow(rowNum+list.size());
				   				// The total row sits at startRow plus the number of entries; a
				   				// column from row 3 with four values puts it on row 7, and the
				   				// label column gets the fixed text label instead of a sum.
				   				HSSFCell col = row.createCell(colNum);
		   						col.setCellValue(new HSSFRichTextString("总计"));
		   						
		   						int rowspaceNum = rowNum+list.size();
			   					short colspaceNum =colNum;
			   					if(rowspace!=null&&!"".equals(rowspace))
			   						rowspaceNum = rowNum+list.size()+Integer.parseInt(rowspace);
			   					if(colspace!=null&&!"".equals(colspace))
			   						colspaceNum = (short)(colNum+Short.parseShort(colspace));
			   					if((rowspace!=null&&!"".equals(rowspace))||(colspace!=null&&!"".equals(colspace)))
			   						//合并列
			   						sheet.addMergedRegion(new Region(rowNum+list.size(),colNum,rowspaceNum,colspaceNum));
			   					if(style!=null&&!"".equals(style))
			   					{
			   						HSSFCellStyle hc = (HSSFCellStyle)hp.get(style);	
			   						col.setCellStyle(hc);
			   					}
			   					
		   					}
		   				}
		   				else{
		   					//需要统计该行总计
		   					if("yes".equals(totalY))
		   					{
		   						//创建合计行
		   						HSSFRow row = sheet.createRow(rowNum+list.size());
				   				HSSFCell col = row.createCell(colNum);
		   						// With main's second list (100, 20, 40, 40) and dataType int, this
		   						// cell holds 200; a column whose dataType is neither int nor
		   						// double gets an empty total cell that still takes the style.
		   						if("int".equalsIgnoreCase(DataType))
		   							col.setCellValue((int)totalall);
		   						else if ("double".equalsIgnoreCase(DataType))
		   							col.setCellValue(totalall);
		   						
		   						int rowspaceNum = rowNum+list.size();
			   					short colspaceNum =colNum;
			   					if(rowspace!=null&&!"".equals(rowspace))
			   						rowspaceNum = rowNum+list.size()+Integer.parseInt(rowspace);
			   					if(colspace!=null&&!"".equals(colspace))
			   						colspaceNum = (short)(colNum+Short.parseShort(colspace));
			   					if((rowspace!=null&&!"".equals(rowspace))||(colspace!=null&&!"".equals(colspace)))
			   						//合并列
			   						sheet.addMergedRegion(new Region(rowNum+list.size(),colNum,rowspaceNum,colspaceNum));
			   					
			   					if(style!=null&&!"".equals(style))
			   					{
			   						HSSFCellStyle hc = (HSSFCellStyle)hp.get(style);	
			   						col.setCellStyle(hc);	
			   					}
		   					}
		   				}
	   				}
	   			}
	   			else if(nameArray.length>1)//存在字段之间进行运算 例如 合计=定期+活期
	   			{
	   				double totalall=0;
	   				// The first term's index decides the row count, just as in CreateBodyByFkl.
	   				int index = Integer.parseInt(nameArray[0].substring(2,nameArray[0].length()-1));
	   				int[] nameIntArray = new int[nameArray.length];
	   				for(int k=0;k<nameArray.length;k++)
	   				{
	   					nameIntArray[k]=Integer.parseInt(nameArray[k].substring(2,nameArray[k].length()-1));
	   					
	   				}
	   				//计算总和，生成当前结点
	   				ArrayList list = (ArrayList)(bodyData.get(index));
					for(int i=0;i<list.size();i++){
							
	   					HSSFRow row = sheet.createRow(rowNum+i);
		   				HSSFCell col = row.createCell(colNum);
	
		   				double temp=0;
		   				//统计各列和
		   				for(int j=0;j<nameIntArray.length;j++)
		   				{
		   					// Each row's sum is the sum of element i from every listed column.
		   					temp += Double.parseDouble(((ArrayList)(bodyData.get(nameIntArray[j]))).get(i).toString());
	   					}
		   				
		   				if("int".equalsIgnoreCase(DataType))
		   					col.setCellValue((int)temp);
		   				else if("double".equalsIgnoreCase(DataType))
		   					col.setCellValue(temp);
		   				
		   				// The total of a sum column is the sum of its row sums.
		   				if("yes".equals(totalY))
		   				{
		   					totalall += temp;
		   				}
		   				
		   				int rowspaceNum = rowNum+i;
	   					short colspaceNum =colNum;
	   					if(rowspace!=null&&!"".equals(rowspace))
		   					rowspaceNum = rowNum+i+Integer.parseInt(rowspace);
	   					if(colspace!=null&&!"".equals(colspace))
	   						colspaceNum = (short)(colNum+Short.parseShort(colspace));
	   					if((rowspace!=null&&!"".equals(rowspace))||(colspace!=null&&!"".equals(colspace)))
		   					//合并列
		   					sheet.addMergedRegion(new Region(rowNum+i,colNum,rowspaceNum,colspaceNum));
		   				if(style!=null&&!"".equals(style))
		   				{
		   					HSSFCellStyle hc = (HSSFCellStyle)hp.get(style);	
		   					col.setCellStyle(hc);
	   					}
	   				}
		   				
					if("yes".equals(totalY))
   					{
   					//创建合计行
   						HSSFRow row = sheet.createRow(rowNum+list.size());
		   				// The total row again goes directly below the last data row, with the same
		   				// merge and style rules as the data cells.
		   				HSSFCell col = row.createCell(colNum);
				   							
				   		if("int".equalsIgnoreCase(DataType))
				   			col.setCellValue((int)totalall);
				   		else if ("double".equalsIgnoreCase(DataType))
				   			col.setCellValue(totalall);
				   		
				   		int rowspaceNum = rowNum+list.size();
	   					short colspaceNum =colNum;
				   		if(rowspace!=null&&!"".equals(rowspace))
		   					rowspaceNum = rowNum+list.size()+Integer.parseInt(rowspace);
	   					if(colspace!=null&&!"".equals(colspace))
	   						colspaceNum = (short)(colNum+Short.parseShort(colspace));
	   					if((rowspace!=null&&!"".equals(rowspace))||(colspace!=null&&!"".equals(colspace)))
		   					//合并列
		   					sheet.addMergedRegion(new Region(rowNum+list.size(),colNum,rowspaceNum,colspaceNum));
				   		if(style!=null&&!"".equals(style))
	   					{
	   						HSSFCellStyle hc = (HSSFCellStyle)hp.get(style);	
	   						col.setCellStyle(hc);
	   					}
				   					
   					}
	   			}
	   		}
    	}
    }

    /**
     * 根据模板创建表头
     * @param titleRoot 表头配置节点
     * @param wb
     * @param sheet
     * @param hp 字体及格式
     * @param titleData
     */
    public static void CreateTitle(Element titleRoot,HSSFWorkbook wb,HSSFSheet sheet,HashMap hp,ArrayList titleData){
    	
    	// Each child element of the title node describes one header cell at a fixed row and
    	// column.
    	List titleList = titleRoot.elements();
    	
    	if(titleList!=null&&titleList.size()>0)
    	{
	    	Iterator it = titleList.iterator();
	   		while(it.hasNext()){
	   			
	   			Element elem = (Element) it.next();
	   			// Unlike the body, a header cell is placed only at its own row and col, so its
	   			// position does not depend on the data.
	   			short rowNum = Short.parseShort(elem.attribute("row").getText());
	   			short colNum = Short.parseShort(elem.attribute("col").getText());
	   			HSSFRow row = sheet.createRow(rowNum);
   				HSSFCell col = row.createCell(colNum);
   				
	   			String rowHeight = elem.attribute("height").getText();
	   			String colWidth = elem.attribute("width").getText();
	   			// A height or width of zero or empty keeps the sheet default.
	   			short rowHeightNum = 0;
	   			short colWidthNum = 0;
	   			if(rowHeight!=null && !"".equals(rowHeight))
	   				rowHeightNum = Short.parseShort(rowHeight);
	   			if(colWidth!=null && !"".equals(colWidth))
	   				colWidthNum = Short.parseShort(colWidth);
	   			
   				if(rowHeightNum!=0)
   					row.setHeightInPoints(rowHeightNum);
   				// POI column widths count 1/256 of a character, so width "20" gives 5120; the
   				// product is cast to short, so the width must stay at most 127.
   				if(colWidthNum!=0)
   					sheet.setColumnWidth(col.getCellNum(), (short)(256*colWidthNum));
   				
   				
	   			String name = elem.attribute("name").getText();
	   			
	   			if(name!=null && !"".equals(name)){
			   		// A {$n} name is replaced by header value n, while any other non-empty name is
			   		// written as fixed text; a fixed name needs at least two characters for the
			   		// substring check.
			   		if("{$".equals(name.substring(0, 2))&&"}".equals(name.substring(name.length()-1,name.length()))){
			   			// "{$0}" reads titleData.get(0); the index must be below the header list's
			   			// size, including the report name appended by createReport.
			   			int i = Integer.parseInt(name.substring(2,name.length()-1));
			   			col.setCellValue(new HSSFRichTextString(titleData.get(i).toString()));
			   		}
			   		else
			   			col.setCellValue(new HSSFRichTextString(name));
		   		}
		   		else
		   			col.setCellValue(new HSSFRichTextString(name));
	   			   			
	   			//行跨越
	   			String rowspace = elem.attribute("rowspace").getText();
	   			// Header merges follow the same rowspace and colspace rule as body cells, measured
	   			// from the header cell.
	   			String colspace = elem.attribute("colspace").getText();
	   			
	   			int rowspaceNum = rowNum;
	   			short colspaceNum =colNum;
	   			if(rowspace!=null&&!"".equals(rowspace))
	   				rowspaceNum = rowNum+Integer.parseInt(rowspace);
	   			if(colspace!=null&&!"".equals(colspace))
	   				colspaceNum = (short)(colNum+Short.parseShort(colspace));
	   			if((rowspace!=null&&!"".equals(rowspace))||(colspace!=null&&!"".equals(colspace)))
	   				//合并列
	   				sheet.addMergedRegion(new Region(rowNum,colNum,rowspaceNum,colspaceNum));
	   			
	        	//格式配置
	        	String style = elem.attribute("style").getText();
	        	if(style!=null&&!"".equals(style))
	        	{
		        	// A style id with no entry in hp yields null from the map.
		        	HSSFCellStyle hc = (HSSFCellStyle)hp.get(style);	
		        	col.setCellStyle(hc);
	        	}
	        	
	   		}
    	}
    }
    
    
    /**
     * 解析格式模板
     * @param styleRoot 模板根节点
     * @return HashMap 装入字体、格式
     * @throws Exception
     */
    public static HashMap ParseStyle(Element styleRoot,HSSFWorkbook wb,HSSFSheet sheet) throws Exception 
    {
    	// Fonts and cell styles go into one map keyed by their id attribute, so a repeated id
    	// replaces the earlier entry.
    	List list = styleRoot.elements();
    	HashMap hp = new HashMap();
    	
    	if(list!=null&&list.size()>0)
    	{
	    	Iterator it = list.iterator();
	   		while(it.hasNext()){
	   			
	   			Element elem = (Element) it.next();
	   			// Only "font" and "cellStyle" children are allowed; any other element name stops
	   			// parsing with an exception.
	   			if(elem.getName().equals("font"))//font节点
	   			{
	   				HSSFFont font = wb.createFont();
	   				
	   				String fontName = elem.attribute("fontName").getText();
	   				if(fontName!=null&&!"".equals(fontName))
	   					font.setFontName(fontName);
	   				
	   				String Italic = elem.attribute("Italic").getText();
	   				if(Italic!=null&&!"".equals(Italic))
	   				{
	   					// Italic is set only for the exact text "true"; any other value leaves the
	   					// font default.
	   					if("true".equals(Italic))
	   						font.setItalic(true);
	   				}
	   				
	   				String fontColor = elem.attribute("fontColor").getText();
	   				if(fontColor!=null&&!"".equals(fontColor))
	   					font.setColor(Short.parseShort(fontColor) );
	   				
	   				String fontSize = elem.attribute("fontSize").getText();
	   				// fontSize is parsed as an int and then cast to short, in points.
	   				if(fontSize!=null&&!"".equals(fontSize))
	   					font.setFontHeightInPoints((short)Integer.parseInt(fontSize));

	   				String Bold = elem.attribute("Bold").getText();
	   				if(Bold!=null&&!"".equals(Bold))
	   				{
	   					// Any non-empty Bold value other than "true" sets normal weight
	   					// explicitly.
	   					if(Bold.equals("true"))
	   						font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
	   					else
	   						font.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);
	   				}
	   				
	   				String fontid = elem.attribute("id").getText();
	   			
	   				// Fonts are stored in hp so that cellStyle elements can refer to them by id.
	   				hp.put(fontid, font);
	   			}
	   			else if(elem.getName().equals("cellStyle"))//cellStyle节点
	   			{
	   				HSSFCellStyle style = wb.createCellStyle();
	   				
	   				String font = elem.attribute("font").getText();
	   				if(font!=null&&!"".equals(font))
	   				{
	   					// The font is looked up while parsing, so a font element must come before
	   					// any cellStyle that names it.
	   					HSSFFont ft = (HSSFFont)hp.get(font);
	   					style.setFont(ft);
	   				}
	   				
	   				String Xalign = elem.attribute("align").getText();
	   				// align is a numeric alignment code passed straight to POI.
	   				if(Xalign!=null&&!"".equals(Xalign))
	   					style.setAlignment(Short.parseShort(Xalign));
	    			
	   				String fillColor = elem.attribute("fillColor").getText();
	   				if(fillColor!=null&&!"".equals(fillColor))
	   				{
	   					// A fill color only shows with a fill pattern, so a solid pattern is
	   					// always set along with it.
	   					style.setFillForegroundColor(Short.parseShort(fillColor));
	   					style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
	   				}
	   				
	   				String borderLeft = elem.attribute("borderLeft").getText();
	   				if(borderLeft!=null&&!"".equals(borderLeft))
	   				{
	   					// Each border side is drawn thin and black only when its attribute is
	   					// "true"; other values add no border.
	   					if("true".equals(borderLeft))
	   					{
	   						 style.setBorderLeft(HSSFCellStyle.BORDER_THIN);
	   						 style.setLeftBorderColor(HSSFColor.BLACK.index);
	   					}
	   				}
	   				
	   				String borderRight= elem.attribute("borderRight").getText();
	   				if(borderRight!=null&&!"".equals(borderRight))
	   				{
	   					if("true".equals(borderRight))
	   					{
	   						 style.setBorderRight(HSSFCellStyle.BORDER_THIN);
	   						 style.setRightBorderColor(HSSFColor.BLACK.index);
	   					}
	   				}
	   				
	   				String borderBottom = elem.attribute("borderBottom").getText();
	   				if(borderBottom!=null&&!"".equals(borderBottom))
	   				{
	   					if("true".equals(borderBottom))
	   					{
	   						 style.setBorderBottom(HSSFCellStyle.BORDER_THIN);
	   						style.setBottomBorderColor(HSSFColor.BLACK.index);
	   					}
	   				}
	   				
	   				String borderTop = elem.attribute("borderTop").getText();
	   				if(borderTop!=null&&!"".equals(borderTop))
	   				{
	   					if("true".equals(borderTop))
	   					{
	   						 style.setBorderTop(HSSFCellStyle.BORDER_THIN);
	   						style.setTopBorderColor(HSSFColor.BLACK.index);
	   					}
	   				}
	   				
	   				String dataFormat = elem.attribute("dataFormat").getText();
	   				if(dataFormat!=null&&!"".equals(dataFormat))
	   				{
	   					// getFormat returns the index of a built-in format string or registers a
	   					// new one in the workbook.
	   					HSSFDataFormat format = wb.createDataFormat();
	   					style.setDataFormat(format.getFormat(dataFormat));
	   				}
	   				
	   				// Only cell styles are meant to be used by the style attributes of title and
	   				// body elements.
	   				String cellStyleId = elem.attribute("id").getText();
	   				hp.put(cellStyleId, style);
	   			}
	   			else
	   			{
	   				// The error message says the report template is configured wrongly.
	   				throw new Exception("报表模板配置错误");
	   			}
	   		}
	   		// Both branches return the map, which is empty when the style node has no children.
	   		return hp;
    	}
   		else
	   		return hp;
    }
    
    /**
     * 读取XPATH匹配的第一个节点
     * @param xpath 模板XPATH
     * @param filepath 模板文件路径
     * @return 匹配的节点
     * @throws Exception
     */
    public static Element readRoot(String xpath,String filepath) throws Exception
    {
    	// Parses the whole template file on every call, with loading of external entities and the
    	// external DTD turned off.
    	SAXReader reader = new SAXReader();
    	//不解析外部实体
    	reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	
    	File file = new File(filepath);
    	List ListNode = new ArrayList();
		// A missing file is reported with a message saying the configuration file does not exist.
		if(!file.exists())
		{
			throw new Exception("配置文件读取失败:配置文件不存在!");
		}
		Document document = reader.read(file);
		
		// Selects every node that matches the path, for example "/report/daily/title".
		ListNode = document.selectNodes(xpath);
		// Only the first match is used; with no match get(0) throws IndexOutOfBoundsException, and
		// a first match that is not an element throws ClassCastException.
		Element parentNode = (Element)ListNode.get(0);
		
		return parentNode;
    }
    
    /**
     * Runs one sample report from the "testreport" template sections with fixed data and writes it
     * to TestParseXls.xls in the working directory.
     */
    public static void main(String[] args) throws Exception {
    	//以下为测试用例
    	HSSFWorkbook wb = new HSSFWorkbook();
    	FileOutputStream fileOut = new FileOutputStream("TestParseXls.xls");
    	HSSFSheet sheet = wb.createSheet("lianshebaobiao");
    	
    	
        //提取格式配置
        String styleXpath = "report.testreport.style";
        styleXpath = "/"+styleXpath.replace('.', '/');
        String filepath = "E:\\WorkSpace\\work\\标准源码\\管理平台\\SolvetecManager\\WebRoot\\WEB-INF\\config\\reportTemplate.xml";
        Element StyleElement = createReportxls.readRoot(styleXpath, filepath);
        HashMap hp = createReportxls.ParseStyle(StyleElement,wb,sheet);
        
        //提取表头配置
        String titleXpath = "report.testreport.title";
        titleXpath = "/"+titleXpath.replace('.', '/');
        Element titleElement = createReportxls.readRoot(titleXpath, filepath);
        
        // Sample header values referenced by {$0} to {$3}; no report name is appended here.
        ArrayList titleList = new ArrayList();
        titleList.add("总行");
        titleList.add("2009-07-14");
        titleList.add("2009-07-14");
        titleList.add("2009-07-14");
        createReportxls.CreateTitle(titleElement, wb, sheet, hp, titleList); 
        
        //提取表体配置
        String bodyXpath = "report.testreport.body";
        bodyXpath = "/"+bodyXpath.replace('.', '/');
        Element bodyElement = createReportxls.readRoot(bodyXpath, filepath);
        
        // Sample body data: list 0 holds branch labels and lists 1 and 2 hold numeric text, so a
        // template can total columns 1 and 2 or add them with "{$1}+{$2}".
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
        // CreateBody is used here, so columns marked totalY="yes" get total rows.
        createReportxls.CreateBody(bodyElement, wb, sheet, hp ,li);
     
        //输出Excel
        wb.write(fileOut);
        fileOut.close();
    }
}
