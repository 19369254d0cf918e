/*
 * A type whose listener is told when a transfer starts and finishes.
 */
package org.solrefen.mycpd.storage.file;

public interface Transfer {

	interface TransferListener {
		void onStarted(Transfer transfer);
		void onFinished(Transfer transfer);
	}

}
