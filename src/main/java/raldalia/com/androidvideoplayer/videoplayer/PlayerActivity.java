package raldalia.com.androidvideoplayer.videoplayer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import raldalia.com.androidvideoplayer.R;

/**
 * Stand-alone activity showing the activity_player layout with its own options menu.
 */
public class PlayerActivity extends AppCompatActivity {

    private final static String TAG = PlayerActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_player, menu);
        // True lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed here; other items go to the default handling
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // True marks the settings item as handled.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
