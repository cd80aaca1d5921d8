/*
 * Stores one row per download in the downloads table, pairing a brick id with a download
 * reference; DatabaseHelper looks rows up by brick_id.
 */
package de.quabetix.wissensapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "downloads")
public class BrickDownload {

	@DatabaseField(generatedId = true, columnName = "_id")
	public long id;
	
	@DatabaseField(columnName = "brick_id")
	public long brickId;
	
	@DatabaseField(columnName = "dl_reference")
	public long downloadReference;
	
}
