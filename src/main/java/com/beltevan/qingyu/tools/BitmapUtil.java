package com.beltevan.qingyu.tools;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.Setings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: decodes picked or shot photos at a bounded size and upright, saves them, loads
 * net images under the "pictures on Wi-Fi only" setting, and shows a picture full screen on tap.
 */
public class BitmapUtil {
	private static final String TAG = "BitmapUtil";

	/** Longest side, in pixels, of a picture decoded from a Uri. */
	private static final int MAX_SIZE = 1024;

	/**
	 * Shows the image at url in imageView. When netType is Setings.WIFI and the device is not on
	 * Wi-Fi, nothing is downloaded: a cached copy is shown if there is one, else the options'
	 * empty-uri image. isClickShow makes the loaded image open full screen when tapped (used when
	 * listener is null; a given listener decides that itself).
	 */
	public static void displayNetImage(String url, DisplayImageOptions options, ImageView imageView, int netType,
			boolean isClickShow, ImageLoadingListener listener) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (netType == Setings.WIFI && !isWifi(imageView.getContext()) && !isCached(imageLoader, url)) {
			Drawable empty = options == null ? null : options.getImageForEmptyUri(imageView.getResources());
			imageView.setImageDrawable(empty);
			return;
		}
		if (listener == null && isClickShow) {
			listener = new ImageLoadingListener_ClickShowImg(imageView);
		}
		imageLoader.displayImage(url, imageView, options, listener);
	}

	private static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static boolean isCached(ImageLoader imageLoader, String url) {
		if (url == null || "".equals(url)) {
			return false;
		}
		return !MemoryCacheUtils.findCachedBitmapsForImageUri(url, imageLoader.getMemoryCache()).isEmpty()
				|| DiskCacheUtils.findInCache(url, imageLoader.getDiskCache()) != null;
	}

	/**
	 * Decodes the picture behind uri (a gallery pick) at most MAX_SIZE pixels on its long side and
	 * turned upright. Returns null when it can't be read.
	 */
	public static Bitmap getBitmap(Context context, ContentResolver cr, Uri uri) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream in = cr.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, MAX_SIZE);
			opts.inJustDecodeBounds = false;
			in = cr.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			if (bitmap == null) {
				return null;
			}
			return getBitmap_portrait(cr, uri, scaleToMaxSide(bitmap, MAX_SIZE));
		} catch (Exception e) {
			Logger.e(TAG, "getBitmap " + uri + ": " + e);
			return null;
		}
	}

	/**
	 * Turns bitmap upright by the orientation that the media store (or, for a file Uri, the EXIF
	 * data) records for uri. The whole images collection names no single picture, so then the
	 * bitmap is returned as it is.
	 */
	public static Bitmap getBitmap_portrait(ContentResolver cr, Uri uri, Bitmap bitmap) {
		if (bitmap == null || uri == null || isCollection(uri)) {
			return bitmap;
		}
		int degrees = 0;
		try {
			if ("file".equals(uri.getScheme())) {
				degrees = exifDegrees(uri.getPath());
			} else {
				Cursor cursor = cr.query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null,
						null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						degrees = cursor.getInt(0);
					}
					cursor.close();
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "orientation of " + uri + ": " + e);
		}
		return rotate(bitmap, degrees);
	}

	/** Scales bitmap down so that its long side is at most maxSize pixels. */
	public static Bitmap scaleToMaxSide(Bitmap bitmap, int maxSize) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w <= maxSize && h <= maxSize) {
			return bitmap;
		}
		float scale = (float) maxSize / Math.max(w, h);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)),
				true);
	}

	/**
	 * Decodes the picture file at path at most maxSize pixels on its long side, turned upright by
	 * its EXIF orientation.
	 */
	public static Bitmap decodeFileUpright(String path, int maxSize) throws IOException {
		if (path == null || !new File(path).isFile()) {
			throw new IOException("no picture at " + path);
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, maxSize);
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			throw new IOException("not a picture: " + path);
		}
		return rotate(scaleToMaxSide(bitmap, maxSize), exifDegrees(path));
	}

	/** Decodes the picture file at path no larger than 800 pixels on its long side; null if unreadable. */
	public static Bitmap getSmallBitmap(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, 800);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * The file path behind uri: the media store's data column for a content Uri, the path of a
	 * file Uri. Falls back to the Uri's own path, so it is never null.
	 */
	public static String getFilePath(Context context, Uri uri) {
		if (uri == null) {
			return "";
		}
		if (!"file".equals(uri.getScheme()) && !isCollection(uri)) {
			try {
				Cursor cursor = context.getContentResolver().query(uri,
						new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null) {
					String path = cursor.moveToFirst() ? cursor.getString(0) : null;
					cursor.close();
					if (path != null && !"".equals(path)) {
						return path;
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "getFilePath " + uri + ": " + e);
			}
		}
		return uri.getPath() != null ? uri.getPath() : uri.toString();
	}

	/**
	 * Saves bitmap as dir/name (JPEG, or PNG when name ends in .png), creating dir. Returns the
	 * file, or null when it could not be written.
	 */
	public static File save_BitmapToFile(Bitmap bitmap, String dir, String name) {
		if (bitmap == null) {
			return null;
		}
		File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			Logger.e(TAG, "cannot create " + dir);
			return null;
		}
		File file = new File(folder, name);
		Bitmap.CompressFormat format = name.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(format, 90, out)) {
				return null;
			}
			out.flush();
			return file;
		} catch (IOException e) {
			Logger.e(TAG, "save " + file + ": " + e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.e(TAG, "close " + file + ": " + e);
				}
			}
		}
	}

	public static Drawable convertBitmap2Drawable(Bitmap bitmap) {
		return new BitmapDrawable(MainApplication.getInstance().getResources(), bitmap);
	}

	private static boolean isCollection(Uri uri) {
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)
				|| MediaStore.Images.Media.INTERNAL_CONTENT_URI.equals(uri);
	}

	/** The power of two that brings width x height to at most twice maxSize on the long side. */
	private static int sampleSize(int width, int height, int maxSize) {
		int sample = 1;
		while (Math.max(width, height) / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		return sample;
	}

	private static int exifDegrees(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	private static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private static Bitmap toRoundCorner(Bitmap bitmap, int radiusPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radiusPx, radiusPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** A full-screen black dialog holding one picture; a tap anywhere closes it. */
	private static ImageView showImgDialog(Context context) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ImageView imageView = new ImageView(context);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.show();
		return imageView;
	}

	/** Opens the given bitmap full screen. */
	public static class OnClickListener_showImg implements View.OnClickListener {
		private Bitmap bitmap;

		public OnClickListener_showImg(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public void onClick(View v) {
			if (bitmap != null) {
				showImgDialog(v.getContext()).setImageBitmap(bitmap);
			}
		}
	}

	/** Opens the image at imageUri full screen, loaded with the given options. */
	public static class OnClickListener_showImg2 implements View.OnClickListener {
		private String imageUri;
		private DisplayImageOptions options;

		public OnClickListener_showImg2(String imageUri, DisplayImageOptions options) {
			this.imageUri = imageUri;
			this.options = options;
		}

		@Override
		public void onClick(View v) {
			ImageLoader.getInstance().displayImage(imageUri, showImgDialog(v.getContext()), options);
		}
	}

	/** Lets the caller handle a loaded image; returning true skips the default handling. */
	public interface ImgLoadingListenerCallback {
		boolean onLoadingComplete_Callback(String imageUri, View view, Bitmap loadedImage, ImageView imageView);
	}

	/**
	 * Puts the loaded image into imageView (with rounded corners when radiusPx is above 0) and
	 * makes a tap open it full screen. The *_rid drawables, when not 0, are shown while loading,
	 * on failure, on cancel, and when the load gave no image.
	 */
	public static class ImageLoadingListener_ClickShowImg implements ImageLoadingListener {
		private ImageView imageView;
		private int started_rid, failed_rid, cancelled_rid, empty_rid, radiusPx;
		private ImgLoadingListenerCallback callback;

		public ImageLoadingListener_ClickShowImg(ImageView imageView) {
			this.imageView = imageView;
		}

		public ImageLoadingListener_ClickShowImg(ImageView imageView, ImgLoadingListenerCallback callback) {
			this.imageView = imageView;
			this.callback = callback;
		}

		public ImageLoadingListener_ClickShowImg(ImageView imageView, int started_rid, int failed_rid,
				int cancelled_rid, int empty_rid, int radiusPx) {
			this.imageView = imageView;
			this.started_rid = started_rid;
			this.failed_rid = failed_rid;
			this.cancelled_rid = cancelled_rid;
			this.empty_rid = empty_rid;
			this.radiusPx = radiusPx;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			if (started_rid != 0) {
				imageView.setImageResource(started_rid);
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (failed_rid != 0) {
				imageView.setImageResource(failed_rid);
			}
			imageView.setOnClickListener(null);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage == null) {
				if (empty_rid != 0) {
					imageView.setImageResource(empty_rid);
				}
				return;
			}
			if (callback != null && callback.onLoadingComplete_Callback(imageUri, view, loadedImage, imageView)) {
				return;
			}
			imageView.setImageBitmap(radiusPx > 0 ? toRoundCorner(loadedImage, radiusPx) : loadedImage);
			imageView.setOnClickListener(new OnClickListener_showImg(loadedImage));
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			if (cancelled_rid != 0) {
				imageView.setImageResource(cancelled_rid);
			}
		}
	}
}
