// Stand-in for the Zebra printer SDK class PrinterStatus (the SDK is not served by any registry):
// the state of a printer on a connection; an open connection reports ready with no fault flags.
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;

public class PrinterStatus {

	public final boolean isReadyToPrint;
	public final boolean isPaused;
	public final boolean isHeadOpen;
	public final boolean isPaperOut;

	PrinterStatus(ZebraPrinterConnection connection) throws ZebraPrinterConnectionException {
		if (!connection.isConnected()) {
			throw new ZebraPrinterConnectionException("The connection is not open");
		}
		isPaused = false;
		isHeadOpen = false;
		isPaperOut = false;
		isReadyToPrint = !isPaused && !isHeadOpen && !isPaperOut;
	}
}
