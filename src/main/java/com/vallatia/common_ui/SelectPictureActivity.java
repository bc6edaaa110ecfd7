/*
 * Shows the device's external-storage images newest first in a three-column grid and lets the user
 * pick one picture or up to a limit, returning the chosen file paths to the caller. A cursor
 * loader supplies the image rows, and the grid adapter only reads thumbnails from a two-level
 * cache (strong LRU, then soft references). Missing thumbnails are decoded by background tasks in
 * chunks of six, started when the cursor arrives and whenever scrolling stops. Selected positions
 * map to thumbnails shared by the grid's check marks, the preview strip and the final result. The
 * cursor is shared with worker threads, so every move-and-read happens while holding the
 * activity's lock.
 */
package com.vallatia.common_ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallatia.R;
import com.vallatia.common_utils.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The screen is driven by the loader callbacks below: the grid stays empty until onLoadFinished
 * hands over a cursor, and it empties again when the loader resets.
 */
public class SelectPictureActivity extends UTActivity implements LoaderManager.LoaderCallbacks<Cursor>

{
    private Cursor mpicCursor;
    private GridView mpicGV;
    private HorizontalScrollView mpicHSV;
    private LinearLayout mpicLL;
    private TextView mselectionCountTV;
    private Button mokBn;
    private int mpicWidth;
    private ImageAdapter madapter;
    private int mimageLimit;
    //bitmap缓存
    //存软引用Bitmap,当内存不足时这里面的Bitmap会被释放掉
    private SparseArray<SoftReference<Bitmap>> msoftCache = null;
    //最近使用的Bitmap使用强引用保存在这里面
    private LruCache<Integer,Bitmap> mlruCache = null;
    /**
     * The LRU budget is counted in bytes because sizeOf returns each bitmap's byte size, not 1 per
     * entry.
     */
    private final int mlruCacheSize = 3 * 1024 * 1024;//3M
    //选择的图片的集合
    private SparseArray<Bitmap> mselectedThumbs = null;
    //选择的图片
    private PictureHolder mselectedHolder = null;
    
    //异步任务列表
    private SparseArray<LoadBitmapAsyncTask> mtaskList = null;
    /**
     * Next key for mtaskList; it only increases, so each task gets a distinct id for removing
     * itself later.
     */
    private int mtaskIDCount = 0;
    private ExecutorService mthreadPool;
    /**
     * Grid positions [mbeginItem, mendItem) last reported as visible; 0..12 is only the guess used
     * before the first scroll callback.
     */
    private int mbeginItem = 0;
    private int mendItem = 12;
    /**
     * Number of positions handed to one background task.
     */
    private final int mloadCount = 6;
            
    
    /**
     * Only the row id and the file path column are queried; the path is all the decoder and the
     * result need.
     */
    private String[] mprojection = 
    {
        
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATA
    };
    public static final String MAX_IMAGE_SELECT = "MAX_IMAGES";
    public static final String SELECT_STYLE = "SELECT_STYLE";
    public static final int MULTI_SELECT_STYLE = 0;
    public static final int SINGLE_SELECT_STYLE = 1;
    public static final String SELECTED_THUMB = "thumb";
    public static final String SELECTED_REALPIC = "realpic";
    private int mstyle;
    
    private static final int CURSORLOADER_THUMBS = 0;
    private static final int mimageDefaultLimit = 9;
    
    /**
     * Reads the selection limit and style from the launching intent, builds caches and the thread
     * pool, sizes the grid cells, and finally starts the cursor loader.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        
        msoftCache = new SparseArray<SoftReference<Bitmap>>();
        // The LRU is the first cache level; anything it drops falls through to the soft-reference
        // level instead of being lost at once.
        mlruCache = new LruCache<Integer,Bitmap>(mlruCacheSize)
        {
            @Override
            protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue)
            {
                // Called both on eviction and on replacement, so every bitmap leaving the LRU gets
                // a second chance in msoftCache until memory pressure clears it.
                msoftCache.put(key, new SoftReference<Bitmap>(oldValue));
            }
            
            @Override
            protected int sizeOf(Integer key, Bitmap value)
            {
                // Example: if thumbnails came out 355x355 in ARGB_8888, each would weigh 355*355*4
                // = 504,100 bytes, so about six would fit in the 3 MB budget before older ones
                // move to soft references.
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ? value.getByteCount() : value.getRowBytes() * value.getHeight();
            }
        };
        mselectedThumbs = new SparseArray<Bitmap>();
        mtaskList = new SparseArray<LoadBitmapAsyncTask>();
        mthreadPool = Executors.newCachedThreadPool();
        mimageLimit = getIntent().getIntExtra(MAX_IMAGE_SELECT, mimageDefaultLimit);
        mstyle = getIntent().getIntExtra(SELECT_STYLE, SINGLE_SELECT_STYLE);
        // Single-select style always forces a limit of 1, whatever MAX_IMAGES says; style defaults
        // to single and the limit to 9.
        if (mstyle == SINGLE_SELECT_STYLE)
        {
            mimageLimit = 1;
        }
        setContentView(R.layout.select_picture);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        // Three columns with a small margin each; for a 1080-pixel-wide display this gives 1080/3
        // - 5 = 355 pixels per cell. The same width is also the decode target and the preview cell
        // size.
        mpicWidth = width / 3 - 5;
        mpicGV = (GridView)findViewById(R.id.picture_gridview);
        mpicGV.setColumnWidth(mpicWidth);
        mpicGV.setOnItemClickListener(new PictureSelectionListener());
        mpicGV.setOnScrollListener(new GridViewListener());
        
        mpicHSV = (HorizontalScrollView)findViewById(R.id.picutre_horizontalScrollView);
        mpicHSV.setVisibility(View.GONE);
        // Weight 4 is the grid's size while the preview strip is hidden; addPreview switches it to
        // 3 when the strip appears.
        mpicGV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 4));
        
        mselectionCountTV = (TextView)findViewById(R.id.hint_textView);
        mselectionCountTV.setTypeface(mtf);
        
        madapter = new ImageAdapter();
        mpicGV.setAdapter(madapter);
        mpicLL = (LinearLayout)findViewById(R.id.gallery_linearLayout);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        mpicLL.setLayoutParams(lp);
        
        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
        // Loader id CURSORLOADER_THUMBS with no arguments; results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(CURSORLOADER_THUMBS, null, this);
    }
    
    @Override
    protected void onDestroy()
    {
        //取消未结束的异步任务
        int size = mtaskList.size();
        // Tasks remove themselves from mtaskList only in onPostExecute, so this cancels exactly
        // the tasks still pending or running; they stop at their next isCancelled check.
        for (int i = 0;i < size;i ++)
        {
            mtaskList.valueAt(i).cancel(true);
        }
        super.onDestroy();
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // All external images, newest first; the grid position equals the cursor row, which every
        // other method relies on.
        return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,mprojection, null , null,
                MediaStore.Images.Media.DATE_ADDED  + " DESC");
    }

    @Override
    public synchronized void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        mpicCursor = cursor;
        if (mpicCursor != null)
        {
            int size = mpicCursor.getCount();
            // Only the first 20 rows are decoded eagerly; later rows wait for the scroll listener.
            // With 8 images, loadPicture(0, 8) runs instead.
            if (size > 20)
            {
                loadPicture(0, 20);
            }
            else
            {
                loadPicture(0, size);
            }
            madapter.notifyDataSetChanged();
        }
    }

    @Override
    public synchronized void onLoaderReset(Loader<Cursor> loader)
    {
        //加载器将关闭游标
        mpicCursor = null;
        madapter.notifyDataSetChanged();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        View customMenu = LayoutInflater.from(this).inflate(R.layout.select_picture_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams( ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT );
        bar.setCustomView( customMenu, lp );

        TextView titleTV = (TextView)customMenu.findViewById(R.id.title_textView);
        titleTV.setText(R.string.album);
        titleTV.setTypeface(mtf);
        
        ImageView backIV = (ImageView)customMenu.findViewById(R.id.back_imageView);
        backIV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back leaves with RESULT_CANCELED and no data.
                nullSelectedResult();
            }
        });
        
        mokBn = (Button)customMenu.findViewById(R.id.ok_button);
        mokBn.setEnabled(false);
        mokBn.setTypeface(mtf);
        mokBn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finishSelectedResult();
            }
            
        });
        
        // Sets the hint text and disables OK to match the current selection count.
        freshStatus();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Adapter over the cursor rows. It never starts a load itself: it shows whatever getThumbs has
     * cached and a placeholder otherwise.
     */
    class ImageAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return (mpicCursor == null) ? 0 : mpicCursor.getCount();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            PictureHolder holder;
            // Recycled cells are reused as they are; new ones get square layout params of
            // mpicWidth plus 2-pixel padding.
            if (convertView == null)
            {
                holder = new PictureHolder(SelectPictureActivity.this);
                holder.setLayoutParams(new GridView.LayoutParams(mpicWidth, mpicWidth));
                holder.setPadding(2, 2, 2, 2);
            }
            else
            {
                holder = (PictureHolder)convertView;
            }
            
            Bitmap bm = getThumbs(position);
            holder.setPicture(bm);//bm也可能为null
            // The check mark follows mselectedThumbs, so notifyDataSetChanged is enough to repaint
            // selection changes.
            if (mselectedThumbs.get(position) != null)
            {
                holder.selected();
            }
            else
            {
                holder.unselected();
            }
            return holder;
        }
    }//end of Adapter

    /**
     * Looks in the LRU first, then the soft cache. A soft hit is moved back into the LRU, and the
     * soft entry is deleted after the put so the bitmap is not kept at both levels. A cleared or
     * absent soft entry gives null, which callers treat as "not loaded yet".
     */
    private Bitmap getThumbs(int position)
    {
        Bitmap b = mlruCache.get(position);
        if (b == null)
        {
            SoftReference<Bitmap> sb = msoftCache.get(position);
            if (sb != null)
            {
                Bitmap bm = sb.get();
                if (bm != null)
                {
                    mlruCache.put(position, bm);
                    msoftCache.delete(position);
                    return bm;
                }
                else
                {
                    msoftCache.delete(position);
                    b = null;
                }
            }
            else
            {
                b = null;
            }
            // Pruning only happens on an LRU miss, which keeps the common hit path cheap.
            clearSoftCache();
        }
        return b;
    }

    /**
     * Stores a decoded thumbnail in the LRU and removes any older soft copy for the same position;
     * null bitmaps are ignored.
     */
    private void setThumbs(int position, Bitmap bm)
    {
        if (bm != null)
        {
            mlruCache.put(position, bm);
            SoftReference<Bitmap> sb = msoftCache.get(position);
            if (sb != null)
            {
                msoftCache.delete(position);
            }
        }
    }
    
    /**
     * Runs only once the soft cache holds more than 100 entries, and then removes only entries
     * whose bitmaps the garbage collector has already cleared. Keys are gathered first because
     * deleting while iterating by index would shift later entries.
     */
    private void clearSoftCache()
    {
        if (msoftCache.size() > 100)
        {
            ArrayList<Integer> dlist = new ArrayList<Integer>();
            for (int i = 0;i < msoftCache.size();i ++)
            {
                // 删除已被回收的软引用
                if (msoftCache.valueAt(i) == null || msoftCache.valueAt(i).get() == null)
                {
                    dlist.add(msoftCache.keyAt(i));
                }
            }
            for (int i = 0;i < dlist.size();i ++)
            {
                msoftCache.delete(dlist.get(i));
            }
        }
    }
    
    /**
     * Called from onPostExecute so mtaskList only holds tasks that have not finished.
     */
    private void deleteTask(int taskID)
    {
        mtaskList.delete(taskID);
    }
    
    private void nullSelectedResult()
    {   
        setResult(RESULT_CANCELED, null);
        finish();
    }
    
    /**
     * Turns each selected grid position into its file path by moving the cursor to that row.
     * SparseArray keys come back in ascending order, so the paths are ordered by grid position
     * (newest image first), not by the order of the clicks. Only paths are returned, under
     * SELECTED_REALPIC on the launching intent.
     */
    private synchronized void finishSelectedResult()
    {
        ArrayList<String> picList = new ArrayList<String>();
        int size = mselectedThumbs.size();
        for (int i = 0;i < size;i ++)
        {
            if (mpicCursor.moveToPosition(mselectedThumbs.keyAt(i)))
            {
                int index = mpicCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // Skips a row whose DATA column cannot be found instead of adding a null path.
                if (index != -1)
                {                   
                    String realPath = mpicCursor.getString(index);
                    picList.add(realPath);
                }
            }
        }
        
        Intent intent = getIntent();
        intent.putStringArrayListExtra(SELECTED_REALPIC, picList);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    /**
     * Shows the preview strip, shrinks the grid's weight to 3, and appends a preview cell that
     * reads its bitmap from mselectedThumbs. The bitmap must therefore already be stored there.
     */
    private void addPreview(int position)
    {
        mpicGV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3));
        mpicHSV.setVisibility(View.VISIBLE);
        SelectedPictureHolder holder = new SelectedPictureHolder(this);
        holder.setPicture(position);
        mpicLL.addView(holder);
    }
    
    /**
     * Removes the first preview cell showing this position. When the strip becomes empty, the grid
     * goes back to weight 4 and the strip is hidden.
     */
    private void deletePreview(int position)
    {
        int size = mpicLL.getChildCount();
        for (int i = 0;i < size;i ++)
        {
            SelectedPictureHolder holder = (SelectedPictureHolder)mpicLL.getChildAt(i);
            if (holder.getPosition() == position)
            {
                mpicLL.removeViewAt(i);
                break;
            }
        }
        if (mpicLL.getChildCount() == 0)
        {
            mpicGV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 4));
            mpicHSV.setVisibility(View.GONE);
            madapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Used by the preview's delete button: it drops the selection, updates the hint and OK button,
     * and repaints the grid so the check mark disappears.
     */
    private void deleteSelected(int position)
    {
        mselectedThumbs.delete(position);
        freshStatus();
        madapter.notifyDataSetChanged();
    }
    
    /**
     * Toggles a position in multi-select mode. Adding is refused with a toast once the limit is
     * reached, and is silently ignored if the thumbnail is not cached yet, because the preview
     * needs the bitmap.
     */
    private void multiSelected(PictureHolder holder,int position)
    {
        if (mselectedThumbs.get(position) == null)
        {
            if (mselectedThumbs.size() >= mimageLimit)
            {
                String tips = getResources().getString(R.string.max_pictures) + mimageLimit;
                Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
                return;
            }
            Bitmap bm = getThumbs(position);
            if (bm == null)
            {
                return;
            }
            mselectedThumbs.put(position,bm);
            holder.selected();
            addPreview(position);
        }
        else
        {
            mselectedThumbs.delete(position);
            holder.unselected();
            deletePreview(position);
        }
        freshStatus();
    }
    
    /**
     * In single-select mode a click replaces the current pick: the old preview and entry are
     * removed before the new one is added. Clicking the picture that is already picked does
     * nothing, and an unloaded thumbnail is ignored as in multiSelected.
     */
    private void singleSelected(PictureHolder holder,int position)
    {
        Bitmap bm = getThumbs(position);
        if (bm == null)
        {
            return;
        }
        if (mselectedThumbs.get(position) == null)
        {
            if (mselectedThumbs.size() > 0)
            {
                int oldPosition = mselectedThumbs.keyAt(0);
                deletePreview(oldPosition);
                mselectedThumbs.delete(oldPosition);
            }
            mselectedThumbs.put(position, bm);
            addPreview(position);
            freshStatus();
            madapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Builds the hint from the prefix, the selected count, the connector, the remaining count and
     * the suffix. For example, with a limit of 9 and 2 picked it shows 2 selected and 7 remaining.
     * OK is enabled only while something is picked.
     */
    private void freshStatus()
    {
        int selectedNum = mselectedThumbs.size();
        String sc = getResources().getString(R.string.select_picture_hint_prefix);
        sc += selectedNum;
        sc += getResources().getString(R.string.select_picture_hint_connection);
        sc += (mimageLimit - selectedNum);
        sc += getResources().getString(R.string.select_picture_hint_suffix);
        mselectionCountTV.setText(sc);
        if (selectedNum > 0)
        {
            mokBn.setEnabled(true);
        }
        else
        {
            mokBn.setEnabled(false);
        }
    }
    
    /**
     * Sends grid clicks to multi or single selection according to the style read in onCreate; the
     * clicked view is always a PictureHolder made by the adapter.
     */
    class PictureSelectionListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            PictureHolder holder = (PictureHolder)view;
            if (mstyle == MULTI_SELECT_STYLE)
            {
                multiSelected(holder,position);
            }
            else
            {
                singleSelected(holder,position);
            }
        }
    }
    
    /**
     * One cell in the preview strip, remembering which grid position it shows so deletePreview and
     * its own delete button can find the selection.
     */
    private class SelectedPictureHolder extends FrameLayout
    {
        private Context mcontext;
        private ImageView mpicIV;
        private ImageView mdeleteIV;
        private int mposition;
        
        public SelectedPictureHolder(Context context,AttributeSet attrs)
        {
            super(context,attrs);
            mcontext = context;
            initUI();
        }

        public SelectedPictureHolder(Context context)
        {
            super(context);
            mcontext = context;
            initUI();
        }
        
        public SelectedPictureHolder(Context context,AttributeSet attrs,int defStyleAttr)
        {
            super(context,attrs,defStyleAttr);
            mcontext = context;
            initUI();
        }

        private void initUI()
        {
            LayoutInflater factory = (LayoutInflater)mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            factory.inflate(R.layout.picture_holder,this);
            
            // Preview cells use the same square size as grid cells.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mpicWidth,mpicWidth);
            setLayoutParams(lp);
            
            mpicIV = (ImageView)findViewById(R.id.pic_imageView);
            mdeleteIV = (ImageView)findViewById(R.id.delete_imageView);
            mdeleteIV.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The order matters: the selection is dropped first so the grid repaints
                    // without the check mark, then this cell removes itself. If it was the last
                    // cell, the grid returns to weight 4 and the strip is hidden.
                    deleteSelected(mposition);
                    mpicLL.removeView(SelectedPictureHolder.this);
                    if (mpicLL.getChildCount() == 0)
                    {
                        mpicGV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 4));
                        mpicHSV.setVisibility(View.GONE);
                    }
                }
                
            });
            
        }

        /**
         * Reads the bitmap from the selection map, so the position must be put into
         * mselectedThumbs before this is called.
         */
        public void setPicture(int position)
        {
            mposition = position;
            Bitmap bm = mselectedThumbs.get(position);
            mpicIV.setImageBitmap(bm);
        }

        public int getPosition()
        {
            return mposition;
        }
        
        
        
    }; //end of Holder
    
    /**
     * Grid cell: the thumbnail is drawn as the background of an inner layout, with a check-mark
     * image on top that starts hidden.
     */
    private class PictureHolder extends LinearLayout
    {
        private RelativeLayout mpicLayout;
        private ImageView mselectedIV;
        
        public PictureHolder(Context context,AttributeSet attrs)
        {
            super(context,attrs);
            
            initUI();
        }
        
        public PictureHolder(Context context)
        {
            super(context);
            initUI();
        }

        private void initUI()
        {
            LayoutInflater factory = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            factory.inflate(R.layout.select_picture_holder, this);
            mpicLayout = (RelativeLayout)findViewById(R.id.picLayout);
            mselectedIV = (ImageView)findViewById(R.id.selected_ImageView);
            mselectedIV.setVisibility(View.INVISIBLE);
        }

        /**
         * A null bitmap shows the placeholder drawable, which is how not-yet-decoded thumbnails
         * look.
         */
        public void setPicture(Bitmap b)
        {
            if (b != null)
            {
                mpicLayout.setBackgroundDrawable(new BitmapDrawable(b));
            }
            else
            {
                mpicLayout.setBackgroundResource(R.drawable.img_unload_picture);
            }
        }
        
        public void selected()
        {
            mselectedIV.setVisibility(View.VISIBLE);
        }
        
        public void unselected()
        {
            mselectedIV.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Splits [begin, end) into chunks of mloadCount and starts one background task per chunk for
     * positions not yet cached. For example, (0, 20) gives chunks 0-6, 6-12, 12-18 and 18-20.
     * Chunks that are fully cached start no task. With begin equal to end, the loop runs once and
     * loads nothing.
     */
    private void loadPicture(int begin,int end)
    {
        int loadBegin = begin;
        int loadEnd;
        do
        {
            loadEnd = loadBegin + mloadCount;
            if (loadEnd > end)
            {
                loadEnd = end;
            }
            ArrayList<Integer> loadList = new ArrayList<Integer>();
            for (int i = loadBegin;i < loadEnd;i ++)
            {
                Bitmap b = getThumbs(i);
                if (b == null)
                {
                    loadList.add(i);
                }
            }
            if (loadList.size() != 0)
            {
                LoadBitmapAsyncTask task = new LoadBitmapAsyncTask(mtaskIDCount);
                mtaskList.put(mtaskIDCount, task);
                mtaskIDCount++;
                Log.e("PICTURE", "Task id:" + mtaskIDCount);
                task.executeOnExecutor(mthreadPool, loadList);
            }
            
            loadBegin += mloadCount;
        }
        while(loadEnd < end);
    } 
    
    /**
     * Decodes a list of positions off the UI thread and hands the bitmaps back to the cache on the
     * UI thread.
     */
    private class LoadBitmapAsyncTask extends AsyncTask<ArrayList<Integer>, 
    Void, SparseArray<Bitmap>>
    {
        private int mtaskID;
        
        public LoadBitmapAsyncTask(int taskID)
        {
            super();
            mtaskID = taskID;
        }
        
        @Override
        protected SparseArray<Bitmap> doInBackground(ArrayList<Integer>... params)
        {
            SparseArray<Bitmap> result = new SparseArray<Bitmap>();
            // Cancellation is checked before each picture, so a cancelled task stops after at most
            // one more decode.
            for (Integer i : params[0])
            {
                if (isCancelled())
                {
                    break;
                }
                //游标由各任务和UI线程共用,移动和读取须在一起
                String realPath = null;
                synchronized (SelectPictureActivity.this)
                {
                    if (mpicCursor != null && mpicCursor.moveToPosition(i))
                    {
                        int index = mpicCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (index != -1)
                        {
                            realPath = mpicCursor.getString(index);
                        }
                    }
                }
                if (realPath != null)
                {
                    // Decoding happens outside the lock, so other tasks can use the cursor
                    // meanwhile. Failed decodes are left out of the result and stay uncached.
                    Bitmap bm = Utils.compressPicture(realPath,mpicWidth,mpicWidth);
                    if (bm != null)
                    {
                        result.put(i, bm);
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(SparseArray<Bitmap> bmList)
        {
            boolean fresh = false;
            int size = bmList.size();
            for (int i = 0;i < size;i ++)
            {
                int position = bmList.keyAt(i);
                if (position >= mbeginItem && position < mendItem)
                {
                    fresh = true;
                }
                setThumbs(bmList.keyAt(i), bmList.valueAt(i));
            }
            if (fresh)
            {
                madapter.notifyDataSetChanged();
            }
            deleteTask(mtaskID); 
        }
    }
    
    /**
     * Tracks the visible range and loads thumbnails only when scrolling stops, so a fling does not
     * queue decodes for rows that scroll past.
     */
    private class GridViewListener implements AbsListView.OnScrollListener
    {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            {
                // Positions already cached are skipped inside loadPicture, so returning to a
                // loaded region starts no task.
                loadPicture(mbeginItem,mendItem);
            }
            
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount)
        {
            // The end is exclusive: first item 12 with 12 visible gives the range 12-24.
            mbeginItem = firstVisibleItem;
            mendItem = firstVisibleItem + visibleItemCount;            
        }
    }
}
