/*
 * A named group within a process, with a description and an ordered list of brick links.
 */
package de.quabetix.wissensapp.data;

import java.util.ArrayList;
import java.util.List;

/**
 * ProzessGruppe
 */
public class ProcessGroup extends CommonElement {
    
    public static final String TAG_NAME = "PROZESSGRUPPE";
    
    public String description;
    public List<BrickLink> links = new ArrayList<BrickLink>();
}
