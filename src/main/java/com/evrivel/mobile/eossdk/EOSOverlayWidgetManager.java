package com.evrivel.mobile.eossdk;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The class handles requests from native to create a Browser and other requests sent to the browser
 */
public final class EOSOverlayWidgetManager
{
    /**
     * All the Browser provisioned by the manager
     * Maps an EOSOverlayId to the corresponding EOSOverlayBrowser
     */
    private final ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser> Browsers = new ConcurrentHashMap<>();

    /**
     * A long that keeps track of the next Javascript callback id
     */
    private final AtomicLong NextJavascriptCallbackId = new AtomicLong();

    /**
     * A map holding the EOSOverlayId for a specific Javascript callback and EvaluateJS requests
     * The callback id is mapped to the EOSOverlayId for browser corresponding to that callback
     */
    private final ConcurrentHashMap<Long, EOSOverlayId> CallbackBrowsers = new ConcurrentHashMap<>();

    /**
     * Create a new Browser for a given EOSOverlayId
     * @param overlayId Id used to reference the overlay and associated browser instance
     * @param url URL to load into the browser
     * @param baseUrl Base URL for loading resources when loading data into the browser
     * @param displaySettings Widget display settings to use for the instance of the browser
     * @return The new Browser
     */
    @NonNull
    private EOSOverlayBrowser NewBrowser(EOSOverlayId overlayId, String url, String baseUrl, EOSOverlayWebviewDisplaySettings displaySettings)
    {
        // Check if we already have a browser, if we have one then we remove that browser
        EOSOverlayBrowser overlayBrowser = FindBrowser(overlayId);
        // If a browser is already registered for this id it is ended and removed first. Without
        // this, the putIfAbsent in RegisterBrowser would refuse the new browser.
        if(overlayBrowser != null)
        {
            EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.NewBrowser, Received LoadURL request with browser already open. Closing existing browser, URL: " + EOSLog.Redact(url));
            // Close the old browser
            overlayBrowser.EndWebview(false);
            UnregisterBrowser(overlayBrowser);
        }

        // Register the new Browser
        overlayBrowser = new EOSOverlayBrowser(EOSSDK.GetActivity(), overlayId, baseUrl, displaySettings);
        // Registration fails only when another browser was mapped to this id after the removal
        // above. The new browser is still returned either way, so LoadURL proceeds on it.
        if (!RegisterBrowser(overlayBrowser, overlayId))
        {
            EOSLog.Overlay.Error(overlayId + " EOSOverlayWidgetManager.NewBrowser, Failed to create new Browser");
        }
        return overlayBrowser;
    }

    /**
     * Start the process to close the webview for a given EOSOverlayId, this will eventually remove the Browser from the map of Browsers
     * @param overlayId Id used to reference the overlay and associated browser instance
     * @param instanceId Not used
     */
    public void EndWebview(EOSOverlayId overlayId, long instanceId)
    {
        // Wrap the work in a task so it can be posted to the UI thread
        FutureTask<Void> task = new FutureTask<>(() ->
        {

            // Check if we can find the browser
            EOSOverlayBrowser overlayBrowser = FindBrowser(overlayId);
            if (overlayBrowser == null)
            {
                EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.EndWebview, No such browser can be found");
                return null;
            }

            // Tell the browser to close and delete itself
            overlayBrowser.EndWebview(false);
            // The webview is ended before the entry is removed. Removal uses the browser's own
            // OverlayId, not the overlayId argument.
            UnregisterBrowser(overlayBrowser);
            return null;
        });

        // On android you can only touch the UI from the UI thread so any UI access is posted to the UI thread
        EOSSDK.GetActivity().runOnUiThread(task);
    }

    /**
     * Schedule a Javascript string to be evaluated by a Browser on the UI thread
     * @param overlayId Id used to reference the overlay and associated browser instance
     * @param callbackId Id used to fire a callback once the javascript completes running
     * @param javascript Javascript to run
     */
    public void EvaluateJS(EOSOverlayId overlayId, long callbackId, String javascript)
    {
        // Wrap the work in a task so it can be posted to the UI thread
        FutureTask<Boolean> task = new FutureTask<>(() ->
        {
            // Check if we can find the browser
            EOSOverlayBrowser overlayBrowser = FindBrowser(overlayId);
            if (overlayBrowser == null)
            {
                EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.EvaluateJS, Eval JS Failed because no such browser can be found, RequestId: " + callbackId);
                // The task result is never read by this method, so a missing browser shows up only
                // in the log.
                return false;
            }

            // Ask the Browser to run the javascript and return the result
            return overlayBrowser.EvaluateJS(callbackId, true, javascript);
        });

        // On android you can only touch the UI from the UI thread so any UI access is posted to the UI thread
        EOSSDK.GetActivity().runOnUiThread(task);
    }

    /**
     * Return the Browser associated with a given EOSOverlayId
     * @param overlayId Id used to reference the overlay and associated browser instance
     * @return The Browser for the given EOSOverlayId
     */
    public EOSOverlayBrowser FindBrowser(EOSOverlayId overlayId)
    {
        // Returns null when nothing is registered for the id, and every caller checks for that.
        return Browsers.get(overlayId);
    }

    /**
     * Return the DisplaySettings associated with a given EOSOverlayId
     * @param overlayId Id used to reference the overlay and associated browser instance
     * @return The DisplaySettings for the given EOSOverlayId
     */
    public EOSOverlayWebviewDisplaySettings GetDisplaySettings(EOSOverlayId overlayId)
    {
        EOSOverlayBrowser overlay = FindBrowser(overlayId);
        if (overlay == null)
        {
            EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.GetDisplaySettings, No such browser can be found");
            return null;
        }
        else
        {
            return overlay.GetDisplaySettings();
        }
    }

    /**
     * Return the current value of the NextJavascriptCallbackId and then increment it
     * @return The current NextJavascriptCallbackId
     */
    public long GetNextJavascriptCallbackId()
    {
        // The first id handed out is 0, then 1, 2 and so on. Because the counter is an AtomicLong,
        // concurrent callers never receive the same value.
        return NextJavascriptCallbackId.getAndIncrement();
    }

    /**
     * Invoke a Javascript callback on the browser that registered callback_id
     * @param arguments_string Arguments handed to the Javascript callback
     * @param instance_id Instance ID
     * @param callback_id Callback ID
     * @param isSuccess Whether the call succeeded, passed on to the browser's callback
     */
    public void InvokeJavascriptCallback(String arguments_string, long instance_id, long callback_id, boolean isSuccess)
    {
        // Wrap the work in a task so it can be posted to the UI thread
        FutureTask<Boolean> task = new FutureTask<>(() ->
        {
            // Check if we have a valid EOSOverlayId stored for the callback_id
            EOSOverlayId callbackOverlayId = RetrieveOverlayIdForCallback(callback_id);
            // The lookup removes the mapping, so each callback id can be invoked at most once. A
            // repeated or unknown id ends up here.
            if (callbackOverlayId == null)
            {
                EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(instance_id) +
                                "EOSOverlayWidgetManager.InvokeJavascriptCallback, No such callback can be found, CallbackId: " + callback_id);
                return false;
            }

            // If we have a stored callback_id, let's check that the instance_id of the OverlayId matches the instance_id we are talking about
            if (callbackOverlayId.InstanceId != instance_id)
            {
                EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(instance_id) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, Mismatch between stored InstanceId and calling InstanceId, Stored OverlayId: " + callbackOverlayId + ", CallbackId: " + callback_id);
                // The mapping has already been removed at this point, so a call with a mismatched
                // instance still uses up the callback id.
                return false;
            }

            // Get the Browser out of the map of Browsers to proceed calling the callback
            EOSOverlayBrowser overlayBrowser = FindBrowser(callbackOverlayId);
            if (overlayBrowser == null)
            {
                // The browser may have been ended after the callback was stored. The callback id
                // is consumed regardless.
                EOSLog.Overlay.Warning(callbackOverlayId + " EOSOverlayWidgetManager.InvokeJavascriptCallback, No such browser can be found");
                return false;
            }

            // Call the function associated with callback_id
            return overlayBrowser.InvokeJavascriptCallback(arguments_string, callback_id, isSuccess);
        });

        // On android you can only touch the UI from the UI thread so any UI access is posted to the UI thread
        EOSSDK.GetActivity().runOnUiThread(task);
    }

    /**
     * Schedule to load a URL into the browser for a given overlayId
     * @param overlayId Id used to reference the overlay and associated browser instance
     * @param initialURL URL to load into the browser
     * @param warningURLs URLs passed on to the browser when loading
     * @param baseURL Base URL for loading resources when loading data into the browser
     * @param displaySettings Widget display settings to use for the instance of the browser
     */
    public void LoadURL(EOSOverlayId overlayId, String initialURL, String[] warningURLs, String baseURL, EOSOverlayWebviewDisplaySettings displaySettings)
    {
        // Null settings are tolerated. The default is built once, outside the task, so NewBrowser
        // and LoadURL receive the same instance.
        if (displaySettings == null)
        {
            EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.LoadURL: no DisplaySettings, creating default ones instead");
        }

        // Initialize a new EOSOverlayWebviewDisplaySettings if we don't have any in input
        EOSOverlayWebviewDisplaySettings displaySafeSettings = displaySettings == null ? new EOSOverlayWebviewDisplaySettings() : displaySettings;

        // Wrap the work in a task so it can be posted to the UI thread
        FutureTask<Void> task = new FutureTask<>(() ->
        {
            // This runs on the UI thread because it builds a browser from the activity and may end
            // an existing webview.
            EOSOverlayBrowser overlayBrowser = NewBrowser(overlayId, initialURL, baseURL, displaySafeSettings);

            // Initialize the web view and Load the URL into the overlaybrowser
            overlayBrowser.LoadURL(initialURL, warningURLs, displaySafeSettings);

            return null;
        });

        // On android you can only touch the UI from the UI thread so any UI access is posted to the UI thread
        EOSSDK.GetActivity().runOnUiThread(task);
    }

    /**
     * Store the callback for the browser associated with overlayId and forward the Javascript function to EOSOverlay
     * @param overlayId Id used to reference the overlay and associated browser instance
     * @param callbackId Id used to fire a callback once the javascript completes running
     * @param javascript_string Javascript command to run
     */
    public void OnExecuteJavascriptFunction(EOSOverlayId overlayId, long callbackId, String javascript_string)
    {
        // Storing the callback information
        if (!StoreOverlayIdForCallback(overlayId, callbackId))
        {
            // Storing fails when callbackId is already mapped. The earlier mapping is kept and the
            // javascript is not forwarded. The stack trace of a fresh Exception records who made
            // the call.
            EOSLog.Overlay.Error(overlayId + " EOSOverlayWidgetManager.OnExecuteJavascriptFunction, StoreOverlayIdForCallback failed, CallbackId: " + callbackId +
                    ", \n" + android.util.Log.getStackTraceString(new Exception()));
        }
        else
        {
            // The callback is stored before forwarding so that a reply arriving at
            // InvokeJavascriptCallback can always find its browser.
            EOSOverlay.OnExecuteJavascriptFunction(overlayId.InstanceId, overlayId.BrowserId, javascript_string);
        }
    }

    /**
     * Add a new Browser for the given EOSOverlayId
     * @param overlayBrowser Browser to register in the BrowsersMap
     * @param overlayId Id used to reference the overlay and associated browser instance
     * @return Boolean describing whether we successfully register the Browser
     */
    public boolean RegisterBrowser(@NonNull EOSOverlayBrowser overlayBrowser, EOSOverlayId overlayId)
    {
        // An existing browser is never replaced. The method returns false if one is already mapped
        // to this id.
        return Browsers.putIfAbsent(overlayId, overlayBrowser) == null;
    }

    /**
     * Retrieve and remove from the CallbackBrowsers map the EOSOverlayId for Callback parameter
     * @param callback To use as retrieve parameter in the CallbackBrowsers Map
     * @return The remove-retrieved EOSOverlayId
     */
    public EOSOverlayId RetrieveOverlayIdForCallback(long callback)
    {
        // remove reads and deletes in one atomic step, so two concurrent invocations cannot both
        // obtain the same overlay id.
        return CallbackBrowsers.remove(callback);
    }

    /**
     * Set the DisplaySettings for a given EOSOverlayId
     * @param overlayId Id used to reference the overlay and associated browser instance
     * @param displaySettings Widget display settings to use for the instance of the browser
     * @return Boolean describing whether we successfully set the DisplaySettings
     */
    public boolean SetDisplaySettings(EOSOverlayId overlayId, EOSOverlayWebviewDisplaySettings displaySettings)
    {
        if (displaySettings == null)
        {
            EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.SetDisplaySettings: no DisplaySettings, creating default ones instead");
            // Null settings are replaced with defaults rather than rejected. The method returns
            // false only when no browser exists.
            displaySettings = new EOSOverlayWebviewDisplaySettings();
        }

        EOSOverlayBrowser overlay = FindBrowser(overlayId);
        if (overlay == null)
        {
            EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.SetDisplaySettings, No such browser can be found");
            return false;
        }
        else
        {
            overlay.SetDisplaySettings(displaySettings);
            return true;
        }
    }

    /**
     * Add callbackId to the CallbackBrowsers map
     * @param overlayId Id used to reference the overlay and associated browser instance
     * @param callbackId Id used to fire a callback once the javascript completes running
     * @return Boolean describing whether we have added a new EOSOverlayId to the CallbackBrowsers map
     */
    public boolean StoreOverlayIdForCallback(EOSOverlayId overlayId, long callbackId)
    {
        // The first mapping stored for a callback id wins, and later stores with that id return
        // false.
        return CallbackBrowsers.putIfAbsent(callbackId, overlayId) == null;
    }

    /**
     * Remove a Browser from the Browsers map
     * @param overlay Browser to remove from the BrowsersMap
     * @return A boolean describing whether we have removed a Browser from the map BrowsersMap
     */
    public boolean UnregisterBrowser(@NonNull EOSOverlayBrowser overlay)
    {
        // Removal is by key only, so it removes whichever browser is currently mapped to that id.
        return Browsers.remove(overlay.OverlayId) != null;
    }
}
