/*
 * Receives a query's cursor and statistics, or only statistics on error.
 */
package info.dataset.apolloapi.data;

public interface ApolloWSRunnable {
    void onSuccess(ApolloWSCursor Cursor, ApolloWSStatistics Statistics);
    void onError(ApolloWSStatistics Statistics);
}
