/*
 * Holds connection settings as nested read-only values: a connect timeout, an inactivity timeout,
 * and a list of connection methods, each with a type, a host list, a port and a driver block whose
 * retry settings are kept as strings.
 */
package uk.co.evrato.enmasse.model;

public class Config {
	@SuppressWarnings("unused") private ConfigMethod[] methods;
	@SuppressWarnings("unused") private int connect_timeout;
	@SuppressWarnings("unused") private int inactivity_timeout;
	
	/**
	 * The constructor sets nothing, so until the fields are filled from outside, getMethods
	 * returns null and both timeouts return zero.
	 */
	public Config() {
		
	}
	
	public int getInactivityTimeout() {
		return inactivity_timeout;
	}
	
	public int getConnectTimeout() {
		return connect_timeout;
	}
	
	public ConfigMethod[] getMethods() {
		return methods;
	}
	
	public static class ConfigMethod {
		@SuppressWarnings("unused") private String type;
		@SuppressWarnings("unused") private String[] hosts;
		@SuppressWarnings("unused") private int port;
		@SuppressWarnings("unused") private ConfigDriver driver;
		
		public ConfigMethod() {
			
		}
		
		public String getType() {
			return type;
		}
		
		public String[] getHosts() {
			return hosts;
		}
		
		public int getPort() {
			return port;
		}
		
		public ConfigDriver getDriver() {
			return driver;
		}
		
		public static class ConfigDriver {
			/**
			 * Retry count and retry delay are held as strings, so callers must parse them, and
			 * both getters return null when unset.
			 */
			@SuppressWarnings("unused") private String request_retries;
			@SuppressWarnings("unused") private String request_retry_delay;
			
			public ConfigDriver() {
				
			}
			
			public String getRequestRetryDelay() {
				return request_retry_delay;
			}
			
			public String getRequestRetries() {
				return request_retries;
			}
		}
	}
}
