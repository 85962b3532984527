import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// outlook through the NetSponge.exe helper's stand-in
class ContactSponge64Test {

    @BeforeEach
    void windowsWithOutlook64() throws Exception {
        Machine.os( "Windows 10", "amd64" );
        Machine.registry( Machine.NET48, Machine.outlook( "16.0", "x64" ) );
    }

    @Test
    void appletImportsThroughTheHelper() throws Exception {
        Machine.contacts( NativeImportTest.ADA, NativeImportTest.ALAN );
        Machine.Sink applet = (Machine.Sink) ContactsAppletTest.start( new Machine.Sink(), Map.of() );
        assertEquals( NativeImportTest.BOTH, applet.getContacts() );
        assertTrue( applet.events.containsAll( List.of( "GATHERING INPROGRESS 0", "GATHERING INPROGRESS 1",
                "INITIALIZING INFO Outlook contacts from " + Machine.CONTACTS ) ), applet.events.toString() );
    }

    @Test
    void helperErrorBecomesAccessException( @TempDir Path dir ) throws Exception {
        Files.deleteIfExists( Machine.CONTACTS );
        ContactSponge sponge = ContactSponge.createValid( Machine.sink(), false );
        ContactSponge.AccessException denied = assertThrows( ContactSponge.AccessException.class, sponge::getContacts );
        assertEquals( "COMPLETE", denied.type );
        assertEquals( 775, denied.value );
        // a helper that can't be launched
        ( (ContactSponge64) sponge ).executableName = dir.resolve( "missing.exe" ).toString();
        assertEquals( 788, assertThrows( ContactSponge.AccessException.class, sponge::getContacts ).value );
    }

    @Test
    void downloadsTheInteropDllWhenNotBundled( @TempDir Path dir ) throws Exception {
        byte[] dll = "interop dll".getBytes();
        Path gzip = dir.resolve( "interop.dll.gz" );
        try ( OutputStream out = new GZIPOutputStream( Files.newOutputStream( gzip ) ) ) {
            out.write( dll );
        }
        ContactSponge64 sponge = (ContactSponge64) ContactSponge.createValid( Machine.sink(), false );
        sponge.needsPia = true;
        sponge.outlookDllResource = "Downloaded.Interop.Outlook.dll";
        sponge.outlookDllResourceUrl = gzip.toUri().toString();
        Path helper = Path.of( sponge.extractFiles() );
        assertArrayEquals( dll, Files.readAllBytes( helper.resolveSibling( sponge.outlookDllResource ) ) );
    }
}
