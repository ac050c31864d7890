package app.context;

import android.content.Context;

/**
 * Told by ContextHolder of each context that is attached.
 */
public interface ContextListener {

    void onContextAvailable(Context context);
}
