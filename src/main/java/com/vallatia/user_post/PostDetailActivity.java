/*
 * Subclass of CommonH5Activity that adds no fields or methods.
 */
package com.vallatia.user_post;

import com.vallatia.h5_activity.CommonH5Activity;

public class PostDetailActivity extends CommonH5Activity {
}
