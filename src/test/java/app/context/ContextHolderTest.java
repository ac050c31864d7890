/*
 * Checks that the holder tells each listener about the attached context both when the listener is
 * added after an attach and on every later attach, and that duplicate adds, removals and detach
 * change which listeners are called. Each listener records its name in a shared list, so every
 * test compares one ordered list of calls. The order in that list shows that listeners are called
 * in the order they were added.
 */
package app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextHolderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private final ContextHolder holder = new ContextHolder();

    private final List<String> calls = new ArrayList<>();

    private OnContextAvailableListener listener(String name) {
        // A trailing "?" marks a call that passed some context other than the application, so a
        // wrong context makes the list comparison fail.
        return given -> calls.add(name + (given == context ? "" : "?"));
    }

    @Test
    public void listenersHearTheAttachedContextAtOnceAndOnEveryAttach() {
        OnContextAvailableListener early = listener("early");
        holder.addListener(early);
        holder.attach(context);
        OnContextAvailableListener late = listener("late");
        holder.addListener(late);
        holder.addListener(late);
        holder.attach(context);

        // The second add of late still calls it at once, but the second attach calls late only
        // once, so the holder keeps one entry for it.
        assertEquals(List.of("early", "late", "late", "early", "late"), calls);
    }

    @Test
    public void aListenerAddedWhileAnotherThreadAttachesStillHearsTheContext() {
        holder.addListener(listener("early"));
        holder.addListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context given) {
                calls.add("late");
            }

            // The set compares a new listener with the ones it holds: attach runs on another thread then.
            @Override
            public boolean equals(Object other) {
                // Joining before returning means the attach and its calls are finished, and
                // visible to this thread, before addListener goes on.
                Thread attaching = new Thread(() -> holder.attach(context));
                attaching.start();
                try {
                    attaching.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                // Returning false keeps this listener from matching early, so it is added as a new
                // entry.
                return false;
            }
        });

        // The late listener must be called exactly once: it must not be missed, and it must not be
        // called a second time.
        assertEquals(List.of("early", "late"), calls);
    }

    @Test
    public void detachAndRemoveStopTheCallsSilently() {
        OnContextAvailableListener kept = listener("kept");
        OnContextAvailableListener removed = listener("removed");
        holder.addListener(kept);
        holder.addListener(removed);
        holder.attach(context);
        holder.removeListener(removed);
        holder.detach();
        // With no context attached, this add must not call the listener at once; it first hears
        // the context at the next attach.
        holder.addListener(listener("after detach"));

        assertNull(holder.getContext());
        holder.attach(context);
        assertEquals(List.of("kept", "removed", "kept", "after detach"), calls);
    }
}
