/*
 * Draws its image clipped to a circle the width of the view, with an optional filled circle behind
 * it, and caches the circular bitmap. onDraw looks first in a static in-memory map shared by all
 * instances, then in a PNG file under FARIO_FILE_PATH. Only after both miss does it build a new
 * circle with toRoundCorner, which stores the result in both caches. The caller's fileName keys
 * both caches. Without it, the memory cache uses the drawable's hash code and the file cache is
 * skipped.
 */
package com.taobao.fario.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.taobao.fario.Constant;
import com.taobao.fario.utils.CacheUtils;
import com.taobao.fario.utils.LruMap;
import com.taobao.fario.utils.ThreadPoolUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * circle ImageView
 */
public class RoundImageView extends ImageView {

	/**
	 * 圆形图片的内存缓存
	 */
	private static final LruMap<Object, Bitmap> ramCacheMap = CacheUtils.getCacheRegion("RoundImageViewCache", 32);
	/**
	 * SRC_IN keeps the image only where the circle already drawn on the target is opaque, which is
	 * what clips it round.
	 */
	private static final Xfermode mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

	public RoundImageView(Context context) {
		super(context);
	}

	/**
	 * cache directory on sd card
	 */
	private final String resourceSdPath = Constant.system.FARIO_FILE_PATH + "round_image_cache";

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParameters(attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initParameters(attrs);
	}

	/**
	 * Shared by background drawing, circle building and the final draw. onDraw resets it before
	 * drawing because toRoundCorner leaves the Xfermode set.
	 */
	private Paint paint = new Paint();

	/**
	 * Fill colour of the background circle, which is drawn only when border exceeds 0.1.
	 */
	private int backgroundColor = Color.WHITE;

	/**
	 * border width
	 */
	private float border;

	/**
	 * caching switch for ram
	 */
	private boolean ramCache;

	/**
	 * caching switch for sd Card
	 */
	private boolean sdCardCache;

	/**
	 * saved file name corresponding to picture, the ram cache and sd cache filename key
	 * use it
	 */
	private String fileName;


	/**
	 * whether is ram cache 
	 * @param cache
	 */
	public void setRamCache(boolean cache) {
		this.ramCache = cache;
	}

	/**
	 * whether is sdcard cache 
	 * @param cache
	 */
	public void setSdCardCache(boolean cache) {
		this.sdCardCache = cache;
	}

	/**
	 * set the border width
	 * @param border
	 */
	public void setBorder(float border) {
		this.border = border;
	}

	/**
	 * 
	 * 初始化控件属性 
	 * 
	 * @param attrs
	 */
	private void initParameters(AttributeSet attrs) {
		// Attributes are read without a namespace. ramCache is read before sdCardCache because a
		// missing sdCardCache copies its value.
		String str = attrs.getAttributeValue(null, "border");
		if (str != null) {
			border = Float.valueOf(str);
		}

		str = attrs.getAttributeValue(null, "ramCache");
		if (str != null) {
			ramCache = Boolean.valueOf(str);
		}

		str = attrs.getAttributeValue(null, "sdCardCache");
		if (str != null) {
			sdCardCache = Boolean.valueOf(str);
		} else {
			sdCardCache = ramCache;
		}

		str = attrs.getAttributeValue(null, "backgroundColor");
		if (str != null) {
			// Color.parseColor throws on a string it cannot parse, such as anything other than a
			// #RRGGBB-style value or a known colour name.
			backgroundColor = Color.parseColor(str);
		}
	}

	@Override 
	protected void onDraw(Canvas canvas) {
		// The background circle is drawn first so the image lands on top of it; a border of 0.1 or
		// less skips it.
		if (border > 0.1f) {
			drawBackground(canvas);
		}  
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// get bitmap,ram first and then sdcard,finally convert the drawable
			Bitmap bitmap = getFromRam();

			// Lookup order is memory cache, then file, then a fresh conversion that fills both
			// caches.
			if (bitmap == null) {
				BitmapDrawable bitmapDrawable = getFromSdCard();
				if (bitmapDrawable == null) { // not cache
					try {
						bitmap = toRoundCorner(((BitmapDrawable) drawable)
								.getBitmap());
					} catch (Throwable t) {
						CacheUtils.onLowMemory();
						bitmap = toRoundCorner(((BitmapDrawable) drawable)
								.getBitmap());
					}
				}
				else { // cache from sdcard
					bitmap = bitmapDrawable.getBitmap();
					// A file hit is copied into the memory cache so the next draw skips the disk.
					saveToRam(bitmap); // save sdcard image to ram
				}
			} 
			// The bitmap is drawn as a width-by-width square from the top-left corner; the view
			// height plays no part.
			int windowWidth = getWidth(); 
			Rect src = new Rect(0, 0, windowWidth, windowWidth);
			paint.reset();

			canvas.drawBitmap(bitmap, src, src, paint); // to paint the image
		} else {
			super.onDraw(canvas);
		}
	}
	
	/**
	 * read image from sd card
	 * @return
	 */
	private BitmapDrawable getFromSdCard() {
		// Returns null unless file caching is on, a fileName is set and the file exists; an
		// exception while reading also gives null.
		if(!sdCardCache) {
			return null;
		}
		if (TextUtils.isEmpty(fileName)) {
			return null;
		} else {
			try {
				File imageFile = new File(resourceSdPath, fileName);
				if (imageFile.exists()) {
					Drawable drawable = Drawable.createFromPath(imageFile
							.getAbsolutePath());
					return (BitmapDrawable) drawable;
				}
			} catch (Exception e) {
				return null;
			}
			return null;
		}
	}

	/**
	 * draw background circle
	 * @param canvas
	 */
	private void drawBackground(Canvas canvas) {
		// The circle's diameter is the view width, centred at half the width on both axes.
		int windowWidth = getWidth(); // 获取单个框宽高

		paint.setColor(backgroundColor);
		paint.setAntiAlias(true); // 去除边锯齿
		canvas.drawCircle(windowWidth / 2.0f, windowWidth / 2.0f, windowWidth
				/ 2.0f, paint);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
	}

	/**
	 * 将矩形图片转为圆的
	 * 
	 * @param rectBitmap
	 * @return
	 */
	private Bitmap toRoundCorner(Bitmap rectBitmap) {
		// The output is a width-sized square. The circle is drawn first and the image over it with
		// SRC_IN, so only pixels inside the circle survive.
		int length = getWidth();
		Bitmap roundBitmap = Bitmap.createBitmap(length, length,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(roundBitmap);

		canvas.drawARGB(0, 0, 0, 0);

		paint.setAntiAlias(true); // 去除边锯齿

		// The border shrinks the circle. E.g. width 100 and border 4 give a radius of (100 - 4) /
		// 2 = 48, leaving a 2 px ring where the background circle shows.
		float roundPx = (length - 1.0f * border) / 2.0f;

		canvas.drawCircle(length / 2.0f, length / 2.0f, roundPx, paint);

		paint.setXfermode(mode);

		int width = rectBitmap.getWidth();
		int height = rectBitmap.getHeight();

		Rect desRect = new Rect(0, 0, length, length);
		Rect src = null;

		// An image smaller than the square on either side is stretched on each axis separately.
		// E.g. 50x80 into 100 scales by 2.0 and 1.25 to 100x100. Otherwise the whole image is
		// scaled into the square.
		if (length > width || length > height) {
			Matrix matrix = new Matrix();

			matrix.postScale(length / (float) width, length / (float) height);
			rectBitmap = Bitmap.createBitmap(rectBitmap, 0, 0, width, height,
					matrix, true);

			src = desRect;

		} else {
			src = new Rect(0, 0, width, height);
		}

		canvas.drawBitmap(rectBitmap, src, desRect, paint);

		// The new circle is cached at once, so later draws with the same key reuse it instead of
		// the current drawable.
		saveToRam(roundBitmap);
		saveToSdCard(roundBitmap);
		return roundBitmap;
	}

	/**
	 * 将图片保存进内存
	 * 
	 * @param bitmap
	 */
	private void saveToRam(Bitmap bitmap) {
		// Keyed by fileName when it is set, else by the drawable's hash code. Nothing is stored
		// when ramCache is off.
		if(!ramCache) return;
		if (TextUtils.isEmpty(fileName)) {
			Drawable drawable = getDrawable();
			if (drawable != null) {
				ramCacheMap.put(drawable.hashCode(), bitmap);
			}
		} else {
			ramCacheMap.put(fileName, bitmap);
		}
	}
	
	/**
	 * 
	 * read image from ram
	 * @return
	 */
	private Bitmap getFromRam() {
		if(!ramCache) {
			return null;
		}
		if (TextUtils.isEmpty(fileName)) {
			Drawable drawable = getDrawable();
			if (drawable != null) {
				return ramCacheMap.get(getDrawable().hashCode());
			}
		}
		// Also reached when neither a fileName nor a drawable is set.
		return ramCacheMap.get(fileName);
	}

	/**
	 * 将图片保存进SD卡
	 * 
	 * @param bitmap
	 */
	private void saveToSdCard(final Bitmap bitmap) {
		// 必须要sdCacheFlag和fileName都设置了才能保存进SD卡
		if(!sdCardCache || TextUtils.isEmpty(fileName)) return;
		// The PNG is written on a pool thread so drawing is not blocked. Errors are ignored, and
		// the file is simply absent on the next lookup.
		ThreadPoolUtils.execute2(new Runnable() {
			public void run() {
				// Without mounted storage nothing is written.
				if (Environment.getExternalStorageState().equalsIgnoreCase(
						Environment.MEDIA_MOUNTED)) {
					FileOutputStream fos = null;
					try {
						File imageFile = new File(resourceSdPath,
								fileName);
						File path = imageFile.getParentFile();
						if (!path.exists()) {
							// Creates the cache directory on first use.
							path.mkdirs();
						}
						fos = new FileOutputStream(imageFile);
						// PNG is lossless, so the quality argument of 100 has no effect.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
					} catch (Exception e) {
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (Exception e) {

							}
						}
					}
				}
			}
		});
	}

	/**
	 * set filename for image corresponding to saved file name, which be used for ramcache 
	 * key and sdcardcache filename.
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		// Set this before the image is drawn. The same name keys both caches, so views sharing a
		// name show the same cached circle.
		this.fileName = fileName;
	}
}
