// Stand-in for Curzibn's Luban OnCompressListener (top.zibin.luban), written from this app's calls.
package top.zibin.luban;

import java.io.File;

/** Results of Luban.Builder.launch(), all delivered on the main thread. */
public interface OnCompressListener {
    /** Once, before the first file is compressed. */
    void onStart();

    /** Once per input, with the compressed file (or the input itself when it is small enough). */
    void onSuccess(File file);

    /** Once per input that could not be compressed. */
    void onError(Throwable e);
}
