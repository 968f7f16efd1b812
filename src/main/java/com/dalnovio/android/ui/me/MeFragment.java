/*
 * Inflates the tab once and makes the fragment the click listener for four rows; onClick routes
 * each row by view id to its own activity. The header is not fetched from the network. onResume
 * fills it from the avatar, nickName and phone values in the shared preferences, so whatever was
 * last saved there is what shows.
 */
package com.dalnovio.android.ui.me;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dalnovio.android.AboutActivity;
import com.dalnovio.android.BaseFragment;
import com.dalnovio.android.DataActivity;
import com.dalnovio.android.MessageActivity;
import com.dalnovio.android.ProtocalActivity;
import com.dalnovio.android.R;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.CommonUitl;
import com.dalnovio.android.utils.UIUtil;
import com.dalnovio.android.utils.Validator;

/**
 * The "me" tab: the profile header as the home tab shows it, and the account, message, about and
 * legal screens.
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Kept so onResume can reach the header views; onCreateView sets it before onResume runs.
     */
    private View root;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_me, container, false);
        root.findViewById(R.id.lineData).setOnClickListener(this);
        root.findViewById(R.id.lineMessage).setOnClickListener(this);
        root.findViewById(R.id.lineAbout).setOnClickListener(this);
        root.findViewById(R.id.lineProtocal).setOnClickListener(this);
        return root;
    }

    /**
     * Read on every return, so a profile edited meanwhile shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 50dp in pixels, used as both width and height of the avatar's decode size.
        int r = UIUtil.dip2px(50);
        SharedPreferences sp = AndroidUtil.getSharedPreferences();
        AndroidUtil.setAvatarImageViewCircle(this, root.findViewById(R.id.ivAvatar), sp.getString("avatar", ""), r, r);
        String nickName = sp.getString("nickName", "");
        TextView tvUserId = root.findViewById(R.id.userId);
        // CommonUitl.isEmpty treats blank as empty, so a nickname of only spaces still falls back
        // to the masked phone.
        tvUserId.setText(CommonUitl.isEmpty(nickName) ? Validator.hidePhone(sp.getString("phone", "")) : nickName);
    }

    @Override
    public void onClick(View v) {
        // A click from any other view id starts nothing.
        int id = v.getId();
        if (id == R.id.lineData) {
            startActivity(new Intent(getActivity(), DataActivity.class));
        } else if (id == R.id.lineMessage) {
            startActivity(new Intent(getActivity(), MessageActivity.class));
        } else if (id == R.id.lineAbout) {
            startActivity(new Intent(getActivity(), AboutActivity.class));
        } else if (id == R.id.lineProtocal) {
            startActivity(new Intent(getActivity(), ProtocalActivity.class));
        }
    }
}
