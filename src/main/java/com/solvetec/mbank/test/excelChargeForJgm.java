/*
 * Copies four-column rows from an Excel sheet into the jgmcorinfo table, but only for rows whose
 * first-column code exists in fm_jgm. jgmInsert reads the sheet with the jxl library, looks each
 * code up, then builds and runs an insert; main runs it against a fixed file path. Every exception
 * is logged and ends the run without being rethrown.
 */
package com.solvetec.mbank.test;

import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.base.BaseDatabase;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;
import com.ibm.db2.jcc.am.SqlException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class excelChargeForJgm extends BaseDatabase
{
	public void jgmInsert(String filePath)
	{			
		new ArrayList();
		/**
		 * 文件数据流
		 */
		InputStream fs  = null;
		
		/**
		 * Excel工作簿
		 */
		Workbook    wb  = null;
				
		try
		{
			fs = new FileInputStream(filePath);
			wb = Workbook.getWorkbook(fs);
			// getSheet is zero-based, so index 1 is the second sheet; the loop starts at row 1,
			// skipping row 0.
			Sheet s = wb.getSheet(1);
			Cell cell  		= null;
			String oldJgm 	= "";
			String oldJgmC 	= "";
			String newJgm 	= "";
			String newJgmC 	= "";
			String strSql		= "";
			String sql			= "";
			for(int j = 1;j<s.getRows();j++)
			{
				oldJgm 		= s.getCell(0, j).getContents().trim();				
				// Blank first-column cells are skipped without a lookup.
				if(!oldJgm.equals(""))
				{
					// Doubling single quotes keeps a quote inside a value from ending the SQL
					// string literal.
					strSql		= "select * from fm_jgm where jgm = '"+oldJgm.replace("'","''")+"'";
					CustomRow cr = executeQueryByPK(strSql,this.getConnection());
					if(cr==null)
					   LogUtil.log("fm_jgm中没有找到该机构："+oldJgm);
					else
					{
						// Columns 1 and 3 pass through SystemUtilEncoding.toISO before storage;
						// columns 0 and 2 are stored as read.
						oldJgmC 	= SystemUtilEncoding.toISO(s.getCell(1, j).getContents().trim());
						newJgm 		= s.getCell(2, j).getContents().trim();
						newJgmC 	= SystemUtilEncoding.toISO(s.getCell(3, j).getContents().trim());
							
						/**
						 * 拼装SQL
						 */
						sql = "insert into jgmcorinfo values('";
						sql = sql + oldJgm.replace("'","''")+"','";
						sql = sql + oldJgmC.replace("'","''")+"','";
						sql = sql + newJgm.replace("'","''")+"','";
						sql = sql + newJgmC.replace("'","''")+"')";
						this.executeSql(sql,this.getConnection());
					}
					
				}	
			}	
								
		} catch (FileNotFoundException e)
		{
			// One try covers the whole loop, so the first failure stops the remaining rows, and
			// nothing here undoes inserts already made; FileNotFoundException must be caught
			// before IOException, its superclass.
			LogUtil.log(e,e.getMessage(),"err");
		} catch (BiffException e)
		{
			LogUtil.log(e,e.getMessage(),"err");
		} catch (IOException e)
		{
			LogUtil.log(e,e.getMessage(),"err");
		}
		catch (SqlException e)
		{
			LogUtil.log(e,e.getMessage(),"err");
		}
		catch (Exception e)
		{
			LogUtil.log(e,e.getMessage(),"err");
		}
	}	
	
	public static void main(String[] args)
	{
		excelChargeForJgm ex = new excelChargeForJgm();
		String filePath = "C:/YZBCTBCT_新旧机构对照表(1).xls";
		ex.jgmInsert(filePath);
	}
}
