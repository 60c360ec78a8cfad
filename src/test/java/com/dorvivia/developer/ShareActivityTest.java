/*
 * Covers ShareActivity, opened with a saved picture's path in EXTRA_BPE_PIC_PATH. The tests check
 * the result text and banner ad, the home, make-new and back buttons, sharing to a named app or
 * through the system chooser, the storage-permission flow and the rate prompt. A fresh 60 by 40
 * JPEG is written before each test. Robolectric's package manager is given fake activities so that
 * apps and a store appear installed. Permissions are granted on the shadow application, and system
 * permission results are fed back with receiveResult, so each test chooses the branch the activity
 * takes.
 */
package com.dorvivia.developer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvivia.beard.man.R;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {

    /**
     * The storage group the activity requests; its first entry also serves below as a
     * SharedPreferences key and a rationale flag.
     */
    private static final String[] PERMS = PermissionGroups.StoragePermissions.STORAGE_PERMISSIONS;

    /**
     * Rewritten by writePicture before every test, so each test starts from an existing file.
     */
    private File picture;

    @Before
    public void writePicture() throws Exception {
        picture = TestPictures.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.jpg"), 60, 40);
    }

    private static ShareActivity open(String path) {
        return Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("EXTRA_BPE_PIC_PATH", path)).setup().get();
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
    }

    /** Registers an activity of the package for the action, type or scheme, as an installed app. */
    private static ComponentName install(String packageName, String action, String type, String scheme) throws Exception {
        // The class name is made up; only the package and the filter decide which intents resolve
        // to it.
        ComponentName component = new ComponentName(packageName, packageName + ".Target");
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity resolve only to activities whose filter
        // includes CATEGORY_DEFAULT, so without it the app would look uninstalled.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addDataType(type);
        } else {
            filter.addDataScheme(scheme);
        }
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // The activity must be known to the package manager before a filter can be attached to it.
        shadowOf(packageManager).addActivityIfNotPresent(component);
        shadowOf(packageManager).addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Clicks the button that shows the text, as a user would. */
    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitively on contained text, so "Other" clicks the
        // first view whose text contains it, and get(0) throws, failing the test, if no view shows
        // the text.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private void assertChooserShares(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.share_to_friend), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void showsSavedOrFailedTextAndTheAd() {
        ShareActivity saved = open(picture.getAbsolutePath());
        assertEquals(saved.getString(R.string.save_success), ((TextView) saved.findViewById(R.id.tvResult)).getText().toString());
        // An AdView must be added as the first child of layoutAd.
        assertTrue(((ViewGroup) saved.findViewById(R.id.layoutAd)).getChildAt(0) instanceof AdView);

        // A path to a file that was never written must give the failure text, so the text depends
        // on whether the file exists and is not fixed.
        ShareActivity failed = open(new File(picture.getParent(), "missing.jpg").getAbsolutePath());
        assertEquals(failed.getString(R.string.save_fail), ((TextView) failed.findViewById(R.id.tvResult)).getText().toString());
    }

    @Test
    public void homeAndMakeNewFinishWith886AndBackWithNoResult() {
        // A fresh activity is built for each button, since each click finishes the activity it is
        // made on.
        for (int id : new int[]{R.id.btnHome, R.id.layoutMakeNew}) {
            ShareActivity activity = open(picture.getAbsolutePath());
            activity.findViewById(id).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(886, shadowOf(activity).getResultCode());
        }
        ShareActivity activity = open(picture.getAbsolutePath());
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
        // RESULT_CANCELED is also what an activity reports when no result was set, so this passes
        // as long as back sets no other code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void sharesToAnInstalledAppAndToastsAMissingOne() throws Exception {
        grantStorage();
        ComponentName instagram = install("com.instagram.android", Intent.ACTION_SEND, "image/*", null);
        ShareActivity activity = open(picture.getAbsolutePath());

        click(activity, activity.getString(R.string.instagram));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(instagram, send.getComponent());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));

        click(activity, activity.getString(R.string.whatsapp));
        // The toast joins have_not_install and the app name with no separator added between them.
        assertEquals(activity.getString(R.string.have_not_install) + activity.getString(R.string.whatsapp), ShadowToast.getTextOfLatestToast());
        // A missing app must start nothing, so no chooser opens as a fallback.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherSharesThroughTheChooser() {
        grantStorage();
        ShareActivity activity = open(picture.getAbsolutePath());
        // Storage is already granted, so the click goes straight to the chooser.
        click(activity, "Other");
        assertChooserShares(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void firstShareAsksTheSystemAndSharesOnceGranted() {
        ShareActivity activity = open(picture.getAbsolutePath());
        // Nothing is granted yet, so the first started activity is the system permission request,
        // whose names extra must list exactly PERMS.
        click(activity, "Other");
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(PERMS, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        // Granted on the shadow as well as in the reply below, so both the grant state and the
        // results array say granted.
        grantStorage();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
        // The share then proceeds without another click, and the chooser is the next started
        // activity.
        assertChooserShares(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterRequestAsksTheSystemAgainUntilDeniedForGoodThenLeadsToTheSettings() {
        // Sets up a request that is not the first, with false stored under the first permission's
        // name.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(PERMS[0], false).apply();
        // While the system would still show a rationale, the activity must ask the system again
        // and show no dialog of its own.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], true);
        ShareActivity activity = open(picture.getAbsolutePath());
        click(activity, "Other");
        assertArrayEquals(PERMS, shadowOf(activity).getNextStartedActivity().getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the rationale flag off, the next click must show the activity's own dialog instead
        // of a system request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], false);
        click(activity, "Other");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.share_ask_perm), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the button click before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opened is this app's own, addressed by a package: Uri.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
    }

    @Test
    public void ratePromptShowsOnceWhenAStoreCanOpenIt() throws Exception {
        grantStorage();
        ShareActivity withoutStore = open(picture.getAbsolutePath());
        click(withoutStore, "Other");
        // With no store installed, nothing resolves a market Uri and no prompt appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A VIEW filter on the market scheme makes a store appear installed for every activity
        // opened after this line.
        install("com.android.vending", Intent.ACTION_VIEW, null, "market");
        ShareActivity activity = open(picture.getAbsolutePath());
        click(activity, "Other");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rate_title), shadowOf(prompt).getTitle().toString());
        // The prompt does not hold up the share, because the chooser has already been started
        // behind it.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the market details Uri for this package.
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), shadowOf(activity).getNextStartedActivity().getData());

        click(activity, "Other");
        // A second share from the same activity shows no new dialog; the latest dialog is still
        // the first prompt.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
