// Stand-in for the HTC DLNA library's content item details (com.htc.lib3.medialinksharedmodule.htcdlnainterface): what
// the DLNA service reports of one item, read from its Bundle.
package com.htc.lib3.medialinksharedmodule.htcdlnainterface;

import android.os.Bundle;

public class DLNAContentItemDetails {
    private final Bundle mData;

    private DLNAContentItemDetails(Bundle data) {
        mData = data;
    }

    /** Null when the service gave no details. */
    public static DLNAContentItemDetails getDLNAContentItemDetails(Bundle data) {
        return data == null ? null : new DLNAContentItemDetails(data);
    }

    public String getFileName() { return mData.getString("file_name"); }
    public String getContentDate() { return mData.getString("date"); }
    public long getContentSize() { return mData.getLong("size"); }
    public String getContentResolution() { return mData.getString("resolution"); }
    public String getContentType() { return mData.getString("type"); }
    public String getContentStatus() { return mData.getString("status"); }
}
