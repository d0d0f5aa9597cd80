/*
 * Writes an .xls branch-code mapping with JXL, runs excelChargeForJgm.jgmInsert on it, and reads
 * back the jgmcorinfo rows this run created. The expected rows are those whose old code exists in
 * fm_jgm, in new-code order; the header row is not among them.
 */
package com.solvetec.mbank.test;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestDb;
import com.solvetec.platform.database.custom.CustomRow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class excelChargeForJgmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void insertsKnownBranchesSkipsUnknown() throws Exception {
		// The run prefix keeps the new codes unique per run; the LIKE pattern run + '_' matches
		// exactly the one-digit suffixes 1 to 3.
		String run = "14" + System.currentTimeMillis() % 100000;
		// 对照表在第二张工作表, 首行为标题; 旧机构 110000、120000 在 fm_jgm 中, 第三行的没有
		String[][] sheet = { { "旧机构码", "旧机构名称", "新机构码", "新机构名称" },
				{ "110000", "南京分行", run + "1", "南京分行营业部" },
				{ run + "9", "无此机构", run + "2", "某支行" },
				{ "120000", "苏州分行", run + "3", "苏州分行营业部" } };
		File f = tmp.newFile("jgm.xls");
		WritableWorkbook wb = Workbook.createWorkbook(f);
		// An empty first sheet means the mapping can only be found on the second sheet.
		wb.createSheet("说明", 0);
		WritableSheet s = wb.createSheet("对照表", 1);
		for (int r = 0; r < sheet.length; r++)
			for (int c = 0; c < 4; c++)
				s.addCell(new Label(c, r, sheet[r][c]));
		// JXL puts the cells into the file on write(); close() comes after it.
		wb.write();
		wb.close();

		excelChargeForJgm ex = new excelChargeForJgm();
		ex.jgmInsert(f.getPath());
		ex.returnConnection();

		List<String> rows = new ArrayList<String>();
		for (CustomRow row : TestDb.rows("select old_jgm, old_jgmc, new_jgm, new_jgmc from jgmcorinfo where new_jgm like '"
				+ run + "_' order by new_jgm"))
			rows.add(row.getColValue(1) + "," + row.getColValue(2) + "," + row.getColValue(3) + "," + row.getColValue(4));
		// The old code of the row with suffix 2 is not in fm_jgm, so only suffixes 1 and 3 appear.
		assertEquals(Arrays.asList("110000,南京分行," + run + "1,南京分行营业部", "120000,苏州分行," + run + "3,苏州分行营业部"), rows);
	}
}
