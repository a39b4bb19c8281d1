package com.pelvobex.mid.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 文件操作类
 */

public class FileUtil {

	/**
	 * @方法名：isSDCardReady
	 *
	 * @描述：判断SDCard是否已经准备就绪
	 */
	public static boolean isSDCardReady() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * <p>
	 * 描述：文件拷贝
	 *
	 * @param in
	 *            输入流（源文件流）
	 * @param outfilepath
	 *            拷贝完成后的文件存放路径 （包括文件名）
	 * @return 0成功，-1 失败
	 */
	public static int copyFile(InputStream in, String outfilepath) {
		try {
			File outfile = new File(outfilepath);
			if (!outfile.exists()) {
				outfile.createNewFile();
			}
			// Opens in append mode, so an existing target keeps its content and the copied bytes
			// go after it. Closes the caller's input stream as well as the output, also on failure.
			try (InputStream input = in; FileOutputStream fos = new FileOutputStream(outfile, true)) {
				byte[] buffer = new byte[1024];
				int readLen;

				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while ((readLen = input.read(buffer)) != -1) {
					fos.write(buffer, 0, readLen);
				}
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * <p>
	 * 描述：文件拷贝
	 *
	 * @param infilepath
	 *            拷贝的文件 （包括文件名）
	 * @param outfilepath
	 *            拷贝完成后的文件存放路径 （包括文件名）
	 * @return 0成功，-1 失败
	 */
	public static int copyFile(String infilepath, String outfilepath) {

		if (infilepath == null || outfilepath == null) {
			return -1;
		} else if (infilepath.equals(outfilepath)) {
			return 0;
		}

		try {
			File infile = new File(infilepath);
			File outfile = new File(outfilepath);

			if (!infile.exists()) {
				return -1;
			} else if (!outfile.exists()) {
				outfile.createNewFile();
			}

			// Append mode here too, so repeated copies to one target accumulate.
			try (FileInputStream fis = new FileInputStream(infile);
					FileOutputStream fos = new FileOutputStream(outfile, true)) {
				byte[] buffer = new byte[1024];
				int readLen;

				while ((readLen = fis.read(buffer)) != -1) {
					fos.write(buffer, 0, readLen);
				}
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 *
	 * <p>
	 * 描述：文件拷贝
	 *
	 * @param infile
	 *            源文件
	 * @param outfile
	 *            目标文件（追加写入）
	 * @return true 成功，false 失败
	 */
	public static final boolean copyFile(File infile, File outfile) {
		FileInputStream input = null;
		FileOutputStream output = null;

		byte buf[] = new byte[1024];

		boolean ret = false;
		int len;
		try {
			input = new FileInputStream(infile);
			// Append mode, like the other copy methods.
			output = new FileOutputStream(outfile, true);

			while ((len = input.read(buf)) != -1) {
				output.write(buf, 0, len);
			}
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed in finally, whether or not the copy succeeded.
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * <p>
	 * 描述：创建Sdcard文件
	 *
	 * @hide
	 * @param filepath
	 *            文件名（包括子目录）
	 * @return true:成功,false:失败
	 */
	public static boolean newSdcardFile(String filepath) {
		File file;
		// The path is taken relative to the external storage root.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + filepath;
		try {
			file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}
			// Returns true both when the file was created and when it already existed.
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * <p>
	 * 描述：读取文件内容
	 *
	 * @param filePath 文件路径
	 * @return 文件内容(如文件读取失败, 返回null)
	 */
	public static byte[] read(String filePath) {
		File f = new File(filePath);
		if(!f.exists()) {
			return null;
		}

		// The whole file goes into one array sized from its current length.
		int length = (int) f.length();

		byte[] buf = new byte[length];

		int pos = 0;
		try (FileInputStream fis = new FileInputStream(f)) {
			int rdlen = 0;
			// read may return fewer bytes than asked for, so the loop repeats until the array is
			// full or read returns 0 or -1.
			while (true) {
				rdlen = fis.read(buf, pos, length - pos);
				if (rdlen > 0) {
					pos += rdlen;
					if (pos < length) {
						continue;
					}
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// If the stream ended early, null is returned rather than a partly filled buffer.
		if(pos != length){
			return null;
		}
		return buf;
	}

	/**
	 * <p>
	 * 描述：读Sdcard文件
	 *
	 * @param filepath
	 *            文件名（包括子目录）
	 * @param buf
	 *            存放读取的数据
	 * @return >=0:读取数据的长度，-1，读取失败
	 */
	public static int readSdcardFile(String filepath, byte[] buf) {
		File file;
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + filepath;

		try {
			file = new File(path);
			if (!file.exists()) {
				return -1;
			}
			try (FileInputStream fis = new FileInputStream(file)) {
				int offset = 0;
				int len = 0;
				// 缓冲区已满时停止读取
				while (offset < buf.length && (len = fis.read(buf, offset, buf.length - offset)) != -1) {
					offset += len;
				}
				// The count of bytes actually read; file content beyond buf.length is not read.
				return offset;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * <p>
	 * 描述：写文件 如果文件路径不存在会创建该路径.
	 *
	 * @param file 文件对象
	 * @param buf 写内容(字节数据)
	 * @return true 写文件成功,false 写文件失败
	 */
	public static boolean writeFile(File file, byte[] buf) {
		FileOutputStream fos = null;
		try {
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			// Opened without append, so existing content is replaced.
			fos = new FileOutputStream(file);
			fos.write(buf);
			fos.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * <p>
	 * 描述：写Sdcard文件
	 *
	 * @param filepath
	 *            文件名（包括子目录）
	 * @param buf
	 *            写入的数据
	 * @return true,写成功，false,写失败
	 */
	public static boolean writeSdcadFile(String filepath, byte[] buf) {
		File file;
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + filepath;
		try {
			file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}
			// false means overwrite, unlike the copy methods.
			try (FileOutputStream fos = new FileOutputStream(file, false)) {
				fos.write(buf);
				fos.flush();
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
