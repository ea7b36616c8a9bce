/*
 * Holds three MobileNetwork$Setting parts (generic, national and area) and sends them through a
 * Parcel as one string. That string is the three Setting encodings placed one after another in
 * that fixed order. The Object constructor makes deep copies from another instance, decodes from a
 * Parcel, or reads same-named fields reflectively from any other object, ignoring every failure.
 */
package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;

public class MobileNetwork$DataRoamingSetting implements Parcelable {
    public static final Parcelable.Creator<MobileNetwork$DataRoamingSetting> CREATOR = new DataRoamingSettingCreator();

    public MobileNetwork$Setting generic;
    public MobileNetwork$Setting national;
    public MobileNetwork$Setting area;

    public MobileNetwork$DataRoamingSetting()	{}

    @SuppressWarnings("ConstantConditions")
    public MobileNetwork$DataRoamingSetting(Object source) {
        if (source != null)  {
            // Each part is copied through the Setting copy constructor, so the new object shares
            // no Setting instances with the source.
            if (source instanceof MobileNetwork$DataRoamingSetting) {
                if (((MobileNetwork$DataRoamingSetting) source).generic != null)
                    generic = new MobileNetwork$Setting(((MobileNetwork$DataRoamingSetting) source).generic);
                if (((MobileNetwork$DataRoamingSetting) source).national != null)
                    national = new MobileNetwork$Setting(((MobileNetwork$DataRoamingSetting) source).national);
                if (((MobileNetwork$DataRoamingSetting) source).area != null)
                    area = new MobileNetwork$Setting(((MobileNetwork$DataRoamingSetting) source).area);
            } else if (source instanceof Parcel) {
                String s = ((Parcel) source).readString();
                // A null or empty string gives a null reader, which leaves all three parts null.
                constructFromReader((TextUtils.isEmpty(s) ? null : new CharArrayReader(s.toCharArray())), this);
            } else {
                try {
                    // Each foreign field value is handed to Setting's Object constructor, which in
                    // turn reads value, grayOut and hide reflectively from it.
                    Object tmp = MobileNetwork.readField(source, "generic");
                    if (tmp != null) generic = new MobileNetwork$Setting(tmp);
                } catch (Throwable ignored) { }

                try {
                    Object tmp = MobileNetwork.readField(source, "national");
                    if (tmp != null) national = new MobileNetwork$Setting(tmp);
                } catch (Throwable ignored) { }

                try {
                    Object tmp = MobileNetwork.readField(source, "area");
                    if (tmp != null) area = new MobileNetwork$Setting(tmp);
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
            // For example, generic set to (true, false, null) with national and area null writes
            // "10-" + "_" + "_" = "10-__".
            fillIntoWriter(writer, this);
            dest.writeString(writer.toString());
        }
    }

    private static void fillIntoWriter(CharArrayWriter writer, MobileNetwork$DataRoamingSetting object) {
        if (object != null)  {
            MobileNetwork$Setting.fillIntoWriter(writer, object.generic);
            MobileNetwork$Setting.fillIntoWriter(writer, object.national);
            MobileNetwork$Setting.fillIntoWriter(writer, object.area);
        }
    }

    /**
     * Each Setting read consumes one '_' or up to three characters, so the parts must be read in
     * the same order they were written. With "10-__", generic reads "10-", and national and area
     * each read "_" and come back null. A reader that is not ready leaves result untouched, and a
     * mid-way exception returns whatever was filled so far.
     */
    private static MobileNetwork$DataRoamingSetting constructFromReader(CharArrayReader reader, MobileNetwork$DataRoamingSetting result) {
        try {
            if (reader != null) {
                if (reader.ready()) {
                    if (result == null) result = new MobileNetwork$DataRoamingSetting();
                    result.generic = MobileNetwork$Setting.constructFromReader(reader, null);
                    result.national = MobileNetwork$Setting.constructFromReader(reader, null);
                    result.area = MobileNetwork$Setting.constructFromReader(reader, null);
                }
            }
        } catch (Throwable ignored) { }
        return result;
    }
}
