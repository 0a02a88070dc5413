/*
 * Builds the floating menu window and registers it with FloatyService as soon as it is
 * constructed. The window asks the anonymous CircularMenuFloaty for its button and its menu. Both
 * are inflated with a context themed to AppTheme, so theme attributes resolve even when the caller
 * passes a service or application context. Tapping the button toggles the menu, and close closes
 * the window, which also saves its position.
 */
package com.prirotix.fishapp.ui.floating;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.prirotix.fishapp.R;
import com.pridavo.enhancedfloaty.FloatyService;

/**
 * A floating menu button. A tap opens its CircularActionMenu.
 */
public class CircularMenu {

    /**
     * An immutable pair of current and previous state values.
     */
    public static class StateChangeEvent {
        private final int currentState;
        private final int previousState;

        public StateChangeEvent(int currentState, int previousState) {
            this.currentState = currentState;
            this.previousState = previousState;
        }

        public int getCurrentState() {
            return currentState;
        }

        public int getPreviousState() {
            return previousState;
        }
    }

    private final CircularMenuWindow mWindow;

    public CircularMenu(Context context) {
        Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
        mWindow = new CircularMenuWindow(themed, new CircularMenuFloaty() {
            @Override
            public CircularActionMenu inflateMenuItems(FloatyService service, CircularMenuWindow window) {
                return new CircularActionMenu(themed);
            }

            @Override
            public View inflateActionView(FloatyService service, CircularMenuWindow window) {
                TextView button = (TextView) View.inflate(themed, R.layout.circular_action_view, null);
                button.setOnClickListener(v -> window.toggleMenu());
                return button;
            }
        });
        FloatyService.addWindow(mWindow);
    }

    public void close() {
        mWindow.close();
    }
}
