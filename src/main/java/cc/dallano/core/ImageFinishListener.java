/*
 * Callback that receives a loaded bitmap, or null when none could be produced.
 */
package cc.dallano.core;

import android.graphics.Bitmap;

public interface ImageFinishListener
{
    void OnImageFinish(Bitmap bm);
}
