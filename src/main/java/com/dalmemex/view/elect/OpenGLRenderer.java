package com.dalmemex.view.elect;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 绘图类,provide Draw method
 * 实现 android.opengl.GLSurfaceView.Renderer 接口
 */

public class OpenGLRenderer implements GLSurfaceView.Renderer{
	
	/**
	 * May be null; onDrawFrame then draws nothing.
	 */
	private final IOpenGLPainter openGLPainter;
	public OpenGLRenderer(IOpenGLPainter openGLPainter) {
		this.openGLPainter = openGLPainter;
	}
	

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		//用作清空颜色的缓存
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
        
        // Enable SMOOTH shading of color
        gl.glShadeModel(GL10.GL_SMOOTH);
        
        //设置清除缓冲区（applied by glClear）
        gl.glClearDepthf(1.0f);				// Enables Clearing Of The Depth Buffer
        // The depth test is enabled, but nothing in this class clears the depth buffer.
        gl.glEnable(GL10.GL_DEPTH_TEST);	// Enables Depth Testing
        // LEQUAL lets later lines at the same depth pass. Every grid vertex has z = 0.
        gl.glDepthFunc(GL10.GL_LEQUAL);		// The Type Of Depth Testing To Do
        
        // Really Nice Perspective Calculations
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	}
	
	/**
	 * 绘图，onDrawFrame
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		if (openGLPainter!= null) {
			openGLPainter.DrawScene(gl);
		}
	}

	/**
	 * The aspect ratio is width / height, so a zero height gives an infinite ratio.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		//设置OpenGL场景的大小
		gl.glViewport(0,0,width, height);

		//redraw background color
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
		
		//设置为打开矩阵模式
		gl.glMatrixMode(GL10.GL_PROJECTION);
		//重置当前指定的矩阵为识别矩阵
		gl.glLoadIdentity();
		
		//设置透视图
		GLU.gluPerspective(gl, 45.0f, ((float)width) / ((float)height), 0.1f, 100.0f);
		
		//选择模型观察矩阵
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		
		//重置
		gl.glLoadIdentity();
	}
}
