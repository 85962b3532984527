import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

// windows: the registry's facts, and the importer chosen by them
class ContactSpongeTest {

    @Test
    void readsNetAndOutlookFromTheRegistry() throws Exception {
        Machine.os( "Windows 10", "amd64" );
        Machine.registry( Machine.NET35, Machine.NET48, Machine.OFFICE + "15.0\\Common\\ProductVersion]\nLastProduct=15.0.4569.1506",
                Machine.outlook( "16.0", "x64" ) );
        assertEquals( "4.8.04084", ContactSponge.getNetVersionString() );
        assertEquals( "16.0.4266.1001", ContactSponge.getOfficeVersionString() );
        assertEquals( 16.0, ContactSponge.getOutlookVersion() );
        assertTrue( ContactSponge.isOutlook64() );
        assertFalse( ContactSponge.hasRegistryKey( "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Office\\14.0" ) );
        assertNull( ContactSponge.readRegistry( "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Office\\14.0\\Outlook", "Bitness" ) );
    }

    @Test
    void outlook64NeedsTheInteropDllBeforeNet4() throws Exception {
        Machine.os( "Windows 10", "amd64" );
        Machine.registry( Machine.NET35, Machine.outlook( "16.0", "x64" ) );
        assertTrue( ( (ContactSponge64) ContactSponge.createValid( Machine.sink(), false ) ).needsPia );

        Machine.os( "Windows 10", "amd64" );
        Machine.registry( Machine.NET35, Machine.NET48, Machine.outlook( "16.0", "x64" ) );
        Machine.Sink sink = Machine.sink();
        assertFalse( ( (ContactSponge64) ContactSponge.createValid( sink, false ) ).needsPia );
        assertEquals( List.of( "INITIALIZING INFO[NET] .Net Framework 4.8.04084", "INITIALIZING INFO[OUTLOOK] Outlook 16.0.4266.1001 64-bit" ), sink.events );
    }

    @Test
    void outlookOlderThan11HasNoImporter() throws Exception {
        Machine.os( "Windows 10", "amd64" );
        Machine.registry( Machine.NET48, Machine.outlook( "10.0", "x64" ) );
        assertNull( ContactSponge.createValid( Machine.sink(), false ) );
    }

    @Test
    void forcedDotNetImportOn32BitUsesTheHelper() throws Exception {
        Machine.os( "Windows 7", "x86" );
        Machine.registry( Machine.NET48, Machine.outlook( "16.0", "x86" ) );
        assertInstanceOf( ContactSponge64.class, ContactSponge.createValid( Machine.sink(), true ) );
    }

    @Test
    void versionIsMajorAndFirstMinorDigit() {
        assertEquals( 4.8, ContactSponge.getVersion( "4.8.04084" ) );
        assertEquals( 0, ContactSponge.getVersion( "abc" ) );
    }
}
