package com.mivorio.dev137436.app216071;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A linear layout that is used to determine the maximum texture size for hardware accelerated
 * drawing. This will only ever happen once.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout
{
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// LinearLayout skips onDraw by default; drawing must be enabled or the texture limits are
		// never read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@SuppressLint("NewApi")
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Canvas.isHardwareAccelerated and the maximum bitmap size getters need API 14.
		if (Build.VERSION.SDK_INT >= 14)
		{
			if (canvas.isHardwareAccelerated())
			{
				TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		
		// Turns drawing back off after the first pass, so the limits are captured at most once per
		// view.
		setWillNotDraw(true);
	}
}
