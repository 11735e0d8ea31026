/*
 * On dismiss, opens the external video media collection with ACTION_VIEW. The intent goes to a
 * package whose name contains "gallery" when one resolves. Otherwise the package is null and
 * normal resolution picks the handler.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;

import java.util.List;

public class GalleryCommand extends BaseCommand implements Dismissable {

    public GalleryCommand(MainActivity activity) {
        super(activity);
    }

    /**
     * Returns the first resolving package whose name contains "gallery", or null. From M onward
     * all matching activities are queried; below M only default-category ones are.
     */
    private String findGalleryPackage(PackageManager packageManager, Intent intent) {
        int flags = PackageManager.MATCH_DEFAULT_ONLY;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PackageManager.MATCH_ALL;
        }

        List<ResolveInfo> info = packageManager.queryIntentActivities(intent, flags);

        for (ResolveInfo resolveInfo : info) {

            if (resolveInfo.activityInfo.packageName.contains("gallery") ||
                    resolveInfo.activityInfo.packageName.contains("gallery3d")) {
                return resolveInfo.activityInfo.packageName;
            }

        }

        return null;
    }

    private void openGallery() {
        Uri mediaFolderUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Intent openMediaFolder = new Intent(Intent.ACTION_VIEW, mediaFolderUri);

        openMediaFolder.setPackage(findGalleryPackage(activity.getPackageManager(), openMediaFolder));
        // If no activity at all handles the intent, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(openMediaFolder);
    }

    @Override
    public void dismiss() {
        openGallery();
    }

}
