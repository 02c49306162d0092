package com.zalnetro.flashlight;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

/**
 * Hosts a single SurfaceView and sizes it from the camera's supported preview sizes.
 */
public class Preview extends ViewGroup implements SurfaceHolder.Callback {
	private final String TAG = "Preview";

	SurfaceView mSurfaceView;
	SurfaceHolder mHolder;
	Camera.Size mPreviewSize;
	List<Camera.Size> mSupportedPreviewSizes;
	Camera mCamera;

	public Preview(Context context) {
		super(context);

		mSurfaceView = new SurfaceView(context);
		addView(mSurfaceView);

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
	}

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);

		mSurfaceView = new SurfaceView(context);
		addView(mSurfaceView);

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * A null camera keeps the earlier supported sizes; if reading parameters fails, the sizes also
	 * stay as they were.
	 */
	public void setCamera(Camera camera) {
		Log.v("TORCH", "Camera is set **************");
		mCamera = camera;
		if (mCamera != null) {
			try
			{
				mSupportedPreviewSizes = mCamera.getParameters()
						.getSupportedPreviewSizes();
			}
			catch (Exception ex)
			{
				
			}
			requestLayout();
		}
	}

	/**
	 * Expects mPreviewSize to be set by an earlier onMeasure with supported sizes, since its width
	 * and height are read without a null check.
	 */
	public void switchCamera(Camera camera) {
		setCamera(camera);
		try {
			camera.setPreviewDisplay(mHolder);
		} catch (IOException exception) {
			Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
		}
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		requestLayout();

		camera.setParameters(parameters);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// We purposely disregard child measurements.
		final int width = resolveSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);

		if (mSupportedPreviewSizes != null) {
			// Target height is a fixed multiple of the measured width.
			int newHeight = (int) Math.floor(width * 1.3958333333333333);
			mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width,
					newHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The child is placed again at every layout, so a size chosen after setCamera is used.
		if (getChildCount() > 0) {
			final View child = getChildAt(0);
			final int width = r - l;
			final int height = b - t;
			int previewHeight = height;
			// The view is portrait: the preview size's width runs along its height.
			if (mPreviewSize != null) {
				previewHeight = mPreviewSize.width;
			}
			// Place the child SurfaceView at the top-left corner.
			child.layout(0, 0, width, previewHeight);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mCamera != null) {

				mCamera.setPreviewDisplay(holder);
			}
		} catch (IOException exception) {
			Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
		}
	}

	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.1;
		// View height over width is compared with each size's width over height; 100x139 gives
		// 1.39, so 640x480 (1.33) is within 0.1.
		double targetRatio = (double) h / w;

		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// Try to find an size match aspect ratio and size
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			// Closeness is measured between the size's height and the view width.
			if (Math.abs(size.height - w) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - w);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - w) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - w);
				}
			}
		}
		return optimalSize;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Now that the size is known, lay out again and begin the preview.
		requestLayout();
		if (mCamera != null) {
			// The preview restarts on every surface change, not only the first.
			mCamera.startPreview();
		}
	}
}
