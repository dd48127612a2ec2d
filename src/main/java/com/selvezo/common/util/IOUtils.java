package com.selvezo.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public final class IOUtils {

	private IOUtils() {
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Logger.v("Close failed:", e.getMessage());
			}
		}
	}

	/**
	 * A Socket is Closeable only from API 19.
	 */
	public static void closeQuietly(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Logger.v("Close failed:", e.getMessage());
			}
		}
	}

	/**
	 * The UTF-8 bytes of s.
	 */
	public static byte[] toByteArrayQuietly(String s) {
		try {
			return s.getBytes(Common.UTF_8);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies until the end of in; neither stream is closed. Returns the count copied.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		long count = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * Blocks until len bytes are read or the stream ends; returns the count read, less than len
	 * only at the end of the stream.
	 */
	public static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		int count = 0;
		while (count < len) {
			int n = in.read(buf, off + count, len - count);
			if (n < 0) {
				break;
			}
			count += n;
		}
		return count;
	}
}
