/*
 * Builds the binary upload frame, writes it to a caller-supplied SocketChannel, and reads the
 * server's reply. The item-list sendBatchData computes the exact frame size, fills one ByteBuffer,
 * writes it, then shuts down output so the server sees end of request. receiveData must follow,
 * because it reads until the server closes, decodes the bytes, and closes the channel itself. The
 * file-list overload turns each file into an in-memory item and delegates. No state is kept
 * between calls.
 */
package com.torvoro.utils;

import com.torvoro.data.BatchUploadItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class BatchFileNioClientHandler {


	/**
	 * Reads in 7-byte chunks until read returns -1; the 7-byte reply SUCCESS fits in one chunk. A
	 * read exception discards what was gathered and returns null rather than partial text.
	 */
	public String receiveData(SocketChannel socketChan) throws IOException {
		String data = null;
		boolean readFailed = false;
		ByteBuffer buffer = ByteBuffer.allocate(7);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while (true) {
			// Wait for the NIO server to send data
			try {
				int readSize = socketChan.read(buffer);

				if (readSize < 0) {
					break;
				}

				// The buffer is flipped so exactly readSize bytes are copied out, then cleared for
				// the next read.
				buffer.flip();
				byte[] temp = new byte[readSize];
				buffer.get(temp);
				baos.write(temp);
				buffer.clear();
			} catch (Exception e) {
				readFailed = true;
				break;
			}
		}
		try {

			if (!readFailed) {
				byte[] temp = baos.toByteArray();
				// Decoded with the charset named by Constant; an unsupported name is caught and
				// leaves the result null.
				data = new String(temp, Constant.getInstance().getUPLOAD_FILE_SERVER_FILE_CODE());
			}

		} catch (Exception ee) {
		} finally {
			try {
				socketChan.socket().shutdownInput();
				socketChan.socket().close();
				socketChan.close();
			} catch (Exception e) {
			}

			try {
				baos.close();
			} catch (Exception ex) {
			}
		}

		return data;
	}

	/**
	 * Sizes the array from file.length() cast to int. The loop stops when the array is full,
	 * because a zero-length read returns 0, or when the stream ends.
	 */
	private byte[] makeFileToByte(File file) throws IOException {

		FileInputStream fis = new FileInputStream(file);
		BufferedInputStream bufferedInputStream = new BufferedInputStream(fis);
		int len = (int) file.length();
		byte[] fileData = new byte[len];
		int start = 0;
		while (true) {
			int n = bufferedInputStream.read(fileData, start, len - start);
			if (n <= 0)
				break;
			start += n;
		}
		bufferedInputStream.close();
		fis.close();
		return fileData;
	}

	/**
	 * Frame, all ints big-endian: total length, type (2 for several items, 1 for one), "torvoro",
	 * the first item's username, then name and data for each item, then "EN". Each string and data
	 * block is preceded by its length.
	 */
	public void sendBatchData(SocketChannel socketChan, List<BatchUploadItem> batchList) throws IOException {
		ByteBuffer commandToSend = null;
		try {
			// The 8 bytes cover the total-length int and the type int. Example: one item with
			// username "ab", filename "f.txt" and 10 data bytes gives 8 + (4+7) + (4+2) +
			// (4+5+4+10) + 6 = 54 bytes.
			int packageSize = 8;
			// Lengths use getBytes() with the default charset, the same call used when writing, so
			// the computed size matches what is put. An empty list throws here; the exception is
			// printed, nothing is written, and output is still shut down.
			int userBytes = 4 + batchList.get(0).username.getBytes().length;
			int tokenBytes = 4 + "torvoro".getBytes().length;
			int sizeBytes = getTotalByteOfBatch(batchList);

			// A 4-byte length plus the two bytes of "EN".
			int langBytes = 6;// 4+EN(语言字节数)

			int totalLen = packageSize + tokenBytes + userBytes + sizeBytes + langBytes;
			commandToSend = ByteBuffer.allocate(totalLen);

			// write packagesize
			commandToSend.putInt(totalLen);
			if (batchList.size() > 1)
				commandToSend.putInt(2);
			else
				commandToSend.putInt(1);

			commandToSend.putInt("torvoro".getBytes().length);
			commandToSend.put(("torvoro").getBytes());
			commandToSend.putInt(batchList.get(0).username.getBytes().length);
			// Only the first item's username is sent, even if later items carry different ones.
			commandToSend.put(batchList.get(0).username.getBytes());
			for (BatchUploadItem item : batchList) {
				commandToSend.putInt(item.filename.getBytes().length);
				commandToSend.put(item.filename.getBytes());
				commandToSend.putInt(item.fileData.length);
				commandToSend.put(item.fileData);
			}
			
			//add langData
			commandToSend.putInt(2);
			commandToSend.put(("EN").getBytes());

			// 开始读出我们写入的Buffer
			commandToSend.flip();

			// The channel is in blocking mode, so this single write sends the whole buffer.
			socketChan.write(commandToSend);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				if (commandToSend != null)
					commandToSend.clear();
				// Runs even after an exception, so the server always reaches end of stream and can
				// answer.
				socketChan.socket().shutdownOutput();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Adds, for each item, a 4-byte length prefix plus the filename bytes and a 4-byte prefix plus
	 * the data bytes.
	 */
	private int getTotalByteOfBatch(List<BatchUploadItem> batchList) {
		int res = 0;
		for (int i = 0; i < batchList.size(); i++) {
			BatchUploadItem item = batchList.get(i);
			res += 4 + item.filename.getBytes().length;
			res += 4 + item.fileData.length;
		}

		return res;
	}

	/**
	 * Every item gets uname and the file's absolute path; an unreadable file throws before
	 * anything is sent.
	 */
	public void sendBatchData(SocketChannel socketChan, List<File> fileList, String uname) throws IOException {
		List<BatchUploadItem> list = new ArrayList<BatchUploadItem>();
		for (int i = 0; i < fileList.size(); i++) {
			File file = fileList.get(i);
			BatchUploadItem item = new BatchUploadItem(uname, file.getName(),
					makeFileToByte(file), file.getAbsolutePath());
			list.add(item);
		}
		this.sendBatchData(socketChan, list);

	}



}
