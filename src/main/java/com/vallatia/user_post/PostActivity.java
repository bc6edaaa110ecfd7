/*
 * Empty subclass of UTActivity that inherits the font read in onCreate.
 */
package com.vallatia.user_post;

import com.vallatia.common_ui.UTActivity;

public class PostActivity extends UTActivity {
}
