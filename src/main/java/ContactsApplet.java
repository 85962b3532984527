import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Label;

// the applet the page embeds: picks the importer for this machine, reads the contacts and keeps them as json for the page's script
public class ContactsApplet extends Applet implements ImportNotificationSink {

    // from this .net version on NetSponge.exe needs no separate outlook interop dll
    static double leanNetVersionMin = 4.0;

    private Label statusLabel;
    private String contactsJson = null;

    public void init() {
        statusLabel = new Label( "INITIALIZING" );
        setLayout( new BorderLayout() );
        add( statusLabel, BorderLayout.CENTER );
    }

    public void start() {
        ContactSponge sponge = ContactSponge.createValid( this, "true".equals( getParameter( "forceDotNetImport" ) ) );

        if ( sponge == null ) {
            updateUIStatus( "COMPLETE", "ERROR", 0, "No supported address book was found on this computer." );
            return;
        }
        try {
            contactsJson = sponge.getContacts();
            updateUIStatus( "COMPLETE", "SUCCESS", 0, "Contacts imported." );
        } catch ( ContactSponge.AccessException ae ) {
            updateUIStatus( ae.type, "ERROR", ae.value, ae.getMessage() );
        }
    }

    // what the page's script calls to take the contacts, null until an import succeeded
    public String getContacts() {
        return contactsJson;
    }

    public void updateUIStatus( String stage, String status, int value, String message ) {
        String text = stage + " " + status + " " + value + " " + message;
        statusLabel.setText( text );
        info( "status: " + text );
    }

    public void logEvent( String stage, String level, int value, String message ) {
        info( stage + " " + level + " " + value + " " + message );
    }

    public static void debug( String message ) {
        System.out.println( "DEBUG: " + message );
    }

    public static void debug2( String message ) {
        System.out.println( "DEBUG2: " + message );
    }

    public static void info( String message ) {
        System.out.println( "INFO: " + message );
    }

    public static void error( String message ) {
        System.err.println( "ERROR: " + message );
    }

    public static void timing( String message ) {
        System.out.println( "TIMING: " + System.currentTimeMillis() + " " + message );
    }
}
