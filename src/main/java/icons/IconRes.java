package icons;

import com.meldenia.R;

/**
 * Drawable ids used by the notifications.
 */
public final class IconRes {

    public static final int notificationIcon = R.drawable.ic_notification;
}
