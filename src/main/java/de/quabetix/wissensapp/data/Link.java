/*
 * Base for typed links: the id of the linked element and a priority.
 */
package de.quabetix.wissensapp.data;

public class Link {
    
    public int priority;
    public long reference;
    
}
