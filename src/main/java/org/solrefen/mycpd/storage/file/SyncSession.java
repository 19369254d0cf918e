/*
 * A sync run that can be started and exposes its current item; SessionListener receives success or
 * a SessionError.
 */
package org.solrefen.mycpd.storage.file;

public interface SyncSession {

	interface SessionListener {
		void onSessionSucceeded(SyncSession session);

		void onSessionError(SyncSession session, SessionError error);
	}

	enum SessionError {
		General,
		StorageExceeded,
	}

	MutableSyncItem getCurrentItem();

	void start();
}
