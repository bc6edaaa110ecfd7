/*
 * Shows a full-screen WebView that loads a page named by the intent's extras and lets that page's
 * JavaScript call into JavaInterface through prompt(). onCreate builds the interface and the
 * WebView, applies the optional title and loads the URL that getPageUrl builds. BridgeChromeClient
 * takes a prompt only when its message parses as a call and the page is an asset or is under the
 * configured website URL. It then runs the call and answers the prompt with a JSON result or
 * error.
 */
package com.vallatia.h5_activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.vallatia.common_ui.UTActivity;
import com.vallatia.common_utils.GlobalConfigure;
import com.vallatia.js_interface.JavaInterface;
import com.vallatia.js_interface.JavaInterfaceParser;

public class CommonH5Activity extends UTActivity {

	private static final String ASSET_URL = "file:///android_asset/";

	protected WebView mwebView;
	protected JavaInterface mjavaInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the page loads because BridgeChromeClient uses it for every prompt the
		// page sends.
		mjavaInterface = new JavaInterface(this);
		mwebView = new WebView(this);
		// Without JavaScript the page could never call prompt(), so the bridge would get nothing.
		mwebView.getSettings().setJavaScriptEnabled(true);
		mwebView.setWebChromeClient(new BridgeChromeClient());
		setContentView(mwebView);

		Intent intent = getIntent();
		String title = intent.getStringExtra(JavaInterface.PARAM_TITLE);
		if (null != title) {
			setTitle(title);
		}
		mwebView.loadUrl(getPageUrl(intent.getStringExtra(JavaInterface.HTMLFILE),
				intent.getStringArrayExtra(JavaInterface.HTMLARGS)));
	}

	// A page of the assets, or the URL as it is when it has a scheme; the args are its query string
	private String getPageUrl(String htmlFile, String[] args) {
		if (null == htmlFile) {
			// With no file extra, the configured website opens as it is and any args are ignored.
			return GlobalConfigure.getInstance().getConfigureService().getWebsiteURL();
		}
		String url = htmlFile.contains("://") ? htmlFile : ASSET_URL + htmlFile;
		if (null != args && args.length > 0) {
			url += "?" + TextUtils.join("&", args);
		}
		return url;
	}

	// The app's pages and the website's call the JavaInterface through prompt() with the JSON of JavaInterfaceParser
	private class BridgeChromeClient extends WebChromeClient {
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			JavaInterfaceParser.JInterfaceInvoke invoke = JavaInterfaceParser.parser(message);
			String site = GlobalConfigure.getInstance().getConfigureService().getWebsiteURL();
			if (null == invoke || !(url.startsWith(ASSET_URL) || url.startsWith(site))) {
				// Prompts that are not calls, or that come from other origins, get
				// WebChromeClient's default handling.
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
			String output = null;
			if (mjavaInterface.isValid(invoke.functionName)) {
				output = mjavaInterface.call(view, invoke);
			}
			// An unknown function name and a call that returns null both give the "can't call"
			// error.
			if (null == output) {
				result.confirm(JavaInterfaceParser.buildResultError("can't call " + invoke.functionName));
			} else {
				result.confirm(JavaInterfaceParser.buildResult(output));
			}
			// Returning true marks the prompt as handled, so the page's prompt() returns the
			// confirmed JSON.
			return true;
		}
	}
}
