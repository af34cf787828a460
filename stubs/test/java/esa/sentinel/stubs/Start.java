package esa.sentinel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import esa.sentinel.R;
import esa.sentinel.data.http.SentinelService;
import esa.sentinel.ui.activities.HomeActivity;
import esa.sentinel.ui.activities.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app on Robolectric, standing for the phone, the way a launcher starts it.
 * The data server (DataServer over stubs/data) stands for the outside hosts. LauncherActivity gets
 * the MAIN intent, or a VIEW intent for the link in the property "link"; the splash passes and
 * HomeActivity shows, on the tab named in the property "tab" if one is given (the model tab until
 * its scene has loaded). It prints the activity, the selected tab and the texts on screen, and
 * writes the screen to the PNG named in the property "screenshot" (default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the data service for every request the app has sent it, as Android would. */
    private void runServices() {
        Intent request;
        // Robolectric only records the intents given to startService, so each one is taken from
        // that queue and handled here, and the main looper is idled so that work posted there runs
        // too.
        while ((request = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(SentinelService.class, request).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void start() throws Exception {
        DataServer server = new DataServer(new File("stubs/data"), 0);
        System.setProperty("sentinel.dataServer", server.baseUrl());
        try {
            String link = System.getProperty("link");
            Intent launch = link == null
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            Robolectric.buildActivity(LauncherActivity.class, launch).setup();
            runServices();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

            // Robolectric records the intent the launcher started instead of opening the activity,
            // so HomeActivity is built from that intent here.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            WebView globe = home.findViewById(R.id.webview_globe);
            // Robolectric's WebView loads no page, so the client's page-finished callback is
            // called by hand with the last URL given to it.
            shadowOf(globe).getWebViewClient().onPageFinished(globe, shadowOf(globe).getLastLoadedUrl());
            runServices();

            TabLayout tabs = home.findViewById(R.id.expandable_tabs_bottom);
            String tabName = System.getProperty("tab");
            for (int i = 0; tabName != null && i < tabs.getTabCount(); i++) {
                if (tabName.equalsIgnoreCase(String.valueOf(tabs.getTabAt(i).getText()))) {
                    tabs.getTabAt(i).select();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // The model tab's scene loads over the frames GpuStandIn draws: they run on until its
            // loading bar hides
            View loading = home.findViewById(R.id.loading_progress);
            for (int i = 0; i < 30 && loading != null && loading.isShown(); i++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }

            View screen = home.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(screen, texts);
            System.out.println("Activity: " + home.getClass().getName());
            System.out.println("Tab: " + tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
            System.out.println("Globe, last command: " + shadowOf(globe).getLastEvaluatedJavascript());
            System.out.print("Texts on screen:\n" + texts);

            int width = app.getResources().getDisplayMetrics().widthPixels;
            int height = app.getResources().getDisplayMetrics().heightPixels;
            screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("screenshot", "target/start.png"));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            System.clearProperty("sentinel.dataServer");
            server.stop();
        }
    }
}
