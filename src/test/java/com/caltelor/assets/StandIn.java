package com.caltelor.assets;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.caltelor.assets.login.LoginActivity;

import com.caltelor.assets.standin.StandInServer;
import com.caltelor.assets.util.RestClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/** Test support: the stand-in server for one test, the app pointed at it, and waiting for background work. */
public final class StandIn {
    private StandIn() {
    }

    /** Starts a fresh stand-in server from the seed and points the app's setting at it. */
    public static StandInServer start() throws Exception {
        StandInServer server = StandInServer.start(0);
        app().getSharedPreferences(RestClient.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("server_url", server.url()).commit();
        return server;
    }

    /**
     * Logs in through the login screen with the seed's user JSMITH of member ACME, as a user would, and returns the
     * intent that opens the main screen (ActivityAssetSearch).
     */
    public static Intent logIn() throws Exception {
        return logIn("ACME", "JSMITH", "pump123");
    }

    public static Intent logIn(String member, String user, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtMember)).setText(member);
        ((EditText) login.findViewById(R.id.txtUsername)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.doLogin(null);
        ShadowActivity shadow = shadowOf(login);
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (AsyncTasks finish on their own threads), at most 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
