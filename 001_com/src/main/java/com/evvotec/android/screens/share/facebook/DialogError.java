/*
 * Checked error that carries a message, a numeric error code and the failing URL, which
 * package-private getters expose.
 */
package com.evvotec.android.screens.share.facebook;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;
	private int mErrorCode;
	private String mFailingUrl;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
		mErrorCode = errorCode;
		mFailingUrl = failingUrl;
	}

	int getErrorCode() {
		return mErrorCode;
	}

	String getFailingUrl() {
		return mFailingUrl;
	}

}
