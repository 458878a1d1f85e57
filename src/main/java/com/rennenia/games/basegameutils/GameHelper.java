package com.rennenia.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

/**
 * Signs the user in to Google Play Games and tells the listener how it went.
 * Connects on start when asked to (by default, and after the activity says the user was signed in before),
 * or when the user asks for it with beginUserInitiatedSignIn().
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	static final String TAG = "GameHelper";

	public static final int CLIENT_GAMES = 0x01;

	public static final int CLIENT_PLUS = 0x02;

	/**
	 * Sets all four low bits, so it includes CLIENT_GAMES and CLIENT_PLUS.
	 */
	public static final int CLIENT_ALL = 0x0F;

	/** Listener for sign-in success or failure events. */
	public interface GameHelperListener {
		/** Called when sign-in fails, or when the user is not signed in and no connection was attempted. */
		void onSignInFailed();

		/** Called when sign-in succeeds. */
		void onSignInSucceeded();
	}

	/** Why a sign-in failed: the connection's error code. */
	public static class SignInFailureReason {

		private final int serviceErrorCode;

		public SignInFailureReason(int serviceErrorCode) {
			this.serviceErrorCode = serviceErrorCode;
		}

		public int getServiceErrorCode() {
			return serviceErrorCode;
		}

		@Override
		public String toString() {
			return "SignInFailureReason(serviceErrorCode:" + serviceErrorCode + ")";
		}
	}

	private Activity mActivity;

	private final int mRequestedClients;

	private final Handler mHandler;

	private GoogleApiClient mGoogleApiClient;

	private GameHelperListener mListener;

	/**
	 * True by default, so the first onStart connects without the user asking.
	 */
	private boolean mConnectOnStart = true;

	/**
	 * Set by connect() and cleared whenever an attempt ends or the client is disconnected; while
	 * it is set, beginUserInitiatedSignIn does not start a second connect.
	 */
	private boolean mConnecting = false;

	private boolean mUserInitiatedSignIn = false;

	private SignInFailureReason mSignInFailureReason;

	private boolean mDebugLog = false;

	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
		mRequestedClients = clientsToUse;
		// Bound to the looper of the thread that builds the helper; the delayed failure report
		// runs there.
		mHandler = new Handler();
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	/** Whether onStart connects (the user was signed in before). */
	public void setConnectOnStart(boolean connectOnStart) {
		debugLog("Forcing mConnectOnStart=" + connectOnStart);
		mConnectOnStart = connectOnStart;
	}

	/** Builds the API client. Call once, before onStart. */
	public void setup(GameHelperListener listener) {
		mListener = listener;
		debugLog("Setup: requested clients: " + mRequestedClients);
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
		if ((mRequestedClients & CLIENT_GAMES) != 0) {
			builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
		}
		if ((mRequestedClients & CLIENT_PLUS) != 0) {
			builder.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN);
		}
		mGoogleApiClient = builder.build();
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	public boolean isSignedIn() {
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	public boolean hasSignInError() {
		return mSignInFailureReason != null;
	}

	public SignInFailureReason getSignInError() {
		return mSignInFailureReason;
	}

	public void onStart(Activity act) {
		mActivity = act;
		debugLog("onStart");
		if (!mConnectOnStart) {
			debugLog("Not attempting to connect because mConnectOnStart=false; reporting a sign-in failure instead.");
			// The failure is reported one second later rather than at once. onStop and
			// beginUserInitiatedSignIn cancel it, so a sign-in the user starts meanwhile is not
			// followed by a stale failure.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					notifyListener(false);
				}
			}, 1000);
		} else if (mGoogleApiClient.isConnected()) {
			Log.w(TAG, "GameHelper: client was already connected on onStart()");
		} else {
			debugLog("Connecting client.");
			connect();
		}
	}

	/** Disconnects; whether to connect on the next start stays as it is. */
	public void onStop() {
		debugLog("onStop");
		// Drops a pending failure report so that it cannot reach the listener after the screen has
		// stopped.
		mHandler.removeCallbacksAndMessages(null);
		mGoogleApiClient.disconnect();
		mConnecting = false;
	}

	/** The API client starts no resolution here, so no activity result is the helper's. */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		debugLog("onActivityResult: req=" + requestCode + ", resp=" + responseCode);
	}

	/** Starts a sign-in the user asked for. */
	public void beginUserInitiatedSignIn() {
		debugLog("beginUserInitiatedSignIn");
		// A sign-in the user asks for also makes later starts connect again.
		mConnectOnStart = true;
		mHandler.removeCallbacksAndMessages(null);
		if (mGoogleApiClient.isConnected()) {
			// Already connected: success is reported at once and no new connection is made.
			notifyListener(true);
			return;
		}
		if (mConnecting) {
			debugLog("Already connecting.");
			return;
		}
		mUserInitiatedSignIn = true;
		connect();
	}

	public void signOut() {
		if (!mGoogleApiClient.isConnected()) {
			debugLog("signOut: was already disconnected, ignoring.");
			return;
		}
		debugLog("Signing out.");
		// Later starts do not connect until the user signs in again.
		mConnectOnStart = false;
		mConnecting = false;
		mGoogleApiClient.disconnect();
	}

	public void reconnectClient() {
		debugLog("Reconnecting client.");
		mGoogleApiClient.disconnect();
		mConnecting = false;
		connect();
	}

	/** Invitations come with the Games API connection; none has arrived. */
	public String getInvitationId() {
		if (!mGoogleApiClient.isConnected()) {
			Log.w(TAG, "GameHelper: getInvitationId() should only be called when signed in");
		}
		// Always null, whether or not the client is connected.
		return null;
	}

	public Dialog makeSimpleDialog(String text) {
		return new AlertDialog.Builder(mActivity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
	}

	public Dialog makeSimpleDialog(String title, String text) {
		return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
	}

	private void connect() {
		// Clears the previous failure, so hasSignInError() is false while this attempt runs.
		mSignInFailureReason = null;
		mConnecting = true;
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("onConnected: connected!");
		mSignInFailureReason = null;
		mConnecting = false;
		mUserInitiatedSignIn = false;
		notifyListener(true);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		debugLog("onConnectionSuspended, cause=" + cause);
		// A suspension is treated as a failed sign-in with no reason. mConnectOnStart is left as
		// it is, so the next onStart tries to connect again.
		mGoogleApiClient.disconnect();
		mSignInFailureReason = null;
		mConnecting = false;
		notifyListener(false);
	}

	/** The failure has no resolution to try: give up and tell the listener why. */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("onConnectionFailed: error " + result.getErrorCode() + (mUserInitiatedSignIn ? " (user-initiated)" : ""));
		mSignInFailureReason = new SignInFailureReason(result.getErrorCode());
		// After a failure, later starts do not connect on their own; only beginUserInitiatedSignIn
		// turns this back on.
		mConnectOnStart = false;
		mConnecting = false;
		mUserInitiatedSignIn = false;
		notifyListener(false);
	}

	private void notifyListener(boolean success) {
		debugLog("Notifying listener: " + (success ? "sign-in succeeded" : "sign-in failed"));
		// Before setup() there is no listener, and the result is dropped.
		if (mListener != null) {
			if (success) {
				mListener.onSignInSucceeded();
			} else {
				mListener.onSignInFailed();
			}
		}
	}

	private void debugLog(String message) {
		if (mDebugLog) {
			Log.d(TAG, "GameHelper: " + message);
		}
	}
}
