/*
 * A Link whose reference points to a process, named by PROZESSVERWEIS.
 */
package de.quabetix.wissensapp.data;

public class ProcessLink extends Link {
    
    public static final String TAG_NAME = "PROZESSVERWEIS";
    
}
