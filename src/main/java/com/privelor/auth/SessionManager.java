package com.privelor.auth;

import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * This class manages session entities in data store
 * Having right user rights is not enough to do security-critical
 * actions on server
 * To continue, the user should establish 'trusted session id'.
 * Trusted session id is recorded by this class
 * and is valid only for two hours
 * 
 *
 */
public class SessionManager {

	private static final AtomicInteger working = new AtomicInteger();
	
	
	/**
	 * 
	 * Returns true if a key transmitted from admin application
	 * is still valid
	 * Cleans old records in data store, if neccessary
	 * 
	 * @param value the session key to check
	 * @return true if a key transmitted from admin application
	 * is still valid
	 */
	public static boolean isAcceptableKey(String value) {
		try{
		// The call is counted for the whole datastore access, and isWorking reports whether any call is.
		working.incrementAndGet();
		// An empty key is rejected before any datastore read.
		if (value.length()==0){
			return false;
		}
		Entity entity=null;
		try {
			entity = DatastoreServiceFactory.getDatastoreService().get(
					getKey());
		} catch (EntityNotFoundException e1) {
			return false;
		}
		Map<String, Object> properties = entity.getProperties();
		boolean changes = false;
		//User name is a prefix of a key
		int pos=value.length()-1;
		for (;pos>=0;pos--){
			char charAt = value.charAt(pos);
			if (!Character.isDigit(charAt)&&charAt!='-'){
				break;
			}
		}
		String prefix=value.substring(0,pos+1);
		for (String s:properties.keySet()) {
			Long property = (Long) entity.getProperty(s);
			if (property != null) {
				// If at least one key is expired,
				// We would clean database
				long delta = (System.currentTimeMillis() - property)
						/ 1000;
				// 2 * 60 * 60 = 7200 seconds, the two-hour lifetime.
				if (delta >= 2 * 60 * 60) {
					entity.removeProperty(s);
					changes = true;
				}
			}
		}
		// This loop iterates over a copy because removing properties changes the key set.
		for (String s:new HashSet<>(properties.keySet())) {
			if (prefix.length()>0&&s.startsWith(prefix)&&entity.hasProperty(value)) {
				if (!s.equals(value)){
					//If we've aquired a NEW session id for a user,
					//We must eliminate ALL previous sessions for that user
					//Only single session per user is alowed
					entity.removeProperty(s);
					changes = true;
				}
			}
		}
		// The entity is written back only when a stale or superseded key was removed.
		if (changes) {
			DatastoreServiceFactory.getDatastoreService().put(entity);
		}
		Long property = (Long) entity.getProperty(value);
		if (property!=null){
			long delta = (System.currentTimeMillis() - property)
			/ 1000;
			return delta< 2 * 60 * 60;
		}
		return false;
		}finally{
			working.decrementAndGet();
		}
	}

	public static void recordKey(String value) {
		try{
		working.incrementAndGet();
		Entity entity = null;
		try {
			entity = DatastoreServiceFactory.getDatastoreService().get(
					getKey());
		} catch (EntityNotFoundException e1) {
			// We need to create a new entity
			entity = new Entity(getKey());
		}
		// Recording an existing key again resets its two-hour window.
		entity.setProperty(value, System.currentTimeMillis());
		DatastoreServiceFactory.getDatastoreService().put(entity);
		}finally{
			working.decrementAndGet();
		}
	}

	private static Key getKey() {
		// Every session key is stored as a property of this single entity, with the value being
		// its record time.
		return KeyFactory.createKey("OnPositive_Auth", "AuthData");
	}

	/**
	 * 
	 * @param req the request to check
	 * @return true if request was sent from local address
	 */
	public static boolean isLocal(HttpServletRequest req) {
		String remoteAddr = req.getRemoteAddr();
		if (remoteAddr!=null&&remoteAddr.equals("127.0.0.1")){
			return true;
		}
		return false;
	}
	
	public synchronized static boolean isWorking(){
		return working.get()>0;
	}
	
}
