/*
 * Lists the user's daily body temperatures for the month up to today and lets each day's value be
 * typed in or filled from the paired bra device's last reading. onCreate builds an adapter over
 * modelList, which getWxUserPeriodInfo fills from the server on start and on pull-to-refresh.
 * Tapping a row opens showEditDialog. Its fetch button registers bleNotifyListener on the
 * connected device, and the averaged reading lands in the editTemp field that the dialog last set.
 * Saving goes through setTemp, which patches the row's model in place and redraws instead of
 * reloading the list.
 */
package com.dalnovio.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalnovio.android.ble.BaseBleHandle;
import com.dalnovio.android.ble.BleDevice;
import com.dalnovio.android.ble.QBraDeviceHandle;
import com.dalnovio.android.dialog.DialogTools;
import com.dalnovio.android.myview.MyViewHolder;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.DefaultModel;
import com.dalnovio.android.net.model.UserPeriodInfoModel;
import com.dalnovio.android.net.module.MenstrualCycleModule;
import com.dalnovio.android.service.KeepBGService;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.CommonUitl;
import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TemperatureSetActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Backing list for the adapter; it is only replaced wholesale in the fetch callback, so
     * positions stay valid between notifyDataSetChanged calls.
     */
    List<UserPeriodInfoModel> modelList = new ArrayList<>();
    private SwipeRefreshLayout srlContainer;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    String macAddress;
    BleDevice qBraBleDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature_set);
        // The title is the temperature string resource with its last character cut off. The dialog
        // heading reuses the same trimmed text.
        setTitle(getString(R.string.temperature)
                .substring(0,getString(R.string.temperature).length() - 1));

        // Address saved under "selectMacAddress" in preferences; used later to look up the live
        // device in KeepBGService.
        macAddress = AndroidUtil.getSPString("selectMacAddress");

        srlContainer = findViewById(R.id.srlContainer);
        srlContainer.setColorSchemeResources(R.color.mainColor);
        srlContainer.setOnRefreshListener(this);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter() {

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new MyViewHolder(layoutInflater.inflate
                        (R.layout.item_temperature_set,parent,false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                // Each row binds one day's record; the date is rendered as yyyy.MM.dd for display
                // and as yyyy-MM-dd for the dialog and the save request.
                UserPeriodInfoModel myModel = modelList.get(position);

                RelativeLayout relativeWeight = holder.itemView.findViewById(R.id.relativeWeight);
                TextView tvDate = holder.itemView.findViewById(R.id.tvDate);
                LinearLayout lineTemp = holder.itemView.findViewById(R.id.lineTemp);
                TextView tvTemp = holder.itemView.findViewById(R.id.tvTemp);
                TextView tvAdd = holder.itemView.findViewById(R.id.tvAdd);


                String temp = myModel.getBodyTemperatureStr();
                if (temp != null) {
                    // Stored values carry four trailing characters beyond what is shown, so they
                    // are cut off here; setTemp appends "0000" when it updates a model, so a saved
                    // "36.5" is held as "36.50000" and displays as "36.5" again.
                    temp = temp.substring(0,temp.length() - 4);
                }

                // Copied into an effectively final variable so the click listener below can
                // capture it; for a day with no reading it stays null and the dialog opens with an
                // empty field.
                String finalTemp = temp;

                relativeWeight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditDialog(
                                DateUtils.getDateConversion(myModel.getRecordDate(),"yyyy-MM-dd"), finalTemp,myModel);
                    }
                });

                tvDate.setText(DateUtils.getDateConversion(myModel.getRecordDate(),"yyyy.MM.dd"));

                // A day with a reading shows the value with the Celsius sign and hides the add
                // prompt; a day without one shows only the add prompt.
                if (myModel.getBodyTemperatureStr() != null) {

                    tvTemp.setText(finalTemp + "\u2103");


                    lineTemp.setVisibility(View.VISIBLE);
                    tvAdd.setVisibility(View.GONE);
                } else {
                    lineTemp.setVisibility(View.GONE);
                    tvAdd.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public int getItemCount() {
                return modelList.size();
            }
        };
        recyclerView.setAdapter(adapter);

        showProgressDialog();
        getWxUserPeriodInfo();
    }

    EditText editTemp;

    private void showEditDialog(String defaultDate, String defaultTemp, UserPeriodInfoModel infoModel) {

        DialogTools dialog = new DialogTools();
        dialog.ShowDialog(getActivity(),R.layout.dialog_add_temp, Gravity.CENTER);

        View dialogView = dialog.getDialogView();

        TextView tvDate = dialogView.findViewById(R.id.tvDate);

        TextView tvClose = dialogView.findViewById(R.id.tvClose);
        // Kept in a field rather than a local because the BLE callback, which runs outside this
        // method, writes the device reading into it.
        editTemp = dialogView.findViewById(R.id.editTemp);
        TextView tvGetTemp = dialogView.findViewById(R.id.tvGetTemp);
        TextView tvSave = dialogView.findViewById(R.id.tvSave);


        tvDate.setText(DateUtils.getDateConversion(defaultDate,"dd") + getString(R.string.su) + " " + getString(R.string.temperature)
                .substring(0,getString(R.string.temperature).length() - 1));

        editTemp.setText(defaultTemp);

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getDialog().dismiss();
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is dismissed before validation, so an empty entry closes it with a
                // toast and sends nothing.
                String temperature = editTemp.getText().toString();

                dialog.getDialog().dismiss();

                if (temperature.isEmpty()) {
                    UIUtil.showToast(getString(R.string.Please_input_body_temperature_information));
                }else {
                    setTemp(defaultDate, temperature, infoModel);
                }

            }
        });

        tvGetTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The device is looked up anew on each tap; if none is connected for the saved
                // address, the disconnected prompt is shown instead.
                qBraBleDevice = KeepBGService.getBleDevice(macAddress);
                if (qBraBleDevice == null) {
                    deviceUnConn();
                    return;
                }
                qBraBleDevice.getQBraDeviceHandle().addBleNotifyListener(bleNotifyListener);
                // Only requests the data; the reading comes back asynchronously through
                // bleNotifyListener, registered just above so it is in place before any reply.
                qBraBleDevice.getQBraDeviceHandle().writeX61GetLastData();

            }
        });

    }

    private void deviceUnConn() {

        DialogTools dialog = new DialogTools();
        dialog.ShowDialog(getActivity(),R.layout.dialog_device_un_conn, Gravity.CENTER);
        View dialogView = dialog.getDialogView();

        dialogView.findViewById(R.id.tvSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getDialog().dismiss();
                // Confirming leaves this screen with result code 1 for the caller to act on;
                // cancelling only closes the prompt.
                setResult(1);
                finish();
            }
        });

        dialogView.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getDialog().dismiss();
            }
        });
    }

    /**
     * Receives device notifications after the fetch button registers it.
     */
    QBraDeviceHandle.BleNotifyListener bleNotifyListener = new QBraDeviceHandle.BleNotifyListener() {

        @Override
        public void onResult(String deviceData, float value, float mean_kNormData[],String macAddress) {

            // Only a batch of exactly 30 samples is accepted; any other length is ignored and the
            // listener stays registered for the next notification.
            if (mean_kNormData.length != 30) {
                return;
            }

            float min = mean_kNormData[0];
            float max = 0f;
            float sum = 0f;
            for (float v : mean_kNormData) {
                sum += v;
                if (v > max) {
                    max = v;
                }

                if (v < min) {
                    min = v;
                }
            }

            // The mean of the 30 samples is what fills the field. For example, samples summing to
            // 1098.0 give 36.6.
            float average = sum / 30f;

            if (editTemp != null) {

                // Unregistering after the first accepted batch stops later notifications from
                // overwriting a value the user may already be editing.
                qBraBleDevice.getQBraDeviceHandle().removeBleNotifyListener(bleNotifyListener);
                // With a decimal point whatever the device's locale: the text is sent to the
                // server as it stands.
                editTemp.setText(String.format(Locale.ROOT, "%.1f", average));
            }


        }
    };

    private void getWxUserPeriodInfo() {

        // Builds a range from the same day one month back up to today.
        String year = DateUtils.getStringDate("yyyy");
        String month = DateUtils.getStringDate("MM");
        String day = DateUtils.getStringDate("dd");

        int startYear = Integer.parseInt(year);
        int startMonth = Integer.parseInt(month);
        int startDay = Integer.parseInt(day);

        // January rolls back to December of the previous year.
        if (startMonth == 1) {
            startYear = startYear - 1;
            startMonth = 12;
        }else {
            startMonth = startMonth - 1;
        }

        String date = startYear + "-" + CommonUitl.one2Two(startMonth);
        int monthLastDay = DateUtils.getMonthLastDay(date);

        // Clamps the start day to the previous month's length: on the 31st, after a 30-day month,
        // the start becomes the 30th.
        if (startDay > monthLastDay) {
            startDay = monthLastDay;
        }

        date += "-" + CommonUitl.one2Two(startDay);
        String currentDate = DateUtils.getStringDate("yyyy-MM-dd");

        NetHelper.getInstance().getNetModule(MenstrualCycleModule.class).getWxUserPeriodInfo(date,currentDate).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {

                // The refresh spinner and progress dialog are cleared on both success and failure
                // so neither stays on screen.
                srlContainer.setRefreshing(false);
                dismissProgressDialog();

                UserPeriodInfoModel model = response.getInstance(UserPeriodInfoModel.class);

                if (model.getCode() == 0) {

                    modelList.clear();
                    modelList.addAll(model.getDatas());
                    // Rows are shown in the reverse of the order the server returns them.
                    Collections.reverse(modelList);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                srlContainer.setRefreshing(false);
                dismissProgressDialog();
            }
        });
    }

    private void setTemp(String recordDate, String bodyTemperature, UserPeriodInfoModel infoModel) {

        showProgressDialog();
        NetHelper.getInstance().getNetModule(MenstrualCycleModule.class).setWxUserPeriodInfoTemp(recordDate,bodyTemperature)
                .enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {

                dismissProgressDialog();
                DefaultModel mode = response.getInstance(DefaultModel.class);

                // Only a zero code marks the activity's result as OK and patches the tapped row,
                // so the list reflects the save without a reload.
                if (mode.getCode() == 0) {
                    setResult(RESULT_OK);
                    infoModel.setBodyTemperatureStr(bodyTemperature + "0000");
                    adapter.notifyDataSetChanged();
                }

                // The server's message is toasted whether or not the save succeeded.
                UIUtil.showToast(mode.getMsg());

            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });
    }

    @Override
    public void onRefresh() {
        // A pull re-fetches the same one-month range, replacing the list when the server answers
        // with code 0.
        getWxUserPeriodInfo();
    }

    /**
     * Reacts only to events for the address held by DeviceQBraActivity. Connect and disconnect add
     * or remove qBraBleDevice in KeepBGService's set of connected devices, and a failed connection
     * does nothing.
     */
    BaseBleHandle.BleConnListener bleConnListener = new BaseBleHandle.BleConnListener() {
        @Override
        public void connRealConnected(String mac) {

            if (!mac.equals(DeviceQBraActivity.macAddress)) {
                return;
            }

            KeepBGService.addConnDevice(qBraBleDevice);
        }

        @Override
        public void connDisConnected(String mac) {

            if (!mac.equals(DeviceQBraActivity.macAddress)) {
                return;
            }

            KeepBGService.removeConnDevice(qBraBleDevice);
        }

        @Override
        public void connFailConnected(String mac) {
            if (!mac.equals(DeviceQBraActivity.macAddress)) {
                return;
            }

        }
    };
}
