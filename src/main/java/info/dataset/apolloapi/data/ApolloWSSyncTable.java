package info.dataset.apolloapi.data;

/**
 * One table driven by ApolloWSSyncTableGroup, which calls only ApolloWSSyncBase members on it;
 * the library's caller supplies the real tables.
 */
public abstract class ApolloWSSyncTable implements ApolloWSSyncBase
{
}
