/*
 * Robolectric tests that drive YChatAuth end to end: requests started through getAuth (code
 * 0x1221) or refreshAccessToken (code 0x221) are captured from the host's shadow and answered
 * either by the AuthActivity class, which echoes the request extras back with RESULT_OK, or by
 * hand-made results. The YChatAuth singleton keeps its settings between calls within a test, so
 * later calls reuse the app id set earlier. Error paths are checked through the latest toast and
 * the last message logged under the YChatSDK tag.
 */
package im.lepu.ychatauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.cy.ychat.android.activity.auth2.AuthActivity;

import im.lepu.ychatauth.example.ExampleActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YChatAuthTest {

    /**
     * Collects what the callbacks receive: result maps from success callbacks and the string
     * "cancel" from cancel callbacks, in call order.
     */
    private final List<Object> results = new ArrayList<>();

    private static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /**
     * Registers the com.cy.ychat.android package; without it getAuth and refreshAccessToken show
     * ychat_not_installed and start nothing.
     */
    private static void installYChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.cy.ychat.android";
        packages().installPackage(info);
    }

    /** Runs the request through the stand-in and hands its answer back to the host. */
    private static Intent answer(Activity host, int requestCode) {
        // Takes the oldest unconsumed request, so a caller that wants a later request must first
        // consume earlier ones.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals("com.cy.ychat.android.activity.auth2.AuthActivity", started.intent.getComponent().getClassName());
        // Creating the activity runs its onCreate, which sets RESULT_OK with the request's extras
        // and finishes; that result is then delivered to the host, which forwards it to onResult
        // only if the host is ExampleActivity.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, started.intent).create().get();
        shadowOf(host).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        return started.intent;
    }

    /**
     * A bare Activity does not forward results, so tests using it call onResult directly.
     */
    private static Activity plainHost() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Fails with an index error if nothing was logged under the tag.
     */
    private static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("YChatSDK");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void authorizeRoundTripThroughExample() {
        installYChat();
        Activity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        answer(host, 0x1221);
        String shown = ShadowToast.getTextOfLatestToast();
        // The success toast is "Authorized: " plus the map's toString, so the echoed APP_ID and
        // APP_STATE extras show up as key=value pairs.
        assertTrue(shown, shown.contains("APP_ID=example-app-id") && shown.contains("APP_STATE=example-state"));

        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // A null data Intent with RESULT_CANCELED is enough to reach the cancel callback.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Authorization cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshRoundTrip() {
        installYChat();
        Activity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Consumes the 0x1221 request that onCreate started, so answer sees the refresh request
        // next.
        shadowOf(host).getNextStartedActivityForResult();
        YChatAuth.getInstance().refreshAccessToken(host, "refresh-token", results::add, () -> results.add("cancel"));
        Intent request = answer(host, 0x221);

        assertFalse(request.hasExtra("APP_SEC"));
        Map<?, ?> info = (Map<?, ?>) results.get(0);
        assertEquals("refresh-token", info.get("REFRESH_TOKEN"));
        assertEquals("example-app-id", info.get("APP_ID"));
        // The refresh request carries IS_REFRESH_TOKEN as a non-string extra; getString returns
        // null for it, so the key is present with a null value.
        assertTrue(info.containsKey("IS_REFRESH_TOKEN"));
        assertNull(info.get("IS_REFRESH_TOKEN"));
        assertFalse(info.containsKey("APP_SEC"));

        YChatAuth.getInstance().refreshAccessToken(host, "refresh-token", results::add, () -> results.add("cancel"));
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", results.get(1));
    }

    @Test
    public void manifestMetaDataOverridesCodeValues() {
        installYChat();
        Bundle metaData = new Bundle();
        metaData.putString("YChat_APP_ID", "meta-id");
        metaData.putString("YChat_APP_SECRET", "meta-secret");
        // Meta-data goes on the host app's own package info, where YChatAuth reads it.
        packages().getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData = metaData;

        Activity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Intent auth = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("meta-id", auth.getStringExtra("APP_ID"));
        assertEquals("meta-secret", auth.getStringExtra("APP_SEC"));

        // Calling init again with code values does not displace the manifest values; the refresh
        // still sends meta-id.
        YChatAuth.getInstance().init("code-id", "code-secret");
        YChatAuth.getInstance().refreshAccessToken(host, "refresh-token", results::add, null);
        assertEquals("meta-id", shadowOf(host).getNextStartedActivityForResult().intent.getStringExtra("APP_ID"));
    }

    @Test
    public void authorizeErrorsShowAToastAndStartNothing() {
        Activity host = plainHost();
        YChatAuth auth = YChatAuth.getInstance();

        // With an empty secret and YChat not installed, the key error is the one reported, so the
        // credential check comes before the install check.
        auth.init("id", "");
        auth.getAuth(host, results::add, () -> results.add("cancel"));
        String notSet = host.getString(R.string.app_key_not_set);
        assertEquals(notSet, ShadowToast.getTextOfLatestToast());
        assertEquals(notSet, lastLog());

        auth.init("id", "secret");
        auth.getAuth(host, results::add, () -> results.add("cancel"));
        String notInstalled = host.getString(R.string.ychat_not_installed);
        assertEquals(notInstalled, ShadowToast.getTextOfLatestToast());
        assertEquals(notInstalled, lastLog());

        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(results.isEmpty());
    }

    @Test
    public void refreshErrorsShowAToastAndStartNothing() {
        Activity host = plainHost();
        YChatAuth auth = YChatAuth.getInstance();
        auth.init(null, null);

        // An empty refresh token is rejected first, even though YChat is not installed yet and the
        // app id is null.
        auth.refreshAccessToken(host, "", results::add, null);
        assertEquals("错误:详情查看Log", ShadowToast.getTextOfLatestToast());
        assertEquals("需要refreshToken", lastLog());

        installYChat();
        auth.refreshAccessToken(host, "token", results::add, null);
        // Same generic toast text as before, so only the count and the log tell the two errors
        // apart.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("需要正确配置YChat_APP_ID", lastLog());

        // With the app id now set, the missing package is what stops the request.
        packages().removePackage("com.cy.ychat.android");
        auth.setAppId("id");
        auth.refreshAccessToken(host, "token", results::add, null);
        assertEquals(host.getString(R.string.ychat_not_installed), ShadowToast.getTextOfLatestToast());

        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void onResultRoutesOnlyOkAndCanceledOfItsOwnRequests() {
        installYChat();
        Activity host = plainHost();
        YChatAuth auth = YChatAuth.getInstance();
        auth.init("id", "secret");
        auth.getAuth(host, results::add, () -> results.add("cancel"));
        auth.refreshAccessToken(host, "token", results::add, null);

        auth.onResult(0x1234, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
        // The refresh registered a null cancel callback; a cancel result must then do nothing
        // rather than throw.
        auth.onResult(0x221, Activity.RESULT_CANCELED, null);
        auth.onResult(0x1221, Activity.RESULT_FIRST_USER, new Intent().putExtra("k", "v"));
        auth.refreshAccessToken(host, "token", results::add, null);
        auth.onResult(0x221, Activity.RESULT_FIRST_USER, new Intent().putExtra("k", "v"));
        assertTrue(results.isEmpty());

        auth.getAuth(host, results::add, () -> results.add("cancel"));
        // An OK result whose Intent has no extras still reaches the success callback, with an
        // empty map.
        auth.onResult(0x1221, Activity.RESULT_OK, new Intent());
        assertEquals(1, results.size());
        assertTrue(((Map<?, ?>) results.get(0)).isEmpty());
    }
}
