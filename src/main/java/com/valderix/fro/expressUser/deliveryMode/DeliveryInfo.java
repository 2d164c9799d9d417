/*
 * Holds one delivery-method record and carries it between Android components through a Parcel.
 * CREATOR rebuilds the record with the protected constructor, which reads the fields in exactly
 * the order writeToParcel writes them.
 */
package com.valderix.fro.expressUser.deliveryMode;

import android.os.Parcel;
import android.os.Parcelable;

public class DeliveryInfo implements Parcelable {
    public int iId;  //记录Id
    public int iMethodId;; //基础数据表id
    public String iMethod; //类名，现为车型
    public String iCarNumber; //汽车车牌，当方式MethodId为3时有数据
    public String iMethodName; //配送方式名称
    public String iWeight; //承重
    public String iCarDate;  //上牌日期
    public String iCarPic;
    public int iIsHad; //是否已拥有
    public String iCountDis; //  统计送货公里数
    public String iCountIncome; //  统计收入

    /**
     * Reads three ints and eight strings in the same sequence writeToParcel uses. A new field must
     * be added at the matching position in both methods, or every later field is read from the
     * wrong slot.
     */
    protected DeliveryInfo(Parcel in) {
        iId = in.readInt();
        iMethodId = in.readInt();
        iMethod = in.readString();
        iCarNumber = in.readString();
        iMethodName = in.readString();
        iWeight = in.readString();
        iCarDate = in.readString();
        iCarPic = in.readString();
        iIsHad = in.readInt();
        iCountDis = in.readString();
        iCountIncome = in.readString();
    }

    /**
     * Zero, because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iId);
        dest.writeInt(iMethodId);
        dest.writeString(iMethod);
        dest.writeString(iCarNumber);
        dest.writeString(iMethodName);
        dest.writeString(iWeight);
        dest.writeString(iCarDate);
        dest.writeString(iCarPic);
        dest.writeInt(iIsHad);
        dest.writeString(iCountDis);
        dest.writeString(iCountIncome);
    }

    /**
     * Android looks up this public static field by name to recreate single instances and arrays
     * from a Parcel.
     */
    public static final Creator<DeliveryInfo> CREATOR = new Creator<DeliveryInfo>() {
        @Override
        public DeliveryInfo createFromParcel(Parcel in) {
            return new DeliveryInfo(in);
        }

        @Override
        public DeliveryInfo[] newArray(int size) {
            return new DeliveryInfo[size];
        }
    };
}
