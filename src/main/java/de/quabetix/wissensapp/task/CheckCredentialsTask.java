package de.quabetix.wissensapp.task;

import android.os.AsyncTask;

import de.quabetix.wissensapp.WissensApp;
import de.quabetix.wissensapp.data.User;
import de.quabetix.wissensapp.xml.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the WDB at Credentials.DatabaseUrl for the login status of the given account. An
 * unreachable server ends the task with its IOException, which get() hands on wrapped in an
 * ExecutionException.
 */
public class CheckCredentialsTask extends AsyncTask<CheckCredentialsTask.Credentials, Void, Boolean> {

	public static class Credentials {
		public String UserName;
		public String Password;
		public String DatabaseUrl;
	}

	@Override
	protected Boolean doInBackground(Credentials... params) {
		Credentials c = params[0];
		String url = WissensApp.getCredentialsForUrl(c.DatabaseUrl + "?mode_LoginStatus", new User(c.UserName, c.Password));
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = con.getInputStream();
				return XmlParser.getLoginStatusFromXml(in).ok;
			} finally {
				con.disconnect();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
