package com.jalriza.healthtree.adapter.base.impl;

public interface MultiSupport<T> {

    /**
     * Returns the layout resource to inflate for the item at this position.
     */
    int getLayoutId(int position, T t);

    /**
     * used for multi type adpter's item view type
     */
    int getViewTypeCount();
    
    /**
     * used for multi type adpter's item view type
     */
    int getItemViewType(int position, T t);
    
}
