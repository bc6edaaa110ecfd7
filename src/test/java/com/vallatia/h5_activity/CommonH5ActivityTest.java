package com.vallatia.h5_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.webkit.JsPromptResult;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.IMEngine;
import com.vallatia.R;
import com.vallatia.common_ui.MultiPictureViewActivity;
import com.vallatia.common_utils.ConfigureService;
import com.vallatia.im.ChatActivity;
import com.vallatia.user_login.LoginActivity;
import com.vallatia.user_post.PostActivity;
import com.vallatia.user_post.PostDetailActivity;
import com.vallatia.user_post.PostReplyActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CommonH5ActivityTest {

	@Rule
	public TemporaryFolder mfolder = new TemporaryFolder();

	private CommonH5Activity mactivity;

	@Before
	public void setUp() {
		// No extras are given, so the activity starts as the launcher does.
		mactivity = Robolectric.buildActivity(CommonH5Activity.class).setup().get();
	}

	// What the page at url gets back from prompt(), null when the bridge does not take the message
	private String prompt(String url, String message) {
		// The receiver does nothing; getStringResult reads what the bridge passed to confirm.
		JsPromptResult result = new JsPromptResult(r -> {});
		boolean taken = shadowOf(mactivity.mwebView).getWebChromeClient()
				.onJsPrompt(mactivity.mwebView, url, message, "", result);
		// False means the default prompt would run, told apart here by null.
		return taken ? result.getStringResult() : null;
	}

	private String prompt(String message) {
		// A page under the test website, so calls pass the origin check.
		return prompt("http://localhost:8080/forum.html", message);
	}

	private String call(String func, String args) {
		// The args are raw JSON placed between brackets, so callers quote strings themselves, for
		// example "\"smile\"".
		return prompt("{\"app\":\"PHPWIND\",\"object\":\"h5\",\"func\":\"" + func + "\",\"args\":[" + args + "]}");
	}

	// The result of a call that succeeded
	private String result(String func, String args) throws JSONException {
		JSONObject answer = new JSONObject(call(func, args));
		assertTrue(answer.getBoolean("success"));
		return answer.getString("result");
	}

	private boolean refused(String func, String args) throws JSONException {
		return !new JSONObject(call(func, args)).getBoolean("success");
	}

	private void storeUser() {
		// commit() writes at once, so the very next call sees uid 7 and key7.
		RuntimeEnvironment.getApplication().getSharedPreferences(ConfigureService.USER_PREFERENCES, Context.MODE_PRIVATE)
				.edit().putInt("uid", 7).putString("security_key", "key7").commit();
	}

	private Intent nextStarted() {
		// Robolectric removes the intent it returns, so null means nothing was started since the
		// last look.
		return shadowOf(mactivity).getNextStartedActivity();
	}

	private String loadedUrl(CommonH5Activity activity) {
		return shadowOf(activity.mwebView).getLastLoadedUrl();
	}

	@Test
	public void theLauncherLoadsTheWebsite() {
		assertEquals("http://localhost:8080/", loadedUrl(mactivity));
	}

	@Test
	public void gettersAnswerFromTheSettingsTheUserAndTheFaceMap() throws JSONException {
		assertEquals("http://localhost:8080/", result("getWebSite", ""));
		assertEquals("http://localhost:8080/phpwind/", result("getPHPWindSite", ""));
		// Without a stored user the uid reads 0 and the key is empty.
		assertEquals("1", result("getFirstPage", ""));
		assertEquals("0", result("getUID", ""));
		assertEquals("", result("getSecurityKey", ""));
		storeUser();
		assertEquals("7", result("getUID", ""));
		assertEquals("key7", result("getSecurityKey", ""));
		assertEquals("file:///android_asset/face/smile.png", result("getFaceFile", "\"smile\""));
		// An unknown face name still succeeds, with an empty string.
		assertEquals("", result("getFaceFile", "\"frown\""));
	}

	@Test
	public void callsTheBridgeCannotServeAreRefused() throws JSONException {
		// isValid itself cannot be called from a page, and getFaceFile fails without its argument.
		assertTrue(refused("isValid", "\"getUID\""));
		assertTrue(refused("noSuchFunction", ""));
		assertTrue(refused("getFaceFile", ""));
		// The parser rejects another app, so the bridge does not take the prompt.
		assertNull(prompt("{\"app\":\"OTHER\",\"object\":\"h5\",\"func\":\"getUID\",\"args\":[]}"));
		assertNull(prompt("What is your name?"));
		String getUID = "{\"app\":\"PHPWIND\",\"object\":\"h5\",\"func\":\"getUID\",\"args\":[]}";
		assertNull(prompt("http://example.com/", getUID));
		// A host that only begins like the site fails, because the site URL ends with "/".
		assertNull(prompt("http://localhost:8080.example.com/", getUID));
		assertTrue(prompt("file:///android_asset/list.html", getUID).contains("\"success\":true"));
	}

	@Test
	public void pageActionsReachTheScreen() throws JSONException {
		// setTitle answers with an empty string.
		assertEquals("", result("setTitle", "\"Forum\""));
		assertEquals("Forum", mactivity.getTitle());
		call("showTip", "\"Saved\"");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		call("download", "\"http://localhost:8080/app.apk\"");
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost:8080/app.apk", intent.getDataString());
		call("sharePostToAPP", "\"Share\",\"http://localhost:8080/post/1\"");
		intent = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://localhost:8080/post/1", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void loginAndPublishDependOnTheStoredUser() {
		call("openLoginActivity", "");
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		call("publishPost", "");
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		storeUser();
		call("openLoginActivity", "");
		// With a stored user, openLoginActivity starts nothing, and publishPost goes on to
		// PostActivity.
		assertNull(nextStarted());
		call("publishPost", "");
		assertEquals(PostActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	// Each opener starts its screen, which loads the page with its args
	private void checkOpener(String func, String extra, Class<? extends CommonH5Activity> screen) {
		// The page comes first, then a JSON array of query args, then the opener's own arguments.
		call(func, "\"list.html\",[\"fid=3\",\"page=2\"]" + extra);
		Intent intent = nextStarted();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		CommonH5Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
		assertEquals("file:///android_asset/list.html?fid=3&page=2", loadedUrl(opened));
		// Only the openers that take a title are checked for one.
		if (!extra.isEmpty()) {
			assertEquals("Title", opened.getTitle());
		}
	}

	@Test
	public void openersStartTheirScreenOnThePage() {
		checkOpener("openNewActivity", "", CommonH5Activity.class);
		checkOpener("openInnerH5Activity", ",\"Title\"", InnerH5Activity.class);
		checkOpener("urlShareActivity", ",\"Title\"", WapShareActivity.class);
		checkOpener("openForumActivity", ",\"Title\",\"3\",\"News\"", ForumPostActivity.class);
		checkOpener("openTopicActivity", ",\"Title\",\"cats\"", TopicPostActivity.class);
		checkOpener("openPostDetailActivity", "", PostDetailActivity.class);
		checkOpener("openPostReplyActivity", "", PostReplyActivity.class);

		// A full URL is loaded as given, and the empty args add no "?".
		call("openForumActivity", "\"http://localhost:8080/f.html\",[],\"Title\",\"3\",\"News\"");
		Intent intent = nextStarted();
		assertEquals("3", intent.getStringExtra("forum_id"));
		assertEquals("News", intent.getStringExtra("forum_name"));
		assertEquals("http://localhost:8080/f.html",
				loadedUrl(Robolectric.buildActivity(ForumPostActivity.class, intent).setup().get()));
		call("openTopicActivity", "\"t.html\",[],\"Title\",\"cats\"");
		assertEquals("cats", nextStarted().getStringExtra("topic"));
	}

	@Test
	public void aConversationOpensForALoggedInUser() {
		call("openConversationActivity", "\"5\",\"Bob\"");
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		storeUser();
		// An id that is not a number starts nothing.
		call("openConversationActivity", "\"five\",\"Bob\"");
		assertNull(nextStarted());
		// A stored user alone is not enough; the IM service must be logged in, or a toast shows.
		call("openConversationActivity", "\"5\",\"Bob\"");
		assertEquals(mactivity.getString(R.string.unlogin_message), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		IMEngine.getIMService(AuthService.class).login();
		call("openConversationActivity", "\"5\",\"Bob\"");
		Intent intent = nextStarted();
		Conversation conversation = (Conversation) intent.getSerializableExtra("conversation");
		// A one-to-one conversation of type 1 with user 5.
		assertEquals(1, conversation.mtype);
		assertArrayEquals(new Long[] {5L}, conversation.mids);
		assertEquals("Bob", Robolectric.buildActivity(ChatActivity.class, intent).setup().get().getTitle());
	}

	@Test
	public void confirmAnswersThePageWithItsChoice() {
		call("confirm", "\"Delete\",\"Delete the post?\",\"onOk\",\"onCancel\",\"12\"");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Delete", ((TextView) shadowOf(dialog).getCustomTitleView()
				.findViewById(R.id.title_textView)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The chosen callback is called with the last argument as a quoted string.
		assertEquals("window[\"onOk\"](\"12\")", shadowOf(mactivity.mwebView).getLastEvaluatedJavascript());
		call("confirm", "\"Delete\",\"Delete the post?\",\"onOk\",\"onCancel\",\"Bob's post\"");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The apostrophe passes through unchanged inside the double quotes.
		assertEquals("window[\"onCancel\"](\"Bob's post\")", shadowOf(mactivity.mwebView).getLastEvaluatedJavascript());
	}

	@Test
	public void printValidFunctionsListsTheAnnotatedOnes() {
		// System.out is restored in finally so that a throw does not leave other tests writing
		// into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			mactivity.mjavaInterface.printValidFunctions();
		} finally {
			System.setOut(out);
		}
		// Each valid function is printed on its own line, after three spaces.
		assertTrue(printed.toString().contains("   getWebSite\n"));
		assertTrue(printed.toString().contains("   confirm\n"));
		assertFalse(printed.toString().contains("isValid"));
	}

	@Test
	public void showPicturesOpensTheViewerAtItsPosition() throws Exception {
		String urls = "";
		for (int i = 1; i <= 3; i++) {
			File file = mfolder.newFile("picture" + i + ".png");
			ImageIO.write(new BufferedImage(10 * i, 10 * i, BufferedImage.TYPE_INT_RGB), "png", file);
			// File URIs separated by "|"; position "1" picks the second one, 20 px wide.
			urls += (i > 1 ? "|" : "") + file.toURI();
		}
		call("showPictures", "\"" + urls + "\",\"1\"");
		MultiPictureViewActivity viewer = Robolectric.buildActivity(MultiPictureViewActivity.class, nextStarted())
				.setup().get();
		ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, pager.getCurrentItem());
		ImageView shown = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page on screen is the child whose left edge matches the pager's scroll.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				shown = (ImageView) pager.getChildAt(i);
			}
		}
		// The picture loads in the background; waits up to about two seconds.
		for (int i = 0; i < 200 && null == shown.getDrawable(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// 20 px is the second picture, 10 * 2, so the viewer opened at position 1.
		assertEquals(20, shown.getDrawable().getIntrinsicWidth());
	}
}
