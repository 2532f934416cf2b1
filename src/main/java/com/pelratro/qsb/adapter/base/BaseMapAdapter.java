/*
 * Adapts a map from Order to User for an Android list, with one row per map entry in the map's
 * iteration order. getItem returns an entry as a two-element array {order, user}. Subclasses draw
 * each row in bindView. getView then attaches any listeners registered by child view id through
 * setOnInViewClickListener, and each listener receives the row's User. put, putAll and remove
 * change the map and then call notifyDataSetChanged so the list redraws.
 */
package com.pelratro.qsb.adapter.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public abstract class BaseMapAdapter extends BaseAdapter {
    public Context mContext;
    public LayoutInflater mInflater;
    private Map<Order, User> newMap = new LinkedHashMap<Order, User>();
    public Map<Integer, onInternalClickListener> canClickItem;

    public BaseMapAdapter(Context context, Map<Order, User> map) {
        this.mContext = context;
        // Stores the caller's map itself, not a copy, and replaces the default LinkedHashMap.
        // Later put and remove calls therefore change the caller's map too. Row order follows that
        // map's iteration order: insertion order for a LinkedHashMap, unspecified for a HashMap. A
        // null map makes getCount throw.
        this.newMap = map;
        mInflater = LayoutInflater.from(mContext);
    }

    public Map<Order, User> getMap() {
        return newMap;
    }

    public void setMap(Map<Order, User> map) throws InterruptedException {
        // Unlike putAll, this sends no notifyDataSetChanged, so the list on screen changes only at
        // the next notification.
        newMap.putAll(map);
    }

    public void put(User user, Order order) {
        // An Order that is already a key has its User replaced, so the row count does not grow.
        newMap.put(order, user);
        this.notifyDataSetChanged();


    }

    public void putAll(Map<Order, User> map) {
        newMap.putAll(map);
        this.notifyDataSetChanged();
    }

    public List<User> getUserList() {
        List<User> users = new LinkedList<>();
        Collection<User> hashSetUser = newMap.values();
        for (User user : hashSetUser) {
            users.add(user);
        }
        return users;
    }

    public List<Order> getReleaseList() {
        List<Order> orders = new LinkedList<>();
        Set<Order> hashSetRelease = newMap.keySet();
        for (Order order : hashSetRelease) {
            orders.add(order);
        }

        return orders;
    }

    public void remove(int position) {
        // the map is keyed by Order, so look up the order at this position first
        if (position >= 0 && position < newMap.size()) {
            // toArray copies the keys in iteration order, so position 2 picks the third entry;
            // each call makes one full copy.
            Order order = newMap.keySet().toArray(new Order[0])[position];
            newMap.remove(order);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return newMap.size();
    }

    @Override
    public Object[] getItem(int position) {
        // There is no range check here as there is in remove, so a position outside 0 to
        // getCount()-1 throws ArrayIndexOutOfBoundsException.
        Order[] orders = newMap.keySet().toArray(new Order[0]);
        Order order = orders[position];
        User user = newMap.get(order);
        Object object[] = {order, user};
        return object;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemV = bindView(position, convertView, parent);
        // Index 1 of getItem is the User, so listeners get the User as values, not the Order.
        addInternalClickListener(itemV, position, getItem(position)[1]);
        return itemV;
    }

    private void addInternalClickListener(final View itemV, final Integer position, final Object valuesMap) {
        if (canClickItem == null) {
            return;
        }
        // This runs on every getView, so a recycled row view gets new listeners bound to its new
        // position and User, replacing the old ones.
        for (final Integer key : canClickItem.keySet()) {
            final View inView = itemV.findViewById(key);
            final onInternalClickListener inviewListener = canClickItem.get(key);
            if (inView != null && inviewListener != null) {
                inView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inviewListener.OnClickListener(itemV, v, position, valuesMap);
                    }
                });
            }
        }
    }

    /**
     * The key is a child view id looked up in each row, and a second call with the same id
     * replaces the listener. Rows already on screen pick up a new listener only when they are
     * redrawn.
     */
    public void setOnInViewClickListener(Integer key, onInternalClickListener onClickListener) {
        if (canClickItem == null) {
            canClickItem = new HashMap<Integer, onInternalClickListener>();
        }
        canClickItem.put(key, onClickListener);
    }

    public abstract View bindView(int position, View convertView, ViewGroup parent);

    public static interface onInternalClickListener {
        public void OnClickListener(View parentV, View v, Integer position, Object values);
    }


}
