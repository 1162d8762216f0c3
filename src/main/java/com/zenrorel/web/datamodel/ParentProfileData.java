package com.zenrorel.web.datamodel;

/**
 * The parent's account as read from the web service.
 */
public class ParentProfileData {
	private String email;
	private boolean emailVerified;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isEmailVerified() {
		return emailVerified;
	}

	public void setEmailVerified(boolean emailVerified) {
		this.emailVerified = emailVerified;
	}
}
