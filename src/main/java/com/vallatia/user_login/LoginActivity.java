/*
 * Adds nothing to UTActivity, so it inherits only the mtf font field.
 */
package com.vallatia.user_login;

import com.vallatia.common_ui.UTActivity;

public class LoginActivity extends UTActivity {
}
