package com.ralverio.phoneleashfree.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.helpers.AnalyticsHelper;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Transient activity launched when the review nudge is tapped.
 *
 * Play installs get Google Play's In-App Review flow; any other
 * install (or a failed review-flow request) is sent to the Play
 * listing instead.
 */
public class ReviewNudgeActivity extends Activity {

    /**
     * Installer package name reported for Play Store installs. isPlayInstall() compares it
     * exactly.
     */
    private static final String PLAY_PACKAGE = "com.android.vending";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays 0 when there is no launch intent or the "tier" extra is absent.
        int tier = 0;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            tier = launchIntent.getIntExtra("tier", 0);
        }

        PhoneLeashLogger.log("ReviewNudgeActivity.onCreate(): review nudge tapped (tier " + tier + ")");
        Bundle params = new Bundle();
        params.putInt("tier", tier);
        AnalyticsHelper.logEvent(this, "review_nudge_tapped", params);

        // Fire-and-forget: the UI path below runs regardless of the result.
        reportEngagement(tier);

        // Both branches end in finish(). On the Play path it runs later, from the review-flow
        // listener, so this activity never stays open.
        if (isPlayInstall()) {
            launchInAppReview();
        } else {
            // The In-App Review card only renders for Play installs, so
            // deep-link to the Play listing and finish right away.
            PhoneLeashLogger.log("ReviewNudgeActivity: non-Play install -> deep-linking to Play listing (In-App Review card only renders for Play installs)");
            openPlayListing();
            finish();
        }
    }

    /**
     * True if Phone Leash was installed by the Google Play Store.
     * PackageManager.getInstallerPackageName() is deprecated at API 30,
     * so getInstallSourceInfo() is used from there on.
     */
    private boolean isPlayInstall() {
        try {
            String installer;
            // R is API 30, where getInstallSourceInfo() first exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = getPackageManager()
                    .getInstallSourceInfo(getPackageName())
                    .getInstallingPackageName();
            } else {
                @SuppressWarnings("deprecation")
                String legacyInstaller = getPackageManager()
                    .getInstallerPackageName(getPackageName());
                installer = legacyInstaller;
            }
            PhoneLeashLogger.log("ReviewNudgeActivity.isPlayInstall(): installer = " + installer);
            // A null installer compares false, so installs with no recorded installer get the
            // listing.
            return PLAY_PACKAGE.equals(installer);
        } catch (Exception e) {
            PhoneLeashLogger.log("ReviewNudgeActivity.isPlayInstall(): " + e);
            return false;
        }
    }

    /**
     * Drive Google Play's In-App Review flow.
     *
     * launchReviewFlow's Task only signals that the flow ended, not
     * whether a review was submitted. Every path finish()es this
     * Activity; a failed request falls back to the Play listing.
     */
    private void launchInAppReview() {
        ReviewManager reviewManager = ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                PhoneLeashLogger.log("ReviewNudgeActivity: requestReviewFlow OK, launching review flow");
                // This Activity hosts the review card, so finish() waits for the flow's listener.
                // Finishing earlier would tear the card down.
                reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(launchTask -> {
                    PhoneLeashLogger.log("ReviewNudgeActivity: launchReviewFlow finished (no signal about whether a review was submitted, by design)");
                    finish();
                });
            } else {
                PhoneLeashLogger.log("ReviewNudgeActivity: requestReviewFlow FAILED: "
                    + task.getException() + " -> falling back to Play listing");
                openPlayListing();
                finish();
            }
        });
    }

    /**
     * Fire-and-forget JSON POST of the tap (phoneId, tier, platform,
     * via) to the review-engaged URL. Failures are only logged.
     */
    private void reportEngagement(int tier) {
        try {
            String phoneId = PhoneLeashHelpers.getDeviceID(this);
            String url = getString(R.string.review_engaged_url);

            JSONObject body = new JSONObject();
            body.put("phoneId", phoneId);
            body.put("tier", tier);
            body.put("platform", "android");
            body.put("via", "device_tap");

            // The body is UTF-8 JSON, e.g.
            // {"phoneId":"…","tier":2,"platform":"android","via":"device_tap"}.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
            Request request = new Request.Builder().url(url).post(requestBody).build();
            // Each tap builds a new client, each with its own dispatcher and connection pool.
            OkHttpClient httpClient = new OkHttpClient();

            // enqueue() sends the request off the main thread. The callbacks also run off the main
            // thread, so they must not touch views.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    PhoneLeashLogger.log("ReviewNudgeActivity.reportEngagement(): failed (ignored): " + e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    PhoneLeashLogger.log("ReviewNudgeActivity.reportEngagement(): " + response.code());
                    // The body is never read, and closing the response releases its connection.
                    response.close();
                }
            });
        } catch (Exception e) {
            PhoneLeashLogger.log("ReviewNudgeActivity.reportEngagement(): " + e);
        }
    }

    /**
     * Open Phone Leash's Play Store listing:
     *   1. Prefer the `market://details?id=...` intent.
     *   2. Fall back to the web URL if that intent can't be started.
     */
    private void openPlayListing() {
        String appPkg = getPackageName();
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
            // The store opens in its own task rather than in this activity's task, and this
            // activity is finished right after.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(marketIntent);
        } catch (Exception e) {
            PhoneLeashLogger.log("ReviewNudgeActivity.openPlayListing(): market:// failed (" + e + "), trying web URL");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPkg));
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(webIntent);
        }
    }
}
