/*
 * Shows one worker's pay breakdown for a chosen year and month. The activity only puts
 * WorkerPayFragment into its root content view. The fragment fills a year spinner with the last
 * ten years and a month spinner with twelve labels. Each query click shows a blocking progress
 * dialog and starts a WorkerPayTask, which fetches the payment through Protocol off the main
 * thread. Back on the main thread the task closes the dialog and either clears the list with a
 * toast or binds one row per pay item. The fragment shares its dialog, list view and current task
 * with the task, and onDestroy cancels that task.
 */
package com.selvezo.enurse;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.selvezo.dsc.json.Response;
import com.selvezo.dsc.json.WorkerPaymentInfo;
import com.selvezo.enurse.adapter.TJSimpleAdapter;
import com.selvezo.enurse.ws.Protocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkerPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment fills android.R.id.content, so the activity sets no layout of its own.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(android.R.id.content, new WorkerPayFragment());
        ft.commit();
    }

    public static class WorkerPayFragment extends Fragment {
        /**
         * Filled in onCreateView: index 0 holds the current year and index 9 the year nine back,
         * so the spinner's default first entry is this year.
         */
        String yearArray[] = new String[10];
        /**
         * Indexes 0 to 11 match Calendar.MONTH, which lets the spinner preselect the current
         * month. Each label ends in one suffix character that the click handler strips before
         * parsing.
         */
        String monthArray[] = new String[] { "1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月",
                "9月", "10月", "11月", "12月" };
        /**
         * The most recently started query, kept so onDestroy can cancel it.
         */
        WorkerPayTask task;
        private ProgressDialog dialog;
        ListView workerPayList;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_worker_pay, container, false);

            workerPayList = (ListView) view.findViewById(R.id.lv_worker_pay);
            Button queryButton = (Button) view.findViewById(R.id.p_query);

            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            // Counting down from 9 to 0 sets yearArray[i] to the current year minus i, newest
            // first.
            for (int i = 9; i > -1; --i) {
                yearArray[i] = String.format("%d", currentYear - i);
            }
            final Spinner yearSpin = (Spinner) view.findViewById(R.id.p_year);
            ArrayAdapter<String> years = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, yearArray);
            yearSpin.setAdapter(years);
            final Spinner monthSpin = (Spinner) view.findViewById(R.id.p_month);
            ArrayAdapter<String> months = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, monthArray);
            monthSpin.setAdapter(months);
            // Calendar.MONTH is zero-based, so in March it returns 2 and selects the third label.
            monthSpin.setSelection(Calendar.getInstance().get(Calendar.MONTH));

            queryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog is built once and reused for every query. It cannot be cancelled,
                    // so the query button stays blocked until onPostExecute (or onDestroy)
                    // dismisses it.
                    if (dialog == null) {
                        dialog = new ProgressDialog(getActivity());
                        dialog.setMessage("正在与服务器通讯......");
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(false);
                    }
                    dialog.show();
                    // The year label is plain digits and parses directly, while the tenth month
                    // label parses to 10 only after its suffix is removed below.
                    int year = Integer.parseInt(yearSpin.getSelectedItem().toString());
                    String strMon = monthSpin.getSelectedItem().toString();
                    // strip the trailing month character
                    int month = Integer.parseInt(strMon.substring(0, strMon.length() - 1));
                    // getActivity() is captured here, while the fragment is attached; the task
                    // uses it for the request and for the toast.
                    task = new WorkerPayTask(getActivity(), year, month);
                    task.execute();
                }
            });

            return view;
        }

        @Override
        public void onDestroy() {
            // A query still running ends with the screen: its result touches no view, and its
            // dialog closes with the screen.
            if (task != null)
                task.cancel(true);
            if (dialog != null)
                dialog.dismiss();
            super.onDestroy();
        }

        /**
         * Builds one list row whose keys, number and title, match the from array given to
         * TJSimpleAdapter. The amount is rounded to two decimals, so 1234.5 becomes 1234.50.
         */
        private Map<String, Object> parsePayInfo(double cost, String title) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("number", String.format("%.2f", cost));
            map.put("title", title);
            return map;
        }

        /**
         * This is an inner, non-static class: it reads the fragment's dialog and workerPayList and
         * calls parsePayInfo, so it depends on that fragment instance.
         */
        public class WorkerPayTask extends AsyncTask<String, Integer, WorkerPaymentInfo> {
            private Context context;
            private int year, month;

            public WorkerPayTask(Context context, int year, int month) {
                this.context = context;
                this.year = year;
                this.month = month;
            }

            @Override
            protected WorkerPaymentInfo doInBackground(String... params) {
                // Runs on a background thread. The params are unused because year and month come
                // from the constructor.
                Response resp = Protocol.getWorkerPayment(context, year, month);
                return resp.getWorkerPay();
            }

            @Override
            protected void onPostExecute(WorkerPaymentInfo pay) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                // A null payment means there is no pay record. The toast reports it, and removing
                // the adapter keeps rows from an earlier query off the screen.
                if (pay == null) {
                    Toast.makeText(context, "未找到工资信息", Toast.LENGTH_LONG).show();
                    workerPayList.setAdapter(null);
                    return;
                }

                ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

                list.add(parsePayInfo(pay.getBasicPay(), "基本工资"));

                // This row is the sum of the three items listed under it, so 300 + 200 + 100 shows
                // 600.00. The leading spaces in the next three titles indent them as its parts.
                list.add(parsePayInfo(pay.getTitlePay() + pay.getDutyPay() + pay.getJobSubsidies(),
                        "浮动工资"));
                list.add(parsePayInfo(pay.getTitlePay(), "        职称工资"));
                list.add(parsePayInfo(pay.getDutyPay(), "        全勤工资"));
                list.add(parsePayInfo(pay.getJobSubsidies(), "        岗位津贴"));

                list.add(parsePayInfo(pay.getPerformancePay(), "考核工资"));
                list.add(parsePayInfo(pay.getOvertimePay(), "加班工资"));
                list.add(parsePayInfo(pay.getNightShiftPay(), "夜班工资"));
                list.add(parsePayInfo(pay.getMakeupPay(), "其他补差"));
                list.add(parsePayInfo(pay.getSickLeaveCharge(), "病假扣款"));
                list.add(parsePayInfo(pay.getOtherCharge(), "其他扣款"));
                list.add(parsePayInfo(pay.getGrossPay(), "应发工资"));

                // Same pattern: a total row followed by its four indented parts. Rows appear in
                // the order they are added.
                list.add(parsePayInfo(pay.getTotalSocialPay(), "代扣四金"));
                list.add(parsePayInfo(pay.getPension(), "        养老金"));
                list.add(parsePayInfo(pay.getMedicalInsurance(), "        医疗金"));
                list.add(parsePayInfo(pay.getEmploymentInsurance(), "        失业金"));
                list.add(parsePayInfo(pay.getHousingFund(), "        住房金"));

                list.add(parsePayInfo(pay.getBeforeTaxPay(), "税前工资"));
                list.add(parsePayInfo(pay.getIndividualIncomeTax(), "个税"));

                list.add(parsePayInfo(pay.getNetPay(), "实发工资"));

                TJSimpleAdapter adapter = new TJSimpleAdapter(getActivity(), list,
                        R.layout.worker_pay_item, new String[] { "number", "title" }, new int[] {
                                R.id.p_content, R.id.p_item });

                workerPayList.setAdapter(adapter);
            }
        }
    }

}
