/*
 * Static file helpers over java.io: creating, overwriting and reading text files, loading a
 * pipe-delimited file from the configured project directory, and creating directories. writeFile
 * goes through createFile, so any old file is removed before writing. The other helpers stand
 * alone, and none keeps state.
 */
package com.solvetec.mbank.util;

import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class FileUtil {
	
	/**
	 * 方法描述：创建文件
	 * @param filePath：String 文件完整路径
	 * @return boolean 是否创建成功，成功则返回true
	 * @throws IOException
	 * @see FileUtil
	 */
	public static boolean createFile(String filePath) throws IOException {
		boolean flag = true;
		File f = new File(filePath);
		// The delete result is ignored, so createNewFile returns false when the old file is still
		// there; a missing parent directory makes it throw instead.
		if (f.exists()) {
			f.delete();
		}
		flag = f.createNewFile();

		return flag;
	}
	
	public static void writeFile(String filePath, String str) throws IOException {
		// Writes only when createFile reports a fresh file; on false nothing is written and no
		// error is raised. FileWriter uses the platform default charset.
		if (createFile(filePath)) {
			File file = new File(filePath);
			FileWriter fw = new FileWriter(file, false);
			fw.write(str);
			fw.flush();
			fw.close();
		}
	}
	
	public static String readFile(String filePath) throws IOException {
		String readStr = "";
		File file = new File(filePath);
		FileReader fileread = new FileReader(file);
		BufferedReader bufread = new BufferedReader(fileread);
		try {
			String read = null;
			// Line breaks are dropped, so a file with lines "a" and "b" reads back as "ab".
			while ((read = bufread.readLine()) != null) {
				readStr = readStr + read;
			}
		} finally {
			bufread.close();
		}
		return readStr;
	}
	
	public static Vector readNoticeFile(String fileName){
		Vector vNotice = new Vector();
		// The configured value is joined directly to fileName, so it must end with a separator to
		// name a path inside that directory.
		String filePath = SystemConfigUtil.getConfigValue("SystemConfig.project.filePath")+fileName;
		try{
			File file = new File(filePath);
			FileReader fileread = new FileReader(file);
			BufferedReader bufread = new BufferedReader(fileread);
			try {
				String read = null;
				while ((read = bufread.readLine()) != null) {
					// Each line becomes one String array split on '|'; String.split drops trailing
					// empty fields, so "a|b||" gives two elements.
					String[] str = read.split("\\|");
					vNotice.add(str);
				}
			} finally {
				bufread.close();
			}
			return vNotice;
			
		}catch(Exception e){
			// A missing file or a read error is only logged, and the lines read so far are
			// returned.
			LogUtil.log("文件："+filePath+"不存在！");
		}
		return vNotice;
	}
	
	/**
	 * 方法描述：创建目录
	 * @param folderPath：String 文件夹完整路径
	 * @see FileUtil
	 */
	public static void createFolder(String folderPath){
		File file = new File(folderPath);
		// mkdirs also creates any missing parent directories.
		if(!file.exists()||!file.isDirectory())
		{
			file.mkdirs();
		}		
	}
	
	public static void main(String[] args) {
		Vector vNotice = FileUtil.readNoticeFile("G:/workspace/jsMobileBank/udtfile/kdm001.data");
		for(int i=0;i<vNotice.size();i++){
			String[] str = (String[])vNotice.get(i);
			for(int j=0;j<str.length;j++)
				System.out.println(str[j]);
		}
	}
}
