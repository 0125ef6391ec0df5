/*
 * Decodes, downsizes and JPEG-encodes bitmaps, choosing size limits by image type. IMG_AVATER caps
 * at 200 pixels and every other type at 640. getAutoSizeBitmap reduces size during decoding by
 * sampling. getBitmap decodes at full size and then scales with scaleImage. Both scaleImage
 * overloads recycle their source when they build a new bitmap, so callers must use only the
 * returned one.
 */
package cc.dallano.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {
	public static final int IMG_COMMON = 0;
	public static final int IMG_AVATER = 1;
	public static final int IMG_MAX_AVATER_WIDTH=200;
	public static final int IMG_MAX_WIDTH = 640;
	/**
	 * Used only in compress as the size above which quality drops to 75.
	 */
	public static final int IMG_MIN_WIDTH = 200;


	public static Bitmap scaleImage(Bitmap src,int imageType){
		int w=src.getWidth();
		int h=src.getHeight();
		
		int maxSize = 0;
		if(imageType==IMG_AVATER){
			maxSize = IMG_MAX_AVATER_WIDTH;
		}else{
			maxSize = IMG_MAX_WIDTH;
		}

		Bitmap newBitmap=null;
		// Only width is checked: a 300x2000 common image is returned unchanged. For 1280x960 the
		// scale is 0.5, giving 640x480.
		if(w>maxSize){
			float scale=(float)maxSize/w;
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			newBitmap = Bitmap.createBitmap(src, 0, 0, w,h, matrix, true);
			src.recycle();
		}else{
			// Nothing is recycled here; the caller gets back the same object.
			newBitmap = src;
		}
		
		return newBitmap;
	}
	
	
	public static Bitmap scaleImage(Bitmap src,int toWidth,int toHeight){
		int width = src.getWidth();
		int height = src.getHeight();

		// The smaller ratio wins so the result fits the box and keeps its aspect ratio. For
		// example, 800x600 into 400x400 gives ratios 0.5 and 0.667, so 0.5 is used, giving
		// 400x300. A larger box enlarges the image.
		float scale=(float)toWidth/width;
		float scaleHeight = (float)toHeight/height;
		if(scale>scaleHeight){
			scale=scaleHeight;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap scaleBm = Bitmap.createBitmap(src, 0, 0, width,height, matrix, true);

		src.recycle();
		return scaleBm;
	}
	
	/**
	 * 动态计算采样倍率：source最大边长的1.5倍除以max
	 * @param cr
	 * @param uri
	 * @param imageType   IMG_AVATER;IMG_COMMON;
	 * @return
	 */
	public static Bitmap getAutoSizeBitmap(ContentResolver cr,Uri uri,int imageType){
		Bitmap bitmap=null;
		try{
			InputStream in=cr.openInputStream(uri);
			
			// 获取图片的宽度、高度，而不真正的去读图片，省内存  
	        BitmapFactory.Options options=new BitmapFactory.Options();
	        options.inJustDecodeBounds=true;
	        // The first pass only fills outWidth and outHeight and consumes the stream, so it is
	        // opened again for the real decode.
	        BitmapFactory.decodeStream(in, null, options);
	        in.close();
	        
	        int maxSize=0;
			if(imageType==IMG_AVATER){
				maxSize = IMG_MAX_AVATER_WIDTH;
			}else{
				maxSize = IMG_MAX_WIDTH;
			}
			
	        if(options.outHeight>maxSize||options.outWidth>maxSize){
				// Integer arithmetic: a 3000x2000 common image gives 9000/1280 = 7. A 700-pixel
				// side gives 1, meaning no reduction.
				options.inSampleSize=3*Math.max(options.outWidth,options.outHeight)/(2*maxSize);
	        }

			
			in=cr.openInputStream(uri);
	        options.inJustDecodeBounds=false;
	        
			bitmap=BitmapFactory.decodeStream(in, null, options);
			in.close();
		}catch(IOException ex){
			ex.printStackTrace();
		}catch(OutOfMemoryError ex){
			ex.printStackTrace();
		}
		// Null on an IOException or OutOfMemoryError, and also when the decoder cannot read the
		// data.
		return bitmap;
	}
	
	public static Bitmap getBitmap(File file,int imageType){
		try{
			FileInputStream in = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// null when the file is no image the decoder can read
			if (bitmap != null)
				bitmap = scaleImage(bitmap, imageType);
			return bitmap;
		}catch(IOException ex){
			ex.printStackTrace();
		}catch(OutOfMemoryError ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 小图以质量100压缩为JPEG，大图以质量75压缩
	 */
	public static void compress(Bitmap src,Bitmap.CompressFormat format,OutputStream stream){
		// The JPEG format is always used. For example, 200x200 is written at quality 100 and
		// 201x50 at quality 75.
		if(src.getWidth()>IMG_MIN_WIDTH||src.getHeight()>IMG_MIN_WIDTH){
			src.compress(Bitmap.CompressFormat.JPEG, 75, stream);
		}else{
			src.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		}
	}
}
