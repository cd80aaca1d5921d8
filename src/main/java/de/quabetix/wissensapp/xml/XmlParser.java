/*
 * Turns XML from input streams into the app's data objects: a login status, lists of bricks and
 * processes, and trees of knowledge domains. Each public method calls initParser, which points one
 * static pull parser, created on first use, at the given stream. The method then walks parser
 * events and builds objects from the attributes of the elements it recognises. Shared helpers read
 * the id and title every element carries and parse numbers with a fallback. Knowledge domains
 * recurse through parseKnowledgeDomain to collect child domains and their brick, process and
 * service links. XmlPullParserException and IOException are printed, and whatever was built so far
 * is returned.
 */
package de.quabetix.wissensapp.xml;

import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.data.BrickLink;
import de.quabetix.wissensapp.data.CommonElement;
import de.quabetix.wissensapp.data.KnowledgeDomain;
import de.quabetix.wissensapp.data.LoginStatus;
import de.quabetix.wissensapp.data.Process;
import de.quabetix.wissensapp.data.ProcessLink;
import de.quabetix.wissensapp.data.ServiceLink;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser {
    
    // XML Root element
    public static final String TAG_NAME_ROOT = "ROOT";
    
    // XML Keys
    public static final String TAG_NAME_KNOWLEDGE_DOMAINS = "WISSENSGEBIETE";
    public static final String TAG_NAME_BRICKS = "BAUSTEINE";
    public static final String TAG_NAME_PROCESSES = "PROZESSE";
    public static final String TAG_NAME_SERVICES = "LEISTUNGEN";
    
    private static final String TAG = XmlParser.class.getSimpleName();
    
    /**
     * Created on the first initParser call and then reused by every later call.
     */
    private static XmlPullParserFactory factory = null;
    /**
     * A single parser shared by every public method. setInput rebinds it to each new stream, so
     * one parse must finish before the next one starts.
     */
    private static XmlPullParser parser = null;
    
    /**
     * Reads the ok attribute of LOGINSTATUS. Boolean.parseBoolean gives true only for "true" in
     * any letter case, so "TRUE" gives true, while "yes" or a missing attribute (null) gives
     * false.
     */
    public static LoginStatus getLoginStatusFromXml( InputStream inputStream ) {

        LoginStatus loginStatus = new LoginStatus();
        
        try {
            initParser( inputStream );
            
            // Lets the loop stop at the closing LOGINSTATUS tag, so anything after it in the
            // stream is never read.
            boolean isFinished = false;
            int eventType = parser.getEventType();

            while( !isFinished && eventType != XmlPullParser.END_DOCUMENT ) {

                switch( eventType ) {

                    case XmlPullParser.START_TAG:
                        String name = parser.getName();

                        if( name.equals( "LOGINSTATUS" ) ) {

                            // <LOGINSTATUS ok="" ...

                            loginStatus.ok = Boolean.parseBoolean( 
                                    parser.getAttributeValue( null, "ok" ) );
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if( parser.getName().equals( "LOGINSTATUS" ) ) {
                            isFinished = true;
                        }
                        break;

                }
                eventType = parser.next();
            }

            // Reached only when the loop ends without an exception.
            inputStream.close();
            
        } catch( XmlPullParserException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            e.printStackTrace();
        }
        
        return loginStatus;
    }
    
    /**
     * Builds the list at the opening BAUSTEINE tag. Each BAUSTEIN is filled from its attributes at
     * its opening tag and added at its closing tag.
     */
    public static List< Brick > getBricksFromXml( InputStream inputStream ) {
        
        List< Brick > bricks = null;
        
        try {
            initParser( inputStream );
            
            Brick brick = null;
            
            int eventType = parser.getEventType();
            
            while( eventType != XmlPullParser.END_DOCUMENT ) {
                
                switch( eventType ) {
                
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        
                        if( name.equals( "BAUSTEINE" ) ) {
                            bricks = new ArrayList< Brick >();
                        } else if( name.equals( "BAUSTEIN" ) ) {
                            
                            // The brick stays in this local until its closing tag. Child elements
                            // inside it do not change it.
                            brick = new Brick();
                            
                            // <BAUSTEIN id="" titel="" ...
                            parseCommonElement( brick, parser );
                            
                            // <BAUSTEIN ... timestamp="" schlagworte="" vorschaubildUrl="" mediumUrl="" mediumTyp="" autor="" herausgeber="" spieldauer="" mediumSizeBytes="" ...
                            brick.timestamp = parser.getAttributeValue( null, "timestamp" );
                            // Splits on semicolons, so "a;b;c" becomes three keywords and an empty
                            // attribute becomes one empty string.
                            brick.keywords = parser.getAttributeValue( null, "schlagworte" ).split( ";" );
                            brick.urls.preview = parser.getAttributeValue( null, "vorschaubildUrl" );
                            brick.urls.media = parser.getAttributeValue( null, "mediumUrl" );
                            brick.mediaType = Brick.MediaType.byValue( parser.getAttributeValue( null, "mediumTyp" ) );
                            brick.author = parser.getAttributeValue( null, "autor" );
                            brick.publisher = parser.getAttributeValue( null, "herausgeber" );
                            // The int literal 0 selects the int overload: "90" gives 90, and a
                            // missing or non-numeric value gives 0.
                            brick.runtime = tryToParse( parser.getAttributeValue( null, "spieldauer" ), 0 );
                            // 0L selects the long overload, so sizes beyond the int range, such as
                            // 3000000000, keep their value.
                            brick.mediaSize = tryToParse( parser.getAttributeValue( null, "mediumSizeBytes" ), 0L );
                        }
                        
                        break;
                        
                    case XmlPullParser.END_TAG:
                        
                        name = parser.getName();
                        if( name.equals( "BAUSTEIN" ) ) {
                            // Stores the brick that this closing tag completes, then clears the
                            // local so the next BAUSTEIN starts fresh.
                            bricks.add( brick );
                            brick = null;
                        } else if( name.equals( "BAUSTEINE" ) ) {
                            // This break leaves only the switch, so the loop keeps reading until
                            // END_DOCUMENT.
                            break;
                        }
                        
                        break;
                
                }
                
                eventType = parser.next();
            }
        
            inputStream.close();
        } catch( XmlPullParserException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            e.printStackTrace();
        }
        
        // Null when no BAUSTEINE element was seen before the document ended or an exception
        // stopped parsing.
        return bricks;
    }
    
    /**
     * Follows the same pattern as getBricksFromXml, but reads only id and title for each PROZESS.
     */
    public static List< Process > getProcessesFromXml( InputStream inputStream ) {
        
        List< Process > processes = null;
        
        try {
            initParser( inputStream );
            
            Process process = null;
            
            int eventType = parser.getEventType();
            
            while( eventType != XmlPullParser.END_DOCUMENT ) {

                switch( eventType ) {

                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        
                        if( name.equals( "PROZESS" ) ) {
                            process = new Process();
                            
                            // <PROZESS id="" titel="" ...
                            parseCommonElement( process, parser );
                        } else if( name.equals( "PROZESSE" ) ) {
                            processes = new ArrayList< Process >();
                        }
                        
                        break;

                    case XmlPullParser.END_TAG:

                        name = parser.getName();
                        if( name.equals( "PROZESS" ) ) {
                            // A closing PROZESS tag with no process pending is ignored.
                            if( process != null ) {
                                processes.add( process );
                                process = null;
                            }
                        } else if( name.equals( "PROZESSE" ) ) {
                            break;
                        }

                        break;

                }

                eventType = parser.next();
            }
        
            inputStream.close();
        } catch( XmlPullParserException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            e.printStackTrace();
        }
        
        return processes;
    }
    
    public static List< KnowledgeDomain > getKnowledgeDomainsFromXml( InputStream inputStream ) {
        
        List< KnowledgeDomain > knowledgeDomains = null;
        
        try {
            initParser( inputStream );
            
            Stack< KnowledgeDomain > knowledgeDomainStack = new Stack< KnowledgeDomain >();
            
            int eventType = parser.getEventType();
            
            while( eventType != XmlPullParser.END_DOCUMENT ) {
                
                switch( eventType ) {
                
                    case XmlPullParser.START_TAG:
                        
                        String name = parser.getName();
                        if( name.equals( "WISSENSGEBIET" ) ) {
                            // parseKnowledgeDomain consumes this domain's whole subtree and
                            // returns at its closing tag. Deeper domains therefore end up nested
                            // inside it, and only top-level domains are added to this list.
                            knowledgeDomains.add( parseKnowledgeDomain( parser, true ) );
                        } else if( name.equals( "WISSENSGEBIETE" ) ) {
                            knowledgeDomains = new ArrayList< KnowledgeDomain >();
                        }
                        
                        break;
                
                    case XmlPullParser.END_TAG:
                        
                        if( parser.getName().equals( "WISSENSGEBIETE" ) ) {
                            // Returns as soon as the list closes, so the stream is closed here.
                            inputStream.close();
                            // The list is complete once WISSENSGEBIETE closes, so nothing after it
                            // is read.
                            return knowledgeDomains;
                        }
                        
                        break;
                
                }
                
                eventType = parser.next();
            }
        
            inputStream.close();
        } catch( XmlPullParserException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            e.printStackTrace();
        }
        
        // Reached when the document ends without a closing WISSENSGEBIETE tag, or after an
        // exception.
        return knowledgeDomains;
    }
    
    /**
     * Passes false, so the loop starts at the parser's current event instead of advancing first.
     */
    private static KnowledgeDomain parseKnowledgeDomain( XmlPullParser parser ) throws XmlPullParserException, IOException {
        return parseKnowledgeDomain( parser, false );
    }
    
    /**
     * Call this while the parser sits on a WISSENSGEBIET start tag, because the attributes are
     * read from the current event. It returns at that element's closing tag.
     */
    private static KnowledgeDomain parseKnowledgeDomain( XmlPullParser parser, boolean skipFirstNext ) throws XmlPullParserException, IOException {
        KnowledgeDomain knowledgeDomain = new KnowledgeDomain();
        
        // <WISSENSGEBIET id="" titel="" ...
        parseCommonElement( knowledgeDomain, parser );
        
        // <WISSENSGEBIET ... idBeschreibungsBaustein="" numBausteine="" ...
        knowledgeDomain.brickIdForDescription = tryToParse( parser.getAttributeValue( null, "idBeschreibungsBaustein" ), 0 );
        // Each count falls back to 0 when its attribute is missing or not an int.
        knowledgeDomain.numOfBricks = tryToParse( parser.getAttributeValue( null, "numBausteine" ), 0 );
        knowledgeDomain.numOfProcesses = tryToParse( parser.getAttributeValue( null, "numProzesse" ), 0 );
        knowledgeDomain.numOfServices = tryToParse( parser.getAttributeValue( null, "numLeistungen" ), 0 );
        
        boolean isFinished = false;
        // This is the depth of this element's start tag, taken before advancing so that
        // whitespace does not change it. The loop also ends once the parser climbs above it.
        int depth = parser.getDepth();
        
        // With true, the parser moves past this element's own start tag, so the switch does not
        // handle it again and recurse into the same element.
        int eventType = skipFirstNext ? parser.next() : parser.getEventType();
        
        // For example, a domain that starts at depth 2 has its children at depth 3, and the event
        // after its closing tag has depth 1, which ends the loop.
        while( !isFinished && ( parser.getDepth() >= depth ) ) {
            
            switch( eventType ) {

                case XmlPullParser.START_TAG:

                    String name = parser.getName();

                    if( name.equals( "WISSENSGEBIET" ) ) {
                        // The child call returns on the child's closing tag. The next() below then
                        // steps past that tag, so this level never mistakes it for its own end.
                        knowledgeDomain.domains.add( parseKnowledgeDomain( parser, true ) );
                    } else if( name.equals( "BAUSTEINVERWEISE" ) ||
                            name.equals( "PROZESSVERWEISE" ) ||
                            name.equals( "LEISTUNGVERWEISE" ) ) {
                        // skip enclosing
                    } else if( name.equals( "BAUSTEINVERWEIS" ) ) {
                        
                        BrickLink brickLink = new BrickLink();
                        // Missing or non-numeric ids and priorities become 0. The same applies to
                        // the service and process links below.
                        brickLink.reference = tryToParse( parser.getAttributeValue( null, "idBaustein" ), 0 );
                        brickLink.priority = tryToParse( parser.getAttributeValue( null, "prioZuordnung" ), 0 );
                        
                        knowledgeDomain.brickLinks.add( brickLink );
                    } else if( name.equals( "LEISTUNGVERWEIS" ) ) {
                        
                        ServiceLink serviceLink = new ServiceLink();
                        serviceLink.reference = tryToParse( parser.getAttributeValue( null, "idLeistung" ), 0 );
                        serviceLink.priority = tryToParse( parser.getAttributeValue( null, "prioZuordnung" ), 0 );
                        
                        knowledgeDomain.serviceLinks.add( serviceLink );
                    } else if( name.equals( "PROZESSVERWEIS" ) ) {
                        ProcessLink processLink = new ProcessLink();
                        processLink.reference = tryToParse( parser.getAttributeValue( null, "idProzess" ), 0 );
                        processLink.priority = tryToParse( parser.getAttributeValue( null, "prioZuordnung" ), 0 );
                        
                        knowledgeDomain.processLinks.add( processLink );
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if( parser.getName().equals( "WISSENSGEBIET" ) ) {
                        // The first closing WISSENSGEBIET tag seen at this level is this element's
                        // own, because each nested one is consumed by its recursive call.
                        return knowledgeDomain;
                    }
                    break;

            }
            
            if( !isFinished ) {
                eventType = parser.next();
            }
        }
              
        return knowledgeDomain;
    }
    
    /**
     * Creates the factory and the parser only once, but rebinds the parser to the new stream on
     * every call.
     */
    private static void initParser( InputStream inputStream ) throws XmlPullParserException {
        if( factory == null ) {
            factory = XmlPullParserFactory.newInstance();
        }
        
        if( parser == null ) {
            parser = factory.newPullParser();
            // With namespace processing off, names come back exactly as written, and
            // getAttributeValue with a null namespace matches plain attribute names.
            parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        }
        
        // A null encoding makes the parser detect the encoding from the stream.
        parser.setInput( inputStream, null );
    }
    
    /**
     * A missing or non-numeric id makes Long.parseLong throw NumberFormatException. The callers'
     * catch blocks do not handle it, so it propagates out of the public method. The title is
     * stored as read and is null when absent.
     */
    private static void parseCommonElement( CommonElement commonElement, XmlPullParser parser ) {
        commonElement.id = Long.parseLong( parser.getAttributeValue( null, "id" ) );
        commonElement.title = parser.getAttributeValue( null, "titel" );
    }
    
    /**
     * Long.parseLong throws NumberFormatException for null too, so "42" gives 42, while null or
     * "abc" gives the fallback.
     */
    private static long tryToParse( String input, long fallback ) {
        long result;
        
        try {
            result = Long.parseLong( input );
        } catch( NumberFormatException e ) {
            result = fallback;
        }
        return result;
    }
    
    /**
     * Values outside the int range, such as "2147483648", also throw and give the fallback.
     */
    private static int tryToParse( String input, int fallback ) {
        int result;
        
        try {
            result = Integer.parseInt( input );
        } catch( NumberFormatException e ) {
            result = fallback;
        }
        return result;
    }
}
