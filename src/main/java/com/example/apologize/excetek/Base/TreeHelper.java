package com.example.apologize.excetek.Base;

import java.util.ArrayList;
import java.util.List;

public class TreeHelper {

    /**
     * One node per bean; a node whose pid is another node's id becomes that node's child, and
     * children keep the order of the beans.
     */
    public static List<Node> data2Node(List<Bean> beans) throws IllegalAccessException {
        List<Node> nodes = new ArrayList<>();
        for (Bean b : beans)
            nodes.add(new Node(b));
        // Every pair is compared, so linking takes n x n steps. A pid matching no id leaves the
        // node a root. With duplicate ids, a child is listed under each of them, but its parent is
        // the last one in bean order.
        for (Node n : nodes) {
            for (Node m : nodes) {
                // Because of m != n, a node whose pid is its own id stays a root instead of
                // becoming its own child.
                if (m != n && m.pid != null && m.pid.equals(n.id)) {
                    m.parent = n;
                    n.children.add(m);
                }
            }
        }
        return nodes;
    }

    /**
     * Display order: each root, then its children depth-first, siblings in the order given.
     */
    public static List<Node> sort(List<Node> nodes) {
        List<Node> result = new ArrayList<>();
        for (Node n : nodes) {
            // Only roots start a walk. Nodes in a pid cycle have parents but no root, so they are
            // left out.
            if (n.getParent() == null)
                addNode(result, n);
        }
        return result;
    }

    static void addNode(List<Node> result, Node node) {
        result.add(node);
        for (Node child : node.children)
            addNode(result, child);
    }

    // Collapses every descendant of the node, so none shows when an ancestor is opened again.
    public static void shutNode(Node node) {
        for (Node child : node.children) {
            child.setExpand(false);
            shutNode(child);
        }
    }
}
