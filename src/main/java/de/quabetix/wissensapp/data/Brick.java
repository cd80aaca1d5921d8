/*
 * Holds one knowledge brick: authorship, size and runtime figures, keywords, its media type and
 * its preview and media URLs. getDownloadURL builds the fetch address from the media URL.
 * MediaType maps short type codes to German display labels.
 */
package de.quabetix.wissensapp.data;

import java.io.Serializable;

/**
 * Wissensbaustein
 */
public class Brick extends CommonElement {
    
    public static final String TAG_NAME = "BAUSTEIN";
    public static final String MIME = "application/wissensapp-brick";
    
    private static final long serialVersionUID = 3125094583619880302L;
    
    public String author;
    public String publisher;
    public String timestamp;
    
    public long mediaSize;
    public long runtime;
    
    public Urls urls = new Urls();
    public String[] keywords;
    
    public MediaType mediaType;
    
    @Override
    public String toString() {
        return "Brick(" + id + "): " + title;
    }
    
    public String getDownloadURL(String credentials) {
        final String url;
        // Credentials are appended only to URLs containing mode_DownloadBaustein. Any other URL is
        // returned untouched, and a null media URL throws NullPointerException.
        if (urls.media.contains("mode_DownloadBaustein")) {
            url = urls.media.concat(credentials);
        } else {
            url = urls.media;
        }
        return url;
    }
    
    /**
     * This is a non-static inner class, so each Urls keeps a reference to its Brick, and
     * serializing it also writes that Brick.
     */
    public class Urls implements Serializable {
        private static final long serialVersionUID = 3203444605703589150L;
        public String preview;
        public String media;
    }
    
    public enum MediaType {
        UNKNOWN("", "Alle Dateitypen"),
        PDF("pdf", "PDF-Dokumente"),
        HTML("html", "HTML-Dateien"),
        VIDEO("video", "Videodateien"),
        AUDIO("audio", "Audiodateien"),
        URL("url", "URLs/Links");
        
        private String value;
        private String name;
        
        private MediaType(String value, String name) {
            this.value = value;
            this.name = name;
        }
        
        /**
         * The match is exact and case-sensitive: "PDF" or "" give UNKNOWN, and a null value throws
         * NullPointerException.
         */
        public static MediaType byValue(String value) {
            return (value.equals("pdf")   ? PDF
                : (value.equals("html")  ? HTML
                : (value.equals("video") ? VIDEO
                : (value.equals("audio") ? AUDIO 
                : (value.equals("url")   ? URL
                : UNKNOWN)))));
        }
        
        /**
         * Returns the display label; for example, AUDIO gives "Audiodateien".
         */
        public String getName() {
            return name;
        }
    }
    
}
