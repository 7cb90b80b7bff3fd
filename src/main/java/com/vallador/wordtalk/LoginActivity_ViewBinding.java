/*
 * Binds LoginActivity's annotated views and click handlers. The constructor looks up the sign-in
 * button and the user image and stores them in the activity's fields. Clicks on the sign-in and
 * sign-out buttons are routed to signIn and signOut through debouncing listeners. unbind undoes
 * this, and only once.
 */
package com.vallador.wordtalk;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * view2131296800 and view2131296802 keep the sign-in and sign-out buttons so unbind can detach
   * their listeners.
   */
  private View view2131296800;

  private View view2131296802;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.sign_in_button, "field 'mSignInButton' and method 'signIn'");
    target.mSignInButton = Utils.castView(view, R.id.sign_in_button, "field 'mSignInButton'", Button.class);
    view2131296800 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signIn();
      }
    });
    target.iv_userImage = Utils.findRequiredViewAsType(source, R.id.iv_user_image, "field 'iv_userImage'", CircleImageView.class);
    view = Utils.findRequiredView(source, R.id.sign_out_button, "method 'signOut'");
    view2131296802 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signOut();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // Nulling target first marks the bindings as released, so a second unbind call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSignInButton = null;
    target.iv_userImage = null;

    view2131296800.setOnClickListener(null);
    view2131296800 = null;
    view2131296802.setOnClickListener(null);
    view2131296802 = null;
  }
}
