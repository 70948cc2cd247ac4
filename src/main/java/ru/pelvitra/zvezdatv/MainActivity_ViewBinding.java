/*
 * Fills MainActivity's view fields with views looked up by id under a root view, and connects the
 * close button's clicks to hideErrorMessage. The constructor does all the binding. unbind nulls
 * every bound field and detaches the click listener. unbind may run only once per binding, and a
 * second call throws. A required view that is missing or of the wrong type makes the ButterKnife
 * Utils lookup throw during construction.
 */
package ru.pelvitra.zvezdatv;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Kept apart from the target's closeButton field, so unbind can still detach the listener after
   * it nulls the target's fields.
   */
  private View closeButtonView;

  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the root, so the activity's content must already be set when
    // this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.profileLayout = Utils.findRequiredViewAsType(source, R.id.profileLayout, "field 'profileLayout'", RelativeLayout.class);
    target.profileName = Utils.findRequiredViewAsType(source, R.id.profileName, "field 'profileName'", TextView.class);
    target.errorMessage = Utils.findRequiredViewAsType(source, R.id.video_error_message, "field 'errorMessage'", RelativeLayout.class);
    target.errorLink = Utils.findRequiredViewAsType(source, R.id.errorLink, "field 'errorLink'", TextView.class);
    // Looked up as a plain View first, because the same view serves as the field and as the click
    // source. The description names both for lookup error messages.
    view = Utils.findRequiredView(source, R.id.closeButton, "field 'closeButton' and method 'hideErrorMessage'");
    target.closeButton = Utils.castView(view, R.id.closeButton, "field 'closeButton'", Button.class);
    closeButtonView = view;
    // ButterKnife's debouncing listener drops further clicks until the main thread re-enables
    // clicks, so a fast double press calls hideErrorMessage once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hideErrorMessage();
      }
    });
    target.navBar = Utils.findRequiredViewAsType(source, R.id.navBar, "field 'navBar'", RelativeLayout.class);
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.profileImage, "field 'profileImage'", ImageView.class);
    target.menuArray = Utils.findRequiredViewAsType(source, R.id.menuArray, "field 'menuArray'", LinearLayout.class);
    target.logoutContainer = Utils.findRequiredViewAsType(source, R.id.logout_container, "field 'logoutContainer'", RelativeLayout.class);
    target.logoutButton = Utils.findRequiredViewAsType(source, R.id.logout_button, "field 'logoutButton'", TextView.class);
    target.cancelLogoutButton = Utils.findRequiredViewAsType(source, R.id.cancel_logout_button, "field 'cancelLogoutButton'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    // Bound as a plain View with no cast, so any view type with this id is accepted.
    target.dummyMainFocusAnchor = Utils.findRequiredView(source, R.id.dummyMainFocusAnchor, "field 'dummyMainFocusAnchor'");
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // Guards against a second unbind, since target has already been set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so any later call hits the guard above.
    this.target = null;

    target.profileLayout = null;
    target.profileName = null;
    target.errorMessage = null;
    target.errorLink = null;
    target.closeButton = null;
    target.navBar = null;
    target.profileImage = null;
    target.menuArray = null;
    target.logoutContainer = null;
    target.logoutButton = null;
    target.cancelLogoutButton = null;
    target.progressBar = null;
    target.dummyMainFocusAnchor = null;

    // Removing the listener drops the anonymous listener's reference to the old target.
    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
  }
}
