/*
 * Stand-in for the cocos2d-x engine's renderer (org.cocos2dx.lib.Cocos2dxRenderer), which is not
 * served here. gl_ref is a GL10 stand-in whose glReadPixels copies frame, the picture the game
 * would have drawn, held as GL holds it.
 */
package org.cocos2dx.lib;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer {

	// RGBA pixels as GL reads them into ints, bottom row first, frameWidth a row; pixels
	// outside it read as 0.
	public int[] frame = new int[0];
	public int frameWidth;

	public final GL10 gl_ref = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> {
				// Every other GL10 call does nothing here, and format and type are ignored, where
				// OpenGL ES rejects pairs it does not support.
				if (method.getName().equals("glReadPixels")) {
					readPixels((int) args[0], (int) args[1], (int) args[2], (int) args[3], (IntBuffer) args[6]);
				}
				return null;
			});

	private void readPixels(int x, int y, int w, int h, IntBuffer out) {
		for (int row = y; row < y + h; row++) {
			for (int col = x; col < x + w; col++) {
				int i = row * frameWidth + col;
				out.put(col < frameWidth && i < frame.length ? frame[i] : 0);
			}
		}
	}
}
