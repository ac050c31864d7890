/*
 * A listener passed to addListener is called at once if a context is attached, and again on
 * every later attach. detach clears the context without telling any listener. The copy-on-write
 * set lets attach iterate while listeners are added or removed, and it ignores duplicates.
 */
package app.context;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the current context and notifies listeners whenever one is attached.
 */
public final class ContextHolder {

    public final Set<OnContextAvailableListener> listeners = new CopyOnWriteArraySet<>();

    public volatile Context context;

    public final void addListener(OnContextAvailableListener contextListener) {
        // A listener already in the set is not added twice, but it still gets the immediate
        // callback. Adding it before the read means an attach on another thread cannot be missed.
        this.listeners.add(contextListener);
        // Reading the volatile once means the same value is both checked and passed on.
        Context context = this.context;
        if (context != null) {
            contextListener.onContextAvailable(context);
        }
    }

    public final void detach() {
        this.context = null;
    }

    public final Context getContext() {
        return this.context;
    }

    public final void removeListener(OnContextAvailableListener contextListener) {
        this.listeners.remove(contextListener);
    }

    public final void attach(Context context) {
        this.context = context;
        // The loop runs over a snapshot, so listeners that are added or removed during a callback
        // do not disturb it.
        for (OnContextAvailableListener listener : this.listeners) {
            listener.onContextAvailable(context);
        }
    }
}
