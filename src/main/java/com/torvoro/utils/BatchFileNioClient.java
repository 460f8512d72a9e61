/*
 * Sends a batch of upload items or local files to the upload server over a blocking SocketChannel
 * and reports whether the server answered with RET_SUCCESS. Each call opens a new channel and
 * connects through connectToServer. On first use that step resolves the host and port from
 * Constant, caches them in serverSocketAddress and makes up to three connect attempts. The channel
 * then goes to BatchFileNioClientHandler, which writes the frame and reads the reply, and it is
 * closed afterwards. The resolved address persists across calls, and a failed lookup is retried on
 * the next send.
 */
package com.torvoro.utils;

import com.torvoro.data.BatchUploadItem;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.List;

public class BatchFileNioClient {
	/**
	 * Null until a lookup succeeds; while it stays null, every send returns false without writing
	 * anything.
	 */
	private SocketAddress serverSocketAddress;

	/**
	 * Returns true only when the whole decoded reply equals RET_SUCCESS. Any exception from
	 * opening, connecting, writing or reading is swallowed and yields false.
	 */
	public synchronized boolean sendBatchData(List<BatchUploadItem> batchList) throws Exception {
		boolean res = false;
		BatchFileNioClientHandler handler = new BatchFileNioClientHandler();
		try {
			socketChannel = SocketChannel.open();
			if (connectToServer(socketChannel)) {
				if (serverSocketAddress != null) {
					handler.sendBatchData(socketChannel, batchList);
					// The handler shut down output after writing, so the server sees end of
					// stream. receiveData then reads until the server closes and also closes the
					// channel.
					String data = handler.receiveData(socketChannel);
					if (data != null) {
						if (RET_SUCCESS.equals(data))
							res = true;
					}
				}
			}
		} catch (Exception e)

		{
			try {
				socketChannel.socket().close();
				socketChannel.close();
				socketChannel = null;
			} catch (Exception e2) {
			}
		} finally {
			// Runs on every path, so the channel is closed and the field cleared before returning.
			// Errors while closing are ignored.
			try {
				socketChannel.socket().close();
				socketChannel.close();
				socketChannel = null;
			} catch (Exception e2) {
			}
		}
		return res;
	}

	/**
	 * Holds the channel of the synchronized item-list send so closeChannel can reach it; it is
	 * null again once that send returns.
	 */
	SocketChannel socketChannel = null;

	/**
	 * Shuts down both directions before closing. If no send is in progress the field is null, and
	 * the resulting exception is caught and printed.
	 */
	public void closeChannel() {
		try {
			socketChannel.socket().shutdownInput();
			socketChannel.socket().shutdownOutput();

			socketChannel.socket().close();
			socketChannel.close();
			socketChannel = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as the item-list overload, but the channel is a local variable, so closeChannel
	 * cannot reach it. The handler loads each file fully into memory before sending.
	 */
	public boolean sendBatchData(List<File> fileList, String uname) throws Exception {
		boolean res = false;
		BatchFileNioClientHandler handler = new BatchFileNioClientHandler();
		SocketChannel socketChannel = null;
		try {
			socketChannel = SocketChannel.open();
			if (connectToServer(socketChannel)) {
				if (serverSocketAddress != null) {
					handler.sendBatchData(socketChannel, fileList, uname);
					String data = handler.receiveData(socketChannel);
					if (data != null) {
						if (RET_SUCCESS.equals(data))
							res = true;
					}

				}
			}
		} catch (Exception e) {
			try {
				socketChannel.socket().close();
				socketChannel.close();
			} catch (Exception e2) {
			}
		} finally {
			try {
				socketChannel.socket().close();
				socketChannel.close();
			} catch (Exception e2) {
			}
		}
		return res;

	}

	private static SocketAddress getSocketAddress() throws UnknownHostException {
		// Setup to connect to the NIO server on the correct port
		InetAddress localMyEmsAddress = InetAddress.getByName(
				Constant.getInstance().getONLY_UPLOAD_FILE_SERVER_DOMAIN());
		SocketAddress socketAddress = new InetSocketAddress(localMyEmsAddress,
				Constant.getInstance().getUPLOAD_FILE_SERVER_PORT());
		return socketAddress;
	}

	/**
	 * Each attempt uses an 8000 ms connect timeout and then sets a 12000 ms read timeout. A failed
	 * attempt waits 1500 ms before the next. With three attempts that all hit the timeout, this
	 * can take about 3×8000+2×1500 = 27000 ms before returning false.
	 */
	private boolean connectToServer(SocketChannel socketChannel) throws InterruptedException {
		boolean res = false;
		if (serverSocketAddress == null) {
			tryToGetServerSocketAddress();
		}

		if (serverSocketAddress == null) {
			return false;
		}

		// Connect to the NIO server, up to three attempts
		try {
			socketChannel.socket().connect(serverSocketAddress, 8000);
			socketChannel.socket().setSoTimeout(12000);
			res = true;
		} catch (Exception e1) {
		}

		if (!res) {
			Thread.sleep(1500);
			try {

				socketChannel.socket().connect(serverSocketAddress, 8000);
				socketChannel.socket().setSoTimeout(12000);
				res = true;
			} catch (Exception e1) {
				res = false;
			}
		}

		if (!res) {
			Thread.sleep(1500);
			try {
				socketChannel.socket().connect(serverSocketAddress, 8000);
				socketChannel.socket().setSoTimeout(12000);

				res = true;
			} catch (Exception e1) {
				res = false;
			}

		}

		return res;
	}

	/**
	 * A failed lookup prints the trace and leaves the address null, so the next connect attempt
	 * tries resolving again.
	 */
	private synchronized void tryToGetServerSocketAddress() {
		try {
			serverSocketAddress = getSocketAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			serverSocketAddress = null;
		}
	}

	/**
	 * Exact reply text that marks a batch as accepted, compared case-sensitively after decoding
	 * with the upload charset.
	 */
	public static final String RET_SUCCESS = "SUCCESS";

}
