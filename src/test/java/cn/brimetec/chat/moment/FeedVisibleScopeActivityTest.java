/*
 * Robolectric tests for FeedVisibleScopeActivity, which chooses who can see a feed as a mode plus
 * a user list. open starts it with mode and users extras; clicking a mode row is expected to check
 * that mode's radio button and start PickContactActivity for a result. pick runs that picker on
 * the started intent, taps rows and confirms, and receiveResult hands the outcome back. Back is
 * expected to finish with RESULT_OK, the mode and the picked users as UserInfo objects, and the
 * tests trace how earlier picks carry over or are dropped when the mode changes.
 */
package cn.brimetec.chat.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioGroup;

import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.kit.contact.pick.PickContactActivity;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class FeedVisibleScopeActivityTest {
    static FeedVisibleScopeActivity open(int mode, String... users) {
        Intent intent = new Intent().putExtra("mode", mode)
                .putStringArrayListExtra("users", new ArrayList<>(Arrays.asList(users)));
        return Robolectric.buildActivity(FeedVisibleScopeActivity.class, intent).setup().get();
    }

    /** Runs the picker on the intent the screen started, checks the given rows, and confirms. */
    static Intent pick(Intent pickIntent, int... rows) {
        // setup runs the picker's onCreate, so the list exists and carries the intent's
        // pre-checked rows.
        ActivityController<PickContactActivity> controller = Robolectric.buildActivity(PickContactActivity.class, pickIntent).setup();
        PickContactActivity picker = controller.get();
        // The picker sets a bare ListView as its content view, so it is the first child of the
        // content frame.
        ListView listView = (ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int row : rows) {
            // Acts like a tap: toggles the row and runs the picker's click listener; the tests
            // rely on row 0 being "bob" and row 1 "carol", the order the contacts were added.
            listView.performItemClick(listView.getChildAt(row), row, row);
        }
        // Item id 1 is the picker's confirm item.
        picker.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void picksWhoCanSee() {
        ChatManager.getInstance().signIn("alice", "127.0.0.1");
        ChatManager.getInstance().addContact(new UserInfo("bob", "Bob"));
        ChatManager.getInstance().addContact(new UserInfo("carol", "Carol"));
        FeedVisibleScopeActivity activity = open(FeedVisibleScopeActivity.MODE_INCLUDE_USERS, "bob", "carol");
        RadioGroup modeGroup = activity.findViewById(R.id.modeGroup);
        // MODE_INCLUDE_USERS is expected to check the mode2 radio button.
        assertEquals(R.id.mode2, modeGroup.getCheckedRadioButtonId());

        activity.findViewById(R.id.mode3Row).performClick();
        assertEquals(R.id.mode3, modeGroup.getCheckedRadioButtonId());
        Intent pickIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Switching from mode 2 to mode 3 starts the picker with no checked ids, so mode 2's users
        // are not carried over.
        assertNull(pickIntent.getStringArrayListExtra("checkedIds"));
        // Row 1 picks "carol" only.
        Intent picked = pick(pickIntent, 1);
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK, picked);

        activity.findViewById(R.id.mode3Row).performClick();
        pickIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Reopening mode 3 pre-checks the earlier pick.
        assertEquals(Arrays.asList("carol"), pickIntent.getStringArrayListExtra("checkedIds"));
        // A cancelled picker keeps the users picked before.
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_CANCELED, null);

        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Mode 3 is expected back with "carol" as the only user.
        assertEquals(3, result.getIntExtra("mode", -1));
        List<UserInfo> users = result.getParcelableArrayListExtra("users");
        assertEquals("carol", users.get(0).uid);
        assertEquals(1, users.size());
    }

    @Test
    public void reopeningTheSameModeKeepsTheEarlierIds() {
        ChatManager.getInstance().signIn("dave", "127.0.0.1");
        ChatManager.getInstance().addContact(new UserInfo("bob", "Bob"));
        ChatManager.getInstance().addContact(new UserInfo("carol", "Carol"));
        FeedVisibleScopeActivity activity = open(FeedVisibleScopeActivity.MODE_INCLUDE_USERS, "bob");
        activity.findViewById(R.id.mode2Row).performClick();
        Intent pickIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The users from open are passed as checkedIds when the starting mode's row is reopened.
        assertEquals(Arrays.asList("bob"), pickIntent.getStringArrayListExtra("checkedIds"));
        // Tapping row 1 adds "carol" while "bob" stays checked, so the next picker should get both
        // ids in list order.
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK, pick(pickIntent, 1));
        activity.findViewById(R.id.mode2Row).performClick();
        assertEquals(Arrays.asList("bob", "carol"), shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayListExtra("checkedIds"));

        // A mode with no matching row checks no radio button, giving -1.
        RadioGroup modeGroup = open(9).findViewById(R.id.modeGroup);
        assertEquals(-1, modeGroup.getCheckedRadioButtonId());
    }

    @Test
    public void changingModeDropsTheUsersPickedForTheOtherMode() {
        ChatManager.getInstance().signIn("erin", "127.0.0.1");
        ChatManager.getInstance().addContact(new UserInfo("bob", "Bob"));
        FeedVisibleScopeActivity activity = open(FeedVisibleScopeActivity.MODE_ALL);
        activity.findViewById(R.id.mode2Row).performClick();
        Intent pickIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Row 0 picks "bob" for mode 2.
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK, pick(pickIntent, 0));
        activity.findViewById(R.id.mode3Row).performClick();
        // Cancelling the mode 3 picker still leaves mode 3 selected.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(3, result.getIntExtra("mode", -1));
        // Users picked under mode 2 are dropped once mode 3 is chosen, even with no mode 3 pick.
        assertEquals(0, result.getParcelableArrayListExtra("users").size());
    }
}
