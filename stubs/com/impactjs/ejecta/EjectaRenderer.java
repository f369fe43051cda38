/*
 * Stand-in for the Ejecta renderer (a native canvas engine, not rebuilt here): it draws nothing
 * but a clear, transparent frame.
 */
package com.impactjs.ejecta;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EjectaRenderer implements GLSurfaceView.Renderer {

	public EjectaRenderer(Context context) {
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	public void onDrawFrame(GL10 gl) {
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}
}
