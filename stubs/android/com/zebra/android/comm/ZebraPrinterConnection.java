// Stand-in for the Zebra printer SDK interface ZebraPrinterConnection (the SDK is not served by
// any registry): a link to one printer that is opened, written to and closed.
package com.zebra.android.comm;

public interface ZebraPrinterConnection {

	void open() throws ZebraPrinterConnectionException;

	void close() throws ZebraPrinterConnectionException;

	boolean isConnected();

	void write(byte[] data) throws ZebraPrinterConnectionException;
}
