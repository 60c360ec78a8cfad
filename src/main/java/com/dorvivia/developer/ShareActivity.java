package com.dorvivia.developer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.beard.man.R;
import com.google.android.gms.ads.AdSize;

import java.io.File;

public class ShareActivity extends AppCompatActivity {

  /**
   * Type codes pass from the click handlers through shareWithApp and requestPermissionsThenShare
   * to shareImageToApp; codes 1 to 5 each map to one package below, and 6 means any app through
   * the chooser.
   */
  private static final int TYPE_INSTAGRAM = 1;

  private static final int TYPE_FACEBOOK = 2;

  private static final int TYPE_TWITTER = 3;

  private static final int TYPE_LINE = 4;

  private static final int TYPE_WHATSAPP = 5;

  private static final int TYPE_OTHER = 6;

  /**
   * These are the only packages ever resolved, one per app-specific type.
   */
  private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

  private static final String TWITTER_PACKAGE = "com.twitter.android";

  private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

  private static final String LINE_PACKAGE = "jp.naver.line.android";

  private static final String WHATSAPP_PACKAGE = "com.whatsapp";

  /**
   * Read once in onCreate and used by every share path; whether the file exists is checked only
   * when it is displayed or shared.
   */
  private String imagePath;

  /**
   * Created lazily, but every lookup goes through the static resolve method.
   */
  private ShareTargetResolver resolver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_share);

    AdBannerLoader.load(this, AdConfig.bannerId, AdSize.MEDIUM_RECTANGLE);

    // The starting intent must carry this extra, because new File(imagePath) below needs a
    // non-null path.
    imagePath = getIntent().getExtras().getString("EXTRA_BPE_PIC_PATH");

    // One asset typeface is shared by the title, the result text and the make-new label.
    final Typeface ttf = Typeface.createFromAsset(getAssets(), "coves_bold_0.otf");
    TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
    tvTitle.setTypeface(ttf);

    ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
    btnBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    ImageButton btnHome = (ImageButton) findViewById(R.id.btnHome);
    btnHome.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Home and the make-new layout both finish with result 886, while back finishes without
        // setting a result.
        setResult(886);
        finish();
      }
    });
    ImageView ivPic = (ImageView) findViewById(R.id.ivPic);
    TextView tvResult = (TextView) findViewById(R.id.tvResult);
    tvResult.setTypeface(ttf);
    // The preview is decoded only when the file exists; otherwise the image stays empty and the
    // failure text is shown.
    if (new File(imagePath).exists()) {
      Bitmap bmp = BitmapFactory.decodeFile(imagePath);
      ivPic.setImageBitmap(bmp);
      tvResult.setText(getString(R.string.save_success));
    } else {
      tvResult.setText(getString(R.string.save_fail));
    }

    RelativeLayout layoutMakeNew = (RelativeLayout) findViewById(R.id.layoutMakeNew);
    layoutMakeNew.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(886);
        ShareActivity.this.finish();
      }
    });

    TextView tvMakeNew = (TextView) findViewById(R.id.tvMakeNew);
    tvMakeNew.setTypeface(ttf);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AdLifecycleHelper.resumeAds(this);
  }

  @Override
  protected void onPause() {
    // Ads pause before the activity's own pause, mirroring onResume, where they resume after it.
    AdLifecycleHelper.pauseAds(this);
    super.onPause();
  }

  /**
   * Public handlers that take a View, the signature android:onClick expects; each only chooses a
   * type code.
   */
  public void shareToInstagram(View view) {
    shareWithApp(TYPE_INSTAGRAM);
  }

  public void shareToFacebook(View view) {
    shareWithApp(TYPE_FACEBOOK);
  }

  public void shareToTwitter(View view) {
    shareWithApp(TYPE_TWITTER);
  }

  public void shareToLine(View view) {
    shareWithApp(TYPE_LINE);
  }

  public void shareToWhatsapp(View view) {
    shareWithApp(TYPE_WHATSAPP);
  }

  /**
   * The chooser path skips the installed check because it names no package.
   */
  public void shareToOther(View view) {
    requestPermissionsThenShare(TYPE_OTHER);
  }

  private void shareWithApp(final int type) {
    String pkg = null;
    switch (type) {
      case TYPE_INSTAGRAM:
        pkg = INSTAGRAM_PACKAGE;
        break;

      case TYPE_FACEBOOK:
        pkg = FACEBOOK_PACKAGE;
        break;

      case TYPE_TWITTER:
        pkg = TWITTER_PACKAGE;
        break;

      case TYPE_LINE:
        pkg = LINE_PACKAGE;
        break;

      case TYPE_WHATSAPP:
        pkg = WHATSAPP_PACKAGE;
        break;
    }

    if (resolver == null) {
      resolver = new ShareTargetResolver();
    }
    final ShareTarget shareTarget = ShareTargetResolver.resolve(ShareActivity.this, pkg, "image/*");
    if (shareTarget != null) {
      requestPermissionsThenShare(type);
    } else {
      showNotInstalledToast(type);
    }
  }

  /**
   * Uses the same package mapping and lookup as shareWithApp, reduced to a yes or no answer.
   */
  private boolean isAppInstalled(final int type) {
    String pkg = null;
    switch (type) {
      case TYPE_INSTAGRAM:
        pkg = INSTAGRAM_PACKAGE;
        break;

      case TYPE_FACEBOOK:
        pkg = FACEBOOK_PACKAGE;
        break;

      case TYPE_TWITTER:
        pkg = TWITTER_PACKAGE;
        break;

      case TYPE_LINE:
        pkg = LINE_PACKAGE;
        break;

      case TYPE_WHATSAPP:
        pkg = WHATSAPP_PACKAGE;
        break;
    }

    if (resolver == null) {
      resolver = new ShareTargetResolver();
    }
    return ShareTargetResolver.resolve(ShareActivity.this, pkg, "image/*") != null;
  }

  /**
   * If the storage permissions are already held, the share runs at once; otherwise the callback
   * shares on grant and does nothing on denial.
   */
  private void requestPermissionsThenShare(final int type) {
    if (PermissionHelper.hasPermissions(ShareActivity.this, PermissionGroups.StoragePermissions.STORAGE_PERMISSIONS)) {
      shareImageToApp(type);
    } else {
      final PermissionRequest.PermissionCallback callback = new PermissionRequest.PermissionCallback() {
        @Override
        public void onGranted() {
          super.onGranted();
          shareImageToApp(type);
        }

        @Override
        public void onDenied() {
          // Do nothing
        }
      };
      final String[] perms = PermissionGroups.StoragePermissions.STORAGE_PERMISSIONS;
      if (PermissionHelper.hasPermissions(this, perms)) {
        return;
      }

      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      // The first-request flag lives in the default preferences under the first permission's name,
      // and its default of true makes a missing key count as a first request.
      boolean isFirst = sharedPreferences.getBoolean(perms[0], true);

      // On the first request the system dialog is shown directly; afterwards the settings hint may be needed.
      boolean rationale = false;
      if (isFirst) {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag is cleared before the request so that every later call takes the rationale
        // branch.
        editor.putBoolean(perms[0], false);
        editor.apply();
      } else {
        // After a denial the system still asks while it wants a rationale shown; once it no longer
        // does, the permission was denied for good.
        rationale = !PermissionHelper.shouldShowRationale(this, perms);
      }
      // Example: on the first call isFirst is true, so rationale stays false and the system dialog
      // runs; later, once shouldShowRationale returns false, rationale becomes true and the
      // settings dialog is shown instead.
      if (!rationale) {

        PermissionHelper.with(this)
                .request()
                .permissions(perms)
                .onGranted(new PermissionRequest.GrantedListener(callback))
                .onDenied(new PermissionRequest.DeniedListener(callback, this))
                .start();

      } else {

        // The yes listener gets the callback and permissions, so it can act on them after the
        // settings visit; the no listener needs only the activity.
        PermissionRequest.SettingsYesListener yesListener =
                new PermissionRequest.SettingsYesListener(this, callback, perms);
        PermissionRequest.SettingsNoListener noListener =
                new PermissionRequest.SettingsNoListener(this);

        new DialogHelper.AlertBuilder(this)
                .setMessage(R.string.share_ask_perm)
                .setPositiveButton(R.string.to_setting_yes)
                .setNegativeButton(R.string.to_setting_no)
                .setPositiveListener(yesListener)
                .setNegativeListener(noListener)
                .show();
      }
    }
  }

  /**
   * Appends the app's name string to the "not installed" prefix; any other type gets the prefix
   * alone.
   */
  private void showNotInstalledToast(final int type) {

    String tip = getString(R.string.have_not_install);
    switch (type) {
      case TYPE_INSTAGRAM:
        tip += getString(R.string.instagram);
        break;
      case TYPE_FACEBOOK:
        tip += getString(R.string.facebook);
        break;
      case TYPE_TWITTER:
        tip += getString(R.string.twitter);
        break;
      case TYPE_LINE:
        tip += getString(R.string.line);
        break;
      case TYPE_WHATSAPP:
        tip += getString(R.string.whatsapp);
        break;
    }
    Toast.makeText(ShareActivity.this, tip, Toast.LENGTH_SHORT).show();
  }

  private void shareImageToApp(final int type) {
    if (!this.isFinishing()) {
      // The rate prompt appears only while the activity is not finishing, the user has not rated
      // and the conditions allow it; the flag is set right after show, and the share below still
      // goes ahead.
      if (!RateDialogHelper.hasRated(this) && RateConditions.shouldShow(this)) {
        new DialogHelper.AlertBuilder(this).
                setTitle(RateConfig.RateStrings.vtitle).
                setMessage(RateConfig.RateStrings.vdes).
                setNegativeButton(RateConfig.RateStrings.vno).
                setCancelable().
                setPositiveButton(RateConfig.RateStrings.vyes).
                setPositiveListener(new RateDialogHelper.RateYesListener(this)).
                setNegativeListener(new RateDialogHelper.RateLaterListener()).
                show();
        PrefsHelper.setFlag(this, "donotshowrate");
      }
    }
    if (type == TYPE_OTHER) {
      shareToOther();
      return;
    }

    // The target is resolved again here instead of being passed in, so a null result at this point
    // still ends in the toast.
    ShareTarget shareTarget = null;
    switch (type) {
      case TYPE_INSTAGRAM:
        shareTarget = ShareTargetResolver.resolve(ShareActivity.this, INSTAGRAM_PACKAGE, "image/*");
        break;

      case TYPE_FACEBOOK:
        shareTarget = ShareTargetResolver.resolve(ShareActivity.this, FACEBOOK_PACKAGE, "image/*");
        break;

      case TYPE_TWITTER:
        shareTarget = ShareTargetResolver.resolve(ShareActivity.this, TWITTER_PACKAGE, "image/*");
        break;

      case TYPE_LINE:
        shareTarget = ShareTargetResolver.resolve(ShareActivity.this, LINE_PACKAGE, "image/*");
        break;

      case TYPE_WHATSAPP:
        shareTarget = ShareTargetResolver.resolve(ShareActivity.this, WHATSAPP_PACKAGE, "image/*");
        break;
    }
    if (shareTarget == null) {
      // runOnUiThread runs the toast at once when already on the UI thread and posts it otherwise.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showNotInstalledToast(type);
        }
      });
      return;
    }

    // A missing image file gives a generic toast after the target has been found.
    File file = new File(imagePath);
    if (file.exists()) {
      String strPath = file.getAbsolutePath();
      if (shareTarget != null) {

        File imageFileToShare = new File(strPath);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(imageFileToShare);
        shareIntent.setComponent(new ComponentName(shareTarget.packageName,
                shareTarget.className));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                Uri.fromFile(imageFileToShare));
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(shareIntent);
      } else {
        Toast.makeText(this, getString(R.string.share_no_app_installed), Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, "share error", Toast.LENGTH_SHORT).show();
    }
  }

  private void shareToOther() {

    File file = new File(imagePath);
    if (file.exists()) {
      String title = getString(R.string.share_to_friend);
      String strPath = file.getAbsolutePath();

      final Intent i = new Intent(Intent.ACTION_SEND);
      i.setType("image/*");
      i.putExtra(Intent.EXTRA_SUBJECT, title);

      File imageFileToShare = new File(strPath);
      if (imageFileToShare.exists()) {
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(
                new File(strPath)));
      }
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      // The chooser title uses the same string as the subject extra.
      startActivity(Intent.createChooser(i, getString(R.string.share_to_friend)));
    } else {
      Toast.makeText(this, "share error", Toast.LENGTH_SHORT).show();
    }
  }
}
