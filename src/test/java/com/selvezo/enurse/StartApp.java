package com.selvezo.enurse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does, under Robolectric: App, then the launcher activity; then every
 * activity that starts. For each it prints the visible texts and writes target/start-N-Name.png.
 * Not a test: its name keeps it out of the normal test run. Run it with
 * mvn -B test -Dtest=StartApp -Dserver=localhost:8443 -Dpush_port=5000 [-Duser=... -Dpassword=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {

    private Application app;
    private int toasts;

    @Test
    public void start() throws Exception {
        // Robolectric has created App and run its onCreate. Android creates the providers at the
        // start too (Robolectric on first use), and a device has an id.
        app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                    provider.authority);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1d0c0ffee0a11d");
        // Then the settings, as a user would enter them.
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (System.getProperty("server") != null) {
            settings.putString("server", System.getProperty("server"));
        }
        if (System.getProperty("push_port") != null) {
            settings.putString("push_port", System.getProperty("push_port"));
        }
        settings.commit();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        int n = 1;
        Activity activity = show(intent, n++);

        String user = System.getProperty("user");
        String password = System.getProperty("password");
        if (user != null && password != null && activity.findViewById(R.id.btn_login) != null) {
            System.out.println("-- login as " + user);
            ((EditText) activity.findViewById(R.id.edit_email)).setText(user);
            ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
            activity.findViewById(R.id.btn_login).performClick();
            settle();
        }

        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                if (info == null) {
                    System.out.println("-- not followed (no activity here): " + intent);
                    continue;
                }
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
            show(intent, n++);
        }
    }

    /**
     * Builds the activity the intent names, lets it settle, prints its texts and draws it.
     */
    private Activity show(Intent intent, int n) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        View root = activity.getWindow().getDecorView();
        String file = "target/start-" + n + "-" + cls.getSimpleName() + ".png";
        System.out.println("== " + n + " " + cls.getName() + "  " + file);
        printTexts(root, null);
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }

    /**
     * Runs the main looper, with its clock, until an activity starts or nothing is left to do:
     * no AsyncTask (tasks and loaders) running for two seconds of the app's time. Background
     * threads get real time.
     */
    private void settle() throws InterruptedException {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        long end = System.currentTimeMillis() + 60000;
        while (quiet < 20 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            }
            if (shadowOf(app).peekNextStartedActivity() != null) {
                return;
            }
            boolean busy = executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /**
     * Texts (or hints of empty fields) of the views shown, one a line; a view off the screen, such
     * as a page beside the one on top, gets one line marked off-screen.
     */
    private void printTexts(View view, StringBuilder offScreen) {
        if (!view.isShown()) {
            return;
        }
        StringBuilder line = offScreen;
        if (line == null && !view.getGlobalVisibleRect(new Rect())) {
            line = new StringBuilder();
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                String t = text.toString().replace('\n', ' ');
                if (line == null) {
                    System.out.println("  " + t);
                } else {
                    line.append(line.length() == 0 ? " " : " | ").append(t);
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), line);
            }
        }
        if (offScreen == null && line != null && line.length() > 0) {
            System.out.println("  (off-screen)" + line);
        }
    }
}
