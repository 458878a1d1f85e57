/*
 * Title-less dialog with a transparent window that shows the about layout. It fills in a version
 * label, closes when the close text is tapped, and opens a share chooser for a prefilled support
 * email when the email view is tapped. All wiring is done in the constructor, so a new instance is
 * ready to show.
 */
package com.rennenia.howtotieatie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rennenia.howtotieatie.R;

public class AboutUsDialog extends Dialog
{

	public AboutUsDialog(final Context context)
	{
		super(context);

		// Makes the window background transparent so only the layout's own drawing is visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_us_layout);
		setCancelable(true);
	    try {
			PackageInfo pInfo;
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The label becomes the version label text, a space, versionName, a dot and the
			// applib_version integer; if the package lookup fails, the layout's default text
			// stays.
			final String ver = context.getString(R.string.applib_version_nr) + " " + pInfo.versionName + "." + context.getResources().getInteger(R.integer.applib_version);
		    ((TextView)findViewById(R.id.about_version)).setText(ver);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		final TextView close = (TextView) findViewById(R.id.about_us_close);
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AboutUsDialog.this.dismiss();

			}
		});
		findViewById(R.id.about_email_exa).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The body starts with two blank lines, then a separator and the device details,
				// so the user can type above them.
				final String dash = "--------------------------------------------------";
				String app = "App: " + context.getString(R.string.app_name);
				// Holds the Android OS release, not the app's own version.
				final String ver = "Version: " + android.os.Build.VERSION.RELEASE;
		    	final String mod = "Model: " + Build.MODEL;
		    	// If the lookup fails, the app line keeps only the app name, without a version.
		    	try {
					final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			    	app += " v." + pInfo.versionName;
		    	} catch (Exception e) {
		    	}
		    	final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/html");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { context.getResources().getString(R.string.mail_addr) });
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
				intent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n" + dash + "\n" + app + "\n" + ver + "\n" + mod);
				// Lets the user pick the sending app; the chooser title is empty.
				context.startActivity(Intent.createChooser(intent, ""));
			}
		});
		
	}

}
