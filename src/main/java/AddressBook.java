/*
 * Reads contacts through the bundled native library by loading it at construction, then turns the
 * JSON bytes it returns into a string, mapping a null result to an access error.
 */
import java.io.UnsupportedEncodingException;

public class AddressBook extends ContactSponge {

    /**
     * The fields must be set before init(), because init reads filename and fileExt to copy out
     * and load the library.
     */
    public AddressBook( ImportNotificationSink notificationSink ) {
        filename = "libContactsApplet.jnilib";
        fileExt = ".jnilib";
        this.notificationSink = notificationSink;
        init();
    }

    public String getContacts() throws AccessException {
        String response = null;
        ContactsApplet.timing( "start " + this.getClass().toString() + ".getContacts()" );
        byte[] buffer = contactsJsonBytes( notificationSink );

        // A null buffer is reported as denied OS access; 775 is passed through unchanged as the
        // exception value.
        if ( buffer == null ) {
            throw new AccessException( "COMPLETE", 775, "Unable to access address book. The application was denied access to Contacts by the OS." );
        } else {
            try {
                response = new String( buffer, "UTF-8" );
            } catch ( UnsupportedEncodingException uee ) {
                uee.printStackTrace();
                response = new String( buffer );
            }
        }
        ContactsApplet.debug( "contacts: " + response );
        ContactsApplet.timing( "complete " + this.getClass().toString() + ".getContacts()" );
        return response;
    }
}
