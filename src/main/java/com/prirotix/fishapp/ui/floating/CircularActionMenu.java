/*
 * A vertical list of three menu entries, each inflated from circular_action_view and wired to a
 * FloatyWindowManger action. A tap hides the whole menu first and then runs the action, so the
 * menu ends up closed whatever the action does.
 */
package com.prirotix.fishapp.ui.floating;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirotix.fishapp.R;

/**
 * The menu's items: the script control panel, the screen capture window, and closing the menu.
 */
public class CircularActionMenu extends LinearLayout {

    public CircularActionMenu(Context context) {
        super(context);
        setOrientation(VERTICAL);
        addItem(R.string.text_script_control, FloatyWindowManger::showScriptControl);
        addItem(R.string.text_capture, FloatyWindowManger::showScreenCapture);
        addItem(R.string.text_close, FloatyWindowManger::hideCircularMenu);
    }

    private void addItem(int textRes, Runnable action) {
        // Inflated with no parent, so the item gets its layout params from addView.
        TextView item = (TextView) View.inflate(getContext(), R.layout.circular_action_view, null);
        item.setText(textRes);
        item.setOnClickListener(v -> {
            setVisibility(GONE);
            action.run();
        });
        addView(item);
    }
}
