/*
 * A process element whose content is split into process groups of brick links.
 */
package de.quabetix.wissensapp.data;

import java.util.List;

/**
 * Prozess
 */
public class Process extends ProcessOrService {
    
    public static final String TAG_NAME = "PROZESS";
    
    public List<ProcessGroup> groups;
    
}
