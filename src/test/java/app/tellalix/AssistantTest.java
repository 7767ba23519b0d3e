/*
 * Drives MainActivity's assistant screen under Robolectric against a local test provider: the
 * tests fill fields, tap buttons found by their text and poll labels until streamed answers,
 * cancellations, errors and saved-request replays show the expected text. Views are found by
 * walking the decor view for a label and taking the next sibling, so the tests depend on the
 * screen's layout order. Each test begins with Host.install() and a fresh provider and closes the
 * provider afterwards.
 */
package app.tellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.tellalix.host.ApiProvider;
import app.tellalix.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssistantTest {
    /**
     * Twelve words, so a slowed stream is still running when a test stops it.
     */
    private static final String WORDS = "one two three four five six seven eight nine ten eleven twelve";
    private ApiProvider provider;
    private MainActivity activity;
    private TextView status, answer, savedStatus, saved;

    @Before public void open() throws Exception {
        Host.install();
        provider = new ApiProvider("sk-test");
        ApiProvider.trust();
        screen();
    }

    @After public void close() { provider.close(); }

    /**
     * Builds the activity and looks up its views; called again after a simulated process restart.
     */
    private void screen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The answer follows this hint, and the saved-request status and text follow the Saved
        // request ID field.
        status = views("The answer keeps streaming in the background if you leave this screen.").get(0);
        answer = next(status);
        savedStatus = next(field("Saved request ID"));
        saved = next(savedStatus);
    }

    private List<TextView> views(String text) {
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
    }

    /**
     * Takes the next child of the same parent; a layout change here breaks the lookup with a cast
     * error or null.
     */
    private static TextView next(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        return (TextView) parent.getChildAt(parent.indexOfChild(view) + 1);
    }

    /**
     * Labels point to their fields through labelFor, which leads to the EditText.
     */
    private TextView field(String label) { return activity.findViewById(views(label).get(0).getLabelFor()); }

    private void tap(String text) { views(text).get(0).performClick(); }

    /**
     * Picks the answer format, fills every field and sends.
     */
    private void ask(String format, String key, String text) {
        tap(format);
        field("API base URL").setText(provider.base);
        field("API key").setText(key);
        field("Model").setText("model-1");
        field("Message").setText(text);
        tap("Send");
    }

    private void await(TextView view, String text) throws Exception {
        // Waits up to 20 seconds for the exact text.
        Host.await(text, 20_000, () -> text.contentEquals(view.getText()));
    }

    /** Asks slowly and waits until the answer has begun, so the request is running. */
    private void askRunning() throws Exception {
        // Slows the provider so the request is still streaming while the test acts on it.
        provider.delayMillis = 200;
        ask("OpenAI Responses", "sk-test", WORDS);
        Host.await("first words", 20_000, () -> answer.getText().length() > 0);
    }

    @Test public void streamedAnswersOfBothFormats() throws Exception {
        ask("OpenAI Responses", "sk-test", "Hello there,  world");
        await(status, "Completed.");
        // The double space in the message comes back as a single space.
        assertEquals("Hello there, world", answer.getText().toString());
        ask("Anthropic Messages", "sk-test", "Messages speak too");
        await(status, "Completed.");
        assertEquals("Messages speak too", answer.getText().toString());
    }

    @Test public void stopAndStopOnPhoneEndRunningWork() throws Exception {
        askRunning();
        tap("Stop");
        await(status, "Cancelled.");
        // A partial answer shows the stream really was cut short.
        assertNotEquals(WORDS, answer.getText().toString());

        askRunning();
        // The foreground notification must offer Stop on phone and open MainActivity when tapped.
        Notification shown = shadowOf(Host.service(BackgroundWorkService.class)).getLastForegroundNotification();
        assertEquals("Stop on phone", shown.actions[0].title.toString());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        shown.actions[0].actionIntent.send();
        // Runs the service's pending work so the stop action takes effect.
        Host.runServices();
        await(status, "Stopped on this phone. Work already running on your computer may continue there.");
        assertNotEquals(WORDS, answer.getText().toString());
    }

    @Test public void wrongKeyAndProviderErrorsShowTheirMessages() throws Exception {
        ask("OpenAI Responses", "sk-wrong", "Hello");
        await(status, "HTTP 401 from localhost: The key was rejected. Check that your API key belongs to this provider and the API base URL is correct.");
        // Puts the provider into its overloaded error mode for both formats below.
        provider.overloadedAfter = 1;
        for (String format : new String[] {"OpenAI Responses", "Anthropic Messages"}) {
            ask(format, "sk-test", "Hello there");
            await(status, "The API provider stopped the answer with an error. Try again.");
        }
    }

    @Test public void savedRequestsReplayRefuseAndRemove() throws Exception {
        ask("Anthropic Messages", "sk-test", "saved words here");
        await(status, "Completed.");
        tap("Replay");
        await(savedStatus, "Finished: completed.");
        assertEquals("saved words here", saved.getText().toString());

        // A different base URL makes the saved record refuse to replay.
        field("API base URL").setText("https://localhost:1");
        tap("Replay");
        await(savedStatus, "This recovery record belongs to another API provider.");

        field("API base URL").setText(provider.base);
        views("Remove").get(0).performClick();
        assertEquals("Saved request removed.", savedStatus.getText().toString());
        tap("Refresh list");
        assertEquals("No saved requests.", savedStatus.getText().toString());
    }

    @Test public void reopenedJournalMarksARunningRecordInterrupted() throws Exception {
        askRunning();
        // The stream now stalls, as a request does when its process is killed; the word already on
        // its way is saved before the restart.
        provider.delayMillis = 600_000;
        Thread.sleep(500);
        // Simulates a restart, so the running record is found unfinished when the journal reopens.
        Host.newProcess();
        screen();
        tap("Refresh list");
        assertEquals("One saved request.", savedStatus.getText().toString());
        // The saved rows are the third child of the saved-status container.
        ViewGroup rows = (ViewGroup) ((ViewGroup) savedStatus.getParent()).getChildAt(2);
        TextView row = (TextView) rows.getChildAt(0);
        assertTrue(row.getText().toString(), row.getText().toString().endsWith(" · interrupted"));
        row.performClick();
        tap("Replay");
        await(savedStatus, "Finished: interrupted.");
        // The replayed text is a prefix of the words: what arrived before the stall.
        assertTrue(saved.getText().length() > 0 && WORDS.startsWith(saved.getText().toString()));
    }
}
