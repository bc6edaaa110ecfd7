/*
 * Robolectric tests of SelectPictureActivity run against the in-memory MediaProvider. Each test
 * writes real 40x40 PNG files and registers them with increasing DATE_ADDED. It then starts the
 * activity with a style and a maximum, taps grid cells and checks the preview strip, hint, toast,
 * ok button and result intent. Grid position 0 holds the newest picture, and the result lists the
 * pictures in the order they were tapped.
 */
package com.vallatia.common_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.vallatia.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SelectPictureActivityTest {

	/**
	 * thumbLoaded compares the decoded bitmap's width with this, so a cell counts as loaded only
	 * when it shows the full-size picture.
	 */
	private static final int PICTURE_SIZE = 40;

	/**
	 * Each test gets a new folder, which is deleted after the test.
	 */
	@Rule
	public TemporaryFolder mfolder = new TemporaryFolder();

	/**
	 * Paths in the order they were added; the path at index i has DATE_ADDED i.
	 */
	private ArrayList<String> mpaths = new ArrayList<String>();
	private SelectPictureActivity mactivity;
	private GridView mgrid;

	@Before
	public void setUp() {
		// Registers the stub under the "media" authority so the activity's MediaStore queries
		// reach it; it must come before start.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	// Pictures added one after another: the newest is the last one
	private void addPictures(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// The name uses mpaths.size(), so names stay unique across repeated calls.
			File file = mfolder.newFile("picture" + mpaths.size() + ".png");
			ImageIO.write(new BufferedImage(PICTURE_SIZE, PICTURE_SIZE, BufferedImage.TYPE_INT_RGB), "png", file);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, file.getPath());
			// DATE_ADDED equal to the index makes each later picture the newest.
			values.put(MediaStore.Images.Media.DATE_ADDED, mpaths.size());
			RuntimeEnvironment.getApplication().getContentResolver()
					.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			mpaths.add(file.getPath());
		}
	}

	private void start(Integer style, int max) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectPictureActivity.class);
		if (null != style) {
			intent.putExtra(SelectPictureActivity.SELECT_STYLE, style);
		}
		intent.putExtra(SelectPictureActivity.MAX_IMAGE_SELECT, max);
		// setup() takes the activity through create, start and resume, so the grid exists when it
		// is looked up.
		mactivity = Robolectric.buildActivity(SelectPictureActivity.class, intent).setup().get();
		mgrid = (GridView) mactivity.findViewById(R.id.picture_gridview);
		// Thumbnails load asynchronously, so this waits until the first cell shows its bitmap.
		waitForThumb(0);
	}

	private boolean thumbLoaded(int position) {
		// A null convertView makes the adapter build a new cell, whose picLayout background is
		// then read.
		Drawable background = mgrid.getAdapter().getView(position, null, mgrid)
				.findViewById(R.id.picLayout).getBackground();
		return background instanceof BitmapDrawable && ((BitmapDrawable) background).getBitmap().getWidth() == PICTURE_SIZE;
	}

	private void waitForThumb(int position) throws Exception {
		// Up to 200 rounds of 10 ms, about 2 s, and then it gives up silently. Idling the main
		// looper runs the work posted back from loading.
		for (int i = 0; i < 200 && (mgrid.getCount() <= position || !thumbLoaded(position)); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	private void tap(int position) {
		// Fires the grid's item click listener on a newly built cell, with id 0.
		mgrid.performItemClick(mgrid.getAdapter().getView(position, null, mgrid), position, 0);
	}

	private int previewCount() {
		return ((LinearLayout) mactivity.findViewById(R.id.gallery_linearLayout)).getChildCount();
	}

	private String hint() {
		return ((TextView) mactivity.findViewById(R.id.hint_textView)).getText().toString();
	}

	private ArrayList<String> pressOk() {
		mactivity.findViewById(R.id.ok_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(mactivity).getResultCode());
		return shadowOf(mactivity).getResultIntent().getStringArrayListExtra(SelectPictureActivity.SELECTED_REALPIC);
	}

	@Test
	public void severalPicturesAreChosenNewestFirst() throws Exception {
		addPictures(3);
		start(SelectPictureActivity.MULTI_SELECT_STYLE, 3);
		assertEquals(3, mgrid.getCount());
		assertEquals("Chosen: 0, left: 3", hint());
		assertFalse(mactivity.findViewById(R.id.ok_button).isEnabled());
		tap(0);
		tap(2);
		assertEquals(2, previewCount());
		assertEquals("Chosen: 2, left: 1", hint());
		// Position 0 is mpaths 2 and position 2 is mpaths 0, so the result keeps the tap order.
		assertEquals(Arrays.asList(mpaths.get(2), mpaths.get(0)), pressOk());
	}

	@Test
	public void aTapPastTheLimitIsRefused() throws Exception {
		addPictures(2);
		start(SelectPictureActivity.MULTI_SELECT_STYLE, 1);
		tap(0);
		tap(1);
		// The second tap is refused with a toast, so only position 0, which is mpaths 1, stays
		// chosen.
		assertEquals("You can choose at most 1", ShadowToast.getTextOfLatestToast());
		assertEquals(1, previewCount());
		assertEquals(Arrays.asList(mpaths.get(1)), pressOk());
	}

	@Test
	public void aSecondTapOrTheDeleteMarkUnselects() throws Exception {
		addPictures(2);
		start(SelectPictureActivity.MULTI_SELECT_STYLE, 2);
		tap(0);
		tap(0);
		assertEquals(0, previewCount());
		assertFalse(mactivity.findViewById(R.id.ok_button).isEnabled());
		tap(1);
		LinearLayout preview = (LinearLayout) mactivity.findViewById(R.id.gallery_linearLayout);
		// The delete mark on a preview cell also removes the selection.
		preview.getChildAt(0).findViewById(R.id.delete_imageView).performClick();
		assertEquals(0, previewCount());
		assertEquals("Chosen: 0, left: 2", hint());
	}

	@Test
	public void oneNewTapReplacesTheOldInTheDefaultStyle() throws Exception {
		addPictures(2);
		// A null style sends no SELECT_STYLE extra. The hint shows 0 left although the maximum is
		// 5, and the later tap, position 1 (mpaths 0), wins.
		start(null, 5);
		tap(0);
		tap(1);
		assertEquals(1, previewCount());
		assertEquals("Chosen: 1, left: 0", hint());
		assertEquals(Arrays.asList(mpaths.get(0)), pressOk());
	}

	@Test
	public void theBackArrowCancels() throws Exception {
		addPictures(1);
		start(SelectPictureActivity.MULTI_SELECT_STYLE, 2);
		tap(0);
		mactivity.findViewById(R.id.back_imageView).performClick();
		// Cancelling with a picture still chosen gives RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mactivity).getResultCode());
		assertTrue(mactivity.isFinishing());
	}

	@Test
	public void thumbnailsPastTheFirstLoadWhenTheGridComesToRest() throws Exception {
		addPictures(22);
		start(SelectPictureActivity.MULTI_SELECT_STYLE, 2);
		// Position 19 loads at start, but 21 is expected to stay unloaded until the grid comes to
		// rest.
		waitForThumb(19);
		assertFalse(thumbLoaded(21));
		AbsListView.OnScrollListener listener = shadowOf(mgrid).getOnScrollListener();
		// Simulates a scroll that shows items 18 to 21 of 22, then comes to rest so the visible
		// range loads.
		listener.onScroll(mgrid, 18, 4, 22);
		listener.onScrollStateChanged(mgrid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForThumb(21);
		assertTrue(thumbLoaded(21));
	}
}
