/*
 * A stand-in for the authorizing app's AuthActivity, which can't be had here (a sign-in service).
 * It answers the request it was started with: RESULT_OK, with the request's own extras handed
 * back as the result's extras, then finishes. Compiled for the tests only.
 */
package com.cy.ychat.android.activity.auth2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtras(getIntent()));
        finish();
    }
}
