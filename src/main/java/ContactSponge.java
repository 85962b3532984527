/*
 * Picks a platform-specific contact reader and holds the Windows registry and version helpers that
 * the choice depends on. createValid sets the shared static OS, JVM and version fields, then
 * returns a subclass instance or null. Subclasses that use a native library set filename and
 * fileExt and call init, which copies the library from class resources to a temp file and loads
 * it, so that getContacts can call the native contactsJsonBytes. Each registry helper runs a reg
 * query child process and parses its text output.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Pattern;

public abstract class ContactSponge {

    /**
     * Carries a status string in type and a numeric code in value alongside the message; as a
     * non-static inner class it is created from a ContactSponge instance, as at every throw site
     * here.
     */
    public class AccessException extends Exception {

        public String type;
        public int value;

        public AccessException( String type, int value, String message ) {
            super( message );
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Resource name of the native library, resolved relative to this class's package, and the
     * suffix given to its temp copy.
     */
    protected String filename;
    protected String fileExt;
    protected ImportNotificationSink notificationSink;
    /**
     * Shared by all instances; createValid fills them, and isOutlook64 and getOfficeVersionString
     * reuse the Outlook values once they are set.
     */
    static protected boolean isWindows;
    static protected boolean isMac;
    static protected boolean is64BitJVM;
    static protected String dotNetVersionString;
    static protected Double dotNetVersion;
    static protected String outlookVersionString;
    static protected Double outlookVersion;

    static protected boolean isOutlook64 = false;

    /**
     * Returns a reader for this machine, or null when none fits or construction fails. Example: on
     * Windows with a 64-bit JVM and Outlook 16.0, the first branch is skipped and a
     * ContactSponge64 is built; with an Outlook version below 11, nothing is built.
     */
    public static ContactSponge createValid( ImportNotificationSink notificationSink, boolean forceDotNetImport ) {
        ContactSponge cs = null;
        // Names are matched case-insensitively by substring, so any os.name containing mac or
        // windows counts.
        isMac = ( System.getProperty( "os.name" ).toLowerCase().indexOf( "mac" ) >= 0 );
        isWindows = ( System.getProperty( "os.name" ).toLowerCase().indexOf( "windows" ) >= 0 );
        // Only these two os.arch values count as 64-bit; any other value takes the 32-bit path
        // below.
        is64BitJVM = System.getProperty( "os.arch" ).equals( "x86_64" ) || System.getProperty( "os.arch" ).equals( "amd64" );

        if ( isMac ) {
            try {
                // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch;
                // either failure leaves cs null.
                cs = new AddressBook( notificationSink );
            } catch ( Exception e ) {
                ContactsApplet.error( "Exception creating AddressBook: " + e.getMessage() );
            } catch ( UnsatisfiedLinkError ule ) {
                ContactsApplet.debug( "UnsatisfiedLinkError creating AddressBook: " + ule.getMessage() );
            }
        } else if ( isWindows ) {
            // get and log dot net version
            dotNetVersionString = getNetVersionString();
            // The parsed number decides needsPia below; the raw string is what gets logged.
            dotNetVersion = getVersion( dotNetVersionString );
            ContactsApplet.info( ".Net Framework " + dotNetVersionString );
            notificationSink.logEvent( "INITIALIZING", "INFO[NET]", 0, ".Net Framework " + dotNetVersionString );

            // get outlook installed version and bits, log
            outlookVersionString = getOfficeVersionString();
            outlookVersion = getVersion( outlookVersionString );
            // outlookVersionString and outlookVersion are already set here, so isOutlook64 only
            // reads the Bitness value.
            isOutlook64 = isOutlook64();
            ContactsApplet.info( "Outlook " + outlookVersionString + ( isOutlook64 ? " 64-bit" : "" ) );
            notificationSink.logEvent( "INITIALIZING", "INFO[OUTLOOK]", 0, "Outlook " + outlookVersionString + ( isOutlook64 ? " 64-bit" : "" ) );

            // get the correct class
            if ( !is64BitJVM && !isOutlook64 && !forceDotNetImport ) {
                // Reached only with a 32-bit JVM, 32-bit Outlook and no forced .NET import.
                try {
                    cs = new OutlookExport( notificationSink );
                } catch ( Exception e ) {
                    ContactsApplet.error( "Exception creating OutlookExport: " + e.getMessage() );
                } catch ( UnsatisfiedLinkError ule ) {
                    ContactsApplet.debug( "UnsatisfiedLinkError creating OutlookExport: " + ule.getMessage() );
                }
            } else if ( outlookVersion >= 11 ) {
                // Every other case uses the helper-process reader, but only for Outlook version 11
                // or higher; otherwise cs stays null.
                ContactsApplet.info( "Getting 64-bit runner" );
                // needsPia is true when the .NET version is below
                // ContactsApplet.leanNetVersionMin.
                cs = new ContactSponge64( notificationSink, ( dotNetVersion < ContactsApplet.leanNetVersionMin ) );
            }
        }
        // Also null on any OS that is neither Mac nor Windows.
        return cs;
    }

    protected native String getRuntimeInformation();

    public void init() {
        // System.load needs an absolute path, which extractFile supplies through getAbsolutePath.
        String tempFilename = extractFile();

        if ( tempFilename != "" ) {
            System.load( tempFilename );
        }
    }

    public String getContacts() throws ContactSponge.AccessException {
        ContactsApplet.timing( "start " + this.getClass().toString() + ".getContacts()" );

        // Decoded below with the platform default charset; AddressBook overrides this method to
        // check for null and decode as UTF-8.
        byte[] buffer = contactsJsonBytes( notificationSink );

        ContactsApplet.timing( "complete " + this.getClass().toString() + ".getContacts()" );
        return new String( buffer );
    }

    // copies the bundled native library to a temp file and returns its path, or "" on failure
    public String extractFile() {
        String tempName = "";

        InputStream is = null;
        OutputStream out = null;

        try {
            is = ContactSponge.class.getResourceAsStream( filename );
            // createTempFile yields a new, unique file ending in fileExt; deleteOnExit removes it
            // when the JVM exits normally.
            File tempFile = File.createTempFile( "tmp", fileExt );
            tempFile.deleteOnExit();
            tempName = tempFile.getAbsolutePath();
            out = new FileOutputStream( tempName );

            byte[] buf = new byte[1024];
            int len;

            // read returns -1 at end of stream, which ends the loop; each write copies only the
            // len bytes actually read.
            while ( ( len = is.read( buf ) ) > 0 ) {
                out.write( buf, 0, len );
            }

            // Closing here flushes the file before it is loaded; closeStreams in finally covers
            // the path where the copy throws.
            out.close();
            is.close();
        } catch ( IOException e ) {
            ContactsApplet.error( "Failed to extract " + filename + ". Error: " + e.toString() );
        } finally {
            closeStreams( is, out );
        }

        return tempName;
    }

    // closes the streams left open when a copy fails partway
    protected static void closeStreams( InputStream is, OutputStream out ) {
        // Close failures are ignored, so this cleanup does not replace an exception already being
        // handled.
        try {
            if ( is != null ) {
                is.close();
            }
            if ( out != null ) {
                out.close();
            }
        } catch ( IOException e ) {
        }
    }
    
    /**
     * Fills the cached Outlook fields if they are unset, then reads Bitness under that version's
     * Outlook key. Example: version 16.0 gives ...\Office\16.0\Outlook; only the exact value x64
     * returns true, and a missing value (null) returns false.
     */
    public static boolean isOutlook64() {
        if ( outlookVersionString ==  null ) {
            outlookVersionString = getOfficeVersionString();
        }
        
        if ( outlookVersion ==  null ) {
            outlookVersion = getVersion( outlookVersionString );
        }

        return "x64".equals( readRegistry( "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Office\\" + outlookVersion + "\\Outlook", "Bitness" ) );
    }

    /**
     * Parses each Office subkey name as a number, skipping names that are not numeric, and returns
     * the largest whose Outlook subkey exists, or 0 when none does. Example: subkeys 15.0 and
     * 16.0, with only 16.0\Outlook present, give 16.0.
     */
    public static double getOutlookVersion() {
        ArrayList<String> outlookKeys = readRegistrySubValues( "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Office" );
        ArrayList<Double> outlookVersions = new ArrayList<>();

        for ( int i = 0; i < outlookKeys.size(); i++ ) {
            try {
                outlookVersions.add( Double.parseDouble( outlookKeys.get( i ) ) );
            } catch ( NumberFormatException nfe ) {
            }
        }

        double maxVersion = 0;

        for ( int i = 0; i < outlookVersions.size(); i++ ) {
            Double version = outlookVersions.get( i );
            if ( hasRegistryKey( "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Office\\" + version + "\\Outlook" ) ) {
                if ( maxVersion < version ) {
                    maxVersion = version;
                }
            }
        }
        return maxVersion;
    }

    public static String getOfficeVersionString() {

        // return the cached value if already read
        if ( outlookVersionString != null ) {
            return outlookVersionString;
        }

        // Scans the numeric Office subkeys in the order reg query lists them and keeps LastProduct
        // from the last one that has Common\ProductVersion; null when none has it. The result is
        // stored by callers that assign outlookVersionString.
        String versionString = null;
        ArrayList<String> outlookKeys = readRegistrySubValues( "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Office" );
        ArrayList<Double> outlookVersions = new ArrayList<>();

        for ( int i = 0; i < outlookKeys.size(); i++ ) {
            try {
                outlookVersions.add( Double.parseDouble( outlookKeys.get( i ) ) );
            } catch ( NumberFormatException nfe ) {
            }
        }

        for ( int i = 0; i < outlookVersions.size(); i++ ) {
            Double version = outlookVersions.get( i );
            if ( hasRegistryKey( "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Office\\" + version + "\\Common\\ProductVersion" ) ) {
                versionString = readRegistry( "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Office\\" + version + "\\Common\\ProductVersion", "LastProduct" );
            }
        }

        return versionString;
    }

    /**
     * Keeps the Version with the highest parsed value across the NDP subkeys, trying each subkey
     * and then its Client subkey. Example: 3.5.1 and 4.8.2 parse to 3.5 and 4.8, so 4.8.2 wins.
     */
    public static String getNetVersionString() {
        String versionString = "";
        ArrayList<String> netKeys = readRegistrySubValues( "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\NET Framework Setup\\NDP" );

        for ( int i = 0; i < netKeys.size(); i++ ) {
            String version = netKeys.get( i );
            String v = readRegistry( "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\NET Framework Setup\\NDP\\" + version, "Version" );

            if ( v == null ) {
                v = readRegistry( "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\NET Framework Setup\\NDP\\" + version + "\\Client", "Version" );
            }

            if ( v != null ) {
                if ( getVersion( v ) > getVersion( versionString ) ) {
                    versionString = v;
                }
            }
        }

        // The service-pack key is built from the parsed number, not the subkey name: 4.8.2 gives
        // ...\NDP\4.8.
        String sp = readRegistry( "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\NET Framework Setup\\NDP\\" + getVersion( versionString ), "SP" );
        if ( sp == null ) {
            sp = readRegistry( "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\NET Framework Setup\\NDP\\" + getVersion( versionString ) + "\\Client", "SP" );
        }
        if ( sp != null ) {
            // With an SP value of 1, the result reads 4.8.2 SP 1.
            versionString += " SP " + sp;
        }

        return versionString;
    }

    /**
     * Keeps only the first two dot-separated parts and adds the second as tenths: 16.0.4266 gives
     * 16.0 and 4.7.2 gives 4.7. Null gives 0, and a part that is not numeric stops parsing through
     * the caught exception, keeping whatever was added before it.
     */
    public static double getVersion( String versionString ) {
        double version = 0;

        try {
            if ( versionString != null ) {
                String[] versions = versionString.split( "[.]" );
                if ( versions.length > 0 ) {
                    version = Double.parseDouble( versions[0] );

                    if ( versions.length > 1 ) {
                        version += Double.parseDouble( versions[1] ) / 10.0;
                    }
                }
            }
        } catch ( NumberFormatException nfe ) {
        }

        return version;
    }

    /**
     * Returns the data of one registry value as text, or null when the query writes to stderr, no
     * header line matches, or the process cannot start.
     */
    public final static String readRegistry( String location, String key ) {
        String valueString = null;

        Process process = null;
        try {
            // Run reg query, then read output with a Scanner
            process = Runtime.getRuntime().exec( "reg query \"" + location + "\" /v \"" + key + "\"" );

            InputStream is = process.getInputStream();
            InputStream err = process.getErrorStream();

            boolean error = false;
            // All of stderr is drained first; a single line there marks the query as failed.
            Scanner scanner = new Scanner( err );
            while ( scanner.hasNextLine() ) {
                scanner.nextLine();
                error = true;
            }
            if ( !error ) {
                scanner = new Scanner( is );
                while ( scanner.hasNextLine() ) {
                    String nextString = scanner.nextLine();
                    // A line equal to location is taken as the key header, and the findInLine
                    // calls then work on the following line, the value row.
                    if ( nextString.equals( location ) ) {
                        // skip the key name, the REG_ type and the separator, the rest of the line is the value
                        scanner.findInLine( Pattern.compile( "[ \\t]+" + key + "[ \\t]+REG_" ) );
                        scanner.findInLine( Pattern.compile( "[A-Z]+" ) );
                        scanner.findInLine( Pattern.compile( "[ \\t]+" ) );
                        // Example: for the row Bitness REG_SZ x64, the matches consume everything
                        // up to the spacing after SZ, so nextLine returns x64.
                        valueString = scanner.nextLine();
                    }
                }
            }
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
            if ( process != null ) {
                process.destroy();
            }
        }
        return valueString;
    }

    /**
     * Lists the child keys printed under location, dropping location and the backslash after it;
     * the list stays empty when nothing matches. Example: ...\Office\16.0 yields 16.0, while a
     * line equal to location itself fails the length test.
     */
    public final static ArrayList<String> readRegistrySubValues( String location ) {
        ArrayList<String> subValues = new ArrayList<>();

        Process process = null;
        try {
            // Run reg query, then read output with a Scanner
            process = Runtime.getRuntime().exec( "reg query \"" + location + "\"" );

            Scanner scanner = new Scanner( process.getInputStream() );
            while ( scanner.hasNextLine() ) {
                String nextString = scanner.nextLine();
                if ( nextString.indexOf( location ) >= 0 && nextString.length() > location.length() ) {
                    subValues.add( nextString.substring( location.length() + 1 ) );
                }
            }
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
            if ( process != null ) {
                process.destroy();
            }
        }
        return subValues;
    }

    public final static boolean hasRegistryKey( String location ) {
        boolean hasKey = false;

        Process process = null;
        try {
            // the key exists when reg query exits with 0
            process = Runtime.getRuntime().exec( "reg query \"" + location + "\"" );
            // Stdout is read to the end before waitFor, so the child cannot stall on a full output
            // pipe; an interrupt or a start failure returns false.
            Scanner scanner = new Scanner( process.getInputStream() );
            while ( scanner.hasNextLine() ) {
                scanner.nextLine();
            }
            hasKey = process.waitFor() == 0;
        } catch ( IOException e ) {
            e.printStackTrace();
        } catch ( InterruptedException e ) {
            e.printStackTrace();
        } finally {
            if ( process != null ) {
                process.destroy();
            }
        }
        return hasKey;
    }

    /**
     * Resolved from the native library loaded by init; AddressBook treats a null result as denied
     * OS access.
     */
    protected native byte[] contactsJsonBytes( ImportNotificationSink notificationSink );
}
