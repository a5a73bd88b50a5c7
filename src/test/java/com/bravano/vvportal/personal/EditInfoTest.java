/*
 * Tests the edit-info page against the stub portal server. openEditInfo logs in, launches and
 * opens the page, and calling it again switches account by replacing activity and page. Most edits
 * open a dialog fragment found by tag, commit, then wait for the row text and the saved toast
 * before reading the server's user record. Other tests post ModifyNameEvent directly on the
 * default EventBus to check the failure toasts, or subscribe to it to check what the name editor
 * sends.
 */
package com.bravano.vvportal.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.personal.event.ModifyNameEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import portal.PortalServer;

import cn.touchv.aLKlFr.R;

@RunWith(RobolectricTestRunner.class)
public class EditInfoTest extends PortalTestBase {
    private MicroLibActivity activity;
    private View page;

    private void openEditInfo(String account, String password) throws Exception {
        login(account, password);
        activity = launch();
        tap(activity, R.id.btn_panel_edit_info);
        page = page(activity, EditInfoFragment.class).getView();
    }

    private String row(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when no fragment has that tag, so tests can assert that a dialog closed or
     * never opened.
     */
    private View dialog(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : dialog.getView();
    }

    /**
     * Waits for the row to change first, then requires the saved toast. This ties the toast to
     * that particular edit.
     */
    private void waitForSaved(String what, java.util.function.BooleanSupplier condition) {
        waitFor(what, condition);
        assertEquals(activity.getString(R.string.sts_15001), toast());
    }

    @Test
    public void nickNameStudentNumberProvinceAndBirthdayAreSavedOnTheServer() throws Exception {
        openEditInfo("reader", "secret1");
        assertEquals("Lily", row(R.id.tv_edit_info_nick_name));
        assertEquals("Hebei", row(R.id.tv_edit_info_province));
        tap(page.findViewById(R.id.rl_edit_info_nick_name));
        View nameDialog = dialog("frag_mod_nick_name");
        ((EditText) nameDialog.findViewById(R.id.et_modify_nick_name)).setText("  Lily Rose ");
        tap(nameDialog.findViewById(R.id.btn_modify_nick_name_commit));
        waitForSaved("nick name saved", () -> row(R.id.tv_edit_info_nick_name).equals("Lily Rose"));
        assertNull(dialog("frag_mod_nick_name"));
        assertEquals("Lily Rose", server.user(1001).get("nickName"));
        assertEquals("Lily Rose", ((TextView) activity.findViewById(R.id.tv_header_nick_name)).getText().toString());

        tap(page.findViewById(R.id.rl_edit_info_stu_num));
        // The student number reuses the nick name dialog, with the same tag and view ids.
        View numberDialog = dialog("frag_mod_nick_name");
        ((EditText) numberDialog.findViewById(R.id.et_modify_nick_name)).setText("S20239999");
        tap(numberDialog.findViewById(R.id.btn_modify_nick_name_commit));
        waitForSaved("student number saved", () -> row(R.id.tv_edit_info_stu_num).equals("S20239999"));
        // The header text is built from header_student with the number and the app's student name,
        // giving the launcher's "Student: S20230001 Lily Chen" format.
        String student = activity.getString(R.string.header_student, "S20239999", BaseApplication.instance.getUserInfo().studentName);
        assertEquals(student, ((TextView) activity.findViewById(R.id.tv_header_student)).getText().toString());

        tap(page.findViewById(R.id.rl_edit_info_province));
        View provinceDialog = dialog("frag_province_picker");
        assertEquals("Hebei", ((TextView) provinceDialog.findViewById(R.id.tv_province_picker_province)).getText().toString());
        RecyclerView list = provinceDialog.findViewById(R.id.rv_province_picker);
        // The list is laid out so that a view holder exists for adapter position 4.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        tap(list.findViewHolderForAdapterPosition(4).itemView);
        assertEquals("Inner Mongolia", ((TextView) provinceDialog.findViewById(R.id.tv_province_picker_province)).getText().toString());
        // Picking a row only changes the dialog's label. Tapping the title commits the pick.
        tap(provinceDialog.findViewById(R.id.tv_province_picker_title));
        waitForSaved("province saved", () -> row(R.id.tv_edit_info_province).equals("Inner Mongolia"));
        // Adapter position 4 is stored on the server as 5, one more than the position.
        assertEquals(5, server.user(1001).get("province"));

        tap(page.findViewById(R.id.rl_edit_info_birthday));
        View dateDialog = dialog("frag_date_picker");
        assertEquals(2000, ((DatePicker) dateDialog.findViewById(R.id.dp_date_picker)).getYear());
        ((DatePicker) dateDialog.findViewById(R.id.dp_date_picker)).updateDate(2001, 4, 6);
        tap(dateDialog.findViewById(R.id.tv_date_picker_title));
        waitForSaved("birthday saved", () -> row(R.id.tv_edit_info_birthday).equals("2001-05-06"));
        // Compared with the app's stored birthday rather than a literal, so only agreement between
        // app and server is checked.
        assertEquals(BaseApplication.instance.getUserInfo().birthday, server.user(1001).get("birthday"));
    }

    @Test
    public void genderPickerStartsOnTheUserAndOnlyItsTitleSends() throws Exception {
        openEditInfo("reader", "secret1");
        assertEquals(activity.getString(R.string.sts_15013), row(R.id.tv_edit_info_gender));
        tap(page.findViewById(R.id.rl_edit_info_gender));
        View genderDialog = dialog("frag_gender_picker");
        assertTrue(((android.widget.RadioButton) genderDialog.findViewById(R.id.gender_female)).isChecked());
        // Tapping the dialog's root view closes it without sending a change.
        tap(genderDialog);
        assertNull(dialog("frag_gender_picker"));
        tap(page.findViewById(R.id.rl_edit_info_gender));
        genderDialog = dialog("frag_gender_picker");
        tap(genderDialog.findViewById(R.id.gender_male));
        // The gender is sent only when the title is tapped. Male is stored as 1.
        tap(genderDialog.findViewById(R.id.tv_gender_picker_title));
        waitForSaved("gender saved", () -> row(R.id.tv_edit_info_gender).equals(activity.getString(R.string.sts_15010)));
        assertEquals(1, server.user(1001).get("gender"));
    }

    @Test
    public void rowsFollowTheAccount() throws Exception {
        openEditInfo("reader", "secret1");
        TextView account = page.findViewById(R.id.tv_edit_info_account);
        // For "reader", the account row shows the s0022 text in green and is clickable; tapping it
        // starts StandInActivity.
        assertEquals(activity.getString(R.string.s0022), account.getText().toString());
        assertEquals(Color.parseColor("#67b214"), account.getCurrentTextColor());
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_edit_info_stu_num).getVisibility());
        assertEquals("S20230001", row(R.id.tv_edit_info_stu_num));
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_edit_info_modify_password).getVisibility());
        tap(page.findViewById(R.id.rl_edit_info_account));
        assertEquals("com.bravano.vvportal.standin.StandInActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The "taken" account shows its email, the account row is not clickable, and its unset
        // province and birthday show as empty strings.
        openEditInfo("taken", "secret2");
        assertEquals("taken@example.com", row(R.id.tv_edit_info_account));
        assertFalse(page.findViewById(R.id.rl_edit_info_account).isClickable());
        assertEquals("", row(R.id.tv_edit_info_province));
        assertEquals("", row(R.id.tv_edit_info_birthday));

        // A guest account with an empty password hides the head row, bl2 and the password row.
        openEditInfo("guest-2001", "");
        assertEquals(View.GONE, page.findViewById(R.id.rl_edit_info_head).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.bl2).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rl_edit_info_modify_password).getVisibility());

        // This replaces the global config for the rest of this test, so every later openEditInfo
        // here also sees the student name row hidden.
        BaseApplication.instance.config = new BaseApplication.AppConfig(false, false);
        openEditInfo("reader", "secret1");
        assertEquals(View.GONE, page.findViewById(R.id.rl_edit_info_stu_name).getVisibility());

        // For "frozen", tapping the nick name opens no dialog.
        openEditInfo("frozen", "secret3");
        tap(page.findViewById(R.id.rl_edit_info_nick_name));
        assertNull(dialog("frag_mod_nick_name"));
    }

    /**
     * The toast is reset first so that an earlier toast cannot satisfy the wait.
     */
    private void expectToast(ModifyNameEvent event, int message) {
        ShadowToast.reset();
        EventBus.getDefault().post(event);
        waitFor("toast", () -> toast() != null);
        assertEquals(activity.getString(message), toast());
    }

    @Test
    public void takenNamesFailuresAndOfflineAreReported() throws Exception {
        openEditInfo("reader", "secret1");
        expectToast(new ModifyNameEvent("Max", 1, 3), R.string.sts_15003);
        expectToast(new ModifyNameEvent("x", 1, 7), R.string.sts_15002);
        server.stop();
        expectToast(new ModifyNameEvent("Lilia", 1, 3), R.string.sts_15002);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        expectToast(new ModifyNameEvent("Lilia", 1, 3), R.string.network_error);
        server = PortalServer.start(8090);
        // After the failures and the restart, the row still shows the old name, so failed saves
        // leave the page unchanged.
        assertEquals("Lily", row(R.id.tv_edit_info_nick_name));
    }

    public static class NameEvents {
        final List<ModifyNameEvent> got = new ArrayList<>();

        @Subscribe
        public void on(ModifyNameEvent e) {
            got.add(e);
        }
    }

    @Test
    public void theNameEditorChecksItsInput() throws Exception {
        openEditInfo("reader", "secret1");
        NameEvents events = new NameEvents();
        EventBus.getDefault().register(events);
        // Each case gives the field number, the input and the name of the expected toast string.
        // The name is resolved through getIdentifier. For example, field 1 with 43 characters
        // expects sts_15012, and field 3 with "S-1" expects stu_num_regex.
        String[][] cases = {
                {"1", "   ", "sts_15019"}, {"1", "x".repeat(43), "sts_15012"}, {"3", "S-1", "stu_num_regex"},
                {"3", "1".repeat(21), "stu_num_regex"}, {"4", "n".repeat(21), "stu_name_regex"}};
        for (String[] c : cases) {
            NickNameFragment editor = NickNameFragment.newInstance("", Integer.parseInt(c[0]));
            editor.show(activity.getSupportFragmentManager(), "editor");
            idle();
            ((EditText) editor.getView().findViewById(R.id.et_modify_nick_name)).setText(c[1]);
            tap(editor.getView().findViewById(R.id.btn_modify_nick_name_commit));
            assertEquals(c[2], activity.getString(activity.getResources().getIdentifier(c[2], "string", activity.getPackageName())), toast());
            editor.dismiss();
        }
        // None of the rejected inputs posts an event.
        assertTrue(events.got.isEmpty());
        // Opened on field 3 with "S1", a blank commit is sent rather than rejected. It posts an
        // empty value with editField 5.
        NickNameFragment editor = NickNameFragment.newInstance("S1", 3);
        editor.show(activity.getSupportFragmentManager(), "editor");
        idle();
        ((EditText) editor.getView().findViewById(R.id.et_modify_nick_name)).setText(" ");
        tap(editor.getView().findViewById(R.id.btn_modify_nick_name_commit));
        // Unregistered before the asserts so that a failing assert cannot leave the subscriber on
        // the shared default bus.
        EventBus.getDefault().unregister(events);
        assertEquals("", events.got.get(0).value);
        assertEquals(5, events.got.get(0).editField);
    }
}
