package de.quabetix.wissensapp.data;

/**
 * The account the app uses with the WDB, as SettingsActivity stores it.
 */
public class User {

	public String UserName = null;
	public String Password = null;

	public User(String UserName, String Password) {
		this.UserName = UserName;
		this.Password = Password;
	}

}
