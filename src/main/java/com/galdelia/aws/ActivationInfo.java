/*
 * Parcelable carrier for session credentials, user id, Kinesis stream details, tokens and API
 * host, so they can be passed through a Parcel between Android components. writeToParcel writes
 * the nine strings in a fixed order, and the Parcel constructor reads them back in that same
 * order. Null strings round-trip as null through Parcel.writeString and readString.
 */
package com.galdelia.aws;

import android.os.Parcel;
import android.os.Parcelable;

public class ActivationInfo implements Parcelable {
    public String awsAccessKeyId;
    public String awsSecretAccessKey;
    public String awsSessionToken;
    public String userId;
    public String kinesisStream;
    public String kinesisHash;
    public String requestToken;
    public String secretToken;
    public String apiHostUrl;

    public ActivationInfo(String awsAccessKeyId, String awsSecretAccessKey, String awsSessionToken, String userId, String kinesisStream, String kinesisHash, String requestToken, String secretToken, String apiHostUrl) {
        this.awsAccessKeyId = awsAccessKeyId;
        this.awsSecretAccessKey = awsSecretAccessKey;
        this.awsSessionToken = awsSessionToken;
        this.userId = userId;
        this.kinesisStream = kinesisStream;
        this.kinesisHash = kinesisHash;
        this.requestToken = requestToken;
        this.secretToken = secretToken;
        this.apiHostUrl = apiHostUrl;
    }

    /* Parcelable */
    protected ActivationInfo(Parcel in) {
        // The read order must mirror writeToParcel exactly; a new field has to go into the same
        // position in both methods, or every later value shifts.
        awsAccessKeyId = in.readString();
        awsSecretAccessKey = in.readString();
        awsSessionToken = in.readString();
        userId = in.readString();
        kinesisStream = in.readString();
        kinesisHash = in.readString();
        requestToken = in.readString();
        secretToken = in.readString();
        apiHostUrl = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(awsAccessKeyId);
        dest.writeString(awsSecretAccessKey);
        dest.writeString(awsSessionToken);
        dest.writeString(userId);
        dest.writeString(kinesisStream);
        dest.writeString(kinesisHash);
        dest.writeString(requestToken);
        dest.writeString(secretToken);
        dest.writeString(apiHostUrl);
    }

    /**
     * Android finds this static field by its name CREATOR to rebuild objects from a Parcel, so it
     * looks unused to the compiler.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ActivationInfo> CREATOR = new Parcelable.Creator<ActivationInfo>() {
        @Override
        public ActivationInfo createFromParcel(Parcel in) {
            return new ActivationInfo(in);
        }

        @Override
        public ActivationInfo[] newArray(int size) {
            // The array is returned with every element null, as the Parcelable contract allows.
            return new ActivationInfo[size];
        }
    };
}
