/*
 * Manages an application and a user on the live server. Both get nanoTime names so repeated runs
 * do not collide. It checks conflicts on re-registration, adds and removes each role, and checks
 * not-found once the user or app is gone.
 */
package com.dalrebex.crowdsource.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppManagementTest extends GoFlowTestBase {

	@Test
	public void applicationsUsersAndRoles() throws Exception {
		start();
		String app = "app" + System.nanoTime(), user = "user" + System.nanoTime();
		goFlow.registerApp(app, "Noise map", "street noise levels", "apppwd");
		// registerApp reports a conflict by throwing, while registerUser returns the status code.
		expect(409, () -> goFlow.registerApp(app, "Noise map", "again", "apppwd"));
		assertEquals(200, goFlow.registerUser(user, "someone@example.org", "userpwd"));
		assertEquals(409, goFlow.registerUser(user, "someone@example.org", "userpwd"));

		goFlow.applicationAddOwner(user);
		goFlow.applicationAddDeveloper(user);
		goFlow.applicationAddUser(user);
		goFlow.applicationRemoveOwner(user);
		goFlow.applicationRemoveDeveloper(user);
		goFlow.applicationRemoveUser(user);
		// Adding a user the server never registered gives 404.
		expect(404, () -> goFlow.applicationAddUser("nobody" + System.nanoTime()));

		// After the user is unregistered, both unregistering again and giving it a role give 404.
		goFlow.unregisterUser(user);
		expect(404, () -> goFlow.unregisterUser(user));
		expect(404, () -> goFlow.applicationAddOwner(user));
		goFlow.unregisterApp(app);
		expect(404, () -> goFlow.unregisterApp(app));
	}
}
