/*
 * Shows agents in a RecyclerView, one item_agent row per entry with the name and welcome text, and
 * hands the tapped agent to the OnClick callback. The adapter keeps the caller's list itself, not
 * a copy, so the caller must notify the adapter after changing that list.
 */
package com.selreria.chat.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selreria.chat.R;
import com.selreria.chat.model.Agent;

import java.util.List;

/** 智能体列表适配器：名称 + 开场白。 */
public class AgentsAdapter extends RecyclerView.Adapter<AgentsAdapter.VH> {
    public interface OnClick { void onClick(Agent a); }

    private final List<Agent> list;
    private final OnClick callback;

    public AgentsAdapter(List<Agent> list, OnClick callback){
        this.list = list;
        this.callback = callback;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_agent, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(VH h, int position) {
        // The click listener is replaced on every bind, so a recycled row reports the agent it now
        // shows.
        h.itemView.setOnClickListener(v -> callback.onClick(list.get(position)));
        h.name.setText(list.get(position).name);
        // 开场白没有则显示"开始对话"
        String w = list.get(position).welcomeMsg;
        h.welcome.setText((w == null || w.isEmpty()) ? "开始对话" : w);
    }

    @Override public int getItemCount() { return list.size(); }

    /**
     * Caches the two TextViews so binding avoids repeated findViewById lookups.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView name, welcome;
        VH(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            welcome = itemView.findViewById(R.id.welcome);
        }
    }
}
