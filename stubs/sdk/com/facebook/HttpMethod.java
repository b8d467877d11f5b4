// Stand-in for the Facebook SDK (a sign-in service that can't be reached here): only what the app calls.
package com.facebook;

public enum HttpMethod {
	GET
}
