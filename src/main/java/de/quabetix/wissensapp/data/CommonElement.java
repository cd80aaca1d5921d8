/*
 * Serializable base for brick, domain, process, service and group elements, giving each an id and
 * a title.
 */
package de.quabetix.wissensapp.data;

import java.io.Serializable;

public abstract class CommonElement implements Serializable {
    
    private static final long serialVersionUID = 1174113969191952245L;
    
    public long id;
    public String title;
    
}
