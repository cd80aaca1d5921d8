package de.quabetix.wissensapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.data.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WissensAppTest extends WdbTestBase {

	@Test
	public void firstStartCreatesOwnFoldersAndTheDatabases() {
		for (String folder : new String[] { "FOLDER_AUDIO", "FOLDER_VIDEO", "FOLDER_PHOTO", "FOLDER_NOTES" }) {
			assertTrue(new File(app().getFilesDir(), "MYFILES/" + folder).isDirectory());
		}
		List<Database> databases = WissensApp.getDatabaseHelper(app()).getDatabases();
		assertEquals(2, databases.size());
		assertEquals("SAF-Wissensdatenbank", app().getActiveDatabase().Name);
		// No sync has run yet, so the active database's last-sync time is still 0.
		assertEquals(0, app().getActiveDatabase().LastSync);
	}

	@Test
	public void activatingADatabaseLeavesItTheOnlyActiveOne() {
		// Index 1 is the second of the two databases made on first start.
		Database test = WissensApp.getDatabaseHelper(app()).getDatabases().get(1);
		app().setActiveDatabase(test);
		int active = 0;
		for (Database db : WissensApp.getDatabaseHelper(app()).getDatabases()) {
			active += db.IsActive ? 1 : 0;
		}
		// Setting one database active must clear the flag on every other one, so exactly one
		// counts.
		assertEquals(1, active);
		assertEquals(test.ID, app().getActiveDatabase().ID);
		assertTrue(app().getActiveDatabase().LastUsed > 0);
		assertEquals(test.ID, WissensApp.getDatabaseHelper(app()).getLastUsedDatabase().ID);
	}

	@Test
	public void domainsAndBricksAreFoundByIdAndTitle() {
		assertTrue(app().syncKnowledgeBase());
		assertTrue(app().getActiveDatabase().LastSync > 0);
		assertEquals("Brandschutz", app().getKnowledgeDomainById(4).title);
		assertEquals(3, app().getKnowledgeDomainByTitle("Qualitätsmanagement").id);
		// Unknown ids give null rather than throwing.
		assertNull(app().getKnowledgeDomainById(99));
		assertNull(app().getBrickById(99));
		assertEquals("QM-Handbuch", app().getBrickById(2).title);
		// the server's own address in the URLs
		assertEquals("http://localhost:18765/wdb?mode_DownloadBaustein&datei=qm-handbuch.html", app().getBrickById(2).urls.media);
	}

	@Test
	public void bricksBelowADomainComeOnceEach() {
		assertTrue(app().syncKnowledgeBase());
		List<Long> ids = new ArrayList<Long>();
		for (Brick brick : app().getBricksWithKnowledgeDomainAsRoot(app().getKnowledgeDomainById(2))) {
			ids.add(brick.id);
		}
		// brick 3 is linked from "Arbeitssicherheit" and from "Brandschutz" below it
		assertEquals(List.of(1L, 3L, 7L, 4L), ids);
	}

	@Test
	public void bricksAreFetchedWhenMissing() {
		final List<Integer> seen = new ArrayList<Integer>();
		// The callback runs once, after the missing bricks were fetched, and it sees all 8 of them
		// by the time getBricks returns.
		app().getBricks(() -> seen.add(app().getBricks().size()));
		assertEquals(List.of(8), seen);
	}

	@Test
	public void credentialsAreAppendedEncoded() {
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean("use_demo_account", false).putString("account_user", "max@saf.example").putString("account_password", "a&b c").commit();
		// Form encoding turns @ into %40, & into %26 and the space into +, so the password's &
		// cannot start a new query parameter.
		assertEquals("u?x&usernameCms=max%40saf.example&passwordUser=a%26b+c", app().getUserCredentialsForUrl("u?x"));
	}

	@Test
	public void deleteDataCountsDeletedAndFailedFiles() throws Exception {
		assertTrue(app().syncKnowledgeBase());
		WissensApp.getFile(app(), 1).createNewFile();
		WissensApp.getFileForPreview(app(), app().getBrickById(1)).createNewFile();
		File busy = new File(WissensApp.getExternalStorageDir(app()), "ordner");
		new File(busy, "datei").getParentFile().mkdirs();
		new File(busy, "datei").createNewFile();

		WissensApp.DeletionInfo info = app().deleteData();
		assertEquals(2, info.Deleted);
		// Of the two files and the folder that still holds a file, two deletions succeed and one
		// fails.
		assertEquals(1, info.Failed);
		assertFalse(WissensApp.getFile(app(), 1).exists());
		// Without an argument the synced bricks stay; deleteData(true) below also clears them.
		assertEquals(8, app().getBricks().size());

		app().deleteData(true);
		assertTrue(app().getBricks().isEmpty());
	}

	@Test
	public void defaultPortfolioIsCreatedOnce() {
		// A second call returns the portfolio that the first call made instead of adding another.
		assertEquals(app().getDefaultPortfolio().ID, app().getDefaultPortfolio().ID);
		assertEquals(1, WissensApp.getDatabaseHelper(app()).getPortfolios().size());
	}
}
