// reads outlook in-process through the bundled native dll, for a 32-bit jvm and a 32-bit outlook
public class OutlookExport extends ContactSponge {

    public OutlookExport( ImportNotificationSink notificationSink ) {
        filename = "ContactsApplet.dll";
        fileExt = ".dll";
        this.notificationSink = notificationSink;
        init();
    }
}
