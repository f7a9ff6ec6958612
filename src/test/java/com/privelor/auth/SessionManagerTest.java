/*
 * Tests SessionManager's static key checks against a fresh local datastore, which setUp creates
 * and tearDown discards for each test. Keys are an email followed by a number. The tests cover
 * recording and accepting a key, refusing unknown keys and an older key of the same user, and
 * expiry. A key whose stored time is over two hours old is refused and its property is removed.
 * isLocal is checked against several remote addresses.
 */
package com.privelor.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SessionManagerTest {

	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(
			new LocalDatastoreServiceTestConfig());

	@Before
	public void setUp() {
		helper.setUp();
	}

	@After
	public void tearDown() {
		helper.tearDown();
	}

	@Test
	public void recordedKeyIsAccepted() {
		SessionManager.recordKey("a@example.com-17");
		assertTrue(SessionManager.isAcceptableKey("a@example.com-17"));
		// An empty key and a key with a different suffix are refused even when a key for that
		// email is stored.
		assertFalse(SessionManager.isAcceptableKey(""));
		assertFalse(SessionManager.isAcceptableKey("a@example.com18"));
		assertFalse(SessionManager.isWorking());
	}

	@Test
	public void newerKeyOfSameUserRefusesOlderAndUnknownKeysRemoveNone() {
		SessionManager.recordKey("a@example.com1");
		SessionManager.recordKey("b@example.com2");
		SessionManager.recordKey("a@example.com3");
		// The unknown keys are checked before the stored ones, which shows that refusing them
		// removes no stored key.
		assertFalse(SessionManager.isAcceptableKey("a@example.com9"));
		assertFalse(SessionManager.isAcceptableKey("123"));
		assertTrue(SessionManager.isAcceptableKey("a@example.com3"));
		// Recording a3 replaced a1 for the same user, while b2 stays valid.
		assertFalse(SessionManager.isAcceptableKey("a@example.com1"));
		assertTrue(SessionManager.isAcceptableKey("b@example.com2"));
	}

	@Test
	public void keyOlderThanTwoHoursIsRefusedAndRemoved() throws Exception {
		DatastoreService ds = DatastoreServiceFactory.getDatastoreService();
		// Stored keys are properties of this single entity, each holding the time its key was
		// recorded.
		Entity entity = new Entity(KeyFactory.createKey("OnPositive_Auth", "AuthData"));
		// Two hours is 7,200,000 ms, so this timestamp is 7,201,000 ms before now.
		entity.setProperty("a@example.com1", System.currentTimeMillis() - 2 * 60 * 60 * 1000 - 1000);
		ds.put(entity);
		assertFalse(SessionManager.isAcceptableKey("a@example.com1"));
		// The entity itself remains, since ds.get would throw if it were gone, and only this
		// property is cleared.
		assertNull(ds.get(entity.getKey()).getProperty("a@example.com1"));
	}

	@Test
	public void onlyLoopbackCallerIsLocal() {
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getLocalAddr()).thenReturn("127.0.0.1");
		// Successive calls return loopback, then a private address, then null, so only the first
		// check is local.
		when(req.getRemoteAddr()).thenReturn("127.0.0.1", "10.0.0.1", null);
		assertTrue(SessionManager.isLocal(req));
		assertFalse(SessionManager.isLocal(req));
		assertFalse(SessionManager.isLocal(req));
	}
}
