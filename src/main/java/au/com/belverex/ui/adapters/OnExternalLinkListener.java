package au.com.belverex.ui.adapters;

import au.com.belverex.api.webview.WebViewApi;

/**
 * Callback for a clicked external link, given the container to show it in, the web view type and the URL.
 */
public interface OnExternalLinkListener {

	public void onClicked(int containerId, WebViewApi.WebViewType webViewType, String externalUrl);
}
