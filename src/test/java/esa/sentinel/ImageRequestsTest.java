/*
 * Robolectric test that an image request built through ImageRequests puts a drawable resource into
 * an ImageView. It polls the main looper until the image arrives. Glide is torn down after each
 * test so its singleton carries no state into the next one.
 */
package esa.sentinel;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageRequestsTest {

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    @Test
    public void drawableRequestEndsInTheImageView() throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageView view = new ImageView(activity);
        // Gives the view a fixed 16 by 16 size so the request has known target dimensions.
        view.setLayoutParams(new ViewGroup.LayoutParams(16, 16));
        ImageRequestBuilder<Drawable> request = ImageRequests.with(activity).load(R.drawable.bg_splash);
        request.centerCrop();
        request.skipMemoryCache(true);
        request.into(view);
        // Polls at most 500 times with 10 ms sleeps, about five seconds in all. Each round drains
        // the main looper so results posted back to it are delivered.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
    }
}
