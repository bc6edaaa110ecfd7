/*
 * Sets the activity title from the launching intent's nickName extra, after UTActivity loads the
 * font.
 */
package com.vallatia.im;

import android.os.Bundle;

import com.vallatia.common_ui.UTActivity;

public class ChatActivity extends UTActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("nickName"));
	}
}
