/*
 * Result of a login check; ok stays false unless it is set.
 */
package de.quabetix.wissensapp.data;

public class LoginStatus {
    
	public static final String TAG_NAME = "LOGINSTATUS";
    public boolean ok = false;
    
}
