/*
 * Sends the server's app and user management requests as GETs with the shared credentials. The
 * constructor validates and stores those credentials, and each method builds a path and query for
 * EventClient's request methods.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;

/**
 * The server's application and user management.
 */
public class AppManagerClient extends EventClient {

	public AppManagerClient(String goFlowServerUrl, String appId, String user, String pwd) throws GoFlowException {
		super(goFlowServerUrl);
		// Validates the credentials and stores them in EventClient's static fields, which every
		// client shares.
		setUserCredentials(appId, user, pwd);
	}

	/**
	 * Registers an application, owned by the current user.
	 */
	public void registerNewApp(String appId, String name, String description, String appPwd) throws GoFlowException {
		// Query values are percent-encoded by EventClient; a non-200 status throws GoFlowException
		// carrying that status.
		sendGetRequest("app/register", "?appId=" + appId + "&name=" + name + "&description=" + description + "&pwd=" + appPwd);
	}

	public void unregisterApp(String appId) throws GoFlowException {
		sendGetRequest("app/unregister", "?appId=" + appId);
	}

	/**
	 * @return the status code of the server's answer
	 */
	public int registerUser(String userId, String email, String userPwd) throws GoFlowException {
		// Unlike the other methods, this returns the status instead of throwing, and the body goes
		// into a one-element array that is then dropped.
		return get("user/register", "?userId=" + userId + "&email=" + email + "&pwd=" + userPwd, user, pwd, new String[1]);
	}

	public void unregisterUser(String userId) throws GoFlowException {
		sendGetRequest("user/unregister", "?userId=" + userId);
	}

	/**
	 * @param action "add" or "delete"
	 */
	public void assignOwner(String userId, String action) throws GoFlowException {
		assign("owner", userId, action);
	}

	public void assignDeveloper(String userId, String action) throws GoFlowException {
		assign("developer", userId, action);
	}

	public void assignUser(String userId, String action) throws GoFlowException {
		assign("user", userId, action);
	}

	/**
	 * One endpoint serves all three roles, chosen by the role parameter.
	 */
	private void assign(String role, String userId, String action) throws GoFlowException {
		sendGetRequest("app/assign", "?role=" + role + "&userId=" + userId + "&action=" + action);
	}
}
