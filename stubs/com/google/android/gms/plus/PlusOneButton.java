// Stand-in for Google+ PlusOneButton: a "+1" button; a click hands the listener the +1 intent
// (action com.google.android.gms.plus.action.PLUS_ONE, for Play services, with the page url as extra "url").
// Nothing is +1'd: no Play services here.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PlusOneButton extends FrameLayout {

	public interface OnPlusOneClickListener {
		void onPlusOneClick(Intent intent);
	}

	private String url;

	private OnPlusOneClickListener listener;

	public PlusOneButton(Context context) {
		this(context, null);
	}

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView label = new TextView(context);
		label.setText("+1");
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && url != null) {
					listener.onPlusOneClick(new Intent("com.google.android.gms.plus.action.PLUS_ONE")
							.setPackage("com.google.android.gms")
							.putExtra("url", url));
				}
			}
		});
	}

	public void initialize(String url, OnPlusOneClickListener listener) {
		this.url = url;
		this.listener = listener;
	}
}
