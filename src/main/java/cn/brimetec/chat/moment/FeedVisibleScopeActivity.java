/*
 * Lets the user choose who can see a post: everyone, nobody, only chosen users, or everyone except
 * chosen users. The launching intent supplies the starting mode and user ids, which check the
 * matching radio button. Tapping a user-list row opens the contact picker, and its result replaces
 * both the picked users and their ids. saveAndFinish hands the mode and the picked UserInfo list
 * back to the caller.
 */
package cn.brimetec.chat.moment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.kit.contact.pick.PickContactActivity;
import cn.brimetec.chat.moment.thirdbar.TitleBarActivity;
import cn.wildfirechat.model.UserInfo;

import java.util.ArrayList;

public class FeedVisibleScopeActivity extends TitleBarActivity {
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_USERS = "users";
    public static final String RESULT_EXTRA_MODE = "mode";
    public static final String RESULT_EXTRA_USERS = "users";

    /**
     * Mode codes are exchanged as plain ints through EXTRA_MODE and RESULT_EXTRA_MODE, so callers
     * must use these same values.
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_NONE = 1;
    public static final int MODE_INCLUDE_USERS = 2;
    public static final int MODE_EXCLUDE_USERS = 3;
    /**
     * Request codes tell the two picker launches apart in onActivityResult.
     */
    private static final int REQUEST_PICK_EXCLUDED_USERS = 100;
    private static final int REQUEST_PICK_INCLUDED_USERS = 101;

    RadioGroup modeGroup;
    private int selectedMode = MODE_ALL;
    /**
     * Ids handed to the picker for preselection when the same user-list mode is opened again.
     * onActivityResult rebuilds them from pickedUsers so the two stay in step.
     */
    private ArrayList<String> selectedUserIds;

    private ArrayList<UserInfo> pickedUsers = new ArrayList<>();

    private void bindViews() {
        modeGroup = findViewById(R.id.modeGroup);

        findViewById(R.id.mode1Row).setOnClickListener(this::onModeNoneClick);
        findViewById(R.id.mode0Row).setOnClickListener(this::onModeAllClick);
        findViewById(R.id.mode2Row).setOnClickListener(this::onIncludeUsersClick);
        findViewById(R.id.mode3Row).setOnClickListener(this::onExcludeUsersClick);
    }

    private void onModeNoneClick(View view) {
        selectModeNone();
    }

    private void onModeAllClick(View view) {
        selectModeAll();
    }

    private void onIncludeUsersClick(View view) {
        pickIncludedUsers();
    }

    private void onExcludeUsersClick(View view) {
        pickExcludedUsers();
    }

    private void initData() {
        setTitleText("谁可以看");
        Intent intent = getIntent();
        selectedUserIds = intent.getStringArrayListExtra(EXTRA_USERS);
        if (selectedUserIds == null) {
            selectedUserIds = new ArrayList<>();
        }

        // A missing extra falls back to MODE_ALL. An unknown value checks no button but is still
        // kept in selectedMode.
        selectedMode = intent.getIntExtra(EXTRA_MODE, MODE_ALL);
        switch (selectedMode) {
            case MODE_ALL:
                modeGroup.check(R.id.mode0);
                break;
            case MODE_NONE:
                modeGroup.check(R.id.mode1);
                break;
            case MODE_INCLUDE_USERS:
                modeGroup.check(R.id.mode2);
                break;
            case MODE_EXCLUDE_USERS:
                modeGroup.check(R.id.mode3);
                break;
            default:
                break;
        }
    }

    @Override
    public void saveAndFinish() {
        // The base class handles its own save first, then this result is set and the screen
        // closes.
        super.saveAndFinish();
        Intent intent = new Intent();
        intent.putExtra(RESULT_EXTRA_MODE, selectedMode);
        // Sent whatever the mode; it holds the users accepted since a user list mode was last
        // chosen anew.
        intent.putExtra(RESULT_EXTRA_USERS, pickedUsers);
        setResult(RESULT_OK, intent);
        finish();
    }

    void selectModeAll() {
        modeGroup.check(R.id.mode0);
        selectedMode = MODE_ALL;
    }

    void pickExcludedUsers() {
        modeGroup.check(R.id.mode3);
        Intent pickIntent;
        // Keep the previous selection only when re-picking for the same mode
        if (selectedMode == MODE_EXCLUDE_USERS) {
            pickIntent = PickContactActivity.buildPickIntent(this, 0, selectedUserIds, null);
        } else {
            // Switching from another mode drops the old ids and users, so the picker opens with
            // nothing preselected.
            selectedUserIds.clear();
            pickedUsers = new ArrayList<>();
            pickIntent = PickContactActivity.buildPickIntent(this, 0, null, null);
        }
        startActivityForResult(pickIntent, REQUEST_PICK_EXCLUDED_USERS);
        // Set after the check above on purpose. Assigning it earlier would make every launch look
        // like a re-pick and keep the stale selection.
        selectedMode = MODE_EXCLUDE_USERS;
    }

    void pickIncludedUsers() {
        modeGroup.check(R.id.mode2);
        Intent pickIntent;
        // Same re-pick rule as pickExcludedUsers, applied to the include list.
        if (selectedMode == MODE_INCLUDE_USERS) {
            pickIntent = PickContactActivity.buildPickIntent(this, 0, selectedUserIds, null);
        } else {
            selectedUserIds.clear();
            pickedUsers = new ArrayList<>();
            pickIntent = PickContactActivity.buildPickIntent(this, 0, null, null);
        }
        startActivityForResult(pickIntent, REQUEST_PICK_INCLUDED_USERS);
        selectedMode = MODE_INCLUDE_USERS;
    }

    void selectModeNone() {
        modeGroup.check(R.id.mode1);
        selectedMode = MODE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the lists as they were. If the mode was just switched, they
        // were already cleared.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_PICK_INCLUDED_USERS) {
            pickedUsers = data.getParcelableArrayListExtra("pickedUsers");
        } else if (requestCode == REQUEST_PICK_EXCLUDED_USERS) {
            pickedUsers = data.getParcelableArrayListExtra("pickedUsers");
        }

        // Rebuilds the ids from the returned users. For example, a picker result of users with
        // uids a and b gives selectedUserIds [a, b], which preselects them on the next pick.
        selectedUserIds.clear();
        for (UserInfo userInfo : pickedUsers) {
            selectedUserIds.add(userInfo.uid);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before bindViews looks up the rows, and bindViews must run before
        // initData uses modeGroup.
        setContentView(R.layout.feed_pick_visible_scope_act);
        bindViews();
        initData();
    }

    @Override
    protected boolean isRightNavVisible() {
        // The title bar shows only a back control here, with no right-side action.
        return false;
    }

    @Override
    protected boolean isBackNavVisible() {
        return true;
    }
}
