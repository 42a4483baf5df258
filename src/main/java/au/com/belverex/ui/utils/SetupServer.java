package au.com.belverex.ui.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import au.com.belverex.AppConfigManager;
import au.com.belverex.R;
import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.handlers.AdditionalApiActionsListener;
import au.com.belverex.storage.Preferences;
import au.com.belverex.utils.ObjectUtil;

/**
 * Class that provides opportunity to select server to work with.
 */
public class SetupServer {
    /**
     * Holds the tapped list position until Continue is pressed. It lives on the singleton and is
     * reset from stored settings each time the list opens.
     */
    private int serverIndex = 0;

    private static SetupServer setupServer;

    private SetupServer() {
    }

    /**
     * Singleton instance.
     *
     * @return instance of {@see SetupServer}
     */
    public static SetupServer getInstance() {
        if (setupServer == null) {
            setupServer = new SetupServer();
        }
        return setupServer;
    }

    /**
     * Opens server list select screen and returns necessary actions when list values selection is performed.
     *
     * @param context                      context the server select screen is opened from.
     * @param additionalApiActionsListener additional API actions
     */
    public void showServerList(final Context context, final AdditionalApiActionsListener additionalApiActionsListener) {
        final String[] buildTypeList = context.getResources().getStringArray(R.array.build_type_list);
        // One index serves both arrays, so server_list labels and build_type_list values must have
        // the same length and order.
        serverIndex = getServerListIndex(context, buildTypeList);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.label_select_server);
        // A tap only records the index. Nothing is saved until Continue is pressed.
        builder.setSingleChoiceItems(R.array.server_list, serverIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                serverIndex = item;
            }
        });
        builder.setPositiveButton(R.string.label_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                savePreferredServer(context, buildTypeList);
                additionalApiActionsListener.onActionsFinished();
            }
        });
        // Not cancelable, so Continue is the only way to close the list and reach
        // onActionsFinished.
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Gets selected list index from the stored server type.
     *
     * @param context     context that holds preferences.
     * @param buildTypeList list of the values in AlertMessageList.
     * @return selected list index.
     */
    private int getServerListIndex(Context context, String[] buildTypeList) {
        AppConfigManager appConfigManager = AppConfigManager.getInstance();
        String serverType = appConfigManager.getServerType(context);
        int index = -1;
        // A stored type not found in build_type_list, or no stored type at all, falls back to the
        // "release" entry.
        if (serverType != null) {
            index = ObjectUtil.getIndex(buildTypeList, serverType, index);
        }

        if (index == -1) {
            index = ObjectUtil.getIndex(buildTypeList, "release", 0);
        }
        return index;
    }

    /**
     * Check selected index and save server values to shared preferences.
     *
     * @param context     context that holds preferences.
     * @param buildTypeList list of the values in AlertMessageList.
     */
    private void savePreferredServer(final Context context, final String[] buildTypeList) {
        // Uses whichever entry was tapped last, or the preselected one if none was tapped.
        String selectedServerBuild = buildTypeList[serverIndex];
        final AppConfigManager appConfigManager = AppConfigManager.getInstance();
        String serverType = appConfigManager.getServerType(context);
        // Switching to a different server clears app data and resets the API adapter before the
        // new URLs are stored, so nothing from the old server carries over. Picking the same
        // server changes nothing. On first run, with no stored type, the URLs are saved without
        // clearing.
        if (serverType != null) {
            if (serverType.equals(selectedServerBuild) == false) {
                Preferences.clearAppData(context, true);
                ApiAdapter.resetInstance();
                saveServerUrl(context, appConfigManager, selectedServerBuild, "string");
            }
        } else {
            saveServerUrl(context, appConfigManager, selectedServerBuild, "string");
        }
    }

    /**
     * Gets server api and web url for provided server build name from string definition and stores
     * it in shared preferences.
     *
     * @param context     context that holds preferences.
     * @param serverBuild build that we are currently work on.
     * @param type        resource type.
     */
    private void saveServerUrl(Context context, AppConfigManager appConfigManager, String serverBuild, String type) {
        saveApiUrl(context, appConfigManager, serverBuild, type);
        saveWebUrl(context, appConfigManager, serverBuild, type);
        // The server type is stored after both URLs. If a URL lookup throws first, the old type
        // stays stored.
        appConfigManager.setServerType(context, serverBuild);
    }

    /**
     * Gets server api url for provided server build name from string definition and stores it in shared preferences.
     *
     * @param context     context that holds preferences.
     * @param serverBuild build that we are currently work on.
     * @param type        resource type.
     */
    private void saveApiUrl(Context context, AppConfigManager appConfigManager, String serverBuild, String type) {
        // The resource name is url_api_resource_name formatted with the build name, looked up by
        // name under the given resource type. The string it resolves to is stored as the API url.
        appConfigManager.setApiUrl(context,
                context.getString(appConfigManager.getResourcesId(context,
                        String.format(context.getString(R.string.url_api_resource_name),
                                serverBuild), type)));
    }

    /**
     * Gets server web url for provided server build name from string definition and stores it in shared preferences.
     *
     * @param context     context that holds preferences.
     * @param serverBuild build that we are currently work on.
     * @param type        resource type.
     */
    private void saveWebUrl(Context context, AppConfigManager appConfigManager, String serverBuild, String type) {
        // Same lookup as the API url, but using url_web_resource_name.
        appConfigManager.setWebUrl(context,
                context.getString(appConfigManager.getResourcesId(context,
                        String.format(context.getString(R.string.url_web_resource_name),
                                serverBuild), type)));
    }
}
