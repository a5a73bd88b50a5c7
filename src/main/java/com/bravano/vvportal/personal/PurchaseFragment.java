/*
 * Shows the user's purchase list in a grid with pull-to-refresh. Data moves through local
 * broadcasts: the fragment sends "per_get_purchase", and PurchaseReceiver takes
 * "per_return_purchase" intents carrying the list, a failure action, and update actions that
 * trigger another request. Network fetches run on the application executor, may be skipped when
 * ApiClient.needRefresh reports no refresh needed, and pass their body to PurchaseWorker.parse.
 * Item taps are routed by type to book opening, a micro library or item detail. The receiver lives
 * from onCreate to onDestroy, and the EventBus subscription from onCreateView to onDestroyView.
 */
package com.bravano.vvportal.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.touchv.aLKlFr.R;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.activity.ScrollableHostActivity;
import com.bravano.vvportal.anim.FadeItemAnimator;
import com.bravano.vvportal.ar.event.ArEvent;
import com.bravano.vvportal.bean.Book;
import com.bravano.vvportal.bean.BookItem;
import com.bravano.vvportal.bean.PurchaseItem;
import com.bravano.vvportal.callback.FragmentCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.database.core.session.DatabaseConnection;
import com.bravano.vvportal.database.core.session.DatabaseManager;
import com.bravano.vvportal.device.DeviceUtil;
import com.bravano.vvportal.event.OpenProductEvent;
import com.bravano.vvportal.event.QuitViewerEvent;
import com.bravano.vvportal.fragment.base.BaseListFragment;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.multimedia.video.TouchHelperView;
import com.bravano.vvportal.network.worker.OpenItemWorker;
import com.bravano.vvportal.network.worker.PurchaseWorker;
import com.bravano.vvportal.payment.PaySuccessEvent;
import com.bravano.vvportal.recyclerview.adapter.PurchaseAdapter;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseBookHolder;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseItemHolder;
import com.bravano.vvportal.network.ApiCallback;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.helper.CoverUtil;
import com.bravano.vvportal.util.BroadcastHelper;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PurchaseFragment extends BaseListFragment implements PurchaseItemHolder.OnItemClickListener, PurchaseBookHolder.OnBookClickListener {

    private HostActivity activity;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it spans every view the fragment
     * creates.
     */
    private PurchaseReceiver purchaseReceiver;

    private TouchHelperView touchLayer;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private PurchaseAdapter adapter;
    private PopupFragmentTitle titleBar;
    private FragmentCallback purchaseCallback;

    /**
     * Set in setupViews: 1 on phones, 2 on pads, 3 on wide-screen pads; the span lookup reads it
     * for full-width rows.
     */
    private int spanCount;

    private String requestTag;
    /**
     * Read from the arguments and consumed by the first loadPurchaseData call, which then clears
     * it.
     */
    private boolean forceRefresh;
    private View rootView;

    public static PurchaseFragment newInstance(boolean forceRefresh) {
        PurchaseFragment fragment = new PurchaseFragment();
        Bundle args = new Bundle();
        args.putBoolean("WHETHER_FORCE_GET_DATA", forceRefresh);
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View rootView) {
        refreshLayout = rootView.findViewById(R.id.srl_purchase);
        recyclerView = rootView.findViewById(R.id.rv_purchase);
        titleBar = rootView.findViewById(R.id.pft_purchase);
        touchLayer = rootView.findViewById(R.id.touch_layer_purchase);
    }

    private void setupViews() {
        titleBar.initStyle(activity instanceof MicroLibActivity, activity.getThemeStyle());
        touchLayer.setCallback(new TouchHelperView.TouchListener() {
            @Override
            public void onSlideUp() {
                // The cast assumes that an activity reporting gestures enabled is a
                // ScrollableHostActivity.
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
        // The title's back action calls the callback given to setCallback and does nothing if none
        // was set.
        titleBar.setPTFReturnCallback(this::notifyPurchaseCallback);
        spanCount = 1;
        if (DeviceUtil.isPad()) {
            spanCount = DeviceUtil.isWideScreen() ? 3 : 2;
        }
        adapter = new PurchaseAdapter(activity, this, this, activity.getCoverWidth(), activity.getCoverHeight());
        recyclerView.setItemAnimator(new FadeItemAnimator());
        layoutManager = new GridLayoutManager(activity, spanCount);
        // Example: on a wide pad with spanCount 3, a view type 0 row fills all three columns, and
        // other items take one column each, so three sit side by side.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 0 takes the whole row
                if (adapter.getItemViewType(position) == 0) {
                    return spanCount;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Load-more is off; the only user-started fetch is pull-to-refresh, which calls
        // loadPurchaseData(false, true).
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(refreshLayout -> this.onRefresh(refreshLayout));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager != null) {
                    // Every scroll records the last fully visible position; updateListFromIntent
                    // scrolls back to it.
                    saveScrollPosition(layoutManager.findLastCompletelyVisibleItemPosition());
                }
            }
        });
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    public void setCallback(FragmentCallback callBack) {
        this.purchaseCallback = callBack;
    }

    @Override
    public void onItemDetailClick(View view, PurchaseItem info, int position) {
        activity.openItemDetail(info.id, info.detailType, info.detailCompanyId, info.detailIdentifier);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onHostAttached(Context context) {
        activity = (HostActivity) getActivity();
    }

    @Override
    public void onItemClick(View view, PurchaseItem info, int position) {
        // Title rows ignore taps. Book is tested before micro library, so an item that matches
        // both opens as a book.
        if (info.isTitle()) return;
        if (info.isBook()) {
            handleBookItemClick(info);
        } else if (info.isMicroLib()) {
            openMicroLib(info);
        } else if (info.isOtherType()) {
            onEmptyAction();
        }
    }

    @Override
    public int getContentHeight() {
        return this.rootView.getHeight();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaySuccess(PaySuccessEvent event) {
        // After a payment or leaving a viewer, the list is requested again by broadcast, without
        // scrolling.
        sendRefreshBroadcast(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuitViewer(QuitViewerEvent event) {
        sendRefreshBroadcast(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestTag = getClass().getSimpleName() + System.currentTimeMillis();
        Bundle args = getArguments();
        if (args != null) {
            forceRefresh = args.getBoolean("WHETHER_FORCE_GET_DATA", false);
        }
        registerReceiver();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_purchase, container, false);
        restoreState(savedInstanceState);
        bindViews(rootView);
        setupViews();
        // Two loads start together: a broadcast request for the list, and a network fetch that the
        // freshness check may skip.
        sendRefreshBroadcast(false);
        loadPurchaseData(true, false);
        // The root consumes every touch so none reach views behind the fragment.
        rootView.setOnTouchListener((view, event) -> true);
        // Registered with the view and unregistered in onDestroyView, so leaving a viewer is heard.
        EventBus.getDefault().register(this);
        return rootView;
    }

    private void restoreState(Bundle state) {
    }

    @Override
    public void onDestroy() {
        BaseApplication.instance.cancelRequests(requestTag);
        BroadcastHelper.unregisterLocalReceiver(purchaseReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void onEmptyAction() {

    }

    private void registerReceiver() {
        purchaseReceiver = new PurchaseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("personal_buy_list_fail");
        filter.addAction("per_return_purchase");
        filter.addAction("has_got_purchase");
        filter.addAction("update_item_success");
        filter.addAction("update_item_list_success");
        BroadcastHelper.registerLocalReceiver(purchaseReceiver, filter);
    }

    /**
     * With no bookItem, the item is opened by its ids. Otherwise the item is treated as a Book: AR
     * books post an ArEvent, and online-capable media books post an OpenProductEvent when the
     * network is up. Anything else is routed by CoverUtil.getStatus: 2 opens through
     * OpenItemWorker, 1 shows the unavailable message, and any other value calls activity.openBook
     * with an empty string.
     */
    private void handleBookItemClick(PurchaseItem item) {
        BookItem bookItem = item.bookItem;
        if (bookItem == null) {
            OpenItemWorker.getInstance().openItem(activity, item.id, item.type, item.identifier, item.companyIdentifier, item.companyId);
        } else {
            Book book = (Book) bookItem;
            if (book.isArBook()) {
                EventBus.getDefault().post(new ArEvent());
            } else if (ApiClient.isNetworkAvailable() && book.isMediaBook() && book.canOpenOnline()) {
                EventBus.getDefault().post(new OpenProductEvent(book));
            } else {
                int status = CoverUtil.getStatus(book);
                if (status == 2) {
                    OpenItemWorker.getInstance().openBook(activity, book);
                } else if (status == 1) {
                    activity.showBookUnavailable();
                } else {
                    activity.openBook(item.bookItem, "");
                }
            }
        }
    }

    private void openMicroLib(PurchaseItem item) {
        // Hosts that are not a MicroLibActivity ignore the click.
        if (activity instanceof MicroLibActivity) {
            ((MicroLibActivity) activity).openMicroLib(item.id, item.libraryId);
        }
    }

    private void updateListFromIntent(Intent intent) {
        finishRefresh();
        // The list arrives as a serializable extra. The view scrolls to the recorded position when
        // the intent asks for it or restoreScroll is set.
        ArrayList<PurchaseItem> list = (ArrayList<PurchaseItem>) intent.getSerializableExtra("KEY_DATA_FRAG_DATA");
        boolean scrollToTop = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);
        adapter.setData(list);

        if (scrollToTop || restoreScroll) recyclerView.scrollToPosition(getScrollPosition());
    }

    private void finishRefresh() {
        refreshLayout.finishRefresh();
    }

    private void loadPurchaseData(boolean checkTime, boolean endRefreshing) {
        if (ApiClient.isNetworkAvailable() && BaseApplication.instance.getUserInfo() != null) {
            // The user id is read on the main thread before the work moves to the executor.
            int userId = BaseApplication.instance.getUserInfo().id;
            // Example: with forceRefresh true and checkTime true, checkIfNeed is false and the
            // fetch always runs; later calls use checkTime as given because the flag is reset
            // here.
            boolean checkIfNeed = forceRefresh ? false : checkTime;
            forceRefresh = false;
            BaseApplication.instance.executor.execute(() -> requestPurchaseData(checkIfNeed, userId, endRefreshing));
        } else {
            finishLoading(endRefreshing);
        }
    }

    private void requestPurchaseData(boolean checkIfNeed, int userId, boolean endRefreshing) {
        // The database is opened only for the freshness check; the finally block closes it on
        // every path, including the early return.
        DatabaseConnection connection = DatabaseManager.getInstance().openDatabase();
        try {
            if (checkIfNeed) {
                if (!ApiClient.needRefresh(connection, 5)) return;
            }
            ApiClient.getPurchaseList(requestTag, new ApiCallback() {
                public void onSuccess(String body, Map<String, String> params) {
                    PurchaseWorker.parse(82, userId, body);
                }
                // Failures go to finishLoading with the caller's flag, so the network error is
                // shown only for a pull-to-refresh.
                public void onError(Throwable t) {
                    finishLoading(endRefreshing);
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
            // This runs on the executor, so UI work is posted with runOnUiThread; copying the
            // activity to a local keeps the null check and the call on the same value.
            Activity activity = PurchaseFragment.this.activity;
            if (activity != null) activity.runOnUiThread(() -> onRequestFailed());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Always stops the refresh animation; the network error is shown only when endRefreshing is
     * true.
     */
    private void finishLoading(boolean endRefreshing) {
        finishRefresh();
        if (endRefreshing) activity.showNetworkError();
    }

    private void onRequestFailed() {
        finishLoading(true);
    }

    private void notifyPurchaseCallback() {
        if (purchaseCallback != null) {
            purchaseCallback.onReturn();
        }
    }

    private void sendRefreshBroadcast(boolean scrollRecyclerView) {
        // Uses the same extra name that updateListFromIntent reads back.
        Intent intent = new Intent("per_get_purchase");
        intent.putExtra("WHETHER_SCROLL_RV", scrollRecyclerView);
        LocalBroadcastManager.getInstance(BaseApplication.instance).sendBroadcast(intent);
    }

    private void onRefresh(com.scwang.smart.refresh.layout.api.RefreshLayout refreshLayout) {
        loadPurchaseData(false, true);
    }

    /**
     * An inner class, so it calls the fragment's methods directly; intents with a null or unlisted
     * action are ignored.
     */
    class PurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "personal_buy_list_fail":
                    finishLoading(true);
                    break;
                case "per_return_purchase":
                    updateListFromIntent(intent);
                    break;
                case "has_got_purchase":
                // All three update actions re-request the list without scrolling.
                case "update_item_list_success":
                case "update_item_success":
                    sendRefreshBroadcast(false);
                    break;
                default:
                    break;
            }
        }
    }
}
