/*
 * Broadcasts a user-change intent on EventBus; receivers read the int type from the extra
 * EXTRA_USER_CHANGE_TYPE.
 */
package com.lordavia.commonapi.util;

import android.content.Intent;

/**
 * User change events on the EventBus. Types: 1 saved, 2 updated, 3 logged out, 4 purchased.
 */
public class UserEvents {
    public static final String EXTRA_USER_CHANGE_TYPE = "EXTRA_USER_CHANGE_TYPE";

    public static void post(int type) {
        EventBus.send(new Intent(EventBus.userChangeAction).putExtra(EXTRA_USER_CHANGE_TYPE, type));
    }
}
