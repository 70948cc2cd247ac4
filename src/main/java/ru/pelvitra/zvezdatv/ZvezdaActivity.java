/*
 * Base activity that handles fragment callbacks and can show a broadcast prompt overlay. The two
 * auth callbacks do nothing here. showBroadcastDialog saves the current focus and reveals the
 * overlay. It then fills the message with the broadcast title and wires both buttons. D-pad focus
 * stays between them, Back closes the prompt, and focus changes swap button backgrounds.
 * onCloseBroadcastDialog gives focus back to the saved view and hides the overlay.
 */
package ru.pelvitra.zvezdatv;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.pelvitra.zvezdatv.Data.Broadcast;
import ru.pelvitra.zvezdatv.Fragments.OnFragmentInteractionListener;

public class ZvezdaActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    Button closeBCButton;
    Button watchBCButton;
    TextView broadcastText;

    /**
     * Set by showBroadcastDialog and read by onCloseBroadcastDialog. It stays null if nothing had
     * focus when the prompt opened.
     */
    View last_focus = null;

    /**
     * Empty here, so these listener callbacks have no effect unless a subclass overrides them.
     */
    public void onUserAuthorized()
    {

    }

    public void onUserLogout()
    {

    }

    public void showBroadcastDialog(Broadcast broadcast)
    {
        // Captured before any dialog button is focused, otherwise this would return a dialog
        // button instead of the view to restore.
        last_focus = getCurrentFocus();
        findViewById(R.id.broadcast_message).setVisibility(View.VISIBLE);
        // Looked up again on each call. Setting listeners again replaces the earlier ones, so
        // showing the prompt twice does not stack handlers.
        closeBCButton = findViewById(R.id.closeBCButton);
        watchBCButton = findViewById(R.id.watchBCButton);
        broadcastText = findViewById(R.id.broadcastMessage);

        closeBCButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Both branches require ACTION_DOWN, so the key-up of the same press is not
                // handled a second time.
                if( keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_BACK)
                {
                    onCloseBroadcastDialog();
                    return true;
                }
                else if( keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DPAD_RIGHT)
                {
                    // Focus is moved by hand and the key is consumed, so the framework's own focus
                    // search never runs from this button.
                    watchBCButton.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // Plain string concatenation, so a null title appears as "null" in the message.
        broadcastText.setText("Трансляция «" + broadcast.title + "» начинается. Хотите перейти к просмотру?");

        watchBCButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if( keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_BACK)
                {
                    onCloseBroadcastDialog();
                    return true;
                }
                else if( keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DPAD_LEFT)
                {
                    closeBCButton.requestFocus();
                    return true;
                }
                return false;
            }
        });

        closeBCButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseBroadcastDialog();
            }
        });

        closeBCButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The focused button gets button_drawable and the other gets
                // button_drawable_unfocus.
                if (b) closeBCButton.setBackground(getResources().getDrawable(R.drawable.button_drawable));
                else closeBCButton.setBackground(getResources().getDrawable(R.drawable.button_drawable_unfocus));
            }
        });

        watchBCButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) watchBCButton.setBackground(getResources().getDrawable(R.drawable.button_drawable));
                else watchBCButton.setBackground(getResources().getDrawable(R.drawable.button_drawable_unfocus));
            }
        });
        // Each direction points either at the button itself or at its sibling. From close, only
        // Right leads to watch. From watch, only Left leads to close. D-pad focus therefore cannot
        // leave the prompt.
        closeBCButton.setNextFocusDownId(closeBCButton.getId());
        closeBCButton.setNextFocusRightId(watchBCButton.getId());
        closeBCButton.setNextFocusUpId(closeBCButton.getId());
        closeBCButton.setNextFocusLeftId(closeBCButton.getId());

        watchBCButton.setNextFocusDownId(watchBCButton.getId());
        watchBCButton.setNextFocusRightId(watchBCButton.getId());
        watchBCButton.setNextFocusUpId(watchBCButton.getId());
        watchBCButton.setNextFocusLeftId(closeBCButton.getId());

        // Watch is the default choice, and focusing it triggers its listener to set the focused
        // background.
        watchBCButton.requestFocus();
    }

    public void onCloseBroadcastDialog()
    {
        // Focus goes back before the overlay is hidden, so the dialog button is no longer focused
        // when it disappears. With no saved view, only the hide happens.
        if( last_focus != null) last_focus.requestFocus();
        findViewById(R.id.broadcast_message).setVisibility(View.GONE);


    }

}
