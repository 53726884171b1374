/*
 * Checks that the package's launcher intent targets LoginActivity and that the login screen, built
 * through Robolectric's full lifecycle, shows its member, username and password fields.
 */
package com.caltelor.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.caltelor.assets.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherIntentStartsLoginWithItsThreeFields() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry for the app package.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume and makes the window visible, so findViewById sees
        // the inflated layout.
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull((EditText) activity.findViewById(R.id.txtMember));
        assertNotNull((EditText) activity.findViewById(R.id.txtUsername));
        assertNotNull((EditText) activity.findViewById(R.id.txtPassword));
    }
}
