/*
 * Starts PlayerActivity through Robolectric's full create-start-resume setup and checks that its
 * content root's first child is a FrameLayout, that it has a support action bar, and that its
 * options menu adds a "Settings" item and accepts a click on it.
 */
package raldalia.com.androidvideoplayer.videoplayer;

import android.view.Menu;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import raldalia.com.androidvideoplayer.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void opensWithItsLayoutAndHandlesSettings() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        assertNotNull(activity.getSupportActionBar());

        // A PopupMenu serves only as a source of an empty Menu to hand to onCreateOptionsMenu,
        // which inflates the activity's items into it.
        Menu menu = new PopupMenu(activity, content).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        // Passes only when the activity's menu handling reports the settings item as handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
    }
}
