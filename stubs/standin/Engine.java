/*
 * Stand-in for the game engine's side of the web view bridge (the engine and its native library are not
 * rebuilt; native/game-engine.c stands in): the address of the engine's web view callback, which the
 * engine hands to CWebViewPluginInterfaceNative, and the JSON that callback last received.
 */
package standin;

public final class Engine {

    static {
        System.loadLibrary("game-engine");
    }

    public static native long webViewCallback();

    public static native String webViewReceived();
}
