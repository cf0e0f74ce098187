package com.example.apologize.excetek.Base;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * One repair-code row of the tree, made from a Bean; TreeHelper links parent and children.
 */
public class Node {
    /**
     * Copied from the Bean. parent and children stay empty until TreeHelper.data2Node links them.
     */
    String id, pid, name;
    boolean pic, film, con;
    public boolean code;
    /**
     * Starts collapsed. TreeHelper.shutNode sets it back to false for every descendant.
     */
    public boolean isExpand = false;
    public List<Node> children = new ArrayList<>();
    Node parent = null;

    public Node(Bean bean) {
        id = bean.id;
        pid = bean.pid;
        name = bean.name;
        pic = bean.pic;
        film = bean.film;
        con = bean.con;
        code = bean.code;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Node getParent() {
        return parent;
    }

    // 0 for a root, one more for each ancestor.
    public int getLevel() {
        // Recurses up the parent chain, so a root's grandchild is at level 2.
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    public void setExpand(boolean isExpand) {
        this.isExpand = isExpand;
    }

    // FixTree loads the picture, film and content from the server, so the network must be up.
    public boolean hasContent(Context context) {
        return (pic || film || con) && NetWork.CheckNetWorkState(context);
    }
}
