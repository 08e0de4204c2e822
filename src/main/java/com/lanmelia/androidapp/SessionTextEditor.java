/*
 * An edit field that catches the back-key release before the input method handles it and submits
 * the main activity's session-editor text.
 */
package com.lanmelia.androidapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lanmelia.androidapp.networking.LogSender;

// submits the session name when back is pressed on the soft keyboard
public class SessionTextEditor extends EditText
{
    private MainActivity mainActivity = null;

    public SessionTextEditor(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only the key release acts, so one back press submits once.
        if ( event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                try {
                    if ( mainActivity != null ) {
                        // Takes the text from the activity's session editor, not from this view;
                        // nothing happens until setMainActivity has been called.
                        mainActivity.submitSession( mainActivity.getSessionEditor().getText().toString(), true, null );
                    }
                } catch (Exception e) {
                    LogSender.logMessage("pressing back on softkeyboard/setsessionname failed:" + e.toString());
                }

                return false; // true = don't go to activity
            }

            return super.onKeyPreIme(keyCode, event);
        }

        return  super.onKeyPreIme(keyCode, event);
    }

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

}
