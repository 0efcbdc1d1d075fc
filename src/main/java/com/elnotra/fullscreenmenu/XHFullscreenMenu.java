/*
 * Cordova plugin that shows a full-screen option menu when JavaScript asks and answers with the
 * picked option's label and value. show parses the title, close button text and options on the
 * calling thread, then on the UI thread builds a MenuOverlay, adds it over the activity's content
 * view and animates it in; a show while a menu is open does nothing. The overlay reports a pick
 * through sendSelection, which answers the callback of the latest accepted show. hide closes the
 * overlay and removes it from the content view.
 */
package com.elnotra.fullscreenmenu;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.phonegap.plugin.mobileaccessibility.MobileAccessibility;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XHFullscreenMenu extends MobileAccessibility

{
    /**
     * The overlay from the latest accepted show; null before the first and after hide. It changes
     * only on the UI thread.
     */
    private MenuOverlay      menuView;
    private CallbackContext  callbackContext;
    /**
     * Accessibility label for the overlay's close icon, stored by each show before its overlay is
     * built.
     */
    public String            closeButtonTitle;

    @Override
    public void pluginInitialize()
    {
    }

    /** Made public so the overlay, in this package, can ask it. */
    @Override
    public boolean isScreenReaderRunning()
    {
        return super.isScreenReaderRunning();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        if (action.equals("show"))
        {
            showMenu(callbackContext, args.getJSONObject(0));
        }
        else if (action.equals("hide"))
        {
            hideMenu();
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Throws JSONException on the calling thread, before any UI work, when title,
     * closeButtonTitle, options or any option's label or value is missing.
     */
    private void showMenu(final CallbackContext callbackContext, JSONObject options) throws JSONException
    {
        if (menuView != null && menuView.isOpen())
            return;

        final String title = options.getString("title");
        closeButtonTitle = options.getString("closeButtonTitle");
        final MenuOptionList optionList = new MenuOptionList();

        JSONArray optionArray = options.getJSONArray("options");
        int optionCount = optionArray.length();

        for (int optionIndex = 0; optionIndex < optionCount; optionIndex++)
        {
            JSONObject option = optionArray.getJSONObject(optionIndex);
            MenuOption menuOption = new MenuOption(option.getString("label"), option.getString("value"));
            optionList.add(menuOption);
        }

        final XHFullscreenMenu fullscreenMenu = this;
        cordova.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again here, for a show that came before the last one built its overlay.
                if (menuView != null && menuView.isOpen())
                    return;
                // Stored only once a new overlay is sure to be built, so a refused show leaves the
                // previous callback in place.
                fullscreenMenu.callbackContext = callbackContext;
                // A menu closed from its backdrop or close icon is still attached: it goes first.
                if (menuView != null)
                    ((ViewGroup) cordova.getActivity().findViewById(android.R.id.content)).removeView(menuView);
                menuView = new MenuOverlay(cordova.getActivity(), fullscreenMenu, title, optionList);
                // Raised elevation draws the overlay above siblings in the content view that have
                // their own elevation.
                menuView.setElevation(50.0f);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                ((ViewGroup) cordova.getActivity().findViewById(android.R.id.content)).addView(menuView, params);
                menuView.show();
            }
        });
    }

    private void hideMenu()
    {
        // With no overlay, hide does nothing.
        if (this.menuView != null)
        {
            cordova.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // An earlier hide may have removed it already.
                    if (menuView == null)
                        return;
                    // close clears the open flag and gives focus back to the previous view for a
                    // screen reader before the overlay is removed.
                    menuView.close();
                    ((ViewGroup) cordova.getActivity().findViewById(android.R.id.content)).removeView(menuView);
                    menuView = null;
                }
            });
        }
    }

    /**
     * Sends the option as a JSON object with label and value; keep-callback isn't set, so this
     * result finishes the show's callback.
     */
    public void sendSelection(MenuOption option)
    {
        JSONObject result = new JSONObject();
        try
        {
            result.put("label", option.getLabel());
            result.put("value", option.getValue());
        }
        catch (JSONException e)
        {
        }
        PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
        callbackContext.sendPluginResult(pr);
    }
    
    
}
