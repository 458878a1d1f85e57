// Stand-in for Google Play services' GoogleApiClient: never connects. connect() reports a connection failure
// (posted on the main looper) to its OnConnectionFailedListener, with the services' availability code
// (SIGN_IN_FAILED when the services are said to be there) and no resolution. As Play services does, the
// builder refuses to build a client without an API.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		private final Context context;

		private final OnConnectionFailedListener failedListener;

		/** The connection callbacks are never called: the client never connects. */
		public Builder(Context context, ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
			this.context = context;
			this.failedListener = connectionFailedListener;
		}

		private boolean hasApi;

		public Builder addApi(Api api) {
			hasApi = true;
			return this;
		}

		/**
		 * The scope is dropped here, while Play services would ask the user for it on connect.
		 */
		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			if (!hasApi) {
				throw new IllegalStateException("must call addApi() to add at least one API");
			}
			return new GoogleApiClient(context, failedListener);
		}
	}

	private final Context context;

	private final OnConnectionFailedListener failedListener;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private Runnable pendingFailure;

	private GoogleApiClient(Context context, OnConnectionFailedListener failedListener) {
		this.context = context;
		this.failedListener = failedListener;
	}

	public void connect() {
		if (pendingFailure != null) return;
		pendingFailure = new Runnable() {
			@Override
			public void run() {
				pendingFailure = null;
				int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
				if (code == ConnectionResult.SUCCESS) code = ConnectionResult.SIGN_IN_FAILED;
				failedListener.onConnectionFailed(new ConnectionResult(code));
			}
		};
		handler.post(pendingFailure);
	}

	public void disconnect() {
		if (pendingFailure != null) {
			handler.removeCallbacks(pendingFailure);
			pendingFailure = null;
		}
	}

	public boolean isConnected() {
		return false;
	}
}
