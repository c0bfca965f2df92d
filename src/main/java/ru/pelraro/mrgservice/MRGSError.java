/*
 * Immutable error value with a domain, a numeric code and a text, which can be passed between
 * Android components as a Parcelable. The two-argument constructor fills in the default domain.
 * Both public constructors log the text, while the Parcel constructor does not.
 */
package ru.pelraro.mrgservice;

import android.os.Parcel;
import android.os.Parcelable;

public class MRGSError implements Parcelable {
    private final String errorDomain;
    private final int errorCode;
    private final String errorText;

    /**
     * Domain used by the two-argument constructor.
     */
    public static String MRGS_DOMAIN = "games.my.mrgs";

    public MRGSError(int errorCode, String errorText) {
        this(MRGS_DOMAIN, errorCode, errorText);
    }

    public MRGSError(String errorDomain, int errorCode, String errorText) {
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
        this.errorText = errorText;

        MRGSLog.vp("MRGSError " + errorText);
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other mixes up the values.
     */
    protected MRGSError(Parcel in) {
        errorDomain = in.readString();
        errorCode = in.readInt();
        errorText = in.readString();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(errorDomain);
        dest.writeInt(errorCode);
        dest.writeString(errorText);
    }

    /**
     * Required by the Parcelable contract to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    @Override
    public String toString() {
        return "MRGSError{"
            + "errorCode=" + errorCode
            + ", errorText='" + errorText + '\''
            + ", errorDomain='" + errorDomain + '\''
            + '}';
    }
}
