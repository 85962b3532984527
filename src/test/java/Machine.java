import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// tells ContactSponge which os it is on, and writes the address book and the registry that the stand-ins read
final class Machine {

    static final Path CONTACTS = Path.of( System.getenv( "CONTACTS_FILE" ) );
    static final Path REGISTRY = Path.of( System.getenv( "REGISTRY_FILE" ) );

    static final String NDP = "[HKEY_LOCAL_MACHINE\\Software\\Microsoft\\NET Framework Setup\\NDP\\";
    static final String OFFICE = "[HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Office\\";
    static final String NET35 = NDP + "v3.5]\nVersion=3.5.30729.4926";
    static final String NET48 = NDP + "v4\\Client]\nVersion=4.8.04084";

    static String outlook( String version, String bitness ) {
        return OFFICE + version + "\\Common\\ProductVersion]\nLastProduct=" + version + ".4266.1001\n"
                + OFFICE + version + "\\Outlook]\nBitness=" + bitness;
    }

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

    static void registry( String... entries ) throws IOException {
        Files.write( REGISTRY, Arrays.asList( entries ) );
    }

    // the applet as the importers' sink, noting each status and event it gets
    static class Sink extends ContactsApplet {

        final List<String> events = new ArrayList<>();

        public void updateUIStatus( String stage, String status, int value, String message ) {
            events.add( stage + " " + status + " " + value );
            super.updateUIStatus( stage, status, value, message );
        }

        public void logEvent( String stage, String level, int value, String message ) {
            events.add( stage + " " + level + " " + message );
            super.logEvent( stage, level, value, message );
        }
    }

    static Sink sink() {
        Sink sink = new Sink();
        sink.init();
        return sink;
    }
}
