/*
 * Reads contacts through a separate helper process instead of loading a native library, so init is
 * never called. The constructor copies the executable from class resources to a temp file and,
 * when needsPia is set, writes the Outlook interop DLL into the same directory, taken from
 * resources or from a gzip download. getContacts starts that executable and reads a line protocol
 * from its stdout. Marker lines drive status updates, errors and the contact list, and the
 * LOGEVENT and CONTACT_JSON markers are each followed by a payload line; the result is a JSON
 * object with one contact array.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

// runs the bundled NetSponge.exe helper and reads the contacts from its output
public class ContactSponge64 extends ContactSponge {

	String executableResource = "NetSponge.exe";
	String outlookDllResource = "Microsoft.Office.Interop.Outlook.dll";
	String outlookDllResourceUrl = "https://api.importer.example/objects/"+ outlookDllResource + ".gz";
	String executableName = null;
	/**
	 * Set from the .NET version check in createValid; it decides whether the interop DLL is
	 * written.
	 */
	boolean needsPia = false;
	
	public ContactSponge64( ImportNotificationSink sink, boolean needsPia ) {		
		notificationSink = sink;
		this.needsPia = needsPia;
		// extractFiles also assigns executableName itself; if the temp file cannot be created, the
		// name stays null.
		executableName = extractFiles();
	}
	
	public String extractFiles() {
		ContactsApplet.timing( "start " + this.getClass().toString() + ".extractFiles()" );
        
				InputStream is = null;
        OutputStream out = null;
        
        try {
						File exeFile = File.createTempFile( "tmp", ".exe" );
						// The false argument grants execute and read permission to all users, not
						// only the owner.
						exeFile.setExecutable( true, false );
						exeFile.setReadable( true, false );
						exeFile.deleteOnExit();
            executableName = exeFile.getAbsolutePath();
            is = ContactSponge.class.getResourceAsStream( executableResource );
            out = new FileOutputStream( executableName );
						ContactsApplet.debug( "writing executable to " + executableName );
						writeStream( is, out );
            out.close();
            is.close();
						is = null;

						// write the Outlook interop DLL next to the executable, bundled or downloaded
						if ( needsPia ) {
							// The DLL goes into the directory of the executable: C:\Temp\tmp1.exe
							// gives C:\Temp.
							String tempFilePath = executableName.substring( 0, executableName.lastIndexOf( File.separator ) );
							File outlookDll = new File( tempFilePath , outlookDllResource );
							// A writable leftover copy is deleted and then checked again; if it
							// still exists, it is kept as is and nothing is written.
							outlookDll.deleteOnExit();
							if ( outlookDll.exists() && outlookDll.canWrite() )
							{
								outlookDll.delete();
							}
							if ( !outlookDll.exists() ) // test again
							{
								ContactsApplet.debug( "Attempting getResourceAsStream( outlookDllResource )" );
								is = ContactSponge.class.getResourceAsStream( outlookDllResource );
								
								// A bundled copy is used first; the download is decompressed as it
								// is copied.
								if ( is == null )
								{
									ContactsApplet.debug( "OutlookDll is not a bundled resource, attempting to download" );
									notificationSink.updateUIStatus( "INITIALIZING", "INPROGRESS", 770, "Downloading importer..." );
									is = new GZIPInputStream( new URL( outlookDllResourceUrl ).openStream() );
								}

								out = new FileOutputStream( outlookDll.getAbsolutePath() );
								writeStream( is, out );
								is.close();
								out.close();
							}
						}
        } catch ( IOException e ) {
            ContactsApplet.error( "Failed to extract " + executableName + ". Error: " + e.toString() );
        } finally {
            closeStreams( is, out );
        }

				ContactsApplet.timing( "complete " + this.getClass().toString() + ".extractFiles()" );
        return executableName;
	}

	/**
	 * Copies until read reports end of stream and closes neither stream, so callers must close
	 * both.
	 */
	public void writeStream (InputStream is, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int len;

		while ( ( len = is.read( buf ) ) > 0 ) {
				out.write( buf, 0, len );
		}
	}

	public String getContacts() throws AccessException {
		ContactsApplet.timing( "start " + this.getClass().toString() + ".getContacts()" );

		// Contacts are appended between this prefix and the closing suffix, giving
		// {"contact":[a,b]}.
		StringBuffer contactsJson = new StringBuffer( "{\"contact\":[" );

		Process process = null;
		int totalContacts = 0;
		try {
				notificationSink.updateUIStatus( "INITIALIZING", "INPROGRESS", 788, "Launching Outlook" );
				ContactsApplet.timing( "start " + this.getClass().toString() + ".getContacts()[getRuntime().exec(..)]" );
				process = Runtime.getRuntime().exec( executableName );
				ContactsApplet.timing( "complete " + this.getClass().toString() + ".getContacts()[getRuntime().exec(..)]" );
				Scanner scanner = new Scanner( process.getInputStream() );

				boolean isFirst = true;
				while ( scanner.hasNextLine() ) {
						String nextString = scanner.nextLine();

						if ( nextString.equals( "LOGEVENT") )
						{
							ContactsApplet.debug( nextString );
							if ( scanner.hasNextLine() ) {
								String eventJson = scanner.nextLine();
								ContactsApplet.debug( eventJson );
								// The limit of 4 keeps spaces inside the message: INITIALIZING
								// INFO 0 Found 3 folders splits into three fields plus Found 3
								// folders. A numeric field that fails to parse becomes 0, and
								// lines with fewer than four parts are ignored.
								String[] eventParts = eventJson.split( " ", 4 );
								if ( eventParts.length == 4 )
								{
									int value = 0;
									try {
										value = Integer.valueOf( eventParts[2] );
									} catch ( NumberFormatException nfe ) {
									}
									// An ERROR status ends the read with an exception, so no
									// partial contact list is returned.
									if ( "ERROR".equals( eventParts[1] ) ) {
										throw new AccessException( eventParts[0], value, eventParts[3] );
									} else {
										notificationSink.logEvent( eventParts[0], eventParts[1], value, eventParts[3] );
									}
								}
							}
						}
						else if ( nextString.equals( "GETCONTACTS") )
						{
							ContactsApplet.debug( nextString );
							notificationSink.updateUIStatus( "INITIALIZING", "INPROGRESS", 789, "Allow access to Outlook" );
						}
						else if ( nextString.startsWith( "GOT" ) || nextString.startsWith( "FOLDER" ) )
						{
							ContactsApplet.debug( nextString );
							ContactsApplet.timing( nextString );
						}
						else if ( nextString.equals( "CONTACT_JSON") )
						{
							ContactsApplet.debug2( nextString );
							ContactsApplet.timing( "complete " + this.getClass().toString() + ".getContacts()[waiting for user consent]" );
              
							// The post-increment reports the count before this contact, so the
							// first contact sends 0.
							notificationSink.updateUIStatus( "GATHERING", "INPROGRESS", totalContacts++, "" );

							// A marker on the last line ends the loop without adding an entry.
							if ( !scanner.hasNextLine() ) {
								break;
							}
							String contact = scanner.nextLine();
							ContactsApplet.debug2( contact );
							// A comma is written before every contact except the first.
							if ( !isFirst ) {
									contactsJson.append( "," );
							} else {
									isFirst = false;
							}
							contactsJson.append( contact );
						}
						else
						{
								ContactsApplet.debug( "Unexpected output: " + nextString );
						}
				}
				contactsJson.append( "]}" );
		} catch ( IOException e ) {
						e.printStackTrace();
						// A failure to start or read the helper becomes an AccessException,
						// keeping the single exception type that callers handle.
						throw new AccessException( "COMPLETE", 788, "Unable to run the Outlook importer. " + e.toString() );
		} finally {
				if ( process != null ) {
						// Runs on every exit path, including an ERROR event, so the helper does
						// not outlive this call.
						process.destroy();
				}
				ContactsApplet.timing( "complete " + this.getClass().toString() + ".getContacts()" );
		}
		return contactsJson.toString();
	}
}
