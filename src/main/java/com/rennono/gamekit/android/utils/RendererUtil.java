/*
 * Records the GPU renderer name: when the GL surface is created, it reads the GL_RENDERER string
 * and stores it in the default MMKV store under the key gpu_type, leaving the resize and draw
 * callbacks empty.
 */
package com.rennono.gamekit.android.utils;

import android.opengl.GLSurfaceView;

import com.tencent.mmkv.MMKV;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RendererUtil implements GLSurfaceView.Renderer {

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        String openGLInfo = gl.glGetString(GL10.GL_RENDERER); // 获取 OpenGL ES 渲染器名称
        MMKV.defaultMMKV().encode("gpu_type", openGLInfo);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

    }

    @Override
    public void onDrawFrame(GL10 gl) {

    }

}
