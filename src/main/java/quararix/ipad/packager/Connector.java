/*
 * Holds one application-wide ClientConnector and tells registered observers when a connection
 * opens or closes. Observers receive update(null, true) after a successful open and update(null,
 * false) when an existing connection is closed.
 */
package quararix.ipad.packager;

import java.util.HashSet;
import java.util.Observer;
import java.util.Set;

import quararix.sdk.ClientConnector;

public class Connector {
	
	private static Connector instance = new Connector();
	
	/**
	 * A set, so registering the same observer twice has no effect; notification order is not
	 * defined.
	 */
	private Set<Observer> observers = new HashSet<Observer>();
	
	private ClientConnector conn;
	
	public static Connector getInstance() {
		return instance;
	}
	
	public void addObserver(Observer o) {
		observers.add(o);
	}
	
	public boolean open(String url, String username, String password) {
    // Any previous connection is closed first, so its observers see false before the new attempt.
    close();
		try {
			conn = new ClientConnector(url);
			if (conn.open(username, password)) {
				for (Observer o : observers) {
					o.update(null, true);
				}
				return true;
			}
			// When login returns false the connector is dropped without observers being notified.
			conn = null;
		} catch (Exception e) {
		  // After an exception the half-built connector is closed, which notifies observers with
		  // false.
		  close();
    }
		return false;
	}
	
  public void close() {
    if (conn != null) {
      try {
        conn.close();
      } catch (Exception e) {
      }
      conn = null;
      for (Observer o : observers) {
        o.update(null, false);
      }
    }
  }
	
	public boolean isConnected() {
		return conn != null;
	}
	
	public ClientConnector getClientConnector() {
		return conn;
	}
	
}
