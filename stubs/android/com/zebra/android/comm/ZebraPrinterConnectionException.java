// Stand-in for the Zebra printer SDK class ZebraPrinterConnectionException (the SDK is not served
// by any registry): a printer connection could not be opened, written or queried.
package com.zebra.android.comm;

public class ZebraPrinterConnectionException extends Exception {

	public ZebraPrinterConnectionException(String message) {
		super(message);
	}

	public ZebraPrinterConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
