/*
 * Base activity that reads the configured font into mtf during onCreate, for subclasses to use
 * after super.onCreate.
 */
package com.vallatia.common_ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.vallatia.common_utils.GlobalConfigure;

public class UTActivity extends AppCompatActivity {

	protected Typeface mtf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mtf = GlobalConfigure.getInstance().getConfigureService().getFont();
	}
}
