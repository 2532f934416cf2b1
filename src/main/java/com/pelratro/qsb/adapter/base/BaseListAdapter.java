package com.pelratro.qsb.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.util.List;

/**
 * 列表适配器的基类：持有一个列表，子类在 bindView 中绑定每一行
 */
public abstract class BaseListAdapter<E> extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected List<E> list;

	public BaseListAdapter(Context context, List<E> list) {
		this.mContext = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The live list: changes made through it show at the next notifyDataSetChanged.
	 */
	public List<E> getList() {
		return list;
	}

	/**
	 * Takes the given list itself, not a copy, so a caller may pass the list it already holds.
	 */
	public void setList(List<E> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public void addAll(List<E> items) {
		list.addAll(items);
		notifyDataSetChanged();
	}

	public void remove(int position) {
		list.remove(position);
		notifyDataSetChanged();
	}

	public void remove(E item) {
		list.remove(item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent);
	}

	public abstract View bindView(int position, View convertView, ViewGroup parent);

	public void ShowToast(String text) {
		Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
	}
}
