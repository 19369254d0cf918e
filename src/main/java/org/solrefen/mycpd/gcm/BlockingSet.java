/*
 * Lets threads hold values exclusively. checkout waits until no one holds an equal value and then
 * holds it; release frees the value and wakes all waiters, and each one rechecks its own value.
 * Equality follows equals and hashCode.
 */
package org.solrefen.mycpd.gcm;

import java.util.HashSet;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.solrefen.mycpd.storage.file.ItemQueue;

public class BlockingSet<T> implements ItemQueue<T> {
    private final Lock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();

    private final HashSet<T> items = new HashSet<T>();

    private boolean isFree(T value) {
        return !items.contains(value);
    }

    @Override
    public void release(T value) {
        lock.lock();
        items.remove(value);
        changed.signalAll();
        lock.unlock();
    }

    @Override
    public void checkout(T value) {
        lock.lock();
        while (!isFree(value)) {
            // Interrupts don't end the wait, and a thread checking out a value it already holds
            // blocks until another thread releases it.
            changed.awaitUninterruptibly();
        }
        items.add(value);
        lock.unlock();
    }

    @Override
    public boolean tryCheckout(T value) {
        lock.lock();
        boolean result = isFree(value);
        if (result) {
            items.add(value);
        }
        lock.unlock();
        return result;
    }
}
