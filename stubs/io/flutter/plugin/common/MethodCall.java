// Stand-in for the Flutter engine's MethodCall (see BinaryMessenger): a method name and its arguments.
package io.flutter.plugin.common;

/**
 * Lacks Flutter's argument(key) and hasArgument lookups here.
 */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        return method + " " + arguments;
    }
}
