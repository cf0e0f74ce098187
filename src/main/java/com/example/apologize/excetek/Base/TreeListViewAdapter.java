/*
 * Shows a tree of Node objects as a flat, indented list. AllNode holds every node, and datas holds
 * the visible ones, in AllNode order. A node is visible when it has no parent or its direct parent
 * is expanded. Tapping a row's arrow toggles that node and rebuilds the visible list, while
 * tapping the row opens FixTree for nodes with content. The code button's listener is taken from
 * the hosting Porduct or FixTree activity.
 */
package com.example.apologize.excetek.Base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.apologize.excetek.FixTree;
import com.example.apologize.excetek.Porduct;
import com.example.apologize.excetek.R;

import java.util.ArrayList;
import java.util.List;

public class TreeListViewAdapter extends BaseAdapter {

    List<Node> datas;
    List<Node> AllNode;
    Context context;
    public boolean ShowGetBtn=true;

    public TreeListViewAdapter(Context context, List<Node> datas) {
        // AllNode keeps the caller's list itself, and datas starts with only the root nodes and
        // the children of expanded nodes.
        AllNode = datas;
        this.datas=new ArrayList<>();
        for (Node nd:datas){
            Node parentNode = nd.getParent();
            if(parentNode==null||parentNode.isExpand){this.datas.add(nd);}
        }
        this.context = context;
    }

    @Override
    public int getCount() {
        return datas.size();
    }
    @Override
    public Object getItem(int position) {
        return null;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // Row widgets are looked up once per inflated view and cached in the tag. The code
            // button listener is also bound only here, since it comes from the activity and not
            // from the row.
            convertView = LayoutInflater.from(context).inflate(R.layout.item, null);
            viewHolder = new ViewHolder();
            viewHolder.tv = (TextView) convertView.findViewById(R.id.tv);
            viewHolder.iv = (ImageView) convertView.findViewById(R.id.iv);
            viewHolder.line1=(LinearLayout)convertView.findViewById(R.id.line1);
            viewHolder.btncode=(Button)convertView.findViewById(R.id.btncode);
            if (context instanceof Porduct){
                viewHolder.btncode.setOnClickListener(((Porduct) context).btncodeClick);
            }
            if (context instanceof FixTree){
                viewHolder.btncode.setOnClickListener(((FixTree) context).btncodeClick);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Node node = datas.get(position);
        // replace strips every "000-" occurrence, so "000-Pump" is shown as "Pump".
        viewHolder.tv.setText(node.getName().replace("000-",""));
        if(!node.code){
            viewHolder.btncode.setVisibility(View.GONE);
        }else{
            viewHolder.btncode.setVisibility(View.VISIBLE);
        }
        // With ShowGetBtn false the button is hidden on every row, also on rows with a code.
        if (!ShowGetBtn){
            viewHolder.btncode.setVisibility(View.GONE);
        }
        if(node.hasContent(context)){
            viewHolder.tv.setTextColor(Color.BLUE);
        }else {
            viewHolder.tv.setTextColor(Color.BLACK);
        }
        // Both click listeners are rebound on every call, because a recycled view must act on the
        // node now at this position rather than its earlier one.
        viewHolder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewclick(node);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowSubActvit(node);
            }
        });
        // Only nodes with children get an arrow. Leaves clear the image so that a recycled row
        // does not keep a stale arrow.
        if (node.children.size()>0) {
            if (node.isExpand) {
                viewHolder.iv.setImageResource(R.drawable.arrowrbutton);
            } else {
                viewHolder.iv.setImageResource(R.drawable.arrowright);
            }
        }else {
            viewHolder.iv.setImageBitmap(null);
        }
        // Indents by 50 px per level, so a level-2 node is padded 100 px on the left.
        convertView.setPadding(node.getLevel() * 50, 0, 0, 0);
        return convertView;
    }
    /**
     * Nodes without content do nothing when tapped. Otherwise the host, which must be a
     * BaseActivity, starts FixTree with request code 11 and passes the node id and the current
     * ShowGetBtn.
     */
    void ShowSubActvit(Node node){
        boolean opensub=node.hasContent(context);
        if (opensub) {
            Intent intent = new Intent(context, com.example.apologize.excetek.FixTree.class);
            intent.putExtra("id", node.getId());
            intent.putExtra("showgetbtn", ShowGetBtn);
            ((BaseActivity) context).startActivityForResult(intent, 11);
        }
    }
    public void viewclick(Node node) {
        // Collapsing calls TreeHelper.shutNode before the flag flips. The visible list is then
        // rebuilt from AllNode with the same direct-parent test as the constructor.
        if (node != null) {
            if (node.isExpand)
                TreeHelper.shutNode(node);
            node.setExpand(!node.isExpand);
            datas.clear();
            for (Node nd : AllNode) {
                Node parentNode = nd.getParent();
                if (parentNode == null || parentNode.isExpand) {
                    datas.add(nd);
                }
            }
            notifyDataSetChanged();
        }
    }
    public class ViewHolder {
        public TextView tv;
        public ImageView iv;
        public LinearLayout line1;
        public Button btncode;
    }
}
