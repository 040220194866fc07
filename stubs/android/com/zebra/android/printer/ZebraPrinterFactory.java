// Stand-in for the Zebra printer SDK class ZebraPrinterFactory (the SDK is not served by any
// registry): gives a CPCL printer on an open connection. Its status is read from the connection,
// and printImage sends the bitmap as a CPCL label with an EG (expanded graphics) command, one bit
// per pixel, dark pixels printed.
package com.zebra.android.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;

public class ZebraPrinterFactory {

	public static ZebraPrinter getInstance(final ZebraPrinterConnection connection)
			throws ZebraPrinterConnectionException, ZebraPrinterLanguageUnknownException {
		if (connection == null || !connection.isConnected()) {
			throw new ZebraPrinterConnectionException("The connection is not open");
		}
		return new ZebraPrinter() {

			public PrinterLanguage getPrinterControlLanguage() {
				return PrinterLanguage.CPCL;
			}

			public PrinterStatus getCurrentStatus() throws ZebraPrinterConnectionException {
				return new PrinterStatus(connection);
			}

			public GraphicsUtil getGraphicsUtil() {
				return new GraphicsUtil() {
					public void printImage(Bitmap image, int x, int y, int width, int height, boolean insideFormat)
							throws ZebraPrinterConnectionException {
						connection.write(toCpcl(image, x, y, width, height, insideFormat).getBytes());
					}
				};
			}
		};
	}

	static String toCpcl(Bitmap image, int x, int y, int width, int height, boolean insideFormat) {
		if (width > 0 && height > 0) {
			image = Bitmap.createScaledBitmap(image, width, height, false);
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int rowBytes = (w + 7) / 8;
		StringBuilder sb = new StringBuilder();
		if (!insideFormat) {
			sb.append("! 0 200 200 ").append(y + h).append(" 1\r\n");
		}
		sb.append("EG ").append(rowBytes).append(' ').append(h).append(' ').append(x).append(' ').append(y).append(' ');
		for (int row = 0; row < h; row++) {
			for (int b = 0; b < rowBytes; b++) {
				int bits = 0;
				for (int i = 0; i < 8; i++) {
					int col = b * 8 + i;
					if (col < w) {
						int p = image.getPixel(col, row);
						int lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
						if (Color.alpha(p) >= 128 && lum < 128) {
							bits |= 0x80 >> i;
						}
					}
				}
				sb.append(String.format("%02X", bits));
			}
		}
		sb.append("\r\n");
		if (!insideFormat) {
			sb.append("PRINT\r\n");
		}
		return sb.toString();
	}
}
