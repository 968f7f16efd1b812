/*
 * Shows a paged list of messages fetched through MessageModule, with an unread badge,
 * pull-to-refresh and an edit mode for marking messages read or deleting them. getMsgList keeps
 * requesting pages while each one comes back full and fills list, which the inline adapter
 * renders; unreadCnt refreshes the badge after each change. The title-bar button toggles edit
 * mode, and createPopupWindow builds a bottom action bar whose select-all, mark-read and delete
 * actions work on selectList, which must stay in step with each message's select flag. Tapping a
 * row outside edit mode opens MessageCenterActivity with request code 111, and its result marks
 * that message read here.
 */
package com.dalnovio.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.dalnovio.android.myview.MyViewHolder;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.CommonModel;
import com.dalnovio.android.net.model.DefaultModel;
import com.dalnovio.android.net.model.MessageModel;
import com.dalnovio.android.net.module.MessageModule;
import com.dalnovio.android.utils.DateUtils;
import com.dalnovio.android.utils.LogUtil;
import com.dalnovio.android.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseAppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    RecyclerView recyclerView;
    private TextView tvAllTitle, tvRightTitle, tvMessageNumb, tvPrompt;
    private ImageView tvOnBack;
    private RecyclerView.Adapter adapter;
    private boolean isEditMode = false;
    /**
     * Messages in display order; cleared when page 1 arrives and appended to page by page.
     */
    private List<MessageModel> list = new ArrayList<>();
    /**
     * Selected messages in tap order; each entry has its select flag set, and delMsg and isRead
     * send the ids of these entries.
     */
    private List<MessageModel> selectList = new ArrayList<>();
    /**
     * Next page to request, starting at 1; onRefresh resets it and getMsgList advances it while
     * pages come back full.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    /**
     * These three views belong to the popup and are assigned only by createPopupWindow, so they
     * stay null until edit mode has been entered once.
     */
    ImageView imgSelectAll;
    TextView tvSelectAll, tvMsgNumb;
    /**
     * True while every message in list is selected; it decides the select-all toggle's icon and
     * label.
     */
    boolean isSelectAll = false;
    /**
     * Bottom action bar, set only in edit mode and nulled again when edit mode ends.
     */
    private PopupWindow popupWindow;
    SwipeRefreshLayout srlContainer;
    private CardView cardView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        recyclerView = findViewById(R.id.recyclerView);
        tvAllTitle = findViewById(R.id.tvAllTitle);
        tvRightTitle = findViewById(R.id.tvRightTitle);
        tvOnBack = findViewById(R.id.tvOnBack);
        tvMessageNumb = findViewById(R.id.tvMessageNumb);
        tvPrompt = findViewById(R.id.tvPrompt);
        tvAllTitle.setText(getString(R.string.Message_center));
        tvRightTitle.setText(getString(R.string.edit));

        srlContainer = findViewById(R.id.srlContainer);
        cardView = findViewById(R.id.cardView);
        srlContainer.setColorSchemeResources(R.color.mainColor);
        srlContainer.setOnRefreshListener(this);
        tvRightTitle.setOnClickListener(this);
        tvOnBack.setOnClickListener(this);
        // Shows the count passed in by the caller until unreadCnt replaces it with the server's
        // value.
        tvMessageNumb.setText(getIntent().getStringExtra("unreadCnt"));
        // Normal-mode margins; edit mode enlarges the bottom one.
        setRecyclerViewMargins(10);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Renders list directly; every change redraws all rows through notifyDataSetChanged rather
        // than per-item updates.
        adapter = new RecyclerView.Adapter() {

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = layoutInflater.inflate(R.layout.item_message, parent, false);
                return new MyViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                MessageModel message = list.get(position);
                RelativeLayout itemClick = holder.itemView.findViewById(R.id.itemClick);
                TextView tvTitle = holder.itemView.findViewById(R.id.tvTitle);
                TextView tvDate = holder.itemView.findViewById(R.id.tvDate);
                TextView tvRight = holder.itemView.findViewById(R.id.tvRight);
                TextView checkbox = holder.itemView.findViewById(R.id.checkbox);

                tvTitle.setText(message.getTitle());
                tvDate.setText(DateUtils.dealDateFormat(message.getInsertDate(),"yy-MM-dd HH:mm:ss"));
                // Read messages use the muted colour, unread ones the darker one.
                if (message.isRead()){
                    tvTitle.setTextColor(getResources().getColor(R.color.nine_eight_nine));
                    tvDate.setTextColor(getResources().getColor(R.color.nine_eight_nine));
                }else {
                    tvTitle.setTextColor(getResources().getColor(R.color.three_three));
                    tvDate.setTextColor(getResources().getColor(R.color.three_three));
                }
                // In edit mode the checkbox takes the place of the right-hand indicator on every
                // row.
                if (isEditMode){
                    checkbox.setVisibility(View.VISIBLE);
                    tvRight.setVisibility(View.GONE);
                }else {
                    checkbox.setVisibility(View.GONE);
                    tvRight.setVisibility(View.VISIBLE);
                }
                if (message.isSelect()){
                    checkbox.setBackgroundResource(R.mipmap.ic_home_select_true);
                }else {
                    checkbox.setBackgroundResource(R.mipmap.ic_home_select);
                }
                // The listener captures this row's message, so it is set again on each bind to
                // follow recycled views.
                itemClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the message and keeps selectList and the select-all state in
                        // step; for example, with 3 messages, selecting the third brings
                        // selectList to 3 and flips the toggle to clear, and deselecting down to 0
                        // flips it back to select all.
                        if (isEditMode){
                            if (message.isSelect()){
                                message.setSelect(false);
                                selectList.remove(message);
                                if (selectList.size() == 0){
                                    isSelectAll = false;
                                    imgSelectAll.setBackgroundResource(R.mipmap.ic_select_all);
                                    tvSelectAll.setText(getString(R.string.Select_all));
                                }
                            }else {
                                message.setSelect(true);
                                selectList.add(message);
                                if (selectList.size() == list.size()){
                                    isSelectAll = true;
                                    imgSelectAll.setBackgroundResource(R.mipmap.ic_clean_select);
                                    tvSelectAll.setText(getString(R.string.eliminate));
                                }
                            }
                            // The popup counter shows the selection size and is hidden at zero.
                            if (selectList.size()!=0){
                                tvMsgNumb.setVisibility(View.VISIBLE);
                                tvMsgNumb.setText(""+selectList.size());
                            }else {
                                tvMsgNumb.setVisibility(View.GONE);
                                tvMsgNumb.setText("");
                            }
                            notifyDataSetChanged();
                        }else {
                            // Request code 111 lets onActivityResult find this message by id and
                            // mark it read when the detail screen returns.
                            startActivityForResult(new Intent(MessageActivity.this,MessageCenterActivity.class)
                                    .putExtra("title",message.getTitle()).putExtra("msgId",message.getTableId()),111);
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return list.size();
            }
        };
        recyclerView.setAdapter(adapter);
        // getMsgList dismisses the dialog once the last page, a non-zero code or a failure
        // arrives.
        showProgressDialog();
        getMsgList(pageIndex,pageSize);
        unreadCnt();
    }

    /**
     * Sets the card's margins in dp, converted to pixels: 10 on top, 15 left and right, and
     * bottomDP below; callers pass 10 normally and 115 while the bottom popup is shown.
     */
    private void setRecyclerViewMargins(int bottomDP) {

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            int topMarginDP = 10; // top margin 10dp
            int bottomMarginDP = bottomDP;
            int leftMarginDP = 15;
            int rightMarginDP = 15;

            int topMarginPixels = UIUtil.dip2px(topMarginDP);
            int bottomMarginPixels = UIUtil.dip2px(bottomMarginDP);
            int leftMarginPixels = UIUtil.dip2px(leftMarginDP);
            int rightMarginPixels = UIUtil.dip2px(rightMarginDP);

            layoutParams.setMargins(leftMarginPixels, topMarginPixels, rightMarginPixels, bottomMarginPixels);

            cardView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            if (requestCode==111){
                int msgId = data.getIntExtra("msgId",0);
                for (MessageModel message : list) {
                    if (message.getTableId() == msgId){
                        if (!message.isRead()){
                            message.setRead(true);
                            adapter.notifyDataSetChanged();
                            unreadCnt();
                        }
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // While the popup shows, back leaves edit mode and clears every selection, as
            // onBackPressed does; otherwise it closes the screen.
            case R.id.tvOnBack://返回
                if (popupWindow != null && popupWindow.isShowing()){
                    popupWindow.dismiss();
                    isEditMode = false;
                    tvRightTitle.setText(getString(R.string.edit));
                    for (MessageModel message : list) {
                        message.setSelect(false);
                    }
                    selectList.clear();
                    isSelectAll = false;
                    popupWindow.dismiss();
                    popupWindow = null;
                    srlContainer.setEnabled(true);
                    setRecyclerViewMargins(10);
                    adapter.notifyDataSetChanged();
                }else{
                    finish();
                }

                break;
            // Toggles edit mode: leaving it clears all selections and discards the popup, entering
            // it builds a new popup at the bottom and disables pull-to-refresh until edit mode
            // ends.
            case R.id.tvRightTitle://编辑
                if (isEditMode){
                    isEditMode = false;
                    tvRightTitle.setText(getString(R.string.edit));
                    for (MessageModel messageModel : list) {
                        messageModel.setSelect(false);
                    }
                    selectList.clear();
                    isSelectAll = false;
                    popupWindow.dismiss();
                    popupWindow = null;
                    srlContainer.setEnabled(true);
                    setRecyclerViewMargins(10);
                }else {
                    isEditMode = true;
                    tvRightTitle.setText(getString(R.string.cancel));
                    createPopupWindow();
                    popupWindow.showAtLocation(tvRightTitle, Gravity.BOTTOM,0,0);
                    srlContainer.setEnabled(false);
                    setRecyclerViewMargins(115);
                }
                // Redraws so every row switches between checkbox and indicator.
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Inflates the bottom action bar and wires its select-all, mark-read and delete actions; row
     * clicks in edit mode use the views found here, so this must run before them.
     */
    public void createPopupWindow(){
        if (popupWindow!=null) popupWindow=null;
        View view = LayoutInflater.from(this).inflate(R.layout.popup_message,null);
        popupWindow = new PopupWindow();
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(view);
        popupWindow.setAnimationStyle(R.style.main_menu_animStyle);
        imgSelectAll = view.findViewById(R.id.imgSelectAll);
        tvSelectAll = view.findViewById(R.id.tvSelectAll);
        tvMsgNumb = view.findViewById(R.id.tvMsgNumb);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                LogUtil.e(TAG,"pop win dismiss");
            }
        });

        view.findViewById(R.id.lineSelectAll).setOnClickListener(new View.OnClickListener() {//全选

            @Override
            public void onClick(View v) {
                // Flips the select-all state and applies it to every message; selectList is
                // rebuilt from scratch so it holds either all of list or nothing.
                if (isSelectAll){
                    isSelectAll = false;
                }else {
                    isSelectAll = true;
                }
                for (MessageModel message : list) {
                    if (isSelectAll){
                        message.setSelect(true);
                    }else {
                        message.setSelect(false);
                    }
                }
                selectList.clear();
                if (isSelectAll){
                    imgSelectAll.setBackgroundResource(R.mipmap.ic_clean_select);
                    tvSelectAll.setText(getString(R.string.eliminate));
                    selectList.addAll(list);
                }else {
                    imgSelectAll.setBackgroundResource(R.mipmap.ic_select_all);
                    tvSelectAll.setText(getString(R.string.Select_all));
                }
                if (selectList.size()!=0){
                    tvMsgNumb.setVisibility(View.VISIBLE);
                    tvMsgNumb.setText(""+selectList.size());
                }else {
                    tvMsgNumb.setVisibility(View.GONE);
                    tvMsgNumb.setText("");
                }
                adapter.notifyDataSetChanged();
            }
        });
        view.findViewById(R.id.lineMarkRead).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the user is prompted instead of a request being sent.
                if (selectList.size()==0){
                    UIUtil.showToast(getString(R.string.edit_prompt));
                    return;
                }
                int id[] = new int[selectList.size()];
                for (int i = 0 ; i<selectList.size();i++){
                    MessageModel message = selectList.get(i);
                    id[i] = message.getTableId();
                }

                // The request goes out only when at least one selected message is unread; if all
                // are already read the user is told so instead.
                if (!selectIsRead()){
                    isRead(id);
                }else {
                    UIUtil.showToast(getString(R.string.is_not_unRead));
                }
            }
        });
        view.findViewById(R.id.lineDelete).setOnClickListener(new View.OnClickListener() {//删除
            @Override
            public void onClick(View v) {
                if (selectList.size()==0){
                    UIUtil.showToast(getString(R.string.edit_prompt));
                    return;
                }
                // Asks for confirmation showing the count; ids are collected only after
                // confirming, from selectList as it stands then.
                showMsgDialog(getString(R.string.tips), getString(R.string.Clear) + selectList.size() + getString(R.string.Messages), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        int id[] = new int[selectList.size()];
                        for (int i = 0 ; i<selectList.size();i++){
                            MessageModel message = selectList.get(i);
                            id[i] = message.getTableId();
                        }
                        delMsg(id);
                    }
                });
            }
        });
    }

    /**
     * Returns true when every selected message is read, and also for an empty selection, which
     * both callers rule out first.
     */
    private boolean selectIsRead() {
        for (MessageModel message : selectList) {
            if (!message.isRead()){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
            isEditMode = false;
            tvRightTitle.setText(getString(R.string.edit));
            for (MessageModel message : list) {
                message.setSelect(false);
            }
            selectList.clear();
            isSelectAll = false;
            popupWindow.dismiss();
            popupWindow = null;
            srlContainer.setEnabled(true);
            setRecyclerViewMargins(10);
            adapter.notifyDataSetChanged();
        }else {
            finish();
        }
    }

    /**
     * Fetches a page and, whenever it holds exactly ten messages, chains a request for the next,
     * so all pages load in sequence; for example, 10 then 4 items leave pageIndex at 2 and 14
     * rows. The request itself uses the pageIndex field, while Index only decides whether list is
     * cleared first.
     */
    private void getMsgList(int Index ,int pageSize){
        NetHelper.getInstance().getNetModule(MessageModule.class).getMsgList(pageIndex, pageSize).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                srlContainer.setRefreshing(false);
                MessageModel messageModel = response.getInstance(MessageModel.class);
                if (messageModel.getCode() == 0){
                    tvPrompt.setVisibility(View.GONE);
                    // Page 1 replaces the list, which is how onRefresh reloads from scratch.
                    if (Index == 1)list.clear();
                    if (messageModel.getDatas().size() == 10) {
                        pageIndex++;
                        getMsgList(pageIndex, pageSize);
                    }else {
                        dismissProgressDialog();
                    }
                    list.addAll(messageModel.getDatas());
                    // The empty prompt shows only when no messages came back at all.
                    if (list.size() == 0) tvPrompt.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }else {
                    // A non-zero code shows the prompt but leaves list as it was.
                    tvPrompt.setVisibility(View.VISIBLE);
                    dismissProgressDialog();
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                srlContainer.setRefreshing(false);
                dismissProgressDialog();
            }
        });
    }

    /**
     * Deletes the given ids, sent as a JSON array such as [3,7]; on code 0 the selected messages
     * leave list and the selection resets, and the server's msg is toasted whatever the code.
     */
    private void delMsg(int[] id){
        showProgressDialog();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),new Gson().toJson(id));
        NetHelper.getInstance().getNetModule(MessageModule.class).delMsg(requestBody).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                DefaultModel defaultModel = response.getInstance(DefaultModel.class);
                if (defaultModel.getCode() == 0){
                    for (MessageModel message : selectList) {
                        list.remove(message);
                    }
                    selectList.clear();
                    // Nothing is selected now, and the popup's counter and select-all say so.
                    isSelectAll = false;
                    imgSelectAll.setBackgroundResource(R.mipmap.ic_select_all);
                    tvSelectAll.setText(getString(R.string.Select_all));
                    tvMsgNumb.setVisibility(View.GONE);
                    tvMsgNumb.setText("");
                    adapter.notifyDataSetChanged();
                    // With nothing left, edit mode ends and the popup is discarded, as when
                    // cancelling.
                    if (list.size() == 0){
                        isEditMode = false;
                        tvRightTitle.setText(getString(R.string.edit));
                        popupWindow.dismiss();
                        popupWindow = null;
                        srlContainer.setEnabled(true);
                        setRecyclerViewMargins(10);
                    }
                    unreadCnt();
                }
                UIUtil.showToast(defaultModel.getMsg());
            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Marks the given ids read on the server using the same JSON array body; on code 0 the
     * selected messages are marked read locally but stay selected, and the badge is fetched again.
     */
    private void isRead(int[] id){
        showProgressDialog();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),new Gson().toJson(id));
        NetHelper.getInstance().getNetModule(MessageModule.class).isRead(requestBody).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                DefaultModel defaultModel = response.getInstance(DefaultModel.class);
                if (defaultModel.getCode() == 0){
                    for (MessageModel message : selectList) {
                        message.setRead(true);
                        message.setSelect(true);
                    }
                    adapter.notifyDataSetChanged();
                    unreadCnt();
                }
                UIUtil.showToast(defaultModel.getMsg());
            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Fetches the unread count and reads datas.unreadCnt from the raw body; zero hides the badge
     * and any other number is shown. Failures and parse errors leave the badge as it was.
     */
    private void unreadCnt(){
        NetHelper.getInstance().getNetModule(MessageModule.class).unreadCnt().enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                CommonModel commonModel = response.getInstance(CommonModel.class);
                if (commonModel.getCode() == 0){
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        JSONObject datas = jsonObject.getJSONObject("datas");
                        int unreadCnt = datas.getInt("unreadCnt");
                        if (unreadCnt == 0){
                            tvMessageNumb.setVisibility(View.GONE);
                        }else {
                            tvMessageNumb.setVisibility(View.VISIBLE);
                            tvMessageNumb.setText(""+unreadCnt);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onMyFailure(Throwable t) {

            }
        });
    }

    @Override
    public void onRefresh() {
        pageIndex = 1;
        getMsgList(pageIndex,pageSize);
        unreadCnt();
    }
}
