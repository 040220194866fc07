// Stand-in for the Zebra printer SDK class com.zebra.sdk.util.internal.Base64 (the SDK is not
// served by any registry): Base64.OutputStream encodes what is written to it into the wrapped
// stream (option ENCODE, with DO_BREAK_LINES lines of 76 characters), using java.util.Base64.
package com.zebra.sdk.util.internal;

import java.io.FilterOutputStream;

public class Base64 {

	private static final int ENCODE = 1;
	private static final int DO_BREAK_LINES = 8;

	public static class OutputStream extends FilterOutputStream {

		public OutputStream(java.io.OutputStream out, int options) {
			super(encoder(out, options));
		}

		private static java.io.OutputStream encoder(java.io.OutputStream out, int options) {
			if ((options & ENCODE) == 0) {
				throw new IllegalArgumentException("Only ENCODE is supported, options " + options);
			}
			if ((options & DO_BREAK_LINES) != 0) {
				return java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).wrap(out);
			}
			return java.util.Base64.getEncoder().wrap(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws java.io.IOException {
			out.write(b, off, len);
		}
	}
}
