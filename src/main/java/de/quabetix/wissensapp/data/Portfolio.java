/*
 * A portfolio row grouping folders; each Folder points back to it through its portfolio_id column.
 */
package de.quabetix.wissensapp.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "portfolios")
public class Portfolio implements Serializable {
	
	private static final long serialVersionUID = -2771660742056776456L;
	
	@DatabaseField(generatedId = true, columnName = "id")
	public int ID = 0;
	
	@DatabaseField(columnName = "title")
	public String title;
	
	@DatabaseField(columnName = "description")
	public String description;
	
    /**
     * OrmLite fills this when a portfolio is read through its DAO, with the folders whose
     * portfolio_id equals this ID. It is null on a portfolio made with new.
     */
    @ForeignCollectionField
    public ForeignCollection<Folder> folders;
	
}
