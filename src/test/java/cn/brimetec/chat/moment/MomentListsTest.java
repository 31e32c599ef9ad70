/*
 * Robolectric tests of MomentsAdapter and ImageGridAdapter with NineGridView, hosted in a plain
 * activity. The first expects one row per moment plus a trailing footer, routes clicks and long
 * clicks on feed and comment rows to the listeners with feed and comment ids, and counts null or
 * empty moments as zero items. The second copies a drawable resource into cache files, lets Glide
 * load them into the grid, and checks how many cells a given number of images yields and when an
 * extra cell without an item appears.
 */
package cn.brimetec.chat.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.moment.third.widgets.NineGridView;
import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.moment.message.CommentContent;
import cn.wildfirechat.moment.message.FeedContent;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MomentListsTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own activity and events
     * list.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Listener calls are recorded in the order they happen, so the final comparison also checks
     * order.
     */
    final List<String> events = new ArrayList<>();

    /**
     * Only content is set; every other message field keeps its default.
     */
    static ChatMessage moment(MessageContent2 content) {
        ChatMessage message = new ChatMessage();
        message.content = content;
        return message;
    }

    RecyclerView show(MomentsAdapter adapter) {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        activity.setContentView(recyclerView);
        // Idling lets the RecyclerView lay out its rows before the caller inspects its children.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    @Test
    public void rowsClicksAndFooter() {
        MomentsAdapter adapter = new MomentsAdapter();
        adapter.setMoments(new ArrayList<>(Arrays.asList(moment(new FeedContent(7, "hello")), moment(new CommentContent(7, 3, "nice")))));
        RecyclerView list = show(adapter);
        // Two moments plus the footer row give 3 children.
        assertEquals(3, list.getChildCount());
        assertEquals("hello", ((TextView) list.getChildAt(0).findViewById(R.id.summaryTextView)).getText().toString());
        // Before a long-click listener is set, a long click is expected to go unconsumed.
        assertFalse(list.getChildAt(0).performLongClick());
        adapter.setOnMomentClickListener(new MomentsAdapter.OnMomentClickListener() {
            public void onMomentClick(long feedId) {
                events.add("feed " + feedId);
            }

            public void onCommentClick(long feedId, long commentId) {
                events.add("comment " + feedId + " " + commentId);
            }
        });
        adapter.setOnMomentLongClickListener(new MomentsAdapter.OnMomentLongClickListener() {
            public void onMomentLongClick(long feedId) {
                events.add("long feed " + feedId);
            }

            public void onCommentLongClick(long feedId, long commentId) {
                events.add("long comment " + feedId + " " + commentId);
            }
        });
        adapter.setOnFooterClickListener(() -> events.add("more"));
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        // With a listener set, the comment row's long click is consumed.
        assertTrue(list.getChildAt(1).performLongClick());
        list.getChildAt(0).performLongClick();
        list.getChildAt(2).performClick();
        // CommentContent(7, 3, ...) carries feed 7 and comment 3, so the comment row reports both
        // ids while the feed row reports only 7.
        assertEquals(Arrays.asList("feed 7", "comment 7 3", "long comment 7 3", "long feed 7", "more"), events);

        // A null list must count as 0 items, with no footer either, and the notify must not crash
        // the bound view.
        adapter.setMoments(null);
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getItemCount());
        adapter.setMoments(new ArrayList<>());
        // An empty list also gives 0, so the footer only appears when there are moments.
        assertEquals(0, adapter.getItemCount());
    }

    /**
     * Copies one drawable resource into files named image0.png, image1.png and so on in the cache
     * dir, overwriting them on each call, and returns their absolute paths.
     */
    List<String> images(int count) throws Exception {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File file = new File(activity.getCacheDir(), "image" + i + ".png");
            try (InputStream in = activity.getResources().openRawResource(R.drawable.multiple_chat_placeholder);
                 FileOutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            }
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    @Test
    public void imageGridCells() throws Exception {
        NineGridView grid = new NineGridView(activity);
        activity.setContentView(grid);
        // Default Glide request and transition options are enough for the load to finish.
        ImageGridAdapter adapter = new ImageGridAdapter(activity, new RequestOptions(), new DrawableTransitionOptions());
        adapter.setImageUrls(images(3), false);
        grid.setAdapter(adapter);
        // Three images give four cells, the last with a null item.
        assertEquals(4, grid.getChildCount());
        assertNull(adapter.getItem(3));
        // Glide loads the cells in parallel: wait for each one, not only the last.
        long end = System.currentTimeMillis() + 5000;
        for (int i = 0; i < 4; i++) {
            // Each poll drains the main looper so Glide can deliver results there, then sleeps 10
            // ms so background decoding can advance.
            while (((ImageView) grid.getChildAt(i)).getDrawable() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The extra cell is expected to show a drawable too.
            assertNotNull(((ImageView) grid.getChildAt(i)).getDrawable());
        }

        adapter.setImageUrls(images(8), false);
        // Eight images give nine cells; ten images are capped at nine, and item 8 is then an
        // image, so the extra cell only appears while there is room.
        assertEquals(9, adapter.getCount());
        adapter.setImageUrls(images(10), false);
        assertEquals(9, adapter.getCount());
        assertNotNull(adapter.getItem(8));
        // setImageUrls alone does not rebuild the grid's children, which only happens in
        // setAdapter; with the flag true, three images are expected to show as a single cell.
        adapter.setImageUrls(images(3), true);
        grid.setAdapter(adapter);
        assertEquals(1, grid.getChildCount());
    }
}
