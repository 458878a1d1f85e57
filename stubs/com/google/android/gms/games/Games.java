// Stand-in for Google Play Games services' entry point: the API and scope a games client is built with.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Games {

	public static final Api API = new Api("Games.API");

	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	private Games() {
	}
}
