/*
 * Feeds swipeable order rows to a list: generateView inflates item_orders, and fillValues binds
 * each Order's poster, distance, type badge, amounts and attached photos into the recycled view.
 * Taps on the avatar, address, photos, menu and row body are forwarded to listener interfaces that
 * callers register, passing the row position, the photo list or the row's SwipeLayout. Photo URLs
 * come from the order's attachItem relation on first display and are cached per order object id in
 * more_pic, while a tag on the photo grid discards replies for orders the row no longer shows.
 * setmFragment has to be called before a photo query succeeds, because that callback reads the
 * fragment's fling state.
 */
package com.pelratro.qsb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bmob.im.BmobUserManager;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.AttachItem;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.concurrency.ImageDownloader;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.fragment.FirstFragment;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserOrderAdapter extends BaseSwipeAdapter {
    private Context mContext;
    private List<Order> orders;
    private Drawable drawable1;
    private Drawable drawable2;
    private OnPictureClickListener mOnPictureClickListener;
    private ShoutListAdapter.OnMultiPictureClickListener mOnMultiPictureClickListener;
    private OnReceiveClickListener mOnReceiveClickListener;
    private OnOpenListener monOpenListener;
    private OnLocationClickListener mOnLocationClickListener;
    /**
     * Photo URL cache keyed by order object id; the network callback in buildMultiPicture fills it
     * and later binds read it, so the relation query stops once an order has at least one URL
     * cached.
     */
    private Map<String, List<String>> more_pic = new HashMap<String, List<String>>();
    private FirstFragment mFragment;

    /**
     * 图片点击事件回调
     *
     */
    public interface OnPictureClickListener {
        void onPictureClick( int i);
    }
    
    public interface OnReceiveClickListener {
         void onReceiveClick( int i,SwipeLayout mSwipeLayout);
    }
    
    public interface OnLocationClickListener {
         void onLocationClick( int i);
    }


    public interface OnOpenListener {
         void onOpenClick(SwipeLayout mSwipeLayout);
    }

    /**
     * 图片点击事件回调
     *
     */
    public void setOnPictureClickListener(OnPictureClickListener l) {
        mOnPictureClickListener = l;
    }
    
    public void setOnReceiveClickListener(OnReceiveClickListener l) {
        mOnReceiveClickListener = l;
    }

    public void setOnOpenListener(OnOpenListener l) {
        monOpenListener = l;
    }

    public void setOnLocationClickListener(OnLocationClickListener l){
        mOnLocationClickListener=l;
    }

    public UserOrderAdapter(Context context, List<Order> list) {
        super();
        mContext = context;
        orders = list;
        // Both drawables are loaded once and shared by every row; explicit bounds are needed
        // because setCompoundDrawables draws each drawable with its existing bounds rather than
        // its intrinsic size.
        drawable1 = mContext.getResources().getDrawable(R.drawable.nan);
        drawable2 = mContext.getResources().getDrawable(R.drawable.nv);
        drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
        drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
    }

    /**
     * The fragment is read only in the photo query callback, for isListViewFling; if it is still
     * null when that callback loads an image, a NullPointerException follows.
     */
    public void setmFragment(FirstFragment activity){
        mFragment=activity;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Order getItem(int position) {
        return orders.get(position);
    }

    public List<Order> getList(){
        return orders;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public int getSwipeLayoutResourceId(int i) {
        // fillValues looks up the row's SwipeLayout with this same id, so it has to match the id
        // used in item_orders.
        return R.id.swipe;
    }

    @Override
    public View generateView(int i, ViewGroup viewGroup) {
        // Inflating against the parent without attaching lets the row take the parent's layout
        // params.
        return LayoutInflater.from(mContext).inflate(R.layout.item_orders,viewGroup,false);
    }

    @Override
    public void fillValues( final int position,   View convertView) {
        // Called for fresh and recycled views alike, so the branches below set visibility and
        // backgrounds explicitly to overwrite whatever the previous order left in the view.
        Order _order = orders.get(position);
        User _user = orders.get(position).getUser();

        final CircleImageView user_icon = com.pelratro.qsb.tools.ViewHolder.get(convertView,R.id.head_icon);
        BrandTextView tv_distance = com.pelratro.qsb.tools.ViewHolder.get(convertView,R.id.distance);
        BrandTextView tv_content = com.pelratro.qsb.tools.ViewHolder.get(convertView,R.id.tv_content);
        BrandTextView tv_commission = com.pelratro.qsb.tools.ViewHolder.get(convertView,R.id.tv_order_commission);
        BrandTextView tv_order_state = com.pelratro.qsb.tools.ViewHolder.get(convertView,R.id.tv_order_state);
        final BrandTextView tv_location = com.pelratro.qsb.tools.ViewHolder.get(convertView,R.id.tv_address);
        LinearLayout ll_location = com.pelratro.qsb.tools.ViewHolder.get(convertView,R.id.ll_address);
        LinearLayout ll_order_state = com.pelratro.qsb.tools.ViewHolder.get(convertView,R.id.ll_order_state);
        LinearLayout ll_order_states = com.pelratro.qsb.tools.ViewHolder.get(convertView,R.id.ll_order_states);
        BrandTextView tv_beijin = com.pelratro.qsb.tools.ViewHolder.get(convertView,R.id.tv_beijin);
        GridLayout gv_pic = com.pelratro.qsb.tools.ViewHolder.get(convertView, R.id.pic_multi);
        ImageView iv_vips= com.pelratro.qsb.tools.ViewHolder.get(convertView,R.id.iv_vips);
        BrandTextView user_name=com.pelratro.qsb.tools.ViewHolder.get(convertView,R.id.user_name);
        BrandTextView time=com.pelratro.qsb.tools.ViewHolder.get(convertView,R.id.time);
        LinearLayout ll_benjin=com.pelratro.qsb.tools.ViewHolder.get(convertView,R.id.rl_content_money);

        final BmobGeoPoint location = _order.getLocation();
        String currentLat = CustomApplication.getInstance().getLatitude();
        String currentLong = CustomApplication.getInstance().getLongtitude();

        // Distance needs the order's geo point plus the app's stored current latitude and
        // longitude strings; without them the distance text is cleared and only the address shows.
        if (location == null || StringUtils.isEmpty(currentLat) || StringUtils.isEmpty(currentLong)) {
            tv_distance.setText("");
            tv_location.setText(_order.getOrder_address());
        } else {
            // The stored coordinates are strings, so a non-numeric value makes Double.parseDouble
            // throw NumberFormatException here.
            LatLng startLocation = new LatLng(Double.parseDouble(currentLat), Double.parseDouble(currentLong));
            LatLng endLocation = new LatLng(orders.get(position).getLocation().getLatitude(), orders.get(position).getLocation().getLongitude());
            double distance = AMapUtils.calculateLineDistance(startLocation, endLocation);
            tv_distance.setVisibility(View.VISIBLE);
            // Orders of type 7 hide the distance even when it can be computed.
            if (orders.get(position).getOrder_type()!=null&&orders.get(position).getOrder_type()==7){
                tv_distance.setVisibility(View.GONE);
                tv_location.setText(_order.getOrder_address());
            }else if (distance > 1000) {
                //保留小数点后两位
                String distance1 = String.valueOf(distance / 1000);
                // Truncates rather than rounds to two decimals: 1534.7 m gives "1.5347",
                // indexOf(".") is 1 and substring(0, 4) is "1.53". For 2000 m the string "2.0" is
                // too short, substring throws, the catch swallows it and "2.0" is shown.
                try {
                    distance1 = distance1.substring(0, distance1.indexOf(".") + 3);
                } catch (Exception e) {
                }
                tv_distance.setText("距离" + distance1 + " KM");
                tv_location.setText(_order.getOrder_address());
            } else {
                // Distances of 1000 m or less stay in metres, formatted by MyUtils.get2Double.
                String distance1 = String.valueOf(MyUtils.get2Double(distance));
                tv_distance.setText("距离" + distance1 + " M");
                tv_location.setText(_order.getOrder_address());
            }
        }
        // The listener gets only the adapter position and has to look the order up itself.
        ll_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnLocationClickListener!=null){
                    mOnLocationClickListener.onLocationClick(position);
                }
            }
        });


        // Only orders flagged as having a photo description show the grid, which buildMultiPicture
        // fills.
        if (orders.get(position).isIs_photo_description()){
            gv_pic.setVisibility(View.VISIBLE);
            buildMultiPicture(_order, gv_pic,position);
        }else {
            gv_pic.setVisibility(View.GONE);
        }

        // Sex 1 gets drawable1; any other value, a null sex or a missing user gets drawable2.
        if (_user!=null&&_user.getUser_sex()!=null&&_user.getUser_sex()==1){
            user_name.setCompoundDrawables(null, null, drawable1, null);
        }else {
            user_name.setCompoundDrawables(null,null,drawable2,null);
        }
        user_name.setText(_user == null ? "" : MyUtils.getNick(mContext, _user, BmobUserManager.getInstance(mContext).getCurrentUserObjectId()));
        // createdAt is parsed with the pattern yyyy-MM-dd HH:mm:ss and then rendered as a relative
        // description by TimeUtil.
        time.setText(TimeUtil.getDescriptionTimeFromTimestamp(TimeUtil.stringToLong(_order.getCreatedAt(), "yyyy-MM-dd HH:mm:ss")));

        String lever= "0";
        Double tichen=_order.getJiangli_money();
        if (tichen==null)
            tichen=0.0;

        if (_user!=null)
            lever=_user.getUser_level();

        // Level "0" or a null level clears the badge, and "1" or "2" selects its badge image; any
        // other string leaves the background as it is.
        if (lever!=null){
            switch (lever){
                case "0":
                    iv_vips.setBackgroundResource(0);
                    break;
                case "1":
                    iv_vips.setBackgroundResource(R.drawable.vip1_x);
                    break;
                case "2":
                    iv_vips.setBackgroundResource(R.drawable.super_vip_x);
                    break;
            }
        }else {
            iv_vips.setBackgroundResource(0);
        }
        Double money=orders.get(position).getOrder_commission();

        tv_content.setText(_order.getOrder_description());
        // Order state picks the badge: 7 shows 赠卷 with the receiver_info background and the
        // address; 8 and 9 show 红包 and hide the address and principal; all other states show 佣金
        // with the address.
        if (orders.get(position).getOrder_state() == 7) {
            ll_order_state.setBackgroundResource(R.drawable.shape5);
            tv_order_state.setText("赠卷");
            ll_order_states.setBackgroundResource(R.drawable.receiver_info);
            tv_location.setVisibility(View.VISIBLE);
            ll_benjin.setVisibility(View.GONE);
        } else if (orders.get(position).getOrder_state() == 9 || orders.get(position).getOrder_state() == 8) {
            ll_order_state.setBackgroundResource(R.drawable.shape4);
            ll_order_states.setBackgroundResource(0);
            tv_order_state.setText("红包");
            tv_location.setVisibility(View.GONE);
            ll_benjin.setVisibility(View.GONE);
        } else {
            ll_order_state.setBackgroundResource(0);
            ll_order_states.setBackgroundResource(0);
            tv_order_state.setText("佣金");
            tv_location.setVisibility(View.VISIBLE);
            Double benjin=orders.get(position).getOrder_benjin();
            // The principal row appears only for a non-null, non-zero amount, e.g. 50.0 shows
            // "50.0元".
            if (benjin!=null&&benjin!=0.0){
                ll_benjin.setVisibility(View.VISIBLE);
                tv_beijin.setText(benjin+"元");
            }else {
                ll_benjin.setVisibility(View.GONE);
            }
        }

        // Double.toString formats the amount, so 12.5 shows as "12.5元" and 10 as "10.0元".
        if (money!=null){
            tv_commission.setText((money.toString())+"元");
        }

        String avatar = "";
        if (_user != null)
            avatar = _user.getAvatar();
        // A missing avatar falls back to a default icon chosen by position % 10, e.g. position 23
        // uses entry 3.
        if (!StringUtils.isEmpty(avatar)) {
            ImageLoaderUtil.displayImage(avatar, user_icon);
        } else {
            user_icon.setImageResource(CustomApplication.getInstance().getIcons()[position % 10]);
        }
        user_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnPictureClickListener!=null)
                    mOnPictureClickListener.onPictureClick(position);
            }
        });

        // Commission text is hidden for states 8 and 9 and shown for all other states.
        if (orders.get(position).getOrder_state() == 8 || orders.get(position).getOrder_state() == 9) {
            tv_commission.setVisibility(View.GONE);
        } else if(orders.get(position).getOrder_state() == 7){
            tv_commission.setVisibility(View.VISIBLE);
        }else {
            tv_commission.setVisibility(View.VISIBLE);
        }

        // Looked up with the id that getSwipeLayoutResourceId returns; the menu and row click
        // handlers below capture this local.
        SwipeLayout swipeLayout=(SwipeLayout)convertView.findViewById(getSwipeLayoutResourceId(position));
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
            }
        });

        // A double tap on the row closes its swipe layout.
        swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
            @Override
            public void onDoubleClick(SwipeLayout layout, boolean surface) {
                layout.close();
            }
        });

        // Tapping the revealed menu passes both the position and the SwipeLayout, so the caller
        // can act on the order and also control the menu.
        convertView.findViewById(R.id.ll_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnReceiveClickListener!=null)
                    mOnReceiveClickListener.onReceiveClick(position,swipeLayout);
            }
        });

        // A tap on the row body passes only the SwipeLayout, not the position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(monOpenListener!=null)monOpenListener.onOpenClick(swipeLayout);
            }
        });
    }

    /**
     * Keeps the caller's list object itself, so a later addAll appends into that same list.
     */
    public void setList(List<Order> orderList){
        orders=orderList;
        this.notifyDataSetChanged();
    }

    /**
     * Appends to the current list in place, so the list has to support addAll.
     */
    public void addAll(List<Order> list) {
        orders.addAll(list);
        this.notifyDataSetChanged();
    }

    public interface DoubleClickListener{
        void onDoubleClick(int position);
    }

    /**
     * Tags the grid with this order's id, then clears and hides up to four picture cells, stopping
     * at the first missing child. Cached URLs are shown at once; otherwise the attachItem relation
     * is queried and the reply fills the cells in index order.
     */
    private void buildMultiPicture(final Order order, GridLayout grid, final int position) {
        grid.setTag(R.id.pic_multi, order.getObjectId());
        for (int j=0 ;j<4 ;j++){
            if (grid.getChildAt(j)==null){
                return;
            }else{
                LinearLayout layout = (LinearLayout) grid.getChildAt(j);
                ((ImageView)layout.getChildAt(0)).setImageBitmap(null);
                layout.setVisibility(View.GONE);
            }
        }
        // One list is shared by every picture click handler in this row, so a handler set for the
        // first picture still passes all URLs added after it.
        final ArrayList<String> photos = new ArrayList<String>();
        List<String> more_pics=more_pic.get(order.getObjectId());
        // An empty list counts as uncached, and a reply with zero items puts nothing into
        // more_pic, so such an order is queried again on each bind.
        if (more_pics==null||more_pics.size()==0){
            BmobQuery<AttachItem> cards=new BmobQuery<AttachItem>();
            cards.addWhereRelatedTo("attachItem", new BmobPointer(order));
            cards.findObjects(mContext, new FindListener<AttachItem>() {
                @Override
                public void onSuccess(List<AttachItem> attachItems) {
                    // The row may have been rebound to another order while the query ran; the tag
                    // check drops a reply meant for an order the row no longer shows.
                    if (!order.getObjectId().equals(grid.getTag(R.id.pic_multi))) {
                        return;
                    }
                    for(int i=0;i<attachItems.size();i++){
                        LinearLayout layout = (LinearLayout) grid.getChildAt(i);
                        layout.setBackgroundColor(mContext.getResources().getColor(R.color.image_loading_bg));
                        ImageView imageView = (ImageView) layout.getChildAt(0);
                        layout.setVisibility(View.VISIBLE);
                            String url = attachItems.get(i).getAttach_url();
                            // The network path passes the fragment's fling flag to
                            // ImageDownloader, while the cached path below uses ImageLoaderUtil.
                            ImageDownloader.downloadImage(imageView, url, mFragment.isListViewFling(), ImageDownloader.ImageType.PICTURE_MEDIUM);
                            final int picindex = i;
                            photos.add(url);
                            // The same list object is stored on each pass, so the cache ends up
                            // holding every URL from this reply.
                            more_pic.put(order.getObjectId(),photos);
                            showMorePicInit(photos, imageView, picindex, grid);
                        }
                }

                // On failure the cells stay hidden and nothing is cached, so the next bind runs
                // the query again.
                @Override
                public void onError(int i, String s) {

                }
            });
        }else{
            // Same cell filling as the network path, but synchronous, with photos rebuilt from the
            // cached URLs.
            for (int i=0 ;i<more_pics.size() ;i++){
                LinearLayout layout = (LinearLayout) grid.getChildAt(i);
                layout.setBackgroundColor(mContext.getResources().getColor(R.color.image_loading_bg));
                ImageView imageView = (ImageView) layout.getChildAt(0);
                layout.setVisibility(View.VISIBLE);
                final String url = more_pics.get(i);
                ImageLoaderUtil.displayImage(url,imageView);
                final int picindex = i;
                photos.add(url);
                showMorePicInit(photos, imageView, picindex, grid);
            }
        }
    }


    /**
     * Uses ShoutListAdapter's listener type for the callback that takes the photo list and an
     * index.
     */
    public void setOnMultiPictureClickListener(
            ShoutListAdapter.OnMultiPictureClickListener l) {
        this.mOnMultiPictureClickListener = l;
    }

    /**
     * Each picture reports the shared photo list and its own index, e.g. the third picture passes
     * index 2.
     */
    private void showMorePicInit(final ArrayList<String> photos, ImageView iv, final int picindex, GridLayout grid) {
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMultiPictureClickListener != null) {
                    mOnMultiPictureClickListener.onMultiPictureClick(photos,
                            picindex);
                }
            }
        });
    }

}
