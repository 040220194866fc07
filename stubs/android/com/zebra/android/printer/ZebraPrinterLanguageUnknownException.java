// Stand-in for the Zebra printer SDK class ZebraPrinterLanguageUnknownException (the SDK is not
// served by any registry): the printer's control language could not be determined.
package com.zebra.android.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {

	public ZebraPrinterLanguageUnknownException(String message) {
		super(message);
	}
}
