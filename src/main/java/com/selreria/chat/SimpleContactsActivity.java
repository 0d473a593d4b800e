package com.selreria.chat;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreria.chat.api.AgentsApi;
import com.selreria.chat.data.Store;
import com.selreria.chat.model.Agent;
import com.selreria.chat.ui.AgentsAdapter;

import java.util.ArrayList;
import java.util.List;

/** 联系人页：展示的智能体，最近用过的在前；点一个进入与它的聊天。 */
public class SimpleContactsActivity extends AppCompatActivity {

    private final List<Agent> agents = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Store.init(getApplicationContext());
        setContentView(R.layout.activity_agents);
        SimpleBar.wire(this, findViewById(R.id.bottom_bar), SimpleBar.TAB_CONTACTS);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        AgentsAdapter adapter = new AgentsAdapter(agents, this::open);
        recycler.setAdapter(adapter);

        AgentsApi.fetch(new AgentsApi.Listener() {
            @Override public void onAgents(List<Agent> list) {
                runOnUiThread(() -> {
                    // Agents with showInApp false are left out.
                    for (Agent a : list) if (a.showInApp) agents.add(a);
                    // Sorted by last use, newest first.
                    agents.sort((x, y) -> Long.compare(Store.agentUsedAt(y.slug), Store.agentUsedAt(x.slug)));
                    adapter.notifyDataSetChanged();
                });
            }
            @Override public void onError(String msg) {
                runOnUiThread(() -> Toast.makeText(SimpleContactsActivity.this, msg, Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void open(Agent a) {
        Intent it = MainActivity.chatIntent(this, a);
        // The chat page starts as the only page in a new task; this page closes.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);
        finish();
    }
}
