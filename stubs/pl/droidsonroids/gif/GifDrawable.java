// Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifDrawable (its native decoder can't
// load on the JVM). It is a stand-in: it decodes and shows the first frame with BitmapFactory.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.IOException;

public class GifDrawable extends Drawable {

    private final Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    public GifDrawable(byte[] bytes) throws IOException {
        if (bytes == null) {
            throw new NullPointerException("Source is null");
        }
        // BitmapFactory also takes PNG or JPEG data, which the library's GIF decoder rejects with
        // an error.
        frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (frame == null) {
            throw new IOException("Could not decode the image data");
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frame, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return frame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return frame.hasAlpha() || paint.getAlpha() < 255 ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }
}
