package com.rennenia.howtotieatie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: "launches" the app the way a device launcher would, with the maker's servers'
 * replacement (stubs/server) serving. The first start finds no served features yet: it starts the
 * A4U sync, run as Android runs a started service; then the launcher starts the app again, and it
 * shows the splash and the front A4U dialog the server turned on. Excluded from the default
 * surefire run; run with
 *   mvn -q -Plaunch test   (optionally -Dlaunch.seconds=N).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMain {

  @Test
  public void launch() throws Exception {
    // the server replacement; AsyncTasks (picture downloads, front app loading) run at once
    android.app.Application app = com.rennenia.applib.a4u.Served.start();
    // Restricting the query to the app's own package keeps other launcher activities out.
    Intent main = new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    List<ResolveInfo> hits = app.getPackageManager().queryIntentActivities(main, 0);
    if (hits.isEmpty()) throw new AssertionError("no launcher activity in manifest");
    String cls = hits.get(0).activityInfo.name;
    System.out.println("[launch] application=" + app.getClass().getName() + " launcher=" + cls);
    // The class name makes the intent explicit. NEW_TASK matches how a launcher starts an app.
    main.setClassName(app.getPackageName(), cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    @SuppressWarnings("unchecked")
    Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(cls);
    ActivityController<? extends Activity> first =
        Robolectric.buildActivity(activityClass, new Intent(main)).setup();
    // One second lets the delayed start work queue the services.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    runStartedServices(app);
    // The first run is fully destroyed before the second start, as when the app is closed and
    // launched again.
    first.pause().stop().destroy();
    System.out.println("[launch] served features (Feat) "
        + com.rennenia.applib.logic.Settings.getPrefs(app).getInt("Feat", 0) + "; the launcher starts the app again");

    ActivityController<? extends Activity> controller =
        Robolectric.buildActivity(activityClass, main).setup();
    Activity activity = controller.get();
    View decor = activity.getWindow().getDecorView();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // the splash is on screen while the screen content is still hidden
    View content = activity.findViewById(com.rennenia.applib.R.id.applib_activity_content);
    System.out.println("[launch] after 1 s: splash "
        + (content != null && content.getVisibility() != View.VISIBLE ? "shown" : "not shown"));
    File out = new File(System.getProperty("launch.out", "target/launch/screenshot.png"));
    screenshot(new File(out.getAbsoluteFile().getParentFile(), "splash.png"), decor);

    long seconds = Long.getLong("launch.seconds", 5);
    // One second has already passed above, so only the remaining seconds are idled.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));

    // The seen set is shared by both dumps, so no view is printed twice.
    Set<View> seen = new HashSet<>();
    dumpTexts(decor, seen);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("[launch] dialog " + dialog.getClass().getName());
      dumpTexts(dialog.getWindow().getDecorView(), seen);
      // The dialog's window is drawn over the activity's window.
      screenshot(out, decor, dialog.getWindow().getDecorView());
    } else {
      screenshot(out, decor);
    }
    controller.pause().stop().destroy();
  }

  /** Runs the services the app started, as Android runs a started IntentService, until none is left. */
  @SuppressWarnings("unchecked")
  private static void runStartedServices(android.app.Application app) throws Exception {
    Intent service;
    // The loop runs until the queue is empty, because a service may start further services.
    while ((service = shadowOf(app).getNextStartedService()) != null) {
      System.out.println("[launch] service " + service.getComponent().getClassName());
      Robolectric.buildIntentService(
              (Class<? extends IntentService>) Class.forName(service.getComponent().getClassName()), service)
          .create()
          .handleIntent();
      // Idling here runs main-thread work posted by the service before the next service starts.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Draws the windows, one over the other, into a PNG file. */
  private static void screenshot(File out, View... windows) throws Exception {
    View decor = windows[0];
    int w = decor.getWidth(), h = decor.getHeight();
    System.out.println("[launch] decor " + w + "x" + h);
    // createBitmap rejects a zero width or height, so a view that was never laid out still gives a
    // 1x1 bitmap.
    Bitmap bmp = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    for (View window : windows) {
      endFinishedAnimations(window);
      window.draw(canvas);
    }
    out.getAbsoluteFile().getParentFile().mkdirs();
    try (FileOutputStream fos = new FileOutputStream(out)) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
    }
    Set<Integer> colors = new HashSet<>();
    // Every second pixel in each direction is sampled, a quarter of the picture, as a quick count
    // of distinct colours.
    for (int y = 0; y < bmp.getHeight(); y += 2)
      for (int x = 0; x < bmp.getWidth(); x += 2) colors.add(bmp.getPixel(x, y));
    System.out.println("[launch] screenshot " + out.getAbsolutePath() + " (" + out.length()
        + " bytes, " + colors.size() + " distinct colours sampled)");
  }

  /**
   * Robolectric draws no frames, so a view animation that is over would be drawn as at its start:
   * such animations are ended, leaving the views as the screen shows them.
   */
  private static void endFinishedAnimations(View v) {
    // Animations still running are left alone. Only ended ones are cleared.
    if (v.getAnimation() != null && v.getAnimation().hasEnded()) v.clearAnimation();
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) endFinishedAnimations(g.getChildAt(i));
    }
  }

  private static void dumpTexts(View v, Set<View> seen) {
    // A view already seen, or one not visible, is skipped together with its children.
    if (!seen.add(v) || v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView) {
      int[] loc = new int[2];
      v.getLocationInWindow(loc);
      System.out.println("[launch] TextView " + name(v) + " @" + loc[0] + "," + loc[1] + " "
          + v.getWidth() + "x" + v.getHeight() + ": \"" + ((TextView) v).getText() + "\"");
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) dumpTexts(g.getChildAt(i), seen);
    }
  }

  private static String name(View v) {
    try {
      // getResourceEntryName throws for an id that has no resource entry, so the id is printed in
      // hex instead.
      return v.getId() == View.NO_ID ? "(no id)" : v.getResources().getResourceEntryName(v.getId());
    } catch (RuntimeException e) {
      return "#" + Integer.toHexString(v.getId());
    }
  }
}
