/*
 * Wraps the app-update check result; the nested payload only says whether the update is forced.
 */
package au.com.belverex.api.data;

public class AppUpdateData {
    private UpdateData data;

    public UpdateData getData() {
        return data;
    }

    public class UpdateData {
        private boolean forceUpdate;

        public boolean isForceUpdate() {
            return forceUpdate;
        }
    }
}
