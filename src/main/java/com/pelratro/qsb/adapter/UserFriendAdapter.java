/*
 * Binds friend Users into list rows showing an avatar, a nickname and an alphabetical header, and
 * implements SectionIndexer over each user's sort letters. bindView asks getSectionForPosition for
 * the row's letter code, then asks getPositionForSection for the first row carrying that code. The
 * header shows only when the two positions match, so it appears once at the top of each run of
 * equal letters.
 */
package com.pelratro.qsb.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import cn.bmob.im.BmobUserManager;

import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.ContactsNote;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 好友Adapter
 *
 */
@SuppressLint("DefaultLocale")
public class UserFriendAdapter extends BaseListAdapter<User> implements SectionIndexer {

    public UserFriendAdapter(Context context, List<User> list) {
        super(context, list);
    }

    Map<String,ContactsNote> map=new HashMap<String, ContactsNote>();

    /**
     * 根据ListView的当前位置获取分类的首字母的char ascii值
     */
    public int getSectionForPosition(int position) {
        // Uses the character code of the first sort letter; a position at or past the end of the
        // list yields 0 instead of a code.
        return getList().size() > position ? (int) getList().get(position).getSortLetters().charAt(0) : 0;
    }

    /**
     * 根据分类的首字母的Char  ascii值获取其第一次出现该首字母的位置
     */
    public int getPositionForSection(int section) {
        // Linear scan from the top comparing each uppercased first letter with the code; for sort
        // letters A, A, B the code of 'B' returns 2, and a letter no row starts with returns -1.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = getList().get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_user_friend, null);
        }
        BrandTextView tv_alpha = com.pelratro.qsb.tools.ViewHolder.get(convertView, R.id.alpha);
        BrandTextView tv_name = com.pelratro.qsb.tools.ViewHolder.get(convertView, R.id.tv_friend_name);
        ImageView iv_avatar = com.pelratro.qsb.tools.ViewHolder.get(convertView, R.id.img_friend_avatar);
        User friend = getList().get(position);
        String avatar = friend.getAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            ImageLoaderUtil.displayImage(avatar, iv_avatar);
        } else {
            // Without an avatar URL a default icon is chosen by position % 10, so position 23 uses
            // entry 3 and the icon array needs at least ten entries.
            iv_avatar.setImageResource(CustomApplication.getInstance().getIcons()[position % 10]);
        }
        tv_name.setText(MyUtils.getNick(mContext, friend,BmobUserManager.getInstance(mContext).getCurrentUserObjectId()));
        int section = getSectionForPosition(position);
        // For rows A, A, B: row 0 maps to 0 and shows "A", row 1 also maps to 0 and hides its
        // header, row 2 maps to 2 and shows "B".
        if (position == getPositionForSection(section)) {
            tv_alpha.setVisibility(View.VISIBLE);
            tv_alpha.setText(friend.getSortLetters());
        } else {
            tv_alpha.setVisibility(View.GONE);
        }

        return convertView;
    }

}
