/*
 * Holds the shared environment enum and PostInfo, a Parcelable record that carries one post across
 * a Parcel: the target package name, the title, caption and content text, the share and thumbnail
 * links, the thumbnail path, account info and a result key and value. writeToParcel writes the ten
 * strings in a fixed order, and the private Parcel constructor reads them back in that same order.
 * CREATOR connects the two for the Android Parcelable framework.
 */
package com.htc.duoexporter.publisher;

import android.os.Parcel;
import android.os.Parcelable;

public class Common {
    public enum Env {
        Production, Staging, Test, Development
    }

    /**
     * Carries one post's data; every field is public and set directly by callers.
     */
    public static class PostInfo implements Parcelable {

        public PostInfo() {}

        /**
         * The eight input strings start as empty strings, so a PostInfo built with the no-argument
         * constructor has no null text fields until values are assigned.
         */
        public String _packageName = "";
        public String _title = "";
        public String _caption = "";
        public String _content = "";
        public String _shareLink = "";
        public String _thumbLink = "";
        public String _thumbPath = "";
        public String _accountInfo = "";

        /**
         * These two have no default and stay null unless set; Parcel.writeString and readString
         * carry null through unchanged.
         */
        public String _postResultKey;
        public String _postResultValue;

        /**
         * The read order must match writeToParcel exactly; swapping two lines on either side puts
         * each later value into the wrong field.
         */
        private PostInfo(Parcel in) {
            _packageName = in.readString();
            _title = in.readString();
            _caption = in.readString();
            _content = in.readString();
            _shareLink = in.readString();
            _thumbLink = in.readString();
            _thumbPath = in.readString();
            _accountInfo = in.readString();
            _postResultKey = in.readString();
            _postResultValue = in.readString();
        }

        @Override
        public int describeContents() {
            // Zero means the parcel holds no special objects such as file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(_packageName);
            dest.writeString(_title);
            dest.writeString(_caption);
            dest.writeString(_content);
            dest.writeString(_shareLink);
            dest.writeString(_thumbLink);
            dest.writeString(_thumbPath);
            dest.writeString(_accountInfo);

            dest.writeString(_postResultKey);
            dest.writeString(_postResultValue);
        }

        /**
         * The Parcelable framework looks up this static field by name to rebuild PostInfo objects
         * and arrays.
         */
        public static final Parcelable.Creator<PostInfo> CREATOR
                = new Parcelable.Creator<PostInfo>() {
            @Override
            public PostInfo createFromParcel(Parcel in) {
                return new PostInfo(in);
            }

            @Override
            public PostInfo[] newArray(int size) {
                return new PostInfo[size];
            }
        };
    }
}
