/*
 * Shows a swipeable gallery of images whose URLs come in the launching intent, opening at a chosen
 * index. The ViewPager's adapter builds one ImageView per page and starts a background task for
 * it. That task downloads and decodes the image, then sets the bitmap on that view on the UI
 * thread. A failed download gives the view a null bitmap, so it stays empty.
 */
package com.vallatia.common_ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MultiPictureViewActivity extends UTActivity {

	private String[] murls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		murls = getIntent().getStringArrayExtra("picture_url_list");
		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new PictureAdapter());
		setContentView(pager);
		// This comes after setAdapter because ViewPager ignores the request while it has no
		// adapter; it defaults to page 0.
		pager.setCurrentItem(getIntent().getIntExtra("show_position", 0));
	}

	private class PictureAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return murls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView picIV = new ImageView(MultiPictureViewActivity.this);
			container.addView(picIV);
			// Runs on the thread pool so several pages can load at once rather than waiting on one
			// serial executor.
			new LoadPictureTask(picIV).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, murls[position]);
			return picIV;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	private class LoadPictureTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView mpicIV;

		public LoadPictureTask(ImageView picIV) {
			mpicIV = picIV;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			try {
				InputStream in = new URL(urls[0]).openStream();
				Bitmap bm = BitmapFactory.decodeStream(in);
				in.close();
				return bm;
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			mpicIV.setImageBitmap(bm);
		}
	}
}
