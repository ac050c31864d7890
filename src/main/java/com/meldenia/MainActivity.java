/*
 * Stand-in for the activity that the Flutter engine draws in the full app; that engine is not
 * rebuilt here. The ongoing-call notification opens it with a resume_active_call extra.
 */
package com.meldenia;

import android.app.Activity;

public final class MainActivity extends Activity {
}
