/*
 * Three parallel lists hold each question, its answer and whether it is open. addItem appends to
 * all three at once, so they keep the same length and indexes. The constructor takes over the
 * ListView's item clicks to flip the open flag, and getView shows or hides the answer from that
 * flag.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Questions of the help page. A question shows its answer once tapped; tapping it again hides it.
 */
public class HelpListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> questions = new ArrayList<>();
    private List<String> answers = new ArrayList<>();
    /**
     * Index i in all three lists belongs to the same item.
     */
    private List<Boolean> opened = new ArrayList<>();

    public HelpListAdapter(Context context, ListView listView) {
        inflater = LayoutInflater.from(context);
        // This replaces any item listener the ListView had, so the owner must not set its own.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, tapping position 2 twice sets its flag to true and then false,
                // showing and then hiding the answer.
                opened.set(position, !opened.get(position));
                notifyDataSetChanged();
            }
        });
    }

    public void addItem(String question, String answer) {
        questions.add(question);
        answers.add(answer);
        opened.add(false);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.layout_help_item, null);
        }
        ((TextView) view.findViewById(R.id.title)).setText(questions.get(position));
        TextView answerView = view.findViewById(R.id.content);
        answerView.setText(answers.get(position));
        // GONE rather than INVISIBLE, so a closed answer takes no space. It is set on every bind
        // because rows are recycled.
        answerView.setVisibility(opened.get(position) ? View.VISIBLE : View.GONE);
        return view;
    }
}
