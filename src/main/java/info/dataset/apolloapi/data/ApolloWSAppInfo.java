/*
 * Holds one app entry's name, file name, version name and version code, read from a JSON object
 * and compared by value. It implements Parcelable so an entry can travel in a Bundle or Intent.
 * The JSON constructor and the Parcel constructor both fill the same four fields, and
 * writeToParcel must write them in the order the Parcel constructor reads them back.
 */
package info.dataset.apolloapi.data;

import android.os.Parcel;
import android.os.Parcelable;

import info.dataset.commonlib.cl_Debug;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ApolloWSAppInfo implements Parcelable {

    public String Name;
    public String FileName;
    public String VersionName;
    public int VersionCode;

    /**
     * All four keys are required. A missing key or an unconvertible value is logged and rethrown
     * as an unchecked RuntimeException, so a half-filled entry is never returned.
     */
    public ApolloWSAppInfo(JSONObject data) {
        try {
            Name = data.getString("Name");
            FileName = data.getString("FileName");
            VersionName = data.getString("VersionName");
            VersionCode = data.getInt("VersionCode");
        } catch (JSONException e) {
            cl_Debug.logCat(e);
            throw new RuntimeException("Failed to create ApolloWSAppInfo" + e.getMessage());
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Object identity comes first, so the same instance is equal without any field checks.
        // Otherwise the four fields are compared with null-safe equality.
        boolean Result = super.equals(obj);
        if (!Result) {
            Result = (obj instanceof ApolloWSAppInfo);
            if (Result) {
                ApolloWSAppInfo sObj = (ApolloWSAppInfo) obj;
                if (!Objects.equals(Name, sObj.Name))
                    Result = false;
                if (!Objects.equals(FileName, sObj.FileName))
                    Result = false;
                if (!Objects.equals(VersionName, sObj.VersionName))
                    Result = false;
                if (VersionCode != sObj.VersionCode)
                    Result = false;
            }
        }
        return Result;
    }

    /**
     * Built from the same four fields as equals, so equal entries hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(Name, FileName, VersionName, VersionCode);
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * The Parcelable framework looks up this field by name to rebuild instances, including whole
     * arrays of them.
     */
    public static final Parcelable.Creator<ApolloWSAppInfo> CREATOR = new Parcelable.Creator<ApolloWSAppInfo>() {
        public ApolloWSAppInfo createFromParcel(Parcel in) {
            return new ApolloWSAppInfo(in);
        }

        public ApolloWSAppInfo[] newArray(int size) {
            return new ApolloWSAppInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Name);
        dest.writeString(FileName);
        dest.writeString(VersionName);
        dest.writeInt(VersionCode);
    }

    /**
     * Reads strings and the int back in exactly the order writeToParcel wrote them. Swapping any
     * two would shift every later value.
     */
    protected ApolloWSAppInfo(Parcel in) {
        Name = in.readString();
        FileName = in.readString();
        VersionName = in.readString();
        VersionCode = in.readInt();
    }

}
