/*
 * Activity without a title bar that shows an enlarged knot image chosen by the tie_type string
 * extra. Tapping either the image or the surrounding layout finishes it.
 */
package com.rennenia.howtotieatie.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rennenia.howtotieatie.R;

public class ZoomImageActivity extends Activity implements View.OnClickListener{

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zoom_layout);
		initializeButtons();
	}
	
	

	private void initializeButtons() {
		final RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.zoom_layout_parent);
		parentLayout.setOnClickListener(this);
		final ImageView zoomedImage = (ImageView) findViewById(R.id.zoomed_image_view);
		zoomedImage.setOnClickListener(this);
		// Callers must pass extras containing a tie_type string, because both are dereferenced
		// here without checks.
		final Bundle b = getIntent().getExtras();
		
		// Each value is compared separately and sets the view's background, not its source image;
		// a value matching none of the seven leaves no image.
		if (b.getString("tie_type").equals("half_windsor")) {
		    zoomedImage.setBackgroundResource(R.drawable.half_windsor_zoom);
		    }
		if(b.getString("tie_type").equals("windsor")) {
			zoomedImage.setBackgroundResource(R.drawable.windsor_zoom);
		    }		
		if(b.getString("tie_type").equals("pratt")) {
			zoomedImage.setBackgroundResource(R.drawable.pratt_zoom);
		    }
		if(b.getString("tie_type").equals("four_hand")) {
			zoomedImage.setBackgroundResource(R.drawable.four_hand_zoom);
		    }
		if(b.getString("tie_type").equals("nicky")) {
			zoomedImage.setBackgroundResource(R.drawable.nick_ph);
		    }
		if(b.getString("tie_type").equals("bow_tie")) {
			zoomedImage.setBackgroundResource(R.drawable.bow_tie_ph);
		    }
		if(b.getString("tie_type").equals("scarf")) {
			zoomedImage.setBackgroundResource(R.drawable.scarf_ph);
			}
	}
	
	@Override
	public void onClick(View view) {
		// Both the image and the surrounding area close the screen, so any tap dismisses it.
		if (view.getId() == R.id.zoom_layout_parent || view.getId() == R.id.zoomed_image_view){
			finish();
		}
	}
	


	

}
