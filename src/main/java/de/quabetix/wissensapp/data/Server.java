/*
 * A serializable server address held as separate protocol, host, port and path strings. The port
 * is kept as text, not as a number.
 */
package de.quabetix.wissensapp.data;

import java.io.Serializable;

public class Server implements Serializable {
    
    private static final long serialVersionUID = -330905121704051779L;
    
    public String Protocol;
    public String Address;
    public String Port;
    public String Path;
    
    // ===============================
    
    public Server() {
        // empty
    }
    
    /**
     * Leaves Path null, so any code building a URL from this Server must handle a missing path.
     */
    public Server(String protocol, String address, String port) {
        this(protocol, address, port, null);
    }
    
    public Server(String protocol, String address, String port, String path) {
        this.Protocol = protocol;
        this.Address = address;
        this.Port = port;
        this.Path = path;
    }
    
}
