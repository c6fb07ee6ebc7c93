/*
 * Subclass of the engine's CameraPreview that hands its two callbacks to the host activity. Errors
 * go to onCameraError and readiness calls openCamera, but only when the host is a
 * CameraPreviewActivity; otherwise both callbacks do nothing.
 */
package com.cysavan.android.gpulumera.ui;

import android.app.Activity;
import android.content.Context;

import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.engine.view.GLTextureAll;
import com.cysavan.android.gpulumera.camera.CameraPreviewActivity;
import app.ui.base.util.DebugLog;

public class CameraPreviewView extends CameraPreview
{

	public CameraPreviewView(Context context, GLTextureAll glTexture, int previewWidth)
	{
		super(context, glTexture, previewWidth);
	}

	/**
	 * Passes the camera error message to the host, which marks the camera not ready.
	 */
	@Override
	public void onError(String error)
	{
		if (activity != null && activity instanceof CameraPreviewActivity)
			((CameraPreviewActivity)activity).onCameraError(error);
	}

	@Override
	public void onCameraReady()
	{
		// The log records whether an activity is attached before the camera is asked to open.
		DebugLog.log("onActivitySetting " + (activity != null));
		if (activity != null && activity instanceof CameraPreviewActivity){
			((CameraPreviewActivity)activity).openCamera();
		}
	}

}
