/*
 * Binds SelectImageActivity's web view, crop pane, crop image view, progress bar and save button
 * into its fields, and sends clicks on the save button to its saveImage method. Binding must
 * happen after the activity's layout is set. unbind undoes every field assignment and removes the
 * click listener.
 */
package com.vallador.wordtalk;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.theartofdev.edmodo.cropper.CropImageView;

public class SelectImageActivity_ViewBinding implements Unbinder {
  private SelectImageActivity target;

  private View view2131296598;

  @UiThread
  public SelectImageActivity_ViewBinding(SelectImageActivity target) {
    // Uses the window's decor view as the root, so any view in the activity's layout can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SelectImageActivity_ViewBinding(final SelectImageActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing from the layout or the view has a different
    // type, so a mismatched layout fails here at bind time.
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
    target.mCropPane = Utils.findRequiredViewAsType(source, R.id.cropPane, "field 'mCropPane'", RelativeLayout.class);
    target.mCropImageView = Utils.findRequiredViewAsType(source, R.id.cropImageView, "field 'mCropImageView'", CropImageView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.fab_save, "field 'mSave' and method 'saveImage'");
    target.mSave = Utils.castView(view, R.id.fab_save, "field 'mSave'", FloatingActionButton.class);
    // Kept so unbind can remove the listener set below.
    view2131296598 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveImage();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectImageActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.mCropPane = null;
    target.mCropImageView = null;
    target.mProgressBar = null;
    target.mSave = null;

    view2131296598.setOnClickListener(null);
    view2131296598 = null;
  }
}
