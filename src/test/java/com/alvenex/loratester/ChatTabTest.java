/*
 * Drives the chat tab of the real activity against a FakeServer under Robolectric. Each test
 * points the app at the server, opens tab 3, and waits for polls and posts to show up in the
 * recorded requests and in the RecyclerView. The tests cover telling own messages from others,
 * posting and clearing the input, and restoring the input when a post fails. They also cover the
 * since cursor the poll sends: the newest timestamp seen, or 0.0 whenever the whole list must be
 * fetched again.
 */
package com.alvenex.loratester;

import static com.alvenex.loratester.TestApp.text;
import static com.alvenex.loratester.TestApp.uploader;
import static com.alvenex.loratester.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.VibratorManager;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvenex.loratester.ui.ChatFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTabTest {

    @Test
    public void showsPolledMessagesTellsOwnApartBuzzesAndSends() throws Exception {
        try (FakeServer server = new FakeServer()) {
            String self = uploader().getDeviceId();
            // The first message carries this device's id, so it counts as own. The second, at ts
            // 1.7E9, is the newest and should become the next poll's since value.
            server.on("GET /api/chat", "[{\"id\":1,\"device_id\":\"" + self + "\",\"text\":\"mine\",\"ts\":100.0},"
                    + "{\"id\":2,\"device_id\":\"other\",\"text\":\"theirs\",\"ts\":1.7E9}]");
            TestApp.pointAt(server);
            MainActivity activity = TestApp.openTab(3, R.id.chatRecycler);
            RecyclerView list = activity.findViewById(R.id.chatRecycler);
            waitUntil("messages shown", () -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
            // Polls after this return nothing new, so the list stays at the two rows the
            // assertions below read.
            server.on("GET /api/chat", "[]");

            TextView own = (TextView) list.getChildAt(0);
            TextView other = (TextView) list.getChildAt(1);
            assertTrue(own.getText().toString().contains("mine"));
            // Masking with HORIZONTAL_GRAVITY_MASK drops the vertical bits. Own rows are expected
            // right-aligned and others left-aligned, whatever their vertical gravity.
            assertEquals(Gravity.RIGHT, own.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
            assertTrue(other.getText().toString().contains("other"));
            assertEquals(Gravity.LEFT, other.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
            assertNotEquals(((ColorDrawable) own.getBackground()).getColor(),
                    ((ColorDrawable) other.getBackground()).getColor());
            VibratorManager vm = (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            // Expects the default vibrator's last buzz, after the messages arrived, to have lasted
            // 40 ms.
            assertEquals(40, shadowOf(vm.getDefaultVibrator()).getMilliseconds());

            ((TextView) activity.findViewById(R.id.chatInput)).setText("  hello  ");
            activity.findViewById(R.id.chatSend).performClick();
            waitUntil("message posted", () -> !server.requests("POST /api/chat").isEmpty());
            String body = server.requests("POST /api/chat").get(0).body();
            // The input held "  hello  ", so the posted text must arrive trimmed to "hello" and
            // tagged with this device's id. The input must then be empty.
            assertTrue(body, body.contains("\"text\":\"hello\"") && body.contains("\"device_id\":\"" + self + "\""));
            assertEquals("", ((TextView) activity.findViewById(R.id.chatInput)).getText().toString());
            // The messages seen have ts 100.0 and 1.7E9. The cursor is the larger, so a later poll
            // must send since=1.7E9.
            waitUntil("next poll asks for newer only", () -> server.requests("GET /api/chat").stream()
                    .anyMatch(r -> r.query().equals("since=1.7E9")));
        }
    }

    @Test
    public void aFailedPostPutsTheMessageBackAndSaysSo() throws Exception {
        try (FakeServer server = new FakeServer()) {
            // Every post answers 500, so sending fails. The test expects the text back in the
            // input and the stats_push_failed toast.
            server.on("POST /api/chat", 500, "{}");
            TestApp.pointAt(server);
            MainActivity activity = TestApp.openTab(3, R.id.chatRecycler);
            ((TextView) activity.findViewById(R.id.chatInput)).setText("hello");
            activity.findViewById(R.id.chatSend).performClick();
            waitUntil("message back in the input", () -> text(activity, R.id.chatInput).equals("hello"));
            assertEquals(activity.getString(R.string.stats_push_failed), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theWholeChatIsFetchedAgainAfterABatchIsDroppedOrTheViewIsRecreated() throws Exception {
        try (FakeServer server = new FakeServer()) {
            // The only message is held back 1000 ms, so its answer can arrive after the chat tab
            // has been left.
            server.on("GET /api/chat", "[{\"id\":1,\"device_id\":\"other\",\"text\":\"hi\",\"ts\":1.7E9}]")
                    .delay("GET /api/chat", 1000);
            TestApp.pointAt(server);
            MainActivity activity = TestApp.openTab(3, R.id.chatRecycler);
            waitUntil("first fetch under way", () -> !server.requests("GET /api/chat").isEmpty());
            RecyclerView list = activity.findViewById(R.id.chatRecycler);
            TabLayout tabs = activity.findViewById(R.id.tabLayout);
            tabs.getTabAt(2).select();
            // Waiting 2500 ms on another tab outlasts the 1000 ms delay, so the answer lands while
            // the chat view is gone.
            long end = System.currentTimeMillis() + 2500;
            waitUntil("the answer came while the chat was away", () -> System.currentTimeMillis() > end);
            server.delay("GET /api/chat", 0);
            tabs.getTabAt(3).select();
            waitUntil("message shown", () -> list.getAdapter().getItemCount() == 1);
            // The second request must start over from since=0.0 because the batch that came while
            // the tab was away was not kept.
            assertEquals("since=0.0", server.requests("GET /api/chat").get(1).query());

            Fragment chat = activity.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof ChatFragment).findFirst().get();
            int asked = server.requests("GET /api/chat").size();
            // Detaching and reattaching with commitNow destroys and rebuilds the fragment's view
            // at once. The first poll after that must again ask for everything, from 0.0.
            activity.getSupportFragmentManager().beginTransaction().detach(chat).commitNow();
            activity.getSupportFragmentManager().beginTransaction().attach(chat).commitNow();
            waitUntil("fetched after the new view", () -> server.requests("GET /api/chat").size() > asked);
            assertEquals("since=0.0", server.requests("GET /api/chat").get(asked).query());
        }
    }
}
