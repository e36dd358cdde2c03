/*
 * Callback through which EncodeMp4Loader reports a Unity reply target and an error message.
 */
package mivara.nativeservices;

interface EncodeMp4LoaderDelegate {
    void onEncodeCompleted(String unityObject, String unityMethod, String errorMsg);
}
