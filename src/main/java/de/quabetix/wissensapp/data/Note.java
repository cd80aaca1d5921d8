/*
 * A user note stored in the notes table, with a title, its text and a date.
 */
package de.quabetix.wissensapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "notes")
public class Note implements Serializable {
    
    private static final long serialVersionUID = -8095222253818809014L;
    
    @DatabaseField(generatedId = true, columnName = "id")
    public int ID;
    
    /**
     * Width 64 sizes the column in the generated table SQL; SQLite does not enforce declared
     * lengths.
     */
    @DatabaseField(width = 64, columnName = "note_title")
    public String title;
    
    @DatabaseField(width = 16384, columnName = "note_text")
    public String text;
    
    /**
     * Defaults to the moment the note is constructed. The three-argument constructor replaces it,
     * storing a null as given.
     */
    @DatabaseField(columnName = "note_date")
    public Date date = new Date();
    
    public Note() {
        // empty
    }
    
    public Note(String title, String text) {
        this();
        this.title = title;
        this.text = text;
    }
    
    public Note(String title, String text, Date date) {
    	this();
    	this.title = title;
    	this.text = text;
    	this.date = date;
    }
    
}
