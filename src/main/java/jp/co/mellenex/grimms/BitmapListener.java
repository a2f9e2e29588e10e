/*
 * Callback interface for receiving a Bitmap once it is ready.
 */
package jp.co.mellenex.grimms;

import android.graphics.Bitmap;

import java.util.EventListener;

public interface BitmapListener extends EventListener {
	void onBitmapReady(Bitmap bmp);
}
