/*
 * Decodes images from byte arrays, streams and drawable resources, crops them square with rounded
 * or circular corners, lays one image over another, and converts between bitmaps and bytes. Each
 * decoder first tries a full-size decode and, only if that runs out of memory, reads the bounds
 * and decodes again subsampled toward a target height. The rounded variants decode first and pass
 * a non-null result to the private crop-and-round step. Most failures come back as null, or as the
 * unchanged input, and are not thrown.
 */
package com.brileno.sns.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.brileno.sns.app.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	/**
	 * Target heights in pixels used for the fallback subsampling.
	 */
	public static final float HEAD_ICON_SIZE = 150;
	public static final float VIEW_ICON_SIZE = 800;
	public static final float ROUNDED_PX = 5;
	
	/**
	 * Returns a new square bitmap with corners of radius roundPx, or null if memory runs out. A
	 * roundPx of -1 gives a circle.
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {  
		Bitmap output = null;
		try {  
			// Cropping to a square first makes the -1 radius of size/2 a true circle.
			Bitmap targetBitmap = getSquareBitmap(bitmap);
			int size = targetBitmap.getWidth(); 
		    output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(output);
		    final int color = 0xff424242;  
		    final Paint paint = new Paint();  
		    final Rect rect = new Rect(0, 0, size, size);  
		    final RectF rectF = new RectF(rect);
		    paint.setAntiAlias(true);  
		    canvas.drawARGB(0, 0, 0, 0);  
		    paint.setColor(color);  
	          
		    // -1 means a full circle
		    float px = roundPx;
		    if (roundPx == -1) {
		    	px = size/2;
		    }
		    
		    // The opaque rounded shape is drawn first. SRC_IN then keeps bitmap pixels only where
		    // that shape has alpha, so the corners stay transparent.
		    canvas.drawRoundRect(rectF, px, px, paint);  
		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
		    canvas.drawBitmap(targetBitmap, rect, rect, paint);
		    canvas.save(
				Canvas.MATRIX_SAVE_FLAG |
		  		Canvas.CLIP_SAVE_FLAG |
		  		Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
		  		Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
		  		Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		    canvas.restore();
		} catch (OutOfMemoryError e) {
			output = null;
		}
		
		return output;
	}
		
	/**
	 * Takes the centered largest square. For 300x200, target is 200, startX is (300-200)/2 = 50
	 * and startY is 0.
	 */
	private static Bitmap getSquareBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int target = width > height ? height : width;
		int startX = width > height ? (width - height) / 2 : 0;
		int startY = width > height ? 0 : (height - width) / 2;
		return Bitmap.createBitmap(bitmap, startX, startY, target, target, null, false);
	}
	
	/**
	 * @param size the Image Height specified to be compressed
	 */
	public static Bitmap decodeByteArray(byte[] data, float size) {
		Bitmap image = null;
		try {
			image = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (OutOfMemoryError e) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			Bitmap temp = BitmapFactory.decodeByteArray(data, 0, data.length,  opts);
			if (temp != null)
				temp.recycle();
			opts.inJustDecodeBounds = false;
			// Integer ratio of real height to target height. For example, 2400 / 800 gives 3.
			// Images at or below the target give 0, which is raised to 1, meaning no subsampling.
			int sampleSize = (int) (opts.outHeight / size);
			if (sampleSize <= 0) sampleSize = 1;
			opts.inSampleSize = sampleSize;
			try {
				image = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			} catch (OutOfMemoryError em) {}
		}
		return image;
	}
	
	/**
	 * @param size the Image Height specified to be compressed
	 */
	public static Bitmap decodeStream(InputStream in, float size) {
		Bitmap image = null;
		// Marked at the start, so that the bounds pass and the sampled decode of the retry read the
		// data again from its beginning, as the byte-array and resource variants do.
		in = new BufferedInputStream(in);
		// Mark limit is the largest int, so the buffer can keep the whole stream for the resets.
		// The caller still owns and closes the original stream.
		in.mark(Integer.MAX_VALUE);
		try {
			image = BitmapFactory.decodeStream(in);
		} catch (OutOfMemoryError e) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			try {
				// If a reset fails, the error is ignored and decoding goes on from the stream's
				// current position.
				in.reset();
			} catch (IOException ex) {}
			Bitmap temp = BitmapFactory.decodeStream(in, null, opts);
			if (temp != null)
				temp.recycle();
			opts.inJustDecodeBounds = false;
			int sampleSize = (int) (opts.outHeight / size);
			if (sampleSize <= 0) sampleSize = 1;
			opts.inSampleSize = sampleSize;
			try {
				in.reset();
				image = BitmapFactory.decodeStream(in, null, opts);
			} catch (IOException em) {
			} catch (OutOfMemoryError em) {}
		}
		return image;
	}
	
	/**
	 * @param resId the resource id of the image in /res/drawable
	 * @param size the Image Height specified to be compressed
	 */
	public static Bitmap decodeResource(Context context, int resId, float size) {
		Bitmap image = null;
		try {
			image = BitmapFactory.decodeResource(context.getResources(), resId);
		} catch (OutOfMemoryError e) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			Bitmap temp = BitmapFactory.decodeResource(context.getResources(), resId, opts);
			if (temp != null)
				temp.recycle();
			opts.inJustDecodeBounds = false;
			int sampleSize = (int) (opts.outHeight / size);
			if (sampleSize <= 0) sampleSize = 1;
			opts.inSampleSize = sampleSize;
			try {
				image = BitmapFactory.decodeResource(context.getResources(), resId, opts);
			} catch (OutOfMemoryError em) {}
		}
		return image;
	}
	
	/**
	 * Decodes the photo and a fixed drawable overlay at the view size, then draws the overlay
	 * fully opaque over the photo.
	 */
	public static Bitmap blurImage(Context context, byte[] data) {
		Bitmap target = decodeByteArray(data, VIEW_ICON_SIZE);
		Bitmap over = decodeResource(context, R.drawable.maoboli, VIEW_ICON_SIZE);
		return blurImage(target, over, 255);
	}
	
	/**
	 * Draws over, stretched to target's size, onto a copy of target using the given alpha from 0
	 * to 255. Any exception, including a null target, returns target itself.
	 */
	public static Bitmap blurImage(Bitmap target, Bitmap over, int alpha) {
		Bitmap result = target;
		try {
			int width = target.getWidth();  
	        int height = target.getHeight();  
	        result = Bitmap.createBitmap(width, height, target.getConfig());
	        Canvas canvas = new Canvas(result);
	        
	        Bitmap scaledOver = resizeImage(over, width, height);
	        
	        // drew target bitmap
	        Paint paint = new Paint();
	        paint.setAntiAlias(true);
	        canvas.drawBitmap(target, 0, 0, paint);
	        
	        // drew over bitmap
	        paint.setAlpha(alpha);
	        canvas.drawBitmap(scaledOver, 0, 0, paint);
	        
	        canvas.save();
	        canvas.restore();
		} catch (Exception e) {
			result = target;
		}
		return result;
	}
	
	/**
	 * resize image
	 * 
	 * @param bmp original image
	 * @return new image
	 */
	private static Bitmap resizeImage(Bitmap bmp, int destWidth, int destHeight) {
		Bitmap result = null;
		try {
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			float scale_w = (float) destWidth / width;
			float scale_h = (float) destHeight / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scale_w, scale_h);
			result = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * Reads all bytes behind a content URI in 1024-byte chunks. Returns null if opening or reading
	 * fails, and always closes the input stream.
	 */
	public static byte[] getImageBytes(Context context, Uri uri) {
		byte[] buff = null;
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(uri);
			ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = is.read(buffer)) != -1) {
				outSteam.write(buffer, 0, len);
			}
			outSteam.close();
			buff = outSteam.toByteArray();
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		return buff;
	}
	
	public static byte[] getImageBytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	
	/**
	 * Rewrites only URLs that contain both the given host substring and "/b/", and changes only
	 * the first "/b/" to "/a/". A null url throws.
	 */
	public static String getSmallIconByBig(String url) {
		String smallUrl = url;
		if (url.indexOf(".photo.store.qq.com") != -1 && url.indexOf("/b/") != -1) {
			smallUrl = url.replaceFirst("/b/", "/a/");
		}
		return smallUrl;
	}
	
	/**
	 * Same host check as getSmallIconByBig, changing the first "/l/" to "/b/".
	 */
	public static String getBigIconByMid(String url) {
		String bigUrl = url;
		if (url.indexOf(".photo.store.qq.com") != -1 && url.indexOf("/l/") != -1) {
			bigUrl = url.replaceFirst("/l/", "/b/");
		}
		return bigUrl;
	}
	
	/** decode byte array to rounded corner bitmap **/
	public static Bitmap decodeByteArray(byte[] data, float size, float roundpx) {
		Bitmap image = decodeByteArray(data, size);
		if (image != null)
			image = getRoundedCornerBitmap(image, roundpx);
		return image;
	}
	
	/** decode resource drawable to rounded corner bitmap **/
	public static Bitmap decodeResource(Context context, int resId, float size, float roundpx) {
		Bitmap image = decodeResource(context, resId, size);
		if (image != null)
			image = getRoundedCornerBitmap(image, roundpx);
		return image;
	}
}
