/*
 * Pairs a nullable slot (Long) with a phoneType (Integer) and sends them through a Parcel as one
 * "slot+phoneType" string. The Object constructor copies from another Selection, decodes that
 * string from a Parcel, or reads the fields reflectively from any other object.
 */
package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;

public class MobileNetwork$Selection implements Parcelable {
    public static final Parcelable.Creator<MobileNetwork$Selection> CREATOR = new SelectionCreator();

    public Long slot;
    public Integer phoneType;

    public MobileNetwork$Selection()  {}

    @SuppressWarnings("ConstantConditions")
    public MobileNetwork$Selection(Object source) {
        if (source != null)  {
            if (source instanceof MobileNetwork$Selection) {
                slot = ((MobileNetwork$Selection) source).slot;
                phoneType = ((MobileNetwork$Selection) source).phoneType;
            } else if (source instanceof Parcel) {
                String s = ((Parcel) source).readString();
                constructFromString(s, this);
            } else {
                try {
                    Object tmp = MobileNetwork.readField(source, "slot");
                    // Field.get boxes primitives, so a long source field casts cleanly. An int
                    // source field comes back as an Integer, fails this cast, and leaves slot
                    // null.
                    slot = (Long) tmp;
                } catch (Throwable ignored) { }

                try {
                    Object tmp = MobileNetwork.readField(source, "phoneType");
                    phoneType = (Integer) tmp;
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
            dest.writeString(fillIntoString(this));
        }
    }

    /**
     * Each null part is omitted. slot 2 with phoneType 1 gives "2+1", a null slot gives "+1", a
     * null phoneType gives "2", and both null give "".
     */
    private static String fillIntoString(MobileNetwork$Selection object) {
        if (object == null) return null;
        StringBuilder result = new StringBuilder();
        if (object.slot != null) result.append(object.slot);
        if (object.phoneType != null) {
            result.append('+');
            result.append(object.phoneType);
        }
        return result.toString();
    }

    /**
     * Each half is parsed on its own, and any parse failure is swallowed. "+1" splits into "" and
     * "1", so slot stays null and phoneType becomes 1. "2" has no second element, so phoneType
     * stays null. A null value returns result unchanged.
     */
    private static MobileNetwork$Selection constructFromString(String value, MobileNetwork$Selection result) {
        if (value != null) {
            if (result == null) result = new MobileNetwork$Selection();
            String[] ss = value.split("\\+");
            try { result.slot = Long.valueOf(ss[0]); } catch (Throwable t) {}
            try { result.phoneType = Integer.valueOf(ss[1]); } catch (Throwable t) {}
        }
        return result;
    }
}
