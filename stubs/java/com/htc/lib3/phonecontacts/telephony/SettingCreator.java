// Stand-in for the HTC phone library's parcel creator of MobileNetwork$Setting (com.htc.lib3.phonecontacts.telephony).
package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;

class SettingCreator implements Parcelable.Creator<MobileNetwork$Setting> {
    @Override
    public MobileNetwork$Setting createFromParcel(Parcel source) {
        return new MobileNetwork$Setting(source);
    }

    @Override
    public MobileNetwork$Setting[] newArray(int size) {
        return new MobileNetwork$Setting[size];
    }
}
