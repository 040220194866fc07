// Stand-in for the Zebra printer SDK interface GraphicsUtil (the SDK is not served by any
// registry): prints a bitmap on the printer's connection.
package com.zebra.android.printer;

import android.graphics.Bitmap;

import com.zebra.android.comm.ZebraPrinterConnectionException;

public interface GraphicsUtil {

	void printImage(Bitmap image, int x, int y, int width, int height, boolean insideFormat)
			throws ZebraPrinterConnectionException;
}
