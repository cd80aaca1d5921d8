/*
 * Opens the app's SQLite file through OrmLite, creates or upgrades its tables, and hands out one
 * cached DAO per entity class. Each DAO getter builds its DAO on first call and keeps it until
 * close() clears the cache. The list and lookup methods all go through those getters.
 * RuntimeExceptionDao rethrows SQL errors unchecked, and the query-builder methods wrap theirs in
 * RuntimeException themselves.
 */
package de.quabetix.wissensapp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	private static final String TAG = DatabaseHelper.class.getSimpleName();
	
	private static final String DATABASE_NAME = "wissensdb.db";
	/**
	 * Raise this only together with a new onUpgrade step; a file at version 3 runs only the
	 * oldVersion <= 3 step.
	 */
	private static final int DATABASE_VERSION = 4;
	
	/**
	 * Tables created by onCreate and emptied by clearDatabase, in this order. A new entity class
	 * needs an entry here and its own onUpgrade step.
	 */
	private static final Class<?>[] CLASSES = {
		Database.class,
		Portfolio.class,
		Folder.class,
		Note.class,
		BrickDownload.class
	};
	
	private RuntimeExceptionDao<Database, Integer> databaseRuntimeDao = null;
	private RuntimeExceptionDao<Portfolio, Integer> portfolioRuntimeDao = null;
	private RuntimeExceptionDao<Folder, Integer> folderRuntimeDao = null;
	private RuntimeExceptionDao<Note, Integer> noteRuntimeDao = null;
	private RuntimeExceptionDao<BrickDownload, Long> downloadRuntimeDao = null;
	
	private Context context;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			Log.d(TAG, "onCreate(...)");
			// Runs only for a fresh file. A failure is rethrown unchecked so the open fails
			// instead of continuing with tables missing.
			for (Class<?> clazz : CLASSES) {
				TableUtils.createTable(connectionSource, clazz);
			}
		} catch (SQLException ex) {
			Log.e(TAG, "Can't create database", ex);
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade(oldVersion=" + oldVersion + ", newVersion=" + newVersion + ")");
		// The steps fall through: oldVersion 1 runs all three blocks, creating the Portfolio,
		// Folder, Note and BrickDownload tables, while oldVersion 3 runs only the last. No step
		// alters or drops an existing table, so changing columns of an existing class needs its
		// own step.
		if (oldVersion <= 1) {
			try {
				Log.d(TAG, "Adding new Classes/Tables...");
				TableUtils.createTable(connectionSource, Portfolio.class);
				TableUtils.createTable(connectionSource, Folder.class);
			} catch (SQLException ex) {
				Log.e(TAG, "Can't update database", ex);
				throw new RuntimeException(ex);
			}
		}
		if (oldVersion <= 2) {
			try {
				Log.d(TAG, "Adding new Classes/Tables...");
				TableUtils.createTable(connectionSource, Note.class);
			} catch (SQLException ex) {
				Log.e(TAG, "Can't update database", ex);
				throw new RuntimeException(ex);
			}
		}
		if (oldVersion <= 3) {
			try {
				Log.d(TAG, "Adding new Classes/Tables...");
				TableUtils.createTable(connectionSource, BrickDownload.class);
			} catch (SQLException ex) {
				Log.e(TAG, "Can't update database", ex);
				throw new RuntimeException(ex);
			}
		}
	}

	@Override
	public void close() {
		// The cached DAOs are dropped before the helper closes, so the next getter builds a new
		// DAO instead of returning one made for the closed connection.
		databaseRuntimeDao = null;
		portfolioRuntimeDao = null;
		folderRuntimeDao = null;
		noteRuntimeDao = null;
		downloadRuntimeDao = null;
		super.close();
	}
	
	public void clearDatabase() {
		try {
			// Deletes every row but keeps the schema. A failure is logged and ends the loop, so
			// tables listed before the failing one stay cleared and later ones keep their rows.
			for (Class<?> clazz : CLASSES) {
				TableUtils.clearTable(getConnectionSource(), clazz);
			}
		} catch (SQLException exc) {
			Log.e(TAG, "Can't clear tables", exc);
			exc.printStackTrace();
		}
	}
	
	/**
	 * Builds the DAO on first use and returns that same instance until close().
	 */
	public RuntimeExceptionDao<Database, Integer> getDatabaseDao() {
		if (databaseRuntimeDao == null) {
			databaseRuntimeDao = getRuntimeExceptionDao(Database.class);
		}
		return databaseRuntimeDao;
	}
	
	/**
	 * Returns every stored Database row; an empty table yields an empty list.
	 */
	public List<Database> getDatabases() {
		RuntimeExceptionDao<Database, Integer> databases = getDatabaseDao();
		return databases.queryForAll();
	}
	
	public RuntimeExceptionDao<Portfolio, Integer> getPortfolioDao() {
		if (portfolioRuntimeDao == null) {
			portfolioRuntimeDao = getRuntimeExceptionDao(Portfolio.class);
		}
		return portfolioRuntimeDao;
	}
	
	public List<Portfolio> getPortfolios() {
		RuntimeExceptionDao<Portfolio, Integer> portfolios = getPortfolioDao();
		return portfolios.queryForAll();
	}
	
	public RuntimeExceptionDao<Folder, Integer> getFolderDao() {
		if (folderRuntimeDao == null) {
			folderRuntimeDao = getRuntimeExceptionDao(Folder.class);
		}
		return folderRuntimeDao;
	}
	
	public RuntimeExceptionDao<Note, Integer> getNoteDao() {
		if (noteRuntimeDao == null) {
			noteRuntimeDao = getRuntimeExceptionDao(Note.class);
		}
		return noteRuntimeDao;
	}
	
	public List<Note> getNotes() {
		RuntimeExceptionDao<Note, Integer> notes = getNoteDao();
		return notes.queryForAll();
	}
	
	public RuntimeExceptionDao<BrickDownload, Long> getBrickDownloadDao() {
		if (downloadRuntimeDao == null) {
			downloadRuntimeDao = getRuntimeExceptionDao(BrickDownload.class);
		}
		return downloadRuntimeDao;
	}
	
	public List<BrickDownload> getBrickDownloads() {
		RuntimeExceptionDao<BrickDownload, Long> downloads = getBrickDownloadDao();
		return downloads.queryForAll();
	}
	
	/**
	 * Looks up by the brick's id, so only the id of the Brick matters here.
	 */
	public BrickDownload getBrickDownload(Brick brick) {
		return getBrickDownload(brick.id);
	}
	
	public BrickDownload getBrickDownload(long brickId) {
		RuntimeExceptionDao<BrickDownload, Long> dao = getBrickDownloadDao();
		List<BrickDownload> downloads = dao.queryForEq("brick_id", brickId);
		// Returns the first row with that brick_id, or null when none exists. If several rows
		// match, the first one the query returns wins.
		return (downloads != null && !downloads.isEmpty() ? downloads.get(0) : null);
	}
	
	public Database getLastUsedDatabase() {
		try {
			RuntimeExceptionDao<Database, Integer> databases = getDatabaseDao();
			QueryBuilder<Database, Integer> queryBuilder = databases.queryBuilder();
			// Descending order puts the most recently used row first; queryForFirst returns it, or
			// null when the table is empty.
			queryBuilder.orderBy("last_use", false);
			PreparedQuery<Database> preparedQuery = queryBuilder.prepare();
			return databases.queryForFirst(preparedQuery);
		} catch (SQLException ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	public Database getLastSynchronizedDatabase() {
		try {
			RuntimeExceptionDao<Database, Integer> databases = getDatabaseDao();
			QueryBuilder<Database, Integer> queryBuilder = databases.queryBuilder();
			// Same as getLastUsedDatabase but ordered by last_sync, so it returns the most
			// recently synchronized row or null.
			queryBuilder.orderBy("last_sync", false);
			PreparedQuery<Database> preparedQuery = queryBuilder.prepare();
			return databases.queryForFirst(preparedQuery);
		} catch (SQLException ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	
}
