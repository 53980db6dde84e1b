/*
 * Shows an upgrade prompt either as a standard alert or as a full-screen custom layout. Both fill
 * in the stored upgrade message from AppUpgradeManager, or a default string when that message is
 * empty. Each button press is reported to the shared tracker under the caller's source label, and
 * choosing upgrade opens the store listing for this package. Back presses and outside touches
 * never dismiss either form, and a forced upgrade drops the decline option, leaving upgrade as the
 * only action. After each show the time is recorded so AppUpgradeManager can throttle recommended
 * prompts.
 */
package com.alsavex.gallery.upgrade;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.gallery.R;

/**
 * This is utility class which is responsible for showing upgrade dialog.
 *
 */
public class AppUpgradeDialog {

  public interface UpgradeResponse {
    void onUpgradeCancel();
  }

  public static void showUpgradeDialog(final Context context, AppUpgradeManager.UpgradeType upgradeType, final UpgradeResponse response, final String source, int iconId) {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(context.getResources().getString(
          R.string.newUpdateAvailable));
      String message = AppUpgradeManager.getInstance(context).getUpgradeMessage();
      builder.setMessage(message.equalsIgnoreCase("") ? context.getResources()
          .getString(R.string.downloadFor) : message);
      builder.setPositiveButton(context.getString(R.string.dialogPositiveButton),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              trackUpgradeClick(source, "Upgrade_Yes");
              openPlayStore(context);
              // The alert is cancelled after opening the store, unlike the custom dialog below,
              // which stays on screen.
              dialog.cancel();
            }
          });
      // Forced upgrades get no negative button, so this alert offers no way out except upgrading.
      if (!upgradeType.equals(AppUpgradeManager.UpgradeType.FORCED)) {
        builder.setNegativeButton(context.getString(R.string.dialogNegativeButton),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                trackUpgradeClick(source, "Upgrade_NO");
                dialog.cancel();
                if (response != null) {
                  response.onUpgradeCancel();
                }
              }
            });
      }
      // Zero means no icon; any other value is passed on as a drawable resource id.
      if (iconId != 0) {
        builder.setIcon(iconId);
      }
      AlertDialog dialog = builder.create();
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
      AppUpgradeManager.recordPopupShown(context);
    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (WindowManager.BadTokenException e) {
      e.printStackTrace();
    }
  }

  public static void showCustomUpgradeDialog(final Context context, AppUpgradeManager.UpgradeType upgradeType, final UpgradeResponse response, final String source) {
    final Dialog dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setContentView(R.layout.upgrade_dialouge_layout);
    TextView msgTv  = (TextView) dialog.findViewById(R.id.msg);
    String message = AppUpgradeManager.getInstance(context).getUpgradeMessage();
    msgTv.setText(message.equalsIgnoreCase("") ? context.getResources()
        .getString(R.string.downloadFor) : message);
    Button later =(Button) dialog.findViewById(R.id.later);
    // The later button is hidden rather than removed, so its listener below stays attached but
    // cannot be tapped.
    if(upgradeType.equals(AppUpgradeManager.UpgradeType.FORCED)){
      later.setVisibility(View.GONE);
    }
    later.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        trackUpgradeClick(source, "Upgrade_Later");
        dialog.cancel();
        if (response != null) {
          response.onUpgradeCancel();
        }
      }
    });
    Button upgrade = (Button) dialog.findViewById(R.id.upgrade);
    upgrade.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        trackUpgradeClick(source, "Upgrade_Yes");
        // The dialog is not cancelled here, so it is still showing when the user returns from the
        // store.
        openPlayStore(context);
      }
    });
    dialog.show();
    AppUpgradeManager.recordPopupShown(context);
  }

  private static void trackUpgradeClick(String source, String action) {
    CommonApplicationDelegate.getTracker().trackEvent("TopLevel", action, source);
  }

  private static void openPlayStore(Context context) {
    try {
      // A market URI is handled by the Play Store app; when no app handles it, the exception is
      // only printed.
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }
}
