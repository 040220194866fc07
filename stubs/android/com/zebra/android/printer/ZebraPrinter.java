// Stand-in for the Zebra printer SDK interface ZebraPrinter (the SDK is not served by any
// registry): a printer on a connection, with its language, status and graphics printing.
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnectionException;

public interface ZebraPrinter {

	PrinterLanguage getPrinterControlLanguage();

	PrinterStatus getCurrentStatus() throws ZebraPrinterConnectionException;

	GraphicsUtil getGraphicsUtil();
}
