// Stand-in for the host app's JS bridge (no registry serves it): a JS function handed to a module
// method. The host implements it and takes each payload to JS.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Hands data to the JS function and keeps it usable for later calls. */
    void invokeAndKeepAlive(Object data);
}
