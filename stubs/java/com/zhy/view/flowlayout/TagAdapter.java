// Stand-in for hongyangAndroid's FlowLayout TagAdapter (com.zhy.view.flowlayout), written from this app's calls.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Supplies the tag views of a TagFlowLayout and hears about their selection. */
public abstract class TagAdapter<T> {
    private final List<T> mTagDatas;
    final Set<Integer> mPreCheckedList = new HashSet<>();
    TagFlowLayout mLayout;

    public TagAdapter(List<T> datas) {
        mTagDatas = datas;
    }

    public int getCount() {
        return mTagDatas == null ? 0 : mTagDatas.size();
    }

    public T getItem(int position) {
        return mTagDatas.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /** Called when the tag at position becomes selected; view is the tag view from getView. */
    public void onSelected(int position, View view) {
    }

    /** Called when the tag at position stops being selected. */
    public void unSelected(int position, View view) {
    }

    /** Positions shown selected from now on; the layout is rebuilt. */
    public void setSelectedList(Set<Integer> set) {
        mPreCheckedList.clear();
        if (set != null) mPreCheckedList.addAll(set);
        notifyDataChanged();
    }

    /** Rebuilds the attached layout from the data; its current selection is dropped. */
    public void notifyDataChanged() {
        if (mLayout != null) mLayout.changeAdapter();
    }
}
