package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class LeaveAgentSignLogTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent");
    }

    /** The month's sign-in log. */
    @Test
    public void signLog() {
        LeaveAgentSignLog screen = Robolectric.buildActivity(LeaveAgentSignLog.class,
                LeaveAgentActivityTest.fromDashboard(server, R.id.missionLayout_1)).setup().get();
        RecyclerView days = screen.findViewById(R.id.recyclerView);
        // The log loads asynchronously, so the test polls until the adapter is attached and holds
        // both rows before binding row 1.
        AppTest.waitUntil(() -> days.getAdapter() != null && days.getAdapter().getItemCount() == 2);
        assertTrue(ModuleHome.texts(ScreenViews.bound(days, 1)).contains("異常(未簽到)"));
    }

    /** A start date picked in the date dialog is where the reloaded log starts. */
    @Test
    public void pickedStartDateFiltersLog() {
        LeaveAgentSignLog screen = Robolectric.buildActivity(LeaveAgentSignLog.class,
                LeaveAgentActivityTest.fromDashboard(server, R.id.missionLayout_1)).setup().get();
        RecyclerView days = screen.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> days.getAdapter() != null && days.getAdapter().getItemCount() == 2);
        ScreenViews.touchAt(screen, screen.findViewById(R.id.date_startLinear));
        DatePickerDialog picker = AppTest.dialog(DatePickerDialog.class);
        // DatePicker months count from zero, so month 8 is September and the picked date is
        // 2024-09-20, which is the "20240920" checked below.
        picker.updateDate(2024, 8, 20);
        ScreenViews.touchAt(picker, picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // The test passes once any recorded signlog_st/select request carried that start_date; it
        // checks what was sent, not what the list shows afterwards.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("signlog_st/select")
                && "20240920".equals(r.para.optString("start_date"))));
    }
}
