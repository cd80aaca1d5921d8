/*
 * Row of the databases table, holding an address and a name. DatabaseHelper creates the table and
 * picks rows by last_use or last_sync.
 */
package de.quabetix.wissensapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "databases")
public class Database {
	
	@DatabaseField(generatedId = true, columnName = "id")
	public int ID = 0;
	
	@DatabaseField(columnName = "address")
	public String Address = null;
	
	@DatabaseField(columnName = "name")
	public String Name = null;
	
	/**
	 * Sort key for getLastSynchronizedDatabase; it stays zero unless set, so rows that were never
	 * synced sort after the timed ones.
	 */
	@DatabaseField(columnName = "last_sync")
	public long LastSync = 0;
	
	@DatabaseField(columnName = "last_use")
	public long LastUsed = 0;
	
	@DatabaseField(columnName = "active")
	public boolean IsActive = false;
	
	// ==================================================
	
	public Database() {
		// empty
	}
	
	public Database(String Address, String Name) {
		this.Address = Address;
		this.Name = Name;
	}
	
}
