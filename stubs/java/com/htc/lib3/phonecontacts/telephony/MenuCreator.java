// Stand-in for the HTC phone library's parcel creator of MobileNetwork$Menu (com.htc.lib3.phonecontacts.telephony).
package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;

class MenuCreator implements Parcelable.Creator<MobileNetwork$Menu> {
    @Override
    public MobileNetwork$Menu createFromParcel(Parcel source) {
        return new MobileNetwork$Menu(source);
    }

    @Override
    public MobileNetwork$Menu[] newArray(int size) {
        return new MobileNetwork$Menu[size];
    }
}
