/*
 * Shows the two calls a host must make: configure the YChatAuth singleton before getAuth, and pass
 * every onActivityResult through so onResult can run the callbacks that getAuth registered.
 */
package im.lepu.ychatauth.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import im.lepu.ychatauth.YChatAuth;

/**
 * A host app's side: sets the credentials in code, asks for authorization when it is created,
 * forwards every result to YChatAuth and shows what comes back.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YChatAuth auth = YChatAuth.getInstance();
        // Manifest meta-data YChat_APP_ID and YChat_APP_SECRET, when present, win over these code
        // values, as the tests check.
        auth.init("example-app-id", "example-app-secret");
        auth.setScopeAndState("user_info", "example-state");
        auth.getAuth(this,
                info -> Toast.makeText(this, "Authorized: " + info, Toast.LENGTH_LONG).show(),
                () -> Toast.makeText(this, "Authorization cancelled", Toast.LENGTH_LONG).show());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward neither toast ever appears; onResult ignores results for request
        // codes other than its own.
        YChatAuth.getInstance().onResult(requestCode, resultCode, data);
    }
}
