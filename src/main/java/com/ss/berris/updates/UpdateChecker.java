/*
 * Shows, at most once per version code, a dialog with the release notes stored in assets for the
 * current channel and version. Only when no such note is shown does it ask UpdateImpl for a newer
 * version, at most once every four hours. If UpdateImpl reports one, it offers a dialog whose OK
 * button opens the download URL. onDestroy sets a flag that stops a late callback from showing
 * that dialog.
 */
package com.ss.berris.updates;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ss.berries.R;
import com.ss.berris.impl.Methods;
import com.ss.berris.utils.FileUtil;

import indi.shinado.piping.config.InternalConfigs;

public class UpdateChecker {

    private boolean hasDestroyed = false;

    public void check(Context context) {

        InternalConfigs internalConfigs = new InternalConfigs(context);

        boolean updatesMsgShown = checkUpdateMsgDisplay(context, internalConfigs);

        //no update message shown, check whether a newer version is available
        if(!updatesMsgShown) {
            checkUpdateAvailable(context, internalConfigs);
        }
    }

    /**
     * Returns true only when this is the first use for this version and a notes asset was found
     * and shown; a missing asset returns false.
     */
    private boolean checkUpdateMsgDisplay(Context context, InternalConfigs internalConfigs) {
        int version = Methods.getVersionNameCode();

        // The key includes the version code, so each new version gets its own first-time check.
        boolean firstTime = internalConfigs.isFirstTimeUsing("update.check.msg" + version);

        if (firstTime) {
            // For version 12 this reads "update/<channel>/12.txt"; a null result means that
            // version has no notes.
            String msg = FileUtil.getStringFromAssets(context, "update/" + Methods.getChannel() + "/" + version + ".txt");

            if (msg != null) {
                String title = context.getString(R.string.app_updated);

                AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, androidx.appcompat.R.style.Theme_AppCompat_Dialog)).setView(R.layout.layout_dialog_with_logo)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                ((TextView) dialog.findViewById(R.id.general_dialog_title)).setText(title);
                ((TextView) dialog.findViewById(R.id.general_dialog_msg)).setText(msg);

                return true;
            }
        }

        return false;
    }

    //returns if will check
    private boolean checkUpdateAvailable(Context context, InternalConfigs internalConfigs) {

        long lastUpdateCheckTime = internalConfigs.getLastUpdateCheckTime();

        // 4*60*60*1000 is 14,400,000 ms, which is four hours; zero means no check has been
        // recorded. A check made three hours ago is skipped.
        if(lastUpdateCheckTime == 0 || System.currentTimeMillis() - lastUpdateCheckTime > 4 * 60 * 60 * 1000) {
            // The time is stored before the request, so a request that fails or never answers
            // still blocks retries for four hours.
            internalConfigs.setLastUpdateCheckTime(System.currentTimeMillis());
            new UpdateImpl().checkUpdate(context, new UpdateImpl.OnUpdateRequiredListener() {
                @Override
                public void onUpdateRequired(String versionName, final int version, String msg, final String url) {

                    // The callback can arrive after the owner is torn down, and showing a dialog
                    // on that context must be avoided.
                    if(hasDestroyed) {
                        return;
                    }

                    String title = context.getString(R.string.update_available_title);

                    String updateMsg = context.getString(R.string.update_available_msg, versionName, msg);

                    UpdateDialogHelper.Companion.getDialogBuilder(context, title, updateMsg)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));

                                    context.startActivity(intent);
                                }
                            })
                            .show();

                }

            });
            // check() ignores this result.
            return true;
        }

        return false;
    }

    /**
     * Call from the owner's teardown so that pending update callbacks do nothing.
     */
    public void onDestroy() {
        hasDestroyed = true;
    }
}
