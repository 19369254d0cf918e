/*
 * Controls exclusive access to items: try to claim, claim and wait, or release.
 */
package org.solrefen.mycpd.storage.file;

public interface ItemQueue<T> {

	boolean tryCheckout(T item);

	void checkout(T item);

	void release(T object);

}
