/*
 * Receives one request outcome: a result on success, or an ErrorType on failure.
 */
package org.solrefen.mycpd.network;

public interface ResultCallback<T> {
	void onSuccess(T result);

	void onError(ApiException.ErrorType error);
}
