/*
 * Builds a multiple-choice list from ChatManager's contacts minus the excluded uids, pre-checks
 * rows whose uid is in checkedIds, and on the menu item with id 1 returns the checked UserInfo
 * objects under pickedUsers with RESULT_OK. The contacts field and the list rows share indexes:
 * row i shows contacts.get(i).displayName, so confirming maps checked positions back to users by
 * that index. buildPickIntent writes the three extras that onCreate reads, and the click listener
 * enforces maxCount.
 */
package cn.brimetec.chat.kit.contact.pick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the signed-in user's contacts with the given ids checked; "确定" returns the checked ones
 * as pickedUsers, back cancels.
 */
public class PickContactActivity extends Activity {
    /**
     * Keys shared by buildPickIntent and onCreate; callers that inspect the intent read
     * "checkedIds" by this literal key.
     */
    private static final String EXTRA_MAX_COUNT = "maxCount";
    private static final String EXTRA_CHECKED_IDS = "checkedIds";
    private static final String EXTRA_EXCLUDED_IDS = "excludedIds";

    private ListView listView;
    /**
     * Filled once in onCreate in the same order as the adapter's names, so list position i always
     * means contacts.get(i).
     */
    private final List<UserInfo> contacts = new ArrayList<>();
    /**
     * Any value of 0 or below means no limit, since the click check only runs when maxCount > 0.
     */
    private int maxCount;

    /**
     * maxCount 0 picks any number; excludedIds, contacts left out of the list, may be null.
     */
    public static Intent buildPickIntent(Context context, int maxCount, ArrayList<String> checkedIds, ArrayList<String> excludedIds) {
        Intent intent = new Intent(context, PickContactActivity.class);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putStringArrayListExtra(EXTRA_CHECKED_IDS, checkedIds);
        intent.putStringArrayListExtra(EXTRA_EXCLUDED_IDS, excludedIds);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, so a bare intent allows any number of picks.
        maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, 0);
        List<String> checkedIds = getIntent().getStringArrayListExtra(EXTRA_CHECKED_IDS);
        List<String> excludedIds = getIntent().getStringArrayListExtra(EXTRA_EXCLUDED_IDS);
        List<String> names = new ArrayList<>();
        for (UserInfo contact : ChatManager.getInstance().getContacts()) {
            // Matching is by exact uid string; a null excludedIds keeps every contact.
            if (excludedIds == null || !excludedIds.contains(contact.uid)) {
                contacts.add(contact);
                names.add(contact.displayName);
            }
        }
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // Checked ids that match no listed contact, such as excluded ones, are simply dropped.
        for (int i = 0; i < contacts.size(); i++) {
            listView.setItemChecked(i, checkedIds != null && checkedIds.contains(contacts.get(i).uid));
        }
        // The list toggles the row before this listener runs, so the count already includes the
        // new check; with maxCount 2 and two rows checked, a third tap makes the count 3 and that
        // row is unchecked again, while unchecking is never blocked.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (maxCount > 0 && listView.getCheckedItemCount() > maxCount) {
                listView.setItemChecked(position, false);
            }
        });
        setContentView(listView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 1 is the id onOptionsItemSelected matches for confirming.
        menu.add(Menu.NONE, 1, Menu.NONE, "确定").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, such as the up button, gets the default handling.
        if (item.getItemId() != 1) {
            return super.onOptionsItemSelected(item);
        }
        // Picked users come out in list order, not in the order they were tapped.
        ArrayList<UserInfo> picked = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            if (listView.isItemChecked(i)) {
                picked.add(contacts.get(i));
            }
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("pickedUsers", picked));
        finish();
        return true;
    }
}
