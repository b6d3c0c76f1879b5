/*
 * Draws a bitmap clipped to an oval that fills the drawable's bounds, using a BitmapShader so the
 * paint takes its pixels from the bitmap. The intrinsic size is the bitmap's size. toBitmap
 * renders the drawable into a new ARGB_8888 bitmap of that size, which gives a circle when the
 * source bitmap is square.
 */
package polis.app.callrecorder.pro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleBitmapDrawable extends Drawable {

	private final Paint paint;
	private final RectF bounds;
	private final int width, height;

	public CircleBitmapDrawable(Bitmap bitmap ) {
		bounds = new RectF();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		// No local matrix is set, so bitmap pixel (x, y) lands on canvas point (x, y); bounds that
		// are not at the origin, or that are larger than the bitmap, show clamped edge pixels.
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}

	public Bitmap toBitmap() {
		int intrinsicWidth = getIntrinsicWidth();
		int intrinsicHeight = getIntrinsicHeight();

		// Each dimension is clamped to at least one pixel on its own
		if( intrinsicWidth <= 0 ) {
			intrinsicWidth = 1;
		}
		if( intrinsicHeight <= 0 ) {
			intrinsicHeight = 1;
		}

		Bitmap bitmap = Bitmap.createBitmap( intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		// Setting bounds calls onBoundsChange, which copies them into the RectF that draw uses;
		// without it the oval would be empty. A 120x80 bitmap, for example, yields a 120x80
		// ellipse.
		setBounds( 0, 0, canvas.getWidth(), canvas.getHeight() );
		draw( canvas );
		return bitmap;
	}

	@Override
	public void draw( Canvas canvas ) {
		canvas.drawOval(bounds, paint);
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getOpacity() {
		// Translucent, because the area outside the oval stays transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange( bounds );
		this.bounds.set( bounds );
	}

	@Override
	public void setAlpha(int alpha) {
		// Invalidates only when the alpha actually changes.
		if (paint.getAlpha() != alpha) {
			paint.setAlpha(alpha);
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		paint.setFilterBitmap(filter);
		invalidateSelf();
	}
}
