/*
 * Builds report workbooks with create and createReportxls from the same data and template, reads
 * each .xls back with POI, and compares every row as cell text joined by '|'. A dynamic proxy acts
 * as the servlet request: it answers getRealPath with a chosen web root and records setAttribute
 * calls in attrs. This lets the tests check the download file name and point the template lookup
 * at another folder.
 */
package com.solvetec.mbank.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 报表工作簿: 模板 tmp/reportTemplet.xml (网站根 WORKDIR 下 reportTemplet/ 里的同一文件) 的 testreport。
 */
public class createTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Map<String, Object> attrs = new HashMap<String, Object>();

	/**
	 * 容器交来的请求: 网站根为 root, 记下 setAttribute
	 */
	private HttpServletRequest request(final String root) {
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> {
					if (m.getName().equals("setAttribute"))
						attrs.put((String) a[0], a[1]);
					// getRealPath returns root whatever its argument; every other method returns
					// null.
					return m.getName().equals("getRealPath") ? root : null;
				});
	}

	/**
	 * 与 create.main 同样的数据: 表头(机构, 起止日期), 表体各列(机构, 笔数, 金额)
	 */
	private static ArrayList rows() {
		// The body is column-wise, one list each for branch names, counts and amounts; the header
		// list holds the branch and the start and end dates.
		ArrayList body = new ArrayList();
		body.add(new ArrayList(Arrays.asList("总行", "支行1", "支行2")));
		body.add(new ArrayList(Arrays.asList("100", "20", "40")));
		body.add(new ArrayList(Arrays.asList("1100.5", "120", "140")));
		return new ArrayList(Arrays.asList(new ArrayList(Arrays.asList("总行", "2009-07-01", "2009-07-14")), body));
	}

	private static final List<String> ROWS = Arrays.asList("总行业务统计报表", "总行|2009-07-01|2009-07-14",
			"机构|笔数|金额", "总行|100.0|1100.5", "支行1|20.0|120.0", "支行2|40.0|140.0");

	/**
	 * 读回工作簿: 每行各格以 | 相隔
	 */
	private static List<String> read(File f) throws Exception {
		// The stream is closed once the workbook is loaded.
		FileInputStream in = new FileInputStream(f);
		HSSFSheet sheet = new HSSFWorkbook(in).getSheetAt(0);
		in.close();
		List<String> lines = new ArrayList<String>();
		for (int r = 0; r <= sheet.getLastRowNum(); r++) {
			HSSFRow row = sheet.getRow(r);
			String line = "";
			for (short c = 0; c < row.getLastCellNum(); c++)
				line += (c == 0 ? "" : "|") + row.getCell(c);
			lines.add(line);
		}
		return lines;
	}

	@Test
	public void reportWithTotalRow() throws Exception {
		String root = System.getProperty("WORKDIR");
		// Passing 1 adds "(日报)" to the title and a total row: 100+20+40 gives 160.0 and
		// 1100.5+120+140 gives 1360.5.
		List<String> expected = new ArrayList<String>(ROWS);
		expected.set(0, "总行业务统计报表(日报)");
		expected.add("总计|160.0|1360.5");
		File f = tmp.newFile("a.xls");
		create.createReport(f.getPath(), "testreport", rows(), 1, "admin", "100000", "总行", request(root));
		assertEquals(expected, read(f));
		// fileName is the URL-encoded org code, title and user.
		assertEquals(URLEncoder.encode("100000业务统计报表(日报)-admin.xls", "UTF-8"), attrs.get("fileName"));
		File g = tmp.newFile("b.xls");
		createReportxls.createReport(g.getPath(), "testreport", rows(), 1, "admin", "100000", "总行", request(root));
		assertEquals(expected, read(g));
		try {
			// The temporary folder has no reportTemplet/ subfolder, so the call must fail with
			// this message.
			create.createReport(f.getPath(), "testreport", rows(), 1, "admin", "100000", "总行", request(tmp.getRoot().getPath()));
			fail("网站根下没有模板");
		} catch (Exception e) {
			assertEquals("配置文件读取失败:配置文件不存在!", e.getMessage());
		}
	}

	@Test
	public void cellsWithoutSpansAreNotMerged() throws Exception {
		File web = tmp.newFolder("web", "reportTemplet");
		String templet = new String(Files.readAllBytes(Paths.get(System.getProperty("WORKDIR"), "tmp", "reportTemplet.xml")), "UTF-8");
		// Only the span attributes of the copy are emptied; the output must still match, so empty
		// spans merge no cells.
		Files.write(new File(web, "reportTemplet.xml").toPath(), templet.replace("rowspace=\"0\" colspace=\"0\"", "rowspace=\"\" colspace=\"\"").getBytes("UTF-8"));
		List<String> expected = new ArrayList<String>(ROWS);
		expected.set(0, "总行业务统计报表(日报)");
		expected.add("总计|160.0|1360.5");
		File f = tmp.newFile("a.xls");
		// web.getParent() is the temporary "web" folder that holds reportTemplet/.
		create.createReport(f.getPath(), "testreport", rows(), 1, "admin", "100000", "总行", request(web.getParent()));
		assertEquals(expected, read(f));
		File g = tmp.newFile("b.xls");
		createReportxls.createReport(g.getPath(), "testreport", rows(), 1, "admin", "100000", "总行", request(web.getParent()));
		assertEquals(expected, read(g));
	}

	@Test
	public void reportByFklHasNoTotalRow() throws Exception {
		File f = tmp.newFile("a.xls");
		create.createReportByFkl(f.getPath(), "testreport", rows(), "admin", "100000", "总行", request(System.getProperty("WORKDIR")));
		// createReportByFkl adds neither the "(日报)" suffix nor a total row, and its file name has
		// no hyphen before the user.
		assertEquals(ROWS, read(f));
		assertEquals(URLEncoder.encode("100000业务统计报表admin.xls", "UTF-8"), attrs.get("fileName"));
		// 不经请求: 模板取自 WORKDIR/tmp/
		File g = tmp.newFile("b.xls");
		createReportxls.createReportByFkl(g.getPath(), "testreport", rows(), "admin", "100000", "总行");
		assertEquals(ROWS, read(g));
	}
}
