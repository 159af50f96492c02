/*
 * An IOException for 401 replies, so request handles it on its IOException path with a fixed
 * sign-in message.
 */
package au.com.obrotra.api;

import java.io.IOException;

public class NotSignedInException extends IOException {
	public NotSignedInException() {
		super("You need to sign in to continue");
	}

	public NotSignedInException(Throwable cause) {
		super("You need to sign in to continue", cause);
	}
}
