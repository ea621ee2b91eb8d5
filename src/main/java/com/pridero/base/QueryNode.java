package com.pridero.base;

/**
 * A node of the query tree built by {@link DataFrame#where(String)}: an atomic query, or
 * "and"/"or" joining its left and right nodes.
 */
public class QueryNode {

    private String query;

    private QueryNode left;

    private QueryNode rightt;

    public QueryNode(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public QueryNode getLeft() {
        return left;
    }

    public void setLeft(QueryNode left) {
        this.left = left;
    }

    public QueryNode getRightt() {
        return rightt;
    }

    public void setRightt(QueryNode rightt) {
        this.rightt = rightt;
    }
}
