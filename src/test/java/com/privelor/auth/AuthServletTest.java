/*
 * Checks AuthServlet.doGet against the local App Engine user and datastore services in three login
 * states: signed out, signed-in admin and signed-in non-admin. Each test calls get() to set up the
 * fake user environment and run the servlet, then inspects either the redirect or the written
 * page. The admin case also checks that the key shown on the page is accepted by SessionManager.
 */
package com.privelor.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalUserServiceTestConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class AuthServletTest {

	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(
			new LocalDatastoreServiceTestConfig(), new LocalUserServiceTestConfig());
	private final HttpServletResponse resp = mock(HttpServletResponse.class);
	private final StringWriter page = new StringWriter();

	@After
	public void tearDown() {
		helper.tearDown();
	}

	private void get(boolean loggedIn, boolean admin) throws Exception {
		helper.setEnvIsLoggedIn(loggedIn).setEnvIsAdmin(admin)
				.setEnvEmail("admin@example.com").setEnvAuthDomain("example.com").setUp();
		when(resp.getWriter()).thenReturn(new PrintWriter(page));
		new AuthServlet().doGet(mock(HttpServletRequest.class), resp);
	}

	/**
	 * Fails unless sendRedirect was called exactly once, then returns the captured URL.
	 */
	private String redirect() throws Exception {
		ArgumentCaptor<String> url = ArgumentCaptor.forClass(String.class);
		verify(resp).sendRedirect(url.capture());
		return url.getValue();
	}

	@Test
	public void signedOutIsSentToSignIn() throws Exception {
		get(false, false);
		// The continue target is the URL-encoded path /appwrench/auth, with %2F standing for a
		// slash.
		assertTrue(redirect(), redirect().matches(".*login.*continue=%2Fappwrench%2Fauth.*"));
	}

	@Test
	public void adminGetsAcceptedKey() throws Exception {
		get(true, true);
		// Greedy .* with DOTALL makes the class group take the last class attribute on the page,
		// across line breaks.
		Matcher m = Pattern.compile("<head id='\\s*(\\S+)\\s*' />.*class='(\\S+)'", Pattern.DOTALL)
				.matcher(page.toString());
		assertTrue(page.toString(), m.find());
		assertEquals(m.group(1), m.group(2));
		assertTrue(m.group(1).matches("admin@example\\.com-?\\d+"));
		assertTrue(SessionManager.isAcceptableKey(m.group(1)));
	}

	@Test
	public void nonAdminIsSentToSignOut() throws Exception {
		get(true, false);
		assertTrue(redirect(), redirect().matches(".*logout.*continue=%2Fappwrench%2Fauth.*"));
	}
}
