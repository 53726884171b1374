// Stand-in for the Google Play services class of the same name (play-services-vision), whose detector runs in the
// Play services program on a device, which this machine lacks. A barcode read by the camera: the project's
// BarcodeCaptureActivity builds one from a ZXing scan and returns it as the Parcelable extra "Barcode".
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
    /** The value as encoded in the barcode. */
    public String rawValue;
    /** The value in a form fit to show the user; for plain text, the same as rawValue. */
    public String displayValue;

    /**
     * Carries only rawValue and displayValue, while the Play services class also has format,
     * valueFormat, cornerPoints and typed details.
     */
    public Barcode(String rawValue, String displayValue) {
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(rawValue);
        out.writeString(displayValue);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(in.readString(), in.readString());
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
