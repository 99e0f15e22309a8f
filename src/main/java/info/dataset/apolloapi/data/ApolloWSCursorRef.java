/*
 * Carries a cursor through a Parcel by identity rather than by content. Writing stores the weak
 * reference in a static map and writes only its key. Reading takes the entry back out of the map.
 * get() returns null once the cursor has been collected or when no entry matched.
 */
package info.dataset.apolloapi.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ApolloWSCursorRef implements Parcelable {

    private static HashMap<Integer, WeakReference<ApolloWSCursor>> mMap = new HashMap<>();

    public static final Parcelable.Creator<ApolloWSCursorRef> CREATOR = new Parcelable.Creator<ApolloWSCursorRef>() {
        @Override
        public ApolloWSCursorRef createFromParcel(Parcel in) {
            return new ApolloWSCursorRef(in);
        }

        @Override
        public ApolloWSCursorRef[] newArray(int size) {
            return new ApolloWSCursorRef[size];
        }
    };

    private WeakReference<ApolloWSCursor> mRef = null;

    protected ApolloWSCursorRef(Parcel in) {
        int identity = in.readInt();
        // Removing the entry means each write can be read back once; a second read finds nothing,
        // and get() then returns null.
        mRef = mMap.get(identity);
        if (mMap.containsKey(identity)) mMap.remove(identity);
    }

    public ApolloWSCursorRef(ApolloWSCursor ref) {
        mRef = new WeakReference<>(ref);
    }

    public ApolloWSCursor get() {
        ApolloWSCursor Result = null;
        if (mRef != null) Result = mRef.get();
        return Result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int identity = System.identityHashCode(mRef);
        if (mMap.containsKey(identity)) mMap.remove(identity);
        mMap.put(identity, mRef);
        parcel.writeInt(identity);
    }
}
