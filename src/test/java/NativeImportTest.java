import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

// the importers that read through the native library, on its stand-in
class NativeImportTest {

    static final String ADA = "{\"firstName\":\"Ada\"}";
    static final String ALAN = "{\"firstName\":\"Alan\"}";
    static final String BOTH = "{\"contact\":[" + ADA + "," + ALAN + "]}";

    @Test
    void macImportsTheAddressBook() throws Exception {
        Machine.os( "Mac OS X", "aarch64" );
        Machine.contacts( ADA, "", ALAN );
        ContactSponge sponge = ContactSponge.createValid( new ContactsApplet(), false );
        assertInstanceOf( AddressBook.class, sponge );
        assertEquals( BOTH, sponge.getContacts() );
    }

    @Test
    void macDeniedAccessEndsInComplete775() throws Exception {
        Machine.os( "Mac OS X", "aarch64" );
        Files.deleteIfExists( Machine.CONTACTS );
        ContactSponge sponge = ContactSponge.createValid( new ContactsApplet(), false );
        ContactSponge.AccessException denied = assertThrows( ContactSponge.AccessException.class, sponge::getContacts );
        assertEquals( "COMPLETE", denied.type );
        assertEquals( 775, denied.value );
    }

    @Test
    void windowsWith32BitJvmAndOutlookImportsInProcess() throws Exception {
        Machine.os( "Windows 7", "x86" );
        Machine.registry( Machine.NET48, Machine.outlook( "16.0", "x86" ) );
        Machine.contacts( ADA, ALAN );
        ContactSponge sponge = ContactSponge.createValid( new ContactsApplet(), false );
        assertInstanceOf( OutlookExport.class, sponge );
        assertEquals( BOTH, sponge.getContacts() );
    }
}
