/*
 * Builds, once per process, a list of car-number arrays by splitting comma-separated string
 * resources, and hands them out by index. getInstance creates the single instance lazily. Its
 * constructor takes the application context and fills the whole list before the instance is
 * published. getCarNumbers looks arrays up by position, and that position is fixed by the order in
 * which loadCarNumbers adds them. getProvinceList instead re-reads its own resource on every call.
 */
package com.valderix.fro.expressUser.deliveryMode;

import android.content.Context;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;

import java.util.ArrayList;

public class CarNumberProvider {

    private String tag = CarNumberProvider.class.getSimpleName();
    private Context context;
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance rather than a partly initialised one.
     */
    private static volatile CarNumberProvider instance;
    private ArrayList<String[]> carNumberLists;

    /**
     * Private, so getInstance is the only way to obtain an instance. The context is read from
     * ExpressApplication, which must already exist when the first call arrives.
     */
    private CarNumberProvider(){
        context = ExpressApplication.getInstance().getAppContext();
        loadCarNumbers();
    }

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both passed the first test from each building an instance.
     */
    public static CarNumberProvider getInstance() {

        if (instance == null) {
            synchronized (CarNumberProvider.class) {
                if (instance == null) {
                    instance = new CarNumberProvider();
                }
            }
        }
        return instance;
    }

    /**
     * The null check means repeat calls keep the first list. Each resource is split on commas, and
     * String.split drops trailing empty pieces, so a value ending in a comma gives no empty last
     * entry.
     */
    private void loadCarNumbers(){
        if(carNumberLists == null){
            String[] beijing = context.getString(R.string.carNum_bei_jing).split(",");
            String[] tianjin = context.getString(R.string.carNum_tian_jin).split(",");
            String[] shanghai = context.getString(R.string.carNum_shang_hai).split(",");
            String[] hebei = context.getString(R.string.carNum_he_bei).split(",");
            String[] guangdong = context.getString(R.string.carNum_guang_dong).split(",");
            String[] henan = context.getString(R.string.carNum_he_nan).split(",");
            String[] heilongjiang = context.getString(R.string.carNum_hei_longjiang).split(",");

            String[] jilin = context.getString(R.string.carNum_ji_lin).split(",");
            String[] liaoning = context.getString(R.string.carNum_liao_ning).split(",");
            String[] hunan = context.getString(R.string.carNum_hu_nan).split(",");
            String[] anhui = context.getString(R.string.carNum_an_hui).split(",");
            String[] shandong = context.getString(R.string.carNum_shan_dong).split(",");
            String[] jiangsu = context.getString(R.string.carNum_jiang_su).split(",");
            String[] zhejiang = context.getString(R.string.carNum_zhe_jiang).split(",");

            String[] jiangxi = context.getString(R.string.carNum_jiang_xi).split(",");
            String[] shanxi = context.getString(R.string.carNum_shan_xi).split(",");
            String[] neimeng = context.getString(R.string.carNum_nei_meng).split(",");
            String[] xian = context.getString(R.string.carNum_xi_an).split(",");
            String[] fujian = context.getString(R.string.carNum_fu_jian).split(",");
            String[] sichuan = context.getString(R.string.carNum_si_chuan).split(",");
            String[] chongqing = context.getString(R.string.carNum_chong_qing).split(",");

            String[] qinghai = context.getString(R.string.carNum_qing_hai).split(",");
            String[] xizang = context.getString(R.string.carNum_xi_zang).split(",");
            String[] guizhou = context.getString(R.string.carNum_gui_zhou).split(",");
            String[] hubei = context.getString(R.string.carNum_hu_bei).split(",");
            String[] guangxi = context.getString(R.string.carNum_guang_xi).split(",");
            String[] ganshu = context.getString(R.string.carNum_gan_su).split(",");
            String[] hainan = context.getString(R.string.carNum_hai_nan).split(",");

            String[] ningxia = context.getString(R.string.carNum_ning_xia).split(",");
            String[] yunnan = context.getString(R.string.carNum_yun_nan).split(",");
            String[] xinjiang = context.getString(R.string.carNum_xin_jiang).split(",");

            // The add order below is the lookup index: 31 arrays, index 0 for carNum_bei_jing
            // through index 30 for carNum_xin_jiang. Inserting or reordering a line shifts every
            // later index seen by callers of getCarNumbers.
            carNumberLists = new ArrayList<>();
            carNumberLists.add(beijing);
            carNumberLists.add(tianjin);
            carNumberLists.add(shanghai);
            carNumberLists.add(hebei);
            carNumberLists.add(guangdong);
            carNumberLists.add(henan);
            carNumberLists.add(heilongjiang);

            carNumberLists.add(jilin);
            carNumberLists.add(liaoning);
            carNumberLists.add(hunan);
            carNumberLists.add(anhui);
            carNumberLists.add(shandong);
            carNumberLists.add(jiangsu);
            carNumberLists.add(zhejiang);

            carNumberLists.add(jiangxi);
            carNumberLists.add(shanxi);
            carNumberLists.add(neimeng);
            carNumberLists.add(xian);
            carNumberLists.add(fujian);
            carNumberLists.add(sichuan);
            carNumberLists.add(chongqing);

            carNumberLists.add(qinghai);
            carNumberLists.add(xizang);
            carNumberLists.add(guizhou);
            carNumberLists.add(hubei);
            carNumberLists.add(guangxi);
            carNumberLists.add(ganshu);
            carNumberLists.add(hainan);

            carNumberLists.add(ningxia);
            carNumberLists.add(yunnan);
            carNumberLists.add(xinjiang);
        }
    }

    /**
     * Returns the array at cityIndex, or null outside 0..size-1. With the 31 arrays loaded,
     * getCarNumbers(0) gives the split of carNum_bei_jing and getCarNumbers(31) gives null. The
     * stored array itself is returned, so writing into it changes what later callers receive.
     */
    public String[] getCarNumbers(int cityIndex){
        if(carNumberLists == null) loadCarNumbers();
        if(cityIndex < 0 || cityIndex >= carNumberLists.size()) return null;

        return carNumberLists.get(cityIndex);
    }

    /**
     * Not cached: each call fetches and splits carNum_province_list again and returns a new array.
     */
    public String[] getProvinceList(){
        return context.getString(R.string.carNum_province_list).split(",");
    }
}
