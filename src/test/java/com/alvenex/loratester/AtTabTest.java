/*
 * Robolectric tests of the AT tab, which is tab index 2, driven through TestApp helpers. The first
 * test feeds stats from a FakeRadio and checks that the form is prefilled. It then checks the
 * lines Apply and Stop send to the radio and the console toggle. The second test points the app at
 * a FakeServer listing a peer and checks that, with the peer target chosen, Stop posts a macro
 * command for that peer. The third checks the toast shown when Stop is pressed with no radio link.
 */
package com.alvenex.loratester;

import static com.alvenex.loratester.StatsTabTest.device;
import static com.alvenex.loratester.TestApp.text;
import static com.alvenex.loratester.TestApp.uploader;
import static com.alvenex.loratester.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButtonToggleGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AtTabTest {

    @Test
    public void formIsPrefilledAndBuildsTheMacroSentToTheLocalModule() throws Exception {
        try (FakeRadio radio = new FakeRadio()) {
            TestApp.connectRadio(radio);
            radio.send(TestApp.SEND_BLOCK);
            // The prefill below depends on this block being parsed into the uploader's last stats,
            // which happens asynchronously.
            waitUntil("stats", () -> uploader().getLastStats() != null);
            MainActivity activity = TestApp.openTab(2, R.id.atApplyBtn);
            // The form fills asynchronously, so the test waits for the frequency and then reads
            // the other fields once.
            waitUntil("prefill", () -> text(activity, R.id.atInputFq).equals("433.000"));
            assertEquals("9", text(activity, R.id.atInputSf));
            assertEquals("17", text(activity, R.id.atInputPw));
            assertEquals("125", ((Spinner) activity.findViewById(R.id.atBwSpinner)).getSelectedItem());
            assertEquals("TX", ((Spinner) activity.findViewById(R.id.atRoleSpinner)).getSelectedItem());
            assertTrue(text(activity, R.id.atCurrentSnapshot).contains("SF: 9"));

            ((TextView) activity.findViewById(R.id.atInputPw)).setText("30");
            ((TextView) activity.findViewById(R.id.atInputPl)).setText("12");
            ((Spinner) activity.findViewById(R.id.atRoleSpinner)).setSelection(2);
            // The expected macro has no power line, so the edited power of 30 is not checked; role
            // index 2 makes the macro end with AT+RX, and the edited payload length shows up as
            // AT+PL=12.
            activity.findViewById(R.id.atApplyBtn).performClick();
            List<String> lines = new ArrayList<>();
            // Reads exactly seven lines; any extra line from Apply would be read by the Stop check
            // below and fail it.
            for (int i = 0; i < 7; i++) {
                lines.add(radio.nextLine());
            }
            assertEquals(List.of("S", "AT+FQ=433000000", "AT+SF=9", "AT+BW=125", "AT+CR=4/5",
                    "AT+PL=12", "AT+RX"), lines);

            activity.findViewById(R.id.atStopBtn).performClick();
            // Stop sends the single line S, the same line Apply's macro starts with.
            assertEquals("S", radio.nextLine());

            activity.findViewById(R.id.atConsoleToggle).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.atConsoleScroll).getVisibility());
            // The console fills asynchronously; sent lines carry the >> prefix.
            waitUntil("console shows the sent lines", () -> text(activity, R.id.atConsole).contains(">> AT+RX"));
            activity.findViewById(R.id.atConsoleToggle).performClick();
            assertEquals(View.GONE, activity.findViewById(R.id.atConsoleScroll).getVisibility());
        }
    }

    @Test
    public void withThePeerTargetTheLinesGoToThePeerAsAMacroCommand() throws Exception {
        try (FakeServer server = new FakeServer()) {
            // The server lists this device and peer-9, so peer-9 is the only candidate peer.
            server.on("GET /api/devices", "[" + device(uploader().getDeviceId(), "Me", "TX", 1, 1, null) + ","
                    + device("peer-9", "Peer", "RX", 1, 1, null) + "]");
            TestApp.pointAt(server);
            MainActivity activity = TestApp.openTab(2, R.id.atApplyBtn);
            ((MaterialButtonToggleGroup) activity.findViewById(R.id.atTargetGroup)).check(R.id.atTargetPeer);
            // With the peer target, Stop's one-line macro goes to the server as a command instead
            // of to a radio.
            activity.findViewById(R.id.atStopBtn).performClick();
            waitUntil("macro posted", () -> !server.requests("POST /api/commands").isEmpty());
            String body = server.requests("POST /api/commands").get(0).body();
            // Substring checks on the raw JSON body, so they depend on the serializer writing no
            // spaces after colons.
            assertTrue(body, body.contains("\"to_device_id\":\"peer-9\""));
            assertTrue(body, body.contains("\"kind\":\"macro\""));
            assertTrue(body, body.contains("\"lines\":[\"S\"]"));
            waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
            // The confirmation toast names the peer it was sent to.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("peer-9"));
        }
    }

    @Test
    public void sendingWithoutARadioLinkSaysSo() {
        MainActivity activity = TestApp.openTab(2, R.id.atApplyBtn);
        // No radio is connected in this test, so the send cannot go out.
        activity.findViewById(R.id.atStopBtn).performClick();
        waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // Exact match against the string resource, not a substring.
        assertEquals(activity.getString(R.string.at_not_connected), ShadowToast.getTextOfLatestToast());
    }
}
