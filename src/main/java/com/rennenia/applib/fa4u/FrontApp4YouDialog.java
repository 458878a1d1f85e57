/*
 * Shows a full-screen dialog that fades in the image of one promoted app, opens its link on tap
 * and reports display and click events to the tracker. The constructor builds the whole UI, wires
 * both click listeners and starts the fade, so the display event is sent when the dialog is
 * constructed, before show is called. Tapping the image fires an ACTION_VIEW intent, logs the
 * click with the package name, hands the package to A4UInstallVerifier, then dismisses. The close
 * button only dismisses.
 */
package com.rennenia.applib.fa4u;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.logic.AppLibTracker;

public class FrontApp4YouDialog extends Dialog {

    private final String ANALITICS_FA4U_CATHEGORY = "FrontApps4You";
    private final String ANALITICS_FA4U_CLICK_APP_ACTION = "click_app";
    private final String ANALITICS_FA4U_DISPLAY_ACTION = "display";
    FrontApp4You appDesc;
    View closeButton;
    ImageView ad;
    Handler handler;
    AppLibTracker tracker;

    public FrontApp4YouDialog(Context context, FrontApp4You app) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        Window w = getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window features must be requested before setContentView; the platform rejects a request
        // made after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.applib_dialog_frontapps4u);

        appDesc = app;
        tracker = AppLibTracker.getInstance(getContext());

        // Views can only be found after setContentView has inflated the layout; before that, these
        // lookups would return null.
        closeButton = findViewById(R.id.applib_dialog_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ad = (ImageView) findViewById(R.id.applib_fa4u_ad_image);
        ad.setImageBitmap(app.getImage());
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(appDesc.getLink()));
                getContext().startActivity(intent);
                // Concatenating with an empty string turns a null package name into the text
                // "null" instead of passing null.
                tracker.send(ANALITICS_FA4U_CATHEGORY, ANALITICS_FA4U_CLICK_APP_ACTION, appDesc.getPackageName()+"", 1l);
                A4UInstallVerifier.checkInstalled(getContext(),appDesc.getPackageName(),"METHOD_FA4U");
                dismiss();
            }
        });

        AlphaAnimation anime = new AlphaAnimation(0, 1);
        anime.setDuration(600);
        // setFillAfter keeps the image at full opacity once the 600 ms fade ends, instead of
        // letting it snap back.
        anime.setFillAfter(true);
        // The Handler binds to the looper of the thread running this constructor, so the
        // visibility changes are posted back to that thread.
        handler = new Handler();

        anime.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeButton.setVisibility(View.VISIBLE);
                        ad.setVisibility(View.VISIBLE);
                    }
                });

            }
        });
        ad.startAnimation(anime);
        tracker.send(ANALITICS_FA4U_CATHEGORY, ANALITICS_FA4U_DISPLAY_ACTION, appDesc.getPackageName() + "", 1l);
    }

}
