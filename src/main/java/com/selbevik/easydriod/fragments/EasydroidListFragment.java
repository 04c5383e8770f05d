/*
 * Shows a paged list in a RecyclerView with pull-to-refresh, and leaves the request and the
 * parsing to subclasses through requestItems, getItems and hasNext. onViewCreated wires the views
 * and calls begin, which either asks for the first page or reattaches an adapter kept from an
 * earlier view. Replies arrive in onSuccess or onFailure. Replies from the load-more service are
 * stored per page number in pagesData, merged in ascending page order and drawn; other services'
 * items are drawn directly. ListOptions holds the page cursor, which drawItems advances when it
 * appends the load-more footer, and the footer's loadMore callback then asks for the next page.
 */
package com.selbevik.easydriod.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbevik.easydriod.EasydroidAdapter;
import com.selbevik.easydriod.OnItemClickListener;
import com.selbevik.easydriod.components.LoadingMore;
import com.selbevik.easydriod.components.ModelUtils;
import com.selbevik.easydriod.components.Response;
import com.selbevik.easydriod.enums.ResponseMode;
import com.selbevik.easydriod.interfaces.LoadMore;
import com.selbevik.easydriod.model.ListItem;
import com.selbevik.easydriod.model.WebService;
import com.selbevik.easydriod.utils.AppUtils;
import com.selbevik.easydriod.view.LoadingUtils;

import java.util.ArrayList;
import java.util.List;

import org.selbevik.easydroid.R;

public class EasydroidListFragment extends EasydroidFragment implements LoadMore, OnItemClickListener.OnItemClickCallback,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * A reply with fewer items than this ends pagination, and drawItems adds the footer only when
     * the merged list has at least this many; with 10, a 9-item page is taken as the last.
     */
    private static final int MIN_PAGE_SIZE = 10;
    protected ListOptions listOptions;
    /**
     * Items per page number, kept so that one page can be replaced by a newer reply without
     * disturbing the others.
     */
    protected SparseArray<List<ListItem>> pagesData = new SparseArray<>();
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected EasydroidAdapter easydroidAdapter;
    /**
     * mIsLoadingMore stops loadMore from sending a second request while one is pending;
     * mIsRefreshing makes the next paged reply drop all stored pages.
     */
    protected boolean mIsLoadingMore, mIsRefreshing;
    /**
     * These become true after the first cached (mCachedLoaded) or live (mLiveLoaded) reply is
     * handled, and nothing in this class sets them back.
     */
    protected boolean mCachedLoaded;
    protected boolean mLiveLoaded;
    /**
     * The page the last cached reply was stored under, until its live reply comes; -1 when none.
     */
    protected int mCachedPageNum = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // listOptions exists only from here on, so subclasses configure it after calling
        // super.onCreate.
        listOptions = new ListOptions();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareRecyclerView();
        initRefreshLayout();
        begin();
    }

    protected void begin() {
        // Without this check the else branch would use a RecyclerView that has not been looked up
        // yet.
        if (!viewCreated) {
            Log.i("begin", "viewCreated: false " + getClass().getSimpleName());
            return;
        }
        Log.i("begin", getClass().getSimpleName());
        // No adapter means nothing has been loaded yet; an adapter that outlived a destroyed view
        // is put on the new RecyclerView instead of requesting again.
        if (easydroidAdapter == null) {
            setLoadingUtilsState(LoadingUtils.State.LOADING);
            requestFirstPage();
        } else {
            setLayoutManager();
            onPreAdapterSet();
            recyclerView.setAdapter(easydroidAdapter);
            postDraw();
        }
    }

    protected void requestFirstPage() {
        requestItems();
    }

    protected void setLayoutManager() {
        // The reversed option maps to LinearLayoutManager's reverseLayout, so items are laid out
        // from the bottom.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, listOptions.isReversed()));
    }


    /**
     * Hook for subclasses to send the request for listOptions' current page; its reply is handled
     * by onSuccess or onFailure.
     */
    protected void requestItems() {
    }

    @Override
    public void onSuccess(Response result) {
        super.onSuccess(result);
        mIsLoadingMore = false;
        if (result.webService.equals(listOptions.loadMoreWebService))
            refreshingDone();
        setLoadingUtilsState(LoadingUtils.State.DONE);
        // A delivered but unsuccessful result is treated as an empty page.
        List<ListItem> items = result.isSuccess() ? getItems(result) : new ArrayList<ListItem>();
        if (result.responseMode == ResponseMode.LIVE) {
            boolean firstPage = listOptions.pageNum == listOptions.fromPage;
            boolean isDataSetEmpty = (easydroidAdapter == null) || easydroidAdapter.empty();
            // Only a live, empty first page with nothing shown yet counts as no data; an empty
            // cached reply is still handled so the live one can follow.
            if (firstPage && isDataSetEmpty && items.isEmpty()) {
                setLoadingUtilsState(LoadingUtils.State.NO_DATA);
                return;
            }
        }
        mCachedLoaded = mCachedLoaded || result.responseMode == ResponseMode.CACHED;
        mLiveLoaded = mLiveLoaded || result.responseMode == ResponseMode.LIVE;
        if (result.webService.equals(listOptions.loadMoreWebService)) {
            // A refresh restarts from fromPage, so stored pages are dropped and the page limit is
            // lifted, because stopPagination may have lowered toPage earlier.
            if (mIsRefreshing) {
                pagesData.clear();
                listOptions.toPageNum(Integer.MAX_VALUE);
                mIsRefreshing = false;
            }
            // The live reply for a page whose cached reply was drawn goes under that same page, and
            // pageNum is moved back so that drawing it does not skip a page.
            if (result.responseMode == ResponseMode.LIVE && mCachedPageNum >= 0)
                listOptions.pageNum = mCachedPageNum;
            // With fromPage 0, a cached 10-item reply is stored under page 0 and drawn, which
            // moves pageNum to 1; the live reply then finds mCachedPageNum 0, goes back to page 0,
            // overwrites it and clears mCachedPageNum.
            mCachedPageNum = result.responseMode == ResponseMode.CACHED ? listOptions.pageNum : -1;
            // A cached reply never overwrites a page already stored, so older cached items cannot
            // replace live ones.
            if (result.responseMode == ResponseMode.LIVE || pagesData.indexOfKey(listOptions.pageNum) < 0)
                pagesData.put(listOptions.pageNum, items);
            // stopPagination sets toPage to the current page, so drawItems adds no footer and
            // pageNum stops advancing.
            if (!hasNext(result) || items.size() < MIN_PAGE_SIZE)
                listOptions.stopPagination();
            drawItems(combinePages(), result.webService);
        } else {
            drawItems(items, result.webService);
        }
    }

    @Override
    public void onFailure(Response result) {
        super.onFailure(result);
        mIsLoadingMore = false;
        if (result.webService.equals(listOptions.loadMoreWebService)) {
            refreshingDone();
            // A page whose live reply failed keeps its cached items; the next reply is another page.
            mCachedPageNum = -1;
        }
        // Cached failures change no screen state; only a live failure on an empty first page shows
        // an error, and the kind depends on whether the device has a network connection.
        if (result.responseMode != ResponseMode.LIVE) return;
        boolean firstPage = listOptions.pageNum == listOptions.fromPage;
        boolean isDataSetEmpty = (easydroidAdapter == null) || easydroidAdapter.empty();
        if (firstPage && isDataSetEmpty) {
            if (AppUtils.isNetworkConnected(getContext()))
                setLoadingUtilsState(LoadingUtils.State.ERROR);
            else
                setLoadingUtilsState(LoadingUtils.State.NO_CONNECTION);
        }
    }

    private List<ListItem> combinePages() {
        List<ListItem> items = new ArrayList<>();
        // SparseArray keeps its keys sorted, so pages are joined in ascending page number whatever
        // order they arrived in; the new list also keeps the footer that drawItems adds out of
        // pagesData.
        for (int i = 0; i < pagesData.size(); i++)
            items.addAll(pagesData.valueAt(i));
        return items;
    }

    /**
     * Hook for subclasses to turn a successful response into list items; this default yields none.
     */
    protected List<ListItem> getItems(Response response) {
        return new ArrayList<ListItem>();
    }

    protected void drawItems(final List<ListItem> list, final WebService webService) {
        // Replies can arrive after the fragment has been detached, and the adapter cannot be built
        // without an Activity.
        if (getActivity() == null || !isAdded()) {
            Log.e(TAG, "activity is null! this shouldn't happen");
            return;
        }
        boolean hasPagination = webService != null && webService.equals(listOptions.loadMoreWebService);
        // pageNum is advanced only here, when the footer is added, so the next requestItems asks
        // for the following page; for example, pageNum 2 with toPage at Integer.MAX_VALUE and 30
        // merged items becomes 3.
        if (hasPagination && listOptions.pageNum < listOptions.toPage && list.size() >= MIN_PAGE_SIZE) {
            // a full page may be followed by more, so append the load-more footer
            list.add(new LoadingMore(this));
            listOptions.pageNum++;
        }
        // The first draw builds the adapter and attaches it; later draws replace its whole content
        // with the list as returned by ModelUtils.getNoDuplicated.
        if (easydroidAdapter == null) {
            easydroidAdapter = new EasydroidAdapter(getActivity(), list, this);
            setLayoutManager();
            onPreAdapterSet();
            recyclerView.setAdapter(easydroidAdapter);
            postDraw();
        } else {
            List<ListItem> finalList = ModelUtils.getNoDuplicated(list);
            easydroidAdapter.clear();
            easydroidAdapter.addAll(finalList);
            easydroidAdapter.notifyDataSetChanged();
        }
    }

    protected void onPreAdapterSet() {

    }

    protected void drawPage(List<ListItem> list, WebService webService) {
        // Stores a page supplied outside onSuccess; an empty page caps toPage at this page, so no
        // further footer is added.
        pagesData.put(listOptions.pageNum, list);
        if (list.isEmpty())
            listOptions.toPage = listOptions.pageNum;
        drawItems(combinePages(), webService);
    }

    protected void removeLoadMoreItem(List<ListItem> items) {
        // indexOf compares with equals, so this finds the footer only if LoadingMore's equals
        // matches a fresh instance; the item found is released before it is removed.
        int index = items.indexOf(new LoadingMore(this));
        if (index != -1) {
            ((LoadingMore) items.get(index)).release();
            items.remove(index);
        }
    }

    protected void prepareRecyclerView() {
        recyclerView = root.findViewById(R.id.rv);
        if (recyclerView != null)
            recyclerView.setHasFixedSize(true);
    }

    @Override
    public void onItemClicked(View view, ListItem listItem, int pos) {

    }

    @Override
    public void onItemLongClicked(View view, ListItem listItem, int pos) {

    }

    @Override
    public void loadMore() {
        // Calls made while a request is pending are ignored; the flag is cleared in onSuccess,
        // onFailure, onRefresh and onDestroyView.
        if (!mIsLoadingMore) {
            mIsLoadingMore = true;
            requestItems();
        }
    }

    @Override
    public void onReload() {
        super.onReload();
        requestItems();
    }

    protected void clearList() {
        if (easydroidAdapter != null) {
            easydroidAdapter.clear();
            easydroidAdapter.notifyDataSetChanged();
        }
    }

    protected void initRefreshLayout() {
        swipeRefreshLayout = root.findViewById(R.id.refresh);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setEnabled(listOptions.pullToRefreshEnabled);
        }
    }

    protected void refreshingDone() {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }


    @Override
    public void onRefresh() {
        // Requests start again from fromPage, and mIsRefreshing makes onSuccess drop the old pages
        // when the reply arrives.
        listOptions.pageNum = listOptions.fromPage;
        mIsLoadingMore = false;
        mIsRefreshing = true;
        requestItems();
    }


    @Override
    public void onDestroyView() {
        // Clears the pending flag so that loadMore is not blocked after the view is rebuilt.
        mIsLoadingMore = false;
        super.onDestroyView();
    }

    protected void postDraw() {

    }

    /**
     * Subclasses return false when the response says there is no later page; the default leaves
     * the decision to MIN_PAGE_SIZE alone.
     */
    protected boolean hasNext(Response response) {
        return true;
    }

    /**
     * This is an inner class so that enablePullToRefresh can reach the fragment's
     * swipeRefreshLayout; pageNum starts at 0 and toPage at Integer.MAX_VALUE, which means no
     * limit.
     */
    public class ListOptions {
        private int fromPage, pageNum, toPage = Integer.MAX_VALUE;
        private boolean pullToRefreshEnabled, mReversed;
        private WebService loadMoreWebService;

        public ListOptions enablePullToRefresh(boolean b) {
            pullToRefreshEnabled = b;
            // Before the view exists the value is only stored, and initRefreshLayout applies it
            // later.
            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setEnabled(pullToRefreshEnabled);
            return this;
        }

        public ListOptions setLoadMoreWebService(WebService webService) {
            this.loadMoreWebService = webService;
            return this;
        }

        public ListOptions setReversed(boolean b) {
            mReversed = b;
            return this;
        }

        public boolean isReversed() {
            return mReversed;
        }

        public ListOptions fromPageNum(int from) {
            fromPage = from;
            // Moves the cursor as well, so the first request and the first-page checks in
            // onSuccess and onFailure use this page.
            this.pageNum = fromPage;
            return this;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public ListOptions toPageNum(int toPage) {
            this.toPage = toPage;
            return this;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void stopPagination() {
            toPageNum(pageNum);
        }
    }
}
