/*
 * Robolectric test of the courier statistics screen after one delivered order. The expected income
 * and distance are read from the backend's getdeliverymethod response first, and the screen's
 * totals, monthly bar chart and mileage detail are compared with those exact strings. The chart's
 * data is read by reflection, and the Flow shared with EarningsSteps is stopped after each test.
 */
package com.valderix.fro;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.google.gson.JsonObject;
import com.valderix.fro.expressUser.dataStatistics.DeliveryMileageDetail;
import com.valderix.fro.expressUser.dataStatistics.ExpressStaticsFragment;
import com.valderix.fro.testing.EarningsSteps;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CourierStatsTest {
    private final Flow flow = new Flow();
    private final EarningsSteps steps = new EarningsSteps(flow);

    @After
    public void tearDown() {
        flow.stop();
    }

    /** C21: the drawer's statistics show the courier's delivered order: totals, a bar per day, mileage → method detail. */
    @Test
    public void statisticsAndMileage() throws Exception {
        steps.deliveredOrder();
        // The first entry of iMethodList is the delivery method the courier used; its counts
        // become the expected values.
        JsonObject walk = steps.orders.post("getdeliverymethod", steps.orders.courierToken, null)
                .getAsJsonArray("iMethodList").get(0).getAsJsonObject();
        // Values are kept as the backend's strings because the screen is compared by exact text.
        String income = walk.get("iCountIncome").getAsString(), km = walk.get("iCountDis").getAsString();
        assertTrue(Double.parseDouble(income) > 0 && Double.parseDouble(km) > 0);

        final FragmentActivity home = steps.courierHome();
        assertTrue(EarningsSteps.drawer(home, R.string.menu_courier_data) instanceof ExpressStaticsFragment);
        // The progress layout going GONE marks the statistics as loaded.
        Ui.waitFor(() -> home.findViewById(R.id.expressStaticsProgressLayout).getVisibility() == View.GONE);
        String yuan = home.getString(R.string.yuan);
        // With a single delivered order, the month's income and the total income are the same
        // figure.
        assertEquals(income + yuan, text(home, R.id.expressStaticsMothIncomeTv));
        assertEquals(income + yuan, text(home, R.id.expressStaticsTotalIncomeTv));
        assertEquals(km + home.getString(R.string.kilometer), text(home, R.id.expressStaticsMileageTv));

        List<BarEntry> bars = bars(home.findViewById(R.id.expressStaticsChartView));
        Calendar now = Calendar.getInstance();
        // One bar per day of the current month, e.g. 30 bars in a 30-day month.
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), bars.size());
        for (BarEntry e : bars)
            assertEquals((int) e.getX() == now.get(Calendar.DAY_OF_MONTH) ? Float.parseFloat(income) : 0f, e.getY(), 0.001f);

        home.findViewById(R.id.expressStaticsMileageTv).performClick();
        final FragmentActivity mileage = (FragmentActivity) Flow.next(home);
        ListView list = mileage.findViewById(R.id.deliveryMode_main_showListView);
        assertEquals(1, list.getAdapter().getCount());   // only the method the courier has
        assertTrue(Ui.texts(list).contains(km + "KM"));
        // performItemClick goes straight to the list's item-click listener, so no row view is
        // needed.
        list.performItemClick(null, 0, 0);
        Ui.waitFor(() -> EarningsSteps.content(mileage) instanceof DeliveryMileageDetail);
        assertEquals(home.getString(R.string.deliveryMode_get_allMoney, income), text(mileage, R.id.deliveryDetail_main_moneyTv));
        assertEquals(home.getString(R.string.deliveryMode_used_allDays, km), text(mileage, R.id.deliveryDetail_main_usedDayTv));
    }

    private static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    /** The bars the chart was given to draw. */
    @SuppressWarnings("unchecked")
    private static List<BarEntry> bars(BarChart chart) throws Exception {
        // getDeclaredField finds only a field declared on BarChart itself, and setAccessible lets
        // it be read though not public.
        Field f = BarChart.class.getDeclaredField("data");
        f.setAccessible(true);
        // The first data set holds the bar entries drawn by the chart.
        return ((BarData) f.get(chart)).getDataSets().get(0).getValues();
    }
}
