/*
 * A service element listing the brick links that make it up, in list order.
 */
package de.quabetix.wissensapp.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Leistung
 */
public class Service extends ProcessOrService {
    
    public static final String TAG_NAME = "LEISTUNG";
    
    public List<BrickLink> links = new ArrayList<BrickLink>();
    
}
