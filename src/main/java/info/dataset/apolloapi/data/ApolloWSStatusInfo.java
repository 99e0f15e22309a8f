/*
 * Carries a snapshot of the web service, device and user status, plus optional remote app info,
 * between components as an Android Parcelable. Show either sends the snapshot to an activity by
 * intent action or, in local configuration, displays its text in a dialog. Instances are built by
 * the polling status task and passed to its callback. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them.
 */
package info.dataset.apolloapi.data;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.commonlib.cl_Dialogs;

import java.util.Objects;

public class ApolloWSStatusInfo implements Parcelable
{
    public static String EXTRA_STATUS_INFO = "ApolloWSStatusInfo";

    private static String ApolloWSStatusAction = "info.dataset.apollo.action.WSStatusDialog";

    public String WebServiceName = null;
    public ApolloWS.ServiceStatus ServiceStatus = info.dataset.apolloapi.data.ApolloWS.ServiceStatus.Unknown;
    public ApolloWS.DeviceStatus DeviceStatus = info.dataset.apolloapi.data.ApolloWS.DeviceStatus.Unknown;
    public ApolloWS.UserStatus UserStatus = info.dataset.apolloapi.data.ApolloWS.UserStatus.Unknown;
    public ApolloWSAppInfo RemoteAppInfo = null;

    public ApolloWSStatusInfo()
    {

    }

    protected ApolloWSStatusInfo(Parcel in)
    {
        WebServiceName = in.readString();
        // Enums travel as their name() strings, so valueOf rebuilds the same constant. Adding,
        // renaming or reordering reads here must match writeToParcel exactly, or the fields shift.
        ServiceStatus = ApolloWS.ServiceStatus.valueOf( in.readString() );
        DeviceStatus = info.dataset.apolloapi.data.ApolloWS.DeviceStatus.valueOf( in.readString() );
        UserStatus = info.dataset.apolloapi.data.ApolloWS.UserStatus.valueOf( in.readString() );
        RemoteAppInfo = in.readParcelable( ApolloWSAppInfo.class.getClassLoader() );
    }

    public boolean equals( Object obj )
    {
        // Same reference gives true at once. Otherwise, any other ApolloWSStatusInfo is equal only
        // when all five fields match; enums compare by identity and the name and app info use
        // null-tolerant Objects.equals.
        boolean Result = super.equals(obj);
        if( !Result && (obj instanceof ApolloWSStatusInfo) )
        {
            Result = true;

            ApolloWSStatusInfo sObj = (ApolloWSStatusInfo)obj;

            if( !Objects.equals( WebServiceName, sObj.WebServiceName ) )
                Result = false;

            if( ServiceStatus != sObj.ServiceStatus )
                Result = false;

            if( DeviceStatus != sObj.DeviceStatus )
                Result = false;

            if( UserStatus != sObj.UserStatus )
                Result = false;

            if( !Objects.equals( RemoteAppInfo, sObj.RemoteAppInfo ) )
                Result = false;
        }

        return Result;
    }

    public static boolean Show( Context context, ApolloWSStatusInfo info )
    {
        boolean Result = true;

        // Remote mode launches whatever activity handles the status action and returns false if
        // startActivity throws, for example when no activity matches. Local mode shows a dialog
        // and always returns true. A null info gives "Unknown status".
        if( !ApolloConfiguration.useLocalConfiguration )
        {
            Intent i = new Intent(ApolloWSStatusAction);
            i.putExtra(EXTRA_STATUS_INFO, info);

            try
            {
                context.startActivity(i);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Result = false;
            }
        }
        else
        {
            String sStatus = "Unknown status";
            if( info != null )
                sStatus = info.toString();

            cl_Dialogs.ShowMessage( context, "Status", sStatus, null);
        }

        return Result;
    }

    @Override
    public String toString()
    {
        return "WebServiceStatus : " + ServiceStatus.toString() + "\n" +
                "DeviceStatus : " + DeviceStatus.toString() + "\n" +
                "UserStatus : " + UserStatus.toString();
    }

    public static final Creator<ApolloWSStatusInfo> CREATOR = new Creator<ApolloWSStatusInfo>()
    {
        @Override
        public ApolloWSStatusInfo createFromParcel(Parcel in)
        {
            return new ApolloWSStatusInfo(in);
        }

        @Override
        public ApolloWSStatusInfo[] newArray(int size)
        {
            return new ApolloWSStatusInfo[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString( WebServiceName );
        // name() requires all three status fields to be non-null; a null one throws here instead
        // of writing a value the reader could not parse.
        dest.writeString( ServiceStatus.name() );
        dest.writeString( DeviceStatus.name() );
        dest.writeString( UserStatus.name() );
        dest.writeParcelable( RemoteAppInfo , flags );
    }
}
