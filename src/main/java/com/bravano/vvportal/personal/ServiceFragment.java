/*
 * Shows the service list in a pull-to-refresh RecyclerView and keeps it in step with local
 * broadcasts and EventBus events. Data is requested two ways: a "get_service_data" local
 * broadcast, and fetchData, which calls ActivateApi when a user is logged in and the network is
 * up. A successful ServiceDataEvent is handed to ActivateApi.parseServiceData. The list itself is
 * replaced only when a "return_service_data" broadcast arrives. The readJoinPage state is sent to
 * the adapter with every data update and survives recreation. The receiver lives from onCreate to
 * onDestroy, while the EventBus subscription lives from onCreateView to onDestroyView.
 */
package com.bravano.vvportal.personal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.touchv.aLKlFr.R;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.activity.ScrollableHostActivity;
import com.bravano.vvportal.anim.FadeItemAnimator;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.callback.FragmentCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.event.QuitViewerEvent;
import com.bravano.vvportal.fragment.base.BaseListFragment;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.model.ServiceItem;
import com.bravano.vvportal.multimedia.video.TouchHelperView;
import com.bravano.vvportal.network.api.ActivateApi;
import com.bravano.vvportal.net.worker.ServiceDataEvent;
import com.bravano.vvportal.recyclerview.adapter.ServiceAdapter;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceBookViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceFooterViewHolder;
import com.bravano.vvportal.util.BroadcastHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServiceFragment extends BaseListFragment implements
        PurchaseViewHolder.PurchaseItemListener,
        ServiceFooterViewHolder.ItemListener,
        ServiceBookViewHolder.ItemListener,
        PopupFragmentTitle.ReturnCallback {

    /**
     * -1 means no join page is selected and 1 means it is selected. The value is restored from
     * saved state, with -1 as the default, and passed to the adapter with every setData.
     */
    private int readJoinPage;
    private LinearLayoutManager layoutManager;

    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private PopupFragmentTitle titleBar;

    private HostActivity activity;

    // 服务数据
    private ArrayList<ArrayList<ServiceItem>> dataList;
    private ServiceAdapter adapter;
    // tag
    private String tag;
    // receiver
    private ServiceReceiver receiver;

    // root view
    private View rootView;
    // touch layer
    private TouchHelperView touchLayer;

    private FragmentCallback callback;

    /**
     * Handles the four actions registered in registerReceiver and ignores null or unlisted
     * actions. A failure broadcast is always treated as a refresh, so the network error is shown.
     * The quit action runs the same check as a QuitViewerEvent with no event object.
     */
    class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "get_service_success":
                    // 获取服务数据
                    requestServiceData();
                    break;
                case "get_service_fail":
                    fetchDataOnUiThread(true);
                    break;
                case "quit_service_activity":
                    onQuitViewer(null);
                    break;
                case "return_service_data":
                    handleReturnedData(intent);
                    break;
            }
        }
    }

    public static ServiceFragment newInstance() {
        return new ServiceFragment();
    }

    /**
     * Asks for the service data over a local broadcast. WHETHER_SCROLL_RV is false because this
     * request comes from the fragment itself, not from a scroll-worthy change.
     */
    private void requestServiceData() {
        Intent intent = new Intent("get_service_data");
        intent.putExtra("WHETHER_SCROLL_RV", false);
        LocalBroadcastManager.getInstance(BaseApplication.instance).sendBroadcast(intent);
    }

    /**
     * Starts a network request only when a user is logged in and the network is available. Every
     * other case goes straight to the failure path. Example: pull-to-refresh while offline calls
     * fetchData(false, true), then handleFetchResult(true), which stops the spinner and shows the
     * network error. The initial load while offline passes false, so it only stops the spinner.
     * The instance tag lets onDestroy cancel the request.
     */
    private void fetchData(boolean needLoading, boolean fromRefresh) {
        if (null != BaseApplication.instance.getUserInfo()) {
            int uid = BaseApplication.instance.getUserInfo().id;
            if (ApiClient.isNetworkAvailable()) {
                ActivateApi.getServiceData(fromRefresh, needLoading, uid, tag);
                return;
            }
        }
        fetchDataOnUiThread(fromRefresh);
    }

    /**
     * Runs the failure handling on the UI thread through the host activity. When the fragment is
     * detached and activity is null, nothing runs, not even the spinner stop.
     */
    private void fetchDataOnUiThread(boolean fromRefresh) {
        if (activity != null) {
            activity.runOnUiThread(() -> handleFetchResult(fromRefresh));
        }
    }

    private void bindViews(View view) {
        refreshLayout = view.findViewById(R.id.srl_service);
        recyclerView = view.findViewById(R.id.rv_service);
        titleBar = view.findViewById(R.id.pft_service);
        touchLayer = view.findViewById(R.id.touch_layer_service);
    }

    // 接收返回的数据更新ui
    private void handleReturnedData(Intent intent) {
        // 停止刷新
        stopRefreshing();
        // 获取返回的数据
        dataList = (ArrayList<ArrayList<ServiceItem>>) intent.getSerializableExtra("KEY_DATA_FRAG_DATA");
        // 是否需要滚动
        boolean whetherScrollRV = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);

        // The whole list is replaced with the received one and rebound with the current
        // readJoinPage. The list jumps back to the position stored by the scroll listener when the
        // sender set the flag or when the inherited restoreScroll is set. The cast relies on
        // setupList having installed a LinearLayoutManager.
        adapter.setData(dataList, readJoinPage);
        if (whetherScrollRV || restoreScroll) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(getScrollPosition(), 0);
        }
    }

    /**
     * Registered in onCreate, before any view exists. The receiver is unregistered in onDestroy.
     */
    private void registerReceiver() {
        receiver = new ServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("get_service_success");
        filter.addAction("get_service_fail");
        filter.addAction("quit_service_activity");
        filter.addAction("return_service_data");
        BroadcastHelper.registerLocalReceiver(receiver, filter);
    }

    /**
     * Common end point of every failed or skipped fetch. The refresh spinner always stops, but
     * only a refresh reports the network error.
     */
    private void handleFetchResult(boolean fromRefresh) {
        stopRefreshing();
        if (fromRefresh) {
            activity.showNetworkError();
        }
    }

    /**
     * A user pull: no extra loading indicator, and fromRefresh is true so that a failure is
     * reported.
     */
    private void onRefresh(com.scwang.smart.refresh.layout.api.RefreshLayout layout) {
        fetchData(false, true);
    }

    /**
     * Without saved state, or without the key, no join page is selected (-1).
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            readJoinPage = savedInstanceState.getInt("SERVICE_READ_JOIN_PAGE", -1);
        } else {
            readJoinPage = -1;
        }
    }

    private void stopRefreshing() {
        refreshLayout.finishRefresh();
    }

    private void setupList() {
        // Must run after bindViews, because it uses the bound views. The adapter receives this
        // fragment in three listener roles: purchase item, footer, and book item.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ServiceAdapter(activity, this, this, this);
        recyclerView.setItemAnimator(new FadeItemAnimator());
        recyclerView.setAdapter(adapter);

        // Load-more is disabled because the list arrives whole. Only pull-to-refresh is enabled.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(this::onRefresh);
        titleBar.initStyle(activity instanceof MicroLibActivity, activity.getThemeStyle());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Remembers the first fully visible row so a data reload can scroll back to it.
                if (layoutManager != null) {
                    saveScrollPosition(layoutManager.findFirstCompletelyVisibleItemPosition());
                }
            }
        });
        titleBar.setPTFReturnCallback(this);

        //touch view
        touchLayer.setCallback(new TouchHelperView.TouchListener() {
            @Override
            public void onSlideUp() {
                // The host is cast to ScrollableHostActivity only after canHandleTouchLayer allows
                // it. Otherwise the swipe is dropped.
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

    @Override
    public void onDetach() {
        // Clearing activity makes fetchDataOnUiThread skip its work once the fragment is detached.
        activity = null;
        super.onDetach();
    }

    @Override
    public void onJoinPageSelected() {
        // Rebinds the last received list with the join page selected (1). Clearing it rebinds with
        // -1. Both rebind dataList, which is still null before the first "return_service_data"
        // broadcast.
        readJoinPage = 1;
        adapter.setData(dataList, readJoinPage);
    }

    @Override
    public void onJoinPageCleared() {
        readJoinPage = -1;
        adapter.setData(dataList, readJoinPage);
    }

    @Override
    public void onItemClicked(ServiceItem item) {
        activity.openService(item.name, item.id, item.type);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that restoreState reads.
        outState.putInt("SERVICE_READ_JOIN_PAGE", readJoinPage);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onHostAttached(Context context) {
        // The host must be a HostActivity, or this cast throws.
        activity = (HostActivity) getActivity();
    }

    @Override
    public int getContentHeight() {
        // Reads the root view's height, which is 0 until the view has been laid out.
        return rootView.getHeight();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetDataFromServer(ServiceDataEvent event) {
        // Success replies go to ActivateApi for parsing. Failures take the same path as an offline
        // fetch, keyed by the event's fromRefresh flag.
        if (event.success) {
            ActivateApi.parseServiceData(event.response, event.params);
        } else {
            fetchDataOnUiThread(event.fromRefresh);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuitViewer(QuitViewerEvent event) {
        // The pending-refresh flag is cleared after the fetch starts, so several quit events in a
        // row start only one reload. The fetch uses fromRefresh false, so a failure only stops the
        // spinner.
        if (BaseApplication.instance.needRefreshService) {
            fetchData(false, false);
            BaseApplication.instance.needRefreshService = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timestamp makes the tag differ per instance, so cancelRequests(tag) affects only this
        // fragment. Two instances created in the same millisecond would share a tag.
        tag = getClass().getSimpleName() + System.currentTimeMillis();
        // Paired with the unregister in onDestroy.
        registerReceiver();
    }

    public void setCallback(FragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPTFReturn() {
        // The return callback is optional. Without it, the title bar's return does nothing here.
        if (callback != null) {
            callback.onReturn();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_service, container, false);
        // restoreState runs before any data binding so that readJoinPage is correct. bindViews
        // must come before setupList. A loading indicator is requested only when no refresh was
        // pending. The flag is then cleared because this fetch covers it.
        restoreState(savedInstanceState);
        bindViews(rootView);
        setupList();
        requestServiceData();
        fetchData(!BaseApplication.instance.needRefreshService, false);
        BaseApplication.instance.needRefreshService = false;
        //禁止点击穿透
        rootView.setOnTouchListener((v, event) -> true);
        // Paired with the unregister in onDestroyView, so server and quit events reach this
        // fragment only while its views exist.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancels only requests started with this instance's tag, then removes the local receiver.
        BaseApplication.instance.cancelRequests(tag);
        BroadcastHelper.unregisterLocalReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
