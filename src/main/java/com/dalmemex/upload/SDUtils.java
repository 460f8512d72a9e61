/*
 * Reads, writes, measures and deletes files named relative to the external storage root, giving
 * null, zero or no effect when storage is not mounted. The name-based helpers first resolve the
 * root through getSDPath, then hand a full path to writerFile or to the two-argument readFile.
 * loadFileFromSDCard loads a whole file into memory, and getFileName cuts a path down to its last
 * segment. Most I/O failures are printed or swallowed, so callers usually see null, 0 or nothing
 * instead of an exception; the two-argument readFile is the exception and throws IOException.
 */
package com.dalmemex.upload;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class SDUtils {
	public static String INFORM_SERVICE =
						"Android/data/com.android.BodyCode/FtSdkService.txt";// 日志存储位置
	public static String TimeLogTest = "TimeLog.txt";// show page time record路径

	/**
	 * 将数据写到SDCARD上的制定文件
	 * 
	 * @param obj
	 * @param fileName
	 */
	public static void logToSDCard(String obj, String fileName, boolean append) {
		// A null content or a null name makes the call do nothing; an unmounted card, which gives
		// a null root, does the same.
		if ((obj != null) && (fileName != null)) {
			String path = getSDPath();
			if (path != null) {
				String filePath = path + File.separator + fileName;
				writerFile(filePath, obj, append);
			}
		}
	}

	/**
	 * 判断当前设备是否存在sdcard，存在则返回其路径，否则返回null
	 */

	public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = false;
		// Only the MEDIA_MOUNTED state counts, so read-only mounts and every other state give
		// null.
		sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
			return sdDir.toString();
		}
		return null;
	}

	/**
	 * 输出文件内容
	 * 
	 * @param filePath
	 * @param content
	 */
	public static void writerFile(String filePath, String content, boolean append) {
		try {
			// Everything before the last '/' is taken as the folder, so missing parent directories
			// are created first; the path must contain a '/', otherwise substring(0, -1) throws.
			String folder = filePath.substring(0, filePath.lastIndexOf("/"));
			File folderFile = new File(folder);
			if (!folderFile.exists())
				folderFile.mkdirs();
			// With append true the text is added to the end of an existing file, and with false
			// the old contents are replaced; try-with-resources closes the writer even when write
			// fails.
			try (FileWriter fw = new FileWriter(filePath, append)) {
				fw.write(content);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取文件信息
	 */
	public static String readFile(String fileName) {
		String msg = null;
		try {
			String path = getSDPath();
			if (path != null) {
				// Any exception, including I/O errors thrown by the two-argument overload, is
				// swallowed, and null is returned.
				msg = readFile(path + File.separator + fileName, "utf-8");
			}
		} catch (Exception e) {
		}
		return msg;
	}

	/**
	 * 以字符将方式读取指定文件
	 * 
	 * @param filename
	 *        指定的文件路径
	 * @param encoding
	 *        字符集编码，如果为空则使用utf-8
	 * @return 文件的内容
	 * @throws IOException
	 */
	public static String readFile(String filename, String encoding) throws IOException {
		if (TextUtils.isEmpty(filename))
			return null;
		if (TextUtils.isEmpty(encoding)) {
			encoding = "utf-8";
		}
		File file = new File(filename);
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder("");
		// A directory or a missing file gives null instead of an exception.
		if (!file.isFile()) {
			return null;
		}
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
			String strline;
			while ((strline = reader.readLine()) != null) {
				// Lines are joined again with CRLF, added only when the builder already holds
				// text, so lines "a" and "b" become "a\r\nb"; because the check looks at content,
				// leading empty lines add no separator and are lost.
				if (!builder.toString().equals(""))
					builder.append("\r\n");
				builder.append(strline);
			}
			return builder.toString();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取指定文件的长度
	 * 
	 * @param fileName
	 *        指定的文件路径
	 */

	public static long readFileLength(String fileName) {
		long msg = 0;
		try {
			String path = getSDPath();
			if (path != null) {
				// File.length() returns 0 for a missing file, so 0 can mean absent, empty or no
				// card.
				msg = new File(path + File.separator + fileName).length();
			}
		} catch (Exception e) {
		}
		return msg;
	}

	/**
	 * 删除固定文件
	 * 
	 * @param fileName
	 */

	public static void deleteFile(String fileName) {
		try {
			String path = getSDPath();
			if (path != null) {
				// The result of delete is ignored, so a missing file is not treated as an error.
				new File(path + File.separator + fileName).delete();
			}
		} catch (Exception e) {
		}
	}

	public static byte[] loadFileFromSDCard(String fileName) {
		if (getSDPath() != null) {
			// A name that already starts with the storage root is used as it is; any other name is
			// placed under the root, so "a/b.mp4" becomes root + "/a/b.mp4".
			if (!fileName.startsWith(getSDPath())) {
				File screenFile = new File(getSDPath());
				if (!screenFile.exists()) {
					screenFile.mkdirs();
				}
				fileName = screenFile.getAbsolutePath() + File.separator + fileName;
			}
			BufferedInputStream bif = null;
			byte[] buffer = new byte[1024];
			try {
				int hasRead;
				bif = new BufferedInputStream(new FileInputStream(fileName));
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Copies in 1 KB chunks until read returns -1, so the whole file ends up in
				// memory.
				while ((hasRead = bif.read(buffer)) >= 0) {
					bos.write(buffer, 0, hasRead);
				}
				bos.flush();
				// The read buffer is replaced by the collected bytes; after any exception, control
				// falls through to return null.
				buffer = bos.toByteArray();
				return buffer;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bif != null) {
					try {
						bif.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
		return null;
	}
	// 截取视频地址获取name
	public static String getFileName(String str){
		//得到最后一个/的坐标
		if (str.lastIndexOf(File.separator) != -1){
			//有/
			str = str.substring(str.lastIndexOf(File.separator),str.length());
		}

		// The substring starts at the separator itself, so "/sdcard/v.mp4" gives "/v.mp4" with the
		// separator kept; a string without a separator comes back unchanged.
		return str;
	}
}
