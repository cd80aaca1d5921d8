package de.quabetix.wissensapp;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.data.BrickLink;
import de.quabetix.wissensapp.data.Database;
import de.quabetix.wissensapp.data.DatabaseHelper;
import de.quabetix.wissensapp.data.KnowledgeDomain;
import de.quabetix.wissensapp.data.Portfolio;
import de.quabetix.wissensapp.data.User;
import de.quabetix.wissensapp.saf.R;
import de.quabetix.wissensapp.xml.XmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * The application: it holds the app's database helper, the knowledge base of the active WDB and
 * the downloaded files, and creates the own-files folders and the default databases on start.
 */
public class WissensApp extends Application {

	private static final String TAG = WissensApp.class.getSimpleName();

	private static final String KNOWLEDGE_BASE_FILE = "wissensbasis.xml";
	private static final String DOWNLOAD_DIR = "Bausteine";

	/**
	 * What deleteData() removed and what it could not remove, counted in files.
	 */
	public static class DeletionInfo {
		public int Deleted = 0;
		public int Failed = 0;
	}

	private DatabaseHelper databaseHelper = null;

	private List<KnowledgeDomain> knowledgeDomains = null;
	private List<Brick> bricks = null;

	@Override
	public void onCreate() {
		super.onCreate();
		File myFiles = new File(getFilesDir(), WissensActivity.DIR_MYFILES);
		for (String folder : new String[] { WissensActivity.FOLDER_AUDIO, WissensActivity.FOLDER_VIDEO, WissensActivity.FOLDER_PHOTO, WissensActivity.FOLDER_NOTES }) {
			new File(myFiles, folder).mkdirs();
		}

		RuntimeExceptionDao<Database, Integer> dao = getDatabaseHelper(this).getDatabaseDao();
		if (dao.countOf() == 0) {
			String[] names = getResources().getStringArray(R.array.wdb_names);
			String[] addresses = getResources().getStringArray(R.array.wdb_addresses);
			for (int i = 0; i < names.length; i++) {
				Database db = new Database(addresses[i], names[i]);
				db.IsActive = (i == 0);
				dao.create(db);
			}
		}
	}

	public static DatabaseHelper getDatabaseHelper(Context context) {
		WissensApp app = (WissensApp) context.getApplicationContext();
		if (app.databaseHelper == null) {
			app.databaseHelper = new DatabaseHelper(app);
		}
		return app.databaseHelper;
	}

	// ==================================================
	// Databases

	/**
	 * The entry marked active, or null when there is none.
	 */
	public Database getActiveDatabase() {
		List<Database> active = getDatabaseHelper(this).getDatabaseDao().queryForEq("active", true);
		return active.isEmpty() ? null : active.get(0);
	}

	/**
	 * Marks this entry as the only active one and as used now. The knowledge base in memory
	 * belongs to the former database, so it is dropped.
	 */
	public synchronized void setActiveDatabase(Database database) {
		RuntimeExceptionDao<Database, Integer> dao = getDatabaseHelper(this).getDatabaseDao();
		for (Database db : dao.queryForAll()) {
			db.IsActive = (db.ID == database.ID);
			if (db.IsActive) {
				db.LastUsed = System.currentTimeMillis();
			}
			dao.update(db);
		}
		knowledgeDomains = null;
		bricks = null;
	}

	// ==================================================
	// Knowledge base

	private File getKnowledgeBaseFile() {
		return new File(getFilesDir(), KNOWLEDGE_BASE_FILE);
	}

	/**
	 * Fetches the knowledge base of the active database with the user's credentials into the
	 * local file, sets the database's LastSync and parses it. On failure the former file stays.
	 *
	 * @return true when the fetch succeeded
	 */
	public boolean syncKnowledgeBase() {
		Database db = getActiveDatabase();
		if (db == null) {
			return false;
		}
		File temp = new File(getFilesDir(), KNOWLEDGE_BASE_FILE + ".part");
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(getUserCredentialsForUrl(db.Address + "?mode_Wissensbasis")).openConnection();
			try {
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, "Knowledge base not served: HTTP " + con.getResponseCode());
					return false;
				}
				FileUtils.copyInputStreamToFile(con.getInputStream(), temp);
			} finally {
				con.disconnect();
			}
		} catch (IOException e) {
			Log.w(TAG, "Knowledge base could not be fetched from '" + db.Address + "'", e);
			return false;
		}
		synchronized (this) {
			getKnowledgeBaseFile().delete();
			temp.renameTo(getKnowledgeBaseFile());
			knowledgeDomains = null;
			bricks = null;
			loadKnowledgeBase();
		}
		db.LastSync = System.currentTimeMillis();
		getDatabaseHelper(this).getDatabaseDao().update(db);
		return true;
	}

	/**
	 * Parses the local file once; does nothing when it is parsed already or missing.
	 */
	private synchronized void loadKnowledgeBase() {
		File file = getKnowledgeBaseFile();
		if (knowledgeDomains != null || !file.exists()) {
			return;
		}
		try {
			InputStream in = new FileInputStream(file);
			knowledgeDomains = XmlParser.getKnowledgeDomainsFromXml(in);
			in.close();
			in = new FileInputStream(file);
			bricks = XmlParser.getBricksFromXml(in);
			in.close();
		} catch (IOException e) {
			Log.e(TAG, "Knowledge base could not be read", e);
		}
	}

	public synchronized List<KnowledgeDomain> getKnowledgeDomains() {
		loadKnowledgeBase();
		return knowledgeDomains == null ? new ArrayList<KnowledgeDomain>() : knowledgeDomains;
	}

	public KnowledgeDomain getKnowledgeDomainById(long id) {
		return findDomain(getKnowledgeDomains(), id, null);
	}

	public KnowledgeDomain getKnowledgeDomainByTitle(String title) {
		return findDomain(getKnowledgeDomains(), 0, title);
	}

	/**
	 * Depth-first search by title when one is given, else by id.
	 */
	private static KnowledgeDomain findDomain(List<KnowledgeDomain> domains, long id, String title) {
		for (KnowledgeDomain domain : domains) {
			if (title != null ? title.equals(domain.title) : domain.id == id) {
				return domain;
			}
			KnowledgeDomain found = findDomain(domain.domains, id, title);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public synchronized List<Brick> getBricks() {
		loadKnowledgeBase();
		return bricks == null ? new ArrayList<Brick>() : bricks;
	}

	/**
	 * Loads the bricks when none are there yet, from the local file or else from the WDB, then
	 * runs the callback on the calling thread.
	 */
	public void getBricks(Runnable callback) {
		if (getBricks().isEmpty()) {
			syncKnowledgeBase();
		}
		callback.run();
	}

	/**
	 * The brick with this id, or null when it is unknown.
	 */
	public Brick getBrickById(long id) {
		for (Brick brick : getBricks()) {
			if (brick.id == id) {
				return brick;
			}
		}
		return null;
	}

	/**
	 * The bricks linked from this domain and every domain below it, each once, in link order.
	 */
	public List<Brick> getBricksWithKnowledgeDomainAsRoot(KnowledgeDomain root) {
		Set<Long> ids = new LinkedHashSet<Long>();
		collectBrickIds(root, ids);
		List<Brick> result = new ArrayList<Brick>(ids.size());
		for (Long id : ids) {
			Brick brick = getBrickById(id);
			if (brick != null) {
				result.add(brick);
			}
		}
		return result;
	}

	private static void collectBrickIds(KnowledgeDomain domain, Set<Long> ids) {
		for (BrickLink link : domain.brickLinks) {
			ids.add(link.reference);
		}
		for (KnowledgeDomain sub : domain.domains) {
			collectBrickIds(sub, ids);
		}
	}

	// ==================================================
	// User

	/**
	 * The account SettingsActivity stored, with its defaults; the demo account while its box is
	 * ticked.
	 */
	public User getCurrentUser() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences.getBoolean("use_demo_account", true)) {
			return new User("demo-user@account.example", "DEMO_PASSWORD");
		}
		return new User(preferences.getString("account_user", "demo-user@account.example"),
				preferences.getString("account_password", "DEMO_PASSWORD"));
	}

	public String getUserCredentialsForUrl(String url) {
		return getCredentialsForUrl(url, getCurrentUser());
	}

	/**
	 * Appends the account the way BrickView does for downloads, e.g. "…&usernameCms=a%40b&passwordUser=x".
	 */
	public static String getCredentialsForUrl(String url, User user) {
		return url + "&usernameCms=" + URLEncoder.encode(user.UserName) + "&passwordUser=" + URLEncoder.encode(user.Password);
	}

	// ==================================================
	// Files

	/**
	 * The downloads folder: each brick's file, preview and thumbnail.
	 */
	public static File getExternalStorageDir(Context context) {
		File base = context.getExternalFilesDir(null);
		File dir = new File(base != null ? base : context.getFilesDir(), DOWNLOAD_DIR);
		dir.mkdirs();
		return dir;
	}

	public static File getFile(Context context, Brick brick) {
		return getFile(context, brick.id);
	}

	public static File getFile(Context context, long brickId) {
		return new File(getExternalStorageDir(context), "baustein_" + brickId);
	}

	public static File getFileForPreview(Context context, Brick brick) {
		return new File(getExternalStorageDir(context), "vorschau_" + brick.id + ".png");
	}

	public static File getFileForThumbnail(Context context, Brick brick) {
		return new File(getExternalStorageDir(context), "thumbnail_" + brick.id + ".png");
	}

	/**
	 * The stored preview decoded, or null when there is none.
	 */
	public static Bitmap getPreviewForBrick(Context context, Brick brick) {
		return BitmapFactory.decodeFile(getFileForPreview(context, brick).getAbsolutePath());
	}

	public static Bitmap getThumbnailForBrick(Context context, Brick brick) {
		return BitmapFactory.decodeFile(getFileForThumbnail(context, brick).getAbsolutePath());
	}

	public DeletionInfo deleteData() {
		return deleteData(false);
	}

	/**
	 * Deletes every downloaded file; with knowledgeBase also the local knowledge base of the active
	 * database, as before a switch to another one.
	 */
	public DeletionInfo deleteData(boolean knowledgeBase) {
		DeletionInfo info = new DeletionInfo();
		File[] files = getExternalStorageDir(this).listFiles();
		for (File file : files) {
			if (file.delete()) {
				info.Deleted++;
			} else {
				info.Failed++;
			}
		}
		if (knowledgeBase) {
			synchronized (this) {
				getKnowledgeBaseFile().delete();
				knowledgeDomains = null;
				bricks = null;
			}
		}
		return info;
	}

	// ==================================================
	// Storage

	private static StatFs getStatFs() {
		return new StatFs(Environment.getExternalStorageDirectory().getPath());
	}

	public static long getTotalMemory() {
		return getStatFs().getTotalBytes();
	}

	public static long getFreeMemory() {
		return getStatFs().getAvailableBytes();
	}

	public static long getUsedMemory() {
		return getTotalMemory() - getFreeMemory();
	}

	public static String readableFileSize(long size) {
		return Toolkit.readableFileSize(size);
	}

	// ==================================================
	// Misc

	public ClipboardManager getClipboardManager() {
		return (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/**
	 * The first portfolio; one is created when there is none.
	 */
	public Portfolio getDefaultPortfolio() {
		DatabaseHelper helper = getDatabaseHelper(this);
		if (helper.getPortfolios().isEmpty()) {
			Portfolio portfolio = new Portfolio();
			portfolio.title = "Sammelmappe";
			helper.getPortfolioDao().create(portfolio);
		}
		return helper.getPortfolios().get(0);
	}

	public static void initializePDF(Activity activity) {
		com.radaee.pdf.Global.Init(activity);
	}

}
