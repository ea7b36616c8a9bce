package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable pair of nullable strings. It is copied from another Menu, read from a Parcel as
 * title then summary, or read reflectively from fields named title and summary on any other
 * object. In that last case, a missing field or a non-String value leaves that field null because
 * the exception is swallowed.
 */
public class MobileNetwork$Menu implements Parcelable {
    public static final Parcelable.Creator<MobileNetwork$Menu> CREATOR = new MenuCreator();

    public String title;
    public String summary;

    public MobileNetwork$Menu()	{}

    @SuppressWarnings("ConstantConditions")
    public MobileNetwork$Menu(Object source) {
        if (source != null)  {
            if (source instanceof MobileNetwork$Menu) {
                title = ((MobileNetwork$Menu) source).title;
                summary = ((MobileNetwork$Menu) source).summary;
            } else if (source instanceof Parcel) {
                // The read order must match the write order in writeToParcel.
                title = ((Parcel) source).readString();
                summary = ((Parcel) source).readString();
            } else {
                try {
                    Object tmp = MobileNetwork.readField(source, "title");
                    title = (String) tmp;
                } catch (Throwable ignored) { }

                try {
                    Object tmp = MobileNetwork.readField(source, "summary");
                    summary = (String) tmp;
                } catch (Throwable ignored) { }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest != null) {
            dest.writeString(title);
            dest.writeString(summary);
        }
    }
}
