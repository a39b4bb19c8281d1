/*
 * Main-thread task that repeats the reflective lookup, stores the result and wakes the waiting
 * caller.
 */
package com.pelvobex.mid.util;

final class LocalApplicationLoader implements Runnable
{
    @Override
    public final void run() {
        GetApplication.application = GetApplication.getLocalApplication();
        synchronized (GetApplication.lock) {
            GetApplication.lock.notifyAll();
        }
    }
}
