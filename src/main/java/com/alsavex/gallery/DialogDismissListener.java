/*
 * Forwards a dialog's dismiss callback to VideoListActivity.onDialogDismissed, passing along the
 * dismissed dialog; instances come only from create, since the constructor is private.
 */
package com.alsavex.gallery;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnDismissListener {
  private final VideoListActivity activity;

  private DialogDismissListener(VideoListActivity activity) {
    this.activity = activity;
  }

  public static DialogInterface.OnDismissListener create(VideoListActivity activity) {
    return new DialogDismissListener(activity);
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    activity.onDialogDismissed(dialogInterface);
  }
}
