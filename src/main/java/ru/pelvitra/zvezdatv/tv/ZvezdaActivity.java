/*
 * Adds TV remote handling to the shared activity's broadcast dialog. showBroadcastDialog remembers
 * the focused view, shows the broadcast_message panel, wires the Close and Watch buttons and
 * focuses Watch. Left and right move between the two buttons, Back on either closes the dialog,
 * and next-focus ids keep the D-pad inside the pair. onCloseBroadcastDialog gives focus back to
 * the remembered view and hides the panel.
 */
package ru.pelvitra.zvezdatv.tv;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.Broadcast;
import ru.pelvitra.zvezdatv.common.Fragments.OnFragmentInteractionListener;

public class ZvezdaActivity extends ru.pelvitra.zvezdatv.common.ZvezdaActivity implements OnFragmentInteractionListener {
    TextView broadcastText;
    Button watchBCButton;
    Button closeBCButton;
    /**
     * The view focused before the dialog opened. If nothing had focus it is null, and closing
     * restores nothing.
     */
    View last_focus = null;
    @Override
    public void showBroadcastDialog(Broadcast broadcast) {
        // Calling this while the dialog is already showing would record one of the dialog's own
        // buttons here.
        last_focus = getCurrentFocus();
        findViewById(R.id.broadcast_message).setVisibility(View.VISIBLE);

        closeBCButton = findViewById(R.id.closeBCButton);
        watchBCButton = findViewById(R.id.watchBCButton);
        broadcastText = findViewById(R.id.broadcastMessage);

        // Listeners are set again on every call, replacing the ones from a previous call.
        closeBCButton.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                onCloseBroadcastDialog();
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                watchBCButton.requestFocus();
                return true;
            }
            return false;
        });

        // The message is broadcast_text1, then the broadcast title, then broadcast_text2.
        broadcastText.setText(getResources().getString(R.string.broadcast_text1) + broadcast.title + getResources().getString(R.string.broadcast_text2));

        watchBCButton.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                onCloseBroadcastDialog();
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                closeBCButton.requestFocus();
                return true;
            }
            return false;
        });
        closeBCButton.setOnClickListener((view) -> {
            onCloseBroadcastDialog();
        });
        // Opens the broadcast in the player as the broadcast cards do; it is on air by now.
        watchBCButton.setOnClickListener((view) -> {
            onCloseBroadcastDialog();
            Intent intent = new Intent(this, ArchivePlayerActivity.class);
            intent.putExtra("request_url", "news/live-stream/actual/");
            intent.putExtra("array_position", -1);
            intent.putExtra("item_title", broadcast.title);
            intent.putExtra("item_video", broadcast.broadcast_url);
            intent.putExtra("item_url", broadcast.url);
            intent.putExtra("item_preroll", broadcast.broadcast_preroll);
            intent.putExtra("item_icon", broadcast.image_16x9);
            intent.putExtra("item_uid", broadcast.uid);
            intent.putExtra("item_status", broadcast.broadcast_status);
            startActivity(intent);
        });

        // Focused buttons use button_drawable and unfocused ones button_drawable_unfocus.
        closeBCButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus){
                closeBCButton.setBackground(getResources().getDrawable(R.drawable.button_drawable));
            }else{
                closeBCButton.setBackground(getResources().getDrawable(R.drawable.button_drawable_unfocus));
            }
        });

        watchBCButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus){
                watchBCButton.setBackground(getResources().getDrawable(R.drawable.button_drawable));
            }else{
                watchBCButton.setBackground(getResources().getDrawable(R.drawable.button_drawable_unfocus));
            }
        });

        // Close points to itself for down, up and left and to Watch for right. Watch points to
        // itself except left, which goes to Close, so the D-pad cannot leave the dialog.
        closeBCButton.setNextFocusDownId(closeBCButton.getId());
        closeBCButton.setNextFocusRightId(watchBCButton.getId());
        closeBCButton.setNextFocusUpId(closeBCButton.getId());
        closeBCButton.setNextFocusLeftId(closeBCButton.getId());

        watchBCButton.setNextFocusDownId(watchBCButton.getId());
        watchBCButton.setNextFocusRightId(watchBCButton.getId());
        watchBCButton.setNextFocusUpId(watchBCButton.getId());
        watchBCButton.setNextFocusLeftId(closeBCButton.getId());

        watchBCButton.requestFocus();
    }

    @Override
    public void onCloseBroadcastDialog() {
        // Focus goes back to the earlier view before the panel is hidden.
        if (last_focus != null){
            last_focus.requestFocus();
        }
        findViewById(R.id.broadcast_message).setVisibility(View.GONE);
    }

    /**
     * Empty: this activity does nothing when the user logs in or out.
     */
    @Override
    public void onUserAuthorized() {

    }

    @Override
    public void onUserLogout() {

    }
}
