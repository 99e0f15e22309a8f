/*
 * Holds the timing, size, attempt count and outcome of one web service request, and stamps the
 * device ID when it is created. The status and its optional text are linked: the text is shown
 * only when it is not empty, and setting a new status clears any custom text.
 */
package info.dataset.apolloapi.data;

import info.dataset.commonlib.cl_Utils;

/**
 * Describe the statistics about an execution of a Task or WS Request within the Apollo WS framework
 */
public class ApolloWSStatistics
{
    public long RequestTime = 0;
    public long ResponseTime = 0;
    public long ParseTime = 0;

    public long ResponseSize = 0;
    public int RequestAttempts = 0;

    public Object Tag = null;

    public String DeviceID;

    public ApolloWSStatistics()
    {
        DeviceID = ApolloWS.getDeviceID();
    }

    public void resetTime()
    {
        RequestTime = 0;
        ResponseTime = 0;
        ParseTime = 0;
    }

    public long getTotalTime()
    {
        return RequestTime + ResponseTime + ParseTime;
    }

    private String mStatusText = null;

    public String getStatusText()
    {
        // Falls back to the enum's own name when no custom text is set, so the result is never
        // left empty just because only setStatus was called.
        if( cl_Utils.isEmpty(mStatusText) )
            return mStatus.toString();
        else
            return mStatusText;
    }

    public void setStatusText( String StatusText )
    {
        mStatusText = StatusText;
    }

    private ApolloWS.ServiceStatus mStatus = ApolloWS.ServiceStatus.Unknown;

    public ApolloWS.ServiceStatus getStatus()
    {
        return mStatus;
    }

    public void setStatus( ApolloWS.ServiceStatus newStatus )
    {
        // Clears the custom text, so a caller that wants both must call setStatusText after
        // setStatus, not before.
        mStatus = newStatus;
        mStatusText = null;
    }

    /**
     * The separator also follows the last field, so the result always ends with one separator.
     */
    public String toString( String Separator )
    {
        return "Total Time : " + getTotalTime() + " ms." + Separator +
                "Device ID : " + DeviceID + Separator +
                "Status : " + getStatus().toString()  + Separator +
                "Status Text : " + getStatusText() + Separator +
                "Request Upload Time : " + RequestTime + " ms." + Separator +
                "Response Download Time : " + ResponseTime + " ms." + Separator +
                "Result Parse Time : " + ParseTime + " ms." + Separator +
                "Request Attempts : " + RequestAttempts + Separator +
                "Response Size : " + ResponseSize + " Bytes" + Separator;
    }

    public String toString()
    {
        return toString(" - ");
    }
}
