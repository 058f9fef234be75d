// Stand-in for Curzibn's Luban image compressor (top.zibin.luban), written from this app's calls.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Compresses image files off the main thread: each image larger than ignoreBy KB is decoded with a
 * power-of-two inSampleSize (longest side at most MAX_SIDE px) and re-encoded as JPEG into the
 * target directory.
 */
public class Luban {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final List<String> paths = new ArrayList<>();
        private int ignoreByKb = 100;
        private String targetDir;
        private OnCompressListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(List<String> list) {
            paths.addAll(list);
            return this;
        }

        public Builder ignoreBy(int size) {
            ignoreByKb = size;
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        public void launch() {
            final Handler main = new Handler(Looper.getMainLooper());
            final List<String> inputs = new ArrayList<>(paths);
            final File dir = targetDir != null ? new File(targetDir) : context.getCacheDir();
            // Unlike Luban, which sends its start message from each image's task, this stub posts
            // onStart once per launch, even when the list is empty.
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onStart();
                }
            });
            if (inputs.isEmpty()) {
                // For an empty list Luban calls onError at once on the calling thread; this stub
                // posts it to the main thread after onStart.
                postError(main, new NullPointerException("image file cannot be null"));
                return;
            }
            for (final String path : inputs) {
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final File result = compress(new File(path), dir);
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) listener.onSuccess(result);
                                }
                            });
                        } catch (Exception e) {
                            postError(main, e);
                        }
                    }
                });
            }
        }

        private void postError(Handler main, final Throwable e) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onError(e);
                }
            });
        }

        private File compress(File source, File dir) throws IOException {
            if (!source.isFile()) throw new IOException("image file not found: " + source);
            if (source.length() <= ignoreByKb * 1024L) return source;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getAbsolutePath(), options);
            int longest = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            while (longest / sampleSize > MAX_SIDE) sampleSize *= 2;
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // Luban rotates JPEGs by their EXIF orientation; this stub keeps the pixels as stored.
            Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
            if (bitmap == null) throw new IOException("cannot decode image: " + source);

            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            File out = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".jpg", dir);
            OutputStream stream = new FileOutputStream(out);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream);
            } finally {
                stream.close();
                bitmap.recycle();
            }
            return out;
        }
    }
}
