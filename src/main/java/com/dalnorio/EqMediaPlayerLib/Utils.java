/*
 * Loads the native decoding libraries when the class initializes and fills ImageViews with album
 * art and video thumbnails. Both kinds share one LRU cache of drawables, keyed by kind and id. A
 * cache miss shows a default icon and queues an AsyncTask in one of two lists. Only the first task
 * queued into an empty list starts at once, and each finished task starts a pending one from the
 * end of its list. A view's tag holds the id it last asked for, so a late result is painted only
 * if the tag still matches. Before createDefaultArtIcon runs, the cached setters do nothing but
 * set the tag.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public final class Utils {
	/**
	 * Stored in the v_thumb column once native extraction has returned nothing, so getThumb can
	 * skip extracting that item again.
	 */
	private static final String NO_THUMB = "no_thumb";
	static {
		// Runs once, at class initialization; calling the empty load() is enough to trigger it.
		System.loadLibrary("avutil-55");
		System.loadLibrary("swresample-2");
		System.loadLibrary("avcodec-57");
		System.loadLibrary("avformat-57");
		System.loadLibrary("swscale-4");
		System.loadLibrary("avfilter-6");
		
		System.loadLibrary("Player");
		System.loadLibrary("MetaData");
	}
	
	/**
	 * Created by createDefaultArtIcon; until then it is null, and the cache users guarded by null
	 * checks skip all lookups.
	 */
	@SuppressLint("UseSparseArrays")
	private static LruCache<CacheKey, BitmapDrawable> sCache = null;
	private static BitmapDrawable sDefaultAlbumIcon;
	private static BitmapDrawable sDefaultThumbIcon;
	
	/**
	 * Queue of thumbnail loads; tasks are added at the end and started one at a time from
	 * onPostExecute.
	 */
	private static ArrayList<ThumbAsyncTask> sTasks = new ArrayList<ThumbAsyncTask>();
	private static final ArrayList<ImgGetAsyncTask> sImgTasks = new ArrayList<ImgGetAsyncTask>();
	
	/**
	 * Target size for scaled art and thumbnails; createDefaultArtIcon replaces both values with
	 * the album_art_size dimension.
	 */
	private static int sDefaultAlbumIconWidth = 100;
	private static int sDefaultAlbumIconHeight = 100;
	
	/**
	 * Does nothing itself; calling it forces class initialization, which loads the native
	 * libraries.
	 */
	public static void load(){}
	
	public static void clearArtCache(){
		if(sCache != null){
			synchronized(sCache){
				sCache.evictAll();
			}
		}
	}
	public static void trim(){
		if(sCache != null){
			synchronized(sCache){
				// Sizes are counted in bytes by sizeOf, so this keeps the most recently used half,
				// e.g. 8 MB cached trims down to 4 MB.
				sCache.trimToSize(sCache.size()/2);
			}
		}
	}
	public static void clearTasks(){
		clearThumbnailTasks();
		clearAlbumTasks();
	}
	public static void clearThumbnailTasks(){
		synchronized(sTasks){
			int size = sTasks.size();
			for(int i = 0; i < size; i++){
				// Cancelled tasks later call removeTask from onCancelled; since the list is
				// already cleared here, those removals find nothing.
				sTasks.get(i).cancel(true);
			}
			sTasks.clear();
		}
	}
	public static void removeThumbnailCache(long id){
		if(sCache != null){
			synchronized(sCache){
				// false marks a thumbnail key; album art uses true, so the same id can be cached
				// once for each kind.
				sCache.remove(new CacheKey(false, id));
			}
		}
	}
	public static void removeAlbumArtCache(long albumID){
		if(sCache != null){
			synchronized(sCache){
				sCache.remove(new CacheKey(true, albumID));
			}
		}
	}
	
	private static void removeTask(ThumbAsyncTask task) {
		synchronized(sTasks){
			sTasks.remove(task);
		}
	}
	private static void clearAlbumTasks(){
		synchronized(sImgTasks){
			int size = sImgTasks.size();
			for(int i = 0; i < size; i++){
				sImgTasks.get(i).cancel(true);
			}
			sImgTasks.clear();
		}
	}
	public static void setThumbnail(Context context, ImageView imgView, long id, String path, String thumbPath) {
		// ThumbAsyncTask.onPostExecute compares this tag with its id, so a recycled list view does
		// not get the wrong picture.
		imgView.setTag(id);
		if(sCache != null){
			Drawable drawable;
			synchronized(sCache){
				drawable = sCache.get(new CacheKey(false, id));
			}
			if(drawable != null){
				imgView.setImageDrawable(drawable);
			}else{
				if(sDefaultThumbIcon == null) sDefaultThumbIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.video_thumb_unknown);
				imgView.setImageDrawable(sDefaultThumbIcon);
				ThumbAsyncTask task = new ThumbAsyncTask(context, imgView, id, path, thumbPath);
				synchronized(sTasks){
					sTasks.add(task);
					// Starts the task only when the queue was empty; otherwise a finishing task
					// starts it later. A rejected start leaves the task queued but unstarted.
					if(sTasks.size() == 1){
						try{
							task.execute();
						}catch(RejectedExecutionException e){
						}
					}
				}		
			}
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 80 under thumb or album_art in the app's external files
	 * dir. Returns the path, or null when there is no external dir or the write fails.
	 */
	public static String saveBitmap(Context context, Bitmap bmp, boolean bThumb){
		String strFile = null;
		
		File ext = context.getExternalFilesDir(null);
		if(ext != null){
			ext = new File(ext.getPath() + "/" + (bThumb?"thumb":"album_art"));
			if(!ext.exists()) ext.mkdir();
			long time = System.currentTimeMillis();
			String fname = String.valueOf(time);
			int count = 0;
			for(;;){
				File f = new File(ext.getPath() + "/" + fname + ".jpeg");
				if(!f.exists()){
					FileOutputStream fos = null;
					try{
						fos = new FileOutputStream(f);
						
						bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						// Closing and nulling inside the try stops the finally block from closing
						// the stream a second time.
						fos.close();
						fos = null;
						strFile = f.getPath();
					}catch(FileNotFoundException e){
					}catch(Exception e){
					}
					finally{
						if(fos != null){
							try {fos.close();}catch(Exception e){}
						}
					}
					// Stops at the first unused name even when writing failed, so a failure
					// returns null rather than trying further names.
					break;
				}
				count++;
				// Collisions get a counter suffix: if 12345.jpeg exists, the next name tried is
				// 12345(1).jpeg, then 12345(2).jpeg.
				fname = String.valueOf(time) + "(" + count + ")";
			}
		}
		return strFile;
	}
	
	public static Bitmap getThumb(Context context, long id, String filePath, String thumbPath, BitmapFactory.Options opt){
		return getThumb(context, id, filePath, thumbPath, opt, sDefaultAlbumIconWidth, sDefaultAlbumIconHeight);
	}
	/**
	 * Tries, in order: the stored thumbnail file, then native frame extraction, which is saved and
	 * recorded. An earlier failed extraction short-circuits to null.
	 */
	public static Bitmap getThumb(Context context, long id, String filePath, String thumbPath, BitmapFactory.Options opt, int w, int h){
		Bitmap bmp = null;
		Cursor cursor = null;
		// With no path supplied, the stored v_thumb value for this id is looked up instead.
		if(TextUtils.isEmpty(thumbPath)){
			try{
				cursor = query(context.getContentResolver(), MediaStore.Media.EXTERNAL_CONTENT_URI, new String[]{"v_thumb"}, "_id=?", new String[]{String.valueOf(id)}, null);
				if(cursor != null){
					if(cursor.moveToFirst()){
						thumbPath = cursor.getString(0);
					}
				}
			}finally{
				if(cursor != null) cursor.close();
				cursor = null;
			}
		}
		if(!TextUtils.isEmpty(thumbPath) && NO_THUMB.equals(thumbPath)){
			bmp = null;
		}else{
			if(!TextUtils.isEmpty(thumbPath)){
				bmp = getBitmapFromFile(thumbPath, opt, w, h);
				// A readable saved file wins; the native extractor runs only when it is missing or
				// cannot be decoded.
				if(bmp != null) return bmp;
			}	
			if(filePath == null) return null;
			int[] wh = {w, h};
			// wh carries the requested size in, and the bitmap is built from whatever it holds
			// afterwards. b is read as ARGB_8888 pixels, so a 100x100 frame needs 40000 bytes.
			byte[] b = PlayerService.getThumbnail(filePath, wh);
			if(b == null){
				// Records the failure so later requests return null without calling the extractor
				// again.
				setDataBase(context, id, NO_THUMB);
			}else{
				bmp = Bitmap.createBitmap(wh[0], wh[1], Bitmap.Config.ARGB_8888);
				bmp.copyPixelsFromBuffer(ByteBuffer.wrap(b));
				thumbPath = saveBitmap(context, bmp, true);
				// When saving fails, the bitmap is still returned, but nothing is recorded, so the
				// next request extracts again.
				if(thumbPath == null) return bmp;
				setDataBase(context, id, thumbPath);
			}
		}
		return bmp;
	}
	/**
	 * Writes one v_thumb value for the row with this id; an SQLException is dropped and the value
	 * is simply not stored.
	 */
	private static void setDataBase(Context context, long id, String thumbPath){
		ContentValues values = new ContentValues(1);
		values.put("v_thumb", thumbPath);
		try{
			context.getContentResolver().update(MediaStore.Media.EXTERNAL_THUMB_CONTENT_URI, values, "_id=?", new String[]{String.valueOf(id)});
		}catch(SQLException e){
			
		}
	}
	
	/**
	 * On OutOfMemoryError it runs a collection and tries once more; a second failure gives null.
	 */
	public static Bitmap getBitmapFromFile(String filePath, BitmapFactory.Options options, int w_scale, int h_scale){
		Bitmap bmp = null;
		try{
			bmp = getBitmapFromFile2(filePath, options, w_scale, h_scale);
		}catch(OutOfMemoryError e){
			System.gc();
			try{
				bmp = getBitmapFromFile2(filePath, options, w_scale, h_scale);
			}catch(OutOfMemoryError e2){
			}
		}
		return bmp;
	}
	/**
	 * Sets inSampleSize and inJustDecodeBounds on the caller's options, so each task keeps its own
	 * Options object.
	 */
	private static Bitmap getBitmapFromFile2(String filePath, BitmapFactory.Options options, int w_scale, int h_scale){
		Bitmap bmp;
		try{
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			int w = options.outWidth;
			int h = options.outHeight;
			if(w <= 0 || h <= 0) return null;
			// Worked example, asking 100x100 of an 800x600 file: w_scale becomes 99 and halving
			// gives 400x300, then 200x150, then 100x75. The loop stops once either dimension is at
			// or below the target, so scale is 4.
			w_scale--;
			int scale = 1;
			w = w >> 1;
			h = h >> 1;
			while(w > w_scale && h > h_scale){
				scale = scale << 1;
				w = w >> 1;
				h = h >> 1;
			}
			
			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(filePath, options);
			// outWidth now holds the sampled size, 200x150 in the example, so the result is
			// rescaled to exactly 99x100.
			if(bmp != null && (options.outWidth != w_scale || options.outHeight != h_scale)){
				Bitmap tmp = Bitmap.createScaledBitmap(bmp, w_scale, h_scale, true);
				if(tmp != bmp) bmp.recycle();
				bmp = tmp;
			}
		}catch(Exception e){
			bmp = null;
		}
		return bmp;
	}
	
	/**
	 * The cache is built only on the first call and is fixed at 10 MB. The default icons and
	 * target size are reloaded on every call.
	 */
	public static void createDefaultArtIcon(Resources res, int memorySize){
		if(sCache == null){
			final int CACHE_SIZE = 10*1024*1024;
			sCache = new LruCache<CacheKey, BitmapDrawable>(CACHE_SIZE){
				// Counts bytes as row bytes times height, e.g. a 100x100 RGB_565 bitmap is 200*100
				// = 20000. A null drawable or a failure counts as 0.
				@Override
				public int sizeOf(CacheKey key, BitmapDrawable value){
					int size = 0;
					if(value != null){
						try{
							Bitmap bmp = value.getBitmap();
							int bytePerLine = bmp.getRowBytes();
							int lines = bmp.getHeight();
							size = bytePerLine * lines;
						}catch(Exception e){
						}
					}
					return size;
				}
			};
		}
		sDefaultAlbumIcon = (BitmapDrawable) res.getDrawable(R.drawable.albumart_mp_unknown);
		sDefaultAlbumIcon.setFilterBitmap(true);
		sDefaultAlbumIcon.setDither(true);
		sDefaultThumbIcon = (BitmapDrawable) res.getDrawable(R.drawable.video_thumb_unknown);
		// Album art default is filtered and dithered when scaled; the thumbnail default is drawn
		// without either.
		sDefaultThumbIcon.setFilterBitmap(false);
		sDefaultThumbIcon.setDither(false);
		sDefaultAlbumIconHeight = sDefaultAlbumIconWidth = res.getDimensionPixelSize(R.dimen.album_art_size);
	}
	public static void clearDefaultArtIcon() {
		sDefaultAlbumIcon = null;
		sDefaultThumbIcon = null;
	}
	
	public static void setCacheAlbumArt(Context context, ImageView imageView, long albumID){
		setCacheAlbumArt(context, imageView, albumID, false);
	}
	/**
	 * With bNoTask the load starts at once outside the queue. The task is never listed, yet it
	 * still starts a pending queued task when it finishes.
	 */
	public static void setCacheAlbumArt(Context context, ImageView imageView, long albumID, boolean bNoTask) {
		imageView.setTag(albumID);
		if(sCache != null){
			Drawable drawable;
			synchronized(sCache){
				drawable = sCache.get(new CacheKey(true, albumID));
			}
			if(drawable != null){
				imageView.setImageDrawable(drawable);
			}else{
				if(sDefaultAlbumIcon == null){
					imageView.setImageResource(R.drawable.albumart_mp_unknown);
				}else{
					imageView.setImageDrawable(sDefaultAlbumIcon);
				}
				// Negative ids have no art to load, so the default icon stays.
				if(albumID < 0){
					return;
				}
				if(bNoTask){
					ImgGetAsyncTask task = new ImgGetAsyncTask(context, imageView, albumID, true);
					try{
						task.execute();
					}catch(RejectedExecutionException e){
						// A rejected start cancels and empties both queues.
						clearTasks();
					}
				}else{
					synchronized(sImgTasks){
						ImgGetAsyncTask task = new ImgGetAsyncTask(context, imageView, albumID, true);
						sImgTasks.add(task);
						if(sImgTasks.size() == 1){
							try{
								task.execute();
							}catch(RejectedExecutionException e){
								clearTasks();
							}
						}
					}
				}
			}
		}
	}
	private static void removeTask(ImgGetAsyncTask task) {
		synchronized(sImgTasks){
			sImgTasks.remove(task);
		}
	}
	/**
	 * Recycles the view's current bitmap first, then queues a full-size load that is neither
	 * cached nor checked against the tag.
	 */
	public static void setAlbumArt(Context context, ImageView imageView, long albumID){
		release(imageView);
		if(albumID < 0){
			imageView.setImageResource(R.drawable.art);
		}else{
			ImgGetAsyncTask task = new ImgGetAsyncTask(context, imageView, albumID, false);
			synchronized(sImgTasks){	
				sImgTasks.add(task);
				if(sImgTasks.size() == 1){
					try{
						task.execute();
					}catch(RejectedExecutionException e){
						clearTasks();
					}
				}
			}
		}
	}
	
	/**
	 * Synchronized on the class, so only one scaled art decode runs at a time. On OutOfMemoryError
	 * it empties the art cache and retries once.
	 */
	public static synchronized Bitmap getScaleBitmap(Context context, long albumID, BitmapFactory.Options options, int w, int h){
		Bitmap bmp = null;
		try{
			bmp = getScaleBitmap2(context, albumID, options, w, h);
		}catch(OutOfMemoryError e){
			clearArtCache();
			System.gc();
			try{
				bmp = getScaleBitmap2(context, albumID, options, w, h);
			}catch(OutOfMemoryError e2){
			}
		}
		return bmp;
	}
	/**
	 * Same power-of-two sampling and exact rescale as getBitmapFromFile2, but reading the album
	 * art content URI through one file descriptor for both passes.
	 */
	public static synchronized Bitmap getScaleBitmap2(Context context, long albumID, BitmapFactory.Options opts, int w_scale, int h_scale){
		Bitmap bm = null;
		if (albumID < 0) return bm;
		ParcelFileDescriptor fd = null;
        Uri uri;
        w_scale--;
        try {
            ContentResolver res = context.getContentResolver();
            uri = ContentUris.withAppendedId(MediaStore.ALBUMART_URI, albumID);
            if (uri != null) {
                fd = res.openFileDescriptor(uri, "r");
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
                int w = opts.outWidth;
                int h = opts.outHeight;
                // Returning here still runs the finally block, which closes the descriptor.
                if(w <= 0 || h <= 0) return null;
                int scale = 1;
				w = w >> 1;
    			h = h >> 1;
                while(w > w_scale && h > h_scale){
                	scale = scale << 1;
                	w = w >> 1;
                	h = h >> 1;
                }
                opts.inSampleSize = scale;
                opts.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
                if (bm != null && (opts.outWidth != w_scale || opts.outHeight != h_scale)) {
                    Bitmap tmp = Bitmap.createScaledBitmap(bm, w_scale, h_scale, true);
                    if (tmp != bm) bm.recycle();
                    bm = tmp;
                }
                return bm;
            }
        } catch (FileNotFoundException e) {
        } catch (Exception e){
        }
        finally{
        	if (fd != null) {
                try {
                	fd.close();
                } catch (IOException e) {}
        	}
        }
        return null;
	}
	/**
	 * サムネイル、アルバムアイコンの開放処理
	 */
	public static void release(ImageView imgView){
		// Clears the view before recycling, so it no longer draws the recycled bitmap.
		if(imgView != null) {
			Drawable drawable = imgView.getDrawable();
			imgView.setImageDrawable(null);
			imgView.setImageResource(0);
			if (drawable != null) {
				if(drawable instanceof BitmapDrawable){
					Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
					if(bmp != null && !bmp.isRecycled()) bmp.recycle();
				}
			}
		}		
	}
	
	/**
	 * Decodes full-size art from a stream; a missing entry yields null.
	 */
	public static Bitmap getBitmap(Context context, long albumID, BitmapFactory.Options options) {
		Bitmap bm = null;
		ContentResolver res = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(MediaStore.ALBUMART_URI, albumID);
        InputStream in = null;
		try {
			in = res.openInputStream(uri);
            bm = BitmapFactory.decodeStream(in, null, options);
		} catch (FileNotFoundException e) {
		} catch (OutOfMemoryError e) {
            // A second OutOfMemoryError also yields null after another collection.
            System.gc();
            try {
            	// The first decode used up part of the stream, so the retry reads it afresh.
            	in.close();
            	in = res.openInputStream(uri);
            	bm = BitmapFactory.decodeStream(in, null, options);
            } catch (OutOfMemoryError e2) {
            	System.gc();
            } catch (IOException e2) {
            }
        }
		finally{
			if(in != null){
				try {in.close();} catch (IOException e) {}
			}
		}
		return bm;
	}
	
	/**
	 * Reads the idIndex column of each row in order; an empty cursor gives an empty array. The
	 * cursor is left past the last row.
	 */
	public static long[] getIdsList(final Cursor cursor, final int idIndex) {
		if (cursor == null) return null;
		final long[] ids = new long[cursor.getCount()];
		cursor.moveToFirst();
        for (int i = 0, length = ids.length; i < length; i++) {
        	ids[i] = cursor.getLong(idIndex);
            cursor.moveToNext();
        }
        return ids;
	}
	
	/**
	 * getTimeStr and getSecTimeStr share this builder; each resets it and copies the text out with
	 * toString.
	 */
	private final static StringBuilder sFormatBuilder = new StringBuilder();
    private final static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
	/**
	 * Minutes are not wrapped into hours: 3725000 ms gives 62 and 5, so "62:05".
	 */
	public static String getTimeStr(long time) {
		sFormatBuilder.setLength(0);
		return sFormatter.format("%02d:%02d", time/1000/60, time/1000%60).toString();
	}
	/**
	 * Same format from whole seconds, e.g. 125 becomes "02:05".
	 */
	public static String getSecTimeStr(long sec) {
		sFormatBuilder.setLength(0);
		return sFormatter.format("%02d:%02d", sec/60, sec%60).toString();
	}
	/**
	 * Loads one album's art in the background; mbShrink selects the scaled, cached path instead of
	 * the full-size one. RGB_565 uses two bytes per pixel.
	 */
	private static final class ImgGetAsyncTask extends AsyncTask<Void, Void, Bitmap>{
		private Context mContext;
		private long mAlbumID;
		private ImageView mImgView;
		private boolean mbShrink;
		private BitmapFactory.Options mOptions;
		ImgGetAsyncTask(Context context, ImageView imgView, long albumID, boolean bShrink){
			mContext = context;
			mAlbumID = albumID;
			mImgView = imgView;
			mbShrink = bShrink;
			mOptions = new BitmapFactory.Options();
	        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			mOptions.inDither = false;
		}
		protected final Bitmap doInBackground(Void... value){
			Bitmap bmp;
			if(!mbShrink){
				bmp = getBitmap(mContext, mAlbumID, mOptions);
				if(bmp == null){
					// Full-size requests fall back to the default art resource, so the view never
					// receives null here.
					bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.albumart_mp_unknown);
				}
			}else{
				bmp = getScaleBitmap(mContext, mAlbumID, mOptions, sDefaultAlbumIconWidth, sDefaultAlbumIconHeight);
			}
			return bmp;
		}
		/**
		 * Drops a cancelled task from the queue so it is never chosen for a start.
		 */
		@Override
		protected void onCancelled(){
			removeTask(this);
		}
		/**
		 * Runs on the main thread: removes itself, starts the newest pending task, then paints the
		 * result.
		 */
		@Override
		protected void onPostExecute(final Bitmap value){
			removeTask(this);
			synchronized(sImgTasks){
				int size = sImgTasks.size();
				if(size > 0){
					ImgGetAsyncTask task = null;
					// Scanning from the end starts the most recently queued task that has not yet
					// run.
					for(int i = size - 1; i >= 0; i--){
						task = sImgTasks.get(i);
						if(task != null && task.getStatus() == Status.PENDING){
							task.execute();
							break;
						}
					}
				}
			}
			if(!mbShrink){
				// Full-size results are set without a tag check or caching.
				mImgView.setImageBitmap(value);
			}else if(mAlbumID == (Long)mImgView.getTag()){
				// The view may have been reused for another item meanwhile
				BitmapDrawable drawable = null;
				if(value != null){
					synchronized(sCache){
						CacheKey key = new CacheKey(true, mAlbumID);
						drawable = sCache.get(key);
						// Keeps a drawable another task already cached for this key rather than
						// replacing it.
						if(drawable == null){
							drawable = new BitmapDrawable(mContext.getResources(), value);
							if(drawable != null){
								sCache.put(key, drawable);
							}
						}
					}
				}else{
					synchronized(sCache){
						CacheKey key = new CacheKey(true, mAlbumID);
						drawable = sCache.get(key);
						// Caches the default icon for art that failed to load, so later lookups
						// hit the cache instead of queuing another load.
						if(drawable == null && sDefaultAlbumIcon != null){
							drawable = sDefaultAlbumIcon;
							sCache.put(key, drawable);
						}
					}
				}
				// If neither art nor a default icon exists, the view falls back to the bundled
				// resource.
				if(drawable == null) drawable = sDefaultAlbumIcon;
				if(drawable != null){
					mImgView.setImageDrawable(drawable);
				}else{
					mImgView.setImageResource(R.drawable.albumart_mp_unknown);
				}
			}
		}
	}
	/**
	 * Loads one video thumbnail through getThumb in the background; the result or default icon is
	 * cached under the thumbnail key.
	 */
	private static final class ThumbAsyncTask extends AsyncTask<Void, Void, Bitmap>{
		private Context mContext;
		private long mID;
		private String mPath;
		private ImageView mImgView;
		private String mThumbPath;
		private BitmapFactory.Options mOptions;
		ThumbAsyncTask(Context context, ImageView imgView, long id, String path, String thumbPath){
			mContext = context;
			mID = id;
			mPath = path;
			mImgView = imgView;
			mThumbPath = thumbPath;
			mOptions = new BitmapFactory.Options();
	        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			mOptions.inDither = false;
		}
		protected final Bitmap doInBackground(Void... value){
			return getThumb(mContext, mID, mPath, mThumbPath, mOptions);
		}
		/**
		 * Drops a cancelled task from the thumbnail queue.
		 */
		@Override
		protected void onCancelled(){removeTask(this);}
		@Override
		protected void onPostExecute(final Bitmap value){
			removeTask(this);
			// Only the last queued task is checked; if it is not pending, nothing more starts
			// here.
			int size = sTasks.size();
			if(size > 0){
				ThumbAsyncTask task = sTasks.get(size - 1);
				if(task != null && task.getStatus() == Status.PENDING){
					task.execute();
				}
			}
			BitmapDrawable drawable = null;
			CacheKey key = new CacheKey(false, mID);
			if(value != null){
				synchronized(sCache){
					drawable = sCache.get(key);
					if(drawable == null){
						drawable = new BitmapDrawable(mContext.getResources(), value);
						if(drawable != null){
							sCache.put(key, drawable);
						}
					}
				}
			}else{
				synchronized(sCache){
					drawable = sCache.get(key);
					if(drawable == null && sDefaultThumbIcon != null){
						drawable = sDefaultThumbIcon;
						sCache.put(key, drawable);
					}
				}
			}
			// Unboxes the tag set by setThumbnail; a mismatch means the view now shows another
			// item, so only the cache is updated.
			if(mID == (Long)mImgView.getTag()){
				mImgView.setImageDrawable(drawable);
			}
		}
	}
	/**
	 * Key for the shared cache: the same id can appear once as album art and once as a thumbnail.
	 */
	private static final class CacheKey{
		boolean bAlbumArt;
		long id;
		private CacheKey(boolean bAlbumArt, long id){
			this.bAlbumArt = bAlbumArt;
			this.id = id;
		}
		/**
		 * Both the kind and the id must match.
		 */
		@Override
		public boolean equals(Object obj){
			boolean b = false;
			if(obj instanceof CacheKey){
				CacheKey tmp = (CacheKey)obj;
				if(tmp.bAlbumArt == bAlbumArt && tmp.id == id) b = true;
			}
			return b;
		}
		/**
		 * Uses only the low 32 bits of id, so the album and thumbnail entries for one id share a
		 * hash but stay distinct keys.
		 */
		@Override
		public int hashCode(){
			return (int) id;
		}
	}
	
	/**
	 * Both flags stay false until is2Pane(Resources, SharedPreferences) sets them.
	 */
	static boolean sb2Pane = false;
	static boolean sbDevice2Pane = false;
	public static boolean is2Pane(){return sb2Pane;}
	public static boolean isDevice2Pane(){return sbDevice2Pane;}
	/**
	 * Two-pane needs both the tablet resource flag and the preference; on non-tablets the
	 * preference is not read.
	 */
	public static boolean is2Pane(Resources res, SharedPreferences prfs){
		sbDevice2Pane = res.getBoolean(R.bool.isTablet);
		sb2Pane = false;
		if(sbDevice2Pane){
			sb2Pane = PrefUtils.is2Pane(prfs);
		}
		return sb2Pane;
	}
	
	/**
	 * After any exception it collects, sleeps 3 s on the calling thread and retries once; a second
	 * failure reaches the caller.
	 */
	public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection, String []selectionArgs, String sortOrder){
		Cursor cursor;
		try{
			cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		}catch(Exception e){
			System.gc();
			SystemClock.sleep(3000);
			cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		}
		return cursor;
	}
	
	/**
	 * Picks a message by storage state and whether external storage is removable. States not
	 * listed, such as read-only mounts, keep the general error message.
	 */
	public static int getDatabaseErrorStrID(){
		int id;
		
		String status = Environment.getExternalStorageState();
        if (Environment.isExternalStorageRemovable()) {
        	id = R.string.sdcard_error_message;
        } else {
        	id = R.string.sdcard_error_message_nosdcard;
        }
        if (status.equals(Environment.MEDIA_SHARED)
                || status.equals(Environment.MEDIA_UNMOUNTED)) {
        	
            if (Environment.isExternalStorageRemovable()) {
            	id = R.string.sdcard_busy_message;
            } else {
            	id = R.string.sdcard_busy_message_nosdcard;
            }
        } else if (status.equals(Environment.MEDIA_REMOVED)) {
        	
            if (Environment.isExternalStorageRemovable()) {
            	id = R.string.sdcard_missing_message;
            } else {
            	id = R.string.sdcard_missing_message_nosdcard;
            }
        } else if (status.equals(Environment.MEDIA_MOUNTED)) {
            
            // Storage is mounted but the database failed, so the message reports scanning.
            if (Environment.isExternalStorageRemovable()) {
            	id = R.string.scanning;
            } else {
            	id = R.string.scanning_nosdcard;
            }
        }
		return id;
	}
}
