// Stand-in for the maker's com.ibm.juno REST framework, which is not served: only what this project calls.
package com.ibm.juno.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Stream helpers.
 */
public class IOUtils {

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String read(InputStream in) throws IOException {
		return read(in, Charset.forName("UTF-8"));
	}

	/**
	 * Reads the whole stream as text in the given character set and closes it.
	 */
	public static String read(InputStream in, Charset charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pipe(in, out, true, true);
		return new String(out.toByteArray(), charset);
	}

	/**
	 * Copies everything from in to out, closing either stream afterwards when asked to.
	 */
	public static void pipe(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			out.flush();
		} finally {
			if (closeIn)
				in.close();
			if (closeOut)
				out.close();
		}
	}
}
