package com.zenrorel.web.service;

/**
 * An error of a web call: either one the service answered (its id and description) or one of the
 * local failures below, which callers compare by identity.
 */
public class WebserviceError {
	public static final WebserviceError IO_EXCEPTION = new WebserviceError(-1001, "Connection failed");
	public static final WebserviceError UKNOWN_EXCEPTION = new WebserviceError(-1002, "Unknown error");
	public static final WebserviceError PROTOCOL_EXCEPTION = new WebserviceError(-1003, "Invalid reply from the server");

	private final int code;
	private final String description;

	public WebserviceError(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
