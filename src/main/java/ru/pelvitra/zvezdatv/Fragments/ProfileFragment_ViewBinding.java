/*
 * Connects 18 view fields of ProfileFragment to views of the same ids in an inflated layout and
 * clears them again on unbind. The constructor resolves each id under the given root view and
 * casts it to the declared widget type: RelativeLayout, TextView, LinearLayout or SwitchCompat.
 * unbind nulls exactly the fields the constructor set and rejects a second call. The layout passed
 * in must contain all 18 ids.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.pelvitra.zvezdatv.R;

public class ProfileFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind; setting it to null is what marks this binding as used up.
   */
  private ProfileFragment target;

  @UiThread
  public ProfileFragment_ViewBinding(ProfileFragment target, View source) {
    this.target = target;

    // Every id here matches its field name, and a missing id or a view of another type fails with
    // an exception naming the quoted field.
    target.layoutLoggedIn = Utils.findRequiredViewAsType(source, R.id.layoutLoggedIn, "field 'layoutLoggedIn'", RelativeLayout.class);
    target.layoutLoggedOut = Utils.findRequiredViewAsType(source, R.id.layoutLoggedOut, "field 'layoutLoggedOut'", RelativeLayout.class);
    target.register = Utils.findRequiredViewAsType(source, R.id.register, "field 'register'", TextView.class);
    target.log_in = Utils.findRequiredViewAsType(source, R.id.log_in, "field 'log_in'", TextView.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.email, "field 'email'", TextView.class);
    target.subscriptionHint = Utils.findRequiredViewAsType(source, R.id.subscriptionHint, "field 'subscriptionHint'", TextView.class);
    target.logout = Utils.findRequiredViewAsType(source, R.id.logout, "field 'logout'", TextView.class);
    target.notificationSwitchLayout = Utils.findRequiredViewAsType(source, R.id.notificationSwitchLayout, "field 'notificationSwitchLayout'", RelativeLayout.class);
    // notificationSwitch and subscriptionSwitch (below) must be SwitchCompat instances; a plain
    // Switch at these ids would fail the type check.
    target.notificationSwitch = Utils.findRequiredViewAsType(source, R.id.notificationSwitch, "field 'notificationSwitch'", SwitchCompat.class);
    target.subscriptionManagement = Utils.findRequiredViewAsType(source, R.id.subscriptionManagement, "field 'subscriptionManagement'", TextView.class);
    target.subscriptionButtonHint = Utils.findRequiredViewAsType(source, R.id.subscriptionButtonHint, "field 'subscriptionButtonHint'", TextView.class);
    // rightSide and rightSideUnsubscribed are both bound as LinearLayout, so the layout must
    // contain both at once.
    target.rightSide = Utils.findRequiredViewAsType(source, R.id.rightSide, "field 'rightSide'", LinearLayout.class);
    target.subscriptionSwitchLayout = Utils.findRequiredViewAsType(source, R.id.subscriptionSwitchLayout, "field 'subscriptionSwitchLayout'", RelativeLayout.class);
    target.subscriptionSwitch = Utils.findRequiredViewAsType(source, R.id.subscriptionSwitch, "field 'subscriptionSwitch'", SwitchCompat.class);
    target.cardManagement = Utils.findRequiredViewAsType(source, R.id.cardManagement, "field 'cardManagement'", TextView.class);
    target.version = Utils.findRequiredViewAsType(source, R.id.version, "field 'version'", TextView.class);
    target.rightSideUnsubscribed = Utils.findRequiredViewAsType(source, R.id.rightSideUnsubscribed, "field 'rightSideUnsubscribed'", LinearLayout.class);
    target.promocodeManagement = Utils.findRequiredViewAsType(source, R.id.promocodeManagement, "field 'promocodeManagement'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileFragment target = this.target;
    // Throws on any call after the first, since target was nulled by that first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the field resets, so a repeat call is detected even though the fields below
    // are also nulled.
    this.target = null;

    // Releases all 18 references in the same order they were bound; any later use of these fields
    // in ProfileFragment finds null.
    target.layoutLoggedIn = null;
    target.layoutLoggedOut = null;
    target.register = null;
    target.log_in = null;
    target.email = null;
    target.subscriptionHint = null;
    target.logout = null;
    target.notificationSwitchLayout = null;
    target.notificationSwitch = null;
    target.subscriptionManagement = null;
    target.subscriptionButtonHint = null;
    target.rightSide = null;
    target.subscriptionSwitchLayout = null;
    target.subscriptionSwitch = null;
    target.cardManagement = null;
    target.version = null;
    target.rightSideUnsubscribed = null;
    target.promocodeManagement = null;
  }
}
