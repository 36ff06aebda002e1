/*
 * Drives the teleprompter shown over the camera screen under Robolectric by emitting director
 * events from the test server and reading back the fragment's views and the static flags of
 * VideoActivity. Each test enters the camera screen and may open the teleprompter and load the
 * three-paragraph SCRIPT. It then sends commands through command, which waits for the matching ack
 * from this device and checks it. Time moves only through run and runUntil, which step the main
 * looper a frame at a time and push the scroll animation, so the countdown and scrolling advance
 * as on a device. Assertions compare the EditText's text, the scroll offset, the countdown label
 * and the background colour with what the events asked for.
 */
package com.gallarel.cleardoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TelePrompterTest extends CameraCase {

    /** Three paragraphs of ten lines, each taller than the teleprompter. */
    private static final String A = lines("alpha", 10), B = lines("beta", 10), C = lines("gamma", 10);
    /**
     * Each paragraph's lines are joined by br tags, and the text checks expect them back as
     * newlines with a blank line between paragraphs; the third paragraph's upper-case tag and the
     * newline before it must therefore be split like the others.
     */
    private static final String SCRIPT = "<p>" + br(A) + "</p><p>" + br(B) + "</p>\n<P>" + br(C) + "</P>";

    /** Brings up the camera screen, with the teleprompter shown and the script loaded if open. */
    private void enter(int id, boolean open) throws Exception {
        enter(id);
        // The teleprompter must be shown before the script is sent, because a hidden teleprompter
        // neither applies nor acks script events and command would wait for an ack that never
        // comes.
        if (open) {
            command("recordingortelepromting", "1");
            command("script_content", SCRIPT);
        }
    }

    private void send(String event, Object value, String identity) throws Exception {
        // The payload carries the session id as a string, an array naming the one device the
        // command is for, and the value under the event's own name; passing another identity
        // checks that the app ignores commands meant for someone else.
        server.emit(sessionId, event, new JSONObject().put("SessionID", String.valueOf(sessionId))
                .put("identityArr", new JSONArray().put(identity)).put(event, value));
    }

    /** Sends the director's command to this device and checks the ack that comes back. */
    private void command(String event, Object value) throws Exception {
        command(event, value, "ack_" + event);
    }

    private void command(String event, Object value, String ackEvent) throws Exception {
        // The ack count is taken before sending, so an ack left over from an earlier command of
        // the same name cannot end the wait.
        long acks = count(ackEvent);
        send(event, value, ME);
        waitUntil(() -> count(ackEvent) > acks);
        // reduce keeps the last matching ack, since earlier commands may have produced acks with
        // the same event name.
        JSONObject ack = server.emitted().stream().filter(e -> e.event.equals(ackEvent)).reduce((a, b) -> b).get().payload;
        assertEquals(String.valueOf(sessionId), ack.getString("SessionID"));
        assertEquals("1", ack.getString("stat"));
        assertEquals(ME, ack.getString("identity"));
        // The ack echoes the value as a string, so an Integer value such as 150 is compared as
        // "150".
        assertEquals(String.valueOf(value), ack.getString(event));
    }

    private <T extends View> T view(int id) {
        // Looks only inside the teleprompter container, so views of the camera screen with the
        // same id are not matched; the result is null once the teleprompter has been removed.
        return video.findViewById(R.id.teleprompter_container).findViewById(id);
    }

    private String text() {
        return ((EditText) view(R.id.et_text)).getText().toString().trim();
    }

    private int scrollY() {
        return view(R.id.scrollView).getScrollY();
    }

    private String counter() {
        TextView counter = view(R.id.tv_counter);
        // Returns "" whenever the label is not visible, so "" in the tests means no countdown is
        // showing.
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    /** Runs the clock a frame at a time; each frame moves the scroll animation as drawing would. */
    private void run(long millis) {
        // Each step idles at most 16 ms, about one frame at 60 fps; run(50) idles 16, 16, 16 and
        // then 2 ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - t)));
            View scrollView = view(R.id.scrollView);
            if (scrollView != null) {
                // Robolectric does not draw, so the scroller's animation only moves when
                // computeScroll is called here; the null check covers a teleprompter that has been
                // hidden.
                scrollView.computeScroll();
            }
        }
    }

    /** Runs the clock half a second at a time until the condition holds, a minute at most. */
    private void runUntil(BooleanSupplier condition) {
        // 120 rounds of 500 ms make the minute; the assert after the loop fails the test if the
        // condition never held.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            run(500);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String lines(String word, int n) {
        // lines("alpha", 3) gives "alpha 1\nalpha 2\nalpha 3"; the first line is always written,
        // so n below 1 still yields one line.
        StringBuilder text = new StringBuilder(word + " 1");
        for (int i = 2; i <= n; i++) {
            text.append("\n").append(word).append(" ").append(i);
        }
        return text.toString();
    }

    private static String br(String text) {
        return text.replace("\n", "<br>");
    }

    @Test
    public void showsOverTheCameraAndHides() throws Exception {
        enter(1101, false);
        ViewGroup container = video.findViewById(R.id.teleprompter_container);
        // A show command naming another device must be ignored, which the single ack counted after
        // the next command confirms.
        send("recordingortelepromting", "1", "ios_other");
        command("recordingortelepromting", "1");
        assertEquals(1, count("ack_recordingortelepromting"));
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0).isShown());
        assertTrue(VideoActivity.isTelePrompterOpen);
        // The camera preview stays shown and its capture session open beneath the teleprompter.
        assertTrue(video.textureView.isShown());
        assertNotNull(video.captureSession);

        command("recordingortelepromting", "0");
        assertEquals(0, container.getChildCount());
        assertFalse(VideoActivity.isTelePrompterOpen);
        // Hidden, the script events are neither applied nor acked; shown again, it starts empty.
        send("script_content", SCRIPT, ME);
        command("recordingortelepromting", "1");
        assertEquals("", text());
        assertEquals(0, count("ack_script_content"));
    }

    @Test
    public void scriptIsHandedOnParagraphByParagraphUntilTheLast() throws Exception {
        enter(1102, true);
        assertEquals(A, text());
        command("script_play_status", "1");
        // Only the first paragraph is loaded at first; the next one is appended once playing has
        // scrolled far enough.
        runUntil(() -> text().contains("beta"));
        assertEquals(A + "\n\n" + B, text());
        assertTrue(scrollY() > 0);
        // The flag is set once the last paragraph is in and its end has been reached; after that
        // the offset must stay put for three more seconds.
        runUntil(() -> VideoActivity.isTotalHeightReached);
        assertEquals(A + "\n\n" + B + "\n\n" + C, text());
        int end = scrollY();
        run(3000);
        assertEquals(end, scrollY());

        // A new script starts over at the top with its own first paragraph, counting again.
        command("script_content", "<p>" + br(lines("one", 20)) + "</p><p>two</p>");
        run(300);
        assertEquals(lines("one", 20), text());
        assertEquals(0, scrollY());
        assertFalse(VideoActivity.isTotalHeightReached);
        command("script_play_status", "1");
        // A new script brings the countdown back, unlike resuming after a pause.
        assertEquals("3", counter());
        int highest = 0;
        // Fifty samples 50 ms apart cover the three-second count plus two seconds of scrolling.
        for (int i = 0; i < 100; i++) {
            run(50);
            highest = Math.max(highest, scrollY());
        }
        // From the top down, never out to where the last script ended.
        assertTrue(highest + " " + scrollY(), scrollY() > 0 && highest == scrollY() && highest < 60);
    }

    @Test
    public void playsAfterCountingTheFirstTimeAndPauses() throws Exception {
        enter(1103, true);
        command("script_play_status", "1");
        // The countdown steps 3, 2, 1 a second apart; 1900 ms after showing 1 the scroll is still
        // at the top.
        assertEquals("3", counter());
        run(1000);
        assertEquals("2", counter());
        run(1000);
        assertEquals("1", counter());
        run(1900);
        assertEquals(0, scrollY());
        runUntil(() -> scrollY() > 20);
        assertEquals("", counter());

        // A pause is acked under a different event name than the command it answers.
        command("script_play_status", "0", "ack_script_pause_status");
        run(500);
        int paused = scrollY();
        run(3000);
        assertEquals(paused, scrollY());
        command("script_play_status", "1");
        // Resuming after a pause skips the countdown, so scrolling picks up within a second.
        assertEquals("", counter());
        run(1000);
        assertTrue(scrollY() > paused);
    }

    @Test
    public void scrollSpeedRunsFromSlowestAtZeroToFastestAt150() throws Exception {
        enter(1104, false);
        command("recordingortelepromting", "1");
        // Sixty lines keep the script scrolling through both six-second measurements.
        command("script_content", "<p>" + br(lines("delta", 60)) + "</p>");
        command("script_scroll_speed", "0");
        command("script_play_status", "1");
        // The first four seconds cover the three-second countdown, so the measurement starts while
        // the text is already moving.
        run(4000);
        int start = scrollY();
        run(6000);
        int slow = scrollY() - start;
        command("script_scroll_speed", 150);
        start = scrollY();
        run(6000);
        int fast = scrollY() - start;
        // At speed 150 the scroll must cover more than four times the distance that speed 0 covers
        // in the same six seconds, and speed 0 must still move.
        assertTrue(slow + " " + fast, slow > 0 && fast > 4 * slow);
    }

    @Test
    public void restartCountsAndStartsOverFromTheFirstParagraph() throws Exception {
        enter(1105, true);
        command("script_play_status", "1");
        runUntil(() -> text().contains("beta"));
        // Restart drops the loaded paragraphs back to the first one and shows the countdown again.
        command("script_restart", "1");
        assertEquals(A, text());
        assertEquals("3", counter());
        // Through 3.9 s of counting the scroll stays at the top, within one pixel.
        run(3900);
        assertTrue(scrollY() <= 1);
        assertEquals(A, text());
        run(500);
        assertEquals(0, VideoActivity.paragraphArrayIndex);
        runUntil(() -> scrollY() > 20);
        runUntil(() -> text().contains("beta"));
        assertEquals(A + "\n\n" + B, text());

        // Left during the count, the countdown ends with the screen and calls no gone activity.
        command("script_restart", "1");
        // The screen is paused, stopped and destroyed while the count is still running, then the
        // clock runs on past its end.
        videoCtl.pause().stop().destroy();
        run(5000);
    }

    @Test
    public void contentPositionJumpsToTheOffsetLoadingParagraphsAsNeeded() throws Exception {
        enter(1106, true);
        EditText editText = view(R.id.et_text);
        // Offset 40 lies inside A, so no paragraph needs loading, and after the count the cursor
        // sits at 40.
        command("script_content_position", 40);
        assertEquals("3", counter());
        run(4500);
        assertEquals(40, editText.getSelectionStart());
        assertEquals(A, text());

        // A is 71 letters and digits plus 9 newlines, 80 characters, and B is 61 plus 9, 70
        // characters, so the offset is 80 + 2 + 70 + 2 + 30 = 184, thirty characters into C.
        int offset = (A + "\n\n" + B + "\n\n").length() + 30;
        command("script_content_position", String.valueOf(offset));
        run(4500);
        // The missing paragraphs are loaded, then the fragment counts once more and jumps to the
        // offset's line, scrolling on from there.
        assertEquals(A + "\n\n" + B + "\n\n" + C, text());
        run(4000);
        assertEquals(offset, editText.getSelectionStart());
        int top = editText.getLayout().getLineTop(editText.getLayout().getLineForOffset(offset));
        // The line holding the offset must reach the top of the view, within 60 px, so the jump
        // moves the scroll and not only the cursor.
        assertTrue(top + " " + scrollY(), scrollY() >= top && scrollY() < top + 60);
        int jumped = scrollY();
        run(600);
        assertTrue(scrollY() > jumped);
        // Loading C on the way to the offset does not mark the end as reached.
        assertFalse(VideoActivity.isTotalHeightReached);

        // An offset past the end of the script ends with the count, leaving text and selection.
        command("script_content_position", 99999);
        run(12000);
        assertEquals(A + "\n\n" + B + "\n\n" + C, text());
        assertEquals("", counter());
        assertEquals(offset, editText.getSelectionStart());
    }

    @Test
    public void backgroundTakesTheColorAndMinusOneIsWhite() throws Exception {
        enter(1107, true);
        View background = view(R.id.rl_teleprompter);
        command("teleprompter_background", "#202020");
        // The colour is parsed as opaque, so #202020 reads back as 0xff202020.
        assertEquals(0xff202020, ((ColorDrawable) background.getBackground()).getColor());
        command("teleprompter_background", "#000000");
        assertEquals(Color.WHITE, ((EditText) view(R.id.et_text)).getCurrentTextColor());
        assertEquals(0xff202020, ((ColorDrawable) background.getBackground()).getColor());
        // -1 is a special value and selects white rather than being parsed as a colour.
        command("teleprompter_background", "-1");
        assertEquals(Color.WHITE, ((ColorDrawable) background.getBackground()).getColor());
    }
}
