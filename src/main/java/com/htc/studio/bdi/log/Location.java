/*
 * Immutable Wire message of eight optional fields about a place: the strings region, provider,
 * city, area and place, and the three DOUBLE values lat, lng and range. Its Builder is filled by
 * chained setters or copied from an existing Location. build() runs the private constructor, which
 * assigns each field and calls setBuilder last.
 */
package com.htc.studio.bdi.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Where the device is: country, position and its address parts.
 */
public final class Location extends Message {
    /**
     * Tag numbers, not names, identify fields in the encoded bytes, so renaming a field is
     * harmless but renumbering one breaks reading old data.
     */
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String region;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String provider;

    /**
     * Boxed Double keeps an unset value apart from 0.0, which is itself a valid number; nothing
     * here checks the range of lat, lng or range.
     */
    @ProtoField(tag = 3, type = Message.Datatype.DOUBLE)
    public final Double lat;

    @ProtoField(tag = 4, type = Message.Datatype.DOUBLE)
    public final Double lng;

    @ProtoField(tag = 5, type = Message.Datatype.DOUBLE)
    public final Double range;

    @ProtoField(tag = 6, type = Message.Datatype.STRING)
    public final String city;

    @ProtoField(tag = 7, type = Message.Datatype.STRING)
    public final String area;

    @ProtoField(tag = 8, type = Message.Datatype.STRING)
    public final String place;

    private Location(Builder builder) {
        region = builder.region;
        provider = builder.provider;
        lat = builder.lat;
        lng = builder.lng;
        range = builder.range;
        city = builder.city;
        area = builder.area;
        place = builder.place;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<Location> {
        public String region;
        public String provider;
        public Double lat;
        public Double lng;
        public Double range;
        public String city;
        public String area;
        public String place;

        public Builder() {
        }

        public Builder(Location message) {
            super(message);
            if (message == null) return;
            this.region = message.region;
            this.provider = message.provider;
            this.lat = message.lat;
            this.lng = message.lng;
            this.range = message.range;
            this.city = message.city;
            this.area = message.area;
            this.place = message.place;
        }

        public Builder region(String region) {
            this.region = region;
            return this;
        }

        public Builder provider(String provider) {
            this.provider = provider;
            return this;
        }

        /**
         * Setters accept null, which clears a value copied in from another message.
         */
        public Builder lat(Double lat) {
            this.lat = lat;
            return this;
        }

        public Builder lng(Double lng) {
            this.lng = lng;
            return this;
        }

        public Builder range(Double range) {
            this.range = range;
            return this;
        }

        public Builder city(String city) {
            this.city = city;
            return this;
        }

        public Builder area(String area) {
            this.area = area;
            return this;
        }

        public Builder place(String place) {
            this.place = place;
            return this;
        }

        @Override
        public Location build() {
            return new Location(this);
        }
    }
}
