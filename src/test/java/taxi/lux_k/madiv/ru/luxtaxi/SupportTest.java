/*
 * Covers the support chat screen FormFeedBackClient: sending a message, seeing it and support's
 * answer in its RecyclerView, and the error texts shown in a Snackbar. Messages are read from the
 * list's child views, and errors from the snackbar_text view in the window. Both are polled with
 * waitFor, since replies arrive on background threads. The server's copy of the chat is read
 * directly through the rule's post call, and support's answer is put there through the server's
 * driver call.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import itaxi.felix.az.R;

/** J17: the support chat. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Rule
    public TaxiServerRule rule = new TaxiServerRule();

    private static List<String> shownMessages(FormFeedBackClient form) {
        RecyclerView list = (RecyclerView) form.findViewById(R.id.ChatlistView);
        List<String> texts = new ArrayList<>();
        // Reads only the children laid out at this moment, which covers every message in these
        // short chats.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.singleMessage)).getText().toString());
        }
        return texts;
    }

    private static String snackbarText(FormFeedBackClient form) {
        View text = form.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // When no snackbar is shown yet this gives an empty string, so waitFor can poll before one
        // appears.
        return text == null ? "" : ((TextView) text).getText().toString();
    }

    /** J17: the client writes to support from the drawer's "feedback" and reads support's answer on coming back to the chat. */
    @Test
    public void clientWritesToSupportAndReadsTheAnswer() throws Exception {
        String client = rule.registerClient("+994501234567", "Ann");
        MainActivity main = TaxiServerRule.startMain();
        TaxiServerRule.clickDrawer(main, "feedbackclient");
        ActivityController<FormFeedBackClient> chat = TaxiServerRule.following(main, FormFeedBackClient.class);
        FormFeedBackClient form = chat.get();

        EditText text = (EditText) form.findViewById(R.id.chat_editText);
        // Quotes, a backslash and a newline check that the text reaches the server unchanged
        // through form encoding and JSON.
        String typed = "Where is \"my\" receipt: order 12?\nI looked in C:\\receipts";
        text.setText(typed);
        form.findViewById(R.id.send_message).performClick();
        // The input is cleared as soon as send is tapped, before the server replies.
        assertEquals("", text.getText().toString());
        TaxiServerRule.waitFor(() -> shownMessages(form).size() == 1);
        // The list shows the newline as a space, while the server keeps it, as the next check
        // shows.
        assertEquals(typed.replace('\n', ' '), shownMessages(form).get(0));
        assertEquals(typed, rule.post("FeedBackGetMsgClient", "UUID_Client", client).getJSONArray("list_message").getJSONObject(0).getString("msg"));

        // Support's answer is put on the server directly, addressed to this client.
        rule.server.driver("support", "client", client, "text", "We have sent it by e-mail");
        // The chat loads its messages again on resume, so a pause followed by a resume brings in
        // the answer.
        chat.pause().resume();
        TaxiServerRule.waitFor(() -> shownMessages(form).size() == 2);
        assertEquals("We have sent it by e-mail", shownMessages(form).get(1));
        chat.pause();
    }

    /**
     * A blank message is not sent; the server's error text is shown (a client the server does not know),
     * and a message that cannot reach the server is reported as no connection.
     */
    @Test
    public void blankMessageIsNotSentAndServerErrorsAreShown() {
        // Built with no registered client, so the server rejects the chat's first request and the
        // screen shows that error.
        ActivityController<FormFeedBackClient> chat = Robolectric.buildActivity(FormFeedBackClient.class).setup();
        FormFeedBackClient form = chat.get();
        View sending = form.findViewById(R.id.progressBar_apply);
        TaxiServerRule.waitFor(() -> snackbarText(form).equals("Please confirm your phone number"));

        form.findViewById(R.id.send_message).performClick();
        // A blank send never shows the progress bar, so nothing was sent.
        assertEquals(View.INVISIBLE, sending.getVisibility());

        // Once the server is stopped, the next request cannot connect.
        rule.server.stop();
        ((EditText) form.findViewById(R.id.chat_editText)).setText("Hello");
        form.findViewById(R.id.send_message).performClick();
        // The progress bar shows at once and hides again when the connection error is reported.
        assertEquals(View.VISIBLE, sending.getVisibility());
        TaxiServerRule.waitFor(() -> snackbarText(form).equals(form.getString(R.string.ErrorConnectServer)));
        assertEquals(View.INVISIBLE, sending.getVisibility());
        chat.pause();
    }
}
