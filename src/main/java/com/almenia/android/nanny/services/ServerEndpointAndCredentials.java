/*
 * Builds the server URLs from a base address and holds the fixed login constants. The base address
 * comes from the nanny.endpoint system property and falls back to the production address; the
 * device and error URLs add paths to it.
 */
package com.almenia.android.nanny.services;

public class ServerEndpointAndCredentials {

	public static final String USER = "demo-user";
	public static final String PASSWORD = "YOUR_PASSWORD";

    private static final String PROD_ENDPOINT = "https://api.example";
    private static final String DEV_ENDPOINT = "http://staging.example";

	public static String getEndpoint() {

        return System.getProperty("nanny.endpoint", PROD_ENDPOINT);
	}

	public static String getDeviceURL() {
        return getEndpoint() + "/device";
	}

    public static String getErrorURL() {
        return getEndpoint() + "/logError";
    }

	public static final String ERROR_CALL_URL = "https://api.example/logError";
}
