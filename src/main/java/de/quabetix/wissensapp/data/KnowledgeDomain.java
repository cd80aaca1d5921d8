/*
 * Knowledge domain node holding links to bricks, services and processes, counters for each kind,
 * and nested sub-domains, forming a tree.
 */
package de.quabetix.wissensapp.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Wisssensgebiet
 */
public class KnowledgeDomain extends CommonElement {
    
    public static final String TAG_NAME = "WISSENSGEBIET";
    public static final String TAG_NAME_BRICK_LINKS = "BAUSTEINVERWEISE";
    public static final String TAG_NAME_SERVICE_LINKS = "LEISTUNGVERWEISE";
    public static final String TAG_NAME_PROCESS_LINKS = "PROZESSVERWEISE";
    public static final String MIME = "application/wissensapp-domain";
    
    public long brickIdForDescription;
    public long numOfBricks;
    public long numOfProcesses;
    public long numOfServices;
    
    public List<BrickLink> brickLinks = new ArrayList<BrickLink>();
    public List<ServiceLink> serviceLinks = new ArrayList<ServiceLink>();
    public List<ProcessLink> processLinks = new ArrayList<ProcessLink>();
    public List<KnowledgeDomain> domains = new ArrayList<KnowledgeDomain>();
    
    /**
     * Checks only brick links, recursing through sub-domains. Service links, process links and the
     * num counters are not consulted, so a domain with only service links counts as empty. A null
     * domains list counts as having no children.
     */
    public boolean isEmpty() {
        boolean empty = true;
        empty &= brickLinks.isEmpty();
        if (domains != null) {
            for (KnowledgeDomain domain : domains) {
                empty &= domain.isEmpty();
            }
        }
        return empty;
    }
    
}
