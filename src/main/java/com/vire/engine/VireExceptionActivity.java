/*
 * Builds the crash screen in code, with no layout resource: a vertical column holding the message
 * from the starting intent's "message" extra, above a close button whose click goes to
 * ExceptionCloseListener.
 */
package com.vire.engine;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.engine.ExceptionCloseListener;

import com.vire.launcher.R;

/**
 * The crash screen: the failure's message ("message") and a close button.
 */
public class VireExceptionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        // With no extra the value is null, which TextView shows as empty text.
        message.setText(getIntent().getStringExtra("message"));
        layout.addView(message);
        Button close = new Button(this);
        close.setText(R.string.close);
        close.setOnClickListener(new ExceptionCloseListener(this));
        layout.addView(close);
        setContentView(layout);
    }
}
