// Stand-in for gif-drawable's GifDrawable (served, but its native library can't load on the JVM):
// decodes the GIF resource's frames with Glide's served gifdecoder.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike the library's GifDrawable, this is no Drawable: it cannot be set on a view or animated,
 * and only hands out decoded frames.
 */
public class GifDrawable {
    private final StandardGifDecoder decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    });

    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = res.openRawResource(id)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        if (decoder.read(out.toByteArray()) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
            throw new IOException("not a GIF: resource " + id);
        }
    }

    public int getNumberOfFrames() {
        return decoder.getFrameCount();
    }

    /** Decodes the frames from the first up to the given one (frames build on earlier ones). */
    public Bitmap seekToFrameAndGet(int frameIndex) {
        // A negative frameIndex returns null here, where the library throws.
        decoder.resetFrameIndex();
        Bitmap frame = null;
        for (int i = 0; i <= frameIndex; i++) {
            decoder.advance();
            frame = decoder.getNextFrame();
        }
        return frame;
    }

    public void recycle() {
        decoder.clear();
    }
}
