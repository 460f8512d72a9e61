/*
 * Contract for objects that render one frame through DrawScene on GL10.
 */
package com.dalmemex.view.elect;

import javax.microedition.khronos.opengles.GL10;

public interface IOpenGLPainter {
	void	DrawScene( GL10 gl );
}
