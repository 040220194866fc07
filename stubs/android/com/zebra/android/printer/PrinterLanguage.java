// Stand-in for the Zebra printer SDK enum PrinterLanguage (the SDK is not served by any
// registry): the control language a printer speaks.
package com.zebra.android.printer;

public enum PrinterLanguage {
	ZPL,
	CPCL
}
