/*
 * Wires PuzzleActivity's view fields. The one-argument constructor searches the window's decor
 * view, and the two-argument one searches a given view. Each of the five fields is looked up by id
 * as a required view of its declared type. unbind sets all five fields and the stored target to
 * null.
 */
package com.dalrelio.puzzlekids;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PuzzleActivity_ViewBinding implements Unbinder {
  private PuzzleActivity target;

  public PuzzleActivity_ViewBinding(PuzzleActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PuzzleActivity_ViewBinding(PuzzleActivity target, View source) {
    this.target = target;

    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", RelativeLayout.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    target.buttonSoundOff = Utils.findRequiredViewAsType(source, R.id.buttonSoundOff, "field 'buttonSoundOff'", ImageView.class);
    target.buttonSoundOn = Utils.findRequiredViewAsType(source, R.id.buttonSoundOn, "field 'buttonSoundOn'", ImageView.class);
    target.buttonShare = Utils.findRequiredViewAsType(source, R.id.buttonShare, "field 'buttonShare'", ImageView.class);
  }

  @Override
  public void unbind() {
    PuzzleActivity target = this.target;
    // A second unbind finds the target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout = null;
    target.imageView = null;
    target.buttonSoundOff = null;
    target.buttonSoundOn = null;
    target.buttonShare = null;
  }
}
