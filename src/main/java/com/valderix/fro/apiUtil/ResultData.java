/*
 * Holds the shapes Gson fills from the server's JSON answers, one static class per answer, with
 * each field matched to a JSON key by name. Gson skips keys a class does not declare, so the
 * envelope's iResult and iDetailCode are dropped here. A key the server leaves out keeps its
 * field's default: 0 for an int, and null for a String, list or object. An absent int flag
 * therefore reads the same as a sent 0, and every list must be null-checked before it is iterated.
 */
package com.valderix.fro.apiUtil;

import com.valderix.fro.apiUtil.ContentData.HelpDetailInfo;
import com.valderix.fro.expressUser.deliveryMode.DeliveryInfo;

import java.util.ArrayList;

/**
 * Server answers, filled by Gson. Field names are the JSON names the server sends.
 */
public class ResultData {

    /**
     * Read from the whole answer that WebUtil passes to onError. Answers built on the device by
     * WebUtil carry only iResult and iMsg, so for those iMsg_zh stays null.
     */
    public static class errorJsonResult {
        public String iMsg_zh;
    }

    /**
     * iRechargeBalance and iHandsel are Strings, so their text passes through with no numeric
     * conversion; the int fields read 0 when their key is missing.
     */
    public static class getTokenResult {
        public String iToken;
        public ContentData.LoginUserInfo iUserLoginInfo;
        public int iHadDrawPwd;
        public String iRechargeBalance;
        public String iHandsel;
        public String iRechargeTitle;
        public String iRechargeDesc;
        public String iImage;
        public int iShowTutorial;
        public String iAndroidImg;
        public String iPactTitle;
        public String iPactContent;
        public String iMethodTitle;
        public String iMethodContent;
    }

    public static class getGuideAdverResult {
        public String iAdvertURL;
        public String iAdvertExpired;
        public int iIsClick;
        public String iClickURL;
    }

    /**
     * Several keys here, such as iHadDrawPwd, iRechargeBalance and iShowTutorial, are also
     * declared in getTokenResult or getnotifireddotResult. Each class keeps its own copy, so
     * changing a key's type means changing every class that declares it.
     */
    public static class changeCurrentPageResult {
        public int iIsInternal;
        public int iIsCourier;
        public int iIsCourierPage;
        public int iChangeToCourier;
        public int iHadDrawPwd;
        public String iRechargeBalance;
        public String iHandsel;
        public String iStarRating;
        public int iEquipmentStatus;
        public String iImage;
        public String iCourierName;
        public String iCourierURL;
        public String iMethodName;
        public int iDeliveryMethod;
        public int iShowTutorial;
        public String iFailReason;
        public String iDescription;
        public String iPactTitle;
        public String iPactContent;
        public String iMethodTitle;
        public String iMethodContent;
    }

    public static class getnotifireddotResult {
        public int iNotifiRedDot;
        public int iDiscountRedDot;
        public int iIsCourierPage;
        public String iStarRating;
        public int iEquipmentStatus;
        public String iImage;
        public String iActivityTitle;
        public String iActivityDesc;
    }

    public static class checkPhoneVeriCodeResult {
        public int iIsCourier;
        public String iCourierName;
    }

    public static class getAppversionResult {
        public int iVersionCode;
        public String iVersionName;
    }

    /**
     * The keys from iAndroidVersion through iNotifiId repeat with the same types in
     * ExpressHomePage; keep the two classes in step.
     */
    public static class getCourierInfo {
        public ArrayList<ContentData.CourierInfo> iCourierList;
        public int iAndroidVersion;
        public int iAndroidUpdate;
        public String iAndroidUpdateMsg;
        public int iShowActivity;
        public String iActivityURL;
        public int iIsClick;
        public String iClickURL;
        public int iClickType;
        public int iNotifiId;
    }

    public static class getOrderInfo {
        public ArrayList<ContentData.OrderInfo> iDeliveryList;
        public int iHadNew;
    }

    public static class getDetailOrderInfo {
        public ContentData.OrderDetailInfo iOrderInfo;
        public int iIsOwn;
    }

    /**
     * Here iMethodList holds ContentData.PackageInfo, while getAllDeliveryModeResult and
     * ExpressStatics map the same key to DeliveryInfo. The element type follows the class chosen
     * for parsing, not the key.
     */
    public static class getPackageInfo {
        public int iDeliveryId;
        public String iDistance;
        public ArrayList<ContentData.PackageInfo> iMethodList;
        public ArrayList<ContentData.NightPriceInfo> iNightService;
        public int iIsPeak;
        public String iPeakService;
        public int iCode666Free;
    }

    public static class getPickOrderTime {
        public int iPickupTime;
        public int iArriveTime;
        /**
         * These coordinates are Strings, whereas getAllDeliveryModeResult reads its destination
         * coordinates as float.
         */
        public String iCourierLat;
        public String iCourierLon;
        public int iIsHave;
        public String iRoute;
    }

    public static class getPeakStatue {
        public int iIsPeak;
    }

    public static class getAcceptResult {
        public int iAccept;
    }

    public static class getCancelReason {
        public ArrayList<ContentData.CancelReason> iReasonList;
    }

    public static class getOderPay {
        public String iTransactionId;
        public int iTransactionType;
        public String iPostage;
        public String iOrderformCode;
        public String iPrepayid;
        public String iNoncestr;
        public String iTimestamp;
        public String iSign;
        public String iRechargeBalance;
        public String iHandsel;
    }

    public static class getAliPayOrderSign {
        public String iSign;
    }

    /**
     * useCouponCode declares the same two fields with the same types, so either class can parse
     * the other's answer.
     */
    public static class getUserCouponList {
        public int iCode666Free;
        public ArrayList<ContentData.CouponItem> iDiscountList;
    }

    public static class useCouponCode {
        public int iCode666Free;
        public ArrayList<ContentData.CouponItem> iDiscountList;
    }

    public static class getCouponDetail {
        public ContentData.CouponDetail iDetailInfo;
    }

    public static class getCoinWalletList {
        public String iRechargeBalance;
        public String iHandsel;
        public String iRechargeTitle;
        public String iRechargeDesc;
        public String iAvailableMoney;
        public ArrayList<ContentData.CoinItem> iRechargeInfo;
    }

    /**
     * iCourierInfo and iUserInfo share the CourierItem shape, so both objects are parsed with the
     * same fields.
     */
    public static class getCommentList {
        public ArrayList<ContentData.CommentItem> iCommentList;
        public ContentData.CourierItem iCourierInfo;
        public ContentData.CourierItem iUserInfo;
        public int iLastId;
    }

    public static class getHistoryList {
        public ArrayList<ContentData.HistoryItem> iOrderList;
    }

    public static class clearHistory {
        public int iDeliveryId;
    }

    public static class getNotiListResult {
        public ArrayList<ContentData.NotiItemEntity> iNotifiList;
    }

    public static class getNotiDetailResult {
        public ContentData.NotiDetailInfo iNotifiInfo;
    }

    public static class getHelpResult {
        public ArrayList<HelpDetailInfo> iQuestionArray;
    }

    public static class getCourierCodeResult {
        public String iInvitationCode;
        public int iIsAvailable;
        public int iIsChange;
        public String iDescription;
        public String iDescSmall;
        public String iImage;
        public String iActivityTitle;
        public String iActivityDesc;
    }

    public static class changeInviteCodeResult {
        public String iInvitationCode;
        public int iIsChange;
        public int iIsAvailable;
    }

    /**
     * iMessageList is a list here but a single messageItem in sendmessageResult. Gson throws a
     * JsonSyntaxException when an array arrives where an object is expected, or the reverse, so
     * each class fits only its own answer.
     */
    public static class getmessageslistResult {
        public int iDeliveryId;
        public ArrayList<ContentData.messageItem> iMessageList;
    }

    public static class sendmessageResult {
        public String iRandomNumberString;
        public ContentData.messageItem iMessageList;
    }

    public static class getAllDeliveryModeResult {
        public ArrayList<DeliveryInfo> iMethodList;
        public int iOrderMode;
        public int iIsCurrent;
        public int iRange;
        public String iDestination;
        /**
         * Coordinates come as numbers here and are parsed straight into float.
         */
        public float iDestinationLat;
        public float iDestinationLon;
    }

    public static class changeDeliveryModeResult {
        public String iMethodName;
        public int iDeliveryMethod;
    }

    public static class ExpressHomePage {
        public int iOrderButton;
        public ArrayList<ContentData.ExpressAcceptedOrder> iAcceptList;
        public String iDayNum;
        public String iWeekNum;
        public String iWeekIncome;
        public int iShowRedEnvelope;
        public String iBonusList;
        public String iWeekDifference;
        public int iHasPercentage;
        public String iPercentageButton;
        public String iPercentageTitle;
        public String iPercentageDescription;
        public int iAndroidVersion;
        public int iAndroidUpdate;
        public String iAndroidUpdateMsg;
        public int iShowActivity;
        public String iActivityURL;
        public int iIsClick;
        public String iClickURL;
        public int iClickType;
        public int iNotifiId;
    }

    public static class ExpressOrderDetail {
        public ContentData.ExpressOrderInfo iOrderInfo;
    }

    /** A push's order as org.json.JSONObject serialized by Gson: its map is "nameValuePairs". */
    public static class ExpressPushedOrder {
        /**
         * This class works only on that serialized form; an answer with the order keys at the top
         * level leaves nameValuePairs null.
         */
        public ContentData.ExpressPushedOrderInfo nameValuePairs;
    }

    public static class ExpressSignOrderResult {
        public ContentData.ExpressSignSuccessInfo iSuccessInfo;
    }

    /**
     * Every total here is a String and keeps the server's text as sent; only the two lists are
     * structured.
     */
    public static class ExpressStatics {
        public String iCountMonthIncome;
        public String iCountIncome;
        public String iCountComment;
        public String iCountDistance;
        public String iRegisterDate;
        public ArrayList<ContentData.ExpressDayIncome> iDayIncomeList;
        public ArrayList<DeliveryInfo> iMethodList;
    }

    public static class receiveBonusResult {
        public String iMoney;
        public String iWeekStart;
        public String iWeekEnd;
    }

    /**
     * iBalance is a String; a missing iWalletInfo key leaves the list null rather than empty.
     */
    public static class getWalletList {
        public String iBalance;
        public ArrayList<ContentData.WalletItem> iWalletInfo;
    }

    public static class withdrawalsResult {
        public int iHadDrawPwd;
        public String iDesc;
        public String iDescTitle;
        public int iIsButton;
        public String iRemark;
        public String iAvailableCash;
        public String iWithDrawMoney;
        public String iProbabilityOfFee;
        public String iWithAmount;
    }

    /**
     * Holds a single int, so an answer without iApplyType reads 0.
     */
    public static class executeDrawalsResult {
        public int iApplyType;
    }
}
