/*
 * Parcelable bundle of scan settings sent across the binder to setScanParameter, which copies them
 * into JBCPManager. The Parcel constructor and writeToParcel must read and write the same fields
 * in the same order, since a Parcel is read by position; a field added to one must be added to the
 * other at the same place, or every value after it is read wrongly.
 */
package com.galdelia.service;

import android.os.Parcel;
import android.os.Parcelable;

public class JBCPServiceParameter implements Parcelable {

    public int baseTxPower;
    public double distanceImmediate;
    public double distanceNear;
    public double distanceFar;
    public int scanMode;
    public int gpsInterval;
    public int gpsDistance;
    public int distanceCalculationType;
    public String packageName;
    public String proxyUrl;
    public int proxyPort;
    /**
     * Default unused in practice: both constructors always assign this field.
     */
    public long maxStorageSize = 0;
    /**
     * A null path reaches setupScanParameter, where new File(null) throws NullPointerException.
     */
    public String logStorageDirPath = null;

    public JBCPServiceParameter(int baseTxPower, double distanceImmediate, double distanceNear,
                                double distanceFar, int scanMode, int gpsInterval, int gpsDistance,
                                int distanceCalculationType, String packageName, String proxyUrl,
                                int proxyPort, long maxStorageSize, String logStorageDirPath) {

        this.baseTxPower = baseTxPower;
        this.distanceImmediate = distanceImmediate;
        this.distanceNear = distanceNear;
        this.distanceFar = distanceFar;
        this.scanMode = scanMode;
        this.gpsInterval = gpsInterval;
        this.gpsDistance = gpsDistance;
        this.distanceCalculationType = distanceCalculationType;
        this.packageName = packageName;
        this.proxyUrl = proxyUrl;
        this.proxyPort = proxyPort;
        this.maxStorageSize = maxStorageSize;
        this.logStorageDirPath = logStorageDirPath;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected JBCPServiceParameter(Parcel in) {
        baseTxPower = in.readInt();
        distanceImmediate = in.readDouble();
        distanceNear = in.readDouble();
        distanceFar = in.readDouble();
        scanMode = in.readInt();
        gpsInterval = in.readInt();
        gpsDistance = in.readInt();
        distanceCalculationType = in.readInt();
        packageName = in.readString();
        proxyUrl = in.readString();
        proxyPort = in.readInt();
        maxStorageSize = in.readLong();
        logStorageDirPath = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(baseTxPower);
        dest.writeDouble(distanceImmediate);
        dest.writeDouble(distanceNear);
        dest.writeDouble(distanceFar);
        dest.writeInt(scanMode);
        dest.writeInt(gpsInterval);
        dest.writeInt(gpsDistance);
        dest.writeInt(distanceCalculationType);
        dest.writeString(packageName);
        dest.writeString(proxyUrl);
        dest.writeInt(proxyPort);
        dest.writeLong(maxStorageSize);
        dest.writeString(logStorageDirPath);
    }

    /**
     * Required by Android to rebuild instances from a Parcel on the receiving side of the binder.
     */
    public static final Creator<JBCPServiceParameter> CREATOR = new Creator<JBCPServiceParameter>() {
        @Override
        public JBCPServiceParameter createFromParcel(Parcel in) {
            return new JBCPServiceParameter(in);
        }

        @Override
        public JBCPServiceParameter[] newArray(int size) {
            return new JBCPServiceParameter[size];
        }
    };
}
