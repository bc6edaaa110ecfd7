/*
 * Exposes app functions to pages running in a WebView, dispatched by name through reflection
 * rather than through the WebView's own bridge. The constructor records every public method on the
 * runtime class that carries @JavascriptInterface. isValid checks a requested name against that
 * set. call then finds the exact overload from the parsed argument shapes and turns its return
 * value into a string. Each exposed method takes the calling WebView first and then String or
 * String[] arguments; most read shared configuration singletons or start another activity from the
 * hosting one.
 */
package com.vallatia.js_interface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.vallatia.R;
import com.vallatia.common_ui.MultiPictureViewActivity;
import com.vallatia.common_utils.ConfigureService;
import com.vallatia.common_utils.FaceMapLoader;
import com.vallatia.common_utils.GlobalConfigure;
import com.vallatia.h5_activity.CommonH5Activity;
import com.vallatia.h5_activity.ForumPostActivity;
import com.vallatia.h5_activity.InnerH5Activity;
import com.vallatia.h5_activity.TopicPostActivity;
import com.vallatia.h5_activity.WapShareActivity;
import com.vallatia.im.ChatActivity;
import com.vallatia.user_login.LoginActivity;
import com.vallatia.user_post.PostActivity;
import com.vallatia.user_post.PostDetailActivity;
import com.vallatia.user_post.PostReplyActivity;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashSet;

public class JavaInterface {
	
	/**
	 * Hosting activity; every intent, toast, dialog and title change made here goes through it.
	 */
	protected Activity mactivity;
	
	/**
	 * Holds method names only, not signatures, so isValid accepts a name even when call later
	 * finds no overload matching the argument shapes.
	 */
	private HashSet<String>mvalidFuns;
	private GlobalConfigure mgc;
	private FaceMapLoader mloader;
	private ConfigureService mcs;
	/**
	 * Chat partner's name, kept in a field so the asynchronous conversation callback can read it
	 * after openConversationActivity has returned.
	 */
	private String mnickName;
	
	public JavaInterface(Activity activity) {
		mactivity = activity;
		mgc = GlobalConfigure.getInstance();
		mcs = mgc.getConfigureService();
		mloader = FaceMapLoader.getInstance();
		// Passes the runtime class name, so a subclass that adds annotated methods gets them
		// registered too; getMethods returns public methods only, inherited ones included.
		initValidInterfaces(getInterfaceClass());
	}
	
	public static final String HTMLFILE = "html_file";
	public static final String HTMLARGS = "html_args";
	public static final String PARAM_TITLE = "page_title";
	
	
	// Collects the names of all methods annotated with @JavascriptInterface
	private void initValidInterfaces(String className) {
		mvalidFuns = new HashSet<String>();
		// On ClassNotFoundException the set stays empty, so isValid then rejects every name.
		try {
			Method[] methods = Class.forName(className).getMethods();
			int lens = methods.length;
			for (int i = 0; i < lens;i++) {
				if (methods[i].isAnnotationPresent(JavascriptInterface.class)) {
					mvalidFuns.add(methods[i].getName());
				}
			}
		} catch (ClassNotFoundException e) {
		}
	}

	public void printValidFunctions() {
		for (String func:mvalidFuns) {
			System.out.println("TTTTTTTTTTTTTTTTTT   " + func);
		}
	}
	
	/**
	 * Overridable hook naming the class whose annotated methods are registered; it defaults to the
	 * runtime class.
	 */
	protected String getInterfaceClass() {
		return this.getClass().getName();
	}
	
	public boolean isValid(String functionName) {
		return mvalidFuns.contains(functionName);
	}
	
	// Invokes the named method by reflection with the WebView as first argument
	// and returns its result as a string (null for unsupported return types or on failure)
	public String call(WebView view, JavaInterfaceParser.JInterfaceInvoke invoke) {
		String output = null;
		try {
			int argsCount = invoke.args.size();
			Method function;
			Object result;
			// Parameter types are rebuilt from the argument shapes: WebView first, then String or
			// String[] for each argument. For example, args ["post.html", ["7","9"]] resolve to
			// (WebView, String, String[]), which matches openNewActivity. Any mismatch makes
			// getMethod throw, and call returns null.
			if (argsCount > 0) {
				Class<?>[] paramTypes = new Class[argsCount + 1];
				Object[] paramObject = new Object[argsCount + 1];
				paramTypes[0] = WebView.class;
				paramObject[0] = view;
				for (int i = 0; i < argsCount; i++) {
					if (invoke.args.get(i).isArray) {
						paramTypes[i + 1] = String[].class;
						paramObject[i + 1] = invoke.args.get(i).params;
					} else {
						paramTypes[i + 1] = String.class;
						// An argument that was neither a string nor an array in the request
						// arrives here as a null String.
						paramObject[i + 1] = invoke.args.get(i).param;
					}
				}
				// Looked up on the runtime class, so methods declared in a subclass are found as
				// well.
				function = getClass().getMethod(invoke.functionName, paramTypes);
				result = function.invoke(this, paramObject);
			} else {
				Class<?>[] paramTypes = new Class[1];
				Object[] paramObject = new Object[1];
				paramTypes[0] = WebView.class;
				paramObject[0] = view;
				function = getClass().getMethod(invoke.functionName, paramTypes);
				result = function.invoke(this, paramObject);
			}
			// Only void, String, long and int results are converted. void and a null String both
			// give "". Any other return type, such as boolean, leaves output null.
			Type returnType = function.getReturnType();
			if (returnType.equals(void.class)) {
				output = "";
			} else if (returnType.equals(String.class)) {
				if (null != result) {
					output = (String) result;
				} else {
					output = "";
				}
			} else if (returnType.equals(long.class)) {
				output = Long.toString(((Long) result).longValue());
			} else if (returnType.equals(int.class)) {
				output = Integer.toString(((Integer) result).intValue());
			}
		} catch (Exception e) {}	
		return output;
	}
	
	@JavascriptInterface
	public void setTitle(WebView view, String title) {
		mactivity.setTitle(title);
	}
	
	@JavascriptInterface
	public String getWebSite(WebView view) {
		return mcs.getWebsiteURL();
	}
	
	@JavascriptInterface
	public String getPHPWindSite(WebView view) {
		return mgc.getPhpwindUrl();
	}
	
	@JavascriptInterface
	public int getFirstPage(WebView view) {
		return mgc.getFirstPage();
	}
	
	@JavascriptInterface
	public int getUID(WebView view) {
		return mcs.getLoginUserID();
	}
	
	@JavascriptInterface
	public String getSecurityKey(WebView view) {
		// Returns "" rather than null when no key is stored, the same null case that makes
		// checkLogin open the login screen.
		String key = mcs.getSecurityKey();
		if (null == key) {
			key = "";
		}
		return key;
	}
	
	@JavascriptInterface
	public String getFaceFile(WebView view, String faceName) {
		return mloader.getFaceFile(faceName);
	}
	
	@JavascriptInterface
	public void showTip(WebView view, String info) {
		// Toast creation is posted to the activity's UI thread so it works whichever thread
		// invokes this method.
		mactivity.runOnUiThread(new ShowTipRunnable(info));
	}
	
	@JavascriptInterface
	public void download(WebView view, String url) {
		// Fires a generic view intent for the URL; if no activity handles it, startActivity throws
		// and a call through call() yields null.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openLoginActivity(WebView view) {
		// Starts login only when no security key is stored; otherwise it does nothing.
		String security = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
		if (null == security) {
			Intent intent = new Intent(mactivity, LoginActivity.class);
			mactivity.startActivity(intent);
		}
	}
	
	@JavascriptInterface
	public void sharePostToAPP(WebView view, String title, String url) {
		Intent intent=new Intent(); 
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		intent.setType("text/plain");
		// The title becomes the chooser heading; only the URL is sent as the shared text.
		mactivity.startActivity(Intent.createChooser(intent, title));
	}
	
	@JavascriptInterface
	public void sharePicToAPP(WebView view, String title, String url) {
	}

	// Opens the login screen when no user is logged in
	protected boolean checkLogin() {
		String security = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
		if (null == security) {
			Intent intent = new Intent(mactivity, LoginActivity.class);
			mactivity.startActivity(intent);
			return false;
		}
		return true;
	}
	
	@JavascriptInterface
	public void showPictures(WebView view, String urls, String startPos) {
		Intent intent = new Intent(mactivity, MultiPictureViewActivity.class);
		// urls is split on '|'; for example, "a.jpg|b.jpg" with startPos "1" opens a two-picture
		// viewer at index 1. A non-numeric startPos throws NumberFormatException before the viewer
		// starts.
		String[] urlList = urls.split("\\|");
		intent.putExtra("show_position", Integer.parseInt(startPos));
		intent.putExtra("picture_url_list", urlList);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openNewActivity(WebView view, String htmlFile, String[] args) {
		// The page file and its args travel under the HTMLFILE and HTMLARGS keys; the other open
		// methods reuse those keys and add a title or extra ids.
		Intent intent = new Intent(mactivity, CommonH5Activity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, args);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openInnerH5Activity(WebView view, String htmlFile, String[] args,String title){		
		Intent intent = new Intent(mactivity, InnerH5Activity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, args);
		intent.putExtra(PARAM_TITLE, title);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void urlShareActivity(WebView view, String htmlFile, String[] args,String title){		
		Intent intent = new Intent(mactivity, WapShareActivity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, args);
		intent.putExtra(PARAM_TITLE, title);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface	
	public void openForumActivity(WebView view, String htmlFile, String[] args,String title,String forumId,String forumName){
		Intent intent = new Intent(mactivity, ForumPostActivity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, args);
		intent.putExtra(PARAM_TITLE, title);
		intent.putExtra("forum_id", forumId);
		intent.putExtra("forum_name", forumName);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openTopicActivity(WebView view, String htmlFile, String[] args,String title,String topic){
		Intent intent = new Intent(mactivity, TopicPostActivity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, args);
		intent.putExtra(PARAM_TITLE, title);
		intent.putExtra("topic", topic);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openPostDetailActivity(WebView view, String htmlFile, String[] args) {
		Intent intent = new Intent(mactivity, PostDetailActivity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, args);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openPostReplyActivity(WebView view, String htmlFile, String[] args) {
		Intent intent = new Intent(mactivity, PostReplyActivity.class);
		intent.putExtra(HTMLFILE, htmlFile);
		intent.putExtra(HTMLARGS, args);
		mactivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void openConversationActivity(WebView view, String otherID, String otherName) {
		// Needs both the app login here and the IM login below. A non-numeric otherID returns
		// silently before any IM call is made.
		if (checkLogin() && null != otherID) {
			long id = 0;
			try {
				id = Long.parseLong(otherID);
				if (null != otherName) {
					mnickName = otherName;
				} else {
					mnickName = "";
				}
			} catch (NumberFormatException e){
				return;
			}
			if (!IMEngine.getIMService(AuthService.class).isLogin()) {
				Toast.makeText(mactivity, R.string.unlogin_message, Toast.LENGTH_SHORT).show();
			} else {
				IMEngine
				.getIMService(ConversationService.class)
				.createConversation(new Callback<Conversation>() {
						@Override
						public void onSuccess(Conversation conversation) {
							Intent intent = new Intent(mactivity, ChatActivity.class);
							intent.putExtra("conversation", conversation);
							// Reads the field when the callback fires, so it holds the name stored
							// by the most recent call.
							intent.putExtra("nickName", mnickName);
							mactivity.startActivity(intent);
						}

						@Override
						public void onProgress(Conversation result, int progress) {}

						@Override
						public void onException(String code, String reason) {
							// Failures surface only as a short toast showing the service's reason
							// text.
							Toast.makeText(mactivity, reason, Toast.LENGTH_SHORT).show();
						}
					}, null, null, null,
					1, id);
			}
		}
	}
	
	@JavascriptInterface
	public void publishPost(WebView view) {
		if (checkLogin()) {
			Intent write_intent = new Intent(mactivity, PostActivity.class);
			mactivity.startActivity(write_intent);
		}
	}
	
	/**
	 * Shows a two-button dialog in the app font and calls back into the same WebView: each button
	 * runs window[fun](args) with its own function name. JSONObject.quote turns the name and args
	 * into JavaScript string literals, so okFun "onOk" with args "5" runs window["onOk"]("5").
	 */
	@JavascriptInterface
	public void confirm(final WebView view, String title, String message, final String okFun, final String cancelFun, final String args) {
		LayoutInflater inflater = LayoutInflater.from(mactivity);
		View v = inflater.inflate(R.layout.alert_dialog_title, null);
		TextView titleTV = (TextView)v.findViewById(R.id.title_textView);
		Typeface tf = GlobalConfigure.getInstance().getConfigureService().getFont();
		titleTV.setTypeface(tf);
		titleTV.setText(title);
		AlertDialog.Builder builder = new AlertDialog.Builder(mactivity);
		builder.setCustomTitle(v);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				view.evaluateJavascript("window[" + JSONObject.quote(okFun) + "](" + JSONObject.quote(args) + ")", null);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				view.evaluateJavascript("window[" + JSONObject.quote(cancelFun) + "](" + JSONObject.quote(args) + ")", null);
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
		// Buttons and the message view are looked up only after show(), and the message view is
		// null-checked before its font is set.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(tf);
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(tf);
        TextView messageTV = (TextView)dlg.findViewById(android.R.id.message);
        if (null != messageTV) {
        	messageTV.setTypeface(tf);
        }
	}
	
	/**
	 * Carries the toast text onto the UI thread for showTip.
	 */
	private class ShowTipRunnable implements Runnable{
		private String message;
		public ShowTipRunnable(String m) {
			message = m;
		}
		
		@Override
		public void run() {
			Toast.makeText(mactivity, message, Toast.LENGTH_SHORT).show();
		}
	}
}
