import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

// tells ContactSponge which os it is on, and writes the address book that the stand-ins read
final class Machine {

    static final Path CONTACTS = Path.of( System.getenv( "CONTACTS_FILE" ) );

    static void os( String name, String arch ) {
        System.setProperty( "os.name", name );
        System.setProperty( "os.arch", arch );
        // createValid keeps outlook's version from an earlier call
        ContactSponge.outlookVersionString = null;
        ContactSponge.outlookVersion = null;
    }

    static void contacts( String... lines ) throws IOException {
        Files.write( CONTACTS, Arrays.asList( lines ) );
    }
}
