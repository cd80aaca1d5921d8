/*
 * A Link whose reference points to a service, named by LEISTUNGVERWEIS.
 */
package de.quabetix.wissensapp.data;

public class ServiceLink extends Link {
    
    public static final String TAG_NAME = "LEISTUNGVERWEIS";
    
}
