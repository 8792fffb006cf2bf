package com.videoreverse.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

// Busy dialog with a circular spinner, shown while a video is made
public class CustomCirProgressBar extends Dialog {
	public CustomCirProgressBar(Context context) {
		super(context);
		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
	}
}
