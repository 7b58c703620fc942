package com.valrabex.codelogin.api;

/**
 * Token that IBESecurityProvider.getInstance asks for. Only this package can create it, so only
 * the API reaches the native security library.
 */
public final class IBEPrivateObject {

	IBEPrivateObject() {
	}
}
