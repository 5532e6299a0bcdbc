/*
 * Stand-in for the cocos2d-x engine's GL view (org.cocos2dx.lib.Cocos2dxGLSurfaceView), which is
 * not served here. No renderer thread is started: the game that would draw is native and absent.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.EditText;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	private final Cocos2dxRenderer renderer = new Cocos2dxRenderer();
	private EditText textField;

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextField(EditText textField) {
		this.textField = textField;
	}

	public Cocos2dxRenderer getRenderer() {
		return renderer;
	}
}
