package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;

/**
 * Three nullable Booleans, each encoded as one character by MobileNetwork.booleanToChar, with '_'
 * standing for a whole null Setting. The same writer and reader are used for its own Parcel string
 * and for the combined string that MobileNetwork$DataRoamingSetting builds, so their character
 * counts must stay in step.
 */
public class MobileNetwork$Setting implements Parcelable {
    public static final Parcelable.Creator<MobileNetwork$Setting> CREATOR = new SettingCreator();

    public Boolean value;
    public Boolean grayOut;
    public Boolean hide;

    public MobileNetwork$Setting()	{}

    @SuppressWarnings("ConstantConditions")
    public MobileNetwork$Setting(Object source) {
        if (source != null)  {
            if (source instanceof MobileNetwork$Setting) {
                value = ((MobileNetwork$Setting) source).value;
                grayOut = ((MobileNetwork$Setting) source).grayOut;
                hide = ((MobileNetwork$Setting) source).hide;
            } else if (source instanceof Parcel) {
                String s = ((Parcel) source).readString();
                // A null or empty string leaves all three fields null.
                constructFromReader((TextUtils.isEmpty(s) ? null : new CharArrayReader(s.toCharArray())), this);
            } else {
                try {
                    Object tmp = MobileNetwork.readField(source, "value");
                    value = (Boolean) tmp;
                } catch (Throwable ignored) { }

                try {
                    Object tmp = MobileNetwork.readField(source, "grayOut");
                    grayOut = (Boolean) tmp;
                } catch (Throwable ignored) { }

                try {
                    Object tmp = MobileNetwork.readField(source, "hide");
                    hide = (Boolean) tmp;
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
            CharArrayWriter writer = new CharArrayWriter();
            MobileNetwork$Setting.fillIntoWriter(writer, this);
            dest.writeString(writer.toString());
        }
    }

    /**
     * Writes one character for a null object and three otherwise. For example, value true, grayOut
     * null and hide false give "1-0".
     */
    static void fillIntoWriter(CharArrayWriter writer, MobileNetwork$Setting object) {
        if (object == null)  {
            writer.append('_');
        } else {
            writer.append(MobileNetwork.booleanToChar(object.value));
            writer.append(MobileNetwork.booleanToChar(object.grayOut));
            writer.append(MobileNetwork.booleanToChar(object.hide));
        }
    }

    /**
     * An exhausted reader is treated like '_', so result comes back unchanged, which is null when
     * called with null. After a real first character, the next two are read only while the reader
     * stays ready, so a short tail leaves the remaining fields as they were. Any character other
     * than '-' and '0' decodes as true.
     */
    static MobileNetwork$Setting constructFromReader(CharArrayReader reader, MobileNetwork$Setting result) {
        try {
            if (reader != null) {
                int iValue = reader.ready() ? reader.read() : '_';
                if (iValue != '_') {
                    if (result == null) result = new MobileNetwork$Setting();
                    result.value = MobileNetwork.intToBoolean(iValue);
                    if (reader.ready()) result.grayOut = MobileNetwork.intToBoolean(reader.read());
                    if (reader.ready()) result.hide = MobileNetwork.intToBoolean(reader.read());
                }
            }
        } catch (Throwable ignored) { }
        return result;
    }
}
