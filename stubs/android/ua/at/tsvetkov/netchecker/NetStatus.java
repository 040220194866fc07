// Stand-in for ua.at.tsvetkov.netchecker.NetStatus (the NetChecker library is not served by any
// registry): the outcome of a NetChecker check.
package ua.at.tsvetkov.netchecker;

public enum NetStatus {
	NOT_DEFINED_YET,
	NO_NETWORK,
	URL_NOT_REACHABLE,
	NET_OK
}
