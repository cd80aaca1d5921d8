/*
 * A Link whose reference holds a brick id, as Folder.addBrick uses it.
 */
package de.quabetix.wissensapp.data;

public class BrickLink extends Link {
    
    public static final String TAG_NAME = "BAUSTEINVERWEIS";
    
}
