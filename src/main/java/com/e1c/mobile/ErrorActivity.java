/*
 * Shows a generic error message with three buttons: OK closes the screen, More hides itself and
 * replaces the message with the "stack" extra of the starting intent, and Copy puts the text
 * currently shown on the clipboard.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.kl1c.mobil.sklad.R;

public class ErrorActivity extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen open when the user touches outside it, so a stray touch does not
        // dismiss the error.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.show_error);
        ((TextView)findViewById(R.id.error_text)).setText(R.string.error_text);
        ((Button)findViewById(R.id.error_btn_ok)).setOnClickListener(this);
        ((Button)findViewById(R.id.error_btn_copy)).setOnClickListener(this);
        ((Button)findViewById(R.id.error_btn_more)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.error_btn_ok) {
            finish();
        }
        else if (v.getId() == R.id.error_btn_copy) {
            // Copies whatever the text view holds at that moment: the generic message, or the
            // stack once More was pressed.
            TextView tv = (TextView)findViewById(R.id.error_text);
            Clipboard.setClipData(
                this, "text", null,
                tv.getText().toString(), null, null);
        }
        else if (v.getId() == R.id.error_btn_more) {
            // More works once: it hides itself and makes Copy visible.
            v.setVisibility(View.GONE);
            Button copyButton = (Button) findViewById(R.id.error_btn_copy);
            copyButton.setVisibility(View.VISIBLE);
            Intent intent = getIntent();
            // Null when the intent carries no such extra, which leaves the text view empty.
            String stack = intent.getStringExtra("stack");
            TextView tv = (TextView)findViewById(R.id.error_text);
            tv.setText(stack);
        }
    }

}
