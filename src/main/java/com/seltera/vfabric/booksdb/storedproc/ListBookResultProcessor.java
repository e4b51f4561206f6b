package com.seltera.vfabric.booksdb.storedproc;

import com.seltera.gemfirexd.procedure.ProcedureResultProcessor;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Result processor for LIST_BOOKS, registered by alias: hands on every member's rows in turn,
 * one member after another, dropping none and adding none.
 */
public class ListBookResultProcessor implements ProcedureResultProcessor {

    private Iterator<List<List<Object>>> members = Collections.emptyIterator();
    private Iterator<List<Object>> rows = Collections.emptyIterator();

    public void init(List<List<List<Object>>> memberRows) {
        members = memberRows.iterator();
        // Drops rows left from an earlier init.
        rows = Collections.emptyIterator();
    }

    /**
     * Moves past members that sent no row; null once the last member's rows are handed on.
     */
    public List<Object> getNextResultRow() {
        // A loop, not an if: consecutive empty members are all skipped, so members with 0, 0 and 2
        // rows give two rows and then null.
        while (!rows.hasNext() && members.hasNext()) {
            rows = members.next().iterator();
        }
        return rows.hasNext() ? rows.next() : null;
    }

    public void close() {
        members = Collections.emptyIterator();
        rows = Collections.emptyIterator();
    }
}
