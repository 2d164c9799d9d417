/*
 * Defines holder classes that keep data in public, mutable fields, each starting at its Java
 * default unless it is given a value here. Most nested classes are inner (non-static) classes, so
 * an instance needs an enclosing ContentData, obtained through create() as in
 * ContentData.create().new LoginUserInfo(). OrderInfo, OrderDetailInfo, ExpressOrderInfo,
 * ExpressAcceptedOrder and NightPriceInfo are static and can be built with plain new. Only three
 * classes carry logic: messageItem converts to and from database rows, ExpressAcceptedOrder picks
 * which time string to format or test from iSignStatus, and NightPriceInfo writes itself to and
 * reads itself from a Parcel.
 */
package com.valderix.fro.apiUtil;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valderix.fro.R;
import com.valderix.fro.expressUser.util.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class ContentData {

    /**
     * Returns a new outer instance on each call. It holds no state, so one instance can enclose
     * any number of inner-class instances.
     */
    public static ContentData create(){
        return new ContentData();
    }

    /**
     * Because this is an inner class, building one needs an enclosing ContentData. Flag-like
     * fields such as iIsCourier are plain ints, and nothing here checks their values.
     */
    public class LoginUserInfo{
        public String iUserMobile;
        public String iName;
        public String iEmail;

        public String iAvatarURL;
        public String iBackgroundURL;

        public int iUID;
        public int iIsCourier;
        public int iIsCourierPage;
        public String iLoginToken;
        public int iEquipmentStatus;
        public int iHadDrawPwd;
        public String iImage;
        public String iPushToken;
        public String iPushTokenLanguageCode;
        public String iJobAddr;
        public String iJobHouse;
        public String iJob_lon;
        public String iJob_lat;
        public String iFamilyAddr;
        public String iHouseNumber;
        public String iFamily_lon;
        public String iFamily_lat;
        public int iIsChange;
        public String iInvitationCode;
        public int iShowTutorial;
        /**
         * These two fields start as "0.0" rather than null, so reading a balance before it is
         * assigned still gives a string that Double.parseDouble accepts.
         */
        public String iRechargeBalance = "0.0";
        public String iHandsel = "0.0";
        public String iRechargeDesc;
        public String iRechargeTitle;
        public int iDeliveryMethod;
        public int iIsInternal;
        public String iMethodName;
        public String iStarRating;

    }

    public class NotiItemEntity{
        public String iDate;
        public String iURL;
        public int iUnread;
        public int iType;
        public String iTitle;
        public int iNotifiId;
        public int iIsClick;
    }

    public class NotiDetailInfo{
        public int iType;
        public String iTitle;
        public String iDate;
        public String iURL;
        public String iImage;
        public String iRemark;//备注
        public String iTypeName;//类型
        public String iFineType;//罚金类型
        public String iMoney;
        public String iCourierName;
        public String iNotiTitle;//标题
        public String iContent;//内容
        public int iTransactionType;
        public int iIsClick;
    }



    /**
     * The no-argument constructor leaves every field at its default. The Cursor constructor fills
     * six of the seven fields from one row.
     */
    public class messageItem{
        public int iId;
        public int iFromFriend;
        public String iDate;
        public String iMessage;
        public String iRandomNumberString;
        public int iDeliveryId;
        public int iMsgType;

        public messageItem(){}

        /**
         * Reads the row the cursor is currently on, so the caller must move the cursor onto a row
         * first. Columns are looked up by name, which means their order in the query does not
         * matter, but each of the six names must be present. iMsgType is not read here and stays
         * 0.
         */
        public messageItem(Cursor cursor) {
            iId = cursor.getInt(cursor.getColumnIndex("messageId"));
            iFromFriend = cursor.getInt(cursor.getColumnIndex("fromFriend"));
            iDate = cursor.getString(cursor.getColumnIndex("date"));
            iMessage = cursor.getString(cursor.getColumnIndex("message"));
            iRandomNumberString = cursor.getString(cursor.getColumnIndex("randomString"));
            iDeliveryId = cursor.getInt(cursor.getColumnIndex("delivery_id"));
        }

        /**
         * Writes the same six column names that the Cursor constructor reads, so a row stored from
         * these values reads back into the same fields. iId is stored under messageId and
         * iRandomNumberString under randomString. iMsgType is not part of this mapping.
         */
        public ContentValues getCV(){
            ContentValues cv = new ContentValues();
            cv.put("messageId",iId);
            cv.put("fromFriend",iFromFriend);
            cv.put("date",iDate);
            cv.put("message",iMessage);
            cv.put("delivery_id",iDeliveryId);
            cv.put("randomString",iRandomNumberString);
            return cv;
        }

    }

    //下面是快递订单有关的输入类型、类
    public static class OrderInfo{
        public int iDeliveryId;
        public String iItemType;
        public int iSignStatus;
        public String iEndTime;
        public String iCourierName;
        public String iCourierAvatarURL;
        public String iStarRating;
        public int iIsNew;
        public String iSenderAddr;
        public String iReceiverAddr;
    }

    /**
     * A static class that implements Serializable. Its coordinates are Strings, while
     * ExpressOrderInfo keeps them as doubles and ExpressPushedOrderInfo as floats, so values
     * copied between these classes need converting.
     */
    public static class OrderDetailInfo implements Serializable{
        public String iReceiverLon;
        public String iReceiverLat;
        public String iSenderLat;
        public String iSenderLon;
        public String iTotalFee;
        public String iFee;
        public String iActualPayment;//实付
        public String iStarRating;
        public String iBasePrice;//基础运费
        public String iDiscountMoney;//优惠
        public String iRefusedBasePrice;
        public String iRefusedDiscountMoney;
        public String iRefusedNightServiceMoney;
        public String iRefusedPeakServiceMoney;
        public String iNightServiceMoney; //夜间服务费
        public String iPeakServiceMoney;
        public String iOrderformCode;//订单号
        public int iDeliveryMethod;//送件方式
        public String iCourierName;//骑手
        public String iCourierMobile;
        public String iCourierLat;
        public String iCourierLon;
        public String iRemarks;//备注
        public String iImage;
        public String iItemType;//物品类型
        public String iDate;
        public int iDeliveryId;
        public String iSenderAddr;
        public String iSenderHouse;
        public int iIsCancle;
        public String iCancleTime;
        public String iSignCode;//签收验证码
        public String iEndTime;//送件时间
        public String iSignRemark;
        public String iReceiverName;//收件人姓名
        public String iReceiverMobile;//收件人手机号
        public String iReceiverAddr;//收件人地址
        public String iReceiverHouse;//收件人地址_门牌号
        public String iReserveTime;//预约时间
        public String iRefuseReason;
        public String iArriveTime;//到达时间
        public String iPickupTime;//取件时间
        public int iSignType;
        public int iSignStatus;
        public String iRefusedMoney;//退款
        public String iPostImg;
        public int iCode666Free;
        public int iIsSecondOrder;
        public int iCourierUid;
        public String iPickupCode;
        public String iAvatarURL;
        public String iSignTime;
        public int iIsReserve;
        public int iIsRefused;//拒签标识 1表示可能拒签
        public int iIsNewMsg;
        /**
         * StarLabel is an inner class, so code that fills this list needs a ContentData instance
         * to create the elements.
         */
        public ArrayList<StarLabel> iLabelList;
    }

    public static class ExpressOrderInfo{
        public String iRefusedMoney;//退款
        public String iDescription;
        public String iMethodDesc;
        public int iIsCancle;
        public String iRemarks;//备注
        public String iItemType;//物品类型
        public String iReceiverName;//收件人姓名
        public String iReceiverAddr;//收件人地址
        public String iReceiverHouse;//收件人地址_门牌号
        public String iReceiverMobile;//收件人手机号
        public int iDeliveryMethod;//送件方式
        public int iIsRefused;//拒签标识 1表示可能拒签
        public int iTranspactionType;//支付方式
        public String iSignRemark;//签收备注
        public String iPostage;//运费
        public String iUserName;//姓名
        public String iUserMobile;//电话
        public String iSignTime;//签收时间
        public int iSignType;//签收方式
        public String iReason;//原因
        public int iIsNight;//是否在夜间服务时间内
        public int iIsUnusual;//0表示不是异常单，1表示是异常单
        public int iIsCancelBeforePickUp;
        public int iIsRefusedNight;
        public String iOrderformCode;
        public String iDate;
        public int iSignStatus;
        public int iIsReserve;
        public String iPostImg;
        public int iUserUid;
        public String iCancleTime;//取消时间
        public String iAvatarURL;
        public int iDeliveryId;
        public int iIsNewMsg;
        public String iPickupTime;
        public String iArriveTime;
        public String iReserveTime;//预约时间
        public int iRemindCancelShowed;
        public int iReasonId;//原因
        public String iOrderImage;
        public String iStarRating;
        public int iCanClick;
        public String iSenderAddr;
        public String iSenderHouse;
        /**
         * Unlike the String coordinates in OrderDetailInfo, these are primitive doubles, so an
         * unset value reads as 0.0 rather than null.
         */
        public double iReceiverLon;
        public double iReceiverLat;
        public double iSenderLat;
        public double iSenderLon;
        public String iEndTime;

    }

    /**
     * A static class whose three helpers all branch on iSignStatus the same way: statuses 3 and 6
     * use iArriveTime, statuses 1 and 2 use iReserveTime, and every other value takes a default
     * branch. Time strings are parsed with DateUtils.parseServerTime before they are used.
     */
    public static class ExpressAcceptedOrder{
        public int iDeliveryId;
        public int iSignStatus;
        public int iNotifiId;
        public String iStartTime;//下单时间
        public String iEndTime;//送件时间
        public String iArriveTime;//到达时间
        public String iPostage;//运费
        /**
         * This is a boxed Float, so it can be null, unlike the primitive iStarRating below.
         * Unboxing it while null throws NullPointerException.
         */
        public Float iDistance;//距离
        public String iReserveTime;
        public String iItemType;//物品类型
        public int iIsNewCancle;//新的取消标识 1表示有新的取消
        public int iIsRefused;//拒签标识 1表示可能拒签
        public String iSignTime;
        public String iRefusedMoney;//退款
        public float iStarRating;
        public String iReceiverAddr;
        public String iReceiverHouse;
        public String iSenderAddr;
        public String iSenderHouse;
        public int iIsReserve;
        public int iIsNight;
        public int iIsCancle;
        public int iIsRefusedNight;
        public int iIsNewMsg;

        /**
         * Formats the chosen time relative to now. Status 3 or 6 passes iArriveTime with true,
         * status 1 or 2 passes iReserveTime with true, and any other status passes iArriveTime
         * with false. For example, iSignStatus 5 formats iArriveTime with the false flag.
         */
        public String getTime() {
            switch (iSignStatus) {
                case 3:
                case 6:
                    return DateUtils.formatRelative(DateUtils.parseServerTime(iArriveTime), true);
                case 1:
                case 2:
                    return DateUtils.formatRelative(DateUtils.parseServerTime(iReserveTime), true);
                default:
                    return DateUtils.formatRelative(DateUtils.parseServerTime(iArriveTime), false);

            }
        }

        /**
         * Returns a string resource ID rather than text, so the caller resolves it through a
         * Context. Example: iSignStatus 2 with an iReserveTime already in the past gives
         * expressOrderPickDelayHint, and the same status with a future time gives
         * expressOrderPickTimeHint. Any status other than 1, 2, 3 or 6 returns
         * expressOrderSignTimeHint without parsing a time.
         */
        public int getTimeHint(){
            switch (iSignStatus) {
                case 3:
                case 6:
                    if (DateUtils.isPast(DateUtils.parseServerTime(iArriveTime)))
                        return R.string.expressOrderArriveDelayHint;
                    else
                        return R.string.expressOrderArriveTimeHint;
                case 1:
                case 2:
                    if (DateUtils.isPast(DateUtils.parseServerTime(iReserveTime)))
                        return R.string.expressOrderPickDelayHint;
                    else
                        return R.string.expressOrderPickTimeHint;
                default:
                    return R.string.expressOrderSignTimeHint;
            }
        }

        /**
         * Returns DateUtils.isTomorrow of the chosen time. For statuses 1 and 2 it also
         * requires iIsReserve == 1. Any other status returns false.
         */
        public boolean isTomorrow(){
            switch (iSignStatus) {
                case 3:
                case 6:
                    return DateUtils.isTomorrow(DateUtils.parseServerTime(iArriveTime));
                case 1:
                case 2:
                    // The && short-circuits, so iReserveTime is parsed only when iIsReserve is 1.
                    return iIsReserve == 1 && DateUtils.isTomorrow(DateUtils.parseServerTime(iReserveTime));
                default:
                    return false;
            }
        }
    }

    /**
     * Field types differ from the similar classes: iDistance is a String here but a Float in
     * ExpressAcceptedOrder, and the sender coordinates are floats.
     */
    public class ExpressPushedOrderInfo{
        public int iDeliveryId;
        public String iReceiverAddr;
        public String iFee;
        public String iItemType;
        public String iDistance;
        public String iRemarks;//备注
        public String iStartTime;
        public String iEndTime;
        public float iSenderLon;
        public float iSenderLat;
        public String iReserveTime;
        public int iIsReserve;
        public int iDeliveryNum;
        public String userStar;
        public String iNightServiceFee;
        public int iRingTime;
    }

    public class ExpressDayIncome{
        public String iDayCount;
        public int iDay;
    }

    public class ExpressSignSuccessInfo{
        public String iFine;
        public int iSenderUid;
        public String iPostage;
        public String iSenderName;
        public String iAcceptTime;
        public String iArriveTime;
        public String iPickupTime;
        public String iSenderAddr;
        public String iReceiverAddr;
        public String iSignTime;
        public int iIsReserve;
        public int iIsNight;

        public int iSignTimeout;
        public int iIsTimeUnusual;
        public int iPickTimeout;
        public int iIsGPSUnusual;
        public String iRefusedMoney;
        public int iIsRefusedNight;
        public String iReason;
        public int iIsRefused;
        /**
         * Each element is an inner UnUsualGPSInfo that holds a start date string and an end date
         * string.
         */
        public ArrayList<UnUsualGPSInfo> iGPSunusual;
        public String iReserveTime;//预约时间
        public String iOrderformCode;//订单号
        public int iDeliveryId;
    }

    public class UnUsualGPSInfo{
        public String iStartDate;
        public String iEndDate;
    }

    //下面是user数据
    public class CoinItem implements Serializable{
        public String iMoney;
        public String iName;
        public int isTurnOut;
        public String iTurnFrom;
        public String iOverage;
        public String iDate;
        public String iContent;
        public String iOrderCode;
    }

    public class WalletItem implements Serializable{
        public String iOverage;
        public int iType;
        public String iName;
        public String iContent;
        public String iDate;
        public String iMoney;
        public int iIsTurnOut;
        public int iTransactionType;
        public String iSupplement;
        public String iOrderFormCode;
    }

    public class CouponDetail{
        public int iType;
        public String iTitle;
        public String iContent;
        public String iImage;
        public String iDate;
        public String iExpiredDate;
        public String iValue;
    }

    public class CouponItem implements Serializable{
        public int iUDiscountId;
        public String iValue;
        public int iType;
        public String iDiscount2;
        public int iIsValid;
        public int iNum;
        public String iExpiredTime;
        public String iStartTime;
        public String iSource;
        public String iDiscount1;
    }

    public class PackageInfo implements Serializable{
        public String iMethod;
        public String iPostAge;
        public String iDiscount;
        public String iWeight;
        public int iMethodId;
    }

    /**
     * Pairs an int star rating with a list of CommentLabel entries and a description string.
     */
    public class StarLabel implements Serializable{
        public ArrayList<CommentLabel> iLabel;
        public int iStarRating;
        public String iDesc;
    }

    public class CommentLabel implements Serializable{
        public int iId;
        public String iCLabel;
        public boolean isLong = false;
    }


    //下面是消息对口数据
    public class CancelReason {
        public int iId;
        public String iReason;
        public String iDescription;
    }

    public class HelpDetailInfo{
        public String iAnswer;
        public int iId;
        public String iQuestion;
    }

    public class HistoryItem{
        public String iDate;
        public String iSenderHouse;
        public String iReceiverAddr;
        public String iSenderAddr;
        public String iCourierName;
        public String iCourierImg;
        public String iOrderformCode;
        public String iReceiverHouse;
        public int iIsRefused;
        public int iSignStatus;
        public String iOrderImgList;
        public int iDeliveryId;
        public String iPostage;
    }

    public class CommentItem {
        public String iName;
        public String iDate;
        public String iAvatarURL;
        public String iComment;
        public int iCommentId;
    }

    public class CourierItem{
        public String iName;
        public String iAge;
        public String iAvatarURL;
        public int iCountDelivery;
        public String iCountDistance;
        public int iCountComment;
        public String iStarRating;
    }

    public class CourierInfo{
        public int iUID;
        public String iLat;
        public String iLon;
    }

    /**
     * A static class that implements Parcelable, so it can be put into Intents and Bundles. Its
     * only constructor takes a Parcel, so outside this package and its subclasses, instances come
     * from CREATOR when a Parcel is read.
     */
    public static class NightPriceInfo implements Parcelable {//夜间服务收费
        public String iStartTime;
        public String iEndTime;
        public String iNightServiceFee;
        public int iIsNight;

        /**
         * Android looks up this field by name when it rebuilds a NightPriceInfo from a Parcel, so
         * it must stay public static final and keep the name CREATOR.
         */
        public static final Parcelable.Creator<NightPriceInfo> CREATOR = new Parcelable.Creator<NightPriceInfo>() {
            @Override
            public NightPriceInfo createFromParcel(Parcel source) {
                return new NightPriceInfo(source);
            }

            @Override
            public NightPriceInfo[] newArray(int size) {
                return new NightPriceInfo[size];
            }
        };

        /**
         * Reads the four fields in the same order that writeToParcel writes them: start time, end
         * time, fee, then the night flag. Parcel data is positional, so reordering or adding a
         * field on only one side shifts every value after it.
         */
        protected NightPriceInfo(Parcel in) {
            iStartTime = in.readString();
            iEndTime = in.readString();
            iNightServiceFee = in.readString();
            iIsNight = in.readInt();
        }

        @Override
        public int describeContents() {
            // Zero means the contents hold no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This order must match the Parcel constructor. A null String is written and read back
            // as null.
            dest.writeString(iStartTime);
            dest.writeString(iEndTime);
            dest.writeString(iNightServiceFee);
            dest.writeInt(iIsNight);
        }
    }



}
