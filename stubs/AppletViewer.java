// stand-in for the browser's java plug-in: loads ContactsApplet with the page's parameters (name=value arguments),
// shows it in a window, starts it and prints what the page's script takes from getContacts()
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings( "removal" )
public class AppletViewer {

    public static void main( String[] args ) {
        Map<String, String> parameters = new HashMap<>();
        for ( String arg : args ) {
            String[] pair = arg.split( "=", 2 );
            parameters.put( pair[0], pair.length > 1 ? pair[1] : "" );
        }

        ContactsApplet applet = new ContactsApplet();
        applet.setStub( new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter( String name ) { return parameters.get( name ); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize( int width, int height ) { }
        } );

        Frame frame = new Frame( "ContactsApplet" );
        frame.add( applet );
        frame.setSize( 640, 120 );
        frame.setVisible( true );

        applet.init();
        frame.validate();
        applet.start();
        System.out.println( applet.getContacts() );
        applet.stop();
        applet.destroy();
        frame.dispose();
    }
}
