/*
 * Subclass of CommonH5Activity with an empty body and no overrides.
 */
package com.vallatia.user_post;

import com.vallatia.h5_activity.CommonH5Activity;

public class PostReplyActivity extends CommonH5Activity {
}
