/*
 * Exposes option 510 from ApolloConfiguration as a boolean, true only when its value is exactly
 * "S".
 */
package info.dataset.apolloapi.app;

import java.util.Objects;

public class ApolloOptions {

    public static boolean GestioneScatole() {
        boolean Result = false;
        if (Objects.equals(ApolloConfiguration.getApolloOption(510), "S"))
            Result = true;
        return Result;
    }

}
