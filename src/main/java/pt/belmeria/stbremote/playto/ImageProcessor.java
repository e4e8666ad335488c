/*
 * Turns a local image into a JPEG scaled for the set-top box and returns the path of the stored
 * file, reusing a matching copy from FileCache when there is one. process checks the cache,
 * decodes the image with power-of-two subsampling to fit the bounds, applies the media's rotation,
 * optionally rescales to the exact bounds, then writes the JPEG into a new cache file and
 * registers it. A static semaphore serializes this work across instances.
 */
package pt.belmeria.stbremote.playto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import java.io.FileOutputStream;
import java.util.concurrent.Semaphore;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.media.ContentType;

public class ImageProcessor {

	
	/**
	 * Default bounds in pixels, used by process(media) and always by getBitmapSize, whatever
	 * bounds are passed to process.
	 */
	static public final int maxheight=576;
	static public final int maxwidth=1024;
	
	static public final int maxheight_th=65;
	static public final int maxwidth_th=105;
	
	Context context;

	boolean DEBUG=STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	
	/**
	 * Static with one permit, so only one image is processed at a time across all instances. Every
	 * return and the catch must release it once it has been acquired.
	 */
	static Semaphore semaphore= new Semaphore(1); 
	
	public ImageProcessor(Context context) {
		this.context=context;
	}
	
	public String process(MediaProcessor.Media media) throws HandledException{
		return process(media, maxwidth, maxheight, false);
	}
	
	/**
	 * With exactresize false, the cache is looked up by the size getBitmapSize predicts under the
	 * default bounds, and the image is only subsampled. With true, the lookup uses the requested
	 * bounds and the result is scaled to fit them exactly.
	 */
	public String process(MediaProcessor.Media media, int maxwidth, int maxheight, boolean exactresize) throws HandledException{
		boolean acquired=false;
		try {
			if(STBRemoteCurrentConfiguration.USE_GC)System.gc();
			semaphore.acquire();
			acquired=true;
			
			// FileCache instances share a static index, so a fresh instance sees items stored by
			// earlier calls.
			FileCache filecache= new FileCache(context);
			if(filecache.hasItem(media.url)){
				if(exactresize){
					FileCache.CacheItem ci=filecache.getItem(media.url, maxwidth, maxheight);
					if(ci!=null){ 
						if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,"return from cache");
						semaphore.release();
						return ci.localfilename;
					}
				}
				else{
					// Example: a 4000x3000 photo halves to 2000x1500, then 1000x750, then 500x375,
					// which fits, so the lookup size is 500x375.
					Point p=getBitmapSize(media.url);
					FileCache.CacheItem ci=filecache.getItem(media.url, p.x, p.y);
					if(ci!=null){ 
						if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,"return from cache");
						semaphore.release();		
						return ci.localfilename;
					}
				}
			}
			String file=media.url;
			Bitmap bm= decodeFile(file, maxwidth, maxheight);
			if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "orientation="+media.orientation);
			// The orientation is passed to postRotate as degrees. The source bitmap is recycled
			// once the rotated copy exists, which frees its memory early.
			if(media.orientation!=0){
				if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "trying to rotate bitmap");
				Matrix matrix = new Matrix();
		        matrix.postRotate(media.orientation);
		        Bitmap newbm=Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);  
		        bm.recycle();
		        bm=newbm;
		        System.gc();
			}
			if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "new image size w="+bm.getWidth()+" h="+bm.getHeight());
			if(exactresize){
				// Height comes first here to match getResizedBitmap's parameter order.
				Bitmap bmrs=getResizedBitmap(bm, maxheight, maxwidth);  
		        bm.recycle();
		        System.gc();
		        bm=bmrs;
		        if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "new image resized w="+bm.getWidth()+" h="+bm.getHeight());
			}
			FileCache fc= new FileCache(context);
			
			// The record stores the final bitmap size, which later getItem calls compare against.
			FileCache.CacheItem ci= fc.getNewCacheItem(media.url,ContentType.jpeg,  bm.getWidth(), bm.getHeight());
			
			FileOutputStream fos = new FileOutputStream(ci.localfilename);
	        bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
	        fos.close();
	        bm.recycle();
	        System.gc();
	        
	        // Registers through filecache; it shares the static index with fc, which created the
	        // record.
	        filecache.putCacheItem(ci);
	        
	        semaphore.release();
	    	return ci.localfilename;
		} catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			System.gc();
			// acquired prevents releasing a permit this call never took, for example when acquire
			// was interrupted.
			if(acquired) semaphore.release();
			throw new HandledException(e); 
		} 
	}
	
	/**
	 * Scales both axes by the smaller of the two ratios, so the result fits inside the bounds and
	 * keeps its aspect ratio; a small image is enlarged. Example: 1000x750 into 1024x576 gives
	 * ratios 1.024 and 0.768, so the scale is 0.768 and the result is 768x576.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    float scale;
	    
	    if(scaleHeight>scaleWidth)
	    	scale=scaleWidth;
	    else
	    	scale=scaleHeight;
	    
	    Matrix matrix = new Matrix();
	    matrix.postScale(scale, scale);
	    // recreate the new Bitmap
	    Bitmap resizedBitmap = Bitmap.createBitmap(
	        bm, 0, 0, width, height, matrix, true);
	    return resizedBitmap;
	}
	
	public ContentType getContentType(){
		return ContentType.jpeg;
	}
	
	
	/**
	 * Predicts the subsampled size under the class bounds by halving both sides until they fit,
	 * without decoding pixels. An image already inside the bounds keeps its own size.
	 */
	Point getBitmapSize(String path) throws HandledException{
		try {
			int scale=1;
			int width=-1;
			int height=-1;
			BitmapFactory.Options o = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
			// allocates no bitmap.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			if(o.outHeight>maxheight || o.outWidth>maxwidth){
				int width_tmp=o.outWidth;
				int height_tmp=o.outHeight;
				while(true) {
					if(width_tmp<=maxwidth && height_tmp<=maxheight) break;
					width_tmp/=2;
					height_tmp/=2;
					scale*=2;
					width=width_tmp;
					height=height_tmp;
				}
			}
			else{
				width=o.outWidth;
				height=o.outHeight;
			}
			Point p = new Point();
			p.x=width;
			p.y=height;
			return p;
		} catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
			throw new HandledException(e); 
		}
	}
	
	/**
	 * Chooses the first power-of-two inSampleSize that brings both sides within the bounds, then
	 * decodes with it. Example: 2000x1000 with bounds 1024x576 halves once to 1000x500, so the
	 * scale is 2.
	 */
	private Bitmap decodeFile(String path, int maxwidth, int maxheight) throws HandledException{
		try {
			int scale=1;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			if(o.outHeight>maxheight || o.outWidth>maxwidth){
				int width_tmp=o.outWidth;
				int height_tmp=o.outHeight;
				while(true){
					if(width_tmp<=maxwidth && height_tmp<=maxheight) break;
					width_tmp/=2;
					height_tmp/=2;
					scale*=2;
				}
			}
			if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "scale is "+scale);
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return BitmapFactory.decodeFile(path, o2);
		} catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
			throw new HandledException(e); 
		}
	}


}
