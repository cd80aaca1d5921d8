/*
 * Stores a user folder with its title, description, owning portfolio and an ordered list of brick
 * ids. The list lives in one string column. BrickDataPersister joins the ids with ';' on write and
 * splits them back into Longs on read. The add and remove methods only change the in-memory list
 * until the folder is saved through its DAO.
 */
package de.quabetix.wissensapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "folders")
public class Folder implements Serializable {
    
    private static final long serialVersionUID = -8194720094842342340L;
    
    @DatabaseField(generatedId = true, columnName = "id")
    public int ID = 0;
    
    @DatabaseField(columnName = "title")
    public String title;
    
    @DatabaseField(columnName = "description")
    public String description;
    
    /**
     * Stored through BrickDataPersister as text such as "12;7;12"; order and duplicates survive a
     * round trip.
     */
    @DatabaseField(columnName = "bricks", persisterClass = BrickDataPersister.class)
    public List<Long> bricks = new ArrayList<Long>(0);
    
    /**
     * The column holds the portfolio's id. foreignAutoRefresh loads the full Portfolio whenever a
     * folder is read, and Portfolio.folders gathers the folders that point back.
     */
    @DatabaseField(columnName = "portfolio_id", foreign = true, foreignAutoRefresh = true)
    public Portfolio portfolio;
    
    // =========================================
    
    public Folder() {
        // empty
    }
    
    public Folder(String title, String description) {
        this();
        this.title = title;
        this.description = description;
    }
    
    public void addBrick(Brick brick) {
        addBrick(brick.id);
    }
    
    public void addBrick(BrickLink brickLink) {
        addBrick(brickLink.reference);
    }
    
    /**
     * Appends without checking for duplicates, so adding id 7 twice stores it twice.
     */
    public void addBrick(long brickId) {
        bricks.add(Long.valueOf(brickId));
    }
    
    public void removeBrick(Brick brick) {
        removeBrick(brick.id);
    }
    
    public void removeBrick(BrickLink brickLink) {
        removeBrick(brickLink.reference);
    }
    
    public void removeBrick(long brickId) {
        // Boxing selects List.remove(Object), which removes only the first matching id: [7, 3, 7]
        // becomes [3, 7]. An id not in the list changes nothing.
        bricks.remove(Long.valueOf(brickId));
    }
    
    public void removeBrickAt(int position) {
        // Removes by list index, not by id; an index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        bricks.remove(position);
    }
    
    public void clearBricks() {
        bricks.clear();
    }
    
    /**
     * OrmLite persister that maps a List<Long> field to a STRING column; OrmLite obtains it
     * through the static getSingleton method.
     */
    public static class BrickDataPersister extends StringType {
        
        // *** SINGLETON STUFF ***
        
        private final static BrickDataPersister instance = new BrickDataPersister();
        
        public static StringType getSingleton() {
            return BrickDataPersister.getInstance();
        }
        
        protected BrickDataPersister() {
            super(SqlType.STRING, new Class[] { List.class });
        }
        
        public static BrickDataPersister getInstance() {
            return instance;
        }
        
        // *** LOGIC *** 
        
        private static final String NULL_OR_EMPTY = "";
        
        @Override
        public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
            // A null list and an empty list are both written as the empty string, so a null field
            // reads back as an empty list.
            if (javaObject == null || ((List<?>) javaObject).isEmpty()) {
                return NULL_OR_EMPTY;
            }
            List<Long> bricks = (List<Long>) javaObject;
            StringBuilder builder = new StringBuilder();
            int cnt = bricks.size();
            // Separators go only between items: [12, 7] becomes "12;7", with no trailing ';'.
            for (int i = 0; i < cnt; i++) {
                builder.append(bricks.get(i));
                if (i < cnt-1) {
                    builder.append(';');
                }
            }
            return builder.toString();
        }
        
        @Override
        public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        	final List<Long> bricks;
        	// A null column value yields an empty list. Otherwise empty pieces are skipped, so ""
        	// gives [] and "12;7" gives [12, 7]. A non-numeric piece throws NumberFormatException.
        	if (sqlArg == null) {
        		bricks = new ArrayList<Long>(0);
        	} else {
        		String[] ids = ((String) sqlArg).split(";");
        		bricks = new ArrayList<Long>(ids.length);
        		for (String id : ids) {
        			if (!id.isEmpty()) {
        				bricks.add(Long.valueOf(id));
        			}
        		}
        	}
            return bricks;
        }
        
        @Override
        public Object resultToJava(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
            // Reads the raw string through StringType, then parses it with sqlArgToJava, so result
            // rows and direct arguments share one conversion.
            Object value = super.resultToSqlArg(fieldType, results, columnPos);
            return sqlArgToJava(fieldType, value, columnPos);
        }
        
    }
    
}
