/*
 * Zooms and pans a drawable through its own image matrix. Pinch events go to a scale detector, and
 * one-finger drags go to the pan offsets; both end in updateMatrix, which clamps the pan and
 * rebuilds the matrix. The pan is measured from the centred position, so a new size or image
 * re-centres through the same method.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers and pans with one. Zoom 1 shows the image at its own
 * size in the centre; the zoom stays between the minimum and maximum set.
 */
public class TouchImageView extends ImageView
{
	private final Matrix imageMatrix = new Matrix();
	private final PointF last = new PointF();
	private final ScaleGestureDetector scaleDetector;
	private float minZoom = 1f;
	private float maxZoom = 3f;
	private float zoom = 1f;
	private float panX = 0f;
	private float panY = 0f;

	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// The factor is relative to the previous scale event, so multiplying it into the
				// current zoom accumulates the pinch.
				setZoom(zoom * detector.getScaleFactor());
				return true;
			}
		});
	}

	void setMaxZoom(float max)
	{
		maxZoom = max;
	}

	void setMinZoom(float min)
	{
		minZoom = min;
	}

	float getZoom()
	{
		return zoom;
	}

	void setZoom(float newZoom)
	{
		// Clamping here stops a pinch at the limits: zoom 2.5 times a factor of 1.5 gives 3.75,
		// which is held at the default maximum of 3.
		zoom = Math.max(minZoom, Math.min(maxZoom, newZoom));
		updateMatrix();
	}

	@Override
	public void setScaleType(ScaleType scaleType)
	{
		// zoom and pan work through the image matrix
		super.setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		// A new image starts centred, since the old offsets may lie outside the new image's pan
		// range.
		panX = 0;
		panY = 0;
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				last.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// Panning is skipped while a pinch runs, so two-finger movement does not also drag
				// the image.
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1)
				{
					panX += event.getX() - last.x;
					panY += event.getY() - last.y;
					updateMatrix();
				}
				// The last point is updated on every move, even during a pinch, so the first drag
				// after a pinch does not jump.
				last.set(event.getX(), event.getY());
				break;
		}
		return true;
	}

	/**
	 * Centres the zoomed image and keeps the pan within the part that lies outside the view.
	 */
	private void updateMatrix()
	{
		Drawable drawable = getDrawable();
		// With no drawable or no size yet, nothing is computed; onSizeChanged applies the zoom and
		// pan later.
		if (drawable == null || getWidth() == 0 || getHeight() == 0)
			return;
		float imageWidth = drawable.getIntrinsicWidth() * zoom;
		float imageHeight = drawable.getIntrinsicHeight() * zoom;
		// For a 400-wide view with a 300-wide image at zoom 2, the image is 600 wide, so the pan
		// may reach 100 either way.
		float maxPanX = Math.max(0, (imageWidth - getWidth()) / 2);
		float maxPanY = Math.max(0, (imageHeight - getHeight()) / 2);
		panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
		panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
		imageMatrix.setScale(zoom, zoom);
		imageMatrix.postTranslate((getWidth() - imageWidth) / 2 + panX, (getHeight() - imageHeight) / 2 + panY);
		setImageMatrix(imageMatrix);
	}
}
