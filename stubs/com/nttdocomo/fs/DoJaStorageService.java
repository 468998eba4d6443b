// Stand-in for the phone's DoJa runtime (not the real platform): hands out access tokens.
package com.nttdocomo.fs;

public class DoJaStorageService {
	public static AccessToken getAccessToken(int a, int b) {
		return new AccessToken();
	}
}
