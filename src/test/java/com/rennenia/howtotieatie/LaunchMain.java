package com.rennenia.howtotieatie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: "launches" the app the way a device launcher would, with the maker's servers'
 * replacement (stubs/server) serving. Excluded from the default surefire run; run with
 *   mvn -q -Plaunch test   (optionally -Dlaunch.seconds=N).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMain {

  @Test
  public void launch() throws Exception {
    server.MakerServer.start();
    android.app.Application app = RuntimeEnvironment.getApplication();
    Intent main = new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    List<ResolveInfo> hits = app.getPackageManager().queryIntentActivities(main, 0);
    if (hits.isEmpty()) throw new AssertionError("no launcher activity in manifest");
    String cls = hits.get(0).activityInfo.name;
    System.out.println("[launch] application=" + app.getClass().getName() + " launcher=" + cls);
    main.setClassName(app.getPackageName(), cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    @SuppressWarnings("unchecked")
    Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(cls);
    ActivityController<? extends Activity> controller =
        Robolectric.buildActivity(activityClass, main).setup();
    Activity activity = controller.get();

    long seconds = Long.getLong("launch.seconds", 5);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));

    View decor = activity.getWindow().getDecorView();
    Set<View> seen = new HashSet<>();
    dumpTexts(decor, seen);

    int w = decor.getWidth(), h = decor.getHeight();
    System.out.println("[launch] decor " + w + "x" + h);
    Bitmap bmp = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bmp));
    File out = new File(System.getProperty("launch.out", "target/launch/screenshot.png"));
    out.getAbsoluteFile().getParentFile().mkdirs();
    try (FileOutputStream fos = new FileOutputStream(out)) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
    }
    Set<Integer> colors = new HashSet<>();
    for (int y = 0; y < bmp.getHeight(); y += 2)
      for (int x = 0; x < bmp.getWidth(); x += 2) colors.add(bmp.getPixel(x, y));
    System.out.println("[launch] screenshot " + out.getAbsolutePath() + " (" + out.length()
        + " bytes, " + colors.size() + " distinct colours sampled)");
    controller.pause().stop().destroy();
  }

  private static void dumpTexts(View v, Set<View> seen) {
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
      return v.getId() == View.NO_ID ? "(no id)" : v.getResources().getResourceEntryName(v.getId());
    } catch (RuntimeException e) {
      return "#" + Integer.toHexString(v.getId());
    }
  }
}
