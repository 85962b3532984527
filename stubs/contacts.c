/* stand-in for the native contacts library and the os address book behind it (the mac address book, outlook):
   reads the address book from the file that CONTACTS_FILE names, one contact a line as a json object */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jbyteArray JNICALL Java_ContactSponge_contactsJsonBytes( JNIEnv *env, jobject sponge, jobject notificationSink ) {
    const char *path = getenv( "CONTACTS_FILE" );
    FILE *in = path ? fopen( path, "r" ) : NULL;

    // no access to the address book
    if ( in == NULL ) {
        return NULL;
    }

    char *json = NULL, *line = NULL;
    size_t jsonLength = 0, lineSize = 0;
    ssize_t length;
    int isFirst = 1;
    FILE *out = open_memstream( &json, &jsonLength );

    fputs( "{\"contact\":[", out );
    while ( ( length = getline( &line, &lineSize, in ) ) >= 0 ) {
        while ( length > 0 && ( line[length - 1] == '\n' || line[length - 1] == '\r' ) ) {
            length--;
        }
        if ( length > 0 ) {
            fputs( isFirst ? "" : ",", out );
            fwrite( line, 1, length, out );
            isFirst = 0;
        }
    }
    fputs( "]}", out );
    fclose( out );
    fclose( in );
    free( line );

    jbyteArray bytes = ( *env )->NewByteArray( env, jsonLength );
    ( *env )->SetByteArrayRegion( env, bytes, 0, jsonLength, (const jbyte *) json );
    free( json );
    return bytes;
}
