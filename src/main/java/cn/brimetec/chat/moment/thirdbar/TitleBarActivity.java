package cn.brimetec.chat.moment.thirdbar;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base screen with a title bar (the platform action bar): an optional up button and an optional
 * right-hand "save" item, both of which, like back, call saveAndFinish.
 */
public class TitleBarActivity extends Activity {
    private static final int MENU_SAVE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isBackNavVisible());
        }
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isRightNavVisible()) {
            menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "保存").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home || item.getItemId() == MENU_SAVE) {
            saveAndFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    /** Saves the screen's state; subclasses set their result and finish. */
    public void saveAndFinish() {
    }

    protected boolean isRightNavVisible() {
        return true;
    }

    protected boolean isBackNavVisible() {
        return true;
    }
}
