/*
 * Screen that lets the user pick email or SMS to invite friends, each button opening its own
 * activity. It also carries the side drawer: Invite does nothing, Help and Logout are handled in
 * place, and any other item restarts HomeActivity in a cleared task with the item's text in the
 * ItemSelected extra. Back only leaves the screen when drawerClosed() returns false.
 */
package au.com.belverex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import au.com.belverex.R;
import au.com.belverex.utils.ActivityUtil;

public class ChooseInviteActivity extends BaseMenuActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_invite);
        initUIHandlers();
        setupDrawer();
        setTitle("Invite Friends to Nabo");
        findViewById(R.id.invite_via_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChooseInviteActivity.this, InviteEmailActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.invite_via_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChooseInviteActivity.this, InviteSMSActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        super.configureActionBar(SideMenuItemsEnum.INVITE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The categories action is reported as unhandled here and never reaches the superclass.
        if (id == R.id.action_show_categories) {
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void selectItem(SideMenuItemsEnum menuItem) {
        switch (menuItem) {
            // Already on the invite screen, so selecting it again changes nothing.
            case INVITE:
                break;
            case HELP:
                showHelp();
                break;
            case LOGOUT:
                showLogoutDialog();
                break;
            default:
                intentClose(menuItem.getText());
                break;
        }
    }

    private void intentClose(String tag) {
        Bundle bundle = new Bundle();
        bundle.putString("ItemSelected", tag);

        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so HomeActivity
        // starts alone; finish then ends this activity explicitly.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        boolean drawerClosed = drawerClosed();
        if (!drawerClosed) {
            // As the task's root this screen starts the home activity instead of just finishing;
            // otherwise it finishes and returns to the previous screen.
            if (isTaskRoot()) {
                ActivityUtil.getInstance().startHomeActivity(this);
            } else {
                finish();
            }
        }
    }

    /**
     * No need to resume last operation for this activity.
     */
    @Override
    protected void resumeLastOperation() {
        // NOP
    }
}
