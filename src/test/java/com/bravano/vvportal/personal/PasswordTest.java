/*
 * Exercises the change-password dialog opened from the edit-info page. Successful changes must
 * store the new password's digest for user 1001 on the stub server. An answer that arrives while
 * the activity is stopped must still close the dialog once it resumes. The dialog's local checks
 * must flag the fields in a fixed order. Each test calls open, which logs in and shows the
 * edit-info page; openDialog then taps its row, and commit fills the three fields and taps submit.
 */
package com.bravano.vvportal.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravano.vvportal.login.event.ChangePasswordEvent;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.util.HashUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.touchv.aLKlFr.R;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends PortalTestBase {
    private MicroLibActivity activity;

    private View openDialog() {
        tap(page(activity, EditInfoFragment.class).getView().findViewById(R.id.rl_edit_info_modify_password));
        // The dialog fragment is found by its tag "frag_mod_pwd", and its root view is returned so
        // its fields can be filled.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_mod_pwd")).getView();
    }

    private static void commit(View dialog, String old, String now, String confirm) {
        ((EditText) dialog.findViewById(R.id.et_modify_old_password)).setText(old);
        ((EditText) dialog.findViewById(R.id.et_modify_password_password)).setText(now);
        ((EditText) dialog.findViewById(R.id.et_modify_password_confirm_password)).setText(confirm);
        tap(dialog.findViewById(R.id.btn_modify_password_commit));
    }

    private void changeTo(String old, String now) {
        commit(openDialog(), old, now, now);
        // A change counts as done only once the dialog fragment is gone. Calling this twice chains
        // the passwords: secret1 to secret9, then secret9 to secret7.
        waitFor("changed", () -> activity.getSupportFragmentManager().findFragmentByTag("frag_mod_pwd") == null);
        assertEquals(activity.getString(R.string.sts_12052), toast());
        // The server stores the digest of the password, so the digest of the new value is compared
        // rather than the text.
        assertEquals(HashUtil.digest(now), server.user(1001).get("password"));
    }

    private ActivityController<MicroLibActivity> open() throws Exception {
        login("reader", "secret1");
        // The controller is returned so a test can pause, stop and restart the activity around a
        // pending answer.
        ActivityController<MicroLibActivity> controller = startLauncher();
        activity = controller.get();
        tap(activity, R.id.btn_panel_edit_info);
        return controller;
    }

    @Test
    public void thePasswordChangesOnTheServerTwice() throws Exception {
        open();
        changeTo("secret1", "secret9");
        changeTo("secret9", "secret7");
    }

    /**
     * An EventBus subscriber that counts ChangePasswordEvent posts. It shows the server's answer
     * has been posted while the activity is stopped.
     */
    public static class Answers {
        int got;

        @Subscribe
        public void on(ChangePasswordEvent e) {
            got++;
        }
    }

    @Test
    public void anAnswerThatArrivesWhileTheAppIsAwayStillClosesTheDialog() throws Exception {
        ActivityController<MicroLibActivity> controller = open();
        commit(openDialog(), "secret1", "secret9", "secret9");
        // The activity is paused and stopped right after submitting, so the answer lands while it
        // is away.
        controller.pause().stop();
        Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        waitFor("answered", () -> answers.got > 0);
        EventBus.getDefault().unregister(answers);
        // After restart and resume the dialog must close on its own and show the success toast.
        controller.restart().resume();
        waitFor("closed", () -> activity.getSupportFragmentManager().findFragmentByTag("frag_mod_pwd") == null);
        assertEquals(activity.getString(R.string.sts_12052), toast());
    }

    private static void assertAlert(View dialog, int textId, int message) {
        TextView alert = dialog.findViewById(textId);
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(dialog.getContext().getString(message), alert.getText().toString());
    }

    @Test
    public void localChecksRunInOrderAndAWrongOldPasswordIsFlagged() throws Exception {
        open();
        View dialog = openDialog();
        commit(dialog, "wrong1", "secret2", "secret2");
        // The commit button becomes clickable again once the answer for the wrong old password has
        // come back.
        waitFor("answered", () -> dialog.findViewById(R.id.btn_modify_password_commit).isClickable());
        assertAlert(dialog, R.id.tv_mod_alert, R.string.sts_12016);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("frag_mod_pwd"));
        // From here each commit corrects the previous fault, so the flagged field moves. An empty
        // old password flags tv_mod_alert. Then a new value of "abc", a new value equal to the old
        // one, and a confirmation that differs each flag tv_new_alert, each with its own string.
        commit(dialog, "", "abc", "x");
        assertAlert(dialog, R.id.tv_mod_alert, R.string.sts_12016);
        commit(dialog, "secret1", "abc", "x");
        assertAlert(dialog, R.id.tv_new_alert, R.string.sts_12016);
        commit(dialog, "secret1", "secret1", "x");
        assertAlert(dialog, R.id.tv_new_alert, R.string.sts_12035);
        commit(dialog, "secret1", "secret2", "x");
        assertAlert(dialog, R.id.tv_new_alert, R.string.sts_12015);
        // None of these attempts may change the stored digest on the server.
        assertEquals(HashUtil.digest("secret1"), server.user(1001).get("password"));
    }
}
