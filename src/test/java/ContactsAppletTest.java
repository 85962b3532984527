import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletStub;
import java.awt.Label;
import java.lang.reflect.Proxy;
import java.util.Map;
import org.junit.jupiter.api.Test;

@SuppressWarnings( "removal" )
class ContactsAppletTest {

    // starts the applet as the browser does, its stub serving the page's parameters
    static ContactsApplet start( ContactsApplet applet, Map<String, String> parameters ) {
        applet.setStub( (AppletStub) Proxy.newProxyInstance( AppletStub.class.getClassLoader(), new Class<?>[] { AppletStub.class },
                ( proxy, method, args ) -> parameters.get( args[0] ) ) );
        applet.init();
        applet.start();
        return applet;
    }

    static String status( ContactsApplet applet ) {
        return ( (Label) applet.getComponent( 0 ) ).getText();
    }

    @Test
    void startWithNoImporterForTheMachineShowsCompleteError() {
        System.setProperty( "os.name", "Linux" );
        ContactsApplet applet = start( new ContactsApplet(), Map.of() );
        assertTrue( status( applet ).startsWith( "COMPLETE ERROR" ), status( applet ) );
        assertNull( applet.getContacts() );
    }
}
