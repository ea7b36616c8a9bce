// Stand-in for the HTC phone library's parcel creator of MobileNetwork$DataRoamingSetting (com.htc.lib3.phonecontacts.telephony).
package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;

class DataRoamingSettingCreator implements Parcelable.Creator<MobileNetwork$DataRoamingSetting> {
    @Override
    public MobileNetwork$DataRoamingSetting createFromParcel(Parcel source) {
        return new MobileNetwork$DataRoamingSetting(source);
    }

    @Override
    public MobileNetwork$DataRoamingSetting[] newArray(int size) {
        return new MobileNetwork$DataRoamingSetting[size];
    }
}
