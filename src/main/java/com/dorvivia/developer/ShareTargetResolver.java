/*
 * Asks the package manager which activities of one package accept ACTION_SEND for the MIME type,
 * and turns the first match into a ShareTarget.
 */
package com.dorvivia.developer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.List;

public class ShareTargetResolver {

    /**
     * The package's activity that handles ACTION_SEND of the type; null when the package is null
     * or has none.
     */
    public static ShareTarget resolve(Context context, String packageName, String mimeType) {
        if (packageName == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.setPackage(packageName);
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
        if (infos.isEmpty()) {
            return null;
        }
        // When the package has several matching activities, the first one in the query order is
        // used.
        ActivityInfo info = infos.get(0).activityInfo;
        return new ShareTarget(info.packageName, info.name);
    }
}
