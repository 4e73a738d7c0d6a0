package com.talletia.statistics.sdk;

/**
 * Receives the result of ZTEStatistics.sendCollectionInfo, on the sending thread.
 */
public interface CollectionSendResult {
	/**
	 * @param success
	 *            true when the server took the collected info (or there was
	 *            none to send); false keeps it for the next send.
	 */
	void onResult(boolean success);
}
