/*
 * Contract for one unit of sync work that can be selected, checked and run, reporting its status,
 * counts and current step. Implementations notify an onChangeEvent listener, passing themselves as
 * sender, and can be aborted through abortTasks.
 */
package info.dataset.apolloapi.data;

public interface ApolloWSSyncBase
{
    public interface onChangeEvent
    {
        void onSyncNotifyChanges( ApolloWSSyncBase sender );
    }

    public static enum SyncStatus { Unknown, Checking, Ready, ErrorChecking, SyncRunning, SyncDone, SyncCanceled, SyncError };

    public String getDisplayName();

    public SyncStatus getStatus();

    public int getErrorCount();

    public int getCurrentStep();

    public boolean isSelected();

    public void setSelected( boolean selected );

    public int getRecordToSync();

    public int getRecordToUpload();

    public int getRecordToDownload();

    public void setChangeEvent( onChangeEvent event );

    public void abortTasks();

    public void startCheck();

    public void startSync();

}
