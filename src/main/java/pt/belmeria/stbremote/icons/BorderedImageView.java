/*
 * Draws a bitmap with a white outline. The full-size image is first painted as a solid white
 * silhouette, then the same image is drawn at 90% size on top, so the white shows around its
 * edges; setImageBitmap prepares the tinting paint and centre point that onDraw reads.
 */
package pt.belmeria.stbremote.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BorderedImageView extends ImageView {


	Bitmap original;
	Bitmap bigger;
	float imageCenterX;
	float imageCenterY;
	Bitmap border;
	Paint paint;
	Paint defaultpaint=new Paint();

	public BorderedImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	public BorderedImageView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public BorderedImageView(Context context) {
	    super(context);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		original=bm;
		// Requires a non-null bitmap, since its size is read at once; the centre is in bitmap
		// pixels and is the pivot for the 90% scale in onDraw.
		imageCenterX=original.getWidth()/2.0f;
		imageCenterY=original.getHeight()/2.0f;
		// paints every opaque pixel white, used for the border
		ColorFilter mColorMatrixFilter = new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		paint.setColorFilter(mColorMatrixFilter); 
		
		
		super.setImageBitmap(original);	       
	    }


	@Override
	protected void onDraw(Canvas canvas) {
		if (original == null) {
			super.onDraw(canvas);
			return;
		}
		// white silhouette first, then the image scaled down on top of it
		canvas.drawBitmap(original, getImageMatrix(), paint);
		canvas.save();
		canvas.scale(0.9f, 0.9f, imageCenterX, imageCenterY);
		// For a 100-pixel-wide bitmap, diffx is (100-90)/2 = 5, so the scaled copy shifts left by
		// about 1.67 units; save/restore keeps this transform from reaching later drawing.
		float diffx=(original.getWidth()-(original.getWidth()*0.9f))/2;
		float diffy=(original.getHeight()-(original.getHeight()*0.9f))/2;
		canvas.translate(-diffx/3, -diffy/3);
		
		canvas.drawBitmap(original, getImageMatrix(), defaultpaint);
		canvas.restore();
		
		
	    }

}
