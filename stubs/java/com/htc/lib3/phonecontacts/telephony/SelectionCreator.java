// Stand-in for the HTC phone library's parcel creator of MobileNetwork$Selection (com.htc.lib3.phonecontacts.telephony).
package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;

class SelectionCreator implements Parcelable.Creator<MobileNetwork$Selection> {
    @Override
    public MobileNetwork$Selection createFromParcel(Parcel source) {
        return new MobileNetwork$Selection(source);
    }

    @Override
    public MobileNetwork$Selection[] newArray(int size) {
        return new MobileNetwork$Selection[size];
    }
}
