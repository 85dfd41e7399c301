/*
 * Holds shared constants for the app: two server endpoint URLs and two retry settings, all
 * implicitly public, static and final as interface fields.
 */
package com.ralrolor.whereiam_app.userdatabase;

public interface ConfigData {

	final static String SERVER_EXISTUSER = "http://whereiam-server.example/WhereIamPHP/existidcode.php";

	final static String SERVER_READPOSITIONS = "http://whereiam-server.example/WhereIamPHP/readpositions.php";
	
	// Constants

	final static int MAX_ATTEMPTS = 5;
	final static int BACKOFF_MILLI_SECONDS = 1000;
}
