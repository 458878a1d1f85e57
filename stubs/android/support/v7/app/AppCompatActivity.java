// Stand-in for the Android support library's AppCompatActivity: a plain Activity (nothing of AppCompat is used).
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
