/*
 * RecyclerView adapter that shows each note as a type label and its content text, with rank icons
 * on the first three rows. It keeps the caller's list by reference, so callers change that list
 * and then call notifyDataSetChanged to refresh.
 */
package com.galrovel.hnjc.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrovel.hnjc.R;
import com.galrovel.hnjc.bean.ItemBean;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {


    private final LayoutInflater inflater;
    private Context context;
    private List<ItemBean> items;

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {

        ItemBean itemBean = items.get(position);

        String biJiType = itemBean.getBiJiType();

        String typeLabel = typeLabel(biJiType);

        // The type code is mapped through typeLabel and shown after a "--" prefix.
        holder.titleView.setText("--"+typeLabel);

        holder.contentView.setText(itemBean.getContent());

        if (position ==0) {
            holder.numberIcon.setImageResource(R.mipmap.first);

        }

        if (position ==1) {
            holder.numberIcon.setImageResource(R.mipmap.second);

        }

        if (position ==2) {
            holder.numberIcon.setImageResource(R.mipmap.third);

        }

        // Holders are recycled, so visibility is set in both branches; otherwise a holder last
        // used at position 5 and rebound at position 1 would keep its hidden icon.
        if (position>2) {
            holder.numberIcon.setVisibility(View.INVISIBLE);

        }else {
            holder.numberIcon.setVisibility(View.VISIBLE);

        }

    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View baseView = LayoutInflater.from(context).inflate(R.layout.item_adapter_layout, parent, false);
        return new ItemViewHolder(baseView);
    }

    @Override
    public int getItemCount() {

        // A null list counts as empty.
        return null==items?0:items.size();
    }

    public ItemAdapter(Context context, List<ItemBean> items) {

        this.context=context;
        this.items=items;

        inflater= LayoutInflater.from(context);
    }


    /**
     * Any code other than sxj, skj or lsj, including zlj, gives the fourth label.
     */
    private String typeLabel(String biJiType) {

        if (biJiType.equals("sxj")) return "随心记";
        if (biJiType.equals("skj")) return "时空记";
        if (biJiType.equals("lsj")) return "流水记";

        return "自律记";
    }

    /**
     * Each holder looks up its three row views once, so binding does not repeat the findViewById
     * calls.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView contentView;
        public ImageView numberIcon;


        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            titleView=itemView.findViewById(R.id.tvTitle);
            contentView = itemView.findViewById(R.id.tvContent);
            numberIcon=itemView.findViewById(R.id.ivNumber);

        }
    }
}
