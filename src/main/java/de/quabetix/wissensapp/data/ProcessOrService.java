package de.quabetix.wissensapp.data;

/**
 * Base class for Prozess and Leistung
 */
public abstract class ProcessOrService extends CommonElement {
    
    /**
     * Id of the brick that holds this element's description.
     */
    public long brickIdForDescription;
    public long timestamp;
    
}
