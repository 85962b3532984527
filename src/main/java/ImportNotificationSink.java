// what the importers report their progress and events to
public interface ImportNotificationSink {

    void updateUIStatus( String stage, String status, int value, String message );

    void logEvent( String stage, String level, int value, String message );
}
