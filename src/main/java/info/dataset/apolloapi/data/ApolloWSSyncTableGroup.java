/*
 * Runs a list of ApolloWSSyncTable objects one after another and reports them as one sync unit
 * through summed counters. startCheck and startSync each cancel any running task, then launch a
 * CheckTask or SyncTask on the large thread pool. Each task starts one table at a time and polls
 * it every 50 ms until it leaves Checking or SyncRunning, then folds that table's counts into the
 * group totals. All state lives in the outer fields, which both the background loops and the task
 * callbacks write, and each change is reported through notifyChanges. The sync uses the record
 * totals left by the last check to decide which tables to run.
 */
package info.dataset.apolloapi.data;

import android.os.AsyncTask;

import info.dataset.commonlib.cl_AsyncTask;
import info.dataset.commonlib.cl_Debug;

import java.util.ArrayList;

/*
 * 	|------------------------------------ List of Group to sync----------------------------
 *	|                -----------------------------------------------------------
 * 	|   -> [Group1]	-> [Table1].[Table2].[Table3]
 *	|   -> [Group1]	-> [Table1].[Table2].[Table3]
 * 	|   -> [Group1]	-> [Table1].[Table2].[Table3]
 * 	|   -> .
 * 	|
 *	|   Synced act like a single table with FIFO progressbar
 *	|-----------------------------------------------------------------------------------*
 */
public abstract class ApolloWSSyncTableGroup implements ApolloWSSyncBase
{
	// *********************** Global Data **********************************************
	private ArrayList <ApolloWSSyncTable> mSyncTables = new ArrayList <ApolloWSSyncTable>();

	/**
	 * Set when the record totals add up to zero; then every table is synced whatever its own
	 * count, and download counts are gathered during the sync.
	 */
	private boolean mGlobalSync = false;
	private boolean mSelected = false;
	private SyncStatus mStatus = SyncStatus.Unknown;
	/**
	 * Both counts are -1 until a check runs; CheckTask resets them to 0 and then adds each table's
	 * counts.
	 */
	private int mRecordToDownload = -1;
	private int mRecordToUpload = -1;
	private int mCurrentStep = 0;
	private int mErrorCount = 0;

	/**
	 * Steps and errors of tables already finished in the current run; the running table's live
	 * values are added on top of these.
	 */
	private int mLastCompletedStep = 0;
	private int mLastCompletedError = 0;

	// *************************************************************************************************************
	// ** ASYNC TASK Events
	// *************************************************************************************************************
	private class SyncTask extends AsyncTask <String, ApolloWSSyncBase, String>
	{
		/**
		 * Last step and error counts seen from the table now running, reset for each table, so
		 * only real changes trigger a notification.
		 */
		private int oldCurrentStep;
		private int oldErrorCount;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// executeOnExecutor runs onPreExecute on the calling thread, so this exception
			// surfaces from startSync itself.
			if (mSyncTables.size() == 0)
				throw new RuntimeException("Cannot proceed SyncTableList is empty");

			mStatus = SyncStatus.SyncRunning;
			mErrorCount = 0;
			mCurrentStep = 0;

			mLastCompletedStep = 0;
			mLastCompletedError = 0;

			oldCurrentStep = 0;
			oldErrorCount = 0;
			notifyChanges();
		}

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				// Zero records means a global sync, for example download 0 + upload 0. With 3 + 0,
				// only tables whose own count is above zero are synced.
				mGlobalSync = getRecordToSync() == 0;
				boolean canContinue = true;
				for (ApolloWSSyncTable Item: mSyncTables)
				{
					 if (isCancelled() || !canContinue)
						break;

					oldCurrentStep = 0;
					oldErrorCount = 0;

					if (mGlobalSync || Item.getRecordToSync() > 0)
					{
						Item.startSync();
						Thread.sleep(200);
						// On cancel the table's tasks are aborted, and polling goes on until its
						// status leaves SyncRunning.
						while (Item.getStatus() == SyncStatus.SyncRunning)
						{
							Thread.sleep(50);
							if (isCancelled())
								Item.abortTasks();
							else
								publishProgress(Item);
						}
						// Finished steps 10 plus this table's 5 give 15, which becomes both the
						// new base and the shown step.
						mCurrentStep = mLastCompletedStep += Item.getCurrentStep();
						mErrorCount = mLastCompletedError += Item.getErrorCount();
						// A table that ends with errors stops the loop for the remaining tables.
						canContinue = Item.getStatus() == SyncStatus.SyncDone && mErrorCount == 0;
					}
				}
			} catch (Exception e)
			{
				// Any exception, including an InterruptedException from sleep, is logged and
				// counted as one error, so onPostExecute sets SyncError.
				cl_Debug.logCat(e);
				mErrorCount++;
			}

		return null;
	}

	@Override
	protected void onProgressUpdate(ApolloWSSyncBase... values)
	{
		super.onProgressUpdate(values);
		// Late reports of a table that has ended are dropped: the loop has already folded its totals.
		if (values[0].getStatus() != SyncStatus.SyncRunning)
			return;
		if (oldCurrentStep != values[0].getCurrentStep())
		{
			// In global sync the check left the download total unset, so each table's download
			// count is added on its first step change.
			if (oldCurrentStep == 0 && mGlobalSync)
				mRecordToDownload += values[0].getRecordToDownload();

			oldCurrentStep = values[0].getCurrentStep();
			// Shown step = steps of finished tables + live step of this table, for example 15 + 2
			// = 17.
			mCurrentStep = mLastCompletedStep + oldCurrentStep;
			notifyChanges();
		}
		if (oldErrorCount != values[0].getErrorCount())
		{
			oldErrorCount = values[0].getErrorCount();
			mErrorCount = mLastCompletedError + oldErrorCount;
			notifyChanges();
		}
	}

	@Override
	protected void onPostExecute(String s)
	{
		super.onPostExecute(s);
		if (getErrorCount() == 0)
			mStatus = SyncStatus.SyncDone;
		else
			mStatus = SyncStatus.SyncError;
		notifyChanges();
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		// After a cancel AsyncTask calls onCancelled instead of onPostExecute, so this is the
		// final status.
		mStatus = SyncStatus.SyncCanceled;
		notifyChanges();
	}
}

	// *************************************************************************************************************
	// ** ASYNC TASK Events
	// *************************************************************************************************************

	private class CheckTask extends AsyncTask <String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			if (mSyncTables.size() == 0)
				throw new RuntimeException("Cannot proceed SyncTableList is empty");

			// Selection is cleared here and set again in onPostExecute from the new totals.
			mSelected = false;
			mStatus = SyncStatus.Checking;
			mRecordToDownload = 0;
			mRecordToUpload = 0;
			mCurrentStep = 0;
			mErrorCount = 0;

			mLastCompletedStep = 0;
			mLastCompletedError = 0;

			super.onPreExecute();
			notifyChanges();
		}

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				for (ApolloWSSyncTable Item : mSyncTables)
				{
					// Checking stops at the first table that fails.
					if (isCancelled() || mErrorCount != 0)
						break;
					Item.startCheck();
					Thread.sleep(200);
					while (Item.getStatus() == SyncStatus.Checking)
					{
						Thread.sleep(50);
						if (isCancelled())
							Item.abortTasks();
					}
					// Any final status other than Ready counts as an error, a cancelled table
					// included.
					if (Item.getStatus() != SyncStatus.Ready)
						mErrorCount++;

					// Counts are only added while no table has failed, so a failed check leaves
					// partial totals.
					if (mErrorCount == 0)
					{
						mRecordToDownload += Item.getRecordToDownload();
						mRecordToUpload += Item.getRecordToUpload();
					}

				}
				if (mErrorCount == 0)
					mStatus = SyncStatus.Ready;
			} catch (Exception e)
			{
				cl_Debug.logCat(e);
				mErrorCount++;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s)
		{
			super.onPostExecute(s);
			// The group selects itself only when the check found at least one record to sync.
			if (mErrorCount == 0)
				setSelected(getRecordToSync() > 0);
			else
				mStatus = SyncStatus.ErrorChecking;
			notifyChanges();
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			mStatus = SyncStatus.SyncCanceled;
			notifyChanges();
		}
	}

	// *************************************************************************************************************
	// *****************************
	// ** CLASS Constructor
	// *****************************

	public ApolloWSSyncTableGroup()
	{
	}

	/**
	 * Tables run in insertion order, and nothing filters duplicates, so a table added twice is
	 * processed twice.
	 */
	public void addSync(ApolloWSSyncTable SyncTable)
	{
		mSyncTables.add(SyncTable);
	}

	// *************************************************************************************************************
	// ******************************************************
	// ** SyncBase Abstract implementation global
	// ******************************************************

	@Override
	public void setSelected(boolean value)
	{
		mSelected = value;
	}

	@Override
	public boolean isSelected()
	{
		return mSelected;
	}

	@Override
	public SyncStatus getStatus()
	{
		return mStatus;
	}

	@Override
	public int getRecordToDownload()
	{
		return mRecordToDownload;
	}

	@Override
	public int getRecordToUpload()
	{
		return mRecordToUpload;
	}

	@Override
	public int getRecordToSync()
	{
		// Gives -2 before any check, because both counts start at -1.
		return mRecordToDownload + mRecordToUpload;
	}

	@Override
	public int getCurrentStep()
	{
		return mCurrentStep;
	}

	@Override
	public int getErrorCount()
	{
		return mErrorCount;
	}

	// *************************************************************************************************************
	// ** Sub class public Tasks functions abstract
	// ****************************************************

	private CheckTask mCheckTask;
	private SyncTask mSyncTask;

	@Override
	public void abortTasks()
	{
		// Both tasks are cancelled and dropped, so at most one check or sync runs at a time. They
		// are not interrupted: their loops see the cancel and abort the running table.
		if (mCheckTask != null)
			mCheckTask.cancel(false);
		mCheckTask = null;
		if (mSyncTask != null)
			mSyncTask.cancel(false);
		mSyncTask = null;
	}

	@Override
	public void startCheck()
	{
		abortTasks();
		mCheckTask = new CheckTask();
		// onPreExecute runs synchronously here, so an empty table list throws from this call.
		mCheckTask.executeOnExecutor(cl_AsyncTask.LARGE_THREAD_POOL_EXECUTOR, "");
	}

	@Override
	public void startSync()
	{
		abortTasks();
		mSyncTask = new SyncTask();
		mSyncTask.executeOnExecutor(cl_AsyncTask.LARGE_THREAD_POOL_EXECUTOR, "");
	}

	// *************************************************************************************************************
	// ** Sub class public change event implementation
	// ************************************************
	private onChangeEvent mChangeEvent = null;

	@Override
	public void setChangeEvent(onChangeEvent Event)
	{
		mChangeEvent = Event;
	}

	/**
	 * Within this class it is called only from task callbacks, never from doInBackground, and it
	 * passes the group so the listener can read its getters.
	 */
	public void notifyChanges()
	{
		if (mChangeEvent != null)
			mChangeEvent.onSyncNotifyChanges(this);
	}
}
