/*
 * Full-screen alarm that the user clears by dragging from the top button to the bottom one, by
 * pressing one of several hardware keys, or by the screen turning off; each of these finishes this
 * activity and opens MainActivity. onCreate sets the touch listener and registers a screen-off
 * receiver, which onDestroy unregisters, so those two calls must stay paired. During one gesture
 * the touch handler carries state from event to event through the buttons' visibility and the
 * handled flag.
 */
package com.selvezo.enurse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selvezo.common.util.Logger;

public class AlarmActivity extends Activity implements View.OnClickListener,
        View.OnTouchListener {

    private View alarmBtn;
    private View dismissBtn;
    private Vibrator vibrator;
    /**
     * Set once the pointer first enters the dismiss zone during a move, so the confirming
     * vibration fires only once per drag; ACTION_UP clears it again.
     */
    private boolean handled;
    private View contentView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alarm);
        contentView = findViewById(R.id.v_content);
        alarmBtn = findViewById(R.id.btn_alarm);
        dismissBtn = findViewById(R.id.btn_dismiss);
        contentView.setOnTouchListener(this);
        // An optional "alarm" extra replaces the title text; without it the layout's own title
        // stays.
        String alarm = getIntent().getStringExtra("alarm");
        if (alarm != null) {
            TextView titleView = (TextView) findViewById(R.id.t_title);
            titleView.setText(alarm);
        }
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // This local flag is separate from the handled field; the listed keys return true on both
        // down and up, so they are not passed on to super.
        boolean handled = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                // Only the release acts, so holding a key, which sends repeated down events, still
                // leaves just once.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // stop current alarm and start MainActivity.
                    Logger.i("Stopping alarm by power key.");
                    finish();
                    startActivity(new Intent(this, MainActivity.class));
                }
                break;
            default:
                handled = super.dispatchKeyEvent(event);
                break;
        }
        return handled;
    }

    /**
     * Left empty, so the back key does not close the alarm.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Same result as dismiss(): finish, then open MainActivity.
     */
    @Override
    public void onClick(View view) {
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int width = contentView.getWidth();
        switch (event.getActionMasked()) {
            // A press at or above the alarm button's bottom edge, while that button shows, swaps
            // it for the dismiss button with a 20 ms buzz; a press lower down starts nothing.
            case MotionEvent.ACTION_DOWN: {
                int top = alarmBtn.getBottom();
                if (y <= top && alarmBtn.getVisibility() == View.VISIBLE) {
                    alarmBtn.setVisibility(View.INVISIBLE);
                    dismissBtn.setVisibility(View.VISIBLE);
                    vibrator.vibrate(20);
                }
                break;
            }
            // Release dismisses only if the dismiss button shows and the point is at or below its
            // top edge and strictly inside the content width; with width 480, x = 0 or x = 480
            // fails, so the buttons reset and the flag clears.
            case MotionEvent.ACTION_UP: {
                int top = dismissBtn.getTop();
                if (y >= top && x > 0 && x < width && dismissBtn.getVisibility() == View.VISIBLE) {
                    dismiss();
                } else {
                    alarmBtn.setVisibility(View.VISIBLE);
                    dismissBtn.setVisibility(View.INVISIBLE);
                    handled = false;
                }
                break;
            }
            // Moves and other actions buzz once when the pointer first crosses into the dismiss
            // zone; unlike ACTION_UP this does not check that the dismiss button is visible.
            default: {
                if (!handled) {
                    int top = dismissBtn.getTop();
                    if (y >= top && x > 0 && x < width) {
                        handled = true;
                        vibrator.vibrate(20);
                    }
                }
                break;
            }
        }
        // Always true, so the view keeps getting the rest of the gesture after ACTION_DOWN.
        return true;
    }

    private void dismiss() {
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Closes the alarm when the screen turns off; the action check repeats the filter used at
     * registration.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Logger.d("Stop alarm when screen off.");
                dismiss();
            }
        }

    }

    private BroadcastReceiver mReceiver = new ScreenOffReceiver();
}
