/*
 * Shows ApolloWSCursor data in a list and fetches it in pages through the abstract loadMoreData,
 * which receives a Bundle of row bounds and an optional cursor to append to. loadData asks for the
 * first page. Each bindView checks whether the bound row lies within pageMargin of the cursor's
 * end, and if so asks for the next page. mLoadingMoreData blocks repeated requests until
 * swapCursor or notifyDataSetChanged clears it. A SwipeRefreshLayout can be registered so that
 * pulling reloads from the first page.
 */
package info.dataset.apolloapi.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import info.dataset.commonlib.cl_Utils;

public abstract class ApolloWSCursorAdapter extends CursorAdapter {
    protected boolean mLoadingMoreData = false;
    protected int mPageSize = 0;
    protected int mPageMargin = 0;
    private Context mContext = null;
    private int mLayout = 0;
    private LayoutInflater mInflater = null;
    private SwipeRefreshLayout mSwipeRefreshLayout = null;

	/**
	 * pageMargin must be below pageSize, or the next-page request would trigger before a page is
	 * even shown. The adapter starts with no cursor and flags 0.
	 */
	public ApolloWSCursorAdapter(Context context, int pageSize, int pageMargin) {
        super(context, null, 0);
		if (pageMargin >= pageSize)
            throw new RuntimeException("pageSize must be bigger than pageMargin");
        mContext = context;
		mPageSize = pageSize;
        mPageMargin = pageMargin;
    }

    /**
     * Rows are inflated from this layout in newView. With the three-argument constructor mLayout
     * stays 0 and newView returns null.
     */
    public ApolloWSCursorAdapter(Context context, int pageSize, int pageMargin, int layout) {
        this(context,pageSize,pageMargin);
        mLayout = layout;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void loadData(boolean reload) {
        // Requests rows 1 to pageSize with no cursor to append to, so the result replaces the
        // current data.
        loadMoreData(buildLoaderArgs(1, mPageSize, null),reload);
    }

    @Override
    public void notifyDataSetChanged() {
        mLoadingMoreData = false;
        super.notifyDataSetChanged();
    }

    @Override
	public Cursor swapCursor(Cursor newCursor) {
        // Only ApolloWSCursor or null is accepted, because the paging logic reads hasMoreData and
        // binds through that class.
        if ((newCursor != null) && !(newCursor instanceof ApolloWSCursor))
            throw new RuntimeException("Cursor must be an instance of ApolloWSCursor");
        mLoadingMoreData = false;
		return super.swapCursor(newCursor);
	}

    public abstract void loadMoreData(Bundle loadArgs, boolean newQuery);

    @Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)  {
        View Result = null;
        if (mLayout != 0)
            Result = mInflater.inflate(mLayout,null);
		return Result;
	}

    @Override
	public void bindView(View view, Context context, Cursor cursor) {
        if ((cursor != null) && (cursor instanceof ApolloWSCursor)) {
            // The check runs before binding, so scrolling near the end starts the next page while
            // the current rows are still showing.
            checkLoadMoreData();
            ((ApolloWSCursor)cursor).bindViewsByTag(view);
        }
	}

    public boolean isLoadingMoreData() {
        return mLoadingMoreData;
    }

    private Bundle buildLoaderArgs(int startRow, int endRow, ApolloWSCursor appendToCursor) {
        Bundle Result = new Bundle();
        Result.putInt(ApolloWSCursorLoader.STARTROW, startRow);
        Result.putInt(ApolloWSCursorLoader.ENDROW, endRow);
        // A reference is stored even when the cursor is null, so the loader always finds the key.
        Result.putParcelable(ApolloWSCursorLoader.APPEND_TO_CURSOR_REF,new ApolloWSCursorRef(appendToCursor));
        return Result;
    }

	/**
	 * With 20 rows, pageMargin 5 and pageSize 10, binding at position 15 or later while
	 * hasMoreData is set requests rows 21 to 30 to be appended to the current cursor.
	 */
	private void checkLoadMoreData() {
		if (!mLoadingMoreData && (getCursor() instanceof ApolloWSCursor) &&
			(getCursor().getPosition() >= (getCursor().getCount()-mPageMargin)) &&
			((ApolloWSCursor)getCursor()).hasMoreData) {
			mLoadingMoreData = true;
            loadMoreData(buildLoaderArgs(mCursor.getCount()+1,mCursor.getCount()+mPageSize,(ApolloWSCursor)getCursor()), true);
		}

	}

    public void registerSwipeRefreshLayout(SwipeRefreshLayout refreshLayout) {
        mSwipeRefreshLayout = refreshLayout;
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // When offline, a short toast is shown and the spinner is stopped
                        // directly, since no load will finish to stop it.
                        if (cl_Utils.isNetworkConnected(mContext))
                            loadData(true);
                        else {
                            Toast.makeText(mContext,"Rete non disponibile.",Toast.LENGTH_SHORT).show();
                            updateSwipeRefershing(false);
                        }
                    }
                }
            );
        }
    }

    /**
     * Any exception from setRefreshing is ignored.
     */
    public void updateSwipeRefershing(boolean isRefreshing) {
        try {
            if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setRefreshing(isRefreshing);
        } catch (Exception e) {
            //nop
        }
    }

}
