/*
 * Shows the signed-in user's message list inside a host activity, with pull-to-refresh, and turns
 * message clicks into calls on the host. Data reaches the list along two paths. One is a local
 * "per_get_msg" broadcast, and the adapter is only filled when the receiver handles
 * "per_return_msg". The other is a network fetch through ActivateApi, whose result comes back as a
 * MessageResultEvent on EventBus and is passed to ActivateApi.parseMessages when its flag is 81.
 * The local receiver lives from onCreate to onDestroy, while the EventBus subscription lives only
 * from onCreateView to onDestroyView, and fragmentTag ties requests and read-count broadcasts to
 * one instance.
 */
package com.bravano.vvportal.personal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.touchv.aLKlFr.R;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.activity.ScrollableHostActivity;
import com.bravano.vvportal.anim.FadeItemAnimator;
import com.bravano.vvportal.bean.Book;
import com.bravano.vvportal.bean.BookItem;
import com.bravano.vvportal.bean.ItemWrapper;
import com.bravano.vvportal.callback.FragmentCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.database.dao.MessageDao;
import com.bravano.vvportal.fragment.base.BaseListFragment;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.multimedia.video.TouchHelperView;
import com.bravano.vvportal.network.api.ActivateApi;
import com.bravano.vvportal.network.api.MessageResultEvent;
import com.bravano.vvportal.network.api.PurchaseHelper;
import com.bravano.vvportal.recyclerview.adapter.MessageAdapter;
import com.bravano.vvportal.recyclerview.viewholder.MessageViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseViewHolder;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.util.BroadcastHelper;
import com.bravano.vvportal.vip.VIPFragment;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as both the message-row listener and the purchase-row listener; setupRecyclerView passes
 * this fragment to the adapter for both roles.
 */
public class MessageFragment extends BaseListFragment implements MessageViewHolder.Listener, PurchaseViewHolder.PurchaseItemListener {
    /**
     * Tags this instance's network requests, which onDestroy cancels, and its decrease_msg_count
     * broadcasts. It stays null until onCreateView runs initFragmentTag.
     */
    private String fragmentTag;

    /**
     * Both flags go into the arguments bundle and are read back in onCreate, so they survive the
     * fragment being recreated. A forceGetData of true makes the first fetch in onCreateView run
     * with fromCache false.
     */
    public static MessageFragment newInstance(boolean independent, boolean forceGetData) {
        Bundle args = new Bundle();
        args.putBoolean("KEY_INDEPENDENT", independent);
        args.putBoolean("KEY_WHETHER_FORCE_GET_DATA", forceGetData);

        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A restored instance keeps its earlier tag, so request cancellation and broadcast matching
     * still line up. A new instance gets the class name plus the current milliseconds, so two
     * instances created in different milliseconds get different tags.
     */
    private void initFragmentTag(Bundle savedInstanceState) {
        fragmentTag = savedInstanceState != null ? savedInstanceState.getString("KEY_FRAG_VOLLEY_TAG") : (getClass().getSimpleName() + System.currentTimeMillis());
    }

//=========================override========================

    @Override
    protected void onHostAttached(Context context) {
        // Assumes the host is a HostActivity, and the cast throws otherwise. onDetach clears the
        // field again, so the host calls below only work while the fragment is attached.
        activity = (HostActivity) getActivity();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("KEY_FRAG_VOLLEY_TAG", fragmentTag);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    //=====================callback=======================

    public void setCallback(FragmentCallback callback) {
        // returnToParent invokes this callback from the title bar's back action, and also after a
        // pay success for independent instances in a MicroLibActivity. Without a callback, both of
        // those do nothing.
        this.callback = callback;
    }

    /**
     * A pull always goes to the network with fromCache false and needScrollRv true, so an offline
     * or failed pull ends the spinner and shows the network error.
     */
    private void onPullRefresh(RefreshLayout refreshLayout) {
        requestMessageData(false, true);
    }

    /**
     * Reads the inflated root's height, which is 0 until layout has run.
     */
    @Override
    public int getContentHeight() {
        return rootView.getHeight();
    }

    @Override
    public void onBookMessageClick(ItemWrapper bean) {
        // Only MicroLibActivity hosts open the book. Other hosts ignore the click and
        // write no click record.
        if (activity instanceof MicroLibActivity) {
            MicroLibActivity host = (MicroLibActivity) this.activity;
            BookItem book = bean.book;
            host.openBook(book.id, book.getType());

            MessageDao.insertClickRecord(BaseApplication.instance.getUserInfo().studyGroupId, book.id, 2, book.companyId, book.companyIdentifier, book.itemIdentifier, null);
        }
    }

    @Override
    public void onLinkMessageClick(ItemWrapper bean) {
        activity.openMessageLink(bean.value);
    }

    @Override
    public void onBuyMessageClick(ItemWrapper bean) {
        // The network check comes first. Offline shows the error even when the row has no book,
        // and online with a null book does nothing.
        BookItem info = bean.book;
        if (ApiClient.isNetworkAvailable()) {
            if (info != null) {
                activity.showBookPurchase(info, "");
            }
        } else {
            activity.showNetworkError();
        }
    }

    @Override
    public void onMessageRead(int position, ItemWrapper bean) {
        // Does nothing when no user is signed in. Otherwise it marks the row read in the local
        // database, then tells the server on the shared executor off the main thread. It
        // broadcasts decrease_msg_count only for rows whose status is 1, and finally redraws the
        // row as read.
        if (BaseApplication.instance.getUserInfo() != null) {

            //修改为已读
            MessageDao.markRead(bean.id,
                    BaseApplication.instance.getUserInfo().studyGroupId);

            //更新后台
            BaseApplication.instance.executor.execute(() -> {
                // A failed server call is only logged; the local read mark made above stays.
                try {
                    ApiClient.markMessageRead(bean.id);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            });

            if (bean.status == 1) {
                broadcastDecreaseMsgCount(position);
            }

            adapter.markRead(position);
        }
    }

    @Override
    public void onQuestionMessageClick(ItemWrapper bean) {
        // params holds two parts joined by a fixed separator, the answer count first and the
        // question id second; any other number of parts is ignored. For example, parts "3" and
        // "q7" with value "12" open question q7 with currentTotal 12 and answerCount 3.
        String[] results = bean.params.split("&qiuheti&");
        if (results.length == 2) {
            String qid = "";

            try {
                if (!TextUtils.isEmpty(results[0])
                        && !TextUtils.isEmpty(results[1])) {
                    qid = results[1];
                    int answerCount = Integer.parseInt(results[0]);
                    // A non-numeric count or value throws NumberFormatException. It is logged and
                    // no question opens.
                    int currentTotal = Integer.parseInt(bean.value);
                    activity.openQuestion(qid, currentTotal, answerCount);
                }
            } catch (NumberFormatException e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void onPlainMessageClick(ItemWrapper bean) {
        activity.openPlainMessage();
    }

    @Override
    public void onPurchaseMessageClick(ItemWrapper bean) {
        // bean.book must be a Book here, not only a BookItem, or the cast throws
        // ClassCastException.
        Book book = (Book) bean.book;
        PurchaseHelper.getInstance().buy(activity, book);
    }

    @Override
    public void onEmptyAction() {
        // The empty-list action opens the VIP screen through the host's fragment manager.
        VIPFragment.show(activity.getSupportFragmentManager());
    }

//=====================field============================

    private HostActivity activity;

    private View rootView;

    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private PopupFragmentTitle titleBar;
    private TouchHelperView touchLayer;

    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;

    private FragmentCallback callback;

    private boolean independent;
    private boolean forceGetData;

    //=====================receiver=========================

    private MessageReceiver receiver;

    /**
     * Registered from onCreate and unregistered in onDestroy, so this instance receives broadcasts
     * even while it has no view.
     */
    private void registerReceiver() {
        // The filter's thirteen actions match the cases in MessageReceiver's switch one for one.
        // An action added here needs a case there before it has any effect.
        receiver = new MessageReceiver();
        IntentFilter it = new IntentFilter();
        it.addAction("personal_message_message_success");
        it.addAction("personal_message_message_fail");
        it.addAction("per_return_msg");
        it.addAction("activate_fail");
        it.addAction("activate_success");
        it.addAction("update_item_success");
        it.addAction("update_item_list_success");
        it.addAction("book_pay_success");
        it.addAction("series_pay_success");
        it.addAction("has_got_purchase");
        it.addAction("decrease_msg_count");
        it.addAction("global_login_notify");
        it.addAction("logout_success");
        BroadcastHelper.registerLocalReceiver(receiver, it);
    }

    /**
     * Sends each local broadcast to a handler chosen by its action. An action with no case falls
     * out of the switch unhandled.
     */
    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case "personal_message_message_success":
                    onMessageSuccess(intent);
                    break;
                case "personal_message_message_fail":
                    reloadMessages(true);
                    break;
                case "per_return_msg":
                    onMessagesReturned(intent);
                    break;
                case "activate_fail":
                    showActivateFailure(intent);
                    break;
                case "activate_success":
                    activity.showToast(R.string.sts_16005);
                case "book_pay_success":
                case "series_pay_success":
                    handlePaySuccess();
                    break;
                case "update_item_success":
                case "update_item_list_success":
                    // When the extra is true, the broadcast is dropped. Otherwise control falls
                    // through into the cases below and requestMessages runs.
                    boolean notRefreshView = intent.getBooleanExtra("UPDATE_ITEM_LIST_SUCCESS_NOT_REFRESH_VIEW", false);
                    if (notRefreshView) {
                        return;
                    }
                case "global_login_notify":
                case "logout_success":
                case "has_got_purchase":
                    requestMessages();
                    break;
                case "decrease_msg_count":
                    removeMessageItem(intent);
                    break;

            }
        }
    }

    private void removeMessageItem(Intent intent) {
        String fragTag = intent.getStringExtra("MESSAGE_FRAGMENT_TAG");
        int pos = intent.getIntExtra("MESSAGE_FRAGMENT_POSITION", -1);

        // The instance that marked the row already did so in onMessageRead and tagged the
        // broadcast with its own fragmentTag. So only other instances showing the list mirror the
        // change here, and a missing position (-1) is ignored.
        if (!TextUtils.equals(fragTag, fragmentTag) && pos != -1) {
            adapter.markRead(pos);
        }
    }

    private void showActivateFailure(Intent intent) {
        // API_RESULT defaults to 0 when absent, which gets the generic failure toast. 1215 shows
        // nothing, and 4005 and 5002 each have their own message.
        final int result = intent.getIntExtra("API_RESULT", 0);

        if (result == 1215) {
            return;
        } else if (result == 4005) {
            activity.showToast(R.string.sts_13027);
        } else if (result == 5002) {
            activity.showToast(R.string.sts_16008);
        } else {
            activity.showToast(R.string.sts_16007);
        }
    }

    private void broadcastGetMsgCount() {
        BroadcastHelper.sendLocalBroadcast(new Intent("get_msg_count"));
    }

    /**
     * Asks for a fresh message count only when the delivered list has items, then always
     * re-requests the displayed list.
     */
    private void onMessageSuccess(Intent intent) {
        ArrayList messageList = (ArrayList) intent.getSerializableExtra("KEY_WORKER_DATA");

        if (!messageList.isEmpty()) {
            broadcastGetMsgCount();
        }
        requestMessages();
    }

    private void onMessagesReturned(Intent intent) {
        ArrayList cacheList = (ArrayList) intent.getSerializableExtra("KEY_DATA_FRAG_DATA");
        boolean whetherScrollRv = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);
        // The spinner stops before the null check, so a reply without data still ends it. A null
        // list leaves the adapter unchanged.
        finishRefresh();
        if (cacheList != null) {
            adapter.setData(cacheList);
            // Scroll back to the first fully visible row recorded by the scroll listener. Offset 0
            // puts it at the top.
            if (whetherScrollRv || restoreScroll) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(getScrollPosition(), 0);
            }
        }
    }

    /**
     * Other instances use the tag to skip the sender and the position to mark the same row read,
     * through removeMessageItem.
     */
    private void broadcastDecreaseMsgCount(int pos) {
        Intent intent = new Intent("decrease_msg_count");
        intent.putExtra("MESSAGE_FRAGMENT_TAG", this.fragmentTag);
        intent.putExtra("MESSAGE_FRAGMENT_POSITION", pos);
        BroadcastHelper.sendLocalBroadcast(intent);
    }

    /**
     * An independent instance in a MicroLibActivity returns through the callback and then flips
     * the host's switch state. An independent instance in any other host does nothing, and a
     * non-independent one broadcasts the pay success with false.
     */
    private void handlePaySuccess() {
        if (independent) {
            if (activity instanceof MicroLibActivity) {
                returnToParent();
                MicroLibActivity host = (MicroLibActivity) activity;
                host.switchState(!host.getSwitchState(), false, false, false);
            }
        } else {
            BroadcastHelper.notifyPaySuccess(false);
        }
    }

//====================view=============================

    private void bindViews(View view) {
        refreshLayout = view.findViewById(R.id.srl_message);
        recyclerView = view.findViewById(R.id.rv_message);
        titleBar = view.findViewById(R.id.pft_message);
        touchLayer = view.findViewById(R.id.touch_layer_message);
    }

    private void setupListeners() {
        titleBar.setPTFReturnCallback(this::returnToParent);
    }

    private void returnToParent() {
        if (callback != null) {
            callback.onReturn();
        }
    }

    /**
     * Needs activity set and bindViews done first, because it reads the host's theme and every
     * bound view. Load-more is turned off, so pull-to-refresh is the only refresh gesture.
     */
    private void setupRecyclerView() {

        titleBar.initStyle(activity instanceof MicroLibActivity, activity.getThemeStyle());
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MessageAdapter(getActivity(), this, this);
        recyclerView.setItemAnimator(new FadeItemAnimator());
        recyclerView.setAdapter(adapter);

        refreshLayout.setEnableLoadMore(false);

        refreshLayout.setOnRefreshListener(layout -> {
            onPullRefresh(layout);
        });

        // Every scroll event overwrites the stored position. onMessagesReturned uses that position
        // to scroll back after new data is set.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (layoutManager != null) {
                    // Record the first completely visible row. RecyclerView gives -1 when no row is
                    // fully visible.
                    saveScrollPosition(layoutManager.findFirstCompletelyVisibleItemPosition());
                }

            }
        });


        // Slide gestures on the touch layer are forwarded only when the host says it can handle
        // them. That host must then be a ScrollableHostActivity, or the cast throws.
        touchLayer.setCallback(new TouchHelperView.TouchListener() {
            @Override
            public void onSlideUp() {
                if (activity.canHandleTouchLayer()) {
                    ((ScrollableHostActivity) activity).onTouchLayerSlideUp();
                }
            }

            @Override
            public void onSlideDown() {
                if (activity.canHandleTouchLayer()) {
                    ((ScrollableHostActivity) activity).onTouchLayerSlideDown();
                }
            }
        });
    }

//======================data===========================

    private void requestMessages() {
        // Nothing is updated here. The extra asks for no scroll restore, and the adapter is only
        // filled later, when the receiver handles per_return_msg.
        Intent intent = new Intent("per_get_msg");
        intent.putExtra("WHETHER_SCROLL_RV", false);
        LocalBroadcastManager.getInstance(BaseApplication.instance).sendBroadcast(intent);
    }

    /**
     * With a signed-in user and a network, this starts the flag-81 request tagged with fragmentTag
     * and returns; its reply reaches onGetMessage. Otherwise it falls to reloadMessages, which
     * ends the spinner and shows the error only when needScrollRv is true, so the first load from
     * onCreateView fails silently.
     */
    private void requestMessageData(boolean fromCache, boolean needScrollRv) {
        if (BaseApplication.instance.getUserInfo() != null) {
            int studyGroupID = BaseApplication.instance.getUserInfo().studyGroupId;
            int userID = BaseApplication.instance.getUserInfo().id;
            if (ApiClient.isNetworkAvailable()) {
                // 81 is the request flag of the message list
                ActivateApi.getMessages(fromCache, studyGroupID, fragmentTag, needScrollRv, 81, true, userID);
                return;
            }
        }
        reloadMessages(needScrollRv);
    }

    private void reloadMessages(boolean needScrollRv) {
        finishRefresh();
        if (needScrollRv) {
            activity.showNetworkError();
        }
    }

    private void finishRefresh() {
        refreshLayout.finishRefresh();
    }

//=====================eventbus=====================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(MessageResultEvent event) {
        // Events with other flags belong to other requests on the shared bus and are ignored. On
        // success, parsing goes to ActivateApi with the request's tag, group and user. On failure,
        // the event's scrollRv decides whether the error shows, as in reloadMessages.
        int flag = event.flag;
        if (flag == 81) {
            if (event.success) {
                ActivateApi.parseMessages(event.response, flag, event.requestTag, event.groupId, event.userId);
            } else {
                reloadMessages(event.scrollRv);
            }
        }
    }


    //=====================other========================

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message, container, false);
        // Order matters here. The tag must exist before requestMessageData passes it to the
        // network call, and the views and adapter must exist before any reply reaches them. The
        // local list is requested first, then the fetch with fromCache set to !forceGetData.
        initFragmentTag(savedInstanceState);
        bindViews(rootView);
        setupListeners();
        setupRecyclerView();
        requestMessages();
        requestMessageData(!forceGetData, false);

        // Returning true consumes every touch on the root, so taps on empty areas do not reach
        // views beneath this fragment.
        rootView.setOnTouchListener((v, event) -> true);
        // Registered only after the refresh layout and adapter exist, since onGetMessage can call
        // reloadMessages.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the EventBus registration in onCreateView.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The request tag and the receiver both outlive the view. They are released here rather
        // than in onDestroyView.
        BaseApplication.instance.cancelRequests(fragmentTag);
        BroadcastHelper.unregisterLocalReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver();
        // independent and forceGetData are read here and used later by onCreateView and the
        // receiver.
        Bundle bundle = getArguments();
        if (bundle != null) {
            independent = bundle.getBoolean("KEY_INDEPENDENT");
            forceGetData = bundle.getBoolean("KEY_WHETHER_FORCE_GET_DATA");
        }
    }
}
