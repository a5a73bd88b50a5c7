/*
 * Hosts the launcher screen: a header with the user's name, student info and head picture, a
 * personal panel toggled by tapping the head, and a container where pages are added onto the
 * fragment back stack under their class name as tag. Every page gets this activity as its
 * callbacks through a fragment attach listener. Page callbacks and EventBus events come back here
 * to pop pages, redraw the header or open other screens through StandInActivity. The settings
 * page's cache size is computed and cleared here, and the EventBus registration lasts from
 * onCreate to onDestroy.
 */
package com.bravano.vvportal.microlib;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.activity.ScrollableHostActivity;
import com.bravano.vvportal.ar.event.ArEvent;
import com.bravano.vvportal.callback.FragmentCallback;
import com.bravano.vvportal.dict.event.DictFontSizeEvent;
import com.bravano.vvportal.event.OpenProductEvent;
import com.bravano.vvportal.image.ImageLoader;
import com.bravano.vvportal.model.UserData;
import com.bravano.vvportal.personal.AboutUsFragment;
import com.bravano.vvportal.personal.ActivateFragment;
import com.bravano.vvportal.personal.AgreementFragment;
import com.bravano.vvportal.personal.EditInfoFragment;
import com.bravano.vvportal.personal.MessageFragment;
import com.bravano.vvportal.personal.PurchaseFragment;
import com.bravano.vvportal.personal.ServiceFragment;
import com.bravano.vvportal.personal.SettingFragment;
import com.bravano.vvportal.standin.StandInActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.Locale;

import cn.touchv.aLKlFr.R;

/**
 * The launcher: the user's header, the personal panel, and the container where each page opens on
 * a back stack. It hands itself to every page as its callback.
 */
public class MicroLibActivity extends ScrollableHostActivity implements FragmentCallback,
        SettingFragment.SettingActions, EditInfoFragment.EditInfoCallback {
    /**
     * The personal panel; its visibility is the switch state that getSwitchState reads.
     */
    private View panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // pages restored with the activity get their callbacks back like new ones
        getSupportFragmentManager().addFragmentOnAttachListener((fm, f) -> handIn(f));
        // The listener is added before super.onCreate because that call restores saved fragments
        // and attaches them; if it were added later, restored pages would miss their callbacks.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_microlib);
        // Assigned to the header field inherited from the parent activity class.
        header = findViewById(R.id.ll_header);
        panel = findViewById(R.id.ll_personal_panel);
        // Tapping the head flips the panel with no animation, no header redraw and no page
        // closing.
        findViewById(R.id.iv_header_avatar).setOnClickListener(v -> switchState(!getSwitchState(), false, false, false));
        findViewById(R.id.btn_panel_edit_info).setOnClickListener(v -> openPage(EditInfoFragment.newInstance()));
        findViewById(R.id.btn_panel_message).setOnClickListener(v -> openPage(MessageFragment.newInstance(true, false)));
        findViewById(R.id.btn_panel_purchase).setOnClickListener(v -> openPage(PurchaseFragment.newInstance(false)));
        findViewById(R.id.btn_panel_service).setOnClickListener(v -> openPage(ServiceFragment.newInstance()));
        findViewById(R.id.btn_panel_activate).setOnClickListener(v -> openPage(ActivateFragment.newInstance(true)));
        findViewById(R.id.btn_panel_setting).setOnClickListener(v -> openPage(SettingFragment.newInstance()));
        // The header is filled here once; afterwards only the profile callbacks, logout and
        // switchState with refresh redraw it.
        refreshHeader();
        // Registered after the views are found, so subscriber methods never run against unset
        // fields.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Matches by class; a page of any other class gets nothing. EditInfoFragment and
     * SettingFragment each get this activity in two callback roles.
     */
    private void handIn(Fragment f) {
        if (f instanceof EditInfoFragment) {
            ((EditInfoFragment) f).setHeadCallback(this);
            ((EditInfoFragment) f).setEditInfoCallback(this);
        } else if (f instanceof MessageFragment) {
            ((MessageFragment) f).setCallback(this);
        } else if (f instanceof PurchaseFragment) {
            ((PurchaseFragment) f).setCallback(this);
        } else if (f instanceof ServiceFragment) {
            ((ServiceFragment) f).setCallback(this);
        } else if (f instanceof ActivateFragment) {
            ((ActivateFragment) f).setParentListener(this);
        } else if (f instanceof AboutUsFragment) {
            ((AboutUsFragment) f).setParentListener(this);
        } else if (f instanceof SettingFragment) {
            ((SettingFragment) f).setSettingCallback(this);
            ((SettingFragment) f).setRefreshCallback(this);
        }
    }

    public void openPage(Fragment page) {
        // The simple class name is both the fragment tag and the back stack entry name, which is
        // how settingPage() finds the settings page; opening the same class twice leaves two
        // fragments with one tag.
        String tag = page.getClass().getSimpleName();
        // add rather than replace keeps earlier pages underneath, so a pop removes only the newest
        // one.
        getSupportFragmentManager().beginTransaction().add(R.id.fl_page_container, page, tag).addToBackStack(tag).commit();
    }

    /**
     * Shows the user's nick name, student number and name, and the saved head.
     */
    public void refreshHeader() {
        // A null user blanks both texts and forces the default head even when a head file exists.
        UserData user = BaseApplication.instance.getUserInfo();
        ((TextView) findViewById(R.id.tv_header_nick_name)).setText(user == null ? "" : user.nickName);
        ((TextView) findViewById(R.id.tv_header_student)).setText(user == null ? ""
                : getString(R.string.header_student, user.studentNumber, user.studentName));
        File head = new File(ImageLoader.getHeadPath());
        ImageView avatar = findViewById(R.id.iv_header_avatar);
        if (user != null && head.exists()) {
            avatar.setImageBitmap(BitmapFactory.decodeFile(head.getPath()));
        } else {
            avatar.setImageResource(R.mipmap.ic_dict_user_logo);
        }
    }

    /**
     * Shows or hides the personal panel; refresh redraws the header and closePages pops every page.
     */
    public void switchState(boolean show, boolean animate, boolean refresh, boolean closePages) {
        panel.setVisibility(show ? View.VISIBLE : View.GONE);
        // Only showing fades in, from alpha 0 to 1; hiding is immediate.
        if (animate && show) {
            panel.setAlpha(0f);
            panel.animate().alpha(1f);
        }
        if (refresh) refreshHeader();
        // A null name with POP_BACK_STACK_INCLUSIVE empties the whole back stack, closing every
        // open page.
        if (closePages) getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public boolean getSwitchState() {
        return panel.getVisibility() == View.VISIBLE;
    }

    @Override
    public int getThemeStyle() {
        return getResources().getInteger(R.integer.title_style);
    }

    public void openBook(int id, int type) {
        StandInActivity.open(this, "book reader", id, type);
    }

    public void openMicroLib(int id, int libraryId) {
        StandInActivity.open(this, "micro library", id, libraryId);
    }

    @Override
    public void onReturn() {
        // Pops only the top page; returning from the last page leaves the bare launcher.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Agreement pages report closing through EventBus rather than a callback, and closing them
     * works like a return.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAgreementClose(AgreementFragment.AgreementCloseEvent event) {
        onReturn();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArEvent(ArEvent event) {
        StandInActivity.open(this, "AR viewer");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenProduct(OpenProductEvent event) {
        StandInActivity.open(this, "product viewer", event.book.id, event.book.name);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDictFontSize(DictFontSizeEvent event) {
        StandInActivity.open(this, "dictionary font size");
    }

    /**
     * Finds the page by the tag openPage gave it; null when settings is not open.
     */
    private SettingFragment settingPage() {
        return (SettingFragment) getSupportFragmentManager().findFragmentByTag(SettingFragment.class.getSimpleName());
    }

    private String cacheSize() {
        // Converts bytes to megabytes with two decimals, using Locale.US so the decimal mark is a
        // dot; 3,145,728 bytes gives 3.00M.
        return String.format(Locale.US, "%.2fM", sizeOf(getCacheDir()) / 1024f / 1024f);
    }

    /**
     * listFiles gives null for a plain file, so a file counts its own length, while a directory
     * sums its children recursively and an empty one gives 0.
     */
    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /**
     * Depth first: a directory's contents go before the directory itself, since File.delete fails
     * on a non-empty directory; dir itself is kept, and failed deletions are not reported.
     */
    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }

    @Override
    public void onViewReady() {
        // Does nothing when the settings page cannot be found.
        if (settingPage() != null) settingPage().setCacheSizeText(cacheSize());
    }

    @Override
    public void onCacheClick() {
        deleteContents(getCacheDir());
        // Re-measures after clearing so the settings page shows what is left.
        onViewReady();
    }

    @Override
    public void onAboutUsClick() {
        openPage(AboutUsFragment.newInstance());
    }

    @Override
    public void onPrivacyClick() {
        openPage(AgreementFragment.newInstance(2));
    }

    @Override
    public void onAgreementClick() {
        openPage(AgreementFragment.newInstance(1));
    }

    @Override
    public void onAccountAndSafeClick() {
        openPage(EditInfoFragment.newInstance());
    }

    @Override
    public void onLogoutSucceeded() {
        // Closes every page, then redraws the header, which shows blanks and the default head when
        // the session has no user.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        refreshHeader();
    }

    /**
     * Each profile change redraws the whole header rather than only the changed field.
     */
    @Override
    public void onNickNameChanged() {
        refreshHeader();
    }

    @Override
    public void onHeadChanged() {
        refreshHeader();
    }

    @Override
    public void onStuNumChanged() {
        refreshHeader();
    }

    @Override
    public void onStuNameChanged() {
        refreshHeader();
    }
}
