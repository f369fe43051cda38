/*
 * Stand-in for the Ejecta renderer's GL view (a native canvas engine, not rebuilt here): a plain
 * GLSurfaceView that lets the project's code place it and end it.
 */
package com.impactjs.ejecta;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class EjectaGLSurfaceView extends GLSurfaceView {

	public EjectaGLSurfaceView(Context context) {
		super(context);
	}

	/** The real view releases its script context here; the stand-in holds none. */
	public void onDestroy() {
	}
}
