package com.valdaza.apps.box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.box.androidlib.Box;
import com.box.androidlib.DAO.User;
import com.box.androidlib.ResponseListeners.GetAccountInfoListener;
import com.box.androidlib.ResponseListeners.LogoutListener;
import com.box.androidlib.activities.BoxAuthentication;

import java.io.IOException;

/**
 * BoxHelper makes it easy to add authentication to the app and to make Box
 * API calls. The authentication token is stored in shared preferences.
 */
public class BoxHelper {
    /**
     * Box SDK instances are obtained per call through Box.getInstance with this key; logIn passes
     * the same key to the authentication screen.
     */
    public static final String API_KEY = "YOUR_BOX_API_KEY";

    public static final String PREFS_FILE_NAME = "box_prefs";
    public static final String PREFS_KEY_AUTH_TOKEN = "AUTH_TOKEN";

    public static final long ROOT_DIR_ID = 0;
    private static final int AUTH_REQUEST_CODE = 100;

    private SharedPreferences mBoxPrefs;
    private Context mContext;
    private String mAuthToken;
    private boolean mLoggedIn;

    /**
     * Initialize a BoxHelper by passing in a Context.
     *
     * @param context Context in which this BoxHelper will operate.
     */
    public BoxHelper(final Context context) {
        mContext = context;
        mBoxPrefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        mAuthToken = mBoxPrefs.getString(PREFS_KEY_AUTH_TOKEN, null);
        // Logged-in state starts from the mere presence of a stored token; the server is only
        // asked about it in onResume.
        mLoggedIn = mAuthToken != null;
    }

    /**
     * @return Box API SDK
     */
    public Box getApi() {
        return Box.getInstance(API_KEY);
    }

    /**
     * Returns the authentication token or null if not authenticated
     *
     * @return authentication token
     */
    public String getAuthToken() {
        return mAuthToken;
    }

    /**
     * @return Context in which this BoxHelper is operating
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * @return true if current user is authenticated
     */
    public boolean isLoggedIn() {
        // Both must hold: a token is present and the flag has not been cleared by a pending logout
        // or a failed account check.
        return mAuthToken != null && mLoggedIn;
    }

    /**
     * Authenticate application on behalf of the user. The result is delivered
     * to the calling Activity's onActivityResult(), which should be passed on
     * to {@link #onActivityResult(int, int, Intent)}.
     * <p>
     * The Context must be an Activity.
     */
    public void logIn() {
        // Already authenticated, so no authentication screen is started.
        if (mLoggedIn && mAuthToken != null) {
            return;
        }

        // startActivityForResult exists only on Activity, so an application or service Context
        // cannot start the login flow.
        if (!(mContext instanceof Activity)) {
            throw new RuntimeException("BoxHelper must be initialized with an Activity as the Context to call logIn()");
        }

        Activity activity = (Activity) mContext;
        Intent intent = new Intent(mContext, BoxAuthentication.class);
        intent.putExtra("API_KEY", API_KEY);
        activity.startActivityForResult(intent, AUTH_REQUEST_CODE);
    }

    /**
     * Logs out the current logged-in user.
     */
    public void logOut() {
        if (isLoggedIn()) {
            // Cleared before the request so isLoggedIn reports false while logout is pending; the
            // listener restores it if logout fails.
            mLoggedIn = false;
            getApi().logout(mAuthToken, new LogoutListener() {
                @Override
                public void onComplete(String status) {
                    // Only "logout_ok" removes the stored token; any other status keeps the token
                    // and sets the flag back to true.
                    if (status.equals("logout_ok")) {
                        SharedPreferences.Editor prefsEditor = mBoxPrefs.edit();
                        prefsEditor.remove(PREFS_KEY_AUTH_TOKEN);
                        prefsEditor.commit();
                        mLoggedIn = false;
                        mAuthToken = null;
                    } else {
                        Toast.makeText(mContext, "Logout failed - " + status, Toast.LENGTH_LONG).show();
                        mLoggedIn = true;
                    }
                }

                @Override
                public void onIOException(IOException e) {
                    Toast.makeText(mContext, "Logout failed - " + e.getMessage(), Toast.LENGTH_LONG).show();
                    mLoggedIn = true;
                }
            });
        }
    }

    /**
     * Call from your Activity's {@link Activity#onActivityResult(int, int, Intent)}
     *
     * @param requestCode Request code associated with the result.
     * @param resultCode Result code associated with the result.
     * @param data Intent data associated with the result.
     * @return true if the result belonged to the authentication request
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes return false so the Activity can handle them itself.
        if (requestCode == AUTH_REQUEST_CODE) {
            // 1 = authenticated, 2 = logged out
            if (resultCode == 1) {
                // Saved with commit(), which writes synchronously, so a BoxHelper created right
                // after reads the new token.
                mAuthToken = data.getStringExtra("AUTH_TOKEN");
                SharedPreferences.Editor prefsEditor = mBoxPrefs.edit();
                prefsEditor.putString(PREFS_KEY_AUTH_TOKEN, mAuthToken);
                prefsEditor.commit();
                mLoggedIn = true;
            } else if (resultCode == 2) {
                // Result 2 clears only the flag; the token in memory and in preferences is left as
                // is. Any other result code changes nothing but still returns true.
                mLoggedIn = false;
            }
            return true;
        }
        return false;
    }
    
    public void onResume() {
        // Re-read so a token written or removed by another BoxHelper instance is picked up.
        mAuthToken = mBoxPrefs.getString(PREFS_KEY_AUTH_TOKEN, null);
        if (mAuthToken != null) {
            // The flag is settled asynchronously; until onComplete runs, isLoggedIn keeps its
            // previous value, and an IOException leaves it unchanged.
            getApi().getAccountInfo(mAuthToken, new GetAccountInfoListener() {
                @Override
                public void onComplete(User userInfo, String status) {
                    if (status.equals("get_account_info_ok") && userInfo != null) {
                        mLoggedIn = true;
                    } else {
                        mLoggedIn = false;
                    }
                }
                @Override
                public void onIOException(IOException e) {}
            });
        }
    }
}
