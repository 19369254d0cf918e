/*
 * Carries the ErrorType for a failed request. forHttpStatus stores the status code on the shared
 * HttpResponse enum constant, so every HttpResponse value reports the most recently stored code.
 */
package org.solrefen.mycpd.network;

import java.io.IOException;

public class ApiException extends IOException {
	public ErrorType type;

	public ApiException(ErrorType type) {
		this.type = type;
	}

	public enum ErrorType {
		Parsing, Network, HttpResponse, Offline, Other;
		private Integer httpCode;

		public Integer getHttpCode() {
			return httpCode;
		}

		public boolean isUnauthorized() {
			return this == HttpResponse && getHttpCode() == 401;
		}
	}

	public static ApiException forHttpStatus(int statusCode) {
		ApiException.ErrorType status = ErrorType.HttpResponse;
		status.httpCode = statusCode;
		return new ApiException(status);
	}
}
