/*
 * The setters fill a Bundle on an instance made with new, which Android never displays. open()
 * copies that Bundle into the Intent, so the instance Android starts reads its texts from the
 * extras in onCreate, with an English default for any text not set. The button listeners call
 * send() or finish() on that displayed instance.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The feedback form: a heading, title, e-mail and message fields, Send and Cancel. create() and the
 * setters describe the form, open() shows it over the current activity. Send puts the filled
 * fields on the MRGS server under the action "feedback" (POST title, email, message) and closes;
 * with an empty message it marks the message field and sends nothing. Cancel closes.
 */
public class MRGSSendFeedbackActivity extends Activity {
    static final String ACTION = "feedback";
    private static final String CANCELABLE = "cancelable";

    /**
     * Keys are heading, title, email, body, send and cancel, the same ones onCreate looks up.
     */
    private final Bundle _texts = new Bundle();
    private EditText _title;
    private EditText _email;
    private EditText _message;

    /**
     * Only a holder for the texts until open(); it is not a started activity.
     */
    static MRGSSendFeedbackActivity create() {
        return new MRGSSendFeedbackActivity();
    }

    void setFeedBackSendFeedBackTitle(String text) {
        _texts.putString("heading", text);
    }

    void setFeedBackTitle(String text) {
        _texts.putString("title", text);
    }

    void setFeedBackEmailTitle(String text) {
        _texts.putString("email", text);
    }

    void setFeedBackBodyTitle(String text) {
        _texts.putString("body", text);
    }

    void setFeedBackSendButton(String text) {
        _texts.putString("send", text);
    }

    void setFeedBackCancelButton(String text) {
        _texts.putString("cancel", text);
    }

    /**
     * Starts the form; cancelable: whether Back also closes it (Cancel always does).
     */
    void open(boolean cancelable) {
        // The form is launched from the activity the service reports as current, so it shows over
        // that one.
        Activity activity = MRGService.instance().getCurrentActivity();
        Intent intent = new Intent(activity, MRGSSendFeedbackActivity.class);
        // The texts are copied into the Intent here, so setters called after open() no longer
        // change the form.
        intent.putExtras(_texts);
        intent.putExtra(CANCELABLE, cancelable);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras every text falls back to its default and Back stays enabled.
        Bundle texts = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        setTitle(texts.getString("heading", "Send feedback"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Each label is shown twice: as a TextView above the field and as the field's hint.
        _title = addField(layout, texts.getString("title", "Title"), InputType.TYPE_CLASS_TEXT);
        _email = addField(layout, texts.getString("email", "E-mail"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        _message = addField(layout, texts.getString("body", "Message"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        LinearLayout buttons = new LinearLayout(this);
        Button send = new Button(this);
        send.setText(texts.getString("send", "Send"));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        Button cancel = new Button(this);
        cancel.setText(texts.getString("cancel", "Cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buttons.addView(send);
        buttons.addView(cancel);
        layout.addView(buttons);
        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, String label, int inputType) {
        TextView text = new TextView(this);
        text.setText(label);
        EditText field = new EditText(this);
        field.setInputType(inputType);
        field.setHint(label);
        layout.addView(text);
        layout.addView(field);
        return field;
    }

    private void send() {
        // Trimmed, so a message of only spaces counts as empty; title and e-mail are sent as
        // typed, even when empty.
        String message = _message.getText().toString().trim();
        if (message.isEmpty()) {
            // The error text is the field's hint, which is the body label.
            _message.setError(_message.getHint());
            return;
        }
        MRGSMap post = new MRGSMap("title", _title.getText().toString())
                .addObject("email", _email.getText().toString())
                .addObject("message", message);
        // With no SENDING_PARAMS, the request waits briefly in the transfer buffer, is resent
        // after a failure and is kept on disk until sent.
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", ACTION));
        request.addObject("POST", post);
        MRGSTransferManager.addToSendingBuffer(request);
        // The form closes once the request is queued; the server's answer is not awaited.
        finish();
    }

    @Override
    public void onBackPressed() {
        // The extra defaults to true, so Back closes the form unless open(false) set it; with
        // false the press is ignored.
        if (getIntent().getBooleanExtra(CANCELABLE, true)) {
            super.onBackPressed();
        }
    }
}
